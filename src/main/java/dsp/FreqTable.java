package dsp;

/**
 * The frequency grid of the smoothed response curves: 24 points per octave from 20 Hz to
 * 20480 Hz, ascending. Callers read it as frequencies or as table, the same array.
 */
public class FreqTable {
	public static final double[] frequencies = new double[241];
	public static final double[] table = frequencies;

	static {
		for (int i = 0; i < frequencies.length; i++)
			frequencies[i] = 20 * Math.pow(2, i / 24.0);
	}

	/**
	 * Index of the first entry in [from, to) that is not below hz: from for hz at or below
	 * frequencies[from], to-1 for hz above frequencies[to-1]. mode 0 is the only mode the
	 * callers use.
	 */
	public static int findIndex(double hz, int from, int to, int mode) {
		int lo = from, hi = to - 1;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (frequencies[mid] < hz)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}
}
