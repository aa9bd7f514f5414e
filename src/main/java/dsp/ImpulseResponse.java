/*
 * Turns a recorded sweep into an impulse response and keeps the shared Measurement state in step.
 * computeImpulseResponse places the microphone input and the peak-normalized inverse sweep as real
 * parts of interleaved complex buffers and transforms both. It multiplies the spectra, optionally
 * applies room calibration, and transforms a copy back. It then locates the onset, updates the
 * measurement's offset fields, rotates the onset to the front and keeps the real parts as
 * measurement.impulseResponse. It returns the spectrum phase-shifted by the onset index. FilterSet
 * normalizes one filtered response, builds four windowed spectra from it, and getOutput maps a
 * display type code onto one of them.
 */
package dsp;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import app.audio2.ToneResonator;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;

public class ImpulseResponse
{
    private static final String TAG = "g";

    /**
     * Cuts length samples starting at startSample
     */
    public static void crop(Signal impulseResponse, int startSample, int length)
    {
        if (impulseResponse == null
         || impulseResponse.samples == null)
        {
            return;
        }
        // Clamps to what is left after startSample, e.g. 100 samples, start 30, length 80 gives
        // 70. A startSample past the end makes newLength negative, and the array allocation then
        // throws NegativeArraySizeException.
        int newLength = Math.min(length, impulseResponse.samples.length - startSample);
        double[] neuNah = new double[newLength];
        System.arraycopy(impulseResponse.samples, startSample, neuNah, 0, newLength);
        impulseResponse.samples = neuNah;
    }

    private static void clearData(Signal dataArray, boolean clear)
    {
        if (clear)
            dataArray.samples = null;
    }

    /**
     * Chooses which Measurement field to null by reference identity with dataArray. An array
     * matching neither field leaves both fields set.
     */
    private static void clearSweep(Measurement measurement, double[] dataArray, boolean clear)
    {
        if (!clear)
            return;
        if (dataArray == measurement.micInput)
            measurement.micInput = null;
        else if (dataArray == measurement.invSweep)
            measurement.invSweep = null;
    }

