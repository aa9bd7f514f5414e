package com.calvirio.hifiapps;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Vector;

import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.GradientStop;
import dsp.Measurement;
import dsp.MeasurementSeries;

/**
 * The input of ReportBuilder: the selected measurements grouped by series (one entry each), with
 * the analyses that MeasurementSeries computes for the entry's measurements, and the keys of the
 * report settings in the settings table.
 */
public class DebugLog {
    public static final String gradientLabelsKey = "gradientLabels";
    public static final String gradientColorsKey = "gradientColors";
    public static final String KEY_CHANNEL_RATING = "channelRating";
    public static final String KEY_FLOOR_RANGE = "floorBounceRange";
    public static final String KEY_MID_FREQUENCY_RANGE = "midFrequencyRange";
    public static final String KEY_LEVEL_RANGE = "levelRange";
    public static final String KEY_UPPER_FREQUENCY_RANGE = "upperFrequencyRange";
    public static final String KEY_POROUS_ABSORBERS = "porousAbsorbers";
    public static final String KEY_POROUS_ABSORBER_VALUES = "porousAbsorberValues";
    /** Stands in the absorber value list for an absorber without a value. */
    public static final String POROUS_ABSORBER_PLACEHOLDER = "?";
    /** The shown summary puts its SHOP button here. */
    public static final String ADDON_HINT = ClickLogger.SHOP_PLACEHOLDER;

    /** Bass range of the room-mode analysis (its bass limit is two thirds of the end). */
    static final int BASS_START_HZ = 20, BASS_END_HZ = 300;
    /** Range in which MeasurementSeries compares responses (conformity). */
    static final int COMPARE_START_HZ = 200, COMPARE_END_HZ = 4000;
    /** A ripple or a difference between places above this counts as uneven / dependent. */
    static final double UNEVEN_DB = 3.0;

    /**
     * The report settings' defaults: the grades of GradesDialogFragment with their colours, the
     * channel deviation in dB up to which each grade but the last is given, ranges "from...to"
     * as ReportBuilder's fallbacks, and porous absorber ids paired with their values.
     */
    public static void putReportSettings(Hashtable<String, String> settings) {
        settings.put(gradientLabelsKey, "A++,A+,A,B,C,D");
        settings.put(gradientColorsKey, "#00c000,#60d000,#c0e000,#ffe000,#ff9000,#ff0000");
        settings.put(KEY_CHANNEL_RATING, "1,2,3,4,5");
        settings.put(KEY_FLOOR_RANGE, "80...220");
        settings.put(KEY_MID_FREQUENCY_RANGE, "220...3000");
        settings.put(KEY_LEVEL_RANGE, "-5...-30");
        settings.put(KEY_UPPER_FREQUENCY_RANGE, "300...800");
        settings.put(KEY_POROUS_ABSORBERS, "1,2");
        settings.put(KEY_POROUS_ABSORBER_VALUES, "50,100");
    }

    public ResponseActivity activity;
    public final LinkedHashMap<String, MeasurementEntry> entries = new LinkedHashMap<String, MeasurementEntry>();
    /** Every note any NoteCollector of this log took, for renderSummary. */
    final LinkedHashSet<String> notes = new LinkedHashSet<String>();

    public DebugLog(ResponseActivity activity, Vector<Measurement> measurements) {
        this.activity = activity;
        for (Measurement m : measurements) {
            String label = m.getSeriesDir(false);
            MeasurementEntry entry = entries.get(label);
            if (entry == null) {
                entry = new MeasurementEntry(label);
                entries.put(label, entry);
            }
            entry.measurements.add(m);
        }
        for (MeasurementEntry entry : entries.values())
            entry.analyse();
    }

    /** Notes raised by the recommendations; a note given twice is kept once. */
    public class NoteCollector {
        final LinkedHashSet<String> taken = new LinkedHashSet<String>();

        void add(MeasurementEntry entry, String note) {
            taken.add(note);
            notes.add(note);
        }

        public String render(boolean verbose) {
            return list(taken, verbose);
        }

        /** All notes of the whole log, whichever collector took them. */
        public String renderSummary(boolean verbose) {
            return list(notes, verbose);
        }

        private String list(LinkedHashSet<String> items, boolean verbose) {
            if (items.isEmpty())
                return "";
            StringBuilder b = new StringBuilder(verbose ? DeviceDiagnostics.chooseStringByLocale("Notes:", "Hinweise:") : "").append("<ul>");
            for (String note : items)
                b.append("<li>").append(note).append("</li>\n");
            return b.append("</ul>\n").toString();
        }
    }

