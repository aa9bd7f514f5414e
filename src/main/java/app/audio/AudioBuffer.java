/*
 * Keeps a rolling window of recent 16-bit audio samples, either mono or interleaved left/right, as
 * a list of copied chunks, each tagged with its absolute start offset in the stream. append adds a
 * chunk, optionally finds level crossings in it, and drops the oldest chunks while the remaining
 * ones still hold more than capacity samples. feedProcessors slides fixed-length windows over the
 * newest data into one or two SpectrumAnalyzer instances built by configure, advancing the shared
 * readPos. getAll, getSample and findCrossing read back by absolute offset. append,
 * feedProcessors, getSample and findCrossing hold the object lock for their whole run, while
 * getAll takes it only around its checks and its copy.
 */
package app.audio;

import android.content.Context;

import app.audio2.SpectrumAnalyzer;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.util.Vector;

import dsp.FirKernel;

public class AudioBuffer {
    private static final String tag="a";
    public static enum SignalSource {TS_MIC, TS_FUNCTIONGEN};

    /**
     * Used only in the delay formula of feedProcessors.
     */
    public static int sampleBytes = 2;
    /**
     * Fraction of Short.MAX_VALUE used as the crossing level; for example, 0.5 gives a level of
     * 16383.5 in detectCrossings.
     */
    public static double threshold;
    public static SlopeDirection slope;
    /**
     * When false, detectCrossings leaves crossings null, so findCrossing skips those chunks.
     */
    public static boolean zeroCrossEnabled;
    public static SignalSource source = SignalSource.TS_MIC;
    /**
     * Counted in raw shorts, so in stereo mode both channels count toward it.
     */
    public int capacity;

    public enum SlopeDirection {SLOPE_UP, SLOPE_DOWN};
    // SHORT_MONO means there is only one (audio-) channel
    // SHORT_L_R_L_R means there are 2 (audio-) channels: left and right.
    public static enum ChannelMode {SHORT_MONO, SHORT_L_R_L_R, SHORT_L};
    /**
     * configure creates rightProcessor only in SHORT_L_R_L_R mode.
     */
    public SpectrumAnalyzer leftProcessor, rightProcessor;

    Context context;
    /**
     * Chunks are kept in ascending start order with no gaps, because each new chunk starts where
     * the previous one ended.
     */
    Vector<BufferChunk> chunks = new Vector<BufferChunk>();
    /**
     * Caches the chunk of the last lookup, so sequential reads skip the linear search.
     */
    BufferChunk lastChunk = null;

    int sumBufferSize = 0; //sum of samples.length of all chunks
    public class BufferChunk {
        short [] samples;
        /**
         * Absolute raw-sample offset of samples[0] within everything appended so far.
         */
        long start;
        Vector<Integer> crossings = null; //offsets of threshold crossings within samples

        BufferChunk(short []s, int chunk_id, long start) {
            samples = s;
            this.start = start;
        }
        /**
         * Scans one channel of this chunk for passages through threshold in the static slope
         * direction and fills crossings with chunk-relative offsets.
         */
        public void detectCrossings() {
            if (!zeroCrossEnabled)
                return;

            int first = 0;
            int step = (mode == ChannelMode.SHORT_L_R_L_R) ? 2 : 1;
            // Reads the static channel, not a parameter; the right channel sits at odd offsets in
            // interleaved data.
            if (mode == ChannelMode.SHORT_L_R_L_R && channel == 'R') {
                first = 1;
            } else {
            }

            short [] s = samples;
            double fThreshold = Short.MAX_VALUE * threshold;
            crossings = new Vector<>();
            if (slope == SlopeDirection.SLOPE_UP) {
                // Starting at first + step makes i - step the channel's first sample in this
                // chunk, so every pair compares neighbours of the same channel.
                for (int i = first + step; i < s.length; i += step) {
                    if (s[i - step] <= fThreshold) {
                        if (s[i] > fThreshold) {
                            // Records the last sample at or beyond the threshold, relative to this
                            // chunk. The skip plus the loop increment means the next pair tested
                            // starts 1000 raw samples plus one step later.
                            crossings.add(i - step);
                            i += 1000; //Skip over the next crossings
                        }
                    }
                }
            } else { //slope down
                for (int i = first + step; i < s.length; i += step) {
                    if (s[i - step] >= fThreshold) {
                        if (s[i] < fThreshold) {
                            crossings.add(i - step);
                            i += 1000; //Skip over the next crossings
                        }
                    }
                }
            }

        }
    }
    int nextChunkId = 0;
    /**
     * Never reduced by eviction, so chunk starts and readPos stay comparable to it.
     */
    private long totalSamples = 0; // total samples appended so far

