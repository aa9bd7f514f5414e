package com.calvirio.hifiapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The results screen, started by intent through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class ResponseActivityTest {
    @Test
    public void summaryHoldsTheReportAndTheImagePlaceholders() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        SavedMeasurements.save("LIST_room/R_1", 'R', 5200);
        SavedMeasurements.startResults(null);
        String note = ApplicationHifiApps.appState.note;
        assertTrue(note.contains("L_1"));
        assertTrue(note.contains("Foam Absorber"));
        assertTrue(note.contains("Electronic Correction"));
        assertFalse(note.contains("Error 10485"));
        assertTrue(note.contains("<!--$IMG_FR_BASE64$-->"));
        assertTrue(note.contains("<!--$IMG_IR_BASE64$-->"));
    }
}
