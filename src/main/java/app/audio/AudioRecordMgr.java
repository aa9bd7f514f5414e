/*
 * Records microphone audio on a shared background thread and feeds it to spectrum analysis, the
 * level display, the activity and an optional WAV file. startRecording either keeps a live thread
 * or builds a new RecordingThread and AudioBuffer, then blocks until the thread reports that
 * recording has begun. Each pass of the thread reads a chunk of 16-bit samples, appends it to
 * output, passes it to the activity, and lets the RecorderMonitor check for overruns. A pass also
 * starts a SpectroTask whenever no FFT task is running. The static recordingThread field decides
 * which thread may keep looping, and the static spectroRunning flag limits FFT work, the benchmark
 * included, to one task at a time.
 */
package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.lt_delay.R;

import java.io.File;
import java.util.Locale;

import app.audio2.RecorderMonitor;
import app.audio2.SpectrumAnalyzer;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;

import app.ui.ContentActivity;

/**
 * Keeps one shared recorder. The activity type must be both a ContentActivity and a RecordListener,
 * because the thread uses it for UI work and for data callbacks.
 */
public class AudioRecordMgr<AudioRecordActivity extends ContentActivity & RecordListener> {
    /**
     * startRecording treats a running thread as alive only if its monitor checked in within this
     * time.
     */
    private static final int LIVING_TIME_MS = 10000;

    /**
     * Passed to AudioRecord. A value of 1000 or more makes the loop skip reading and process
     * zero-length chunks.
     */
    public static int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    // a synchronized Singlton
    private static AudioRecordMgr instance ;
    private static final String TAG = "d";

    /**
     * Set by the recording thread once AudioRecord has started; startRecording resets it and polls
     * it.
     */
    public boolean recordingStarted;
    /**
     * The current thread. Assigning a new one makes the previous thread's loop condition fail, so
     * that thread stops after its current pass.
     */
    public static AudioRecordMgr.RecordingThread recordingThread;


    /**
     * True while an FFT or benchmark task runs; the loop starts a SpectroTask only while it is
     * false.
     */
    private static volatile boolean spectroRunning = false;


    public static int encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Changed by startRecording before a new thread starts. The thread reads it for buffer sizes,
     * the AudioBuffer mode and the display channel ids.
     */
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Replaced for each new thread. The loop appends to it, and SpectroTask and the benchmark read
     * its processors.
     */
    public AudioBuffer output;

    public static synchronized AudioRecordMgr getInstance() {
        if (instance == null) {
            instance = new AudioRecordMgr();
        }
        return instance;
    }
    public AudioRecordMgr() {

            long now = SystemClock.uptimeMillis();

            recordingStarted = false;
    }

    public class RecordingThread extends Thread  {

        public AudioRecordActivity activity;
        AudioRecord audioRecord;

        public volatile boolean running = true;
        /**
         * Describes the loop's progress, including the running total of samples read, or holds the
         * exception text after a crash.
         */
        public String state;

        /**
         * Created when the loop starts, or earlier when permission is missing. startRecording
         * reads its last check time and its errors.
         */
        public RecorderMonitor status;
        /**
         * Limits the overrun toast to one every 6 s.
         */
        long lastOverrunTime = 0;
        /**
         * Bit 0x02 lets the loop start spectrum tasks, and bit 0x08 makes it write the first
         * minute to rec.wav. The constructor sets only 0x02.
         */
        public int flags;
        /**
         * Read from preferences when the thread is built; startRecording compares it with the
         * current preference to decide on reuse.
         */
        public int sampleRate;

        public RecordingThread(AudioRecordActivity activity) {
            long now = SystemClock.uptimeMillis();

            state = "new";
            flags = 0x02;
            this.sampleRate = SetupPreferenceActivity.getSampleRate(activity);

            this.activity = activity;

        }

