/*
 * Drives GuidedMeasurementActivity under Robolectric, with SyntheticAudio shadowing the audio,
 * through its room-choice step and through the room-modes listening test started for a saved
 * folder. Each test either starts the activity plainly, or first saves an L and an R measurement
 * with chosen resonances through SavedMeasurements and then starts the listening test on that
 * folder. setUp must run before any start: it fixes the sample rate preference, grants recording
 * and installs the synthetic sound. Tests click views, run the main looper so posted work lands,
 * and read back the activity's series, its list rows and the recorder output. tearDown stops
 * recording and playback so neither carries into the next test.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.lt_delay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import dsp.MeasurementSeries;
import dsp.RoomConfig;

/** Room choice and the room-modes listening test of GuidedMeasurementActivity, the test started for a saved series as the results screen does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyntheticAudio.class)
public class RoomModesTest {
    /**
     * The activity must analyse at the rate the saved measurements were recorded at, so setUp
     * writes this same SR into the preference; MODES below works out to 85.75, 128.625 and 171.5
     * Hz.
     */
    private static final int SR = SavedMeasurements.SR;
    /** the axial modes n = 2, 3, 4 along the 4 m of the default room the measurements are saved in: n c / 2L */
    private static final double[] MODES = {2 * 343 / 8.0, 3 * 343 / 8.0, 4 * 343 / 8.0};

    @Before
    public void setUp() {
        // commit writes synchronously, so the rate is stored before any activity is built; the
        // preference holds it as a string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "" + SR).commit();
        // Static fields outlive a test in the same JVM, so the cache is set back to 0 before the
        // getter is first used with the new preference.
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "cachedSampleRate", 0);
        // Without RECORD_AUDIO granted, the activity could not start the recorder that heardHz
        // reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SyntheticAudio.install(SR, 4, 1e-4);
        SyntheticAudio.path(0, 0, 100, 0.5, 0);
    }

    @After
    public void tearDown() {
        // The thread exists only if a test started recording, hence the null check; clearing
        // running keeps it from feeding samples into the next test.
        if (AudioRecordMgr.recordingThread != null) AudioRecordMgr.recordingThread.running = false;
        // A tone left playing, for instance by a failed play test, is stopped here.
        AudioPlayerMgr.getInstance().stopPlayback(true, "test");
        // Reset again so a later test class does not inherit this class's cached rate.
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "cachedSampleRate", 0);
    }

    /**
     * A null folder opens the activity at its room choice; a folder adds the listening-test extra,
     * so the activity loads that series instead.
     */
    private static GuidedMeasurementActivity start(String listeningTestFolder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidedMeasurementActivity.class);
        if (listeningTestFolder != null) intent.putExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST, listeningTestFolder);
        // setup() runs the activity through create, start and resume; the idle below delivers what
        // those posted to the main thread.
        GuidedMeasurementActivity activity = Robolectric.buildActivity(GuidedMeasurementActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** saves an L and an R measurement with the given room modes in folder and starts its listening test */
    private static GuidedMeasurementActivity listeningTest(String folder, double... modeHz) {
        SavedMeasurements.save(folder + "/L_1", 'L', 5000, modeHz);
        // R is saved with a different delay from L (5200 against 5000 samples) but with the same
        // room modes.
        SavedMeasurements.save(folder + "/R_1", 'R', 5200, modeHz);
        return start(folder);
    }

    private static View row(GuidedMeasurementActivity activity, int i) {
        // getChildAt counts only rows the ListView has laid out, so i must be a visible row.
        return ((ListView) activity.findViewById(R.id.listGMLTRoomModesDlg)).getChildAt(i);
    }

    private static String text(GuidedMeasurementActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(GuidedMeasurementActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitMs(long ms) throws InterruptedException {
        // The loop runs on wall-clock time, and the looper is idled after each 20 ms sleep so
        // results that the audio threads post to the main thread arrive while time passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** the frequency of the last half second the microphone heard, from its zero crossings */
    private static double heardHz(GuidedMeasurementActivity activity) {
        // The start index is the current length minus SR / 2, so x is the last half second: 4000
        // samples at 8000 Hz.
        double[] x = AudioRecordMgr.getInstance().output.getAll(activity, AudioRecordMgr.getInstance().output.getLength() - SR / 2, 0, new StringBuilder());
        int crossings = 0;
        for (int i = 1; i < x.length; i++) if ((x[i - 1] < 0) != (x[i] < 0)) crossings++;
        // A sine crosses zero twice per period over x.length / SR seconds; 128.625 Hz over 0.5 s
        // gives about 128 crossings, and 128 * 8000 / 2 / 4000 = 128 Hz.
        return crossings * SR / 2.0 / x.length;
    }

    @Test
    public void roomAndPlacesOrSubwooferLayoutLeadToTheFolderStep() {
        GuidedMeasurementActivity activity = start(null);
        // Child 0 of the first switcher is the room choice, before any click.
        assertEquals(0, activity.stepSwitchers[0].getDisplayedChild());
        click(activity, R.id.buttonGM_room_nplaces_3);
        RoomConfig room = activity.measurementSeries.measurements.get(0).roomConfig;
        assertEquals("3 microphone positions ", room.roomName);
        assertEquals(4000, room.maxX);
        assertEquals(2, room.speakers.size());
        assertEquals(1, activity.stepSwitchers[0].getDisplayedChild());
        assertEquals(0, activity.stepSwitchers[1].getDisplayedChild());
        // The series' folder name is the edit field's text with the LIST_ prefix.
        assertEquals(activity.measurementSeries.folderName, "LIST_" + text(activity, R.id.editTextGM_1_Foldername));

        // a layout chosen in an HTML page: two subwoofers in the front corners, given in percent of the room
        activity.onTextResult("subwoofer_x0_y0_x100_y0");
        ShadowLooper.idleMainLooper();
        click(activity, R.id.buttonGM_room_use_selected_stereo);
        room = activity.measurementSeries.measurements.get(0).roomConfig;
        assertEquals(RoomConfig.MeasurementType.SubwooferPos2D, room.recipe.behaviour);
        // 100 % of the width lands exactly on maxX, and 0 % on 0 mm.
        assertEquals(room.maxX, room.getSpeaker('2', false).xMm);
        assertEquals(0, room.getSpeaker('1', false).xMm);
        assertEquals(0, room.getSpeaker('2', false).yMm);
    }

    @Test
    public void listeningTestOffersTheRoomsModesAndPlaysTheChosenOne() throws Exception {
        GuidedMeasurementActivity activity = listeningTest("LIST_modes", MODES);
        Vector<MeasurementSeries.RoomMode> modes = activity.measurementSeries.evaluations;
        assertEquals(3, modes.size());
        for (int n = 0; n < 3; n++) {
            // found on the 1/24 octave grid, within one step (3 %) of n c / 2L
            assertEquals(1, modes.get(n).freq / MODES[n], 0.03);
            String detail = ((TextView) row(activity, n).findViewById(R.id.textVieRMListRowDetail)).getText().toString();
            // The wavelength in cm is 34300 / f, truncated: at 85.75 Hz it is 400 cm, twice the
            // room length of the lowest mode.
            assertTrue(detail, detail.contains(modes.get(n).freqText() + " Hz  wavelength " + (int) (34300 / modes.get(n).freq) + " cm"));
        }
        row(activity, 1).findViewById(R.id.buttonRMListRowPlay).performClick();
        // Polls for up to 100 x 50 ms, 5 s, until the play button has set the track to the chosen
        // mode's frequency.
        for (int i = 0; i < 100 && activity.testSignalTrack.frequency != modes.get(1).freq; i++) waitMs(50);
        // the recorder runs at its own pace: wait until it has heard the tone for 0.8 s
        long heardFrom = AudioRecordMgr.getInstance().output.getLength();
        // SR * 4 / 5 is 6400 samples, 0.8 s, which leaves heardHz a half second that is all tone;
        // the poll gives up after 250 x 20 ms.
        for (int i = 0; i < 250 && AudioRecordMgr.getInstance().output.getLength() < heardFrom + SR * 4 / 5; i++) waitMs(20);
        assertEquals(modes.get(1).freq, heardHz(activity), 3);
        assertTrue(text(activity, R.id.textViewFragmentGMLTRoomModesDB).startsWith("dB: "));
        // stopping the only playing row ends the tone at once
        row(activity, 1).findViewById(R.id.buttonRMListRowPlay).performClick();
        // A second click on the same row's button stops the tone, and finished is set without
        // waiting for the looper.
        assertTrue(activity.testSignalTrack.finished);
    }

    @Test
    public void evaluationIsWrittenToTheSeriesListAndLoadsAgain() {
        GuidedMeasurementActivity activity = listeningTest("LIST_rated", MODES);
        double f = activity.measurementSeries.evaluations.get(0).freq;
        // Evaluate opens the evaluation dialog; NOK marks this mode as bad, and DONE1 moves on to
        // the result.
        row(activity, 0).findViewById(R.id.buttonRMListRowEvaluate).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, R.id.buttonGMLTRMEvalDlgNOK);
        click(activity, R.id.buttonFragmentGMLTRoomModesDlgDONE1);
        // move the speakers by a 1/8 ... 1/4 wavelength of the bad mode
        assertTrue(text(activity, R.id.textViewFragmentGMLTRoomModesResult).contains(String.format("%.0f ... %.0f cm", 34300 / f / 8, 34300 / f / 4)));
        ((TextView) activity.findViewById(R.id.editTextFragmentGMLTRoomModesDlgImpression)).setText("boomy");
        click(activity, R.id.buttonFragmentGMLTRoomModesDlgDONE2);
        // DONE2 saves the evaluation and then opens the results for the same folder.
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResponseActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("LIST_rated", results.getStringExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW));

        // measurement_list.xml read by a fresh start of the test
        MeasurementSeries.allSeries.clear();
        // With allSeries emptied, the series cannot come from memory and must be read from the
        // saved file.
        activity = start("LIST_rated");
        assertEquals("boomy", activity.measurementSeries.roomPropertyUserNote);
        // The delta of 0 requires the mode frequency to survive the save and load exactly.
        assertEquals(f, activity.measurementSeries.evaluations.get(0).freq, 0);
        assertTrue(activity.measurementSeries.evaluations.get(0).speakerParams.containsValue(MeasurementSeries.statusNok));
    }

    @Test
    public void missingSeriesIsReportedAndOnlyFoundModesAreOffered() {
        // LIST_none was never saved, so the activity reports the folder name in an alert instead
        // of a list.
        start("LIST_none");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("LIST_none"));

        // one mode in the room: the list is not filled up with made-up modes (placeholders at multiples of 42 Hz)
        GuidedMeasurementActivity activity = listeningTest("LIST_one", MODES[0]);
        assertTrue(activity.measurementSeries.evaluations.size() < 3);
        // A real mode passes this check: 85.75 % 42 = 1.75.
        for (MeasurementSeries.RoomMode rm : activity.measurementSeries.evaluations) assertNotEquals(0, rm.freq % 42, 1e-9);
        click(activity, R.id.buttonFragmentGMLTRoomModesDlgDONE1);
        // Infinity in the text would mean that a value divided by zero was printed, as a
        // wavelength from a frequency of 0 would be.
        assertFalse(text(activity, R.id.textViewFragmentGMLTRoomModesResult).contains("Infinity"));
    }
}
