package app.audio2;

import java.util.Vector;

import dsp.FirKernel;
import dsp.WaveTable;

/**
 * example of use: create a SpectrumAnalyzer with fftLength, sampleRate,
 * window type and the number of frames to average. when buffersize samples
 * are available call sa.addSamples(buffer), then read sa.magnitudes and
 * sa.peakFrequency sa.peakLevel
 * 
 */
public class SpectrumAnalyzer {
	// FFT object
	private WaveTable fft;
	// filter object
	private FirKernel filter;
	public int sampleRate;
	private double[] weights;
	public int fftLength;

	public int historyLength;
	private final Vector<double[]> OUTQueue = new Vector<double[]>();
	private double sSum;
	public int sampleCount = 0;
	public double rms;
	public int framesAdded = 0;
	// peak frequency
	public double peakFrequency = Double.NaN;
	// peak level
	public double peakLevel = Double.NaN;

	// power spectrum in dB with fftLength/2 + 1 bins, delivered by addSamples
	public double[] magnitudes;
	/**
	 * Static, so it is shared by all analyzers. setup turns it off for every instance.
	 */
	private static boolean aWeighting;
	public double totalLevel;

	/**
	 * @param fftLeni
	 *            buffersize, must be a power of 2 !
	 * @param sampleRatei
	 * @param wintype
	 *            used window - has influence on peaks as well as the total level.
	 * @param averaging
	 *            number of input Cycles to average
	 */
	public SpectrumAnalyzer(int fftLeni, int sampleRatei, FirKernel.WindowType wintype,
			int averaging) {
		setup(fftLeni, sampleRatei, wintype, averaging);
	}

	/**
	 * if no spectrum frames are available, nothing is done. the
	 * maximum in the magnitudes array is searched.
	 */
	synchronized private void updatePeak() {
		// Berechung des Peak-Levels
		// Ermittlung des höchsten Anteils im Amplitudenspektrum
		boolean UpdatePeakFrequency;
		if (!averageFrames())
			return;
		// Floor of about -108.4 dB. Bin 0 is never a peak.
		peakLevel = 20 * Math.log10(Math.pow(2, -18));
		peakFrequency = 0;
		for (int i = 1; i < magnitudes.length; i++) {
			if (magnitudes[i] > peakLevel) {
				peakLevel = magnitudes[i];
				peakFrequency = i;
			}
		}
		// Converts the bin to Hz, for example bin 100 at 48000/4096 is about 1171.9 Hz.
		peakFrequency = peakFrequency * sampleRate / fftLength;

		// sampleRate/fftLength is integer division here. The test keeps interpolation away from
		// the first and last bins, which lack a neighbour.
		UpdatePeakFrequency = (sampleRate / fftLength < peakFrequency && peakFrequency < sampleRate
				/ 2 - sampleRate / fftLength);

		if (UpdatePeakFrequency) {
			int phfI = (int) Math.round(peakFrequency / sampleRate * fftLength);

			// fit a parabola through the peak bin and its two neighbours
			double[] f = magnitudes;
			double fm = f[phfI - 1], fp = f[phfI + 1];
			// Fits y = deltaf*x^2 + b*x + f[phfI]. A negative deltaf is a maximum, and |x| < 1
			// keeps the vertex between the neighbours.
			double deltaf = (fp + fm) / 2 - f[phfI];
			double b = (fp - fm) / 2;
			if (deltaf < 0) {
				double x = -b / (2 * deltaf);
				if (Math.abs(x) < 1) {
					peakFrequency += x * sampleRate / fftLength;
					peakLevel = (4 * deltaf * f[phfI] - b * b) / (4 * deltaf);
				}
			}
		}
	}

	private boolean averageFrames() {

		magnitudes = new double[fftLength / 2 + 1];
		int noOfFrames = 0; // counter for the number of frames that are added

		for (int r = 0; r < OUTQueue.size(); r++) {
			// go through each frame in the queue
			double[] frame = OUTQueue.get(r);

			if (frame == null || frame.length != magnitudes.length)
				continue;

			// add each frequency of the frame to the avrg frame
			for (int i = 0; i < magnitudes.length; i++) {
				// Averaging is done on linear power. A-weighting is applied to power, and the
				// conversion to dB comes last.
				magnitudes[i] += frame[i];
			}

			noOfFrames++;
		}

		if (noOfFrames == 0)
			return false;

		// normalize everything by the number of frames added
		for (int i = 0; i < magnitudes.length; i++) {
			magnitudes[i] /= noOfFrames;
		}
		if (aWeighting) {
			for (int i = 0; i < magnitudes.length; i++) {
				magnitudes[i] *= weights[i];
			}
		}
		framesAdded = 0;
		double sum = 0;
		for (int i = 0; i < magnitudes.length; i++) {
			sum += magnitudes[i];
			// A bin with zero power becomes negative infinity here.
			magnitudes[i] = 10 * Math.log10(magnitudes[i]);
		}
		// The RMS updates only after more than 266 squared samples have accumulated.
		if (sampleCount > 266) {
			rms = Math.sqrt(sSum / sampleCount * 2);
			sSum = 0;
			sampleCount = 0;
		}
		totalLevel = Math
				.sqrt(sum * filter.gain
						/ magnitudes.length);

		return true;
	}

