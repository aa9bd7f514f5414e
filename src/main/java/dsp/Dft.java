package dsp;

/**
 * In-place complex FFT over interleaved (re, im) pairs of a Signal.
 */
public class Dft {

	/**
	 * Transforms the n/2 complex values held in s.samples[offset .. offset+n) as (re, im) pairs;
	 * n counts doubles and n/2 must be a power of two. sign 1 is the forward transform,
	 * X[k] = sum of x[j] e^(+2 pi i jk/(n/2)), so multiplying bin k by e^(-2 pi i kd/(n/2))
	 * advances the signal by d samples (ImpulseResponse.applyPhaseShift). sign -1 is the inverse,
	 * unnormalised: forward then inverse multiplies by n/2.
	 */
	public static void transform(int n, int sign, Signal s, int offset) {
		FftBase.fft(s.samples, offset, n / 2, sign);
	}
}
