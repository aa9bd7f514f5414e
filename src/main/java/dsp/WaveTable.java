package dsp;

/**
 * Forward FFT of a fixed length, using a precomputed wave table.
 */
public class WaveTable extends FftBase {
	private int size;
	private double[] table;
	private double[] scratch;

	/**
	 * @param size number of samples transformed at once
	 */
	public WaveTable(final int size) {
		this.size = size;
		// table is still null here, so an array of 2*size+15 is always allocated.
		if (table == null || table.length != size * 2 + 15)
			table = new double[size * 2 + 15];
		initTable(size, table);
		scratch = new double[size];
	}

	public void transform(double[] data) {
		// scratch is reused by every call, so calls on one instance must not overlap.
		if (data.length != size)
			throw new IllegalArgumentException(
					"The length of data can not match that of the wavetable");
		forward(size, data, table, scratch);
	}
}