    //mode determines if the buffer is mono, or alternating left and right samples
    public ChannelMode mode;

    public AudioBuffer(Context context, int capacity, ChannelMode mode) {
        this.context = context;
        this.capacity = capacity;
        this.mode = mode;
        // mode is assigned first because configure decides by mode whether to build one or two
        // processors.
        configure(context, 2048, FirKernel.WindowType.BLACKMAN, 2, 2048);
    }
    /**
     * Returns the raw sample at an absolute offset, trying lastChunk before searching all chunks.
     */
    private short _indexOfArray(long offset) {
        if (lastChunk != null && lastChunk.start <= offset &&
                lastChunk.start + lastChunk.samples.length > offset) {
            return lastChunk.samples[(int) (offset - lastChunk.start)];
        }

        for (BufferChunk c : chunks) {
            if (c.start <= offset
                    && c.start + c.samples.length > offset) {
                lastChunk = c;
                return (c.samples[(int) (offset - c.start)]);
            }
        }
        // Reached when the offset was already evicted or has not been appended yet.
        throw new IndexOutOfBoundsException("43663 _indexOfArray=" + offset + " lTotal=" + totalSamples + " c.size=" + chunks.size());
    }

    /**
     * Absolute raw-sample offset where the next analysis window starts.
     */
    public long readPos = 0;
    /**
     * Copies buf so the caller may reuse its array. Crossings passed in must be offsets relative
     * to this chunk. A changed channel layout makes the processors anew for it.
     */
    public synchronized void append(short[] buf, Vector<Integer> _crossings, ChannelMode bufferContentDescription) {
        if(bufferContentDescription != mode) {
            FileStorage.logError(context, tag, "46415 warnung: bufferContentDescription von " + mode + " nach " + bufferContentDescription, null);
            mode = bufferContentDescription;
            // Keeps the current FFT length, history length and stride, and only rebuilds the
            // processors for the new layout.
            configure(context, leftProcessor.fftLength, FirKernel.WindowType.BLACKMAN, leftProcessor.historyLength, stride);
        }

        short [] buf2 = new short[buf.length];
        System.arraycopy(buf, 0, buf2, 0, buf.length);
        // The start is taken before totalSamples grows, so it equals the offset right after the
        // previous chunk.
        BufferChunk newChunk = new BufferChunk(buf2, nextChunkId++, totalSamples);
        chunks.add(newChunk);
        totalSamples += buf.length;
        sumBufferSize += buf.length;
        if(_crossings == null)
            newChunk.detectCrossings();
        else
            newChunk.crossings = _crossings;
        //Free old chunks if capacity exceeded
        while (chunks.size() >= 2 && sumBufferSize - chunks.get(0).samples.length > capacity) {
            sumBufferSize -= chunks.get(0).samples.length;
            chunks.remove(0);
        }
    }
    /**
     * Returns true if at least one window was passed to the processors during this call.
     */
    public synchronized boolean feedProcessors() {
        boolean did_something = false;
        long step;
        if (mode == ChannelMode.SHORT_L_R_L_R)
            step = 2;
        else
            step = 1;
        // With the constructor settings (fftLength 2048, history 2, stride 2048, sampleBytes 2),
        // this is 2048 + 3 * 2048 = 8192 in mono and 16384 in stereo.
        long delay = (leftProcessor.fftLength + (leftProcessor.historyLength + sampleBytes-1) * stride) * step;
        // Jumps forward when far behind, so old data is skipped instead of queued, and reads stay
        // within recent chunks.
        readPos = Math.max(readPos, totalSamples - delay);
        if (mode == ChannelMode.SHORT_MONO) {
            while (readPos < totalSamples - leftProcessor.fftLength) {
                short[] sIn = new short[leftProcessor.fftLength];
                for (int i = 0; i < leftProcessor.fftLength; i++)
                    sIn[i] = _indexOfArray(readPos + i);
                leftProcessor.addSamples(sIn);
                // Advances by stride frames, so a stride equal to fftLength makes the windows
                // touch without overlapping.
                readPos += stride * step;
                did_something = true;
            }
        } else {
            while (readPos < totalSamples - leftProcessor.fftLength * step) {
                short[] sIn = new short[leftProcessor.fftLength];
                for (int i = 0; i < leftProcessor.fftLength; i++)
                    sIn[i] = _indexOfArray(readPos + i * 2);
                leftProcessor.addSamples(sIn);

                sIn = new short[leftProcessor.fftLength];
                for (int i = 0; i < leftProcessor.fftLength; i++)
                    sIn[i] = _indexOfArray(readPos + i * 2 + 1);
                rightProcessor.addSamples(sIn);

                readPos += stride * step;
                did_something = true;
            }
        }
        return did_something;
    }
    /**
     * Waits up to about one second for data without holding the lock, so append can keep adding.
     * The len argument only governs that wait: the result covers everything from _begin to the
     * newest sample. Returns null after logging if anything throws.
     */
    public double[] getAll(Context context, long _begin, long len, StringBuilder _dbgRec) {
        _dbgRec.append(" {getAll(_begin=" + _begin + "):"
            + " lTotal=" + totalSamples
            + " sumBufferContentSz=" + sumBufferSize);
        int iCheck = 0;
        try {
            // wait up to 10 times 100 ms until enough samples have arrived
            for (int iWait = 0; iWait < 10; iWait++) {
                iCheck = 0;
                synchronized (this) {
                    if (totalSamples >= _begin + len)
                        break;
                }
                _dbgRec.append(" wait.. =" + (totalSamples - _begin) + " of " + len + " | ");
                DeviceDiagnostics.sleepQuietly(100);
            }
            iCheck = 0;
            synchronized (this) {
                double[] result = null;
                int res_pos = 0;
                // For example, totalSamples 10001 and _begin 5000 give 5001, which is rounded down
                // to 5000.
                len = (int) ((totalSamples - _begin) / 2) * 2; //len must be even
                // Happens when _begin lies before the oldest retained chunk; the result is then
                // cut to the amount of buffered data.
                if (len > sumBufferSize) {
                    FileStorage.logError(context, tag, "34635 getAll: sumBufferContentSz=" + sumBufferSize + " < len(=" + len + "), lTotal(=" + totalSamples + ") - _begin(=" + _begin + ") = " + (totalSamples - _begin) + "\n _dbgRec=" + _dbgRec, null);
                    len = sumBufferSize * 2 / 2;
                }
                result = new double[(int) len];
                if (mode == ChannelMode.SHORT_L_R_L_R) {
                    int iMax = 0;
                    // The result holds all left samples in its first half and all right samples in
                    // its second half.
                    int iRightOffset = (int) len / 2;
                    for (BufferChunk c : chunks) {
                        // Skips chunks that end before _begin; the inner check then drops the
                        // leading samples of the chunk that straddles it.
                        if (c.start + c.samples.length < _begin) //if _begin==2100, and chunk c.start=2000, c.end=2050
                            continue;
                        for (int i = 0; i < c.samples.length; i += 2) {
                            if (c.start + i < _begin)
                                continue;

                            if (res_pos == len)
                                break;

                            short s1 = c.samples[i + 0];
                            short s2 = c.samples[i + 1];
                            iCheck += 2;
                            iMax = Math.max(iMax, Math.max(Math.abs(s1), Math.abs(s2)));
                            result[res_pos] = s1;
                            result[res_pos + iRightOffset] = s2;
                            res_pos++;
                        }
                    }

                    if (iCheck != len) {
                        FileStorage.logError(context, tag, "45642 iCheck=" + iCheck + " sumBufferContentSz=" + sumBufferSize + " len=" + len, null);
                    }

                    {
                        // Scales by the largest magnitude across both channels, so a peak of 16384
                        // becomes 1.0; the max with 1 avoids division by zero on silence.
                        double fMultFactor = 1.0 / Math.max(iMax, 1);
                        for (int i = 0; i < len; i++)
                            result[i] *= fMultFactor;
                    }
                } else if (mode == ChannelMode.SHORT_MONO) {
                    int iMax = 0;
                    for (BufferChunk c : chunks) {
                        if (c.start + c.samples.length < _begin) //if _begin==2100, and chunk c.start=2000, c.end=2050
                            continue;

                        for (int i = 0; i < c.samples.length; i++) {
                            if (c.start + i < _begin)
                                continue;

                            if (res_pos == len)
                                break;

                            short s1 = c.samples[i];
                            iCheck++;
                            iMax = Math.max(iMax, Math.abs(s1));
                            result[res_pos] = s1;
                            res_pos++;
                        }
                    }

                    if (iCheck != len) {
                        FileStorage.logError(context, tag, "45642 iCheck=" + iCheck + " sumBufferContentSz=" + sumBufferSize + " len=" + len, null);
                    }

                    {
                        double fMultFactor = 1.0 / Math.max(iMax, 1);
                        for (int i = 0; i < len; i++)
                            result[i] *= fMultFactor;
                    }
                } else {
                    // For any other mode nothing is copied, so the returned array stays all zero.
                    FileStorage.logError(context, tag, "35375"
                                    + " bufferContentDescription=" + mode
                                    + "AudioRecordMgr.channelConfig=" + AudioRecordMgr.channelConfig,
                            null);
                    int iMax = 0;

                    if (iCheck != len) {
                        FileStorage.logError(context, tag, "45642 iCheck=" + iCheck + " sumBufferContentSz=" + sumBufferSize + " len=" + len, null);
                    }

                    {
                        double fMultFactor = 1.0 / Math.max(iMax, 1);
                        for (int i = 0; i < len; i++)
                            result[i] *= fMultFactor;
                    }
                }
                _dbgRec.append("} ");
                return result;
            }
        } catch (Exception e) {
            String strStatus = "NULL";
            // Guarded on its own so that a failure while reading the status still lets the main
            // error be logged.
            try {
                if (AudioRecordMgr.recordingThread != null) {
                    strStatus = " status=" + AudioRecordMgr.recordingThread.status + " isRunning=" + AudioRecordMgr.recordingThread.running + " mode=" + AudioRecordMgr.recordingThread.state;
                }
            } catch (Exception eStatus) {
                strStatus = eStatus.getMessage();
            }
            FileStorage.logError(context, tag, "45643 iCheck=" + iCheck + " this.sumBufferContentSz=" + sumBufferSize + " lTotal=" + totalSamples + " _begin=" + _begin + " Looper:" + strStatus, e);
            return null;
        }
    }

