/*
 * Plays generated test signals through a stereo AudioTrack on a background thread and can copy the
 * played blocks into a WAV file. startPlaying sets the shared flags, may open a WavWriter, and
 * starts playLoop when no loop is running. Each pass of the loop asks the generator for one block
 * of mono samples, turns it into interleaved L/R shorts with applyEffects, hands it to streamer
 * and the track, and writes the recording. The volatile flags link callers and loop:
 * shouldContinue ends the loop, and newWaveform asks for a generator restart at the next block. A
 * left-then-right log sweep plays the left pass, restarts for the right pass, and then reports the
 * finished cycle to the activity on the UI thread.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.io.File;
import java.util.Vector;

import app.core.FileStorage;
import app.core.WavWriter;

import app.ui.ContentActivity;

/**
 * getInstance hands out one shared player. The type parameter lets the activity serve both as a
 * Context for Android services and as the PlayerListener that supplies settings and receives cycle
 * callbacks.
 */
public class AudioPlayerMgr<AudioTrackActivity extends ContentActivity & PlayerListener> {

    /** Delay buffer headroom in milliseconds. */
    public static int echoBufferFactor = 10;


    private static  AudioPlayerMgr  instance;
    private static final String TAG = "k";

    //----------------------------------

    AudioTrackActivity activity;
    private Thread playThread;
    /**
     * Asks the loop to restart the generator at the next buffer. The loop clears it when it
     * begins the restart.
     */
    public volatile boolean newWaveform = false;
    /**
     * Cleared on each generator restart and by stopPlayback. While it is set, the loop returns the
     * sweep to channel 0 instead of acting on the sweep result.
     */
    public boolean newWaveformStarted = false;
    /**
     * True from the first loop pass until the loop ends. startPlaying starts a new thread only
     * while this is false or no thread exists.
     */
    public boolean playing = false;
    /**
     * When a writer is present, true keeps the track silent, so the loop is paced only by
     * generation and stops at the play-time limit.
     */
    private boolean recordingToFile = false;
    /**
     * Ring buffer of scaled direct samples for the inter-channel delay. It and delayWriteIndex
     * persist between blocks, so the delayed channel runs on across block edges. It is
     * reallocated, with the index reset to 0, only when its required size changes.
     */
    short[] delayBuffer = null;
    int delayWriteIndex = 0;
    /**
     * Replaced at the start of each loop. It receives every block as interleaved L/R shorts,
     * together with the sync positions vector that was passed to the generator.
     */
    public AudioBuffer streamer = null;
    /**
     * Checked once per block, so clearing it ends the loop after the current block. startPlaying
     * sets it back to true.
     */
    public volatile boolean shouldContinue = true;
    /**
     * Opened by startPlaying when a file name is given. The loop writes its first minute of
     * blocks, and the loop's exit finishes it and sets it to null.
     */
    private WavWriter recordWriter;
    /** Play position at which the waveform of each channel was started */
    private long[] positions;

    public static AudioPlayerMgr getInstance() {
        if (instance == null) {
            instance = new AudioPlayerMgr();
        }
        return instance;
    }
    AudioPlayerMgr() {
    }

    /**
     * Runs on the UI thread. It collects the settings of each generator channel in order and
     * passes them on with the shared positions array and the block position at which the cycle
     * ended.
     */
    private  void notifyWaveformReady(SignalGenerator generator, long cycleEndPosition) {
        Vector<WaveSettings> settings = new Vector<>();
        for (SignalGenerator.WaveChannel wg:generator.channels ) {
            settings.add(wg.params);
        }
        activity.onWaveformReady(settings, positions,cycleEndPosition);
    }



        private void runPlayback() {
            playLoop();
        }