        /**
         * Called from the recording thread. It shows the toast on the UI thread at most once every
         * 6 s, and only when the preference allows it.
         */
        private void showOverrunToast(){

            long now = SystemClock.uptimeMillis();
            if (now - lastOverrunTime > 6000 && SetupPreferenceActivity.isOverrunWarningEnabled(activity)) {
                lastOverrunTime = now;
                FileStorage.logDebug(activity, TAG, "Toast: \"Recorder buffer overrun!...\"");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "Recorder buffer overrun.\nDevice is too slow.\nTry lower sampling rate.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Times the left processor's addSamples on a separate thread for one second and shows the
         * result in tv.
         */
        public void runBenchmark(TextView tv ) {
            class BenchmarkTask implements Runnable {
                TextView tv;

                BenchmarkTask(TextView tv) {
                    this.tv = tv;
                }

                private void showFirstError() {
                    tv.setText("Err 943741");
                }

                private void showSecondError() {
                    tv.setText("Err 943742");
                }

                private void showResult(String err) {
                    tv.setText(err);
                }



                @Override
                public void run() {
                    // Without an AudioBuffer or a left processor there is nothing to time, so an
                    // error code is shown instead.
                    if (output == null) {
                        activity.runOnUiThread(() -> showFirstError());
                        return;
                    }

                    if (output.leftProcessor == null) {
                        activity.runOnUiThread(() -> showSecondError());
                        return;
                    }

                    try {

                        // Held for the whole second, so the recording loop starts no spectrum task
                        // that would compete with the timing.
                        spectroRunning = true;

                        int len = output.leftProcessor.fftLength;
                        short[] samples = new short[len];
                        // Fixed test input of one FFT length, built from the same formula on every
                        // run.
                        for (int i = 0; i < len; i++)
                            samples[i] = (short) (i * 7 % 32767);
                        int testCount = 0;
                        int min = 9999999;
                        int max = 0;

                        long bentmarkStart = SystemClock.uptimeMillis();
                        while (SystemClock.uptimeMillis() - bentmarkStart < 1000) {
                            long t = System.nanoTime();
                            output.leftProcessor.addSamples(samples);
                            // Each call is timed in ns and kept as min and max in whole µs.
                            int dt = (int) (System.nanoTime() - t);
                            min = Math.min(min, dt / 1000);
                            max = Math.max(max, dt / 1000);
                            ++testCount;
                        }
                        String msg = activity.getString(R.string.benchmarkresult);

                        // Buffers per second that the live input needs; for example, 44100 Hz with
                        // stride 1024 gives 43. bufPerS50 expresses those as a percentage of the
                        // calls made in one second: 43 × 100 / 1000 = 4.3 when 999 calls fit.
                        int required = (sampleRate / output.stride);
                        double bufPerS50 = required * 100.0 / (testCount + 1);
                        int channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                        double fftPerSec = bufPerS50 * channels;
                        // Arguments follow the order of the benchmarkresult format. The last two
                        // turn the fastest and slowest call into sample counts, for example 500 µs
                        // × 44100 / 1,000,000 = 22.
                        String s2 = String.format(Locale.ENGLISH, msg, fftPerSec, required, channels, output.stride,
                                testCount,
                                min / 1000.0,
                                max / 1000.0,
                                min * sampleRate / 1000000,
                                max * sampleRate / 1000000);
                        activity.runOnUiThread(() -> showResult(s2));

                    } finally {
                        spectroRunning = false;
                    }

                }

            }
            BenchmarkTask task = new BenchmarkTask(tv);
            new Thread(task).start();

        }


        /**
         * Runs one FFT update off the recording thread and redraws on the UI thread only when
         * feedProcessors returns true.
         */
        class SpectroTask implements Runnable {
            SpectroTask( ) {   }
            /**
             * Mono uses display channel 16. Stereo draws left as 4 and right as 8, the same ids
             * that updateDisplay clears, and draws both only when the left magnitudes exist.
             */
            private void drawSpectrum( ) {
                if (output.mode == AudioBuffer.ChannelMode.SHORT_MONO) {
                    if (output.leftProcessor.magnitudes != null) {
                        activity.showSpectrum(output.leftProcessor.magnitudes, 16);
                        activity.showLevels(output.leftProcessor.peakLevel,
                                output.leftProcessor.peakFrequency,
                                output.leftProcessor.rms, output.leftProcessor.totalLevel, 16 );

                    }
                }

                if (output.mode == AudioBuffer.ChannelMode.SHORT_L_R_L_R) {
                    if (output.leftProcessor.magnitudes != null) {

                        activity.showSpectrum(output.leftProcessor.magnitudes, 4);
                        activity.showLevels(output.leftProcessor.peakLevel,
                                output.leftProcessor.peakFrequency,
                                output.leftProcessor.rms, output.leftProcessor.totalLevel, 4 );
                        activity.showSpectrum(output.rightProcessor.magnitudes, 8);
                        activity.showLevels(output.rightProcessor.peakLevel,
                                output.rightProcessor.peakFrequency,
                                output.rightProcessor.rms, output.rightProcessor.totalLevel, 8 );
                    }
                }
            }

            @Override
            public void run() {
                try {
                    spectroRunning = true;

                    if (output.feedProcessors())
                        activity.runOnUiThread(() -> drawSpectrum());

                } catch (Exception e) {
                    FileStorage.logError(activity, TAG, "30675 ", e);
                }

                finally {
                    // Cleared even on failure; otherwise the loop would never start another task.
                    spectroRunning = false;
                }

            }
        }



        /**
         * Clears running, waits 100 ms so the loop can see the change, then interrupts the thread.
         */
        public void stopRecording() {
            running = false;

            DeviceDiagnostics.sleepQuietly(100);

            this.interrupt();
        }

        /**
         * Failures of showMessage are dropped, so an error report cannot itself throw.
         */
        private void reportError(String message) {
            try {
                activity.showMessage(message);
            } catch (Exception e) {
                // ignored
            }
        }

        // shows the message on the UI thread
        public void showError(String msg) {
            activity.runOnUiThread(()->reportError(msg));
        }

        @Override
        public void run() {
            AutomaticGainControl automaticGainControl = null;
            WavWriter wavWriter = null;

            try {

                state = "before start";
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                // Size in bytes. On a bad parameter the thread returns without setting
                // recordingStarted, so startRecording waits out its full 10 s.
                int minbuffer_sz = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);

                if (minbuffer_sz == AudioRecord.ERROR_BAD_VALUE) {
                    String msg = "Looper::run(): Invalid AudioRecord parameter.\n";
                    FileStorage.logError(activity, TAG, "43656 "+msg, null);
                    return;
                }
                // Each read asks for 1024 shorts.
                int bufferdata_sz = Math.min(1024, 2048);

                // Chunk in samples: half the minimum bytes, at least 1024, then doubled. For
                // example, 3584 bytes gives 1792, then 3584, and at 44100 Hz mono bufcount becomes
                // 13 × 3584 = 46592.
                int chunk = Math.max(minbuffer_sz / 2, 1024) * 2;

                // buffer size in samples: whole chunks covering one second, doubled for stereo
                int bufcount = (int) Math.ceil(sampleRate * 1.0 / chunk) * chunk
                        * (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);

                // Without permission the thread requests it and ends, so startRecording waits its
                // full 10 seconds. status is created here when it is not assigned yet, so the
                // error is kept.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (status == null)
                        status = new RecorderMonitor(bufcount, channelConfig , this );
                    status.addError(RecorderMonitor.RecorderError.ERROR_NOT_PERMISSION,"Error: No audio recording permission!");
                    running = false;
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return;
                }

                // AudioRecord takes the size in bytes, two per 16-bit sample.
                int bufsz = bufcount * 2;

                audioRecord = new AudioRecord(
                        audioSource,
                        sampleRate,
                        channelConfig,
                        encoding,
                        bufsz);



                // Gain control is switched off where available, so the device does not change
                // recorded levels. It is released on every exit path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl
                        .isAvailable()) {
                    automaticGainControl = AutomaticGainControl
                            .create(audioRecord.getAudioSessionId());
                    if (automaticGainControl != null) {
                        automaticGainControl.setEnabled(false);
                    }
                }

                try {
                    FileStorage.logInfo(activity, TAG, "AudioRecordMgr.Looper start. samplerate=" + audioRecord.getSampleRate() + "\n" +
                            String.format(Locale.ENGLISH, "  min buffer sz=%d samples, %d Bytes\n", minbuffer_sz / 2, minbuffer_sz) +
                            String.format(Locale.ENGLISH, "  buffer size  =%d samples, %d Bytes\n", bufcount, bufsz) +
                            String.format(Locale.ENGLISH, "  read chunk sz=%d samples, %d Bytes\n", bufferdata_sz, bufferdata_sz * 2));
                } catch (Exception e) {
                    FileStorage.logError(activity, TAG, "56950 ", e);

                }

                // A new monitor replaces any earlier one, including one made for the permission
                // error.
                status = new RecorderMonitor(bufcount, channelConfig , this );
                status.start();

                // State 0 is STATE_UNINITIALIZED. Returning here leaves recordingStarted false, so
                // startRecording waits its full time and then adds a not-connecting error.
                if (audioRecord.getState() == 0) {
                    String msg = "Fail to initialize AudioRecord()";
                    FileStorage.logError(activity, TAG, "94711 "+msg, null );
                    audioRecord.release();
                    if (automaticGainControl != null)
                        automaticGainControl.release();
                    return;
                }

                short[] readBuffer = new short[bufferdata_sz];


                // A non-zero value for setting 1 turns on A-weighting in the analyzer.
                SpectrumAnalyzer.setAWeighting( ((RecordListener)activity).getSettingValue(1)!=0 );

                wavWriter = null;
                if((flags&8)!=0){
                    wavWriter = new WavWriter(sampleRate,4);
                    File file = WavWriter.resolveMeasurementFile(activity, null, "rec.wav");
                    wavWriter.open(activity, file);
                }

                audioRecord.startRecording();

                // Releases startRecording, which is polling this flag.
                recordingStarted = true;



                int totalWritten = 0;
                // Stop recording loop on exit and when new thread started
                while (running && this == recordingThread) {
                    state = "running - 1 ("+totalWritten+")";
                    int samplesRead;
                    // Sources from 1000 up skip AudioRecord entirely; the loop still appends
                    // readBuffer and runs the checks with zero new samples.
                    if(audioSource >=1000)
                        samplesRead = 0;
                    else
                        samplesRead = audioRecord.read(readBuffer, 0, bufferdata_sz);

                    // A negative value is an AudioRecord error code; the loop stops and cleanup
                    // runs below.
                    if (samplesRead < 0) {
                        FileStorage.logError(activity, TAG, "AudioRecord.read failed: " + samplesRead, null);
                        running = false;
                        break;
                    }

                    totalWritten += samplesRead;
                    state = "running - 2 ("+totalWritten+")";

                    output.append( readBuffer, null,
                            channelConfig == AudioFormat.CHANNEL_IN_MONO ? AudioBuffer.ChannelMode.SHORT_MONO : AudioBuffer.ChannelMode.SHORT_L_R_L_R);
                    activity.onAudioData(readBuffer);

                    // When the monitor sees an overrun, a toast is shown and the rest of the pass,
                    // spectrum start and WAV writing, is skipped for this chunk.
                    if(status.checkBuffer(activity,samplesRead,readBuffer) && status.isOverrunning())
                    {
                        showOverrunToast();
                        continue;
                    }

                    state = "running - 3 ("+totalWritten+")";
                    if (running && (flags & 2) != 0 && !spectroRunning) {
                        Runnable runnable = new SpectroTask() ;
                        Thread thread = new Thread(runnable, "Spectro FFT Thread");
                        // Set before start, so the next pass cannot start a second task before
                        // this one sets the flag itself.
                        spectroRunning = true;
                        thread.start();
                    }



                    // sampleRate*60 is 2,646,000 at 44100 Hz. Past that, finish is called on every
                    // further pass.
                    if((flags&8)!=0){
                        // write the first minute only
                        if(totalWritten < sampleRate*60)
                            wavWriter.writeSamples(readBuffer, samplesRead);
                        else
                            wavWriter.finish(activity);
                    }

                }

                // Normal exit: the UI levels are zeroed, the recorder is stopped and released, and
                // gain control and the writer are closed.
                state = "stopped";
                activity.runOnUiThread(()->updateDisplay());

                FileStorage.logDebug(activity, TAG, "RECORDING LOOP STOPPED #read="+totalWritten);
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                if (automaticGainControl != null)
                    automaticGainControl.release();
                if(wavWriter != null)
                    wavWriter.finish(activity);


            } catch (Exception ex) {
                // On any exception the same resources are released. stop is guarded because it can
                // throw if recording never started.
                running = false;
                state = "crashed: "+ ex;
                FileStorage.logError(activity, TAG, "24534 ", ex);
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception e) {
                        // not recording
                    }
                    audioRecord.release();
                    audioRecord = null;
                }
                if (automaticGainControl != null)
                    automaticGainControl.release();
                if (wavWriter != null) {
                    try {
                        wavWriter.finish(activity);
                    } catch (Exception e) {
                        FileStorage.logError(activity, TAG, "24535 ", e);
                    }
                }
            }

        }

        /**
         * Zeroes the levels of the display channels that this configuration uses.
         */
        private void updateDisplay() {
            if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
                activity.showLevels(0,0,0,0, 16);
            } else {
                activity.showLevels(0,0,0,0, 4);
                activity.showLevels(0,0,0,0, 8);
            }
        }


    }


    /**
     * Reuses the running thread if it has the same channel layout, sample rate and activity, and its
     * monitor has checked in within LIVING_TIME_MS (10 s); in that case it only clears the errors.
     * Otherwise it starts a new thread and blocks the caller for up to 100 × 100 ms = 10 s until
     * recording begins.
     */
    public void startRecording(AudioRecordActivity activity, int sampleRate, int channelConfigConst, int fft) {
        long now = SystemClock.uptimeMillis();
        // The reuse check compares the thread's rate with the current preference value and needs a
        // monitor check within the last 10 s.
        if( channelConfig == channelConfigConst
                && AudioRecordMgr.recordingThread != null
                && AudioRecordMgr.recordingThread.sampleRate == SetupPreferenceActivity.getSampleRate(activity)
                && AudioRecordMgr.recordingThread.activity == activity
                && AudioRecordMgr.recordingThread.running
                && AudioRecordMgr.recordingThread.status                      != null
                && AudioRecordMgr.recordingThread.status.lastCheckTime + LIVING_TIME_MS > now) {
            AudioRecordMgr.recordingThread.status.errors.clear();
            return;
        }

        // Set before the thread is built, so the thread reads the new layout.
        channelConfig = channelConfigConst;


        // Replacing the static field ends any previous thread's loop after its current pass.
        AudioRecordMgr.recordingThread = getInstance().new RecordingThread(activity);

        getInstance().output = new AudioBuffer(activity,fft, channelConfig == AudioFormat.CHANNEL_IN_MONO ? AudioBuffer.ChannelMode.SHORT_MONO : AudioBuffer.ChannelMode.SHORT_L_R_L_R );
        // Reset before start, so the poll below waits for this thread only.
        getInstance().recordingStarted = false;
        AudioRecordMgr.recordingThread.start();

        int j = 0;
        while (! getInstance().recordingStarted  && j < 100 ) {
            DeviceDiagnostics.sleepQuietly(100);
            // On the last of 100 waits the failure is logged and, if the thread created a monitor,
            // recorded there. The method then returns without an exception.
            if (j==99){
                String msg =activity.getString(R.string.sorry_not_connecting);
                if (AudioRecordMgr.recordingThread.status != null)
                    AudioRecordMgr.recordingThread.status.addError(RecorderMonitor.RecorderError.ERROR_NOT_CONNECTING,msg );
                FileStorage.logError(activity, TAG, "AFTER WAITING 100 Cycles AudioRecordMgr.getInstance().recordingWasStarted="+ getInstance().recordingStarted, null );
            }
            ++j;
        }

    }




}
