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
        return save(path, channel, delay, 1.0, RoomConfig.defaultRooms().get(0));
    }

    /** As save(path, channel, delay), with the sweep recorded at gain, in room (its microphone is the position). */
    public static Measurement save(String path, char channel, int delay, double gain, RoomConfig room) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        Measurement m = new Measurement(path, channel, "#FF0000", 1.0, 50, 3000, SR);
        m.roomConfig = room;
        m.extractSweep(recording(context, delay, gain, 0.3), context, Integer.MAX_VALUE);
        m.findImpulseMaxPos(context);
        assertNull(m.save(context));
        return m;
    }

    /** Starts ResponseActivity by intent as the app does and waits for the measurement list scan. */
    public static ResponseActivity startResults(Intent intent) throws InterruptedException {
        ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEW;
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), ResponseActivity.class);
        ResponseActivity activity = Robolectric.buildActivity(ResponseActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && ApplicationHifiApps.appState.refreshState != Measurement.MeasurementState.UPDATE_DONE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