	public static void setAWeighting(boolean aWeighting) {
		SpectrumAnalyzer.aWeighting = aWeighting;
	}

	/**
	 * Führt die Fensterung und FFT der Daten aus buffer aus
	 * 
	 * @param buffer
	 *            array with samples.
	 */
	synchronized public void addSamples(short[] buffer) {
		double[] OUTSFFT = new double[fftLength];
		// apply windowing, convert to double
		for (int i = 0; i < fftLength; i++) {
			// Needs at least fftLength samples. The value is scaled to ±1, and the square is
			// summed before windowing.
			OUTSFFT[i] = buffer[i] / ((double) (1 << 15));
			double sq = OUTSFFT[i] * OUTSFFT[i];
			sSum += sq;
			sampleCount++;
			OUTSFFT[i] *= filter.coefficients[i];
		}
		// compute FFT
		fft.transform(OUTSFFT);
		double[] OUTbuffer = new double[fftLength / 2 + 1];
		sumPairs(OUTbuffer, OUTSFFT);

		framesAdded++;
		// The newest frame is at index 0. Trimming removes at most 32 frames per call.
		OUTQueue.insertElementAt(OUTbuffer, 0);
		if (OUTQueue.size() > historyLength) {
			for (int i = 0; (OUTQueue.size() > historyLength) && (i < 32); i++) {
				OUTQueue.remove(OUTQueue.size() - 1);
			}
		}
		updatePeak();
		return;
	}

	private final void sumPairs(double[] outbuffer, double[] outSFFT) {
		// The transform output is read as DC, then real/imaginary pairs, then the Nyquist term,
		// giving fftLength/2+1 bins. The edge bins get 1/N² and the rest 4/N².
		double fac = 4. / (outSFFT.length * outSFFT.length);
		// power of each bin from the packed real and imaginary parts
		int l = 0;
		outbuffer[l] = (outSFFT[l] * outSFFT[l] * fac) / 4; // the constant
		// term is
		// not
		// doubled.
		for (int m = 1; m < outSFFT.length - 1; m += 2)
			outbuffer[++l] = (outSFFT[m] * outSFFT[m] + outSFFT[m + 1]
					* outSFFT[m + 1])
					* fac;
		outbuffer[++l] = (outSFFT[outSFFT.length - 1]
				* outSFFT[outSFFT.length - 1] * fac) / 4;
	}

	synchronized private void setup(int fftLeni, int sampleRatei, FirKernel.WindowType _wintype,
			int averaging) {
		// check if fft length is power of two (unique high bit)
		if ((-fftLeni & fftLeni) != fftLeni)
			throw new IllegalArgumentException("fftlen muss Zweierpotenz sein");
		sampleRate = sampleRatei;
		fftLength = fftLeni;
		historyLength = averaging;
		double[] emptySpectrum = new double[fftLength / 2 + 1];

		fft = new WaveTable(fftLength);
		filter = new FirKernel(_wintype, fftLength, FirKernel.FilterType.BAND_PASS,
				FirKernel.Normalization.AVG_ONE);

		computeWeights(fftLength, sampleRate);
		setAWeighting(false);
	}

	/**
	 * fftlength dividable by two.
	 * 
	 * @param _fftLenP
	 * @param sampleRate
	 */
	private void computeWeights(int _fftLenP, double sampleRate) {
		// squared A-weighting response, scaled by +2 dB
		weights = new double[_fftLenP / 2 + 1];
		for (int i = 0; i < weights.length; i++) {
			double f = i / ((double) _fftLenP) * sampleRate;
			weights[i] = (square(12200) * square(square(f))
					/ ((f * f + square(20.6)) * Math.sqrt((f * f + square(107.7)) * (f * f + square(737.9)))* (f * f
					+ square(12200))));
			// Squared because the weights scale power. Bin 0 gets weight 0.
			weights[i] *= weights[i];
			weights[i] *= 1.58489319246111;
		}
	}

	private double square(double d) {
		return d * d;
	}

}