    /**
     * Berechnet die Impulsantwort ausgehend von Mikrofoninput und dem inversen Sweep.
     * Dazu werden beide Spektren berechnet, multipliziert und rücktransformiert.
     * Gespeichert wird sowohl das Spektrum der Impulsantwort als auch die eigentliche Antwort.
     * Hilfsspektren werden freigegeben
     *
     * @param measurement microphone input for MicInput and inverse frequency Sweep for invSweep
     * @param context     used for logging and for the new signals
     */
    public static synchronized Signal computeImpulseResponse(Measurement measurement, int hSerial, Context context)
    {
        Signal spectrumOfImpulseResponse = null;
        try
        {
            // The size is requested for twice the longer input, e.g. 1000 mic samples and 800
            // sweep samples ask Measurement.fftSize for 2000.
            int fftLen = Measurement.fftSize(Math.max(2 * measurement.micInput.length, 2 * measurement.invSweep.length));

            measurement.micSpectrum = new Signal(fftLen, context, measurement.sampleRate, Signal.ContentType.RE_IMAG);
            for (int i = 0; i < measurement.micInput.length; i++)
            {
                // Only real parts, at even indices, are written. The odd imaginary slots keep
                // whatever the new Signal holds.
                measurement.micSpectrum.samples[2*i] = measurement.micInput[i];
            }
            Signal spectrumOfInverseSweep = new Signal(fftLen, context, measurement.sampleRate, Signal.ContentType.RE_IMAG);
            double max = 0.000;
            final double amplitudeScale = 100000.;
            for (int i = 0; i < measurement.invSweep.length; i++)
            {
                double vi = measurement.invSweep[i];
                if (vi < 0.000)
                    vi = -vi;
                if (max < vi)
                    max = vi;
            }
            // An empty or all-zero inverse sweep leaves max at 0, so the division below would be
            // meaningless. The method logs and returns null before any buffer is transformed.
            if (max == 0.000)
            {
                FileStorage.logError(context, TAG, "34548 getImpulseResp*nse maxinv == 0 i.e. inverse Sweep missing!", null);
                return null;
            }
            for (int i = 0; i < measurement.invSweep.length; i++)
            {
                // Scales so the largest magnitude becomes 1e-5, e.g. with max 0.5 a sample of 0.5
                // becomes 0.5 / (100000 * 0.5) = 0.00001.
                spectrumOfInverseSweep.samples[2*i] = measurement.invSweep[i] / (amplitudeScale * max);
            }
            FileStorage.logDebug(context, TAG, " LSCONV_nach_norm_invSweep="
                    + DeviceDiagnostics.describeSamples(
                            measurement.invSweep, measurement.sampleRate, false, null)
            );

            Dft.transform(fftLen, 1, spectrumOfInverseSweep, 0);

            // Both buffers must be transformed before the sources are released below. invSweep is
            // always nulled, while micInput is nulled only when measurement.clearMic is set.
            Dft.transform(fftLen, 1, measurement.micSpectrum, 0);
            clearSweep(measurement, measurement.micInput, measurement.clearMic);
            clearSweep(measurement, measurement.invSweep, true);

            // The deep copy lets micSpectrum's samples be dropped on the next line while the
            // product keeps its own array.
            spectrumOfImpulseResponse = new Signal(measurement.micSpectrum, Signal.CopyMode.DEEP, context);
            clearData(measurement.micSpectrum, true);

            multiplySpectra(spectrumOfImpulseResponse, spectrumOfInverseSweep, fftLen);

            if (measurement.roomConfig != null
             && measurement.roomConfig.isCalibrated(context))
            {
                measurement.roomConfig.applyCalibrationGain(context, spectrumOfImpulseResponse, hSerial);
            }

            // A separate copy is inverse-transformed so that spectrumOfImpulseResponse stays in
            // the frequency domain, ready for the phase shift and the return.
            Signal ha = new Signal(spectrumOfImpulseResponse, Signal.CopyMode.DEEP, context);
            FileStorage.logDebug(context, TAG, "... done. Get IR by "
                + "a) convolution of FFT(sweep) and FFT(inverse sweep) "
                + "and b) FFT(result) "
                );
            
            Dft.transform(fftLen, -1, ha, 0);
            int idx = findOnset(ha, hSerial);
            final int unsetOffset = Measurement.UNSET; // marks an offset that is not known yet
            int newTotalOffset;
            // The running offset moves by the change of onset between calls, e.g. totalOffset 100,
            // lastOnset 40 and idx 50 give 110. Once either value is UNSET, the result stays
            // UNSET.
            if (measurement.totalOffset == unsetOffset
              || measurement.lastOnset == unsetOffset)
            {
                newTotalOffset = unsetOffset;
            }
            else
            {
                newTotalOffset = measurement.totalOffset
                               + idx
                               - measurement.lastOnset;
            }
            measurement.totalOffset = newTotalOffset;
            measurement.lastOnset = idx;

            // Keeps 0.020 * hSerial entries of lead-in before the onset, e.g. idx 2000 at 48000
            // gives cut 2000 - 960 = 1040. Onsets closer to the start are not rotated at all.
            int cut = Math.max(0, (int) (idx - 0.020*hSerial));
            int maxLen = (int) (0.5*ha.samples.length);
            int cutLen = Math.min(maxLen, ha.samples.length - cut);
            rotateBuffer(ha, cut);
            // idx counts interleaved doubles, so halving it gives the complex sample index, e.g.
            // 2000 becomes 1000.
            measurement.peakIndex = idx / 2;
            FileStorage.logDebug(context, TAG, "... getImpulseResp*nse done. IR: max=" + measurement.peakIndex + " cutted at start=" + cut
                    + " to:" + DeviceDiagnostics.describeSamples(ha.samples, hSerial, true, null)
                    + "END OF IR CALCULATION");

            measurement.impulseResponse = new Signal(ha.samples.length / 2, context, measurement.sampleRate, Signal.ContentType.REAL);
            // Takes each even (real) entry of the rotated time signal, so the response has half as
            // many samples as ha.
            for (int i = 0; i < ha.samples.length; i += 2)
            {
                measurement.impulseResponse.samples[i / 2] = ha.samples[i];
            }

            // The returned spectrum gets the same time shift as the onset, expressed as a rotation
            // of each bin's phase.
            applyPhaseShift(spectrumOfImpulseResponse, idx, context);
        }
        catch (Exception e)
        {
            // Any exception is logged and the method still returns spectrumOfImpulseResponse. That
            // value is null if the failure came before its copy was made, otherwise it is the
            // spectrum in whatever state it had reached.
            FileStorage.logError(context, TAG, ""
                     + "34545 getImpulseResp*nse "
                     + (measurement.micInput == null ? " micInput==NULL " : "")
                     + (measurement.invSweep == null ? " invSweep==NULL " : ""), e
        	);
        }
        return spectrumOfImpulseResponse;
    }

