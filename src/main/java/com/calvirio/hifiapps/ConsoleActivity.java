/*
 * Probes the device's audio recording: which sample rates, channel layouts and audio sources can
 * open an AudioRecord, plus the output sample rate. A click on the check button runs
 * runInputSourceTest on a worker thread that writes into a detached TextView, then copies its text
 * into the visible one on the UI thread. The public static helpers getSupportedSampleRates, built
 * on isSampleRateSupported, and getOutputSampleRate answer the same questions without the UI. They
 * log failures through FileStorage and return a fallback instead of throwing.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lt_delay.R;

import app.core.FileStorage;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Console for testing the audio recording capabilities of the device.
 * Place audio code here that you want to try out
 */
public class ConsoleActivity extends app.ui.ContentActivity {

    private Button checkButton;

    /**
     * checks whether the sample rate can be recorded with 16 bit in mono and stereo
     */
    private static boolean isSampleRateSupported(final int sampleRate) {
        // Starts true; a combination where getMinBufferSize returns ERROR_BAD_VALUE, a constructor
        // exception or an uninitialized recorder clears it.
        boolean result = true;
        // A rate passes only if every encoding and channel pair opens, so a device that records
        // 96000 Hz in mono but not in stereo gets false.
        for (final short audioEncoding : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
            for (final short inputChannels : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                try {
                    final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, inputChannels, audioEncoding);

                    // A rejected combination is noted before any recorder is created; continue
                    // moves to the next channel layout with result already false.
                    if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        result = false;
                        continue;
                    }

                    // The recorder is created only to read its state and is released at once; it
                    // never records.
                    AudioRecord recorder = new AudioRecord(AudioSource.DEFAULT, sampleRate, inputChannels, audioEncoding, bufferSize);
                    int state = recorder.getState();
                    if (state != AudioRecord.STATE_INITIALIZED) result = false;
                    recorder.release();
                } catch (Exception e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Tests which sample rates, channel settings and audio sources can be recorded
     * and shows the results.
     */
    private void runInputSourceTest(TextView textview_info) {
        try {
            textview_info.setText("Testing...");
            textview_info.invalidate();

            // Common PCM rates, each tried in mono and then in stereo.
            String[] sampleRates = new String[]{"8000", "11025", "16000", "22050",
                    "32000", "44100", "48000", "96000"};
            // A rate is added once per channel layout that initializes, so a rate that works in
            // mono and stereo appears twice and goes through the source test below twice.
            ArrayList<String> candidates = new ArrayList<String>();
            String info = "sampleRate" + " " + "minBufSize" + "\n";

            // Test all sample rates using different channel settings.
            //---- what sample rates are supported ?
            for (String strSampleRate : sampleRates) {
                int sampleRate = Integer.parseInt(strSampleRate);
                for (short inputChannels : new short[]{AudioFormat.CHANNEL_IN_MONO
                        , AudioFormat.CHANNEL_IN_STEREO}) {
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, inputChannels, AudioFormat.ENCODING_PCM_16BIT);
                    // Each line starts with the rate and its minimum buffer size, e.g. "44100
                    // \t3584 ", before the verdict is appended.
                    info = info + strSampleRate + "  \t" + bufferSize + " ";
                    //---- what input-channels are supported ?

                    if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
                        info = info + " not supported " + "\n";
                        continue;
                    }
                    AudioRecord recorder = new AudioRecord(AudioSource.DEFAULT, sampleRate, inputChannels,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    String inputChannelType = (inputChannels == AudioFormat.CHANNEL_IN_MONO)
                            ? " mono" : " stereo";
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        candidates.add(strSampleRate);
                        info = info + inputChannelType + " ok.";
                    } else {
                        info = info + inputChannelType + " AudioRecord could not be initialized" + "\n";
                    }
                    recorder.release();
                    info += "\n";
                }
            }
            // Only rates that produced an initialized recorder in the first pass go on to the
            // audio source test.
            String[] sampleRateList = candidates.toArray(new String[0]);
            textview_info.setText(info);
            textview_info.invalidate();

            // Get some device specs to check with the test results.
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.isMicrophoneMute())
                textview_info.append("\n-- Mic is mute --");
            // From API 17 the output rate is read as a string property from AudioManager; older
            // versions ask AudioTrack for the native rate of the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String supportNearUltrasound = audioManager
                        .getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND);
                String outputSampleRate =
                        audioManager.
                                getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                textview_info.append("\n-- PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND "
                        + supportNearUltrasound);
                textview_info.append("\n-- PROPERTY_OUTPUT_SAMPLE_RATE " + outputSampleRate);
            } else {
                int outputSampleRate =
                        // before API 17
                        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                textview_info.append("\n-- API < 17:  AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) " + outputSampleRate);
            }
            // Parallel arrays: index i names the source at index i of audiosource_vals, and the
            // loops below rely on both having 7 entries.
            String[] audiosource_names = new String[]{"DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK", "VOICE_CALL", "CAMCORDER", "VOICE_RECOGNITION"};
            int[] audiosource_vals = new int[]{AudioSource.DEFAULT,
                    AudioSource.MIC, AudioSource.VOICE_UPLINK, AudioSource.VOICE_DOWNLINK, AudioSource.VOICE_CALL,
                    AudioSource.CAMCORDER, AudioSource.VOICE_RECOGNITION};

            //---- AudioSource available
            textview_info.append("\n-- Audio Source Test --");
            for (String strSampleRate : sampleRateList) {

                int sampleRate = Integer.parseInt(strSampleRate);
                AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO
                        , AudioFormat.ENCODING_PCM_16BIT);
                textview_info.append("\n(" + sampleRate + "Hz, MONO, 16BIT)" + "\n");
                for (int i = 0; i < 7; i++) {
                    try {
                        // A 100 ms pause before each recorder, so each listed rate adds at least
                        // 0.7 s to the test.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                    // The buffer of sampleRate * 2 bytes holds one second of 16-bit mono, e.g.
                    // 88200 bytes at 44100 Hz.
                    AudioRecord recorder = new AudioRecord(audiosource_vals[i]
                            , sampleRate
                            , AudioFormat.CHANNEL_IN_MONO
                            , AudioFormat.ENCODING_PCM_16BIT
                            , sampleRate * 2);
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        String result = audiosource_names[i] + " successed";

                        // The recorder may report a source other than the one requested; the inner
                        // loop maps it back to a name, and sub reaching 7 means none of the listed
                        // sources matched.
                        if (recorder.getAudioSource() != audiosource_vals[i]) {
                            int sub = 0;
                            for (sub = 0; sub < 7; sub++) {
                                if (recorder.getAudioSource() == audiosource_vals[sub])
                                    break;
                            }
                            if (sub >= 7) {
                                result += "(auto set to \"unknown source\")";
                            } else
                                result += "(auto set to " + audiosource_names[sub] + ")";
                        }
                        textview_info.append(result + "\n");
                    } else {
                        String result =
                                audiosource_names[i] + " failed\n";
                        textview_info.append(result);
                    }
                    textview_info.invalidate();
                    recorder.release();
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole test; its code and message are appended after the
            // results gathered so far.
            FileStorage.logError(this, "ConsoleActivity", "23421 ", e);
            textview_info.append("23421 " + e.getMessage());
            textview_info.invalidate();
        }
    }

    /**
     * @return sample rates supported (subset of the typical PCM rates)
     */
    public static String[] getSupportedSampleRates(Activity _context) {
        Vector<String> rv = new Vector<String>();

        try {

            // Tested from the highest rate down, so the returned array lists the supported rates
            // in descending order.
            for (final int rate : new int[]{192000, 96000, 88200, 48000, 44100}) {
                boolean supported
                        = isSampleRateSupported(rate);
                if (supported) rv.add("" + rate);
            }
        } catch (Exception e) {
            // An exception stops the scan, but rates found before it are still returned.
            FileStorage.logError(_context, "ConsoleActivity", "43546 ", e);
        }
        return rv.toArray(new String[rv.size()]);
    }

    /**
     * @return output sample rate of the device, 0 on error
     */
    public static int getOutputSampleRate(Activity _context) {
        try {
                AudioManager audioManager =
                    (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String outputSampleRate =
                        audioManager.
                                getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                // A null or non-numeric property makes parseInt throw, and the catch below turns
                // that into 0.
                result = Integer.parseInt(outputSampleRate);
            } else {
                result =
                        // before API 17
                        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
            }
            return result;
        } catch (Exception e)
        {
            FileStorage.logError(_context, "ConsoleActivity", "24785 ", e);
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);

        checkButton = (Button) findViewById(R.id.btn_input_src_check);
        checkButton.setOnClickListener(new CheckButtonListener());
    }

    /**
     * Handles checkButton clicks.
     */
    private class CheckButtonListener implements View.OnClickListener {

        public CheckButtonListener() {
        }

        @Override
        public void onClick(View v) {
            // The id check limits the work to clicks on the check button.
            if (v.getId() == R.id.btn_input_src_check) {
                TextView shown = findViewById(R.id.textview_info), textview_info = new TextView(ConsoleActivity.this);
                shown.setText("Testing...");
                // The probes take seconds (100 ms per source): they write into an unattached view off the UI thread.
                new Thread(() -> {
                    runInputSourceTest(textview_info);
                    // The visible view may only be changed on the UI thread, so its text is set
                    // there once all probes are done; until then it shows "Testing...".
                    runOnUiThread(() -> shown.setText(textview_info.getText()));
                }).start();
            }
        }
    }

}
