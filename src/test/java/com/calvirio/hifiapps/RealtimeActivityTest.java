/*
 * Robolectric tests of the real-time analyzer, with the microphone replaced by synthetic input.
 * One test feeds a 1000 Hz sine at half scale through ShadowAudioRecord and reads the peak
 * readout; another uses the SyntheticAudio shadows to check the no-signal message and then
 * measures the period of the generator and microphone traces after the generator is switched on;
 * the last feeds stereo chunks to a mono AudioBuffer. Audio is produced on other threads while the
 * display updates go through the main looper, so the tests alternate sleeps with idling the main
 * looper. The record permission and the 48000 Hz sample-rate preference are set before setup so
 * the activity starts with them.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.PlotPatch;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.lt_delay.R;

import app.audio.AudioBuffer;
import app.audio.AudioRecordMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** The analyzer shows the frequency and level of the tone the microphone hears. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeActivityTest {

    @Test
    public void microphoneToneShowsItsFrequencyAndLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 48000 must match the rate the fed sine is computed at, or the measured frequency would
        // be off by their ratio.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_parms_sample_rate", "48000").commit();
        // Half of full scale is expected to read as 20·log10(0.5) ≈ -6.02 dB.
        final double frequency = 1000, amplitude = 0.5 * 32767;
        final long[] n = {0}; // Robolectric asks the provider for a source on every read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // Sample n is sin(2π·1000·n/48000), 48 samples per period; the shared counter
                // keeps the phase going from one read to the next.
                for (int i = 0; i < size; i++, n[0]++)
                    buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * n[0] / 48000));
                try {
                    // Sleeping size/48000 s makes samples arrive at about real time: 4800 samples
                    // take 100 ms.
                    Thread.sleep(size * 1000L / 48000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ActivityController<RealtimeActivity> controller = Robolectric.buildActivity(RealtimeActivity.class).setup();
        TextView peak = controller.get().findViewById(R.id.textViewRealtimePeak);
        // Up to 100 rounds of 50 ms, until the readout shows a number after "Peak".
        for (int i = 0; i < 100 && !peak.getText().toString().matches("Peak +[0-9].*"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause();
        String text = peak.getText().toString();
        assertTrue(text, text.startsWith("Peak "));
        // The readout looks like "Peak 440.0 Hz (A 4+ 0) 0.0 dB " with runs of spaces; split drops
        // the trailing empty string, so fields[1] is the frequency and the second to last field
        // the level before "dB".
        String[] fields = text.split(" +");
        // Within 2 Hz of 1000 Hz and, below, within 0.5 dB of -6.02 dB.
        assertEquals(text, frequency, Double.parseDouble(fields[1]), 2);
        assertEquals(text, 20 * Math.log10(0.5), Double.parseDouble(fields[fields.length - 2]), 0.5);
        String rms = ((TextView) controller.get().findViewById(R.id.textViewRealtimeRms)).getText().toString();
        assertTrue(rms, rms.startsWith("RMS"));
    }

    /**
     * A silent microphone: the recorder's message stays visible. Then, 10 s of recording later, the generator: its
     * sine (1000 Hz) is on the Gen L trace and, heard through a path, on the Mic L trace.
     */
    @Test
    @Config(shadows = SyntheticAudio.class)
    public void silenceShowsTheMessageAndTheGeneratorItsTraces() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_parms_sample_rate", "48000").commit();
        SyntheticAudio.install(48000, 4, 0);
        SyntheticAudio.path(0, 0, 100, 0.5, 0);
        ActivityController<RealtimeActivity> controller = Robolectric.buildActivity(RealtimeActivity.class).setup();
        RealtimeActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Waits up to about 5 s for the message, then waits past one more status update so the
        // check below sees the state after it.
        for (int i = 0; i < 100 && !shows(root, "without any signal"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300); // the oscilloscope's status updates come every 250 ms
        shadowOf(Looper.getMainLooper()).idle();
        boolean messageShown = shows(root, "without any signal");

        // Recording runs for 10 s, 480000 samples, before the generator is switched on.
        AudioBuffer mic = AudioRecordMgr.getInstance().output;
        while (mic.getLength() < 10 * 48000) Thread.sleep(20);
        activity.findViewById(R.id.toggleRealtimeGenerator).performClick();
        XYPlot plot = activity.findViewById(R.id.plotRealtime);
        // Series 0 is the Gen L trace and series 2 the Mic L trace.
        XYSeries gen = PlotPatch.getSeries(plot, "TAG_OSZI_SERIES0").getSeries(), heard = PlotPatch.getSeries(plot, "TAG_OSZI_SERIES2").getSeries();
        long start = mic.getLength();
        while (activity.oscilloscope.scrollPointer < start + 48000 && mic.getLength() < start + 6 * 48000) Thread.sleep(20);
        StringBuilder periods = new StringBuilder(); // Gen L and Mic L in five draws, each draw takes the scroll position
        for (int i = 0; i < 5; i++) {
            // Each draw takes the current scroll position, so five draws 100 ms apart sample five
            // stretches of both traces.
            plot.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
            periods.append(Math.round(period(gen))).append('/').append(Math.round(period(heard))).append(' ');
            Thread.sleep(100);
        }
        controller.pause();
        assertTrue("Mic on? message shown", messageShown);
        // At 48000 Hz a 1000 Hz sine has 48000/1000 = 48 points per period on both traces in every
        // draw.
        assertEquals("48/48 48/48 48/48 48/48 48/48 ", periods.toString()); // 1000 Hz at 48 kHz
    }

    /** whether a shown TextView under view holds text */
    private static boolean shows(View view, String text) {
        // Depth first; returns at the first match.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        // Hidden views and views with a hidden parent do not count.
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text);
    }

    /** mean distance in points between the trace's upward crossings of its middle; 0 without two crossings */
    private static double period(XYSeries trace) {
        // The midpoint of the smallest and largest value is the crossing level, so amplitude and
        // offset do not matter.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < trace.size(); i++) {
            min = Math.min(min, trace.getY(i).doubleValue());
            max = Math.max(max, trace.getY(i).doubleValue());
        }
        int first = -1, last = -1, crossings = 0;
        for (int i = 1; i < trace.size(); i++)
            if (trace.getY(i - 1).doubleValue() < (min + max) / 2 && trace.getY(i).doubleValue() >= (min + max) / 2) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        // Crossings at 10, 58 and 106 give (106 - 10) / 2 = 48.
        return crossings < 2 ? 0 : (last - first) / (crossings - 1.0);
    }

    @Test
    public void monoBufferGivenStereoChunksFeedsBothChannels() {
        // 3·4096 interleaved shorts are 6144 stereo frames, given to a buffer made for mono.
        AudioBuffer buffer = new AudioBuffer(RuntimeEnvironment.getApplication(), 48000, AudioBuffer.ChannelMode.SHORT_MONO);
        buffer.append(new short[3 * 4096], null, AudioBuffer.ChannelMode.SHORT_L_R_L_R);
        assertTrue(buffer.feedProcessors());
    }
}
