/*
 * Computes a time–frequency map of a measurement's impulse response and hands it to a
 * ProgressListener one slice at a time, each call posted to the UI thread. WaveletRunnable first
 * builds one half Gaussian window per analysis frequency. It then publishes an empty FftUpdate as
 * both m.waterfallData and m.fftUpdate and reports FG_INIT. Each slice adds one curve to that
 * update and reports FG_ADD, and the last slice reports FG_LAST. The static running reference lets
 * cancelRunning stop the active instance between slices, and a cancel or any exception ends the
 * run with FG_CANCEL_DONE.
 */
package spectrum;

import android.app.Activity;

import java.util.Locale;

import app.core.FileStorage;
import dsp.Measurement;

/** Progress of waterfall and spectrogram computations, and the Gabor wavelet analysis behind them. */
public class SpectrumEvents {

    /** Called on the UI thread for each slice: FG_INIT, FG_ADD..., FG_LAST, or FG_CANCEL_DONE. */
    public interface ProgressListener {
        void onFftProgress(Measurement m, Measurement.FftUpdate.FftUpdateType type, int iCurve, int progressPercent, String msg);
    }

    /**
     * Level over time and frequency of a measurement's impulse response, from Gabor wavelets of
     * 1/wavesPerOct octave bandwidth (peak 1, so a Dirac reads 0 dB at every frequency). The slices
     * span totalMs from the onset, which lies 10 ms into the impulse response; the spectrogram
     * gets finer slices than the waterfall. The result goes to m.waterfallData.
     */
    public static class WaveletRunnable implements Runnable {
        /**
         * Holds the instance whose run started last; cancelRunning reads it, and run clears it
         * only while it still points at itself.
         */
        private static volatile WaveletRunnable running;
        private volatile boolean cancelled;
        private final Activity activity;
        private final int slices, wavesPerOct, totalMs;
        private final Measurement m;
        private final ProgressListener listener;

        public WaveletRunnable(Activity activity, boolean forSpectrogram, int wavesPerOct, int totalMs, Measurement m, ProgressListener listener) {
            this.activity = activity;
            this.slices = forSpectrogram ? 100 : 30;
            // Clamped to at least 1 so the octave step k / wavesPerOct and the bandwidth exponent
            // 0.5 / wavesPerOct never divide by zero.
            this.wavesPerOct = Math.max(1, wavesPerOct);
            this.totalMs = totalMs;
            this.m = m;
            this.listener = listener;
            // Loading here, before run starts, means run can read m.impulseResponse.samples
            // directly.
            if (m.impulseResponse == null)
                m.load(activity, "WaveletRunnable", Measurement.LoadMode.RELOAD_FROM_HD);
        }

        /** Stops the computation that runs now, which then reports FG_CANCEL_DONE. */
        public static void cancelRunning() {
            WaveletRunnable r = running;
            if (r != null)
                r.cancelled = true;
        }

        private void report(Measurement.FftUpdate.FftUpdateType type, int i, int percent, String msg) {
            activity.runOnUiThread(() -> listener.onFftProgress(m, type, i, percent, msg));
        }

