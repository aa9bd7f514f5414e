/*
 * Robolectric tests of the microphone calibration screen, opened with a microphone number as
 * SetupPreferenceActivity does. Text in the screen's box is written to microphones/mic<N>.txt when
 * the activity pauses, loaded back into the box on start, and removed when the box is empty; it
 * can also be filled from a picked document or from the level difference of two saved
 * measurements. The saved file is then read back through RoomConfig, either as correction factors
 * over a flat spectrum or as the calibration of a saved measurement. The file is only written on
 * pause, so every check of its contents follows a pause() of the controller.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.calvirio.lt_delay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import app.core.FileStorage;
import app.core.WavWriter;
import dsp.Measurement;
import dsp.RoomConfig;
import dsp.Signal;

/** Settings → microphones → MicrophoneCalibration, started as SetupPreferenceActivity builds its intent. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneCalibrationTest {

    /**
     * Puts the number in as a string extra and runs the full create/start/resume cycle, so any
     * saved curve is already in the box when this returns.
     */
    private static ActivityController<MicrophoneCalibration> start(String micNr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicrophoneCalibration.class);
        intent.putExtra(MicrophoneCalibration.extraMicNr, micNr);
        return Robolectric.buildActivity(MicrophoneCalibration.class, intent).setup();
    }

    private static EditText box(Activity a) {
        return a.findViewById(R.id.editTextMicCal);
    }

    /** Loads mic2.txt as a measurement does and divides a flat spectrum (100 bins of 100 Hz) by it. */
    private static double[] correctionFactors() {
        // A fresh RoomConfig per call reads whatever the last pause of the test saved under
        // mic2.txt.
        RoomConfig room = new RoomConfig("test", "room");
        room.loadCalibration(RuntimeEnvironment.getApplication(), "mic2.txt", null);
        // The 200 doubles are 100 real/imaginary pairs, so s[2k] is the real part of bin k at
        // k·100 Hz: s[2] is 100 Hz, s[20] is 1000 Hz and s[141] the imaginary part at 7000 Hz.
        double[] flat = new double[200];
        java.util.Arrays.fill(flat, 1.0);
        Signal spectrum = new Signal(flat, Signal.CopyMode.DEEP, null, 10000, Signal.ContentType.RE_IMAG);
        // On the flat input each value ends up as the factor that divides out the curve, so a
        // point at -20 dB reads 10.0 and one at 0 dB reads 1.0.
        room.applyCalibrationGain(RuntimeEnvironment.getApplication(), spectrum, 10000);
        return spectrum.samples;
    }

    @Test
    public void typedLinesAreSavedWhenLeftAndLoadBackAsTheCurve() {
        // Number "2" makes the file mic2.txt, the name correctionFactors loads.
        ActivityController<MicrophoneCalibration> c = start("2");
        String text = "100 0\n1000 -20\n5000 -20\n";
        box(c.get()).setText(text);
        c.pause();
        File f = WavWriter.resolveWavFile(c.get(), "microphones", "mic2.txt");
        assertTrue(f.getPath(), f.getPath().endsWith("hifiapps/microphones/mic2.txt"));
        assertEquals(text, FileStorage.readFile(c.get(), "microphones", "mic2.txt"));

        // Between 100 Hz (0 dB) and 1000 Hz (-20 dB) the level falls 20/9 dB per 100 Hz bin; at
        // 500 Hz that is 4 steps, -80/9 ≈ -8.89 dB, a factor of about 2.78.
        double[] s = correctionFactors();
        assertEquals(1.0, s[2], 1e-9);                                  // 100 Hz: 0 dB
        assertEquals(Math.pow(10, 20 / 9.0 / 20), s[4], 1e-9);          // 200 Hz: -2.22 dB, first bin of a segment
        assertEquals(Math.pow(10, 20 * 4 / 9.0 / 20), s[10], 1e-9);     // 500 Hz
        assertEquals(10.0, s[20], 1e-9);                                // 1000 Hz: -20 dB
        assertEquals(10.0, s[2 * 70 + 1], 1e-9);                        // above the last point
    }

    @Test
    public void malformedLinesAreDroppedAndFallingFrequenciesDiscardTheCurve() {
        ActivityController<MicrophoneCalibration> c = start("2");
        // "f;g" is one token and "foo 3" has no frequency: both dropped; "f ; g" and "300,5" decimal comma are read
        box(c.get()).setText("Header line\n100;9\nfoo 3\n100 ; 0\n200,\t-10\n300,5 -20,0\n");
        // The pause writes the box; the lines that are read are 100 Hz 0 dB, 200 Hz -10 dB and
        // 300.5 Hz -20 dB.
        c.pause();
        double[] s = correctionFactors();
        assertEquals(1.0, s[2], 1e-9);                                   // 100 Hz is the maximum, 0 dB
        assertEquals(Math.pow(10, 10 / 20.0), s[4], 1e-9);               // 200 Hz: -10 dB
        assertEquals(10.0, s[8], 1e-9);                                  // beyond 300.5 Hz: -20 dB

        // The screen is resumed so that a second pause saves the new text over the old file.
        c.resume();
        box(c.get()).setText("100 0\n50 -3\n200 -6\n");
        c.pause();
        RoomConfig room = new RoomConfig("test", "room");
        room.loadCalibration(c.get(), "mic2.txt", null);
        // Going from 100 Hz down to 50 Hz makes the loaded curve count as no calibration at all.
        assertFalse(room.isCalibrated(c.get()));
    }

    @Test
    public void savedFileLoadsIntoTheBoxAndAnEmptyBoxDeletesIt() {
        // Written before the activity starts, so onCreate finds the file and puts its text in the
        // box.
        FileStorage.writeTextFile(RuntimeEnvironment.getApplication(), "microphones", "devicecorrection.txt", "30 -15\n55 0\n100 0\n");
        ActivityController<MicrophoneCalibration> c = start(MicrophoneCalibration.defaultMicNr);
        assertEquals("30 -15\n55 0\n100 0\n", box(c.get()).getText().toString());
        // The button empties the filled box; the pause after it then removes the file instead of
        // writing an empty one.
        c.get().findViewById(R.id.buttonMicCalOpenDel).performClick();
        c.pause();
        assertFalse(WavWriter.resolveWavFile(c.get(), "microphones", "devicecorrection.txt").exists());
    }

    @Test
    public void pickedFileTextLandsInTheBox() {
        ActivityController<MicrophoneCalibration> c = start("1");
        // The click starts a chooser for a result with request code 123, and that result is what
        // the activity reads.
        c.get().findViewById(R.id.buttonMicCalOpenFile).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(123, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://downloads/mic.txt");
        String text = "20 -1.5\n1000 0\n20000 -3\n";
        // a provider's stream may come in parts, so available() is not the whole file
        shadowOf(c.get().getContentResolver()).registerInputStream(picked, new SequenceInputStream(new ByteArrayInputStream(text.substring(0, 8).getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(text.substring(8).getBytes(StandardCharsets.UTF_8))));
        // "20 -1.5\n" is exactly 8 bytes, so the first part of the stream is only the first line,
        // and only reading to the end puts all three lines in the box.
        shadowOf(c.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(text, box(c.get()).getText().toString());
    }

    /** a saved measurement of the sweep, recorded at gain in room */
    private static Measurement saveMeasurement(Activity a, String path, double gain, RoomConfig room) {
        // The room may be null; when it names a calibration file, that curve is applied to the
        // saved measurement.
        return SavedMeasurements.save(a, path, 'L', "#FF0000", room, SavedMeasurements.recording(a, 5000, gain, 0));
    }

    @Test
    public void savedCurveIsDividedOutOfAMeasurementAtFullStrength() {
        ActivityController<MicrophoneCalibration> c = start("2");
        // 0 dB up to 400 Hz, +6 dB from 500 Hz on, so 250 Hz and 1000 Hz lie on the two flat
        // parts.
        box(c.get()).setText("20 0\n400 0\n500 6\n2000 6\n");
        c.pause();
        RoomConfig room = new RoomConfig("test", "room");
        // Points the measurement's room at the mic2.txt just saved by the pause.
        room.calibrationFilename = "mic2.txt";
        // Dividing 1000 Hz by +6 dB takes it 20·log10(2) ≈ 6.02 dB below 250 Hz, checked to within
        // 0.3 dB.
        Measurement m = saveMeasurement(c.get(), "LIST_a/L_1", 1.0, room);
        // the microphone's +6 dB band is divided out: 1000 Hz comes out 6 dB below 250 Hz
        assertEquals(20 * Math.log10(2), m.levelAt(m.indexAt(c.get(), 250, 6), 6) - m.levelAt(m.indexAt(c.get(), 1000, 6), 6), 0.3);
    }

    /** The difference dialog opened over two saved measurements of the same name, the second at twice the gain. */
    private static ActivityController<MicrophoneCalibration> differenceDialogOfTwoSeries() {
        // Both saves use the name L_1, one in series LIST_a and one in LIST_b; the second, at gain
        // 2.0, is 20·log10(2) ≈ 6.02 dB louder.
        ActivityController<MicrophoneCalibration> c = start("1");
        saveMeasurement(c.get(), "LIST_a/L_1", 1.0, null);
        saveMeasurement(c.get(), "LIST_b/L_1", 2.0, null);
        c.get().findViewById(R.id.buttonMicCalCreateFrom2).performClick();
        return c;
    }

    /** The difference dialog's spinner of the microphone to calibrate, once the measurements are read. */
    private static android.widget.Spinner unknownSpinnerFilled(Activity a) throws InterruptedException {
        android.widget.Spinner unknown = null;
        // At most 100 rounds of 50 ms (about 5 s); each round lets posted main-looper work run,
        // and the result may still be null or have no adapter if the time runs out.
        for (int i = 0; i < 100 && (unknown == null || unknown.getAdapter() == null); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            unknown = a.findViewById(R.id.spinnerDlg_Mic2M2unknown);
        }
        return unknown;
    }

    @Test
    public void differenceOfTwoMeasurementsGivesTheCurve() throws Exception {
        ActivityController<MicrophoneCalibration> c = differenceDialogOfTwoSeries();
        android.widget.Spinner unknown = unknownSpinnerFilled(c.get());
        assertEquals(2, unknown.getAdapter().getCount());
        assertEquals("a/L_1", unknown.getAdapter().getItem(0));         // same name, told apart by series
        assertEquals("b/L_1", unknown.getAdapter().getItem(1));
        // With b/L_1, the louder recording, as the unknown, each line's difference is about 6.02
        // dB, which is written as 6.
        unknown.setSelection(1);
        c.get().findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        String text = box(c.get()).getText().toString();
        // one line per octave of trace 7: round(f) and the unknown minus the known level
        assertTrue(text, text.endsWith("\n20 6\n40 6\n80 6\n160 6\n320 6\n640 6\n1280 6\n2560 6\n"));
    }

    @Test
    public void differenceDialogRestoredWithTheProcessWritesTheCurveIntoTheNewScreen() throws Exception {
        ActivityController<MicrophoneCalibration> c = differenceDialogOfTwoSeries();
        // Lets the dialog come up before the state is saved, so it is part of the bundle.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.os.Bundle saved = new android.os.Bundle();
        // Pause, save and stop stand in for the screen being torn down while the dialog is open.
        c.pause().saveInstanceState(saved).stop();
        // Built from the same intent and restored from the bundle, so the dialog reappears over a
        // new activity whose box has to receive the curve.
        ActivityController<MicrophoneCalibration> restored = Robolectric.buildActivity(MicrophoneCalibration.class, c.getIntent()).setup(saved);
        android.widget.Spinner unknown = unknownSpinnerFilled(restored.get());
        unknown.setSelection(1);
        restored.get().findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M).performClick();
        String text = box(restored.get()).getText().toString();
        assertTrue(text, text.endsWith("\n2560 6\n"));
    }

    @Test
    public void plotPollingEndsWhenTheScreenCloses() throws Exception {
        // Threads alive before the screen starts are left out, so only threads the screen starts
        // can match.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MicrophoneCalibration> c = start("2");
        Thread polling = null;
        // Up to 50 checks 20 ms apart; a match is a new thread with a frame in any nested class of
        // MicrophoneCalibration.
        for (int i = 0; i < 50 && polling == null; i++, Thread.sleep(20))
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement e : t.getValue())
                    if (!before.contains(t.getKey()) && e.getClassName().startsWith(MicrophoneCalibration.class.getName() + "$"))
                        polling = t.getKey();
        assertTrue(polling != null);
        // The full teardown must end the thread; join gives it at most 3 s before isAlive is
        // checked.
        c.pause().stop().destroy();
        polling.join(3000);
        assertFalse(polling.isAlive());
    }
}
