package dsp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sweep and inverse sweep as ImpulseResponse.computeImpulseResponse joins them: both spectra by
 * Dft, multiplied, transformed back. The impulse sits where the sweep was heard, and the phase
 * shift moves it to the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the sweep generator only needs a context for its files
public class ImpulseResponseTest {
    private static final int FS = 8000;

    /** the spectrum of the impulse response for a mic input that is the sweep delayed by delay */
    private static Signal spectrum(SweepGenerator g, int delay, int fftLen) {
        Signal mic = new Signal(fftLen, null, FS, Signal.ContentType.RE_IMAG);
        for (int i = 0; i < g.sweep.length; i++)
            mic.samples[2 * (i + delay)] = g.sweep[i];
        Signal inv = new Signal(fftLen, null, FS, Signal.ContentType.RE_IMAG);
        for (int i = 0; i < g.invSweep.length; i++)
            inv.samples[2 * i] = g.invSweep[i];
        Dft.transform(fftLen, 1, inv, 0);
        Dft.transform(fftLen, 1, mic, 0);
        ImpulseResponse.multiplySpectra(mic, inv, fftLen);
        return mic;
    }

    /** pair index of the largest magnitude after the inverse transform of a copy */
    private static int peak(Signal spectrum) {
        Signal ir = new Signal(spectrum, Signal.CopyMode.DEEP, null);
        Dft.transform(ir.samples.length, -1, ir, 0);
        int best = 0;
        for (int i = 0; i < ir.samples.length; i += 2)
            if (Math.hypot(ir.samples[i], ir.samples[i + 1]) > Math.hypot(ir.samples[best], ir.samples[best + 1]))
                best = i;
        return best / 2;
    }

    @Test
    public void impulseMovesByTheDelayAndThePhaseShiftBringsItToTheStart() {
        SweepGenerator g = SweepGenerator.getOrCreate(0.5, 100, 3000, 0.5, FS, RuntimeEnvironment.getApplication());
        int fftLen = 1 << 16; // doubles, more than twice the sweep with its silences
        int p0 = peak(spectrum(g, 0, fftLen));
        // the sweep starts after one second of silence and the inverse sweep is its time reversal
        assertEquals(FS + g.invSweep.length - 1, p0, 2);
        Signal delayed = spectrum(g, 137, fftLen);
        int p1 = peak(delayed);
        assertEquals(p0 + 137, p1);
        ImpulseResponse.applyPhaseShift(delayed, 2 * p1, null);
        assertEquals(0, peak(delayed));
    }
}
