/*
 * Produces test signals into a caller's sample buffer through one shared generator instance.
 * forSampleRate sets the rate on that instance, setWaves builds one WaveChannel per WaveSettings,
 * and fillSamples then clears the buffer and lets each channel write into it in turn. Sine, square
 * and triangle channels can be gated into repeating bursts whose start indices go into
 * triggerPositions. Log-sweep channels read from one SweepGenerator held by the owner, and
 * channels with a finite duration ask the activity, as PlayerListener, for their next settings
 * when their time runs out.
 */
package app.audio;

import android.app.Activity;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.util.EnumSet;
import java.util.Vector;

import app.audio2.SoundtrackDelay;
import app.audio2.ToneResonator;
import app.audio2.WaveGenerator;
import app.core.FileStorage;
import dsp.SweepGenerator;

/**
 * Erzeugt Wellen, die Kanäle befüllen
 */
public class SignalGenerator {
    private final static String TAG = "o";

    public Vector<WaveChannel> channels = new Vector<>();
    int pairSize = 2;

    int sampleRate;
    /**
     * Divides sampleRate to give the value handed to ToneResonator.processAndDetect, e.g. 48000 /
     * 10 = 4800.
     */
    int burstDivisor = 10;

    /**
     * Single sweep shared by every log-sweep channel; renderSamples creates it lazily, and
     * fillSamples reconfigures it from the preferences and rewinds readPos on each start.
     */
    public SweepGenerator logSweep = null;

    public static enum WaveType {
        SINUS("Sinus"),
        SQARE("Square"),
        TRIANGLE("Triangle"),
        NOISE("Noise"),
        LOGSWEEP_L_R("Logsweep L, Logsweep R"),
        LOGSWEEP_MONO("Logsweep mono"),
        SOUNDTRACK_DELAY("Soundtrack_delay");

        private final String label;

        private WaveType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Within this class only USE_DURATION_MS_WHERE_0_MEANS_NEVER is tested, in
     * WaveChannel.generate; any other mode takes the branch that renders the whole buffer and
     * never asks for new settings.
     */
    public static enum DurationMode {
        USE_DURATION_MS_WHERE_0_MEANS_NEVER("useDurationMsWhere0MeansNever"),
        USE_LogsweepDurationSec("useLogsweepDurationSec"),

        IF_RESSOURCE_ENDED("ifRessourceEnded");

        private final String label;

        private DurationMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Passed on to the wave generators; generate uses the setting's own startMode only for the
     * chunk that completes a finite duration, and NONE for every other chunk.
     */
    public static enum StartMode {
        NONE,
        NULLDURCHGANG
    }

    public static enum PlayMode {
        NEED_SETTINGS_FOR_START,
        PLAY_FINITE_DURATION_JUST_FINISHED
    };

    /**
     * WRITING_ZEROS means the generator is idle; LOGSWEEP_DONE and FINITE_WAVE_ENDED count as
     * finished for fillSamples, while PLAYING_NOT_FINISHED does not.
     */
    enum GenerateResult {
        PLAYING_NOT_FINISHED,
        WRITING_ZEROS,
        LOGSWEEP_DONE,
        FINITE_WAVE_ENDED
    }

    private static SignalGenerator instance = new SignalGenerator();
    /**
     * True from a start request until every channel reports finished; while it is false and no
     * start is requested, fillSamples writes only zeros.
     */
    private boolean active;

    /**
     * Overwrites the sample rate of the shared instance on every call; a rate below 8000 is logged
     * as an error but is still stored.
     */
    public static synchronized SignalGenerator forSampleRate(Activity act, int sampleRateInHz) {
        instance.sampleRate = sampleRateInHz;
        if (sampleRateInHz < 8000) FileStorage.logError(act, TAG, "Error 39475 _sampleRateInHz=" + sampleRateInHz, null);
        return instance;
    }

    private SignalGenerator() {
    }


    /**
     * Largest nonzero durationMs over all channels; 0 when there are no channels or when all
     * durations are 0 or negative.
     */
    double maxDurationMs() {
        double amt = 0;
        for (SignalGenerator.WaveChannel wave : channels)
            if (0 != wave.params.durationMs && wave.params.durationMs > amt) amt = wave.params.durationMs;
        return amt;
    }

