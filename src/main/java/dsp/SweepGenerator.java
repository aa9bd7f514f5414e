/*
 * Generates an exponential sine sweep and its matching inverse sweep, both held in memory and
 * written once each as 16-bit WAV files. A single shared generator is kept: getOrCreate and update
 * rebuild the buffers only when a parameter changes. readSamples then streams the padded sweep
 * into caller buffers. computeSweep is a separate path that builds an unpadded copy of the sweep
 * without touching the shared buffers.
 */
package dsp;

import android.app.Activity;
import android.content.Context;

import app.audio.WaveSettings;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;

import java.io.File;
import java.util.Locale;

public class SweepGenerator {
	private static final String TAG= "h";
	public double durationSec;
	public double startHz;
	public double endHz;
	public double amplitude;
	
	/**
	 * Read cursor into sweep; readSamples advances it, and nothing in this class resets it when
	 * the buffers are rebuilt.
	 */
	public int readPos=0;
	/**
	 * Index in sweep of the last tapered sweep sample, before the trailing silence; buildSweep
	 * uses it to size the WAV export.
	 */
	public int sweepEnd=0;
	
	/**
	 * Shared generator; it stays null until the first getOrCreate call, so getInstance can return
	 * null.
	 */
	private static SweepGenerator instance;
	public double[] 	sweep;
	public double[] 	invSweep;
	/**
	 * invEnd is the last written index of invSweep, which is always invSweep.length - 1 after a
	 * full build.
	 */
	public int invPos=0, invEnd=0;

	int sampleRate;
	/** length of the leading and trailing silence in seconds */
	public static double oversample = 1;

	/**
	 * @param durationSec sweep duration in seconds
	 * @param startHz sweep start frequency in Hertz
	 * @param endHz sweep end frequency in Hertz
	 * @param amplitude sweep level
	 * @param sampleRate targeted sampling rate
	 */
	private SweepGenerator(double durationSec
			, double startHz, double endHz, double amplitude, int sampleRate, Context context) {
		this.durationSec=durationSec;this.startHz=startHz;this.endHz=endHz;
		this.amplitude=amplitude;
		this.sampleRate=sampleRate;
		buildSweep(context);
	}


	/** @return the WAV file name of the sweep or of its inverse */
	public static String fileName(boolean inv, double d, double l, double h,
                                int sr) {
	    // Example: inv=false, d=10, l=20, h=20000, sr=48000 gives
	    // "20-20000_Hz,10_sec,48000_sweep.wav"; the "%.0f" format rounds fractional values, so
	    // 10.4 s and 10.0 s map to the same file name.
	    String fn = inv
          ? String.format(Locale.ENGLISH
              , "%.0f-%.0f_Hz,%.0f_sec,%d", l, h, d, sr) + "_inv.wav"
          : String.format(Locale.ENGLISH,"%.0f-%.0f_Hz,%.0f_sec,%d", l, h, d, sr) + "_sweep.wav";
		return fn;
	}


	public static SweepGenerator getInstance() {
		return instance;
	}
	/**
	 * Returns the shared generator, creating a new one when none exists
	 * or when any of the parameters differs from the current one.
	 */
	public static SweepGenerator getOrCreate(
			double durationSec,double startHz, double endHz,  double amplitude, int sampleRate, Context context
			) {
		// Reuses the existing generator when every parameter matches exactly, and otherwise builds
		// a fresh one, so callers holding the old reference keep the old buffers.
		if (instance == null) {
			instance = new SweepGenerator(durationSec,startHz,endHz,
					amplitude,sampleRate, context);
		} else if (instance.differs(durationSec,startHz,endHz,
				amplitude,sampleRate)) {
			instance = new SweepGenerator(durationSec,startHz,endHz,
					amplitude,sampleRate, context);
		}
		return instance;
	}	

