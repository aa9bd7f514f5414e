/*
 * Drives the delay listening test through a Robolectric DelayLTActivity. Each test sets delays or
 * picks a track, then clicks buttons to get A, B or X as WaveSettings, and renders them through
 * SoundtrackDelay. The rendered samples are compared with the track's own bass and rest arrays.
 * Other tests step through the delay dialog, the scoring, the help page and screen rotation, and
 * check what each one leaves behind.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvirio.hifiapps.DelayLTActivity;
import com.calvirio.hifiapps.HtmlDialogFragment;
import com.calvirio.lt_delay.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.audio.AudioPlayerMgr;
import app.audio.SignalGenerator;
import app.audio.WaveSettings;

/**
 * The delay listening test: A and B as DelayLTActivity sets them up, played as SignalGenerator drives
 * SoundtrackDelay. Runs with the manifest's application, which ContentActivity registers with.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundtrackDelayTest {
    private static final int FS = 48000;
    /**
     * JUnit creates a new test-class instance for each test, so every test starts with a freshly
     * set-up activity.
     */
    private final DelayLTActivity act = Robolectric.buildActivity(DelayLTActivity.class).setup().get();

    @After
    public void stopPlayer() {
        // Stops whatever the button clicks started playing, so the shared player is idle when the
        // next test begins.
        AudioPlayerMgr.getInstance().stopPlayback(true, "test");
    }

    private WaveSettings play(int button) {
        act.findViewById(button).performClick();
        // Fetches the settings for the track the click just selected; the code reads the first
        // entry of the returned list.
        return act.loadWaveforms(null, null, SignalGenerator.PlayMode.NEED_SETTINGS_FOR_START).get(0);
    }

    private SoundtrackDelay render(WaveSettings w, double[] out) {
        SoundtrackDelay st = new SoundtrackDelay();
        st.configure(w, act);
        st.fill(act, out, 0, FS, w);
        return st;
    }

    /**
     * Root mean square over a time window; for example, 0.26 to 0.45 s covers samples 12480 to
     * 21599, which is 9120 samples.
     */
    private static double rms(double[] x, double fromSec, double toSec) {
        double sum = 0;
        for (int i = (int) (fromSec * FS); i < (int) (toSec * FS); i++)
            sum += x[i] * x[i];
        return Math.sqrt(sum / ((toSec - fromSec) * FS));
    }

    @Test
    public void bassIsShiftedByTheDelayAgainstTheRest() throws Exception {
        act.trackAdapter.selectedIndex = SoundtrackDelay.SoundtrackInfo.PULSE_CLICKS.ordinal();
        act.onDelaysChanged(120, 0, 20);
        WaveSettings a = play(R.id.buttonADLTplayA), b = play(R.id.buttonADLTplayB);
        // A and B must agree on every public instance field except extraLevel.
        for (Field f : WaveSettings.class.getFields())
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("extraLevel"))
                assertEquals(f.getName(), f.get(a), f.get(b));
        // The crossover frequency passed to onDelaysChanged is carried in startPhase.
        assertEquals(120, a.startPhase, 0);

        double[] outA = new double[4 * FS], outB = new double[4 * FS];
        SoundtrackDelay stA = render(a, outA);
        render(b, outB);
        double[] bass = stA.bass, rest = stA.rest;
        // The track is 3 s long, and the loop below expects silence after it.
        assertEquals(3 * FS, rest.length);
        // 20 ms at 48 kHz is 960 samples.
        int n = 20 * FS / 1000;
        for (int i = 0; i < outA.length; i++) {
            assertEquals(i < rest.length ? rest[i] + bass[i] : 0, outA[i], 1e-9);
            // B takes its bass 960 samples ahead of the rest, which here is its 20 ms offset
            // against A; bass samples past the end count as 0.
            assertEquals(i < rest.length ? rest[i] + (i + n < bass.length ? bass[i + n] : 0) : 0, outB[i], 1e-9);
        }
        // the first 45 Hz pulse (0.25..0.49 s) lies in the bass, the click at its onset in the rest
        assertTrue(rms(bass, 0.26, 0.45) > 20 * rms(rest, 0.26, 0.45));
        assertTrue(rms(rest, 0.25, 0.254) > 0.05);
    }

    @Test
    public void aAndBEndWithoutAStepWhenTheBassIsLater() {
        act.trackAdapter.selectedIndex = SoundtrackDelay.SoundtrackInfo.TONE_CLICKS.ordinal();
        act.onDelaysChanged(80, 12, -35);
        double[] outA = new double[4 * FS], outB = new double[4 * FS];
        SoundtrackDelay st = render(play(R.id.buttonADLTplayA), outA);
        render(play(R.id.buttonADLTplayB), outB);
        // The steepest step inside the unshifted track itself, used as the limit that the endings
        // may not exceed.
        double own = 0;
        for (int i = 1; i < st.rest.length; i++)
            own = Math.max(own, Math.abs(st.rest[i] + st.bass[i] - st.rest[i - 1] - st.bass[i - 1]));
        for (double[] out : new double[][] {outA, outB})
            for (int i = 3 * FS - FS / 10; i < out.length; i++)
                assertTrue(i + ": " + (out[i] - out[i - 1]) + " > " + own, Math.abs(out[i] - out[i - 1]) <= own);
    }

    @Test
    public void reopenedDelayDialogKeepsTheCrossoverThatWasSet() {
        act.onDelaysChanged(120, 0, 20);
        act.findViewById(R.id.buttonADLTset).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Crossover: 120 Hz", ((TextView) act.findViewById(R.id.textViewDlgXODelayHz)).getText().toString());
        act.findViewById(R.id.buttonDoneDlgXODelay).performClick();
        assertEquals(120, play(R.id.buttonADLTplayA).startPhase, 0);
    }

    @Test
    public void laterBassSteppedInTheDialogKeepsItsDelay() throws Exception {
        act.onDelaysChanged(80, 0, -35);
        act.findViewById(R.id.buttonADLTset).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = act.findViewById(R.id.seekBarDlgXODelayB);
        TextView label = act.findViewById(R.id.textViewDlgXODelayBassB);
        String before = label.getText().toString();
        // held a little right of the centre, the delay grows by 1 ms per step until let go
        bar.setProgress(60);
        // Waits up to 2 s (200 × 10 ms), idling the main looper so the repeating step can run,
        // until the label changes.
        for (int i = 0; i < 200 && label.getText().toString().equals(before); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // With no real touch involved, releasing the bar means calling its listener directly.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        act.findViewById(R.id.buttonDoneDlgXODelay).performClick();
        double b = play(R.id.buttonADLTplayB).extraLevel;
        // The bass delay of -35 set before must have moved at least one step, to -36 or below.
        assertTrue("" + b, b <= -36);
    }

    @Test
    public void scoreCountsOneGuessPerPlayOfX() {
        TextView score = act.findViewById(R.id.textViewADLTguess2);
        WaveSettings trackA = play(R.id.buttonADLTplayA);
        // X returns the same WaveSettings object as A when X is A, so an identity check tells the
        // two apart.
        boolean xIsA = play(R.id.buttonADLTplayX) == trackA;
        int right = xIsA ? R.id.radioButtonADLTguessA : R.id.radioButtonADLTguessB;
        act.findViewById(right).performClick();
        // Answering again for the same play of X must not add a second guess.
        act.findViewById(right).performClick();
        assertEquals("1 of 1 OK.", score.getText().toString());

        xIsA = play(R.id.buttonADLTplayX) == trackA;
        act.findViewById(xIsA ? R.id.radioButtonADLTguessB : R.id.radioButtonADLTguessA).performClick();
        assertEquals("1 of 2 OK.", score.getText().toString());
    }

    @Test
    public void helpOpensTheDelayExplanation() {
        act.findViewById(R.id.buttonADLThelp).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The help dialog is expected to be the only fragment, so it sits at index 0.
        Fragment help = act.getSupportFragmentManager().getFragments().get(0);
        assertTrue(help instanceof HtmlDialogFragment);
        assertEquals("" + R.raw.htmlexplaindelay, help.getArguments().getString("resID"));
    }

    /** Opens what the button shows, then turns the screen. */
    private static ActivityController<DelayLTActivity> turnedWith(int button) {
        // Idling after the click lets the dialog appear; recreate then rebuilds the activity the
        // way turning the screen does, and the second idle lets the restore finish.
        ActivityController<DelayLTActivity> controller = Robolectric.buildActivity(DelayLTActivity.class).setup();
        controller.get().findViewById(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void helpShownWhenTheScreenTurnsKeepsItsText() {
        ActivityController<DelayLTActivity> controller = turnedWith(R.id.buttonADLThelp);
        WebView page = controller.get().findViewById(R.id.webViewHtmlDlg);
        String shown = Shadows.shadowOf(page).getLastLoadData().data;
        // A page longer than 100 characters and free of "Error" means the help text, not an error
        // page, was reloaded after the rotation.
        assertTrue(shown, shown.length() > 100 && !shown.contains("Error"));
    }

    @Test
    public void setDialogOpenWhenTheScreenTurnsIsClosedInsteadOfCrashing() {
        ActivityController<DelayLTActivity> controller = turnedWith(R.id.buttonADLTset);
        // After the rotation the set dialog must be gone rather than restored.
        assertEquals(0, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