    /** fills localSamples[] from all channels */
    public synchronized SignalGenerator.GenerateResult fillSamples(
            long sampleOffset, double[] localSamples, Vector<Integer> triggerPositions, int advance, boolean startForNewLocalSamples, Activity act) {

        // act must implement PlayerListener, otherwise this cast throws ClassCastException.
        PlayerListener pl = (PlayerListener) act;

        // Cleared first so that spans a channel leaves untouched, such as burst gaps or the tail
        // after a finished wave, play as silence.
        for (int i = 0; i < localSamples.length; i++) localSamples[i] = 0.0;

        if (!startForNewLocalSamples && !active) return GenerateResult.WRITING_ZEROS;

        boolean logsweepGenerationFinished = true;
        // A start rereads the sweep's duration and range from the preferences, rewinds the shared
        // sweep, and puts each channel back at offset 0 of its current setting.
        if (startForNewLocalSamples) {
            active = true;
            if (logSweep != null) {
                double durSec = SetupPreferenceActivity.getLogsweepDuration(act);
                double minHz = SetupPreferenceActivity.getLogsweepStartHz(act);
                double maxHz = SetupPreferenceActivity.getLogsweepEndHz(act);
                logSweep.update(durSec, minHz, maxHz, 1.0, sampleRate, act);
                logSweep.readPos = 0;
            }
            for (SignalGenerator.WaveChannel wave : channels)
                wave.reset();
        }

        SignalGenerator.GenerateResult resMerged = GenerateResult.PLAYING_NOT_FINISHED;
        for (SignalGenerator.WaveChannel wave : channels) {
            resMerged = wave.generate(sampleOffset, localSamples, triggerPositions, advance, act);
            logsweepGenerationFinished &= EnumSet.of(GenerateResult.FINITE_WAVE_ENDED, GenerateResult.LOGSWEEP_DONE).contains(resMerged);
        }
        if (active && logsweepGenerationFinished) {
            active = false;
            if (logSweep != null) logSweep.readPos = 0;
        }

        // resMerged holds only the last channel's result, while the flag is ANDed over all
        // channels. With two channels, LOGSWEEP_DONE then PLAYING_NOT_FINISHED gives
        // PLAYING_NOT_FINISHED. With no channels the flag stays true and PLAYING_NOT_FINISHED is
        // returned.
        return logsweepGenerationFinished ? resMerged : GenerateResult.PLAYING_NOT_FINISHED;
    }

    /**
     * Discards all existing channels, together with their resonators, shapes and cached bursts,
     * and builds a fresh channel per setting. Each channel keeps the caller's WaveSettings object
     * itself, not a copy.
     */
    public synchronized void setWaves(Vector<WaveSettings> wavesp, Activity act) {
        channels.clear();

        for (int i = 0; i < wavesp.size(); i++) {
            WaveChannel channel = new WaveChannel(this);
            channels.add(channel);
            WaveSettings settings = (WaveSettings) wavesp.get(i);
            channel.params = settings;
            // renderSamples calls soundtrack.fill for this type, so the SoundtrackDelay is
            // configured here; it exists only for channels whose setting is SOUNDTRACK_DELAY at
            // this point.
            if (WaveType.SOUNDTRACK_DELAY == channel.params.type) {
                SoundtrackDelay st = null == channel.soundtrack ? new SoundtrackDelay() : channel.soundtrack;
                channel.soundtrack = st;
                st.configure(settings, act);
            }
        }
    }

    @Override
    public String toString() {
        // With one channel no prefix is written; with two channels the text starts like
        // 'content[2]Sinus1000.0 Hz L '.
        StringBuilder res = new StringBuilder(channels.size() == 1 ? "" : "content[" + channels.size() + "]");
        for (WaveChannel wave : channels) {
            res.append(wave.params.describe() + " ");
        }
        return res.toString();
    }

    /**
     * Inner class, so getSampleRate reads the enclosing generator's rate, and owner points to that
     * same instance. The sampleOffset field counts the samples already produced for the current
     * setting; negative values mean leading silence.
     */
    public class WaveChannel {

        private String tag = WaveGenerator.class.getSimpleName();
        WaveSettings params = new WaveSettings();

        /**
         * One burst's on-time, generated once at offset 0 when first needed and then copied into
         * every period.
         */
        double[] burst;
        double burstPeriodMs = 0.0;

        double gain = 1.0;

        // waveKind-unabhängige
        boolean firstBurst = true;
        SoundtrackDelay soundtrack = null;

        // waveKind-abhängige
        private ToneResonator sine = null;
        private WaveGenerator shape = null;
        private WaveType shapeType = null;
        long sampleOffset = 0;
        SignalGenerator owner;

        public WaveChannel(SignalGenerator owner) {
            this.owner = owner;
        }

        public double getSampleRate() {
            return sampleRate;
        }

