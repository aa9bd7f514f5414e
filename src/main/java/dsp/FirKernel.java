package dsp;

import android.app.Activity;

import java.util.Arrays;

import audio2.ModifiedBessel;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;

/**
 * FIR filter kernel generation. Produces window-shaped real coefficients
 * for high-pass, low-pass, or band-pass use.
 */
public class FirKernel {

	// Window functions, looked up by their label
	public enum WindowType {
		/**
		 * Only the label is stored; the four numeric arguments of every constant are not kept by
		 * the constructor.
		 */
		BARTLETT("Bartlett",               -25.0, -25.0, 8.0*Math.PI, 0.0),
		HANNING("Hanning",                 -31.0,  44.0, 8.0*Math.PI, 0.0),
		HAMMING("Hamming",                  41.0, -53.0, 8.0*Math.PI, 0.0),
		BLACKMAN("Blackman",               -57.0, -74.0, 12.0*Math.PI, 0.0),
		BLACKMAN_HARRIS("Blackman Harris",   0.0,   0.0,  0.0, 0.0),
		KAISER_A_2_0("Kaiser, a=2.0",        0.0,   0.0,  0.0, 0.0),
		KAISER_A_3_0("Kaiser, a=3.0",        0.0,   0.0,  0.0, 0.0),
		KAISER_A_4_0("Kaiser, a=4.0",        0.0,   0.0,  0.0, 0.0),
		RECTANGULAR("Rectangular",         -13.0, -21.0, 4.0*Math.PI, 1.0);

		String label;
		WindowType(String label,double mainLobeWidthLowDb,double mainLobeWidthHighDb, double sum,
				   double extra){
			this.label = label;
		}

		/**
		 * Exact, case-sensitive match; a null or unknown label returns def.
		 */
		public static WindowType fromLabel(String label, WindowType def) {
			for (WindowType t : WindowType.values()) {
				if (t.label.equals(label))
					return t;
			}
			return def;
		}
	};

	// Supported FIR filter patterns
	public enum FilterType {
		HIGH_PASS, LOW_PASS, BAND_PASS
	};

	// Scaling of the kernel: either the plain window values or scaled to an average of one
	public enum Normalization {
		ZERO_TO_ONE, // plain window values
		AVG_ONE	// scaled to an average of one
	};



    /**
     * Compute an FIR filter kernel of given length, window, and filter type.
     *
     * @param windowType window function applied to the kernel
     * @param length kernel length in samples (forced to &gt;= 1)
     * @param filterType HIGH_PASS, LOW_PASS, or BAND_PASS
     * @param normalization how to scale the final kernel
     */
    public FirKernel(WindowType windowType, int length, FilterType filterType, Normalization normalization) {
		this.windowType = windowType;
		this.filterType = filterType;
        computeCoefficients(length, normalization);
	}

	/**
	 * @param durationMs high pass part of the filter duration. Remark: this
	 *            method does not implement a band-pass filter
	 * @param percentLowPass low pass part of the filter duration; only a
	 *            quarter of it is used as low pass length
	 * @param windowLowPass
	 * @param samplingRateHz
	 * @return new Signal array with high pass and low pass
	 */
	public static Signal createFilter(Activity activity, int durationMs, WindowType windowHighPass,int percentLowPass, WindowType windowLowPass, int samplingRateHz, int durationSeconds){
		// Integer arithmetic truncates, and this runs before the try, so durationSeconds of 0
		// throws to the caller. Example: 100 ms + 20, 1000 Hz, 1 s gives (120*1000)/1000 = 120
		// samples. The product must stay within int range.
		int durationFilterMs = (durationMs+percentLowPass)*samplingRateHz/(durationSeconds*1000);
		Signal filter = new Signal(durationFilterMs, activity, samplingRateHz, Signal.ContentType.REAL);
		try {
			int highPassMs = samplingRateHz*durationMs/(durationSeconds*1000);
			FirKernel highPassKernel = new FirKernel(windowHighPass,highPassMs, FilterType.HIGH_PASS, Normalization.ZERO_TO_ONE);
			// Scaled by the sampling rate like highPassMs; with 20, 1000 Hz and 1 s this gives 5 samples.
			int lowPassMs = (int) (samplingRateHz*percentLowPass*0.25/(durationSeconds*1000)); //truncate low pass to first quarter
			FirKernel lowPassKernel = new FirKernel(windowLowPass,lowPassMs, FilterType.LOW_PASS, Normalization.ZERO_TO_ONE);
			// Samples not covered by either kernel pass unchanged at 1.0; the high pass kernel
			// fills the start and the low pass kernel the end.
			Arrays.fill(filter.samples, 1.0);
			System.arraycopy(highPassKernel.coefficients, 0, filter.samples, 0, highPassMs);
			System.arraycopy(lowPassKernel.coefficients,0,filter.samples,durationFilterMs-lowPassMs,lowPassMs);
		} catch (Exception ex) {
			FileStorage.logError(activity,LOG_TAG, "74563", ex);
		}
		return filter;
	}

	private static final String LOG_TAG = "w";

    public double[] coefficients;
    public double gain = 1.0;
	WindowType windowType;
    FilterType filterType;