        @Override
        public void run() {
            running = this;
            try {
                double[] ir = m.impulseResponse.samples;
                int sr = m.sampleRate;
                // Example: 3 per octave at 48 kHz gives min(20000, 21600) / 20 = 1000, and 3 ·
                // log2(1000) ≈ 29.9, so there are 30 bands from 20 Hz up to about 16.25 kHz; at
                // low sample rates the 0.45 · sr cap keeps the top band below Nyquist.
                int nf = (int) Math.floor(wavesPerOct * Math.log(Math.min(20000, 0.45 * sr) / 20.0) / Math.log(2)) + 1;
                double[] freqs = new double[nf];
                int[] halfLen = new int[nf];
                double[][] gauss = new double[nf][];
                // Bandwidth (FWHM) of 1/N octave, as the standard deviation in time.
                double bw = Math.pow(2, 0.5 / wavesPerOct) - Math.pow(2, -0.5 / wavesPerOct);
                for (int k = 0; k < nf; k++) {
                    freqs[k] = 20 * Math.pow(2, k / (double) wavesPerOct);
                    // Window width in samples, falling as the frequency rises; at 1 kHz, 3 per
                    // octave and 48 kHz, bw ≈ 0.2316, so sigmaT ≈ 2.3548 / (2π · 1000 · 0.2316) ·
                    // 48000 ≈ 77.7 samples.
                    double sigmaT = 2 * Math.sqrt(2 * Math.log(2)) / (2 * Math.PI * freqs[k] * bw) * sr;
                    halfLen[k] = (int) Math.ceil(3 * sigmaT);
                    gauss[k] = new double[halfLen[k] + 1];
                    for (int j = 0; j <= halfLen[k]; j++)
                        gauss[k][j] = Math.exp(-0.5 * j * j / (sigmaT * sigmaT));
                }
                Measurement.FftUpdate u = new Measurement.FftUpdate();
                // Band 0 has the lowest frequency and therefore the longest window, so fftSize
                // reports the widest window in use.
                u.fftSize = 2 * halfLen[0] + 1;
                // Dividing by slices - 1 puts the last slice exactly at totalMs; for example, 300
                // ms over 30 slices gives steps of about 10.34 ms.
                u.timeStep = totalMs / (double) (slices - 1);
                // The update is published before FG_INIT so the listener can reach it, still
                // empty, from the first report onward.
                m.waterfallData = m.fftUpdate = u;
                report(Measurement.FftUpdate.FftUpdateType.FG_INIT, 0, 0, "");
                for (int s = 0; s < slices; s++) {
                    // A cancel is noticed only here, between slices, so the slice in progress
                    // finishes first.
                    if (cancelled) {
                        report(Measurement.FftUpdate.FftUpdateType.FG_CANCEL_DONE, s, 0, "");
                        return;
                    }
                    Measurement.FftUpdate.FftCurve c = new Measurement.FftUpdate.FftCurve();
                    c.position = s * u.timeStep;
                    // The 10 ms onset offset puts slice 0 at sample 480 at 48 kHz.
                    int center = (int) Math.round((10 + c.position) * sr / 1000);
                    c.frequencies = freqs;
                    c.levels = new double[nf];
                    for (int k = 0; k < nf; k++) {
                        double re = 0, im = 0, w = 2 * Math.PI * freqs[k] / sr;
                        // The window is clipped at both ends of the impulse response, so slices
                        // near an edge sum fewer samples.
                        int from = Math.max(0, center - halfLen[k]), to = Math.min(ir.length - 1, center + halfLen[k]);
                        for (int i = from; i <= to; i++) {
                            // Each sample is weighted by the window and correlated with a complex
                            // exponential at freqs[k], which gives the windowed Fourier component
                            // at that frequency.
                            double g = gauss[k][Math.abs(i - center)] * ir[i];
                            re += g * Math.cos(w * i);
                            im -= g * Math.sin(w * i);
                        }
                        // The 1e-30 floor turns silence into -300 dB instead of negative infinity
                        // from log10(0).
                        c.levels[k] = 10 * Math.log10(Math.max(re * re + im * im, 1e-30));
                    }
                    u.curves.add(c);
                    // Percent counts completed slices; for example, with 30 slices, s = 14 reports
                    // 100 · 15 / 30 = 50.
                    report(s == slices - 1 ? Measurement.FftUpdate.FftUpdateType.FG_LAST : Measurement.FftUpdate.FftUpdateType.FG_ADD,
                            s, 100 * (s + 1) / slices, String.format(Locale.ENGLISH, "%.0f ms", c.position));
                }
            } catch (Exception e) {
                FileStorage.logError(activity, "SpectrumEvents", "wavelets", e);
                // Errors reach the listener as a cancel, with the exception text as the message.
                report(Measurement.FftUpdate.FftUpdateType.FG_CANCEL_DONE, 0, 0, String.valueOf(e));
            } finally {
                // A newer instance may already have replaced running, and that reference must be
                // left alone.
                if (running == this)
                    running = null;
            }
        }
    }
}
