/*
 * Tests the launcher MainActivity under Robolectric: its tabs, where each button leads, the tab
 * restored on relaunch, the warnings on permission results, and the log export. launch builds the
 * activity and idles its looper. Each test then clicks a view and reads the intent the click
 * queued through the shadow activity, sometimes building the next activity from that intent. Two
 * tests replace SetupPreferenceActivity's static testConfig by reflection and reset it to null in
 * a finally block, so later tests see the default mode. The last tab and the permission denial
 * counts carry over from one launch to the next within a test.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calvirio.lt_delay.R;
import com.google.android.material.tabs.TabLayout;

import app.core.WavWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The launcher screen, started through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible. Idling the looper then runs
        // posted work, such as ViewPager2 laying out its pages.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void showTab(MainActivity activity, int index) {
        ViewPager2 pager = activity.findViewById(R.id.viewpager2_amain);
        // Passing false jumps straight to the page without animation. The idle lets the page's
        // views be created so findViewById can reach its buttons.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherShowsWelcomeAndAllTabs() {
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof ApplicationHifiApps);
        TabLayout tabs = activity.findViewById(R.id.tabsResp_mainvp);
        assertEquals(2, tabs.getTabCount());
        assertEquals("WELCOME", tabs.getTabAt(0).getText().toString());
        assertEquals("ALL", tabs.getTabAt(1).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonDone_mainwc).isShown());
    }

    @Test
    public void welcomeStartOfDelayModeOpensImgTxtBtnActivity() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgTxtBtnActivity.class.getName(), started.getComponent().getClassName());
        // The entry screen is started with FLAG_ACTIVITY_NO_HISTORY, so it leaves no back-stack
        // entry.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // The entry activity is built from the captured intent, so it sees the same extras and
        // flags.
        ImgTxtBtnActivity entry = Robolectric.buildActivity(ImgTxtBtnActivity.class, started).setup().get();
        entry.findViewById(R.id.buttonDlgImgTxt1).performClick();
        assertEquals(DelayLTActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.buttonDlgImgTxt2).performClick();
        Intent phase = shadowOf(entry).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), phase.getComponent().getClassName());
        // The second entry button passes the phase-with-intro mode to the guided measurement.
        assertEquals(MainActivity.MODE_PHASE_WITH_INTRO, phase.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
    }

    @Test
    public void welcomeStartOfSpeakerModeShowsTheIntroWhoseResultStartsTheMeasurement() {
        // With "sp_setup" as the mode value, the welcome button puts up an intro dialog instead of
        // starting a screen, and the dialog's own button starts the measurement.
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", new SetupPreferenceActivity.TestConfig("release", "none", "sp_setup"));
        try {
            MainActivity activity = launch();
            activity.findViewById(R.id.buttonDone_mainwc).performClick();
            // The idle lets the intro dialog appear before its button is looked up.
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.buttonHtmlDlg).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(GuidedMeasurementActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(MainActivity.MODE_SPEAKER_WITH_INTRO, started.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
        } finally {
            ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", null);
        }
    }

    @Test
    public void expertButtonsOfDelayModeStartTheirScreens() {
        Map<Integer, Class<?>> expected = new HashMap<>();
        expected.put(R.id.buttonExpertSetup, SetupPreferenceActivity.class);
        expected.put(R.id.buttonExpertGuidedM, GuidedMeasurementActivity.class);
        expected.put(R.id.buttonExpertProgrTG, DelayLTActivity.class);
        MainActivity activity = launch();
        showTab(activity, 1);
        // The expert buttons are siblings under one parent. Each visible clickable sibling is
        // clicked, and its intent is compared with the map. A button missing from the map makes
        // expected.get return null and fails the test. The count check that follows catches a
        // mapped button that is not shown.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonExpertSetup).getParent();
        int shown = 0;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (!button.isShown() || !button.isClickable()) continue;
            shown++;
            button.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(button.getResources().getResourceEntryName(button.getId()),
                    expected.get(button.getId()).getName(), started.getComponent().getClassName());
        }
        assertEquals(expected.size(), shown);
        // The guided button is clicked again because the loop already consumed its intent. This
        // second intent is read for its mode extra.
        activity.findViewById(R.id.buttonExpertGuidedM).performClick();
        Intent guided = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.MODE_PHASE_WITH_INTRO, guided.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
    }

    @Test
    public void listeningTestButtonOfTheAllTestsModeStartsTheDelayListeningTest() {
        // With "all_test" as the mode value, the listening-test button on the second tab still
        // starts DelayLTActivity.
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", new SetupPreferenceActivity.TestConfig("release", "none", "all_test"));
        try {
            MainActivity activity = launch();
            showTab(activity, 1);
            activity.findViewById(R.id.buttonExpertProgrTG).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DelayLTActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", null);
        }
    }

    @Test
    public void relaunchReturnsToTheTabOfTheLastStartedScreen() {
        MainActivity activity = launch();
        showTab(activity, 1);
        // A screen started from tab 1 makes the next launch open on tab 1. Starting the welcome
        // screen from tab 0 sets it back to 0.
        activity.findViewById(R.id.buttonExpertSetup).performClick();
        activity = launch();
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewpager2_amain)).getCurrentItem());

        showTab(activity, 0);
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        assertEquals(0, ((ViewPager2) launch().findViewById(R.id.viewpager2_amain)).getCurrentItem());
    }

    /** Delivers a permission result as the system does, which also ends the pending request. */
    private static void permissionResult(MainActivity activity, int requestCode, String[] permissions, int... results) {
        // Activity routes results whose who string has the "@android:requestPermissions:" prefix
        // to onRequestPermissionsResult. It also clears its pending-request flag, so a new request
        // can follow.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /** Confirms the warning that the result put up and returns its text. */
    private static String confirmWarning() {
        // getLatestDialog returns the most recently created dialog, cast here to the framework
        // AlertDialog.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        String text = ((TextView) warning.findViewById(android.R.id.message)).getText().toString();
        // Idling after the positive button runs whatever confirming triggers, such as a new
        // permission request or finishing the activity.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** The denial counts are static, so these steps share one test and run in this order. */
    @Test
    public void permissionResultsWarnPerDenialAndQuitAfterTheSecondAudioDenial() {
        MainActivity activity = launch();
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // A granted audio result puts up no dialog at all.
        permissionResult(activity, 1234, audio, granted);
        assertNull(ShadowDialog.getLatestDialog());

        // Storage denied with audio granted produces a warning about storage only.
        permissionResult(activity, 1235, both, denied, granted);
        String text = confirmWarning();
        assertTrue(text, text.contains("external storage") && !text.contains("record audio"));
        permissionResult(activity, 1235, both, denied, granted); // a second storage denial keeps internal storage, no warning
        // The latest dialog is still the dismissed first warning, so isShowing being false shows
        // that no new warning appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the first audio denial is confirmed, RECORD_AUDIO is requested again and the
        // activity stays open.
        permissionResult(activity, 1235, both, denied, denied); // first audio denial
        assertTrue(confirmWarning().contains("record audio"));
        assertFalse(activity.isFinishing());
        PermissionsRequest lastRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequest.requestedPermissions[0]);

        // After the second audio denial, the activity finishes. The unchanged last request shows
        // that it asked for nothing more.
        permissionResult(activity, 1234, audio, denied); // second audio denial
        assertTrue(confirmWarning().contains("record audio"));
        assertTrue(activity.isFinishing());
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first, so files can be written at any depth.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The export runs only in debug builds; the folder the picker returns is handed to the result handler as the picker does. */
    @Test
    public void logExportCopiesLogsAndMeasurementFilesIntoTheRootOfThePickedFolder() throws Exception {
        MainActivity activity = launch();
        // Sample files are placed under the app's own folder: a click log, a sweep, a file
        // directly in measurements, a series folder and a log file in the root.
        File app = WavWriter.getHifiAppsDir(activity);
        write(new File(app, ClickLogger.LOG_DIR_NAME + "/clicks.log"), "click");
        write(new File(app, "measurements/logsweeps/sweep.wav"), "sweep");
        write(new File(app, "measurements/info.txt"), "info");
        write(new File(app, "measurements/L1/mic.wav"), "series");
        write(new File(app, "logs12-16.log"), "log");
        File picked = new File(activity.getCacheDir(), "picked");
        // The export must reuse this folder rather than add a second one, as the check on
        // picked.list() that follows confirms.
        new File(picked, "HifiApps_ROOT").mkdirs(); // left by an earlier export

        Intent folder = new Intent().setData(DocumentTree.of(picked));
        // The picked folder's URI is delivered straight to onActivityResult, as the picker would
        // return it.
        activity.onActivityResult(442, Activity.RESULT_OK, folder);

        assertArrayEquals(new String[]{"HifiApps_ROOT"}, picked.list());
        File root = new File(picked, "HifiApps_ROOT");
        assertEquals("click", read(new File(root, ClickLogger.LOG_DIR_NAME + "/clicks.log")));
        // The measurements/logsweeps folder is copied as m_logsweeps, and files lying directly in
        // measurements go to m_root.
        assertEquals("sweep", read(new File(root, "m_logsweeps/sweep.wav")));
        assertEquals("info", read(new File(root, "m_root/info.txt")));
        assertEquals("log", read(new File(root, "logs12-16.log")));
        // Series folders such as L1 are not part of the export.
        assertFalse(new File(root, "m_root/L1").exists());
    }
}