    private void playLoop() {
        try {


            // Audio priority lowers the chance that generation falls behind the track's buffer.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            int sampleRate = SetupPreferenceActivity.getSampleRate(activity);
            SignalGenerator generator = SignalGenerator.forSampleRate(activity,sampleRate);
            streamer = new AudioBuffer(activity,sampleRate*5, AudioBuffer.ChannelMode.SHORT_L_R_L_R );
            int chanConf = AudioFormat.CHANNEL_OUT_STEREO;
            int minlen = AudioTrack.getMinBufferSize(sampleRate, chanConf, generator.pairSize);
            int buffers = 8;
            // Track buffer size in bytes, taking the larger of eight minimum buffers and idealLen.
            // At 44100 Hz, idealLen is 44100 × 2 × 600 / 1000 = 52920.
            int bsz = buffers * minlen;
            int idealLen = sampleRate * 2 * 600/ 1000;
            if( idealLen > bsz || bsz == -1 || bsz == -2 )
                bsz = idealLen;
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();

            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int sessionId = audioManager.generateAudioSessionId();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(generator.pairSize)
                    .setSampleRate(sampleRate)
                    .build();


            AudioTrack track = new AudioTrack(audioAttrs,audioFormat, bsz, AudioTrack.MODE_STREAM,
                   sessionId );


            // Record-only mode: nothing is written to the track, play() is never called, and the
            // loop stops at maxx.
            boolean initPlay = true;
            if(recordWriter!=null && recordingToFile)
                initPlay = false;

            // Block length in shorts: the bytes are halved twice and the result is rounded down to
            // a multiple of 4. For example, 52920 bytes gives 13230, then 13228 shorts, which is
            // 6614 stereo frames.
            int buflen = bsz/2/2;
            buflen =  buflen - (buflen%4);
            int framelen = buflen;

            // One generated sample makes one stereo frame, so outputBuffer holds half the shorts
            // of a block and pos advances by that many frames per pass.
            double[] outputBuffer = new double[framelen/2];
            long pos = 0;

            long lastChangeTime = 0;
            long lastChangePos = 0;

            // Loaded once per loop. applyEffects and the sweep checks keep using this vector even
            // after the generator is restarted.
            Vector<WaveSettings> waves = activity.loadWaveforms(null, null, SignalGenerator.PlayMode.NEED_SETTINGS_FOR_START);
            generator.setWaves(waves, activity);

            int channelCount = SignalGenerator.forSampleRate(activity, sampleRate).channels.size();

            int channelMax = 32766;
            int chn = 0;
            // Full scale is split across the generator channels. With two channels, each sample is
            // scaled by 32766 / 2 = 16383.
            int amplitude = channelMax / channelCount;


            double playTimeMs = generator.maxDurationMs();

            // play max. 10 Minutes only!
            if(playTimeMs == 0)
                playTimeMs = 600000;

            // With a writer, the time is capped at 10 minutes even if the generator asks for
            // longer. Without one, a longer duration is kept, but only a record-only loop ever
            // stops at it.
            if( playTimeMs > 600000 && recordWriter != null  )
                playTimeMs = 600000;

            // Limit in frames, compared with pos. For example, 600000 ms at 44100 Hz gives
            // 26,460,000.
            int maxx = (int) (playTimeMs * sampleRate / 1000.0);

            // A left-then-right log sweep keeps one start position per side; any other wave type
            // keeps one position.
            positions = new long[waves.get(0).type==SignalGenerator.WaveType.LOGSWEEP_L_R ? 2:1]; // one for each channel
            // play() is called once, right after the first write, so the track starts with data
            // already queued.
            boolean startPlay = initPlay;
            int nextChannelIdx = 0;
            StringBuffer sb = new StringBuffer();

            try {
            // Only a loop that writes to the file alone, unpaced by the track, ends at maxx; a played
            // signal runs until stopped, as chained finite waves (room modes) play on.
            while (shouldContinue && (initPlay || pos < maxx)) {
                playing = true;

                short[] shortBuffer = new short[buflen];
                Vector<Integer> syncPositions;

                syncPositions = new Vector<>();

                // The volatile flag is read once, so the restart decision and the generator call
                // see the same value. It is cleared before generating, so a request that arrives
                // during this block is kept for the next one.
                boolean startNew = newWaveform;
                SignalGenerator.GenerateResult result;
                if (startNew) {
                    newWaveform = false;
                    result = generator.fillSamples(pos,outputBuffer,syncPositions,sampleRate, startNew, activity );

                    long tnow = System.currentTimeMillis();

                        FileStorage.logDebug(activity, TAG, "startNewWaveform wgh="+generator+" channel="+nextChannelIdx+" pos="+pos+
                                (lastChangeTime==0?"": (" deltaPos="+(pos-lastChangePos)+" deltaTime="+(tnow-lastChangeTime)+" deltaTime*SR="+(int)((tnow-lastChangeTime)*44.1)+" ")
                                ));
                    lastChangePos = pos;
                    lastChangeTime = tnow;


                    newWaveformStarted = false;

                    // Records the block position where this pass started: channel 0, or 1 for the
                    // right sweep pass.
                    positions[nextChannelIdx] = pos;
                }
                else {
                    result = generator.fillSamples(pos,outputBuffer,syncPositions,sampleRate, startNew, activity );
                }

                // pos counts frames and is advanced before the result is acted on, so cycleEndPos
                // below is the position just after the last generated block.
                pos += framelen/2;


                // Chooses which channels applyEffects fills when no delay is set: only the current
                // side during a left/right sweep, otherwise both.
                if( generator.channels.get(0).params.type == SignalGenerator.WaveType.LOGSWEEP_L_R)
                    chn = nextChannelIdx; // left channel or right channel!
                else
                    chn =2; // both channels as normal

                applyEffects(shortBuffer, outputBuffer, amplitude, sampleRate, chn, waves);
                // the streamer holds what the track plays, interleaved L/R
                streamer.append(shortBuffer, syncPositions, AudioBuffer.ChannelMode.SHORT_L_R_L_R);


                if (initPlay) {
                    int written = track.write(shortBuffer, 0, buflen);

                    // A short write is only logged; the loop goes on to the next block.
                    if (written != buflen) {
                        FileStorage.logError(activity,TAG,  "46583 written=" + written + " len=" + buflen,  null);
                    }
                    sb.append(" "+written);

                    if (startPlay) {
                        track.play();
                        startPlay = false;

                    }

                }

                if  (newWaveformStarted) {
                    nextChannelIdx = 0;
                }
                else    {
                    // On a finished sweep: after the left pass of a left/right sweep, switch to
                    // the right side and request a restart for the next block. Otherwise, report
                    // the cycle and go back to the left side.
                    if (result == SignalGenerator.GenerateResult.LOGSWEEP_DONE) {
                        if ( waves.get(0).type == SignalGenerator.WaveType.LOGSWEEP_L_R && nextChannelIdx == 0  ) {
                            nextChannelIdx = 1;
                            newWaveform = true;
                        }
                        else {
                            // Copied into an effectively final local, so the UI-thread lambda sees
                            // this block's position and not a later one.
                            long cycleEndPos = pos;
                            activity.runOnUiThread(() -> notifyWaveformReady(generator, cycleEndPos));
                            nextChannelIdx = 0;
                        }


                    }
                }

                // Writes whole blocks while pos is below one minute of frames, which is 2,646,000
                // at 44100 Hz. After that, finish is called on each further block.
                if (recordWriter != null)
                    if (pos < sampleRate * 60)
                        recordWriter.writeSamples(shortBuffer, framelen);
                    else
                        recordWriter.finish(activity);

            }
            } finally {
            // Runs on every loop exit, normal or by exception, so the track is released and any
            // open writer is finished and dropped.
            playing = false;

            FileStorage.logDebug(this.activity, TAG, " After PLAY-LOOP  mShouldContinue=" + shouldContinue + " idau=" + maxx);

            track.release();
            if (recordWriter != null) {
                recordWriter.finish(activity);
                recordWriter = null;
            }
            }
                        } catch (Exception e) {
                            // A failure while setting up the track or generator ends up here.
                            // playing is cleared, so the next startPlaying starts a new thread.
                            playing = false;
                            FileStorage.logError(activity,TAG,  "57411 ",e);
                        }

    }


