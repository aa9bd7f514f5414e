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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calvirio.lt_delay.R;
import com.google.android.material.tabs.TabLayout;

import app.core.WavWriter;

import java.io.File;
import java.io.FileNotFoundException;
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void showTab(MainActivity activity, int index) {
        ViewPager2 pager = activity.findViewById(R.id.viewpager2_amain);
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
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        ImgTxtBtnActivity entry = Robolectric.buildActivity(ImgTxtBtnActivity.class, started).setup().get();
        entry.findViewById(R.id.buttonDlgImgTxt1).performClick();
        assertEquals(DelayLTActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.buttonDlgImgTxt2).performClick();
        Intent phase = shadowOf(entry).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), phase.getComponent().getClassName());
        assertEquals(MainActivity.MODE_PHASE_WITH_INTRO, phase.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
    }

    @Test
    public void welcomeStartOfSpeakerModeShowsTheIntroWhoseResultStartsTheMeasurement() {
        ReflectionHelpers.setStaticField(SetupPreferenceActivity.class, "testConfig", new SetupPreferenceActivity.TestConfig("release", "none", "sp_setup"));
        try {
            MainActivity activity = launch();
            activity.findViewById(R.id.buttonDone_mainwc).performClick();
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
        activity.findViewById(R.id.buttonExpertGuidedM).performClick();
        Intent guided = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.MODE_PHASE_WITH_INTRO, guided.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
    }

    @Test
    public void relaunchReturnsToTheTabOfTheLastStartedScreen() {
        MainActivity activity = launch();
        showTab(activity, 1);
        activity.findViewById(R.id.buttonExpertSetup).performClick();
        activity = launch();
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewpager2_amain)).getCurrentItem());

        showTab(activity, 0);
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        assertEquals(0, ((ViewPager2) launch().findViewById(R.id.viewpager2_amain)).getCurrentItem());
    }

    /** Delivers a permission result as the system does, which also ends the pending request. */
    private static void permissionResult(MainActivity activity, int requestCode, String[] permissions, int... results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /** Confirms the warning that the result put up and returns its text. */
    private static String confirmWarning() {
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        String text = ((TextView) warning.findViewById(android.R.id.message)).getText().toString();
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
        permissionResult(activity, 1234, audio, granted);
        assertNull(ShadowDialog.getLatestDialog());

        permissionResult(activity, 1235, both, denied, granted);
        String text = confirmWarning();
        assertTrue(text, text.contains("external storage") && !text.contains("record audio"));
        permissionResult(activity, 1235, both, denied, granted); // a second storage denial keeps internal storage, no warning
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        permissionResult(activity, 1235, both, denied, denied); // first audio denial
        assertTrue(confirmWarning().contains("record audio"));
        assertFalse(activity.isFinishing());
        PermissionsRequest lastRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequest.requestedPermissions[0]);

        permissionResult(activity, 1234, audio, denied); // second audio denial
        assertTrue(confirmWarning().contains("record audio"));
        assertTrue(activity.isFinishing());
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    /** Folders picked in the system's document tree: the documents protocol over host folders, a document id is a path. */
    public static class FolderProvider extends ContentProvider {
        static final String AUTHORITY = "test.folders";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File document = new File(DocumentsContract.getDocumentId(uri));
            File[] files = uri.getLastPathSegment().equals("children") ? document.listFiles() : new File[]{document};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "*/*");
            }
            return cursor;
        }

        /** Creates a document; as on a device's storage, a name that is taken gets a " (n)" suffix. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = new File(DocumentsContract.getDocumentId(parent), name);
            for (int n = 1; f.exists(); n++) f = new File(f.getParent(), name + " (" + n + ")");
            try {
                if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile())) return null;
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void write(File file, String text) throws IOException {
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
        File app = WavWriter.getHifiAppsDir(activity);
        write(new File(app, ClickLogger.LOG_DIR_NAME + "/clicks.log"), "click");
        write(new File(app, "measurements/logsweeps/sweep.wav"), "sweep");
        write(new File(app, "measurements/info.txt"), "info");
        write(new File(app, "measurements/L1/mic.wav"), "series");
        write(new File(app, "logs12-16.log"), "log");
        File picked = new File(activity.getCacheDir(), "picked");
        new File(picked, "HifiApps_ROOT").mkdirs(); // left by an earlier export

        Robolectric.buildContentProvider(FolderProvider.class).create(FolderProvider.AUTHORITY);
        Intent folder = new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, picked.getPath()));
        activity.onActivityResult(442, Activity.RESULT_OK, folder);

        assertArrayEquals(new String[]{"HifiApps_ROOT"}, picked.list());
        File root = new File(picked, "HifiApps_ROOT");
        assertEquals("click", read(new File(root, ClickLogger.LOG_DIR_NAME + "/clicks.log")));
        assertEquals("sweep", read(new File(root, "m_logsweeps/sweep.wav")));
        assertEquals("info", read(new File(root, "m_root/info.txt")));
        assertEquals("log", read(new File(root, "logs12-16.log")));
        assertFalse(new File(root, "m_root/L1").exists());
    }
}