	private boolean differs(double durationSec,double	startHz,	double 	endHz
			,double amplitude, int sampleRate) {
		// Exact double comparisons, so values that differ only by rounding still trigger a
		// rebuild.
		return SweepGenerator.this.durationSec!=durationSec 
			|| SweepGenerator.this.startHz!=startHz	
			|| SweepGenerator.this.endHz!=endHz
			|| SweepGenerator.this.amplitude!=amplitude 
			|| this.sampleRate != sampleRate;
	}
	public int readSamples(Activity topContext, double[] _p_outSamples
	) {
		// A null buffer is treated as length 0, so nothing is read and 0 is returned.
		int OUTSamplesLength =  _p_outSamples == null
			? 0
			: _p_outSamples.length
		;
		int remaining = sweep.length - readPos;
		// Copies at most what is left of the sweep; once readPos reaches sweep.length every call
		// returns 0, which tells the caller the sweep, silence padding included, has been played
		// out.
		int chunk = Math.min(OUTSamplesLength
			, remaining
		);
		try {
			for (int i = 0
					; i < chunk
					; i++) {
				// Adds to the caller's samples instead of overwriting them, so the buffer must be
				// zeroed first unless mixing is intended.
				_p_outSamples[i] += sweep[readPos++];
			}
		} catch (Exception e) {
			FileStorage.logError(topContext,TAG, "13342"
          +" remaining=" + remaining
          +" posSweep=" + readPos
          + "sweep.len=" + sweep.length
          + " _OUTSamples.len=" + OUTSamplesLength
					, e);
		}
		return chunk;
	}

	public double[] computeSweep(Activity topContext, int iMode) {
		// Example: 10 s at 48000 Hz gives 480000 samples.
		int nInLength=(int)(sampleRate * durationSec); 		//in Fs
    
    double secM=1;
		double w0=2*Math.PI*startHz* secM;
		double w1=2*Math.PI*endHz*secM;
		// k is the log ratio of end to start frequency, so the phase K*(exp(k*n/N)-1) has an
		// instantaneous angular frequency rising from w0 at n=0 to w1 at n=N; startHz must be
		// positive or k becomes infinite.
		double k=Math.log(w1/w0);
				
		double ek=k/nInLength;
		double K=w0*durationSec/k*1;
		Math.log(2);

		int iPStart=(int)(0.05*nInLength); // sweep fade-in
		
		double f22 = Math.PI/(iPStart-1);
		double f23 = Math.PI*2/(iPStart-1);
		int iPLate=(int)(0.005*nInLength); // sweep fade-out
		double f32 = Math.PI/(iPLate-1);
		double f33 = Math.PI*2/(iPLate-1);
	
		// The buffer holds twice the sweep length, but only the first nInLength samples are
		// filled, so the second half stays zero.
		double[] chunk = new double[2*nInLength];
		int iAll = 0;
		try{
			for (int i=0; i<iPStart; i++) 
			{
				double g = i;
				double sin = Math.sin(K*(Math.exp(ek*g) -1));
				double windPhase_0 = 0.42 - 0.5 * Math.cos(f22*g)
						+ 0.08 * Math.cos(f23*g)
				;
				expEnvelope(i, nInLength, k, w0);
				chunk[iAll++]=sin*windPhase_0*amplitude;
				}
			;
			for ( int g=iPStart ; 
						g< nInLength-iPLate
						; g++
			) 
			{
				double sin = Math.sin(K*(Math.exp(ek*g) -1));
				expEnvelope(g, nInLength, k, w0);
				chunk[iAll++]=sin*amplitude;
			}
			for (int g = nInLength - iPLate, w = iPLate; g < nInLength; g++, w--)
			{
				double sin = Math.sin(K*(Math.exp(ek*g) -1));
				double windPhase_1 = 0.42 - 0.5 * Math.cos(f32*w)
						+ 0.08 * Math.cos(f33*w)
				;
				expEnvelope(g, nInLength, k, w0);
				chunk[iAll++]=(float) (amplitude * (sin*windPhase_1));
			}
			sweepEnd=iAll-1;
			for (int i=0; i<chunk.length-480; i++) {
				chunk[i]+=chunk[i+480]*0.0;
			}

			SplineFft.InterpType ipType = SplineFft.InterpType.IpTypPCHIPLogarithmic;
			double[] positions;
			// Both modes use the same positions and levels; only the factors differ: {0,0,50,2}
			// for mode 0 against {0,0,100,100} otherwise.
			if (iMode == 0) {
				positions = new double[]{0.0, 0.01, 0.03, 1.0};
			} else {
				positions = new double[]{0.0, 0.01, 0.03, 1.0};
			}
			double[] levels = iMode == 0 ? new double[]{0.9, 0.9, 0.0001, 0.0001}
					: new double[]{0.9, 0.9, 0.0001, 0.0001};
			double[] factors = iMode == 0 ? new double[]{0.0, 0.0, 50.0, 2.0}
					: new double[]{0.0, 0.0, 100.0, 100.0};
			WaveSettings.FilterSet curves = new WaveSettings.FilterSet();
			curves.low = new Signal(positions, Signal.CopyMode.FLAT, topContext, sampleRate, Signal.ContentType.REAL);
			curves.high = new Signal(factors, Signal.CopyMode.FLAT, topContext, sampleRate, Signal.ContentType.REAL);
			curves.mid = new Signal(levels, Signal.CopyMode.FLAT, topContext, sampleRate, Signal.ContentType.REAL);
			SplineFft.interpolate(topContext, 4096, curves, positions.length, 0, ipType, "" + iMode);
			return chunk;
		}catch (Exception e) {
      FileStorage.logError(topContext,TAG, "49755.", e);
    }
		// Reached only after an exception, and returns whatever part of the buffer was already
		// filled.
		return chunk;
	}
	public void update(double durationSec,double	startHz,	double 	endHz
		,double amplitude,int sampleRate, Context context) {
		// Rebuilds in place, so existing references to this generator see the new sweep and
		// invSweep arrays.
		if(differs( 
				durationSec, startHz,	endHz
				,amplitude,sampleRate
				)
		) 	{
			
			this.durationSec =					durationSec;
			this.startHz =					startHz;
			this.endHz =					endHz;
			this.amplitude =					amplitude;
			this.sampleRate = sampleRate;
			buildSweep( context);
		}
		
	}

