package dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sweep acquisition, all.xml/mic.wav round trip and T60 of dsp.Measurement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementTest {
    private static final int SR = 8000, DELAY = 5000;
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final Random random = new Random(1);

    private Measurement newMeasurement(String path) {
        return new Measurement(path, 'L', "#FF0000", 1.0, 50, 3000, SR);
    }

    /** a 4 s recording holding the generator's sweep DELAY samples after its start, in faint noise */
    private double[] recording() {
        double[] sweep = SweepGenerator.getOrCreate(1.0, 50, 3000, 0.5, SR, activity).sweep;
        double[] rec = new double[4 * SR];
        for (int i = 0; i < rec.length; i++) rec[i] = 1e-4 * random.nextGaussian();
        // the generator's sweep starts with SweepGenerator.oversample seconds of silence
        for (int i = 0; i < SR; i++) rec[DELAY + i] += sweep[SR + i];
        return rec;
    }

    @Test
    public void delayedSweepGivesItsDelayAndTheImpulsePeak() {
        Measurement m = newMeasurement("LIST_test/L_1");
        Measurement.CopyResult copy = m.extractSweep(recording(), activity, Integer.MAX_VALUE);
        assertEquals(Measurement.CopyResult.OK, copy.status);
        long irMax = m.findImpulseMaxPos(activity);
        assertEquals(DELAY, copy.copyStart + irMax);
        // the linear IR view has its maximum at t=0, and the response is flat inside the sweep
        int best = 0;
        for (int i = 0; i < m.getPointCount(activity, 1, 0); i++)
            if (Math.abs(m.getPointY(activity, i, 1)) > Math.abs(m.getPointY(activity, best, 1))) best = i;
        assertEquals(0.0, m.getPointX(activity, best, 1), 0.2);
        assertEquals(m.getValue(m.indexAt(activity, 200, 2), 2), m.getValue(m.indexAt(activity, 2000, 2), 2), 0.5);
    }

    @Test
    public void savedMeasurementLoadsWithTheSameCurves() {
        Measurement m = newMeasurement("LIST_test/L_2");
        m.extractSweep(recording(), activity, Integer.MAX_VALUE);
        m.findImpulseMaxPos(activity);
        m.memo = "near the wall";
        int i1k = m.indexAt(activity, 1000, 2);
        double level = m.getValue(i1k, 2);
        assertNull(m.save(activity));

        Measurement loaded = new Measurement("LIST_test/L_2", activity);
        assertEquals(m.uid, loaded.uid);
        assertEquals('L', loaded.channel);
        assertEquals("near the wall", loaded.memo);
        assertEquals(m.zeroIndex, loaded.zeroIndex);
        assertEquals(level, loaded.getValue(loaded.indexAt(activity, 1000, 2), 2), 0.05);
        assertEquals(m.peakIndex, loaded.peakIndex);
    }

    @Test
    public void exponentialDecayGivesItsT60() {
        double t60 = 500; // ms
        int len = 2 * SR;
        Signal decay = new Signal(2 * len, activity, SR, Signal.ContentType.RE_IMAG);
        for (int i = 0; i < len; i++)
            decay.samples[2 * i] = random.nextGaussian() * Math.pow(1000, -i * 1000.0 / SR / t60);
        Measurement owner = new Measurement("LIST_test");
        owner.sampleRate = SR;
        ImpulseResponse.FilterSet band = new ImpulseResponse.FilterSet(decay, 0, len, owner, ImpulseResponse.FilterSet.Status.OK, activity);
        for (int[] codes : new int[][]{{Measurement.ResponseFlags.RANGE_T20, 0},
                {Measurement.ResponseFlags.FROM_LEVEL | 10, Measurement.ResponseFlags.FROM_LEVEL | 30}}) {
            Measurement.ResponseFlags r = Measurement.computeT60(activity, band.getOutput(activity, 16), band.getOutput(activity, 128), codes[0], codes[1], 0, "");
            assertEquals(t60, r.t60, 0.05 * t60);
        }
    }

    @Test
    public void recordingWithoutSweepIsAnError() {
        Measurement m = newMeasurement("LIST_test/L_3");
        assertEquals(Measurement.CopyResult.ERROR, m.extractSweep(new double[3 * SR], activity, Integer.MAX_VALUE).status);
        double[] noise = new double[3 * SR];
        for (int i = 0; i < noise.length; i++) noise[i] = 0.3 * random.nextGaussian();
        assertEquals(Measurement.CopyResult.ERROR, m.extractSweep(noise, activity, Integer.MAX_VALUE).status);
    }
}
