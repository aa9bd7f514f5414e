package com.calvirio.hifiapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dsp.Measurement;
import dsp.RoomConfig;
import dsp.SweepGenerator;

/** The results screen, started by intent through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class ResponseActivityTest {
    private static final int SR = 8000;

    /** Saves a measurement of a delayed sweep with one echo in faint noise, in the default room. */
    private static void saveMeasurement(String path, char channel, int delay) {
        android.app.Activity context = Robolectric.buildActivity(android.app.Activity.class).get();
        Random random = new Random(delay);
        Measurement m = new Measurement(path, channel, "#FF0000", 1.0, 50, 3000, SR);
        m.roomConfig = RoomConfig.defaultRooms().get(0);
        double[] sweep = SweepGenerator.getOrCreate(1.0, 50, 3000, 0.5, SR, context).sweep;
        double[] rec = new double[4 * SR];
        for (int i = 0; i < rec.length; i++) rec[i] = 1e-4 * random.nextGaussian();
        for (int i = 0; i < SR; i++) rec[delay + i] += sweep[SR + i] + 0.3 * (i >= 40 ? sweep[SR + i - 40] : 0);
        m.extractSweep(rec, context, Integer.MAX_VALUE);
        m.findImpulseMaxPos(context);
        assertNull(m.save(context));
    }

    @Test
    public void summaryHoldsTheReportAndTheImagePlaceholders() throws Exception {
        saveMeasurement("LIST_room/L_1", 'L', 5000);
        saveMeasurement("LIST_room/R_1", 'R', 5200);
        ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEW;
        ResponseActivity activity = Robolectric.buildActivity(ResponseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResponseActivity.class)).setup().get();
        for (int i = 0; i < 50 && ApplicationHifiApps.appState.refreshState != Measurement.MeasurementState.UPDATE_DONE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        String note = ApplicationHifiApps.appState.note;
        assertTrue(note.contains("L_1"));
        assertTrue(note.contains("Foam Absorber"));
        assertTrue(note.contains("Electronic Correction"));
        assertFalse(note.contains("Error 10485"));
        assertTrue(note.contains("<!--$IMG_FR_BASE64$-->"));
        assertTrue(note.contains("<!--$IMG_IR_BASE64$-->"));
    }
}
