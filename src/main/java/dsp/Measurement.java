package dsp;

import android.app.Activity;
import android.content.Context;

import app.core.FileStorage;
import app.core.WavWriter;
import app.core.XmlEntry;
import spectrum.SpectrumEvents;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * One sweep measurement of one channel: the recorded microphone sweep, its impulse response and
 * the curves derived from it, stored in the folder measurements/&lt;path&gt; as all.xml and mic.wav.
 */
public class Measurement implements Serializable {
    private static final String TAG = "m";
    /** marks an index that is not known yet */
    static final int UNSET = 1073741823;
    private static final String XML_FILE = "all.xml", WAV_FILE = "mic.wav";

    public String path, uid, name, label, memo, description, deviceInfo, resultText;
    public String color, primaryColor, secondaryColor;
    public int dashLength;
    public char channel;
    public boolean shown = true, active = true, needsReload, clearMic;
    public Date date;
    public RoomConfig roomConfig;
    public int sampleRate;
    public double durationSec, startFreq, endFreq, bandwidth, delayOffset;
    public int totalOffset, lastOnset, peakIndex = UNSET, zeroIndex = UNSET, cachedIndex;
    public transient double[] recordedSamples, micInput, invSweep;
    public transient Signal micSpectrum, impulseResponse;
    /** octave band filter sets for T60 */
    public transient CurveGroup curves;
    public transient FftUpdate waterfallData, fftUpdate;

    private transient Context ctx;
    private transient Signal irSpectrum;
    private transient HashMap<Integer, double[][]> curveCache;
    private transient double[] power, phase;
    private transient ImpulseResponse.FilterSet unfiltered;
    private transient HashMap<Integer, WindowedSpectrum> timeCache;
    private transient HashMap<Integer, Double> timeAvg;
    private transient CurveGroup response;
    private transient CurveChangeListener curveListener;
    private transient Activity listenerActivity;

    /** the pseudo-measurement of a series folder */
    public Measurement(String folderName) {
        path = uid = name = folderName;
        date = new Date();
        roomConfig = new RoomConfig((Activity) null);
    }

    /** a measurement found on disk: metadata now, the recording when a curve is needed */
    public Measurement(String path, Context c) {
        this(path);
        ctx = c;
        readXml(c);
    }

    /** a new measurement of channel ch with a sweep of durationSec seconds from startHz to endHz */
    public Measurement(String path, char ch, String color, double durationSec, double startHz, double endHz, int sampleRate) {
        this(path);
        name = new File(path).getName();
        this.color = primaryColor = secondaryColor = color;
        this.durationSec = durationSec;
        startFreq = startHz;
        endFreq = bandwidth = endHz;
        this.sampleRate = sampleRate;
        uid = date.getTime() + "_" + name;
        channel = ch;
        curves = new CurveGroup(this);
    }

    public static Measurement load(String path, Activity a) {
        return new Measurement(path, a);
    }

    /** rereads all.xml and mic.wav and recomputes the impulse response */
    public void load(Context c, String caller, LoadMode mode) {
        ctx = c;
        readXml(c);
        recordedSamples = null;
        irSpectrum = null;
        clearCaches();
        ensureSignal(c);
        needsReload = false;
        FileStorage.logDebug(c, TAG, "load " + path + " from " + caller + " " + mode);
    }

    public static int fftSize(int n) {
        int size = 1;
        while (size < n) size <<= 1;
        return size;
    }

    // ---------------------------------------------------------------- acquisition

    /** the sweep generator for this measurement's sweep; the shared one when it matches */
    private SweepGenerator sweepGenerator(Context c) {
        SweepGenerator g = SweepGenerator.getInstance();
        if (g != null && g.durationSec == durationSec && g.startHz == startFreq && g.endHz == endFreq && g.sampleRate == sampleRate)
            return g;
        return SweepGenerator.getOrCreate(durationSec, startFreq, endFreq, 1.0, sampleRate, c);
    }

    /**
     * Finds this channel's sweep in the recording, which holds at most deltaPlaySamples samples per
     * channel, and copies it with 100 ms before and up to 0.5 s after it into recordedSamples.
     */
    public CopyResult extractSweep(double[] micData, Activity a, int deltaPlaySamples) {
        CopyResult r = new CopyResult();
        int chLen = Math.min(micData == null ? 0 : micData.length, deltaPlaySamples);
        int n = (int) (durationSec * sampleRate);
        r.log.append("extractSweep len=").append(chLen).append(" sweep=").append(n);
        double max = 0;
        for (int i = 0; i < chLen; i++) max = Math.max(max, Math.abs(micData[i]));
        int onset = 0;
        while (onset < chLen && Math.abs(micData[onset]) < 0.1 * max) onset++;
        int end = Math.min(chLen, onset + n);
        double inside = 0, outside = 0;
        for (int i = 0; i < chLen; i++) {
            if (i >= onset && i < end) inside += micData[i] * micData[i];
            else outside += micData[i] * micData[i];
        }
        int outLen = chLen - (end - onset);
        r.log.append(" max=").append(max).append(" onset=").append(onset);
        // A sweep stands out by level: no signal at all, or as much power outside the supposed
        // sweep as inside it, means that no sweep was recorded.
        if (max < 1e-4 || outLen > n / 10 && inside / (end - onset) < 10 * outside / outLen) {
            r.status = CopyResult.ERROR;
            r.message = "No sweep found in the recording (level " + String.format(Locale.ENGLISH, "%.1f", 20 * Math.log10(Math.max(max, 1e-10))) + " dB)";
            return r;
        }
        if (chLen - onset < n / 2) {
            r.status = CopyResult.ERROR;
            r.message = "Recording ends before the sweep";
            return r;
        }
        r.copyStart = Math.max(0, onset - sampleRate / 10);
        r.copyLength = Math.min(chLen, onset + n + sampleRate / 2) - r.copyStart;
        recordedSamples = new double[r.copyLength];
        System.arraycopy(micData, r.copyStart, recordedSamples, 0, r.copyLength);
        // micData comes normalised to a maximum of 1, so its level tells nothing about clipping
        if (onset + n > chLen) {
            r.status = CopyResult.WARNING;
            r.message = "Sweep cut off at the end of the recording";
        }
        r.log.append(" copyStart=").append(r.copyStart).append(" copyLength=").append(r.copyLength);
        return r;
    }

