/*
 * Drives GuidedMeasurementActivity under Robolectric with SyntheticAudio standing in for playback
 * and recording, so each test first declares the acoustic paths from output to input channel with
 * a delay in samples, then clicks through the screens and checks the delays, texts and saved
 * measurements. setUp writes a 12 kHz rate and a 1 s sweep to 5 kHz into the preferences and
 * zeroes the static setting caches, so every test starts from these values; tearDown stops the
 * recorder and player and zeroes the caches again. The measure helper ends each flow by polling
 * for the accept fragment or an error alert.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvirio.lt_delay.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import app.core.WavWriter;
import dsp.Measurement;
import dsp.RoomConfig;
import dsp.SweepGenerator;

/** The measuring modes of GuidedMeasurementActivity, with the app's sweeps played into a synthetic room. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyntheticAudio.class)
public class GuidedMeasurementActivityTest {
    /**
     * At 12000 samples per second one sample is 1/12 ms, so 12 samples make 1 ms, which turns the
     * sample delays below into the milliseconds and centimetres the tests expect.
     */
    private static final int SR = 12000;
    private ActivityController<GuidedMeasurementActivity> controller;

    @Before
    public void setUp() {
        // Preferences hold strings, hence the empty-string concatenation; the sweep values here
        // match the arguments of SweepGenerator.getOrCreate in start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "" + SR).putString("pref_logsweep_duration", "1")
                .putString("pref_logsweep_end_hz", "5000").commit();
        // Zeroes the cached settings so a value cached by an earlier test is not used instead of
        // the preferences just written.
        resetSettingCaches();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The third argument is the noise level, as the loop in the no-sweep test shows by passing
        // 1e-4 and then 0.
        SyntheticAudio.install(SR, 4, 1e-4);
    }

    @After
    public void tearDown() {
        // Stopping the recording thread and the player leaves no audio running into the next test;
        // the no-sweep test calls this between its two rounds for the same reason.
        if (AudioRecordMgr.recordingThread != null) AudioRecordMgr.recordingThread.running = false;
        AudioPlayerMgr.getInstance().stopPlayback(true, "test");
        resetSettingCaches();
    }

    /**
     * The caches are static fields of SetupPreferenceActivity, so reflection sets each named field
     * to 0.
     */
    private static void resetSettingCaches() {
        for (String f : new String[]{"cachedSampleRate", "cachedLogsweepDuration", "cachedLogsweepStartHz", "cachedLogsweepEndHz", "cachedIrDurationMs"})
            ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, f, 0);
    }

    private GuidedMeasurementActivity start(String mode) {
        return start(new Intent(RuntimeEnvironment.getApplication(), GuidedMeasurementActivity.class)
                .putExtra(MainActivity.KEY_MEASUREMENT_MODE, mode));
    }

    /**
     * setup() takes the activity to the resumed state; the controller is kept so the phase test
     * can pause the first activity.
     */
    private GuidedMeasurementActivity start(Intent intent) {
        controller = Robolectric.buildActivity(GuidedMeasurementActivity.class, intent).setup();
        // the generator's sweep built before the player asks for it, as after an earlier measurement
        SweepGenerator.getOrCreate(1, 20, 5000, 1.0, SR, controller.get());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(GuidedMeasurementActivity activity, Class<T> type) {
        // Idling the main looper commits pending fragment transactions, so a fragment just added
        // is in the list; the first instance of the type is returned, or null if none is shown.
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        return null;
    }

    /** Ends the connection test, clicks Measure and waits for the accept dialog (null: an error alert instead). */
    private static GuidedMeasurementAcceptFragment measure(GuidedMeasurementActivity activity) throws InterruptedException {
        // Connection test done, then Measure: the order the screens expect.
        activity.findViewById(R.id.buttonGM_2_connectionTestDone).performClick();
        activity.findViewById(R.id.buttonGM_4_2_measure).performClick();
        GuidedMeasurementAcceptFragment accept = null;
        // Polls every 50 ms for at most 600 rounds, about 30 s; it stops as soon as the accept
        // fragment shows or any alert dialog exists, in which case null is returned.
        for (int i = 0; i < 600 && accept == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            accept = shown(activity, GuidedMeasurementAcceptFragment.class);
        }
        return accept;
    }

    @Test
    public void phaseModeFindsTheSubwooferDelayPerChannel() throws Exception {
        // main speakers 60 and 204 samples away, the subwoofer (below 300 Hz) 348: 24 ms after L, 12 ms after R
        SyntheticAudio.path(0, 0, 60, 1, -300);
        SyntheticAudio.path(1, 0, 204, 1, -300);
        SyntheticAudio.path(0, 0, 348, 1, 300);
        SyntheticAudio.path(1, 0, 348, 1, 300);
        // a first measurement is left during its sweep
        GuidedMeasurementActivity left = start(MainActivity.MODE_PHASE_WITH_INTRO);
        left.findViewById(R.id.buttonGM_2_connectionTestDone).performClick();
        left.findViewById(R.id.buttonGM_4_2_measure).performClick();
        // Waits up to 250 times 20 ms for the sweep to be read past sample 20000, so the pause
        // below really falls inside a running sweep.
        for (int i = 0; i < 250 && SweepGenerator.getInstance().readPos < 20000; i++) Thread.sleep(20);
        controller.pause();
        // then the measurement as the entry screen starts it
        ImgTxtBtnActivity entry = Robolectric.buildActivity(ImgTxtBtnActivity.class).setup().get();
        entry.findViewById(R.id.buttonDlgImgTxt2).performClick();
        // The entry screen's button starts the activity; its intent is taken from the shadow and
        // used to start the measurement that is checked.
        GuidedMeasurementAcceptFragment accept = measure(start(shadowOf(entry).getNextStartedActivity()));
        GuidedMeasurementAcceptFragment.DelayAnalysis d = accept.delayAnalysis;
        // Middle of the found delay range with 2 ms tolerance: 348 minus 60 samples is 288, which
        // is 24 ms at 12 kHz; 348 minus 204 is 144, which is 12 ms.
        assertEquals(24, (d.minDelayL + d.maxDelayL) / 2, 2);
        assertEquals(12, (d.minDelayR + d.maxDelayR) / 2, 2);
        double mean = (d.minDelayL + d.maxDelayL + d.minDelayR + d.maxDelayR) / 4;
        // The recommendation gives the mean delay as a distance at 343 m/s: a mean of 18 ms is 343
        // * 18 / 1000 = 6.174, shown as "by +6.2 m.".
        assertTrue(accept.recommendation1View.getText().toString().endsWith(String.format("by %+.1f m.", 343 * mean / 1000)));
        assertEquals(View.GONE, accept.getView().findViewById(R.id.buttonFragmentGMAcceptDlgCancel).getVisibility());
        // the traces: frequency;delay per channel and the histogram search
        String traces = String.join(" ", WavWriter.resolveWavFile(entry, null, "x").getParentFile().list()) + " ";
        assertTrue(traces, traces.contains("phase_0 ") && traces.contains("phase_1 ") && traces.contains("calculate_ "));
    }

    @Test
    public void speakerMeasurementTakesTheDelaysAndSavesBothChannels() throws Exception {
        // Right is 60 samples later than left and 0.8 times as loud.
        SyntheticAudio.path(0, 0, 100, 1, 0);
        SyntheticAudio.path(1, 0, 160, 0.8, 0);
        GuidedMeasurementActivity activity = start(MainActivity.MODE_SPEAKER_NO_INTRO);
        ((TextView) activity.findViewById(R.id.editTextGM_1_Foldername)).setText("living");
        activity.findViewById(R.id.buttonGM_1_1_ok).performClick();
        // connection test: the 1 kHz test tone drives the level meter
        activity.findViewById(R.id.buttonGM_2_1_testSignal).performClick();
        ProgressBar meter = activity.findViewById(R.id.progressBarGMvuMeter1);
        // Polls up to 200 times 20 ms, idling the looper so the recorded level reaches the
        // progress bar.
        for (int i = 0; i < 200 && meter.getProgress() < 80; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(meter.getProgress() >= 80);
        GuidedMeasurementAcceptFragment accept = measure(activity);
        // 60 samples is 5 ms, times 343 m/s gives 1.715 m, shown as 171cm.
        assertTrue(activity.tmpMeasurements[1].resultText, activity.tmpMeasurements[1].resultText.endsWith(" R-L=60^=171cm"));
        assertEquals("", accept.title);
        accept.getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
        shown(activity, RoomPositionFragment.class).getView().findViewById(R.id.buttonFragmentGMRoomDlg2DONE).performClick();
        ShadowLooper.idleMainLooper();
        // The entered folder name is stored with the LIST_ prefix.
        assertEquals("LIST_living", activity.measurementSeries.folderName);
        Measurement left = Measurement.load("LIST_living/L_1", activity), right = Measurement.load("LIST_living/R_1", activity);
        // RELOAD_FROM_HD reads the samples back from the saved files, so the peak positions below
        // come from disk.
        left.load(activity, "test", Measurement.LoadMode.RELOAD_FROM_HD);
        right.load(activity, "test", Measurement.LoadMode.RELOAD_FROM_HD);
        assertEquals(60, right.peakIndex - left.peakIndex);
        assertEquals('R', right.channel);
    }

    @Test
    public void stereoMicrophoneWithCalibrationMeasuresOneSpeakerOnBothChannels() throws Exception {
        // The calibration curve is 0 dB at all three points, so it leaves the response unchanged;
        // spinner item 1 is this curve, as the micInfo text confirms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mic1_name", "Flat").commit();
        File calibration = WavWriter.resolveWavFile(RuntimeEnvironment.getApplication(), "microphones", "mic1.txt");
        calibration.getParentFile().mkdirs();
        Files.write(calibration.toPath(), "20 0\n1000 0\n20000 0\n".getBytes());
        // the speaker reaches the left capsule after 100 samples, the right one after 172
        SyntheticAudio.path(0, 0, 100, 1, 0);
        SyntheticAudio.path(0, 1, 172, 1, 0);
        GuidedMeasurementActivity activity = start(MainActivity.MODE_CAR_SETUP);
        activity.findViewById(R.id.buttonGM_1_1_ok).performClick();
        activity.findViewById(R.id.buttonGM_2_micConfig).performClick();
        ((RadioButton) activity.findViewById(R.id.radioButtonGM_3_miccal_stereoMic)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinnerGMStep3stereoLCurve)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinnerGMStep3stereoRCurve)).setSelection(1);
        activity.findViewById(R.id.buttonGM_3_backStereoMic).performClick();
        assertEquals("Stereo L, R: Flat", ((TextView) activity.findViewById(R.id.textViewGM_2_micInfo)).getText().toString());
        GuidedMeasurementAcceptFragment accept = measure(activity);
        // 72 samples is 6 ms, or 2.058 m at 343 m/s, shown as 205cm: the centimetres are cut off,
        // not rounded.
        assertTrue(activity.tmpMeasurements[1].resultText, activity.tmpMeasurements[1].resultText.endsWith(" R-L=72^=205cm"));
        accept.getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
        shown(activity, RoomPositionFragment.class).getView().findViewById(R.id.buttonFragmentGMRoomDlg2DONE).performClick();
        ShadowLooper.idleMainLooper();
        String folder = activity.measurementSeries.folderName;
        Measurement left = Measurement.load(folder + "/L_1", activity), right = Measurement.load(folder + "/R_1", activity);
        assertEquals("mic1.txt", right.roomConfig.calibrationFilename);
        left.load(activity, "test", Measurement.LoadMode.RELOAD_FROM_HD);
        right.load(activity, "test", Measurement.LoadMode.RELOAD_FROM_HD);
        assertEquals(72, right.peakIndex - left.peakIndex);
    }

    @Test
    public void raMeterFromTheEntryScreenKeepsHalfASecondOfImpulseResponse() throws Exception {
        SyntheticAudio.path(0, 0, 100, 1, 0);
        SyntheticAudio.path(1, 0, 130, 1, 0);
        // The ra_meter test mode changes where the entry screen's Done button leads; the finally
        // block clears it so later tests see no test config.
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", new SetupPreferenceActivity.TestConfig("release", "none", "ra_meter"));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            main.findViewById(R.id.buttonDone_mainwc).performClick();
            GuidedMeasurementActivity activity = start(shadowOf(main).getNextStartedActivity());
            activity.findViewById(R.id.buttonGM_1_1_ok).performClick();
            measure(activity).getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
            shown(activity, RoomPositionFragment.class).getView().findViewById(R.id.buttonFragmentGMRoomDlg2DONE).performClick();
            ShadowLooper.idleMainLooper();
            // Both output channels have a path, so one left and one right measurement are kept.
            assertEquals(2, activity.allMeasurements.size());
            // Half a second at 12 kHz is 6000 samples.
            assertEquals(SR / 2, activity.allMeasurements.get(1).impulseResponse.samples.length);
        } finally {
            ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", null);
        }
    }

    @Test
    public void subwooferLayoutMeasuresOneChannelAndSavesIt() throws Exception {
        SyntheticAudio.path(0, 0, 100, 1, 0);
        // no screen puts MODE_SUBWOOFER into an intent yet: the activity is started with it directly
        GuidedMeasurementActivity activity = start(MainActivity.MODE_SUBWOOFER);
        // the subwoofer page's choice: one subwoofer, front centre
        activity.onTextResult("subwoofer_x50_y0");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.buttonGM_room_use_selected_stereo).performClick();
        activity.findViewById(R.id.buttonGM_1_1_ok).performClick();
        measure(activity).getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
        shown(activity, RoomPositionFragment.class).getView().findViewById(R.id.buttonFragmentGMRoomDlg2DONE).performClick();
        ShadowLooper.idleMainLooper();
        // A single subwoofer yields one measurement, saved as channel M.
        assertEquals(1, activity.allMeasurements.size());
        Measurement sub = Measurement.load(activity.measurementSeries.folderName + "/M_1", activity);
        sub.load(activity, "test", Measurement.LoadMode.RELOAD_FROM_HD);
        assertEquals('M', sub.channel);
        assertEquals(RoomConfig.MeasurementType.SubwooferPos2D, sub.roomConfig.recipe.behaviour);
    }

    @Test
    public void recordingWithoutSweepAbortsWithAnError() throws Exception {
        // a microphone hearing only noise, then one hearing nothing at all
        for (double noise : new double[]{1e-4, 0}) {
            SyntheticAudio.install(SR, 4, noise);
            GuidedMeasurementActivity activity = start(MainActivity.MODE_PHASE_WITH_INTRO);
            // Null means measure stopped on an alert instead of the accept fragment.
            assertNull(measure(activity));
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No sweep found"));
            assertTrue(activity.findViewById(R.id.buttonGM_4_2_measure).isEnabled());
            // ShadowAlertDialog keeps the latest dialog across activities; without the reset the
            // second round's measure would stop at the first round's alert at once.
            tearDown();
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void withoutMicrophonePermissionTheRecorderAsksForIt() {
        // Overrides the grant made in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        GuidedMeasurementActivity activity = start(MainActivity.MODE_PHASE_WITH_INTRO);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void delayHistogramHasWholeMillisecondBinsOnBothSides() {
        // Ten counts at -3.5 ms on the left and +0.5 ms on the right; the asserts show
        // whole-millisecond bins in both directions, -3.5 landing at -4 and 0.5 at 0.
        GuidedMeasurementAcceptFragment.DelayAnalysis d = new GuidedMeasurementAcceptFragment.DelayAnalysis();
        for (int i = 0; i < 10; i++) {
            d.countSample(d.histogramL, -3.5);
            d.countSample(d.histogramR, 0.5);
        }
        // An activity that is only built, not set up, is enough as the argument here.
        d.calculateAll(Robolectric.buildActivity(GuidedMeasurementActivity.class).get());
        assertEquals(-4, d.minDelayL, 0);
        assertEquals(-4, d.maxDelayL, 0);
        assertEquals(0, d.minDelayR, 0);
        assertEquals(0, d.maxDelayR, 0);
    }
}