	private void buildSweep(Context context) {
		int nInLength=(int)(sampleRate * durationSec); 		//in Fs
		// Silence added before and after the sweep: oversample seconds, so 48000 samples each at
		// 48000 Hz with the default of 1.
		int nOutLength=(int)(sampleRate * oversample); // pre and post silence
		double l1=1;
		double w0=2*Math.PI*startHz*l1;
		double w1=2*Math.PI*endHz*l1;
		double k=Math.log(w1/w0);
		double K=w0*durationSec/k;
		double ek=k/nInLength;
		// Number of samples over which the factor pow(0.5, i/nInLengthLn2) halves; that factor
		// equals exp(-k*i/N), so it falls from 1 at i=0 to startHz/endHz at i=N.
		double nInLengthLn2 = Math.log(2)*nInLength/k;

		int iPStart=(int)(0.05*nInLength); // sweep fade-in
		double f22 = Math.PI/(iPStart-1);
		double f23 = Math.PI*2/(iPStart-1);
		
		int iPLate=(int)(0.005*nInLength); // sweep fade-out
		double f32 = Math.PI/(iPLate-1);
		double f33 = Math.PI*2/(iPLate-1);
	
		// Example: 10 s at 48000 Hz gives 48000 + 480000 + 48000 = 576000 samples, with the sweep
		// starting at index 48000 and sweepEnd = 527999.
		sweep =new double[2*nOutLength +nInLength ];
		int iAll = nOutLength;
		try{
			// Fade-in uses the Blackman-shaped window 0.42 - 0.5cos + 0.08cos over iPStart
			// samples, rising from 0 to full level.
			for (int i=0; i<iPStart; i++) 
			{
				double g = i;
				double sin = Math.sin(K*(Math.exp(ek*g) -1));
				double window_0=0.42 - 0.5 * Math.cos(f22*g)
						+ 0.08 * Math.cos(f23*g)
				;
				sweep[iAll++]=sin*window_0*amplitude;
				}
			
			for ( int i=iPStart ; 
						i< nInLength-iPLate
						; i++
			) 
			{
				double sin = Math.sin(K*(Math.exp(ek*i) -1));
				sweep[iAll++]=sin * amplitude;
				}
			;
			// Fade-out runs the same window with w counting down from iPLate, so the level falls
			// toward 0 at the last sample.
			for (int i = nInLength - iPLate, w = iPLate; i < nInLength; i++, w--)
			{
				double sin = Math.sin(K*(Math.exp(ek*i) -1));
				double window_1=0.42 - 0.5 * Math.cos(f32*w)
						+ 0.08 * Math.cos(f33*w)
				;
				sweep[iAll++]=(float) (sin*window_1*amplitude);
			}
			sweepEnd =iAll-1;
			try {
        String fn = fileName(false, durationSec, startHz, endHz,
            sampleRate);
        String outFolder=FileStorage.logSweepsDir;
				FileStorage.ensureDirectories(context,outFolder,"generate");
				File wavFile=WavWriter.resolveWavFile(context, outFolder, fn);
				  // The WAV is written only when the file is missing; a file left by an earlier
				  // run with the same name is reused unchanged.
				  if (!wavFile.exists()) {
						WavWriter w = new WavWriter(sampleRate, 4);
						w.open(context, wavFile);
						// Exports only the tapered sweep, without the silence padding: for the 10
						// s example, 527999 - 48000 + 1 = 480000 samples.
						short[] arwShort = new short[sweepEnd - nOutLength + 1];
						for (int i = 0; i < arwShort.length; i++) {
							// Scales [-1, 1] to 16-bit range; this assumes amplitude is at most 1,
							// since larger values would not fit in a short.
							arwShort[i] = (short) (32767. * sweep[i + nOutLength]);
						}
              w.writeSamples(arwShort, arwShort.length);
              w.finish(context);
          }
            } catch (Exception ff) {
              // Caught on its own so that a failed sweep export still lets the inverse sweep be
              // built.
              FileStorage.logError(context, TAG,		"49731 Sweep file Exception.",	ff);
						}
			
			  double f23LL = Math.log(2);
			  double f23Log4 = Math.log(4);
			  double octaves = Math.log(endHz /startHz)/f23LL;
			  double octaveGain = 1 - Math.pow(2, -octaves);
			  // Normalisation gain for the inverse sweep, built from the frequency span, the
			  // octave count (about 9.97 for 20 to 20000 Hz) and the sweep length.
			  double invScale = (endHz - startHz) * 2 / sampleRate * (f23Log4 * octaves / octaveGain) / nInLength;
			invSweep = new double[nInLength];
			iAll = 0;
			invPos = 0;
			// inverse sweep: the sweep time-reversed, with an exponentially decaying envelope
			for (int i = 0, g = nInLength; i < iPLate; i++, g--) {
				double window = 0.42 - 0.5 * Math.cos(f32*i)
						+ 0.08 * Math.cos(f33*i);
				invSweep[iAll++] = Math.sin(K*(Math.exp(ek*g) -1)) * invScale * window
						* Math.pow(0.5, i/nInLengthLn2);
			}
			// Untapered middle section; only the decaying envelope and invScale shape it.
			for (int i = iPLate, g = nInLength - iPLate; i < nInLength - iPStart; i++, g--) {
				invSweep[iAll++] = Math.sin(K*(Math.exp(ek*g) -1)) * invScale
						* Math.pow(0.5, i/nInLengthLn2);
			}
			// The last iPStart samples reuse the long fade-in taper with g counting down,
			// mirroring the start of the forward sweep.
			for (int i = nInLength - iPStart, g = iPStart; i < nInLength; i++, g--) {
				double window = 0.42 - 0.5 * Math.cos(f22*g)
						+ 0.08 * Math.cos(f23*g);
				invSweep[iAll++] = Math.sin(K*(Math.exp(ek*g) -1)) * invScale * window
						* Math.pow(0.5, i/nInLengthLn2);
			}
			invEnd = iAll - 1;

			double invMax = 0;
			for (int i = 0;
					i < invSweep.length;
					i++) {
				if(Math.abs(invSweep[i])>invMax)
					invMax =invSweep[i];
			}
try {
            String fn = fileName(true, durationSec, startHz, endHz,
              sampleRate);
          File wavFile=WavWriter.resolveWavFile(context, FileStorage.logSweepsDir, fn);
					FileStorage.logDebug(context, TAG, " LogSweepG_invSweep="
							+ DeviceDiagnostics.describeSamples(invSweep, sampleRate, false, null) );
            if (!wavFile.exists()) {
							WavWriter w = new WavWriter(sampleRate, 4);
							w.open(context, wavFile);
							short[] arwShort = new short[iAll];
							for (int i = 0; i < arwShort.length; i++) {
								// Dividing by invScale stores the unscaled waveform, so the
								// inverse WAV keeps usable 16-bit resolution while the in-memory
								// array keeps the scale.
								arwShort[i] = (short) (32767. * invSweep[i]/invScale);
							}
                w.writeSamples(arwShort, arwShort.length);
                w.finish(context);
            }
          } catch (Exception ff) {
            FileStorage.logError(context, TAG,		"49733 Sweep file Exception.",	ff);
					}

		} catch (Exception e) {
      // Catches failures in sweep or inverse construction, and logs iAll to show how far filling
      // got.
      FileStorage.logError(context, TAG, "Sweep file Exception. iAll= " + iAll, e);
    }
	}

	/** @return l4 scaled by exp(k*i/d) */
	double expEnvelope(int i, int d, double k,  double l4	) {
		// With k = ln(w1/w0) and l4 = w0 this gives the sweep's instantaneous angular frequency at
		// sample i: w0 at i=0 and w1 at i=d.
		double ret=(
			Math.exp(k*i/d) *l4
		);
		return ret;
	}
}
