package com.calvirio.hifiapps;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import app.core.WavWriter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.calvirio.lt_delay.R;

import dsp.Measurement;

/** The SELECT tab of the results screen on measurements saved by Measurement.save. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementListTest {
    /** Row i of the list as the user sees it: title and detail line (the path for the header row). */
    static String row(ResponseActivity a, int i) {
        View v = a.adapter.getView(i, null, a.listView);
        if (i == 0) return ((TextView) v.findViewById(R.id.textViewMlTopPath)).getText().toString();
        return ((TextView) v.findViewById(R.id.textViewlrrhMlTitle)).getText() + " " + ((TextView) v.findViewById(R.id.textViewMlDetail)).getText();
    }

    static void click(ResponseActivity a, int row, int id) {
        View v = a.adapter.getView(row, null, a.listView);
        (id == 0 ? v : v.findViewById(id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** shown as saved in all.xml */
    static boolean shownOnDisk(ResponseActivity a, String path) {
        return new Measurement(path, a).shown;
    }

    @Test
    public void showHideChangesTheSelectionOnDisk() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_a/R_1", 'R', 5200);
        SavedMeasurements.save("LIST_ab/L_1", 'L', 5000);
        ResponseActivity a = SavedMeasurements.startResults(null);
        assertEquals(3, a.adapter.getCount());
        assertEquals("a 2 measurements - 2 displayed.", row(a, 1));
        assertEquals("ab 1 measurements - 1 displayed.", row(a, 2));

        click(a, 1, 0); // a folder row hides all its measurements
        assertFalse(shownOnDisk(a, "LIST_a/L_1"));
        assertFalse(shownOnDisk(a, "LIST_a/R_1"));
        assertTrue(shownOnDisk(a, "LIST_ab/L_1"));
        assertEquals("a 2 measurements - none displayed.", row(a, 1));
        assertEquals(1, a.getSelectedMeasurements().size());

        click(a, 1, R.id.buttonMlDetailsEdt); // into the folder
        assertEquals("a", row(a, 0));
        assertEquals("L_1 ", row(a, 1));
        click(a, 2, R.id.buttonMlShowHide); // shows R_1
        assertTrue(shownOnDisk(a, "LIST_a/R_1"));
        assertFalse(shownOnDisk(a, "LIST_a/L_1"));
        assertEquals(2, a.getSelectedMeasurements().size());
    }

    static File dir(ResponseActivity a, String path) {
        return WavWriter.resolveMeasurementFile(a, null, path);
    }

    static void answer(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(R.id.editTextInpDlg1)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteRemovesFilesAndRows() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_ab/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_ab/R_1", 'R', 5200);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDelete);
        answer(null);
        assertFalse(dir(a, "LIST_a").exists());
        assertEquals(2, a.adapter.getCount());
        assertEquals("ab 2 measurements - 2 displayed.", row(a, 1));

        click(a, 1, R.id.buttonMlDetailsEdt);
        click(a, 1, R.id.buttonMlDelete);
        answer(null);
        assertFalse(dir(a, "LIST_ab/L_1").exists());
        assertTrue(dir(a, "LIST_ab/R_1").exists());
        assertEquals(2, a.adapter.getCount());
        assertEquals("R_1 ", row(a, 1));
    }

    @Test
    public void renameMovesTheSeries() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_a/R_1", 'R', 5200);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDetailsEdt);
        click(a, 0, R.id.buttonMlEditFolder);
        answer("b");
        assertFalse(dir(a, "LIST_a").exists());
        assertTrue(new File(dir(a, "LIST_b/L_1"), "mic.wav").exists());
        assertEquals("b", row(a, 0));
        assertEquals(3, a.adapter.getCount());
        click(a, 2, R.id.buttonMlShowHide);
        assertFalse(shownOnDisk(a, "LIST_b/R_1"));
        assertFalse(dir(a, "LIST_a").exists());
    }

    @Test
    public void dialogSavesMemoDescriptionColourAndPosition() throws Exception {
        SavedMeasurements.save("LIST_a/L_1", 'L', 5000);
        Activity c = Robolectric.buildActivity(Activity.class).get();
        Measurement saved = new Measurement("LIST_a/L_1", c);
        saved.roomConfig.getCurrentMicrophone(c).xMm = 2000;
        saved.persist(c);
        ResponseActivity a = SavedMeasurements.startResults(null);
        click(a, 1, R.id.buttonMlDetailsEdt);
        click(a, 1, R.id.buttonMlDetailsEdt);
        ((EditText) a.findViewById(R.id.editTextMDlgMemo)).setText("memo 1");
        ((EditText) a.findViewById(R.id.editTextMDlgDescription)).setText("desc 1");
        ((EditText) a.findViewById(R.id.editTextMDlgColorG)).setText("80");
        a.findViewById(R.id.buttonMDlgSetRoom).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.imageButtonDRoomRight).performClick();
        a.findViewById(R.id.buttonDRoomOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2010, new Measurement("LIST_a/L_1", a).roomConfig.getCurrentPosition(a).xMm);
        a.findViewById(R.id.buttonMDlgSetRoom).performClick(); // moved, then cancelled
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.imageButtonDRoomLeft).performClick();
        a.findViewById(R.id.buttonDRoomCancel).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.buttonMDlgOK).performClick();
        ShadowLooper.idleMainLooper();
        Measurement m = new Measurement("LIST_a/L_1", a);
        assertEquals("memo 1", m.memo);
        assertEquals("desc 1", m.description);
        assertEquals("#FF8000", m.color);
        assertEquals(2010, m.roomConfig.getCurrentPosition(a).xMm);
    }
}