    /**
     * Searches from the newest crossing backwards and returns the first one lying at least _prev
     * raw samples before the end, converted to a frame index.
     */
    public synchronized long findCrossing(int _prev) {
        for (int ci = chunks.size()-1; ci >= 0; ci--) {
            BufferChunk chunk = chunks.get(ci);
            if (chunk.crossings == null)
                continue;
            for (int ixCrossing = chunk.crossings.size()-1; ixCrossing >= 0; ixCrossing--) {
                int relativeOffset = chunk.crossings.get(ixCrossing);

                // For example, with totalSamples 50000 and _prev 4096 the limit is 45904: a
                // crossing at 46000 is skipped, and one at 44500 is returned, as 22250 in stereo
                // mode.
                if (totalSamples - _prev >= chunk.start + relativeOffset) {
                    long offsetAbsolute = chunk.start + relativeOffset;
                    long fRatio;
                    if (mode == ChannelMode.SHORT_L_R_L_R)
                        fRatio = offsetAbsolute / 2;
                    else
                        fRatio = offsetAbsolute;

                    return fRatio;
                }
            }
        }

        return notFound;
    }
    /**
     * Returned by findCrossing when no chunk holds a crossing that qualifies.
     */
    public static int notFound = -1;

    /**
     * Length in frames: in stereo mode each frame is one left and one right sample.
     */
    public long getLength() {
        if(mode == ChannelMode.SHORT_L_R_L_R)
            return totalSamples / 2;
        else
            return totalSamples;
    }

