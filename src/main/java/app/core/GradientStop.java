/*
 * Maps a numeric reading onto a gradient of comma-separated labels and colors read from app
 * settings, and stores the chosen label, color and a 0..1 position. The value constructor takes
 * min and max either from two settings keys or from a "from...to" range, then picks a stop
 * linearly or by comma-separated thresholds. The varargs constructor averages the positions of
 * several stops into one. interpolate turns a position into an integer between two bounds, and
 * matchesValueInverted classifies a value as the first label, the lower half or the last label.
 */
package app.core;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.DebugLog;
import com.calvirio.hifiapps.ResponseActivity;

import java.util.StringTokenizer;
import java.util.Vector;

public class GradientStop {
    public String label;
    public String color;
    /**
     * NaN marks a stop with no computed position; interpolate and the averaging constructor both
     * treat such a stop as unpositioned.
     */
    public double position = Double.NaN;

    public GradientStop(String label, String color, double position) {
        this.label = label;
        this.color = color;
        this.position = position;
    }

    /**
     * Builds a stop from the value, then tests its label according to _typ. '0' means the first
     * label, '2' any label in the lower half (with 5 labels, indices 0 and 1), and '4' the last
     * label; any other char throws. Labels are matched by text, so a label that appears more than
     * once matches wherever any copy sits.
     */
    public static boolean matchesValueInverted(ResponseActivity a, double _value, String _valueMinKey, String _valueMaxKey, String _rangeKey, char _typ) {
        boolean ret = false;

        if (Double.isNaN(_value)) {
            throw new IllegalArgumentException("_value is NaN");
        }

        Vector<String> allvalues = new Vector<String>();
        String allns = ApplicationHifiApps.appState.settings.get(DebugLog.gradientLabelsKey);
        // StringTokenizer drops empty tokens, so "a,,b" yields two labels.
        StringTokenizer tokenizer = new StringTokenizer(allns, ",");
        while (tokenizer.hasMoreTokens()) {
            allvalues.add(tokenizer.nextToken());

        }

        GradientStop allstops = new GradientStop(a, _value, _valueMinKey, _valueMaxKey, _rangeKey);


        switch (_typ) {
            case ('0'): {
                ret = allstops.label.equals(allvalues.get(0));
                break;
            }
            case ('2'): {
                for (int i = 0; i < allvalues.size() / 2; i++) {
                    if (allvalues.get(i).equals(allstops.label)) {
                        ret = true;
                        break;
                    }

                }
                break;

            }
            case ('4'): {
                ret = allstops.label.equals(allvalues.get(allvalues.size() - 1));
                break;
            }
            default: {
                throw new ArrayIndexOutOfBoundsException("43643 _typ=" + _typ);


            }


        }
        return ret;


    }


    /**
     * Returns the integer that lies a position share of the way from _sourcecolor to _targetcolor,
     * clamped between them. For source 100, target 200 and position 0.25 the result is 125. A stop
     * with a NaN position or an empty label gives _default.
     */
    public int interpolate(ResponseActivity a, int _sourcecolor, int _targetcolor, int _default) {
        if (!Double.isNaN(position) &&
                !label.equals("")) {
            String nsz = ApplicationHifiApps.appState.settings.get(DebugLog.gradientLabelsKey);
            StringTokenizer tokenizer = new StringTokenizer(nsz, ",");
            // The cast truncates toward zero, and the two clamps keep the result inside the bounds
            // whichever of source and target is larger.
            int pos = (int) (_sourcecolor + position * (_targetcolor - _sourcecolor));
            pos = Math.min(Math.max(_sourcecolor, _targetcolor), pos);
            pos = Math.max(Math.min(_sourcecolor, _targetcolor), pos);
            return (pos);
        }
        return (_default);
    }