    /** test mode: the generator sweep through a first order low pass at 1 kHz as the recording */
    public CopyResult computeLowpassResponse(Activity a, int deltaPlaySamples, int ch) {
        double[] sweep = sweepGenerator(a).sweep;
        recordedSamples = new double[sweep.length];
        double k = 1 - Math.exp(-2 * Math.PI * 1000.0 / sampleRate), y = 0;
        for (int i = 0; i < sweep.length; i++) recordedSamples[i] = y += k * (sweep[i] - y);
        CopyResult r = new CopyResult();
        r.copyLength = sweep.length;
        r.log.append("lowpass response len=").append(sweep.length);
        return r;
    }

    /**
     * Computes the impulse response from recordedSamples and returns the position in
     * recordedSamples where the sweep starts, i.e. the delay of the impulse maximum.
     */
    public long findImpulseMaxPos(Activity a) {
        ctx = a;
        int invLength = sweepGenerator(a).invSweep.length;
        computeImpulseResponse(a);
        // The inverse sweep is the reversed sweep, so the maximum lies its length after the start.
        return irSpectrum == null ? -1 : peakIndex - invLength;
    }

    /** the impulse response of recordedSamples; t=0 at its onset unless set before */
    private void computeImpulseResponse(Context c) {
        micInput = recordedSamples;
        invSweep = sweepGenerator(c).invSweep;
        irSpectrum = ImpulseResponse.computeImpulseResponse(this, sampleRate, c);
        clearCaches();
        if (zeroIndex == UNSET) zeroIndex = peakIndex;
    }

    /** fills a synthetic recording (direct sound after 100 samples, one reflection) */
    public void simulate(Activity a) {
        double[] sweep = sweepGenerator(a).sweep;
        recordedSamples = new double[sweep.length + sampleRate / 2];
        int reflection = sampleRate / 200;
        for (int i = 0; i < sweep.length; i++) {
            recordedSamples[i + 100] += 0.5 * sweep[i];
            recordedSamples[i + 100 + reflection] += 0.2 * sweep[i];
        }
        findImpulseMaxPos(a);
    }

    /** loads the recording and computes the impulse response when they are not in memory */
    private Signal ensureSignal(Context c) {
        if (irSpectrum == null && path != null) {
            if (recordedSamples == null)
                recordedSamples = WavWriter.readMeasurementDoubles(c, path, WAV_FILE, null, new XmlEntry("error", ""));
            if (recordedSamples != null && sampleRate > 0 && durationSec > 0) computeImpulseResponse(c);
        }
        return irSpectrum;
    }

    private void clearCaches() {
        curveCache = new HashMap<>();
        power = phase = null;
        unfiltered = null;
        timeCache = new HashMap<>();
        timeAvg = new HashMap<>();
        cachedIndex = 0;
    }

    // ---------------------------------------------------------------- persistence

    /** writes all.xml and, while the recording is in memory, mic.wav; returns null or an error text */
    public String save(Activity a) {
        String error = FileStorage.ensureMeasurementDir(a, path, "save");
        if (error == null) error = writeXml(a);
        if (error == null && recordedSamples != null
                && !WavWriter.writeMonoFileDouble(sampleRate, path, WAV_FILE, a, recordedSamples, WavWriter.NormalizeMode.IF_GT_1))
            error = path + ": " + WAV_FILE + " not written";
        return error;
    }

    public void persist(Activity a) {
        writeXml(a);
    }

    public void saveVisibility(Activity a) {
        writeXml(a);
    }

    public void saveRoomPosition(Activity a) {
        writeXml(a);
    }

    public void deleteFiles(Activity a) {
        FileStorage.deleteDirectory(a, path);
    }

    private static void put(Vector<XmlEntry> v, String key, Object value) {
        if (value != null) v.add(new XmlEntry(key, String.valueOf(value)));
    }

    private String writeXml(Context c) {
        Vector<XmlEntry> v = new Vector<>();
        put(v, "uid", uid);
        put(v, "date", date.getTime());
        put(v, "channel", channel);
        put(v, "color", color);
        put(v, "primary_color", primaryColor);
        put(v, "secondary_color", secondaryColor);
        put(v, "dash_length", dashLength);
        put(v, "label", label);
        put(v, "CDATA_memo", memo);
        put(v, "CDATA_description", description);
        put(v, "CDATA_device_info", deviceInfo);
        put(v, "shown", shown);
        put(v, "active", active);
        put(v, "sample_rate", sampleRate);
        put(v, "sweep_duration", durationSec);
        put(v, "sweep_start_hz", startFreq);
        put(v, "sweep_end_hz", endFreq);
        put(v, "zero_index", zeroIndex);
        put(v, "peak_index", peakIndex);
        put(v, "total_offset", totalOffset);
        put(v, "last_onset", lastOnset);
        if (roomConfig != null) roomConfig.writeXml(v, 1);
        return FileStorage.writeMeasurementXmlFile(c, path, XML_FILE, "measurement", v);
    }