    /**
     * Shared by all instances and read by detectCrossings; getSample's own channel parameter hides
     * it.
     */
    public static char channel = 'L';
    /**return sample at frame position offset of the given channel, or 0 if out of range*/
    public synchronized Number getSample(Context context, long offset, char channel, String _rec) {
        // Converts a frame index into a raw interleaved offset, for example frame 10 on 'R'
        // becomes 21.
        if(mode == ChannelMode.SHORT_L_R_L_R) {
            offset *= 2;
            if(channel == 'R')
                offset++;
        }
        if(offset < totalSamples) {
            if (lastChunk != null && lastChunk.start <= offset &&
                    lastChunk.start + lastChunk.samples.length > offset) {
                return lastChunk.samples[(int) (offset - lastChunk.start)];
            }
            for (BufferChunk c : chunks) {
                if (c.start <= offset
                        && c.start + c.samples.length > offset) {
                    lastChunk = c;
                    return c.samples[(int) (offset - c.start)];
                }
            }
        }
        // Also returned for offsets that are negative or that belong to evicted chunks.
        return 0;
    }
    /**
     * Replaces the processors, discarding any state they held, and sets the hop size that
     * feedProcessors uses.
     */
    public synchronized void configure(Context context, int fftLength, FirKernel.WindowType windowType, int historyLength, int stride) {
        this.stride = stride;
        int sampleRate = SetupPreferenceActivity.getSampleRate(context);
        if(mode == ChannelMode.SHORT_L_R_L_R) {
            leftProcessor = new SpectrumAnalyzer(fftLength, sampleRate, windowType, historyLength);
            rightProcessor = new SpectrumAnalyzer(fftLength, sampleRate, windowType, historyLength);
        }
        else {
            // In the other modes rightProcessor keeps whatever value it had before.
            leftProcessor = new SpectrumAnalyzer(fftLength, sampleRate, windowType, historyLength);
        }
    }
    /**
     * Hop between successive analysis windows, in frames.
     */
    public int stride;
}
