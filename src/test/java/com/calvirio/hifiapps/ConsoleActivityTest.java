/*
 * Runs ConsoleActivity under Robolectric with AudioRecord's minimum-buffer query replaced, so each
 * sample rate and channel layout counts as supported or not. One test checks which sample rates
 * getSupportedSampleRates offers. The other starts the input-source self test, waits for it to
 * finish off the UI thread and checks the sections of its report.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.widget.TextView;

import com.calvirio.lt_delay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The console's audio-input self test lists what each probe found. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleActivityTest.DeviceMinBufferSize.class)
public class ConsoleActivityTest {

    /** Robolectric's minimum buffer ignores the frame size (22050 bytes for 11025 Hz stereo); a device's never does. */
    @Implements(AudioRecord.class)
    public static class DeviceMinBufferSize {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A single nonzero size for every rate, channel count and format, so every combination
            // counts as supported.
            return 4096;
        }
    }

    /** A device without stereo input above 48 kHz: its minimum buffer for those is 0, i.e. not supported. */
    @Implements(AudioRecord.class)
    public static class NoStereoAbove48k {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A size of 0 marks a combination as unsupported, and here only stereo above 48 kHz
            // returns it.
            return channelCount == 2 && sampleRate > 48000 ? 0 : 4096;
        }
    }

    @Test
    @Config(shadows = NoStereoAbove48k.class)
    public void rateWithoutStereoIsNotOffered() {
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        // Stereo input is missing above 48 kHz, so only 48000 and 44100 remain in the list.
        assertArrayEquals(new String[]{"48000", "44100"}, ConsoleActivity.getSupportedSampleRates(console));
    }

    @Test
    public void inputSourceTestListsRatesPropertiesAndSources() throws InterruptedException {
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        console.findViewById(R.id.btn_input_src_check).performClick();
        TextView view = console.findViewById(R.id.textview_info);
        assertEquals("Testing...", view.getText().toString()); // the probes run off the UI thread
        // Polls for up to 30 s (600 × 50 ms), idling the main looper so the result posted from the
        // probe thread can reach the view.
        for (int i = 0; i < 600 && view.getText().toString().startsWith("Testing"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String info = view.getText().toString();
        // The report opens with a table of sample rates and buffer sizes, starting at 8000 Hz.
        assertTrue(info, info.startsWith("sampleRate minBufSize\n8000"));
        assertTrue(info, info.contains("-- PROPERTY_OUTPUT_SAMPLE_RATE"));
        assertTrue(info, info.contains("-- Audio Source Test --\n(8000Hz, MONO, 16BIT)\nDEFAULT "));
        assertTrue(info, info.contains("VOICE_RECOGNITION "));
    }
}
