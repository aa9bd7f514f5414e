/*
 * Robolectric tests of the results screen, filled from measurements saved through
 * SavedMeasurements and started through its helpers. Tabs are reached by moving the ViewPager2:
 * position 1 is the summary, whose HTML report is kept in ApplicationHifiApps.appState.note, and
 * position 2 is the configuration with its checkboxes and value editors. The tests cover the
 * report text, the absorber advice, export and mail with the diagram images put in, redoing the
 * diagrams after the selection changed, the shop link, the config editors across recreation, and
 * starting a listening test. The test mode, the report settings in appState.settings and
 * SavedMeasurements.echoGain outlive a test, so each test that changes them relies on the @After
 * method to set them back.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import hifi.billing.SkuState;


/** The results screen, started by intent through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class ResponseActivityTest {
    /**
     * Test mode as it was before this test changed it; null means the test never changed it.
     */
    private TestMode mode;

    @After
    public void restoreModeAndSettings() {
        // Only set back when a test swapped the mode, through startIn or directly.
        if (mode != null)
            SetupPreferenceActivity.getTestConfig(null).testMode = mode;
        // Removes this setting and writes the report settings again through DebugLog before the
        // next test.
        ApplicationHifiApps.appState.settings.remove("export" + ClickLogger.KEY_T60);
        DebugLog.putReportSettings(ApplicationHifiApps.appState.settings);
        // The echo gain that the other tests' saves use.
        SavedMeasurements.echoGain = 0.3;
    }

    /** Starts the results screen in the test mode (set back after the test). */
    private ResponseActivity startIn(TestMode testMode) throws InterruptedException {
        // Kept first, since the next line overwrites the only copy.
        mode = SetupPreferenceActivity.getTestConfig(null).testMode;
        SetupPreferenceActivity.getTestConfig(null).testMode = testMode;
        // The mode is already in place when the screen starts, so the tabs are built for it.
        return SavedMeasurements.startResults(null);
    }

    /** Swipes to the tab and returns its view. */
    private static View tab(ResponseActivity activity, int position) {
        ((ViewPager2) activity.findViewById(R.id.viewpager2_activityResponse)).setCurrentItem(position, false);
        // Runs the posted page change so the tab's fragment exists before it is looked up.
        ShadowLooper.idleMainLooper();
        // ViewPager2's FragmentStateAdapter tags each page "f" plus its item id, which by default
        // is the position.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    @Test
    public void summaryHoldsTheReportAndTheImagePlaceholders() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_room/R_1", 'R', 5200);
        // Opening the summary tab builds the report into appState.note.
        tab(SavedMeasurements.startResults(null), 1);
        String note = ApplicationHifiApps.appState.note;
        assertTrue(note.contains("L_1"));
        assertTrue(note.contains("Foam Absorber"));
        assertTrue(note.contains("Electronic Correction"));
        assertTrue(note.contains("The channel equality is rated as"));
        assertFalse(note.contains("Error 10485"));
        assertTrue(note.contains("<!--$IMG_FR_BASE64$-->"));
        assertTrue(note.contains("<!--$IMG_IR_BASE64$-->"));
    }

    @Test
    public void responseThatDependsOnTheListeningPlaceCallsForAbsorbers() throws Exception {
        // two left measurements at one place whose responses differ: echo in and out of phase
        SavedMeasurements.echoGain = 0.9;
        // The same place and channel with the echo once at +0.9 and once at -0.9, so the two
        // responses differ in phase and level.
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        SavedMeasurements.echoGain = -0.9;
        SavedMeasurements.save("LIST_room/L_2", 'L', 5000);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        DebugLog log = new DebugLog(activity, activity.getSelectedMeasurements());
        // Advice built from both selected measurements.
        assertEquals(ReportBuilder.AbsorberAdvice.PRA_YES, new ReportBuilder().buildPlacementResult(log, false).absorberAdvice);
    }

    /** Export (or Mail) as the user does: each diagram still without image opens, Done stores it. */
    private static void clickWithDiagrams(ResponseActivity activity, int button) {
        // The button stays the same view across clicks, since it is looked up once.
        View view = tab(activity, 1).findViewById(button);
        // First click opens the FR diagram and its Done stores the image, the second does the same
        // for IR, and the third (0) finds both images and runs the export or mail.
        for (int done : new int[] {R.id.buttonDoneFR, R.id.buttonDoneIR, 0}) {
            view.performClick();
            ShadowLooper.idleMainLooper();
            if (done != 0)
                activity.findViewById(done).performClick();
        }
    }

    @Test
    public void exportWritesTheSummaryWithTheDiagramImagesIntoThePickedTree() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        // Marks the export product as owned for this test; the mail test runs without it.
        ApplicationHifiApps.appState.features.setSkuState(null, SkuState.OWNED, "ra_meter.export");
        ResponseActivity activity = SavedMeasurements.startResults(null);
        clickWithDiagrams(activity, R.id.buttonTXTexport);
        // Export asks for a document tree to write into.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File dir = new File(activity.getFilesDir(), "picked");
        // The result carries the tree made for the directory, which the activity then writes into.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentTree.of(dir)));
        // The report is named after the series: LIST_room gives room.html.
        String html = new String(Files.readAllBytes(new File(dir, "room.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Foam Absorber"));
        // Split into 3 parts means 2 embedded PNGs, the FR and the IR diagram.
        assertEquals(3, html.split("<img src=\"data:image/png;base64,").length);
        assertFalse(html.contains("<!--$IMG_"));
    }

    @Test
    public void mailSendsTheReportFileThroughTheFileProvider() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        clickWithDiagrams(activity, R.id.buttonTXTmail);
        // The started activity is a chooser, and the send intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI of the app's FileProvider.
        assertEquals("com.calvirio.lt_delay.fileprovider", uri.getAuthority());
        // read through the provider (left open: closing needs java.io opened to Robolectric)
        InputStream in = activity.getContentResolver().openInputStream(uri);
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Foam Absorber"));
        assertTrue(html.contains("<img src=\"data:image/png;base64,"));
    }

    @Test
    public void diagramsAreMadeAnewAfterTheSelectionChanged() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_room/R_1", 'R', 5200);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        clickWithDiagrams(activity, R.id.buttonTXTexport);
        // With two measurements both diagrams are made and the first export reaches the folder
        // picker.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Hiding the first measurement changes the selection behind the stored images.
        ApplicationHifiApps.appState.loadedMeasurements.get(0).shown = false;
        tab(activity, 0);
        // Going to tab 0 and back lets the summary take in the new selection before export is
        // clicked.
        tab(activity, 1).findViewById(R.id.buttonTXTexport).performClick();
        ShadowLooper.idleMainLooper();
        // No picker this time: the FR diagram opens again to be made anew.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(activity.findViewById(R.id.buttonDoneFR));
    }

    @Test
    public void shopButtonOfTheShownSummaryOpensTheShop() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        WebView web = tab(activity, 1).findViewById(R.id.webViewTXT);
        // The report, loaded with a base URL, holds the Android.openshop(...) call.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Android.openshop("));
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // Called by reflection as the page's script would call the bridge; the argument is not
        // checked here.
        bridge.getClass().getMethod("openshop", String.class).invoke(bridge, "xxx");
        assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configCheckboxLeavesItsDiagramOutOfTheSummary() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        // In ra_meter mode the report starts with a T60 image placeholder.
        ResponseActivity activity = startIn(TestMode.ra_meter);
        assertTrue(ApplicationHifiApps.appState.note.contains("<!--$IMG_T60_BASE64$-->"));
        // Clicking the checkbox on tab 2 leaves T60 out; returning to tab 1 builds the note again.
        tab(activity, 2).findViewById(R.id.checkboxRACONF_showT60).performClick();
        tab(activity, 1);
        String note = ApplicationHifiApps.appState.note;
        assertFalse(note.contains("<!--$IMG_T60_BASE64$-->"));
        assertTrue(note.contains("<!--$IMG_WF_BASE64$-->"));
    }

    @Test
    public void configEditorWritesTheFloorBounceRangeIntoTheSettingsTable() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        ResponseActivity activity = startIn(TestMode.sp_setup);
        // Opens the editor with two value fields.
        tab(activity, 2).findViewById(R.id.textViewRACONF_floorRange).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.editTextDlg2values1st)).setText("100");
        ((TextView) activity.findViewById(R.id.editTextDlg2values2nd)).setText("150");
        // Done puts the two values into the settings table, read below after the summary is shown
        // again.
        activity.findViewById(R.id.buttonDlg2valuesDone).performClick();
        tab(activity, 1);
        // Stored as the two numbers joined by "...".
        assertEquals("100...150", ApplicationHifiApps.appState.settings.get(DebugLog.KEY_FLOOR_RANGE));
    }

    @Test
    public void editorsOpenWhenTheScreenTurnsAreClosedInsteadOfCrashing() {
        // Set here and not through startIn, since this test needs the controller for recreate;
        // mode is still kept for @After.
        mode = SetupPreferenceActivity.getTestConfig(null).testMode;
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.sp_setup;
        ActivityController<ResponseActivity> controller = Robolectric.buildActivity(ResponseActivity.class).setup();
        for (int editor : new int[]{R.id.textViewRACONF_floorRange, R.id.textViewRACONF_channelRating}) {
            tab(controller.get(), 2).findViewById(editor).performClick();
            ShadowLooper.idleMainLooper();
            // The open editor adds one fragment to the count.
            assertEquals(4, controller.get().getSupportFragmentManager().getFragments().size());
            // Recreation rebuilds the activity and every fragment, the editor included.
            controller.recreate();
            ShadowLooper.idleMainLooper();
            // the editor, made anew without its label, closes
            assertEquals(3, controller.get().getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void continueListeningTestStartsTheRoomModesTestOfThePickedSeries() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        activity.findViewById(R.id.fab_activityResponseContinueListeningTest).performClick();
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Picks the entry at position 1 of the popup list; its series LIST_room goes to the
        // started activity.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LIST_room", started.getStringExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST));
    }
}
