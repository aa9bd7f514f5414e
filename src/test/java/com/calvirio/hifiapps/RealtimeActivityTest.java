package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calvirio.lt_delay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** The analyzer shows the frequency and level of the tone the microphone hears. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeActivityTest {

    @Test
    public void microphoneToneShowsItsFrequencyAndLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_parms_sample_rate", "48000").commit();
        final double frequency = 1000, amplitude = 0.5 * 32767;
        final long[] n = {0}; // Robolectric asks the provider for a source on every read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, n[0]++)
                    buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * n[0] / 48000));
                try {
                    Thread.sleep(size * 1000L / 48000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ActivityController<RealtimeActivity> controller = Robolectric.buildActivity(RealtimeActivity.class).setup();
        TextView peak = controller.get().findViewById(R.id.textViewRealtimePeak);
        for (int i = 0; i < 100 && !peak.getText().toString().matches("Peak +[0-9].*"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause();
        String text = peak.getText().toString();
        assertTrue(text, text.startsWith("Peak "));
        String[] fields = text.split(" +");
        assertEquals(text, frequency, Double.parseDouble(fields[1]), 2);
        assertEquals(text, 20 * Math.log10(0.5), Double.parseDouble(fields[fields.length - 2]), 0.5);
        String rms = ((TextView) controller.get().findViewById(R.id.textViewRealtimeRms)).getText().toString();
        assertTrue(rms, rms.startsWith("RMS"));
    }
}