    public class MeasurementEntry {
        private final String name;
        public final Vector<Measurement> measurements = new Vector<Measurement>();
        public LogAnalysis logAnalysis;
        public final Correction correction = new Correction();
        public final AbsorberRecipe absorberRecipe = new AbsorberRecipe();
        public ChannelEquality channelEquality;
        public final Placements placements = new Placements();

        MeasurementEntry(String name) {
            this.name = name;
        }

        public String label() {
            return name;
        }

        void analyse() {
            logAnalysis = new LogAnalysis(new MeasurementSeries.RoomModeResult(measurements, activity, BASS_START_HZ, BASS_END_HZ, 0, 0, false));
            Vector<MeasurementSeries.PairComparison> pairs = new Vector<MeasurementSeries.PairComparison>();
            // each left measurement against the right one measured at the same place
            for (Measurement l : measurements)
                for (Measurement r : measurements)
                    if (l.channel == 'L' && r.channel == 'R' && samePlace(l, r)) {
                        MeasurementSeries.PairComparison c = MeasurementSeries.comparePair(activity, l, r, COMPARE_START_HZ, COMPARE_END_HZ);
                        if (c != null)
                            pairs.add(c);
                    }
            channelEquality = new ChannelEquality(new MeasurementSeries.PairComparison(pairs));
            for (Measurement m : measurements)
                placements.items.add(MeasurementSeries.getPlacement(activity, m));
        }
    }

    static boolean samePlace(Measurement a, Measurement b) {
        return a.roomConfig.buildPositionText(null, dsp.RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA)
                .equals(b.roomConfig.buildPositionText(null, dsp.RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA));
    }

    /** Floor reflections of the entry's measurements. */
    public static class Placements {
        public final Vector<MeasurementSeries.PlacementResult> items = new Vector<MeasurementSeries.PlacementResult>();
    }

    /** Room modes and bass ripple of an entry, as the codes the report tables are keyed by. */
    public static class LogAnalysis {
        public final MeasurementSeries.RoomModeResult modeResult;
        private char main, ripple;

        LogAnalysis(MeasurementSeries.RoomModeResult modeResult) {
            this.modeResult = modeResult;
        }

        /** 'Y' when the most significant room mode stands out above the bass ripple, else 'N'. */
        public char mainMark() {
            if (main == 0) {
                MeasurementSeries.RoomMode top = modeResult.threeMost == null || modeResult.threeMost.isEmpty() ? null : modeResult.threeMost.get(0);
                main = top != null && Math.abs(top.avgDb()) > modeResult.ripple ? 'Y' : 'N';
            }
            return main;
        }

        /** 'Y' rippled bass, 'N' even, 'U' unknown. */
        public char rippleMark() {
            if (ripple == 0)
                ripple = Double.isNaN(modeResult.ripple) ? 'U' : modeResult.ripple > UNEVEN_DB ? 'Y' : 'N';
            return ripple;
        }

        /**
         * Dependency of the response on the listening place: '1' significant, '0' none, '2'/'N' the
         * same with few shifts (the places lie within a quarter of the deepest mode's wavelength),
         * 'U' unknown. distanceMm is the largest distance between the places (negative with one
         * place), wavelengthM the deepest mode's wavelength.
         */
        public char placementCode(double distanceMm, double wavelengthM) {
            double conformity = modeResult.conformity;
            boolean few = distanceMm < 0 || distanceMm / 1000 < wavelengthM / 4;
            if (Double.isNaN(conformity))
                return few ? 'N' : 'U';
            boolean dependent = conformity > UNEVEN_DB;
            return few ? (dependent ? '2' : 'N') : (dependent ? '1' : '0');
        }

        /** Forgets the marks, so that they are computed again. */
        public void reset() {
            main = 0;
            ripple = 0;
        }
    }

    public class Correction {
        public final Recipe recipe = new Recipe();
    }

    /** Electronic correction of the bass, from the level of the bass against the level above it. */
    public class Recipe {
        private MeasurementSeries.LevelDifference difference(Vector<Measurement> vm) {
            Vector<MeasurementSeries.LevelDifference> all = new Vector<MeasurementSeries.LevelDifference>();
            for (Measurement m : vm) {
                MeasurementSeries.LevelDifference d = MeasurementSeries.getLevelDifference(activity, m, BASS_START_HZ, COMPARE_END_HZ, BASS_START_HZ, BASS_END_HZ, 0, 0);
                if (d != null)
                    all.add(d);
            }
            return new MeasurementSeries.LevelDifference(all);
        }

        /** 'F' flat (no equalizer), 'E' one focused bass peak (equalizer), 'R' strong deviation. */
        public char dominantCode(Vector<Measurement> vm) {
            int mode = difference(vm).mode;
            return mode == MeasurementSeries.LevelDifference.modeFlat ? 'F'
                    : mode == MeasurementSeries.LevelDifference.modeFocused ? 'E' : 'R';
        }

