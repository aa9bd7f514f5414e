package dsp;

/**
 * Real forward FFT for power-of-two lengths, unnormalised, written in the half-complex layout
 * that SpectrumAnalyzer reads: r[0] = DC, r[2k-1] and r[2k] = real and imaginary part of bin k
 * for k = 1 .. n/2-1, r[n-1] = the Nyquist bin. X[k] = sum of r[j] e^(-2 pi i jk/n).
 */
public class FftBase {

	/**
	 * Fills wsave (at least n values) with cos(2 pi k/n) in wsave[k] and sin(2 pi k/n) in
	 * wsave[n/2+k], k = 0 .. n/2-1.
	 */
	protected void initTable(int n, double[] wsave) {
		for (int k = 0; k < n / 2; k++) {
			wsave[k] = Math.cos(2 * Math.PI * k / n);
			wsave[n / 2 + k] = Math.sin(2 * Math.PI * k / n);
		}
	}

	/**
	 * Transforms r (length n >= 2) in place; ch (length n) is scratch. The even and odd samples
	 * are transformed together as one complex signal of n/2 points, then split into the bins.
	 */
	protected void forward(int n, double[] r, double[] wsave, double[] ch) {
		int m = n / 2;
		fft(r, 0, m, -1);
		ch[0] = r[0] + r[1];
		ch[n - 1] = r[0] - r[1];
		for (int k = 1; k < m; k++) {
			double ar = r[2 * k], ai = r[2 * k + 1], br = r[2 * (m - k)], bi = r[2 * (m - k) + 1];
			// even part E = (Z[k] + conj Z[m-k]) / 2, odd part O = (Z[k] - conj Z[m-k]) / 2i
			double er = (ar + br) / 2, ei = (ai - bi) / 2, or = (ai + bi) / 2, oi = (br - ar) / 2;
			double c = wsave[k], s = wsave[m + k];
			ch[2 * k - 1] = er + c * or + s * oi;
			ch[2 * k] = ei + c * oi - s * or;
		}
		System.arraycopy(ch, 0, r, 0, n);
	}

	/**
	 * In-place complex FFT of m (a power of two) interleaved (re, im) pairs starting at x[offset],
	 * X[k] = sum of x[j] e^(sign 2 pi i jk/m), unnormalised.
	 */
	static void fft(double[] x, int offset, int m, int sign) {
		for (int i = 1, j = 0; i < m; i++) {
			// bit-reversed order of the pairs
			int bit = m >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j |= bit;
			if (i < j) {
				int a = offset + 2 * i, b = offset + 2 * j;
				double t = x[a];
				x[a] = x[b];
				x[b] = t;
				t = x[a + 1];
				x[a + 1] = x[b + 1];
				x[b + 1] = t;
			}
		}
		for (int len = 2; len <= m; len <<= 1) {
			double theta = sign * 2 * Math.PI / len;
			for (int k = 0; k < len / 2; k++) {
				double wr = Math.cos(theta * k), wi = Math.sin(theta * k);
				for (int start = 0; start < m; start += len) {
					int a = offset + 2 * (start + k), b = a + len;
					double tr = x[b] * wr - x[b + 1] * wi, ti = x[b] * wi + x[b + 1] * wr;
					x[b] = x[a] - tr;
					x[b + 1] = x[a + 1] - ti;
					x[a] += tr;
					x[a + 1] += ti;
				}
			}
		}
	}
}