    /**
     * Fill {@link #coefficients} with the chosen window shape and optionally normalize. Also sets {@link #gain}.
     */
    private void computeCoefficients(int length, Normalization normalization) {
        try {

            // step between samples: full step for band pass, half step otherwise
            double c2 = filterType == FilterType.BAND_PASS ? 1.0 : 0.5;

            // low pass starts in the middle of the window, others at 0
            int b = filterType == FilterType.LOW_PASS ? length / 2 : 0;

            // create an array to hold the filter values. Can't have 0 elements
            coefficients = new double[Math.max(1, length)];

            // handle trivial cases
            if (coefficients.length == 1) {
                coefficients[0] = 1.0;
                gain = coefficients.length / (coefficients[0] * coefficients[0]);
                return;
            }

            if (windowType == WindowType.BARTLETT) {
                for (int n = 0; n < coefficients.length; n++) {
                    double d = Math.PI * (b + c2 * n) / length;
                    // asin(sin(d)) folds phases above pi/2 back down. With half steps, high pass
                    // rises from 0 towards 1 and low pass falls from 1.
                    coefficients[n] = (2.0 * Math.asin(Math.sin(d))) / Math.PI;
                }
            } else
                // hanning
                if (windowType == WindowType.HANNING) {
                    double d = length - 1.0;
                    for (int n = 0; n < coefficients.length; n++) {
                        coefficients[n] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * (b + c2 * n) / d);
                    }
                } else
                    if (windowType == WindowType.BLACKMAN) {
                        double b0 = 0.42;
                        double b1 = 0.50;
                        double b2 = 0.08;
                        double d = length - 1.0;
                        for (int n = 0; n < coefficients.length; n++) {
                            double j = b + c2 * n;
                            coefficients[n] = b0 - b1 * Math.cos(2.0 * Math.PI * j / d) + b2 * Math.cos(4.0 * Math.PI * j / d);
                        }
                    }
                    else
                        if (windowType == WindowType.BLACKMAN_HARRIS) {
                            double b0 = 0.35875;
                            double b1 = 0.48829;
                            double b2 = 0.14128;
                            double b3 = 0.01168;
                            double d = length-1.0;
                            for (int n=0; n < coefficients.length; n++) {
                                double j = b+c2*n;
                                // The peak is 1.0. At j = d/2 the terms sum
                                // to 0.35875 + 0.48829 + 0.14128 + 0.01168 = 1.0.
                                coefficients[n] = (b0-b1*Math.cos(2.0*Math.PI*j/d)+b2*Math.cos(4.0*Math.PI*j/d)-b3*Math.cos(6.0*Math.PI*j/d));
                            }
                        } else
                            if (windowType == WindowType.KAISER_A_2_0) {
                                double a = 2.0;
                                double d = Math.PI*a;
                                double den = ModifiedBessel.i0(d);
                                for (int n = 0; n < coefficients.length; n++) {
									// c runs from -1 to 0 for high pass and from about 0 to 1 for
									// low pass; the square root argument is kept at or above 0.
									double c = 2.0 * (b + n * c2) / (length - 1) - 1.0;
									coefficients[n] = ModifiedBessel.i0(d * Math.sqrt(Math.max(0.0, 1.0 - c * c))) / den;
								}
							}
							else
								if (windowType == WindowType.KAISER_A_3_0) {
									double a = 3.0;
									double d = Math.PI*a;
									double den = ModifiedBessel.i0(d);
									for (int n = 0; n < coefficients.length; n++) {
										double c = 2.0 * (b + n * c2) / (length - 1) - 1.0;
										coefficients[n] = ModifiedBessel.i0(d * Math.sqrt(Math.max(0.0, 1.0 - c * c))) / den;
									}
								}
								else
									if (windowType == WindowType.KAISER_A_4_0) {
											double a = 4.0;
											double d = Math.PI*a;
											double den = ModifiedBessel.i0(d);
											for (int n = 0; n < coefficients.length; n++) {
												double c = 2.0 * (b + n * c2) / (length - 1) - 1.0;
												coefficients[n] = ModifiedBessel.i0(d * Math.sqrt(Math.max(0.0, 1.0 - c * c))) / den;
											}
									}
                                    else {
                                        // rectangle (also used for hamming)
                                        for (int n=0; n < coefficients.length; n++)
											coefficients[n] = 1.0;
                                    }

            // calculate the average, used for normalization
            double average = 0.0;
            for (int i = 0; i < coefficients.length; i++) average += coefficients[i];
            average /= coefficients.length;

            // Calculate the sum of the squared coefficients.
            gain = 0.0;
            for (int i = 0; i < coefficients.length; i++) gain += coefficients[i] * coefficients[i];

            // Calculate the normalized filter coefficients by applying normalization
            for (int i = 0; normalization == Normalization.AVG_ONE && i < coefficients.length; i++) {
                // If the average is 0, this yields non-finite values instead of throwing.
                coefficients[i] /= average;
            }
            // Example: a rectangle of length 4 has a sum of squares of 4, so gain = 4 / 4 = 1.0.
            gain = coefficients.length / gain;
        }
        catch (Exception ex) {
            // After a logged failure, coefficients and gain keep whatever was set before the
            // exception.
            FileStorage.logError(null,LOG_TAG,"46746 ", ex);
        }
    }

    @Override
    public String toString(){
        return filterType +" "+ windowType +" "+ DeviceDiagnostics.describeSamples(coefficients, 0, false, null);
    }

}