    /**
     * Multiplies a by b and takes spectrum in account.
     * Upon return store result in a
     */
    static void multiplySpectra(Signal a, Signal b, int fftLen)
    {
        // The first pair is multiplied element by element, not as one complex number.
        a.samples[0] = a.samples[0] * b.samples[0];
        a.samples[1] *= b.samples[1];
        for (int i0 = 2, i1 = 3; i0 < fftLen; i0 += 2, i1 += 2)
        {
            // Complex product with three multiplications: for a = 1+2i and b = 3+4i, real = 3 and
            // imag = 8. The imaginary part is (1+2)(3+4) - 11 = 10, the real part is 3 - 8 = -5,
            // giving -5+10i. i1 is written before i0 because its formula still needs the old
            // a[i0].
            double real               = a.samples[i0] * b.samples[i0];
            double imag               = a.samples[i1] * b.samples[i1];
            a.samples[i1] = (a.samples[i0] + a.samples[i1]) * (b.samples[i0] + b.samples[i1]) - (real + imag);
            a.samples[i0] = real - imag;
        }
    }

    /**
     * Returns the index where the impulse response starts. Going back from the power peak,
     * the earliest local power maximum above 60 % of the peak power wins; the search stops
     * when the moving average of the power drops below 1e-4 of the peak power.
     */
    private static int findOnset(Signal ha, int sampleRate)
    {
        int peakIndex = DeviceDiagnostics.findPeakIndex(ha.samples, 0, ha.samples.length);
        int bestStart = (int) (peakIndex - 0.040*sampleRate);
        try
        {
            // Both bounds are rounded down to even so the loop visits only real entries of the
            // interleaved pairs. For a peak at 5000 and rate 48000 the search runs from 4952 down
            // to just above 3080.
            int start = Math.max(0, bestStart) / 2 * 2;
            int end = Math.max(0, (int) (peakIndex - 0.001 * sampleRate)) / 2 * 2;

            // If the peak lands on the last entry, reading peakIndex + 1 throws, and the catch
            // returns the raw peak index.
            double power = ha.samples[peakIndex] * ha.samples[peakIndex] + ha.samples[peakIndex + 1] * ha.samples[peakIndex + 1];
            // With Double.MAX_VALUE as the starting history, the first two iterations cannot
            // match. The earliest candidate is the point visited in the second iteration, tested
            // during the third.
            double powerOfPreviousPoint = Double.MAX_VALUE;
            double avgPower = power; // moving average of the power
            double powerBeforePreviousPoint = Double.MAX_VALUE;
            for (int magnitudeRealIndex = end; magnitudeRealIndex > start; magnitudeRealIndex -= 2)
            {
                double pointPower = ha.samples[magnitudeRealIndex]*ha.samples[magnitudeRealIndex]
                                  + ha.samples[magnitudeRealIndex+1]*ha.samples[magnitudeRealIndex+1];
                // Exponential smoothing that starts at the peak power. The loop stops once the
                // smoothed power falls below 1e-4 of the peak.
                avgPower = avgPower * 0.8 + 0.2 * pointPower;
                if (avgPower < power * 0.01 * 0.01)
                {
                    break;
                }
                if (powerOfPreviousPoint > powerBeforePreviousPoint
                 && powerOfPreviousPoint > pointPower
                 && powerOfPreviousPoint > 0.6 * power)
                {
                    // The local maximum is the previously visited point, which lies two entries
                    // later in the array. Later matches overwrite earlier ones, so the earliest
                    // qualifying point in time wins.
                    peakIndex = magnitudeRealIndex + 2;
                }
                powerBeforePreviousPoint = powerOfPreviousPoint;
                powerOfPreviousPoint = pointPower;
            }
        }
        catch (Exception e)
        {
            FileStorage.logError(null, TAG, "34546 idx=" + peakIndex, e);
        }
        return peakIndex;
    }