    private void readXml(Context c) {
        Vector<XmlEntry> v = new Vector<>();
        FileStorage.readMeasurementXmlFile(c, path, XML_FILE, v, false);
        Vector<XmlEntry> roomBlock = null;
        for (XmlEntry e : v) {
            if (roomBlock != null) {
                roomBlock.add(e);
                if ("END_TAG".equals(e.key) && "room".equals(e.value)) {
                    roomConfig = new RoomConfig((Activity) null);
                    roomConfig.parseRoomXml(c, roomBlock);
                    roomBlock = null;
                }
                continue;
            }
            String s = e.value;
            switch (e.key) {
                case "START_TAG": if ("room".equals(s)) { roomBlock = new Vector<>(); roomBlock.add(e); } break;
                case "uid": uid = s; break;
                case "date": date = new Date(Long.parseLong(s)); break;
                case "channel": channel = s.charAt(0); break;
                case "color": color = s; break;
                case "primary_color": primaryColor = s; break;
                case "secondary_color": secondaryColor = s; break;
                case "dash_length": dashLength = Integer.parseInt(s); break;
                case "label": label = s; break;
                case "memo": memo = s; break;
                case "description": description = s; break;
                case "device_info": deviceInfo = s; break;
                case "shown": shown = Boolean.parseBoolean(s); break;
                case "active": active = Boolean.parseBoolean(s); break;
                case "sample_rate": sampleRate = Integer.parseInt(s); break;
                case "sweep_duration": durationSec = Double.parseDouble(s); break;
                case "sweep_start_hz": startFreq = Double.parseDouble(s); break;
                case "sweep_end_hz": endFreq = bandwidth = Double.parseDouble(s); break;
                case "zero_index": zeroIndex = Integer.parseInt(s); break;
                case "peak_index": peakIndex = Integer.parseInt(s); break;
                case "total_offset": totalOffset = Integer.parseInt(s); break;
                case "last_onset": lastOnset = Integer.parseInt(s); break;
                default: break;
            }
        }
        name = new File(path).getName();
        if (curves == null) curves = new CurveGroup(this);
    }

    // ---------------------------------------------------------------- frequency response

    /**
     * power per FFT bin of the impulse response up to the Nyquist frequency, and the unwrapped
     * phase with t=0 (zeroIndex) as time origin
     */
    private double[] power() {
        if (power == null) {
            Signal s = irFilterSpectrum(ctx);
            if (s == null) return new double[0];
            int nb = s.samples.length / 4;
            double[] p = new double[nb], ph = new double[nb];
            double offset = 0, last = 0, t0 = zeroIndex - peakIndex + sampleRate / 100;
            for (int k = 0; k < nb; k++) {
                double re = s.samples[2 * k], im = s.samples[2 * k + 1];
                p[k] = re * re + im * im;
                // Dft's forward transform has the positive exponent, so -im gives the usual phase
                double raw = Math.atan2(-im, re) + Math.PI * k * t0 / nb;
                if (k > 0) offset -= 2 * Math.PI * Math.round((raw + offset - last) / (2 * Math.PI));
                ph[k] = last = raw + offset;
            }
            phase = ph;
            power = p;
        }
        return power;
    }

    private double binHz() {
        return sampleRate / (double) (2 * power().length);
    }

    /** mean power of the bins within 1/fraction octave around hz (0: the nearest bin) */
    private double bandPower(double[] cum, double hz, double fraction) {
        double df = binHz();
        int n = cum.length - 1;
        int lo = Math.max(0, (int) Math.ceil(fraction > 0 ? hz * Math.pow(2, -0.5 / fraction) / df : hz / df - 0.5));
        int hi = Math.min(n - 1, (int) Math.floor(fraction > 0 ? hz * Math.pow(2, 0.5 / fraction) / df : hz / df + 0.5));
        if (hi < lo) lo = hi = Math.min(n - 1, (int) Math.round(hz / df));
        return (cum[hi + 1] - cum[lo]) / (hi - lo + 1);
    }

    /**
     * Curve of a trace: 1 raw bins, 2/4 1/24 octave on FreqTable, 5/51 1/8 octave, 6 1/3 octave,
     * 7 one octave, 8 1/3 octave on the bin grid, 9 one octave on the FreqTable grid.
     * Returns {frequencies, levels in dB}.
     */
    private double[][] curve(int trace) {
        if (cachedIndex == -1 || curveCache == null) clearCaches();
        double[][] c = curveCache.get(trace);
        if (c != null) return c;
        double[] p = power();
        double[] cum = new double[p.length + 1];
        for (int k = 0; k < p.length; k++) cum[k + 1] = cum[k] + p[k];
        double fraction = trace == 5 || trace == 51 ? 8 : trace == 6 || trace == 8 ? 3 : trace == 7 || trace == 9 ? 1 : trace == 1 ? 0 : 24;
        int step = trace == 5 || trace == 51 ? 3 : trace == 6 ? 8 : trace == 7 ? 24 : 1;
        boolean bins = trace == 1 || trace == 8;
        int n = 0;
        while (p.length > 0 && (bins ? n + 1 < p.length : n * step < FreqTable.table.length && FreqTable.table[n * step] < sampleRate / 2.0)) n++;
        c = new double[2][n];
        for (int i = 0; i < n; i++) {
            c[0][i] = bins ? (i + 1) * binHz() : FreqTable.table[i * step];
            c[1][i] = 10 * Math.log10(Math.max(bandPower(cum, c[0][i], fraction), 1e-30));
        }
        curveCache.put(trace, c);
        return c;
    }

    public int getLength(Activity a, int trace) {
        if (a != null) ctx = a;
        return curve(trace)[0].length;
    }

    public int pointCount(Activity a, int trace) { return getLength(a, trace); }
    public int sampleCount(Activity a, int trace) { return getLength(a, trace); }
    public int getFrLength(Activity a, int trace) { return getLength(a, trace); }

    /** the number of points, at most limit (0: no limit) */
    public int countUpTo(Activity a, int trace, int limit) {
        int n = getLength(a, trace);
        return limit > 0 ? Math.min(n, limit) : n;
    }

    public double getFreq(int i, int trace) { return curve(trace)[0][i]; }
    public double freqAt(int i, int trace) { return getFreq(i, trace); }
    public double frequencyAt(int i, int trace) { return getFreq(i, trace); }
    public double xAt(int i, int trace) { return getFreq(i, trace); }
    public double getFrFrequency(int i, int trace) { return getFreq(i, trace); }

    public double getValue(int i, int trace) { return curve(trace)[1][i]; }
    public double levelAt(int i, int trace) { return getValue(i, trace); }
    public double yAt(int i, int trace) { return getValue(i, trace); }
    public double getLevel(int i, int trace) { return getValue(i, trace); }
    public double getFrValue(int i, int trace) { return getValue(i, trace); }

    /** index of the first point at or above hz, the last point if there is none */
    public int indexAt(Activity a, double hz, int trace) {
        double[] f = curve(trace)[0];
        int i = java.util.Arrays.binarySearch(f, hz);
        return Math.max(0, Math.min(f.length - 1, i >= 0 ? i : -i - 1));
    }

