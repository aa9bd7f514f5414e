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
    /** The gain of the echo that save records (negative: out of phase); a test that changes it sets it back. */
    public static double echoGain = 0.3;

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

    /**
     * Saves a measurement of a delayed sweep with one echo in faint noise, in the default room, and returns it;
     * each modeHz adds a room mode there (a resonance of 0.2 s decay, up to +10 dB).
     */
    public static Measurement save(String path, char channel, int delay, double... modeHz) {
        return save(path, channel, delay, 1.0, RoomConfig.defaultRooms().get(0), modeHz);
    }

    /** As save(path, channel, delay, modeHz), with the sweep recorded at gain, in room (its microphone is the position). */
    public static Measurement save(String path, char channel, int delay, double gain, RoomConfig room, double... modeHz) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        double[] rec = recording(context, delay, gain, echoGain), dry = rec.clone();
        for (double hz : modeHz) {
            double w = 2 * Math.PI * hz / SR, r = Math.exp(-1.0 / (0.2 * SR)), y1 = 0, y2 = 0;
            for (int i = 0; i < rec.length; i++) {
                double y = 2 * Math.sin(w) * (1 - r) * dry[i] + 2 * r * Math.cos(w) * y1 - r * r * y2;
                rec[i] += 2 * y;
                y2 = y1;
                y1 = y;
            }
        }
        return save(context, path, channel, "#FF0000", room, rec);
    }

    /** Like save, in a room whose impulse response is the direct sound and a noise tail that falls by 60 dB in t60Ms. */
    public static Measurement saveDecay(String path, char channel, int delay, double t60Ms) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        double[] rec = recording(context, delay, 1.0, 0), out = rec.clone();
        Random random = new Random(1);
        for (int k = 1; k < t60Ms * SR / 1000; k++) {
            double h = 0.1 * random.nextGaussian() * Math.pow(10, -3.0 * k / (t60Ms * SR / 1000));
            for (int i = delay; i < delay + SR && i + k < out.length; i++) out[i + k] += h * rec[i];
        }
        return save(context, path, channel, "#0000FF", RoomConfig.defaultRooms().get(0), out);
    }

    /** Takes the sweep out of rec as the guided measurement does, and saves the measurement through its own save path. */
    public static Measurement save(Activity context, String path, char channel, String color, RoomConfig room, double[] rec) {
        Measurement m = new Measurement(path, channel, color, 1.0, 50, 3000, SR);
        m.roomConfig = room;
        m.extractSweep(rec, context, Integer.MAX_VALUE);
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
        // FileProvider keeps each authority's roots for the JVM, and each test has its own data folder
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
