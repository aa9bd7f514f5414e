/*
 * Tests the list on ResponseActivity's SELECT tab against measurements saved on disk.
 * SavedMeasurements writes the measurements and starts the results activity. The static helpers
 * read rows from the activity's adapter, click views of a freshly made row, confirm the latest
 * dialog and answer the folder picker. Row 0 is a header showing the current path. At the top
 * level, each further row is a series folder, saved with a LIST_ prefix and shown without it.
 * Inside a folder, each row is a measurement. State is checked both in the rows and in a
 * Measurement loaded anew from disk, so each action is seen to be persisted.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.calvirio.lt_delay.R;

import app.core.WavWriter;
import dsp.Measurement;

/** The SELECT tab of the results screen (ResponseActivity started by intent) on measurements saved by Measurement.save. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementListTest {
    /** Row i of the list as shown: title and detail line, or the path for the header row 0. */
    static String row(ResponseActivity a, int i) {
        // Passing a null convertView builds a new row view on each call, so clicks reach the
        // listeners bound for that position rather than a view on screen.
        View v = a.adapter.getView(i, null, a.listView);
        if (i == 0) return ((TextView) v.findViewById(R.id.textViewMlTopPath)).getText().toString();
        // Title and detail are joined by a space, so a measurement row with an empty detail reads
        // "L_1 " with a trailing space.
        return ((TextView) v.findViewById(R.id.textViewlrrhMlTitle)).getText() + " " + ((TextView) v.findViewById(R.id.textViewMlDetail)).getText();
    }

    /** Clicks the view id of row i, or the row itself for id 0. */
    static void click(ResponseActivity a, int i, int id) {
        View v = a.adapter.getView(i, null, a.listView);
        (id == 0 ? v : v.findViewById(id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the open dialog, after typing text into the input dialog if given. */
    static void confirm(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Text is typed only for the input dialog. Other dialogs are confirmed as they stand.
        if (text != null) ((EditText) d.findViewById(R.id.editTextInpDlg1)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user picks the tree in the document picker the activity started. */
    static void pick(ResponseActivity a, Uri tree) {
        // Takes the queued document-tree request and answers it with RESULT_OK and the tree, as
        // the picker would.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        Shadows.shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();
    }

    static File dir(Activity a, String path) {
        // Resolves a path relative to the measurements to its file in app storage.
        return WavWriter.resolveMeasurementFile(a, null, path);
    }

    static boolean shownOnDisk(Activity a, String path) {
        // A freshly loaded Measurement reads the shown flag from disk, independent of what the
        // list holds.
        return new Measurement(path, a).shown;
    }

    @Test
    public void scanEndingBeforeTheListIsMadeStillAsksForAMeasurement() throws Exception {
        SavedMeasurements.rescanOnStart();
        // Without visible(), the activity is never laid out, so the list is not yet made when the
        // scan ends.
        ResponseActivity a = Robolectric.buildActivity(ResponseActivity.class).create().start().resume().get(); // not laid out
        SavedMeasurements.awaitScan();
        assertNull(a.listView);
        // Even then, the empty scan result still puts up the request for a first measurement.
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please create at least one measurement"));
    }

    @Test
    public void showHideChangesTheSelectionOnDisk() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_a/R_1", 'R', 5200);
        SavedMeasurements.save("LIST_ab/L_1", 'L', 5000);
        ResponseActivity a = SavedMeasurements.startResults(null);
        // Three rows: the header plus the folders a and ab.
        assertEquals(3, a.adapter.getCount());
        assertEquals("a 2 measurements - 2 displayed.", row(a, 1));
        assertEquals("ab 1 measurements - 1 displayed.", row(a, 2));

        // Clicking a folder row toggles every measurement in it at once.
        click(a, 1, 0); // a folder row hides all of its measurements
        assertFalse(shownOnDisk(a, "LIST_a/L_1"));
        assertFalse(shownOnDisk(a, "LIST_a/R_1"));
        assertTrue(shownOnDisk(a, "LIST_ab/L_1"));
        assertEquals("a 2 measurements - none displayed.", row(a, 1));
        // Only LIST_ab/L_1 is still shown, so one measurement is selected.
        assertEquals(1, a.getSelectedMeasurements().size());

        // The details button on a folder row enters the folder, and the header then shows the
        // folder name.
        click(a, 1, R.id.buttonMlDetailsEdt); // into the folder
        assertEquals("a", row(a, 0));
        assertEquals("L_1 ", row(a, 1));
        // Row 1 is L_1 and row 2 is R_1, so this shows R_1. The selection grows to two.
        click(a, 2, R.id.buttonMlShowHide); // shows R_1
        assertTrue(shownOnDisk(a, "LIST_a/R_1"));
        assertFalse(shownOnDisk(a, "LIST_a/L_1"));
        assertEquals(2, a.getSelectedMeasurements().size());
        a.onBackPressed(); // back to the series
        // Going back triggers a rescan. Waiting for it lets the folder row report the new count of
        // 1 displayed.
        SavedMeasurements.awaitScan();
        assertEquals("/", row(a, 0));
        assertEquals("a 2 measurements - 1 displayed.", row(a, 1));
    }

    @Test
    public void deleteRemovesFilesAndRows() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_ab/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_ab/R_1", 'R', 5200);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDelete); // folder LIST_a
        confirm(null);
        assertFalse(dir(a, "LIST_a").exists());
        // With LIST_a gone, only the header and the ab folder remain.
        assertEquals(2, a.adapter.getCount());
        assertEquals("ab 2 measurements - 2 displayed.", row(a, 1));

        click(a, 1, R.id.buttonMlDetailsEdt);
        click(a, 1, R.id.buttonMlDelete); // measurement LIST_ab/L_1
        confirm(null);
        assertFalse(dir(a, "LIST_ab/L_1").exists());
        assertTrue(dir(a, "LIST_ab/R_1").exists());
        // Inside ab, deleting L_1 leaves the header and R_1.
        assertEquals(2, a.adapter.getCount());
        assertEquals("R_1 ", row(a, 1));
    }

    @Test
    public void renameMovesTheSeries() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_a/R_1", 'R', 5200);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDetailsEdt);
        // The edit button on the header row renames the folder. Entering "b" moves LIST_a to
        // LIST_b along with its files.
        click(a, 0, R.id.buttonMlEditFolder);
        confirm("b");
        assertFalse(dir(a, "LIST_a").exists());
        assertTrue(new File(dir(a, "LIST_b/L_1"), "mic.wav").exists());
        assertEquals("b", row(a, 0));
        assertEquals(3, a.adapter.getCount());
        // A change made after the rename is written under LIST_b, and LIST_a is not recreated.
        click(a, 2, R.id.buttonMlShowHide); // saved in the renamed folder
        assertFalse(shownOnDisk(a, "LIST_b/R_1"));
        assertFalse(dir(a, "LIST_a").exists());
    }

    @Test
    public void summaryOfARoomWithoutSpeakersHoldsItsMeasurement() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        Activity c = Robolectric.buildActivity(Activity.class).get();
        Measurement saved = new Measurement("LIST_a/L_1", c);
        saved.roomConfig.speakers.clear();
        // Persisting with the speaker list cleared stores a room without speakers. Opening the
        // results then puts a note naming that measurement.
        saved.persist(c);
        SavedMeasurements.startResults(null);
        assertTrue(ApplicationHifiApps.appState.note.contains("L_1"));
    }

    @Test
    public void dialogSavesMemoDescriptionColourAndPosition() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        Activity c = Robolectric.buildActivity(Activity.class).get();
        Measurement saved = new Measurement("LIST_a/L_1", c);
        saved.roomConfig.getCurrentMicrophone(c).xMm = 2000;
        saved.roomConfig.getCurrentMicrophone(c).alpha = 10;
        saved.persist(c);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDetailsEdt);
        // The first click enters the folder, and the second opens the measurement dialog on row 1.
        click(a, 1, R.id.buttonMlDetailsEdt);
        ((EditText) a.findViewById(R.id.editTextMDlgMemo)).setText("memo 1");
        ((EditText) a.findViewById(R.id.editTextMDlgDescription)).setText("desc 1");
        ((EditText) a.findViewById(R.id.editTextMDlgColorG)).setText("80");
        a.findViewById(R.id.buttonMDlgSetRoom).performClick();
        ShadowLooper.idleMainLooper();
        // One step right moves the position from 2000 to 2010 mm. That value is read from disk
        // before the outer dialog is confirmed, so the room dialog's OK saves on its own.
        a.findViewById(R.id.imageButtonDRoomRight).performClick();
        a.findViewById(R.id.buttonDRoomOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2010, new Measurement("LIST_a/L_1", a).roomConfig.getCurrentPosition(a).xMm);
        a.findViewById(R.id.buttonMDlgSetRoom).performClick(); // moved, then cancelled
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.imageButtonDRoomLeft).performClick();
        a.findViewById(R.id.imageButtonDRoomRotateL).performClick();
        a.findViewById(R.id.imageButtonDRoomRotateL).performClick();
        // Cancel discards the left move and both rotations, so the position stays at 2010 and the
        // alpha at 10.
        a.findViewById(R.id.buttonDRoomCancel).performClick();
        ShadowLooper.idleMainLooper();
        // OK on the measurement dialog writes the memo, description and colour.
        a.findViewById(R.id.buttonMDlgOK).performClick();
        ShadowLooper.idleMainLooper();
        Measurement m = new Measurement("LIST_a/L_1", a);
        assertEquals("memo 1", m.memo);
        assertEquals("desc 1", m.description);
        assertEquals("#FF8000", m.color);
        assertEquals(2010, m.roomConfig.getCurrentPosition(a).xMm);
        assertEquals(10, m.roomConfig.getCurrentPosition(a).alpha);
    }

    @Test
    public void dialogOpensForAMeasurementSavedWithoutColour() throws Exception {
        Measurement saved = SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        saved.color = null;
        saved.persist(Robolectric.buildActivity(Activity.class).get());
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDetailsEdt);
        click(a, 1, R.id.buttonMlDetailsEdt);
        // A measurement with no colour still opens the dialog, showing "00" in the red field.
        assertEquals("00", ((EditText) a.findViewById(R.id.editTextMDlgColorR)).getText().toString());
    }

    @Test
    public void exportedSeriesImportsBack() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_a/R_1", 'R', 5200);
        ResponseActivity a = SavedMeasurements.startResults(null);
        File picked = new File(a.getCacheDir(), "tree");
        // The tree URI points at a folder in the cache, and the same URI serves both export and
        // import.
        Uri tree = DocumentTree.of(picked);
        click(a, 1, R.id.buttonMlExport);
        pick(a, tree);
        assertTrue(new File(picked, "LIST_a/L_1/mic.wav").exists());
        // The export keeps the LIST_ folder name and writes each measurement's audio and XML.
        assertTrue(new File(picked, "LIST_a/R_1/all.xml").exists());

        click(a, 1, R.id.buttonMlDelete);
        confirm(null);
        // After the delete, only the header row is left.
        assertEquals(1, a.adapter.getCount());
        ((ViewPager2) a.findViewById(R.id.viewpager2_activityResponse)).setCurrentItem(0, false); // the SELECT tab
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.buttonImportZipAA).performClick();
        pick(a, tree);
        // The import triggers a rescan. Waiting for it lets the restored series show both
        // measurements.
        SavedMeasurements.awaitScan();
        assertTrue(new File(dir(a, "LIST_a/L_1"), "mic.wav").exists());
        assertEquals("a 2 measurements - 2 displayed.", row(a, 1));
    }
}