    /**
     * Rotates the samples of a to the left by idx positions.
     */
    public static void rotateBuffer(Signal a,int idx)
    {
        if (a == null || a.samples == null || idx == 0)
        {
            return;
        }
        double[] neuNah = new double[a.samples.length];
        // Entry idx becomes entry 0 and the first idx entries wrap to the end. idx must lie
        // between 0 and the array length, or arraycopy throws.
        System.arraycopy(a.samples, idx, neuNah, 0, a.samples.length-idx);        
        System.arraycopy(a.samples, 0, neuNah, a.samples.length-idx, idx); 
        a.samples = neuNah;
    }
    /**
     * 
     * @param ha in/out: real+imaginary parts
     * @param idx in: rotate all rational frequencies exactly idx moving clockwise (0=identity=nop)
     */
    public static void applyPhaseShift(Signal ha, int idx, Context context)
    {
        if (idx == 0)
        {
            return;
        }
        // Rounds the length up to a multiple of 4, e.g. 10 becomes 12 while 12 stays 12.
        int nt = ha.samples.length/4*4 + (ha.samples.length % 4 == 0 ? 0 : 4);
        double[][] winSin2CosCosSin = new double[1][nt];
        double w = 1.0;
        new ToneResonator(idx,nt,w).fillQuadrature(winSin2CosCosSin[0], nt);
        for (int i = 0; i + 1 < ha.samples.length; i += 2)
        {
            // Each (re, im) pair is multiplied as a complex number by the pair at the same
            // position of the filled table. rex holds the new real part because samples[i] is
            // still needed for the imaginary part.
            double rex = ha.samples[i] * winSin2CosCosSin[0][i] - ha.samples[i+1] * winSin2CosCosSin[0][i+1];
            ha.samples[i+1] = ha.samples[i] * winSin2CosCosSin[0][i+1] + ha.samples[i+1] * winSin2CosCosSin[0][i];
            ha.samples[i] = rex;
        }
    }

    /**
     * Windowed views of a normalized filtered impulse response.
     */
    public static class FilterSet
    {
        public Measurement.ResponseFlags kind;
        public Status status;
        public double frequency;
        /**
         * Source of the sample rate and bandwidth for the windowed spectra and for the outputs
         * built in getOutput.
         */
        private Measurement owner;