        public void reset() {
            sampleOffset = 0;
        }

        /**
         * The parameter sampleOffset is the caller's running position passed down to
         * renderSamples, distinct from the field. At 48000 Hz and 250 ms, waveDurSmpls is 12000.
         * With the field at 10000 and a 4096 buffer, 2000 samples end the setting, the listener
         * supplies the next one, and the loop fills the remaining 2096 with it. If the next
         * setting is marked finished, the rest of the buffer stays zero.
         */
        private GenerateResult generate(long sampleOffset, double[] localSamples, Vector<Integer> triggerPositions, int nZero, Activity a) {
            if (DurationMode.USE_DURATION_MS_WHERE_0_MEANS_NEVER == params.durationMode && params.durationMs > 0) {
                // endliche Dauer: nach Ablauf holt der Listener die nächsten Einstellungen
                int sampleAdvance = 0;
                while (true) {
                    int waveDurSmpls = (int) (owner.sampleRate * params.durationMs / 1000);
                    // If more remains than the rest of the buffer holds, fill that rest and keep
                    // the same settings. If it fits exactly or with room to spare, the code below
                    // ends this setting.
                    if (waveDurSmpls - this.sampleOffset > localSamples.length - sampleAdvance) { return renderSamples(sampleOffset, sampleAdvance, localSamples.length - sampleAdvance, StartMode.NONE, localSamples, triggerPositions, nZero, a); }
                    int availableSampleCount = (int) (waveDurSmpls - this.sampleOffset);
                    renderSamples(sampleOffset, sampleAdvance, availableSampleCount, params.startMode, localSamples, triggerPositions, nZero, a);
                    Vector<WaveSettings> v = new Vector<WaveSettings>();
                    v.add(params);
                    // Only element 0 of the returned vector is used; the listener replaces this
                    // channel's params and may set finished.
                    params = (WaveSettings) ((PlayerListener) a).loadWaveforms(params.label, v, PlayMode.PLAY_FINITE_DURATION_JUST_FINISHED).get(0);
                    if (params.finished) return GenerateResult.FINITE_WAVE_ENDED;
                    sampleOffset += waveDurSmpls;
                    sampleAdvance += availableSampleCount;
                    this.sampleOffset = 0;
                }
            } else {
                return renderSamples(sampleOffset, 0, localSamples.length, StartMode.NONE, localSamples, triggerPositions, nZero, a);
            }
        }

