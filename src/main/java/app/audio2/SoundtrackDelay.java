package app.audio2;

import android.app.Activity;

import com.calvirio.lt_delay.R;

import app.audio.SignalGenerator;
import app.audio.WaveSettings;
import app.core.WavWriter;
import app.core.XmlEntry;
import dsp.FirKernel;

import static app.core.DeviceDiagnostics.chooseStringByLocale;

/**
 * Soundtrack for the bass-delay listening test. The track is split at the crossover
 * (WaveSettings.startPhase, in Hz) into bass and rest, and the bass is played extraLevel ms
 * earlier than the rest (negative: later). Playback ends when both parts have ended.
 */
public class SoundtrackDelay {

    /** Sample rate of the raw tracks. */
    static final int TRACK_RATE = 8000;
    /** Low pass length at TRACK_RATE, about 40 Hz from pass to stop band. */
    static final int TAPS = 1101;

    /** The tracks to choose from, each a mono 16-bit WAV file at TRACK_RATE in res/raw. */
    public enum SoundtrackInfo {
        TONE_CLICKS(R.raw.soundtrack_tone_clicks, chooseStringByLocale("Low tone and clicks", "Tiefer Ton und Klicks"),
                chooseStringByLocale("A steady 50 Hz tone under clicks", "Ein gleichmäßiger 50-Hz-Ton unter Klicks")),
        PULSE_CLICKS(R.raw.soundtrack_pulse_clicks, chooseStringByLocale("Bass pulses and clicks", "Basspulse und Klicks"),
                chooseStringByLocale("Each click sits on a 45 Hz pulse, like a kick drum", "Jeder Klick sitzt auf einem 45-Hz-Puls, wie bei einer Bassdrum"));

        final int rawId;
        public final String title;
        public final String description;

        SoundtrackInfo(int rawId, String title, String description) {
            this.rawId = rawId;
            this.title = title;
            this.description = description;
        }
    }

    private SoundtrackInfo loaded;
    private int[] track;
    /** The two parts at the output rate; their sum is the track. */
    double[] bass, rest;
    private int rate;
    private double crossover;
    /** Next position to play in bass and rest; -1 until the start is found. */
    int pos = -1;

    public void configure(WaveSettings params, Activity act) {
        if (params.soundtrackInfo != loaded) {
            track = WavWriter.readRawMonoSamples(params.soundtrackInfo.rawId, act, new XmlEntry(null, null));
            loaded = params.soundtrackInfo;
            bass = null;
        }
        pos = -1;
    }

    public void fill(Activity act, double[] out, int offset, int sampleRate, WaveSettings params) {
        if (track == null)
            return;
        if (bass == null || rate != sampleRate || crossover != params.startPhase)
            split(sampleRate, params.startPhase);
        int shift = (int) Math.round(params.extraLevel * sampleRate / 1000);
        if (pos < 0) {
            pos = 0;
            if (params.startMode == SignalGenerator.StartMode.NULLDURCHGANG)
                while (pos + 1 < rest.length && mix(pos, shift) * mix(pos + 1, shift) > 0)
                    pos++;
        }
        for (int i = offset; i < out.length && pos < rest.length - Math.min(shift, 0); i++)
            out[i] = mix(pos++, shift);
    }

    private double mix(int i, int shift) {
        int j = i + shift;
        return (i < rest.length ? rest[i] : 0) + (j >= 0 && j < bass.length ? bass[j] : 0);
    }

    /** Blackman-windowed sinc low pass at the track rate, then both parts resampled linearly. */
    private void split(int sampleRate, double xo) {
        double[] h = new FirKernel(FirKernel.WindowType.BLACKMAN, TAPS, FirKernel.FilterType.BAND_PASS, FirKernel.Normalization.ZERO_TO_ONE).coefficients;
        int m = TAPS / 2, n = track.length;
        double fc = xo / TRACK_RATE, sum = 0;
        for (int k = 0; k < TAPS; k++) {
            h[k] *= k == m ? 2 * fc : Math.sin(2 * Math.PI * fc * (k - m)) / (Math.PI * (k - m));
            sum += h[k];
        }
        double[] low = new double[n], high = new double[n];
        for (int i = 0; i < n; i++) {
            double acc = 0;
            for (int k = Math.max(0, i + m - n + 1); k <= Math.min(TAPS - 1, i + m); k++)
                acc += h[k] * track[i + m - k];
            low[i] = acc / sum / 32768;
            high[i] = track[i] / 32768.0 - low[i];
        }
        bass = resample(low, sampleRate);
        rest = resample(high, sampleRate);
        rate = sampleRate;
        crossover = xo;
    }

    private static double[] resample(double[] x, int sampleRate) {
        double[] y = new double[(int) ((long) x.length * sampleRate / TRACK_RATE)];
        for (int i = 0; i < y.length; i++) {
            double t = (double) i * TRACK_RATE / sampleRate;
            int j = (int) t;
            y[i] = j + 1 < x.length ? x[j] + (t - j) * (x[j + 1] - x[j]) : x[j];
        }
        return y;
    }
}