    public int indexOfFrequency(Activity a, double hz, int trace) { return indexAt(a, hz, trace); }

    public Object getCurve(Activity a, int trace) {
        if (a != null) ctx = a;
        return curve(trace);
    }

    // ---------------------------------------------------------------- phase

    /** number of phase points (mode -1: none) on the 1/24 octave grid */
    public int getIrLength(Activity a, int mode, double smoothing) {
        return mode < 0 ? 0 : getLength(a, 2);
    }

    public double getIrTime(int i, int mode) { return getFreq(i, 2); }

    /**
     * Phase at grid point i: mode 0 raw phase (±π), 1 unwrapped phase, 2 and 4 group delay in ms,
     * 3 phase delay in ms. NaN where the level is 40 dB below the maximum.
     */
    public double getIrValue(Activity a, int i, int mode) {
        if (a != null) ctx = a;
        double[][] c = curve(2);
        double max = -Double.MAX_VALUE;
        for (double l : c[1]) max = Math.max(max, l);
        if (c[1][i] < max - 40) return Double.NaN;
        double hz = c[0][i], df = binHz();
        int n = phase.length;
        int k = Math.min(n - 1, (int) Math.round(hz / df));
        switch (mode) {
            case 0: return Math.atan2(Math.sin(phase[k]), Math.cos(phase[k]));
            case 1: return phase[k];
            case 3: return -phase[k] / (2 * Math.PI * hz) * 1000;
            default:
                int lo = Math.max(0, (int) (hz * Math.pow(2, -1 / 48.0) / df));
                int hi = Math.min(n - 1, Math.max(lo + 1, (int) (hz * Math.pow(2, 1 / 48.0) / df)));
                return -(phase[hi] - phase[lo]) / (2 * Math.PI * (hi - lo) * df) * 1000;
        }
    }

    public double levelAt(Activity a, int i, int mode) { return getIrValue(a, i, mode); }
    public double getValue(Activity a, int i, int mode) { return getIrValue(a, i, mode); }

    // ---------------------------------------------------------------- impulse response

    /** the impulse response from 10 ms before its onset, 2 to 4 s, as a re/im signal */
    private Signal irSignal(Context c) {
        ensureSignal(c);
        if (impulseResponse == null || impulseResponse.samples == null) return null;
        int len = Math.min(fftSize(impulseResponse.samples.length), fftSize(2 * sampleRate));
        Signal s = new Signal(2 * len, c, sampleRate, Signal.ContentType.RE_IMAG);
        for (int i = 0; i < len && i < impulseResponse.samples.length; i++) s.samples[2 * i] = impulseResponse.samples[i];
        return s;
    }

    private ImpulseResponse.FilterSet unfiltered(Activity a) {
        if (a != null) ctx = a;
        if (cachedIndex == -1 || timeCache == null) clearCaches();
        if (unfiltered == null) {
            Signal s = irSignal(ctx);
            if (s == null) return null;
            unfiltered = new ImpulseResponse.FilterSet(s, 0, s.samples.length / 2, this, ImpulseResponse.FilterSet.Status.OK, a);
        }
        return unfiltered;
    }

    /**
     * IR display values for the display code, averaged over avgMs (0: none); null avgMs takes
     * the curve last computed for the code.
     */
    private WindowedSpectrum timeCurve(Activity a, int code, Double avgMs) {
        ImpulseResponse.FilterSet fs = unfiltered(a);
        if (fs == null) return null;
        WindowedSpectrum w = timeCache.get(code);
        if (w != null && (avgMs == null || avgMs.equals(timeAvg.get(code)))) return w;
        double avg = avgMs == null ? 0 : avgMs;
        WindowedSpectrum o = fs.getOutput(a, code);
        w = new WindowedSpectrum(code, sampleRate, o.rate, o.label);
        w.error = w.errorMessage = o.error;
        int half = (int) (avg * sampleRate / 1000 / o.rate / 2);
        if (o.values != null) {
            double[] in = o.values, out = in.clone();
            double sum = 0;
            for (int i = -half; half > 0 && i < in.length; i++) {
                if (i + half < in.length) sum += in[i + half];
                if (i - half - 1 >= 0) sum -= in[i - half - 1];
                if (i >= 0) out[i] = sum / (Math.min(in.length - 1, i + half) - Math.max(0, i - half) + 1);
            }
            w.values = out;
        }
        timeCache.put(code, w);
        timeAvg.put(code, avg);
        return w;
    }

    public int getPointCount(Activity a, int code, double avgMs) {
        WindowedSpectrum w = timeCurve(a, code, avgMs);
        return w == null || w.values == null ? 0 : w.values.length;
    }

    /** time in ms of point i, -10 ms at the start of the impulse response, shifted by t=0 */
    public double getPointX(Activity a, int i, int code) {
        WindowedSpectrum w = timeCurve(a, code, null);
        double shift = zeroIndex == UNSET || peakIndex == UNSET ? 0 : (peakIndex - zeroIndex) * 1000.0 / sampleRate;
        return i * w.rate * 1000.0 / sampleRate - 10 + shift;
    }

    public double getPointY(Activity a, int i, int code) {
        return timeCurve(a, code, null).values[i];
    }

    public int getTimeLength(Activity a, int code, double avgMs) { return getPointCount(a, code, avgMs); }
    public double getTimeMs(Activity a, int i, int code) { return getPointX(a, i, code); }
    public double getTimeValue(Activity a, int i, int code) { return getPointY(a, i, code); }