    /**
     * When both key settings parse to values other than -1 they become min and max. Otherwise the
     * _rangeKey setting is read, and a "from...to" text supplies min and max, with an unparsable
     * end becoming 0.
     */
    public GradientStop(ResponseActivity a, double _value, String _valueMinKey, String _valueMaxKey, String _rangeKey) {


        double min = -1;
        double max = -1;
        if (_valueMinKey != null && _valueMaxKey != null) {
            min = DeviceDiagnostics.parseDoubleSafe(ApplicationHifiApps.appState.settings.get(_valueMinKey), -1.0d);
            max = DeviceDiagnostics.parseDoubleSafe(ApplicationHifiApps.appState.settings.get(_valueMaxKey), -1.0d);
        }
        // -1 means "not configured", so a stored -1 also falls back to the range setting.
        if (min == -1 || max == -1) {
            String range = ApplicationHifiApps.appState.settings.get(_rangeKey);
            if (range.indexOf("...") >= 0) {
                String from = range.substring(0, range.indexOf("..."));
                String to = range.substring(range.indexOf("...") + 3);
                min = DeviceDiagnostics.parseDoubleSafe(from, 0.0d);
                max = DeviceDiagnostics.parseDoubleSafe(to, 0.0d);

                // Clearing _rangeKey selects the linear branch below; a range setting without
                // "..." keeps the key and is later read as a threshold list.
                _rangeKey = null;
            }
        }

        // A NaN value leaves position NaN, so interpolate returns its default for this stop.
        if (Double.isNaN(_value)) {
            label = "";
            color = "#ffffff";
        } else {
            String nsz = ApplicationHifiApps.appState.settings.get(DebugLog.gradientLabelsKey);
            String csz = ApplicationHifiApps.appState.settings.get(DebugLog.gradientColorsKey);


            Vector<String> allvalues = new Vector<String>();
            Vector<String> allcolors = new Vector<String>();

            StringTokenizer tokenizer = new StringTokenizer(nsz, ",");
            StringTokenizer tokenizerc = new StringTokenizer(csz, ",");

            while (tokenizer.hasMoreTokens()) {
                allvalues.add(tokenizer.nextToken());

            }

            while (tokenizerc.hasMoreTokens()) {
                allcolors.add(tokenizerc.nextToken());

            }


            // Values at or beyond the bounds take the first or last entry. Values strictly between
            // get an empty label here, which one of the branches below fills in.
            label = (_value <= min ? (allvalues.get(0)) : (_value >= max ? allvalues.get(allvalues.size() - 1) : ""));
            color = (_value <= min ? (allcolors.get(0)) : (_value >= max ? allcolors.get(allcolors.size() - 1) : ""));

            // The linear branch runs only when _rangeKey is null, either because it was passed as
            // null or because it was cleared above.
            if (_rangeKey == null) {
                // The divisor is at least 1, so equal min and max never divide by zero. Example:
                // min 0, max 10, value 5 gives 0.5, and with four labels index (int)(0.5*4) = 2.
                position = (_value - min) / Math.max(1.0d, Math.abs(max - min));
                if (_value > min && _value < max) {
                    int index = (int) (position * allvalues.size());
                    // Labels and colors are clamped separately, so lists of different lengths each
                    // stay in bounds.
                    label = allvalues.get(Math.max(0, Math.min(allvalues.size() - 1, index)));
                    color = allcolors.get(Math.max(0, Math.min(allcolors.size() - 1, index)));


                }


            } else {


                // Each comma-separated threshold is parsed as an integer, with 0 as the default,
                // and the index is the first threshold strictly above the value. With "10,20,30"
                // and value 15 the index is 1 and the position 1/3. Value 35 exceeds every
                // threshold, so the last label and position 1 are used.
                String range = ApplicationHifiApps.appState.settings.get(_rangeKey);
                StringTokenizer tokrange = new StringTokenizer(range, ",");
                int counter = 0;
                int index = -1;
                while (tokrange.hasMoreTokens()) {
                    double dz = DeviceDiagnostics.parseIntOrDefault(tokrange.nextToken(), 0);
                    if (_value < dz && index == -1) {

                        index = counter;
                    }
                    counter++;
                }

                if (index == -1) {
                    index = allvalues.size() - 1;
                    position = 1.0d;
                } else {
                    position = (double) index / (double) (counter);
                }

                label = allvalues.get(Math.max(0, Math.min(allvalues.size() - 1, index)));
                color = allcolors.get(Math.max(0, Math.min(allcolors.size() - 1, index)));


            }
            // Clamps position into 0..1; for example, a linear value below min gives a negative
            // share, which becomes 0.
            position = Math.min(1.0d, position = Math.max(0.0d, position));
        }


    }


    /**
     * Combines stops by averaging the positions of those that have one. Label and color tokens are
     * read in pairs until either list runs out, so both lists have equal length and one index
     * serves both. Positions 0.2 and 0.6 average to 0.4, which with 5 labels gives index 2;
     * position 1.0 would give 5, which is clamped to 4.
     */
    public GradientStop(ResponseActivity a, GradientStop... gCrit) {


        String nsz = ApplicationHifiApps.appState.settings.get(DebugLog.gradientLabelsKey);
        String csz = ApplicationHifiApps.appState.settings.get(DebugLog.gradientColorsKey);
        StringTokenizer tokenizer = new StringTokenizer(nsz, ",");
        StringTokenizer tokenizerc = new StringTokenizer(csz, ",");

        Vector<String> allvalues = new Vector<String>();
        Vector<String> allcolors = new Vector<String>();


        while (tokenizer.hasMoreTokens() && tokenizerc.hasMoreTokens()) {


            allvalues.add(tokenizer.nextToken());
            allcolors.add(tokenizerc.nextToken());
        }


//average by position
        double count = 0;
        double sum = 0;

        for (GradientStop gs : gCrit) {

            if (Double.isNaN(gs.position)) {
                continue;
            }
            count++;
            sum += gs.position;
        }

        // With no positioned stops the result is an empty label with white. Computing an average
        // needs at least one configured label, because the index is clamped to size minus one.
        if (count > 0 && sum >= 0) {
            position = sum / count;
            int index = Math.min((int) (position * allvalues.size()), allvalues.size() - 1);
            label = allvalues.get(index);
            color = allcolors.get(index);
        } else {
            label = "";
            color = "#ffffff";
        }
    }


}