    /**
     * Selects how startPlaying treats a loop that may already be running.
     */
    public enum PlayMode {DEEP_CLEAN, NEW_WAFEFORM, PARM_CHANGE_DURING_PLAY }

    /**
     * A non-null fileName opens a WAV writer for the played signal. recordToFile decides whether
     * the track stays silent while recording.
     */
    public void startPlaying(AudioTrackActivity activity, String  fileName, boolean recordToFile, String label, PlayMode mode ) {

        FileStorage.logDebug(this.activity, TAG, "startPlayingAllNew " + label+" "+mode.toString());
        this.activity = activity;

        switch (mode){
            // Stops the running loop and resets its sweep state, then requests a restart so the
            // new thread begins with a fresh waveform.
            case DEEP_CLEAN:
                stopPlayback(true, TAG  +  ".startPlayingAllNew");
                shouldContinue = false;
                if(playThread != null)
                    try {
                        playThread.join(5000);
                    } catch (Exception e) {
                        FileStorage.logDebug(this.activity, TAG, "65437 "+ e.getMessage());
                    }
                shouldContinue = true;
                newWaveform = true;
                playThread = null;
                break;
            // Keeps a running loop and has it restart the generator at its next block.
            case NEW_WAFEFORM:
                shouldContinue = true;
                newWaveform = true;
                break;
            // Keeps a running loop going and withdraws any pending restart request.
            case PARM_CHANGE_DURING_PLAY:
                shouldContinue = true;
                newWaveform = false;
                break;
        }

        this.recordingToFile = recordToFile;
        // A new file first finishes any writer still open. The loop always writes to whichever
        // writer is current.
        if(fileName != null) {
            if (recordWriter != null)
                recordWriter.finish(activity);
            int sr = SetupPreferenceActivity.getSampleRate(activity);
            this.recordWriter = new WavWriter(sr, 4 + 8);
            String guid = null;
            File file = WavWriter.resolveMeasurementFile(this.activity, guid, fileName);
            recordWriter.open(activity, file);
        }



        // A new thread starts only if none exists or the loop is not running; otherwise the
        // running loop picks up the flags set above.
        if(playThread ==null || ! playing)
        {
            // Start player in separate thread
            playThread = new Thread(() -> runPlayback());
            playThread.start();
        }


    }