        /**
         * Writes effectiveSampleCount samples from sampleAdvance onward and advances
         * this.sampleOffset by the span covered, whether it was filled or skipped. Any exception
         * is caught and logged with the dbg trace, and samples already written stay in the buffer.
         */
        private void addBursts(Activity act, long sampleOffset, int sampleAdvance, int effectiveSampleCount,
                                      SignalGenerator.StartMode startMode, double[] localSamples, Vector<Integer> triggerPositions) {
            long pos0 = this.sampleOffset;
            int idxSampleRel = sampleAdvance, nBursts;
            StringBuffer dbg = new StringBuffer("add*(_samples[" + localSamples.length + "]) pos=" + this.sampleOffset + " ");
            try {
                // Negative position: if the whole span stays in the lead-in, only the position
                // moves. Otherwise it restarts at 0, and idxSampleRel becomes the number of silent
                // samples, e.g. pos0 -300 gives 300.
                if (0 > this.sampleOffset) {
                    if (0 >= this.sampleOffset + effectiveSampleCount) {
                        this.sampleOffset += effectiveSampleCount;
                        dbg.append(" nZro=0 = nur Schweigen. ENDE bei pos=" + this.sampleOffset + " RETURN");
                        return;
                    }
                    int startPos = 0;
                    this.sampleOffset = startPos - startPos % 2;
                    idxSampleRel = (int) (this.sampleOffset - pos0);
                    dbg.append(" nZro=" + startPos + " = Anfang mit Schweigen. Danach: pos=" + this.sampleOffset + " ");
                }

                int onTime = 0;
                // burstOnMs at least as long as the period, or either value at 0, means the signal
                // is on the whole time.
                if (0 == burstPeriodMs || 0 == params.burstOnMs || params.burstOnMs >= burstPeriodMs) { // Alles "an" ist simpel:

                    generateWave(act, sampleOffset, localSamples, idxSampleRel, effectiveSampleCount, startMode, triggerPositions, true);
                    this.sampleOffset += effectiveSampleCount;
                    dbg.append(" danach: pos=" + this.sampleOffset + " trigger[" + triggerPositions.size() + "] RETURN");
                    return;
                } else { // Burst für burstOnMs, danach Schweigen bis zum Ende der Periode
                    int burstPeriod = (int) (owner.sampleRate * (burstPeriodMs / 1000));//8000Hz 1000ms=8000 smpls
                    if (null == burst) {
                        // Rounded down to even, e.g. 44100 Hz and 10 ms give 441, stored as 440.
                        onTime = (int) (owner.sampleRate * (params.burstOnMs / 1000));
                        if (0 != onTime % 2) onTime -= onTime % 2;
                        burst = new double[onTime];
                        // Built with no trigger list and playRequest_burstRequest false, so
                        // generateWave never passes the null list to processAndDetect.
                        generateWave(act, 0, burst, 0, onTime, startMode, null, false);
                        dbg.append(" new burst[" + burst.length + "]. period=" + burstPeriod + " diff=" + (burstPeriod - burst.length) + " ");
                    }
                    dbg.append(" rel.pos=" + relativePosition(0, burstPeriod) + "/" + burstPeriod + " ");

                    // Position in the off part of the period: skip to the next period start or to
                    // the span's end, writing nothing because the buffer is already zero. With
                    // period 4800, burst 1200 and position 3000, 1800 samples are skipped.
                    if (!(relativePosition(0, burstPeriod) < burst.length)) { // Anfang Schweigen suchen
                        int restLg = Math.min(effectiveSampleCount, burstPeriod - relativePosition(0, burstPeriod)), nZero = restLg;
                        if (nZero < 0) nZero = 0;
                        this.sampleOffset += nZero;
                        idxSampleRel += nZero;
                        dbg.append("_" + nZero + "_");
                        if (idxSampleRel == effectiveSampleCount) {
                            dbg.append(" ENDE schon in Schweigen vor erstem Burst pos=" + this.sampleOffset + " trigger[" + triggerPositions.size() + "] RETURN");
                            return;
                        }
                    }

                    // Two extra iterations cover a partial burst at each end, e.g. a 4096-sample
                    // span with a 4800 period runs up to 2 bursts.
                    nBursts = effectiveSampleCount / burstPeriod + 2;
                    for (int iBurst = 0; iBurst < nBursts; iBurst++) {
                        int mod = relativePosition(0, burstPeriod);
                        // nur der erste Burst darf mitten im Burst fortgesetzt werden
                        boolean beginnMitteBurst = 0 == iBurst && 0 != mod && mod < burst.length;
                        // A resumed burst copies from offset mod and adds no trigger; a burst
                        // copied from its start adds a trigger at idxSampleRel.
                        int sLen = Math.min(effectiveSampleCount - idxSampleRel, beginnMitteBurst ? burst.length - mod : burst.length);
                        if (sLen < 0) sLen = 0;
                        if (beginnMitteBurst) {
                            System.arraycopy(burst, mod, localSamples, idxSampleRel, sLen);
                        } else {
                            System.arraycopy(burst, 0, localSamples, idxSampleRel, sLen);
                            {
                                triggerPositions.add(new Integer(idxSampleRel));
                                dbg.append("^");
                            }
                        }
                        dbg.append((0 != localSamples[idxSampleRel] ? "!" : "") + (beginnMitteBurst ? "(" + mod + ")~" : "~~~") + sLen + "~");
                        this.sampleOffset += sLen;
                        idxSampleRel += sLen;
                        sLen = Math.min(effectiveSampleCount - idxSampleRel, burstPeriod - burst.length);
                        if (sLen < 0) sLen = 0;
                        this.sampleOffset += sLen;
                        idxSampleRel += sLen;
                        dbg.append("_" + sLen + "_");
                        if (idxSampleRel == effectiveSampleCount) {
                            dbg.append(" ENDE bei iBurst=" + iBurst + " pos=" + this.sampleOffset + " trigger[" + triggerPositions.size() + "] RETURN");
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                FileStorage.logError(act, tag, "45345 _samples.length=" + localSamples.length + " pos0=" + pos0 + " pos=" + this.sampleOffset + " nZro=0 idxSampleRel=" + idxSampleRel + " dbg=" + dbg, e);
            }
        }

        /**
         * Returns the buffer length, not the number of samples written. Types other than sine,
         * square and triangle write nothing here.
         */
        private int generateWave(Activity a, long sampleOffset, double[] localSamples, int sampleAdvance, int effectiveSampleCount, StartMode startMode, Vector<Integer> triggerPositions, boolean playRequest_burstRequest) {
            switch (params.type) {
                case SINUS:
                    int realEffectiveSampleCount = effectiveSampleCount;
                    // Sine counts are rounded down to even, e.g. 1025 becomes 1024; square and
                    // triangle use the count as given.
                    if (0 != realEffectiveSampleCount % 2) realEffectiveSampleCount -= realEffectiveSampleCount % 2;
                    // A positive count goes to processAndDetect only for a play request with
                    // burstNullPhase set, that is, not NaN; a count of 0 or less writes nothing.
                    if (0 >= realEffectiveSampleCount || playRequest_burstRequest && !Double.isNaN(params.burstNullPhase)) {
                        if (0 < realEffectiveSampleCount) sine.processAndDetect(a, sampleOffset, localSamples, sampleAdvance, realEffectiveSampleCount, startMode, triggerPositions, params.burstNullPhase, firstBurst, (int) owner.sampleRate / owner.burstDivisor);
                    } else sine.process(localSamples, sampleAdvance, realEffectiveSampleCount, startMode);
                    break;
                case SQARE:
                    shape.generate(localSamples, sampleAdvance, effectiveSampleCount);
                    break;
                case TRIANGLE:
                    shape.generate(localSamples, sampleAdvance, effectiveSampleCount);
                    break;
                default:
            }
            return localSamples.length;
        }

        /**
         * Only log-sweep channels can report anything other than PLAYING_NOT_FINISHED, namely
         * LOGSWEEP_DONE once the sweep's readPos reaches its length.
         */
        private SignalGenerator.GenerateResult renderSamples(long sampleOffset, int sampleAdvance, int effectiveSampleCount, StartMode startMode, double[] localSamples, Vector<Integer> triggerPositions, int nZeroForLatency, Activity act) {
            GenerateResult result = GenerateResult.PLAYING_NOT_FINISHED;
            switch (params.type) {
                case LOGSWEEP_L_R:
                case LOGSWEEP_MONO:
                    if (null == owner.logSweep) {
                        double durSec = SetupPreferenceActivity.getLogsweepDuration(act);
                        double minHz = SetupPreferenceActivity.getLogsweepStartHz(act);
                        double maxHz = SetupPreferenceActivity.getLogsweepEndHz(act);
                        owner.logSweep = SweepGenerator.getOrCreate(durSec, minHz, maxHz, gain, nZeroForLatency, act);
                    }
                    owner.logSweep.readSamples(act, localSamples);
                    result = owner.logSweep.readPos == owner.logSweep.sweep.length ? GenerateResult.LOGSWEEP_DONE : GenerateResult.PLAYING_NOT_FINISHED;
                    break;
                case SINUS:
                    if (null == sine) sine = new ToneResonator(params.frequency, getSampleRate(), gain);
                    if (sine.getFrequency() != params.frequency) sine.setFrequency(params.frequency);
                    addBursts(act, sampleOffset, sampleAdvance, effectiveSampleCount, startMode, localSamples, triggerPositions);
                    break;
                case SQARE:
                    // Created per wave type; it is rebuilt when the type changes and otherwise only
                    // the frequency follows params.
                    if (null == shape || WaveType.SQARE != shapeType) { shape = new WaveGenerator(WaveType.SQARE, params.frequency, getSampleRate(), gain); shapeType = WaveType.SQARE; }
                    if (shape.frequency != params.frequency) shape.setFrequency(params.frequency);
                    addBursts(act, sampleOffset, sampleAdvance, effectiveSampleCount, startMode, localSamples, triggerPositions);
                    break;
                case TRIANGLE:
                    if (null == shape || WaveType.TRIANGLE != shapeType) { shape = new WaveGenerator(WaveType.TRIANGLE, params.frequency, getSampleRate(), gain); shapeType = WaveType.TRIANGLE; }
                    if (shape.frequency != params.frequency) shape.setFrequency(params.frequency);
                    addBursts(act, sampleOffset, sampleAdvance, effectiveSampleCount, startMode, localSamples, triggerPositions);
                    break;
                case SOUNDTRACK_DELAY:
                    // soundtrack is set only by setWaves, for channels whose setting there is
                    // SOUNDTRACK_DELAY.
                    soundtrack.fill(act, localSamples, sampleAdvance, owner.sampleRate, params);
                    break;
                default:
            }
            return result;
        }

        /**
         * The long difference is cast to int before %, so with pos0 at 0 this is the field
         * sampleOffset modulo period, e.g. 10000 % 4800 = 400.
         */
        private int relativePosition(long pos0, int period) {
            return (int) (sampleOffset - pos0) % period;
        }
    }

}