    /**
     * Encodes a signal normalised to ±1 for FilterSet: type 1 linear, 4 min/max and 64 maximum per
     * block of samples (block from the bandwidth), 128 the Schroeder backward integral (as
     * amplitude). apply() stores the values into raw.
     */
    public static WindowedSpectrum createWindowedSpectrum(Activity a, int sampleRate, Signal normAmplitude, int type, double bandwidth) {
        double[] x = normAmplitude.samples;
        int rate = Double.isNaN(bandwidth) || bandwidth <= 0 ? 1 : Math.max(1, (int) (sampleRate / (2 * bandwidth)));
        WindowedSpectrum w = new WindowedSpectrum(type, sampleRate, rate, "type " + type);
        double[] v = new double[x.length / rate];
        if (type == 128) {
            // the mean power of the quietest tenth is taken as noise and left out of the integral, which
            // starts at that tenth's end: after it come noise and, in a band, the filter's response
            // before the onset, which the circular filtering puts at the end
            int tenth = Math.max(1, x.length / 10), end = x.length;
            double noise = Double.MAX_VALUE, sum = 0;
            for (int k = tenth; k <= x.length; k += tenth) {
                double power = 0;
                for (int i = k - tenth; i < k; i++) power += x[i] * x[i] / tenth;
                if (power < noise) { noise = power; end = k; }
            }
            for (int i = end - 1; i >= 0; i--) {
                sum += x[i] * x[i] - noise;
                if (i / rate < v.length && i % rate == 0) v[i / rate] = sum;
            }
            double total = v.length == 0 ? 1 : Math.max(v[0], 1e-300);
            for (int i = 0; i < v.length; i++) v[i] = Math.sqrt(Math.max(v[i], 0) / total);
        } else {
            for (int i = 0; i < v.length; i++) {
                double best = 0;
                for (int j = i * rate; j < (i + 1) * rate; j++) {
                    double s = type == 64 ? Math.abs(x[j]) : x[j];
                    if (Math.abs(s) > Math.abs(best)) best = s;
                }
                v[i] = best;
            }
        }
        w.values = v;
        return w;
    }

    // ---------------------------------------------------------------- filters and T60

    /** the spectrum of the impulse response (irSignal) */
    private Signal irFilterSpectrum(Context c) {
        Signal s = irSignal(c);
        if (s != null) Dft.transform(s.samples.length, 1, s, 0);
        return s;
    }

    private ImpulseResponse.FilterSet filtered(Activity a, Signal spectrum, double hz, int... codes) {
        Signal f = spectrum;
        for (int code : codes) f = SplineFft.applyBandFilter(a, hz, code, f, sampleRate);
        Dft.transform(f.samples.length, -1, f, 0);
        int shift = Math.floorMod((int) Math.round(delayOffset * sampleRate / 1000), f.samples.length / 2);
        ImpulseResponse.rotateBuffer(f, 2 * shift);
        return new ImpulseResponse.FilterSet(f, hz, f.samples.length / 2, this, ImpulseResponse.FilterSet.Status.OK, a);
    }

    /**
     * Band filters for the IR plot. mode 1: filter 1 at f1; 4: filter 1 at f1 and filter 2 at f2;
     * 2: both filters in series; 3: filter 1 at n frequencies from FreqTable.frequencies[5] on.
     * render() delivers the result.
     */
    public void computeResponse(Activity a, int filter1, int filter2, int n, double f1, double f2, int mode, int sampleRate) {
        ctx = a;
        CurveGroup g = new CurveGroup(this);
        try {
            Signal spectrum = irFilterSpectrum(a);
            if (spectrum == null) {
                g.setError("No impulse response");
            } else if (mode == 1 || mode == 4) {
                g.items.add(filtered(a, new Signal(spectrum, Signal.CopyMode.DEEP, a), f1, filter1));
                if (mode == 4) g.items.add(filtered(a, new Signal(spectrum, Signal.CopyMode.DEEP, a), f2, filter2));
            } else if (mode == 2) {
                Signal s = SplineFft.applyBandFilter(a, f1, filter1, spectrum, sampleRate);
                s = SplineFft.applyBandFilter(a, f2, filter2, s, sampleRate);
                if (s.maxAbs() < 1e-12 * spectrum.maxAbs())
                    g.items.add(new ImpulseResponse.FilterSet(s, f2, 0, this, ImpulseResponse.FilterSet.Status.ERR_2_FILTER_NO_OVLP, a));
                else
                    g.items.add(filtered(a, s, f2));
            } else if (mode == 3) {
                for (int i = 5; i < 5 + n && i < FreqTable.frequencies.length; i++)
                    g.items.add(filtered(a, new Signal(spectrum, Signal.CopyMode.DEEP, a), FreqTable.frequencies[i], filter1));
            }
        } catch (Exception e) {
            FileStorage.logError(a, TAG, "computeResponse", e);
            g.setError(String.valueOf(e));
        }
        g.progress = 100;
        response = g;
    }

    /** delivers the last computed response to l later on the main thread, after the caller's redraw */
    public void render(CurveChangeListener l, Activity a) {
        final CurveGroup g = response;
        if (g != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> notifyListener(l, g));
    }

    private static void notifyListener(CurveChangeListener l, CurveGroup g) {
        notifyListener(l, g, g.errorMessage != null ? 0 : g.progress < 100 ? 1 : 2);
    }

    /** state as it was when the update was sent (the group may have changed since) */
    private static void notifyListener(CurveChangeListener l, CurveGroup g, int state) {
        l.onMeasurementUpdate(g, CurveChangeListener.UpdateState.values()[state]);
        l.onMeasurementUpdate(g, CurveChangeListener.UpdateType.values()[state]);
    }

    /**
     * Fills target in the background with band filtered impulse responses for T60: octave bands
     * (pointsPerOct 1) or third octave bands (3) from 31.5 Hz to 16 kHz, filter code filter1 or 3.
     */
    public void computeCurves(Activity a, int filter1, int filter2, int pointsPerOct, double d1, double d2, int filterSize, CurveGroup target) {
        ctx = a;
        target.items.clear();
        target.setError(null);
        target.progress = 0;
        target.filterSize = target.variant = filterSize;
        ensureSignal(a);
        new Thread(() -> {
            try {
                Signal spectrum = irFilterSpectrum(a);
                if (spectrum == null) throw new IllegalStateException("No impulse response");
                int ppo = Math.max(1, pointsPerOct);
                int count = 9 * ppo + 1;
                for (int i = 0; i < count; i++) {
                    double hz = 31.25 * Math.pow(2, i / (double) ppo);
                    if (hz >= sampleRate / 2.0) break;
                    target.items.add(filtered(a, new Signal(spectrum, Signal.CopyMode.DEEP, a), hz, ppo == 1 ? filter1 : 3));
                    target.progress = 100.0 * (i + 1) / count;
                    target.progressText = String.format(Locale.ENGLISH, "%.0f Hz", hz);
                    if (i + 1 < count) deliver(target);
                }
            } catch (Exception e) {
                FileStorage.logError(a, TAG, "computeCurves", e);
                target.setError(String.valueOf(e));
            }
            target.progress = 100;
            deliver(target);
        }, "T60_" + name).start();
    }

