package com.calvirio.hifiapps;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dsp.Measurement;
import dsp.RoomConfig;
import dsp.SweepGenerator;

/** Test helper: measurements saved by the program's own save path, and the results screen on them. */
public final class SavedMeasurements {
    public static final int SR = 8000;

    private SavedMeasurements() {
    }

    /** A 4 s recording of the generator's sweep (1 s, 50..3000 Hz) put in at delay, plus an echo of echoGain 40 samples later. */
    public static double[] recording(Activity context, int delay, double gain, double echoGain) {
        Random random = new Random(delay);
        double[] sweep = SweepGenerator.getOrCreate(1.0, 50, 3000, 0.5, SR, context).sweep;
        double[] rec = new double[4 * SR];
        for (int i = 0; i < rec.length; i++) rec[i] = 1e-4 * random.nextGaussian();
        // the generator's sweep starts with SweepGenerator.oversample (1 s) of silence
        for (int i = 0; i < SR; i++) rec[delay + i] += gain * (sweep[SR + i] + echoGain * (i >= 40 ? sweep[SR + i - 40] : 0));
        return rec;
    }

    /** Saves a measurement of a delayed sweep with one echo in faint noise, in the default room, and returns it. */
    public static Measurement save(String path, char channel, int delay) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        Measurement m = new Measurement(path, channel, "#FF0000", 1.0, 50, 3000, SR);
        m.roomConfig = RoomConfig.defaultRooms().get(0);
        m.extractSweep(recording(context, delay, 1.0, 0.3), context, Integer.MAX_VALUE);
        m.findImpulseMaxPos(context);
        assertNull(m.save(context));
        return m;
    }

    /** Lets the next activity's start scan the measurements again, once the app start's scan has ended. */
    public static void rescanOnStart() throws InterruptedException {
        while (ApplicationHifiApps.appState.refreshState == Measurement.MeasurementState.JUST_UPDATING) Thread.sleep(20);
        ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEW;
    }

    /** Starts ResponseActivity by intent as the app does and waits for the measurement list scan. */
    public static ResponseActivity startResults(Intent intent) throws InterruptedException {
        rescanOnStart();
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), ResponseActivity.class);
        ResponseActivity activity = Robolectric.buildActivity(ResponseActivity.class, intent).setup().get();
        awaitScan();
        return activity;
    }

    /** Waits for the measurement list scan to end and runs what it handed to the main thread. */
    public static void awaitScan() throws InterruptedException {
        for (int i = 0; i < 50 && ApplicationHifiApps.appState.refreshState != Measurement.MeasurementState.UPDATE_DONE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