    /**
     * Tells the loop to stop and waits up to 1 s for it. With fromRunnable, it also clears the
     * restart flags, the sweep positions and the record-only flag.
     */
    public void stopPlayback(boolean fromRunnable , String shouldContinueShould) {
        FileStorage.logDebug(this.activity, TAG, "stopPlayback("+fromRunnable+", "+shouldContinueShould+")");
        shouldContinue = false;
        try {
            if(playThread !=null)
                playThread.join(1000);

        } catch (Exception e) {
            FileStorage.logError(this.activity,TAG,  "65437 ",e);
        }
        // Cleared even if the join timed out, so the next startPlaying will start a new thread.
        playThread = null;

            if(fromRunnable){
                newWaveform = false;
                newWaveformStarted =false;
                positions = null;
                recordingToFile = false;
            }
    }


    /**
     * Converts the generated samples into interleaved stereo shorts, applying the delay,
     * the inversion and the channel factors of the first wave setting.
     *
     * @param shortBuffer     signed short buffers with interleaved samples
     * @param outputBuffer    generated samples
     * @param chn             channel: 0 left, 1 right, 2 both
     */
    private void applyEffects(short[] shortBuffer, double[] outputBuffer, double amplitude, int sampleRate, int chn, Vector<WaveSettings> waves) {
        try {

            // Every effect comes from the first wave setting: repeat inverts the left channel,
            // muted inverts the right, startDb is the delay in ms, and computeCosSin gives the
            // left (cos) and right (sin) gains.
            boolean repeat = waves.get(0).repeat;
            boolean reverse = waves.get(0).muted;
            double rightOffsetMs = waves.get(0).endDb;
            double leftOffsetMs = waves.get(0).startDb;
            WaveSettings.CosSinPair stereoChannelFactors = waves.get(0).computeCosSin();

            // A non-zero delay writes both channels and ignores chn. One channel gets the direct
            // signal and the other the same signal from idx samples earlier.
            if (leftOffsetMs != 0) {

                int inLen = shortBuffer.length;


                // Ring size is 10 ms of headroom, plus one block, plus 5000. At 44100 Hz with
                // 13228 shorts, that is 441 + 13228 + 5000 = 18669.
                int lensize = echoBufferFactor*sampleRate / 1000 + inLen + 5000;
                if (delayBuffer == null || delayBuffer.length != lensize) {
                    delayBuffer = new short[lensize];
                    delayWriteIndex = 0;
                }
                // Delay in samples with the sign dropped; for example, 2 ms at 44100 Hz gives 88.
                // It must stay below lensize for the single wrap below to give a valid index.
                int idx = (int) (  sampleRate *leftOffsetMs / 1000.0);
                idx = Math.abs(idx);
                // Taken before this block is stored, so reading starts idx samples behind the
                // first new sample and the delayed channel lags by exactly idx.
                int iuse = delayWriteIndex - idx;

                for (double sample : outputBuffer) {
                    delayBuffer[delayWriteIndex++] = (short) (sample * amplitude);
                    delayWriteIndex = delayWriteIndex % lensize;
                }

                if (iuse < 0) iuse += lensize;
                // A positive delay puts the direct signal on the left and the delayed copy on the
                // right; a negative delay swaps them.
                boolean leftEchoFirst = leftOffsetMs < 0;
                int echoL = leftEchoFirst ? 1 : 0;
                int echoR = echoL ^ 1;

                for (int i = 0; i < outputBuffer.length; i++) {
                    shortBuffer[(i << 1) + echoL] = (short) (outputBuffer[i] * amplitude);
                    shortBuffer[(i << 1) + echoR] = delayBuffer[iuse];

                    iuse = ++iuse % lensize;
                }
            } else {
                // Without a delay, channels that chn does not select are written as silence.
                boolean left = chn == 0 || chn == 2;
                boolean right = chn == 1 || chn == 2;

                for (int i = 0; i < outputBuffer.length; i++) {
                    shortBuffer[(i << 1) + 0] = left  ? (short) (outputBuffer[i] * amplitude) : 0;
                    shortBuffer[(i << 1) + 1] = right ? (short) (outputBuffer[i] * amplitude) : 0;

                }
            }

            // Left channel (even indices) is scaled by cos and negated when repeat is set. The
            // pass is skipped when the resulting factor would be 1.
            if (repeat ||  stereoChannelFactors.cos != 1) {
                double amp = stereoChannelFactors.cos * (repeat ? -1 : 1);
                for (int i = 0; i < shortBuffer.length; i += 2) {
                    shortBuffer[i] = (short) (shortBuffer[i] * amp);
                }
            }

            // Right channel (odd indices) is scaled by sin and negated when muted is set.
            if (reverse || stereoChannelFactors.sin != 1) {
                double amp = stereoChannelFactors.sin * (reverse ? -1 : 1);
                for (int i = 1; i < shortBuffer.length; i += 2) {
                    shortBuffer[i] = (short) (shortBuffer[i] * amp);
                }
            }

        } catch (Exception e) {
            // An exception leaves the block partly converted, and the loop still plays it.
            FileStorage.logError(this.activity, TAG, "46435 ", e);
        }
    }

}
