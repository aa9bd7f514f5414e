/*
 * Plain mutable settings for one generator channel, read field by field by SignalGenerator and its
 * channels; describe turns them into display text, and computeCosSin maps the phase code to a
 * cosine and sine pair.
 */
package app.audio;

import app.audio2.SoundtrackDelay;
import dsp.Signal;

public class WaveSettings {

    public SignalGenerator.WaveType type = SignalGenerator.WaveType.SINUS;
    public SignalGenerator.DurationMode durationMode = SignalGenerator.DurationMode.USE_DURATION_MS_WHERE_0_MEANS_NEVER;
    public double frequency = 1000;
    public double startPhase = 0;
    public double phase = zero;
    public double startDb = 0, endDb = 0;
    public double durationMs = 0.0;
    public double burstOnMs = 0.0, burstOffMs = 0.0;
    public double extraLevel = 0;
    public double gain = 0.5;
    /**
     * NaN means unset; generateWave treats any other value as a request for trigger detection
     * during sine play.
     */
    public double burstNullPhase = Double.NaN;
    public boolean muted = false;
    public SignalGenerator.StartMode startMode = SignalGenerator.StartMode.NONE;
    public boolean repeat = false;
    public boolean finished = false;
    public SoundtrackDelay.SoundtrackInfo soundtrackInfo;

    public String label;

    public static int
            negativeOne = -1,
            zero = 0,
            rangeStart = 1,
            rangeEnd = 2;

    public static class FilterSet {
        public Signal low, mid, high;
    }

    public WaveSettings() {
    }

    /** Cosinus und Sinus der Phase */
    public static class CosSinPair {
        public double cos, sin;
    }

    public CosSinPair computeCosSin() {
        CosSinPair res = new CosSinPair();
        // Phase 1 to 2 maps to an angle of 0 to π/2: phase 1 gives cos 1 and sin 0, and phase 2
        // gives a cosine near 6e-17, which the clamp sets to 0, and sin 1. Phase -1 gives both 0,
        // phase 0 gives both 1, and any other value leaves both at 0.
        if (phase >= rangeStart && phase <= rangeEnd) {
            double phasePI = 3.141592653589793;
            res.cos = Math.cos((phase - 1) * (phasePI / 2));
            res.cos = res.cos < 1e-015 ? 0 : res.cos;
            res.sin = Math.sin((phase - 1) * (phasePI / 2));
        } else if (phase == negativeOne) {
            res.sin = 0;
            res.cos = 0;
        } else if (phase == zero) {
            res.sin = 1;
            res.cos = 1;
        }
        return res;
    }

    public String describe() {
        // SINUS at 1000 Hz labelled L gives 'Sinus1000.0 Hz L'; log-sweep types show durationMs
        // instead, and positive burst times add ' bursts'.
        String res = type.toString() + (SignalGenerator.WaveType.LOGSWEEP_L_R == type || SignalGenerator.WaveType.LOGSWEEP_MONO == type ? durationMs + " ms " : frequency + " Hz ") + label;
        return res = burstOnMs + burstOffMs > 0 ? res + " bursts" : res;
    }

}