    public void setCurveListener(CurveChangeListener l, Activity a) {
        curveListener = l;
        listenerActivity = a;
        if (curves != null && (curves.progress > 0 || curves.errorMessage != null)) deliver(curves);
    }

    private void deliver(CurveGroup g) {
        final CurveChangeListener l = curveListener;
        final int state = g.errorMessage != null ? 0 : g.progress < 100 ? 1 : 2;
        if (l != null && listenerActivity != null) listenerActivity.runOnUiThread(() -> notifyListener(l, g, state));
    }

    public static ResponseFlags buildResponse(Activity a, WindowedSpectrum narrow, WindowedSpectrum wide, int startCode, int endCode, int variant, String label) {
        return computeT60(a, narrow, wide, startCode, endCode, variant, label);
    }

    /** first index from 'from' on where the values fall to level dB or below; -1 if never */
    private static int fallsTo(double[] v, int from, double level) {
        for (int i = Math.max(0, from); i < v.length; i++) if (v[i] <= level) return i;
        return -1;
    }

    /**
     * T60 from a decay curve: narrow is the dB envelope (FilterSet output 16), wide the Schroeder
     * curve in dB (output 128). The codes choose the evaluated range: a preset with
     * FIXED_RANGE_MASK, or FROM_LEVEL/FROM_PEAK plus dB below the total energy or below the level
     * at the envelope's peak. The line fitted to the range gives t60 in ms (0 if there is none).
     */
    public static ResponseFlags computeT60(Activity a, WindowedSpectrum narrow, WindowedSpectrum wide, int startCode, int endCode, int filterSize, String label) {
        ResponseFlags r = new ResponseFlags();
        r.startDb = startCode;
        r.endDb = endCode;
        r.levels = r.spectrum = wide;
        r.msPerSample = r.timeStep = wide.rate * 1000.0 / wide.sampleRate;
        double[] v = wide.values;
        int peak = 0;
        for (int i = 0; narrow != null && narrow.values != null && i < narrow.values.length; i++)
            if (narrow.values[i] > narrow.values[peak]) peak = i;
        peak = (int) Math.min(v.length - 1, peak * narrow.rate / wide.rate);
        double startDb, endDb, reference = 0;
        if ((startCode & ResponseFlags.FIXED_RANGE_MASK) != 0) {
            int preset = startCode & 0xFF;
            startDb = preset == 2 ? 0 : 5;
            double floor = 0;
            int tail = narrow == null || narrow.values == null ? 0 : narrow.values.length / 10;
            for (int i = 0; i < tail; i++) floor += narrow.values[narrow.values.length - 1 - i] / tail;
            endDb = preset == 2 ? 10 : preset == 3 ? 15 : preset == 4 ? 25 : preset == 5 ? 35 : Math.min(35, Math.max(15, -floor - 10));
        } else {
            startDb = startCode & 0xFF;
            endDb = endCode & 0xFF;
            if ((startCode & ResponseFlags.FROM_PEAK) != 0) reference = v[peak];
        }
        r.startIndex = fallsTo(v, peak, reference - startDb);
        r.endIndex = r.startIndex < 0 ? -1 : fallsTo(v, r.startIndex, ((endCode & ResponseFlags.FROM_PEAK) != 0 ? v[peak] : reference) - endDb);
        if (r.startIndex < 0 || r.endIndex - r.startIndex < 2) {
            r.startIndex = Math.max(0, r.startIndex);
            r.endIndex = Math.max(r.startIndex, Math.min(v.length - 1, r.endIndex));
            return r;
        }
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        int n = r.endIndex - r.startIndex + 1;
        for (int i = r.startIndex; i <= r.endIndex; i++) {
            double t = i * r.msPerSample;
            sx += t; sy += v[i]; sxx += t * t; sxy += t * v[i];
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        r.t60 = r.timeMs = slope < 0 ? -60 / slope : 0;
        return r;
    }

    /** T60 of the unfiltered impulse response */
    public ResponseFlags getResponse(Activity a, int startCode, int endCode) {
        ImpulseResponse.FilterSet fs = unfiltered(a);
        return fs == null ? new ResponseFlags() : computeT60(a, fs.getOutput(a, 16), fs.getOutput(a, 128), startCode, endCode, 0, getLabel());
    }

    // ---------------------------------------------------------------- analysis

    public MeasurementSeries.Extrema getExtrema(Activity a) { return computePlacement(a); }

    public MeasurementSeries.PlacementResult computePlacement(Activity a) {
        return MeasurementSeries.getPlacement(a, this);
    }

    /**
     * Level statistics on the 1/3 octave curve: with LEVEL_FLAG, low and high are dB below the
     * maximum; the mean covers the points down to high dB, peaks above low dB counted as low dB.
     * Without the flag they are frequencies in Hz.
     */
    public LevelStats levelStats(Activity a, int low, int high) {
        if (a != null) ctx = a;
        double[][] c = curve(6);
        double max = -Double.MAX_VALUE;
        for (double l : c[1]) max = Math.max(max, l);
        LevelStats s = new LevelStats(c);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < c[0].length; i++) {
            boolean levels = (low & LevelStats.LEVEL_FLAG) != 0;
            if (levels ? c[1][i] >= max - (high & 0xFFF) : c[0][i] >= low && c[0][i] <= high) {
                sum += levels ? Math.min(c[1][i], max - (low & 0xFFF)) : c[1][i];
                n++;
            }
        }
        s.mean = n == 0 ? Double.NaN : sum / n;
        return s;
    }