        public String summary(Vector<Measurement> vm) {
            MeasurementSeries.LevelDifference d = difference(vm);
            return String.format(Locale.ENGLISH, DeviceDiagnostics.chooseStringByLocale(
                    "Mean level below %d Hz: %.1f dB, above: %.1f dB.", "Mittlerer Pegel unter %d Hz: %.1f dB, dar&uuml;ber: %.1f dB."),
                    BASS_END_HZ, d.meanLevel, d.meanOffset);
        }

        public String details(Vector<Measurement> vm) {
            MeasurementSeries.RoomModeResult r = new MeasurementSeries.RoomModeResult(vm, activity, BASS_START_HZ, BASS_END_HZ, 0, 0, false);
            if (r.errorMessage != null)
                return r.errorMessage;
            return String.format(Locale.ENGLISH, DeviceDiagnostics.chooseStringByLocale(
                    "Deepest room mode %.0f Hz, bass ripple %.1f dB.", "Tiefste Raummode %.0f Hz, Bass-Welligkeit %.1f dB."),
                    r.deepest.freq, r.ripple);
        }

        public String recommendations(NoteCollector notes, MeasurementEntry entry) {
            char code = dominantCode(entry.measurements);
            String text = activity.getString(code == 'F' ? R.string.recommendation_bass_no_eq
                    : code == 'E' ? R.string.recommendation_bass_eq : R.string.recommendation_bass_strong_deviation);
            if (code != 'F')
                notes.add(entry, activity.getString(R.string.recommendation_bass_eq));
            return text;
        }
    }

    /** Porous absorbers, from the level of the indirect sound against the direct sound. */
    public class AbsorberRecipe {
        /** Direct sound up to 5 ms after the onset, then the early reflections up to 50 ms. */
        static final int DIRECT_MS = 5, INDIRECT_END_MS = 50;
        /**
         * getLevelRatio divides the mean dB levels (below the peak), so a larger ratio means weaker
         * reflections; up to this one they count as strong.
         */
        static final double STRONG_RATIO = 2;

        private double ratio(Vector<Measurement> vm) {
            Vector<MeasurementSeries.LevelRatio> all = new Vector<MeasurementSeries.LevelRatio>();
            for (Measurement m : vm) {
                MeasurementSeries.LevelRatio r = MeasurementSeries.getLevelRatio(activity, m, 0, DIRECT_MS, INDIRECT_END_MS);
                if (r != null && !Double.isNaN(r.ratio))
                    all.add(r);
            }
            return all.isEmpty() ? Double.NaN : new MeasurementSeries.LevelRatio(all).ratio;
        }

        public String summary(Vector<Measurement> vm) {
            double r = ratio(vm);
            return Double.isNaN(r) ? "" : String.format(Locale.ENGLISH, DeviceDiagnostics.chooseStringByLocale(
                    "Early reflections lie on average %.1f times as many dB below the peak as the direct sound.",
                    "Fr&uuml;he Reflexionen liegen im Mittel %.1f-mal so viele dB unter dem Maximum wie der Direktschall."), r);
        }

        public String recommendations(NoteCollector notes, MeasurementEntry entry) {
            double r = ratio(entry.measurements);
            if (Double.isNaN(r) || r > STRONG_RATIO)
                return DeviceDiagnostics.chooseStringByLocale("Porous absorbers are not needed.", "Por&ouml;se Absorber sind nicht n&ouml;tig.");
            notes.add(entry, DeviceDiagnostics.chooseStringByLocale("Place porous absorbers at the first reflection points.",
                    "Platzieren Sie por&ouml;se Absorber an den Erstreflexionspunkten."));
            return DeviceDiagnostics.chooseStringByLocale("Porous absorbers help.", "Por&ouml;se Absorber helfen.");
        }
    }

    /** Level difference of the left and right channel at the same places. */
    public class ChannelEquality {
        public final MeasurementSeries.PairComparison result;

        ChannelEquality(MeasurementSeries.PairComparison result) {
            this.result = result;
        }

        /** The rating of the deviation on the channel rating scale, its colour at the given alpha. */
        public Rating rating(int alpha) {
            double value = Double.isNaN(result.minDeviation) ? result.meanDiff : result.minDeviation;
            GradientStop stop = new GradientStop(activity, value, null, null, KEY_CHANNEL_RATING);
            return new Rating("<span style=\"background-color:" + stop.color + String.format(Locale.ENGLISH, "%02x", alpha & 0xff)
                    + "\">&#160;" + stop.label + "&#160;</span>");
        }
    }

    public static class Rating {
        public final String text;

        Rating(String text) {
            this.text = text;
        }
    }
}
