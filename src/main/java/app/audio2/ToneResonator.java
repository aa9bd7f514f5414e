package app.audio2;

import android.app.Activity;

import app.audio.SignalGenerator;
import app.core.FileStorage;

import java.util.Vector;

/**Resonator Based solution to generate a number of samples of a sine wave at a given frequency:
 * 
 *              sin((m+1)) = 2 cos f * sin(m) - sin(m-1). 
 */
public class ToneResonator {
	private static final String TAG = ToneResonator.class.getSimpleName();
	private double prevSin;
	private double sinState;
	private double coefficient;
	private double prevCos;
	private double cosState;
	private double sampleRate;
	private double frequency;
	private boolean primed = true;
	long lastCheckedSample = 0;

	/**
	 * start a tone at the given frequency
	 * 
	 * @param _frequency
	 * @param sampleRatei
	 * @param amplitude
	 */
	public ToneResonator(double _frequency, double sampleRatei,
			double amplitude) {
		sampleRate = sampleRatei;
		frequency = _frequency;
		double f_ = 2 * Math.PI * _frequency / sampleRate;
		prevCos = 0;
		// The cosine pair starts at phase pi/2: prevCos is 0 and cosState is -amplitude*sin(f_).
		// For 1 kHz at 48 kHz, f_ is about 0.1309 and the coefficient is about 1.983.
		cosState = amplitude * Math.cos(f_ + Math.PI / 2);
		prevSin = -1;
		sinState = amplitude * Math.cos(f_ + Math.PI);
		prevSin = amplitude;
		sinState = amplitude * Math.cos(f_);
		coefficient = 2 * Math.cos(f_);
	}

	/**
	 * adds the sine to the sample pairs of _OUTSamples, starting at offset.
	 * On the first call the stored start values are written first. With
	 * NULLDURCHGANG the samples after the last zero crossing within the final
	 * half period are cleared.
	 * 
	 * @param _OUTSamples
	 *            samples in interleaving order
	 * @param offset
	 *            the offset in OUTSamples
	 * @param n
	 *            the number of samples in OUTSamples
	 * @param startMode
	 */
	public void process(double[] _OUTSamples, int offset, int n,
			SignalGenerator.StartMode startMode) {
		// Capped at length-2 because the loop writes index m+1 and runs while m <= max_.
		int max_ = Math.min(offset + n, _OUTSamples.length - 2);
		// The first call stores the two seed samples (overwriting, not adding) and skips past
		// them.
		if (primed) {
			primed = false;
			_OUTSamples[offset + 0] = prevCos;
			_OUTSamples[offset + 1] = cosState;
			offset += 2;
		}
		for (int m = offset; m <= max_; m += 2) {
			// Each pair slot advances the recurrence one step. Adding rather than assigning lets
			// several tones be mixed into one buffer.
			_OUTSamples[m] += prevCos = coefficient * cosState - prevCos;
			_OUTSamples[m + 1] += cosState = coefficient * prevCos - cosState;
		}
		if (startMode == SignalGenerator.StartMode.NULLDURCHGANG) {
			// Half a period in samples, for example 48000/(2*1000) = 24.
			int nullpunktIndex = (int) (sampleRate / (2 * frequency));
			int m = max_;
			int lastm = max_;
			// Scanning backwards keeps the lowest index in the window where neighbours change
			// sign. If none is found, only index max_+1 is cleared.
			while ((m > 0) && (m > (max_ - nullpunktIndex))) {
				if (((_OUTSamples[m] * _OUTSamples[m + 1]) < 0))
					lastm = m;
				m--;
			}
			m = lastm;
			while (++m <= (max_ + 1))
				_OUTSamples[m] = 0;
		}
	}

	/**
	 * This method never writes the seed samples. An exception is logged and dropped, so the buffer
	 * can be left partly filled.
	 */
	public void processAndDetect(
			Activity parent,long time,
			double[] _OUTSamples, int offset,
			int n,
			SignalGenerator.StartMode startMode, 
			Vector<Integer> events, double threshold, boolean rising, int mindistance
			) {
		try {
		int max_ = Math.min(offset + n, _OUTSamples.length - 2);
		
		for (int m = offset; m <= max_; m += 2) {
			_OUTSamples[m] += prevCos = coefficient * cosState - prevCos;
			_OUTSamples[m + 1] += cosState = coefficient * prevCos - cosState;
		long t=time+m;
		// A crossing test runs only when more than mindistance samples have passed since the last
		// test. The event stores the buffer index m, not the time.
		if (t>lastCheckedSample+mindistance){
			if ((rising&&(_OUTSamples[m]<=threshold)&&(_OUTSamples[m+1]>threshold))||
					(!rising&&(_OUTSamples[m]>=threshold)&&(_OUTSamples[m+1]<threshold))){
					events.add(new Integer(m));
				}
			lastCheckedSample=t;
		}
		}
		if (startMode == SignalGenerator.StartMode.NULLDURCHGANG) {
			int nullpunktIndex = (int) (sampleRate / (2 * frequency));
			int m = max_;
			int lastm = max_;
			while ((m > 0) && (m > (max_ - nullpunktIndex))) {
				if (((_OUTSamples[m] * _OUTSamples[m + 1]) < 0))
					lastm = m;
				m--;
			}
			m = lastm;
			while (++m <= (max_ + 1))
				_OUTSamples[m] = 0;
		}
		} catch (Exception e) {
			FileStorage.logError(parent, TAG, "43567 ",e);
		}
	}
	
	public double getFrequency() {
		return frequency;
	}

	public void fillQuadrature(double[] _OUTSamples, int n) {
		// Samples are written in groups of sin, cos, sin, cos.
		if ((_OUTSamples.length % 4) != 0) {
			throw new IndexOutOfBoundsException("39827 _OUTSamples.length%4="
					+ _OUTSamples.length % 4 + "!=0");
		}
		if (primed) {
			primed = false;
			_OUTSamples[0] = prevSin;
			_OUTSamples[1] = prevCos;
			_OUTSamples[2] = sinState;
			_OUTSamples[3] = cosState;
		}
		// Starts at 4 on every call, so slots 0..3 are written only while primed.
		for (int m = 4; m < n; m += 4) {
			_OUTSamples[m + 0] = prevSin = coefficient * sinState - prevSin;
			_OUTSamples[m + 1] = prevCos = coefficient * cosState - prevCos;
			_OUTSamples[m + 2] = sinState = coefficient * prevSin - sinState;
			_OUTSamples[m + 3] = cosState = coefficient * prevCos - cosState;
		}
	}

	private double computeCoefficient() {
		return 2 * Math.cos(2 * Math.PI * frequency / sampleRate);
	}

	public void setFrequency(double f) {
		frequency = f;
		double phase = 2.0 * Math.PI * f / sampleRate;
		coefficient = computeCoefficient();
		// The phase is recovered from prevCos, which assumes amplitude 1. acos returns NaN outside
		// [-1, 1].
		double lastphase = Math.acos(prevCos);
		// acos gives only 0..pi, so a rising cosine is placed in the second half of the cycle.
		if (cosState > prevCos)
			lastphase = 2.0 * Math.PI - lastphase;
		prevCos = Math.cos(lastphase);
		cosState = Math.cos(lastphase + phase);
	}
}
