package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import app.audio2.NoteReadout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The analyzer's peak readout: frequency, note name with octave and cents, level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // plain Application: this test needs no app state
public class NoteReadoutTest {

    private String peak(double frequency, double level) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        NoteReadout.showPeak(view, frequency, level, false);
        return view.getText().toString();
    }

    @Test
    public void peakShowsNoteOctaveAndCents() {
        assertEquals("Peak     440.0 Hz (A  4+ 0)    0.0 dB ", peak(440, 0));
        assertEquals("(A  4+20)", peak(445, 0).substring(18, 27));
        // very low frequencies give negative note numbers; the name index stays in range
        assertEquals("(B -2", peak(7.5, 0).substring(18, 23));
    }

    @Test
    public void peakWithoutUsableFrequencyLeavesTheNoteBlank() {
        assertEquals("(      )", peak(0, -3).substring(18, 26));
    }
}
