/*
 * Runs a live analyzer screen. While the activity is resumed it records the microphone and feeds
 * an OscilloscopePlot that draws the traces. It shows the peak and RMS readouts that the recorder
 * reports through the RecordListener callbacks. A toggle starts and stops an AudioPlayerMgr
 * playback, and this class, as the PlayerListener, supplies its waveform: always one shared
 * WaveSettings. Recording and the plot's data thread start in onResume and stop in onPause, which
 * also switches the generator off.
 */
package com.calvirio.hifiapps;

import android.media.AudioFormat;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Vector;

import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import app.audio.PlayerListener;
import app.audio.RecordListener;
import app.audio.SignalGenerator;
import app.audio.WaveSettings;
import app.audio2.NoteReadout;
import app.ui.ContentActivity;

/**
 * Real-time analyzer: oscilloscope of the generator and microphone channels, the microphone's
 * peak frequency and level, and a sine generator.
 */
public class RealtimeActivity extends ContentActivity implements RecordListener, PlayerListener {

    /** Receives each spectrum the analyzer computes. */
    public interface SpectrumListener {
        void onSpectrum(double[] magnitude, int channel);
    }

    /**
     * Static, so the list is shared by every instance of this activity and outlives it; nothing in
     * this class adds or removes entries.
     */
    public static Vector<SpectrumListener> activeListeners = new Vector<>();

    OscilloscopePlot oscilloscope;
    TextView peakText, rmsText, statusText, messageText;
    FloatingActionButton incAmp, decAmp, incOffset, decOffset, incTime, decTime;
    /** The channel the amplitude and offset buttons act on (OscilloscopePlot.channelNames). */
    int selectedChannel = 2;
    WaveSettings generatorWave = new WaveSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime);
        peakText = findViewById(R.id.textViewRealtimePeak);
        rmsText = findViewById(R.id.textViewRealtimeRms);
        statusText = findViewById(R.id.textViewRealtimeStatus);
        messageText = findViewById(R.id.textViewRealtimeMessage);
        oscilloscope = new OscilloscopePlot(this, (XYPlot) findViewById(R.id.plotRealtime), statusText);
        // Called once with a step of 0, rather than the ±1 of the time buttons, before any button
        // is wired.
        oscilloscope.changeTimeBase(0);
        incAmp = findViewById(R.id.fabRealtimeIncAmp);
        decAmp = findViewById(R.id.fabRealtimeDecAmp);
        incOffset = findViewById(R.id.fabRealtimeIncOffset);
        decOffset = findViewById(R.id.fabRealtimeDecOffset);
        incTime = findViewById(R.id.fabRealtimeIncTime);
        decTime = findViewById(R.id.fabRealtimeDecTime);
        // Each scale and offset button acts on whichever channel selectedChannel names at click
        // time. updateButtons then hands all six buttons back to the plot for that channel.
        incAmp.setOnClickListener(v -> { oscilloscope.changeVoltageScale(1, selectedChannel); updateButtons(); });
        decAmp.setOnClickListener(v -> { oscilloscope.changeVoltageScale(-1, selectedChannel); updateButtons(); });
        incOffset.setOnClickListener(v -> { oscilloscope.changeOffset(1, selectedChannel); updateButtons(); });
        decOffset.setOnClickListener(v -> { oscilloscope.changeOffset(-1, selectedChannel); updateButtons(); });
        incTime.setOnClickListener(v -> { oscilloscope.changeTimeBase(1); updateButtons(); });
        decTime.setOnClickListener(v -> { oscilloscope.changeTimeBase(-1); updateButtons(); });
        Button channelButton = findViewById(R.id.buttonRealtimeChannel);
        channelButton.setText(OscilloscopePlot.channelNames[selectedChannel]);
        channelButton.setOnClickListener(v -> {
            // Cycles through the channel names and wraps to 0 after the last one; with three
            // names, for example, 2 becomes 0.
            selectedChannel = (selectedChannel + 1) % OscilloscopePlot.channelNames.length;
            channelButton.setText(OscilloscopePlot.channelNames[selectedChannel]);
            updateButtons();
        });
        ToggleButton generatorButton = findViewById(R.id.toggleRealtimeGenerator);
        generatorButton.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                // The player's stream starts at 0 where the recording now ends.
                oscilloscope.playbackOffset = -AudioRecordMgr.getInstance().output.getLength();
                AudioPlayerMgr.getInstance().startPlaying(this, null, false, "realtime", AudioPlayerMgr.PlayMode.DEEP_CLEAN);
            } else
                AudioPlayerMgr.getInstance().stopPlayback(false, "RealtimeActivity");
        });
        updateButtons();
    }

    void updateButtons() {
        oscilloscope.updateButtons(selectedChannel, incAmp, decAmp, incOffset, decOffset, incTime, decTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recording restarts on every resume, in mono, at the sample rate from the setup
        // preferences.
        AudioRecordMgr.getInstance().startRecording(this, SetupPreferenceActivity.getSampleRate(this), AudioFormat.CHANNEL_IN_MONO, SetupPreferenceActivity.getSampleRate(this) * 5);
        // No playback runs at this point, because onPause switched the generator off, so the
        // offset left by an earlier run is cleared.
        oscilloscope.playbackOffset = 0;
        oscilloscope.startDataThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        oscilloscope.stop();
        // The recorder is stopped only if its thread exists. Unchecking the toggle afterwards
        // fires its listener, which stops playback if the generator was on.
        if (AudioRecordMgr.recordingThread != null)
            AudioRecordMgr.recordingThread.stopRecording();
        ((ToggleButton) findViewById(R.id.toggleRealtimeGenerator)).setChecked(false);
    }

    @Override
    public void onAudioData(short[] shorts) {
    }

    @Override
    public void showSpectrum(double[] magnitude, int channel) {
        // Passes the same magnitude array to each listener in the order the entries were added.
        for (SpectrumListener listener : activeListeners)
            listener.onSpectrum(magnitude, channel);
    }

    @Override
    public void showLevels(double peakLevel, double peakFrequency, double rms, double totalLevel, int channel) {
        NoteReadout.showPeak(peakText, peakFrequency, peakLevel, false);
        NoteReadout.showRms(rmsText, rms, false);
    }

    /** Setting 1 is A-weighting, which this screen leaves off. */
    @Override
    public double getSettingValue(int decoder) {
        // Returns 0 for every decoder index, not only for 1.
        return 0;
    }

    @Override
    public void showMessage(String s) {
        messageText.setText(s);
    }

    /** The generator plays one endless sine (WaveSettings' defaults) on both channels. */
    @Override
    public Vector<WaveSettings> loadWaveforms(String configFile, Vector<WaveSettings> waveformGenerators, SignalGenerator.PlayMode mode) {
        // Builds a new vector on each call, but it always holds the same generatorWave object, so
        // changes to that object carry over between playbacks. The arguments do not affect the
        // result.
        Vector<WaveSettings> waves = new Vector<>();
        waves.add(generatorWave);
        return waves;
    }

    @Override
    public void onWaveformReady(Vector<WaveSettings> waves, long[] positions, long currentCyclePos) {
    }
}