        public Measurement.WindowedSpectrum linear;
        public Measurement.WindowedSpectrum minMax;
        public Measurement.WindowedSpectrum logMax;
        public Measurement.WindowedSpectrum phase;
        FilterSet(Signal sig, double f, int N, Measurement owner, Status status, Activity act)
        {
            this.status = status;
            this.frequency = f;
            this.owner = owner;
            // For any status other than OK the four spectra stay null, and getOutput cannot be
            // used.
            if (status != Status.OK)
            {
                return;
            }
            double[] amps = new double[sig.samples.length / 2];
            double maxamps = 0.;
            // The maximum runs over real and imaginary entries, while amps takes only the real
            // parts. Every amplitude therefore lies within -1..1, and an all-zero signal is
            // divided by 1.
            for (double a : sig.samples)
            {
                maxamps = Math.max(maxamps, Math.abs(a));
            }
            maxamps = maxamps != 0. ? maxamps : 1.;
            for (int i = 0; i < amps.length; i++)
            {
                amps[i] = sig.samples[2 * i] / maxamps;
            }
            Signal amplitudSignal = new Signal(1, act, owner.sampleRate, Signal.ContentType.REAL);
            amplitudSignal.samples = amps;
            // The second argument matches the display codes used by getOutput: 1 for linear, 64
            // for logMax, 128 for phase and 4 for minMax.
            linear = Measurement.createWindowedSpectrum(act, owner.sampleRate, amplitudSignal, 1, Double.NaN);
            linear.apply(0);
            logMax = Measurement.createWindowedSpectrum(act, owner.sampleRate, amplitudSignal, 64, owner.bandwidth);
            logMax.apply(1);
            phase = Measurement.createWindowedSpectrum(act, owner.sampleRate, amplitudSignal, 128, Double.NaN);
            phase.apply(1);
            minMax = Measurement.createWindowedSpectrum(act, owner.sampleRate, amplitudSignal, 4, owner.bandwidth);
            minMax.apply(0);
        }
        /**
         * Fills WindowedSpectrum.values[] for the requested display type.
         * After returning either values or error are set. Note that
         * array values[] may be shorter than raw[].
         *
         * @param folded requested display type
         */
        public Measurement.WindowedSpectrum getOutput(Activity act, int folded)
        {
            Measurement.WindowedSpectrum out;
            double miny, maxy;
            if (folded == 1)
            {
                out = linear;
                miny = -1.0;
                maxy = +1.0;
            }
            else if (folded == 2)
            {
                out = linear;
                miny = -1.0;
                maxy = +1.0;
            }
            else if (folded == 16 || folded == 32 || folded == 2048)
            {
                // Type 32 reads every second raw value and doubles the rate. Type 2048 reads
                // minMax, while types 16 and 32 read linear.
                int maxy2 = folded == 32 ? 2 : 1;
                Measurement.WindowedSpectrum value = (folded == 2048) ? minMax : linear;
                int len = value.raw.length / maxy2;
                // shorten at the first run of 8 zero samples
                for (int i = 100; i < value.raw.length; ++i)
                {
                    // The scan starts at index 100, so the earliest run checked covers
                    // raw[93..100], and len becomes i / maxy2 at the first run of eight zeros.
                    if (   value.raw[i - 7] == 0
                        && value.raw[i - 6] == 0
                        && value.raw[i - 5] == 0
                        && value.raw[i - 4] == 0
                        && value.raw[i - 3] == 0
                        && value.raw[i - 2] == 0
                        && value.raw[i - 1] == 0
                        && value.raw[i - 0] == 0)
                    {
                        len = i / maxy2;
                        break;
                    }
                }
                out = new Measurement.WindowedSpectrum(folded, owner.sampleRate,
                        value.rate * maxy2, "getIR_YArray_Wndw " + (folded == 16 ? "IR_LOG_MAXMIN" : "IR_LOG_MAX"));
                out.values = new double[len]; // just to make it short
                double maxf2 = -999999.0;
                for (int i = 0; i < out.values.length; i++)
                {
                    // Power in decibels with values clamped at 1, e.g. raw 1000 gives 60 dB and
                    // raw 0 gives 0 dB. Subtracting the maximum next puts the largest point at 0
                    // dB and all others below it.
                    out.values[i] = 10.0 * Math.log10(Math.max(value.raw[i * maxy2] * value.raw[i * maxy2], 1));
                    maxf2 = Math.max(maxf2, out.values[i]);
                }
                for (int i = 0; i < out.values.length; i++)
                {
                    out.values[i] -= maxf2;
                }
                return out;
            }
            else if (folded == 64)
            {
                out = logMax;
                miny = -80.0;
                maxy = 0.0;
            }
            else if (folded == 256)
            {
                out = new Measurement.WindowedSpectrum(folded, owner.sampleRate,
                        minMax.rate, "getIR_YArray_Wndw IR_LIN_HILBERT_ETC");
                // No values are filled for this type; callers receive only the localized error
                // text.
                out.error = DeviceDiagnostics.chooseStringByLocale("Filtered linear ECT not supported", "Gefilterte lineare ETC nicht unterstützt");
                return out;
            }
            else if (folded == 1024)
            {
                out = new Measurement.WindowedSpectrum(folded, owner.sampleRate,
                        minMax.rate, "getIR_YArray_Wndw IR_SETP");
                // Running sum of minMax.raw, scaled so the largest magnitude is 1, e.g. raw 1, 2,
                // -1 gives sums 1, 3, 2 and then 0.33, 1, 0.67. An all-zero sum is divided by 1.
                out.values = new double[minMax.raw.length];
                out.values[0] = (double) minMax.raw[0];
                double max = Math.abs(out.values[0]);
                for (int i = 1; i < out.values.length; i++)
                {
                    out.values[i] = out.values[i - 1] + (double) minMax.raw[i];
                    max = Math.max(max, Math.abs(out.values[i]));
                }
                for (int i = 0; i < out.values.length; i++)
                {
                    out.values[i] /= max != 0. ? max : 1.;
                }
                return out;
            }
            else if (folded == 128)
            {
                out = phase;
                miny = -80.0;
                maxy = 0.0;
            }
            else if (folded == 4)
            {
                out = minMax;
                miny = -1.0;
                maxy = +1.0;
            }
            else
            {
                out = null;
                miny = -1.0;
                maxy = 1.0;
            }
            out.values = new double[out.raw.length];
            // 0x0fff0 is 65520, so raw -32760 maps to miny, 0 to the midpoint and +32760 to maxy.
            // For the range -1..1, raw 0 gives -1 + 32760 * 2 / 65520 = 0.
            double multy = (maxy - miny) / (double) 0x0fff0;
            for (int i = 0; i < out.values.length; i++)
            {
                out.values[i] = miny + (32760.0 + out.raw[i]) * multy;
            }
            return out;
        }
        @Override
        public String toString()
        {
            // Locale.ENGLISH forces a decimal point whatever the device locale, e.g. 1000 gives
            // "f=1000.0 Hz ".
            return "f=" + String.format(Locale.ENGLISH,"%.1f", frequency) + " Hz ";
        }

        public enum Status
        {
            OK,
            ERR_2_FILTER_NO_OVLP
        }

        /**
         * @return label filter name
         */
        public static String filterName(int filterType)
        {
            // By the labels, codes 1 and 3 are band filters, 1xxx codes are high-pass and 2xxx
            // codes are low-pass. Any other code gets the fixed error label.
            switch (filterType)
            {
                case 1: return "BAND 1 Oct _/¯\\_";
                case 3: return "BAND 1/3 Oct _/\\_";
                case 2102: return "LP 2 Oct ¯\\_";
                case 2001: return "LP 1 Oct ¯\\_";
                case 2003: return "LP 1/3 Oct ¯\\_";
                case 2006: return "LP 1/6 Oct ¯\\_";
                case 1001: return "HP 1 Oct _/¯";
                case 1102: return "HP 2 Oct _/¯";
                case 1003: return "HP 1/3 Oct _/¯";
                case 1006: return "HP 1/6 Oct _/¯";
            }
            return "err 54632";
        }
    }
}