    // ---------------------------------------------------------------- display and identity

    public String getName() { return name; }
    public String getTitle() { return label != null ? label : name; }
    public String getTitle(boolean withDate) { return withDate ? getTitle() + " " + getDate() : getTitle(); }
    public String title() { return getTitle(); }
    public String getLabel() { return getTitle(); }
    public String getLabel(boolean withDate) { return getTitle(withDate); }
    public String getDisplayName(boolean withDate) { return getTitle(withDate); }
    public String formatName(boolean withDate) { return getTitle(withDate); }
    public String getSubtitle() { return channel + " " + getDate(); }
    public String getSummary(boolean withDate) { return getDetails(withDate); }
    public String getDetails(boolean withDate) { return withDate ? getSubtitle() : String.valueOf(channel); }
    public String getDescription() { return description != null ? description : name; }
    public String getDate() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date); }
    public String getFileName() { return name; }
    public String getKey() { return uid; }
    public String getTag() { return uid; }

    /** the series folder (first path segment), with its LIST_ prefix or without */
    public String getKey(boolean withPrefix) {
        int end = path.indexOf(File.separatorChar);
        String folder = end < 0 ? path : path.substring(0, end);
        return withPrefix || !folder.startsWith("LIST_") ? folder : folder.substring(5);
    }

    public String getSeriesDir(boolean withPrefix) { return getKey(withPrefix); }
    public String getFolderName(boolean withPrefix) { return getKey(withPrefix); }

    public String describeStatus(Activity a) {
        return path + " ch=" + channel + " sr=" + sampleRate + " rec=" + (recordedSamples == null ? "null" : recordedSamples.length)
                + " ir=" + (impulseResponse == null || impulseResponse.samples == null ? "null" : impulseResponse.samples.length)
                + " peak=" + peakIndex + " t0=" + zeroIndex + (active ? " active" : "");
    }

    // ---------------------------------------------------------------- nested types

    /** refresh state of the measurement list */
    public enum MeasurementState { NEW, JUST_UPDATING, UPDATE_DONE, NEDDS_UPDATE }

    public enum LoadMode { RELOAD_FROM_HD }

    /** result of locating the sweep in a recording */
    public static class CopyResult {
        public static final char OK = 'O', ERROR = 'E', WARNING = 'W';
        public char status = OK;
        public String message;
        public StringBuilder log = new StringBuilder();
        public int copyStart, copyLength;
    }

    public static class LevelStats {
        /** marks a code as dB below the maximum */
        public static final int LEVEL_FLAG = 0x1000;
        public double mean;
        private final double[][] curve;

        LevelStats(double[][] curve) { this.curve = curve; }

        public static class Band { public double slope; }

        /** the slope in dB per octave of the levels between fromHz and toHz, null without points */
        public Band band(int fromHz, int toHz) {
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            int n = 0;
            for (int i = 0; i < curve[0].length; i++) {
                if (curve[0][i] < fromHz || curve[0][i] > toHz) continue;
                double x = Math.log(curve[0][i]) / Math.log(2);
                sx += x; sy += curve[1][i]; sxx += x * x; sxy += x * curve[1][i]; n++;
            }
            if (n < 2) return null;
            Band b = new Band();
            b.slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
            return b;
        }
    }

    /**
     * A decimated display signal: values while being built and after decoding, raw the 16-bit
     * form (apply(0) linear ±1, apply(1) dB from -80 to 0); rate samples per value.
     */
    public static class WindowedSpectrum {
        public short[] raw;
        public double[] values;
        public double rate, binWidthMs;
        public String error, errorMessage;
        final int type, sampleRate;
        final String label;

        public WindowedSpectrum(int type, int sampleRate, double rate, String label) {
            this.type = type;
            this.sampleRate = sampleRate;
            this.rate = rate;
            this.label = label;
            binWidthMs = rate * 1000.0 / sampleRate;
        }

        public void apply(int mode) {
            raw = new short[values.length];
            for (int i = 0; i < values.length; i++) {
                double v = mode == 1
                        ? (Math.max(-80, Math.min(0, 20 * Math.log10(Math.abs(values[i]) + 1e-300))) + 40) / 40
                        : Math.max(-1, Math.min(1, values[i]));
                raw[i] = (short) Math.round(v * 32760);
            }
        }
    }

    /** a T60 evaluation, and the codes that select its range */
    public static class ResponseFlags {
        public static final int FROM_LEVEL = 0x100, FROM_PEAK = 0x200, FIXED_RANGE_MASK = 0x1000,
                AUTO_RANGE = FIXED_RANGE_MASK | 1, RANGE_EDT = FIXED_RANGE_MASK | 2, RANGE_T10 = FIXED_RANGE_MASK | 3,
                RANGE_T20 = FIXED_RANGE_MASK | 4, RANGE_T30 = FIXED_RANGE_MASK | 5, MAX_T60 = 1800,
                DEFAULT_DB = AUTO_RANGE, defaultFlags = AUTO_RANGE, defaultT60Code = AUTO_RANGE, defaultDecayDb = AUTO_RANGE,
                noEndLevelFlag = FIXED_RANGE_MASK, t60NoEndSelection = FIXED_RANGE_MASK,
                t60Top = AUTO_RANGE, t60RT = RANGE_EDT, t60Schroeder = RANGE_T10, t60Cheb = RANGE_T20, t60Cheb2 = RANGE_T30,
                t60HR = FROM_LEVEL, t60CC = FROM_PEAK;
        public int startIndex, endIndex, startDb, endDb;
        public double msPerSample, timeStep, t60, timeMs;
        public WindowedSpectrum levels, spectrum;
    }

    /** filter sets of one measurement and the state of their computation */
    public static class CurveGroup {
        public final List<ImpulseResponse.FilterSet> items = Collections.synchronizedList(new ArrayList<>()), filterSets = items;
        public final Measurement info, measurement;
        public String errorMessage, message, progressText;
        public double progress;
        public int sampleRate, filterSize, variant;

        CurveGroup(Measurement m) {
            info = measurement = m;
            sampleRate = m.sampleRate;
        }

        void setError(String text) { errorMessage = message = text; }
    }

    public interface CurveChangeListener {
        enum UpdateState { UGM_ERROR, UGM_PROGRESS, UGM_FINISHED }
        enum UpdateType { UGM_ERROR, UGM_PROGRESS, UGM_FINISHED }
        default void onMeasurementUpdate(CurveGroup g, UpdateState s) { }
        default void onMeasurementUpdate(CurveGroup g, UpdateType s) { }
    }

    public interface ProgressListener extends CurveChangeListener { }

    /** the spectra of the time slices of a waterfall or spectrogram */
    public static class FftUpdate {
        public enum FftUpdateType { FG_INIT, FG_ADD, FG_LAST, FG_CANCEL_DONE }

        public static class FftCurve {
            public double[] frequencies, levels;
            /** time of the slice in ms */
            public double position;
            public boolean hasData() { return levels != null && levels.length > 0; }
        }

        public final List<FftCurve> curves = Collections.synchronizedList(new ArrayList<>());
        public double timeStep;
        public int fftSize;

        public double referenceLevel() {
            double max = -Double.MAX_VALUE;
            synchronized (curves) {
                for (FftCurve c : curves) for (double l : c.levels) max = Math.max(max, l);
            }
            return max;
        }
    }

    /** computes the windowed spectra of time slices of the impulse response into waterfallData */
    public static class FftComputeTask implements Runnable {
        private final Activity activity;
        private final Measurement m;
        private final int rise, topFall, lastAt, firstAt, slices, smoothing;
        private final SpectrumEvents.ProgressListener listener;

        public FftComputeTask(Activity a, Measurement m, int riseMs, int topFallMs, int lastAtMs, int firstAtMs, int sliceCount, int smoothing, SpectrumEvents.ProgressListener listener) {
            activity = a;
            this.m = m;
            rise = riseMs;
            topFall = topFallMs;
            lastAt = lastAtMs;
            firstAt = firstAtMs;
            slices = sliceCount;
            this.smoothing = smoothing;
            this.listener = listener;
            m.ensureSignal(a);
        }

        public static class WindowIndexList { public final List<Integer> offsets = new ArrayList<>(); }

        /** sample offsets in the impulse response (which starts 10 ms before the onset) of the windows */
        public static WindowIndexList computeWindowIndices(int sampleRate, int riseMs, int topFallMs, int firstAtMs, int lastAtMs, int slices) {
            WindowIndexList l = new WindowIndexList();
            for (int i = 0; i < Math.max(1, slices); i++) {
                double ms = slices > 1 ? firstAtMs + i * (lastAtMs - firstAtMs) / (double) (slices - 1) : firstAtMs;
                l.offsets.add(Math.max(0, (int) ((10 + ms - riseMs) * sampleRate / 1000)));
            }
            return l;
        }

        private void report(FftUpdate.FftUpdateType type, int i, int percent, String msg) {
            activity.runOnUiThread(() -> listener.onFftProgress(m, type, i, percent, msg));
        }

        @Override
        public void run() {
            try {
                m.ensureSignal(activity);
                double[] ir = m.impulseResponse.samples;
                int sr = m.sampleRate;
                Signal window = FirKernel.createFilter(activity, rise, FirKernel.WindowType.HANNING, topFall, FirKernel.WindowType.BLACKMAN, sr, 16);
                int len = window.samples.length * 16, n = fftSize(len);
                WindowIndexList idx = computeWindowIndices(sr, rise, topFall, firstAt, lastAt, slices);
                FftUpdate u = new FftUpdate();
                u.fftSize = n;
                u.timeStep = slices > 1 ? (lastAt - firstAt) / (double) (slices - 1) : 0;
                m.waterfallData = m.fftUpdate = u;
                report(FftUpdate.FftUpdateType.FG_INIT, 0, 0, m.getTitle());
                double fraction = smoothing > 0 ? smoothing : 24;
                for (int s = 0; s < idx.offsets.size(); s++) {
                    Signal x = new Signal(2 * n, activity, sr, Signal.ContentType.RE_IMAG);
                    int off = idx.offsets.get(s);
                    for (int j = 0; j < len && off + j < ir.length; j++) x.samples[2 * j] = ir[off + j] * window.samples[j / 16];
                    Dft.transform(2 * n, 1, x, 0);
                    double[] cum = new double[n / 2 + 1];
                    for (int k = 0; k < n / 2; k++) cum[k + 1] = cum[k] + x.samples[2 * k] * x.samples[2 * k] + x.samples[2 * k + 1] * x.samples[2 * k + 1];
                    ArrayList<Double> f = new ArrayList<>();
                    for (double hz : FreqTable.table) if (hz < sr / 2.0 && hz >= sr / (double) n) f.add(hz);
                    FftUpdate.FftCurve c = new FftUpdate.FftCurve();
                    c.frequencies = new double[f.size()];
                    c.levels = new double[f.size()];
                    for (int i = 0; i < f.size(); i++) {
                        double hz = f.get(i), df = sr / (double) n;
                        int lo = Math.max(0, (int) Math.ceil(hz * Math.pow(2, -0.5 / fraction) / df));
                        int hi = Math.min(n / 2 - 1, Math.max(lo, (int) Math.floor(hz * Math.pow(2, 0.5 / fraction) / df)));
                        c.frequencies[i] = hz;
                        c.levels[i] = 10 * Math.log10(Math.max((cum[hi + 1] - cum[lo]) / (hi - lo + 1), 1e-30));
                    }
                    c.position = firstAt + s * u.timeStep;
                    u.curves.add(c);
                    boolean last = s == idx.offsets.size() - 1;
                    report(last ? FftUpdate.FftUpdateType.FG_LAST : FftUpdate.FftUpdateType.FG_ADD, s, 100 * (s + 1) / idx.offsets.size(),
                            String.format(Locale.ENGLISH, "%.0f ms", c.position));
                }
            } catch (Exception e) {
                FileStorage.logError(activity, TAG, "FftComputeTask", e);
                report(FftUpdate.FftUpdateType.FG_CANCEL_DONE, 0, 0, String.valueOf(e));
            }
        }
    }
}
