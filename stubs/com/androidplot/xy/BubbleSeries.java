// Stand-in (stubs/, see README): own version of androidplot's BubbleSeries as the app's patched androidplot had it:
// points stored as XYZT (x, y, size z, second size z2, angle alpha, label txt), a tag and a wavelength. Replaces the
// served class of the same name; the served BubbleRenderer draws it through getX/getY/getZ/getZVals.
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.List;

public class BubbleSeries implements XYSeries {

    /** z2 of a speaker's point (RoomConfig.addBubblePoint); the served renderer draws it as a plain bubble. */
    public static final float SPEAKER_WITH_WAVES = -1f;

    /** One bubble: position x, y, size z, second size z2 and angle alpha (ellipse), label txt. */
    public static class XYZT {
        public Number x, y, z, z2, alpha;
        public String txt;

        public XYZT(Number x, Number y, Number z, Number z2, Number alpha, String txt) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.z2 = z2;
            this.alpha = alpha;
            this.txt = txt;
        }
    }

    private final List<XYZT> vals = new ArrayList<>();
    private final String title;
    private final String tag;
    /** Wavelength in y units that HeatMapRenderer draws as stripes beside the map; 0 or less: none. */
    public double waveLen_m;

    public BubbleSeries(List<Number> x, List<Number> y, List<Number> z, String title, String tag) {
        this(x, y, z, null, null, null, title, tag);
    }

    public BubbleSeries(List<Number> x, List<Number> y, List<Number> z, List<String> txt, String title, String tag) {
        this(x, y, z, null, null, txt, title, tag);
    }

    public BubbleSeries(List<Number> x, List<Number> y, List<Number> z, List<Number> z2, List<Number> alpha,
                        String title, String tag) {
        this(x, y, z, z2, alpha, null, title, tag);
    }

    /** xyz: x, y and z of each bubble in turn. */
    public BubbleSeries(String title, String tag, Number... xyz) {
        this(null, null, null, null, null, null, title, tag);
        for (int i = 0; i + 2 < xyz.length; i += 3) {
            vals.add(new XYZT(xyz[i], xyz[i + 1], xyz[i + 2], xyz[i + 2], 0, ""));
        }
    }

    /** z2 defaults to z (a circle), alpha to 0, txt to "". */
    private BubbleSeries(List<Number> x, List<Number> y, List<Number> z, List<Number> z2, List<Number> alpha,
                         List<String> txt, String title, String tag) {
        this.title = title;
        this.tag = tag;
        for (int i = 0; x != null && i < x.size(); i++) {
            vals.add(new XYZT(x.get(i), y.get(i), z.get(i), z2 == null ? z.get(i) : z2.get(i),
                    alpha == null ? 0 : alpha.get(i), txt == null ? "" : txt.get(i)));
        }
    }

    /** The live list of points: adding to or clearing it changes the series. */
    public List<XYZT> getVals() {
        return vals;
    }

    public void removeAllBubbles() {
        vals.clear();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public int size() {
        return vals.size();
    }

    @Override
    public Number getX(int i) {
        return vals.get(i).x;
    }

    @Override
    public Number getY(int i) {
        return vals.get(i).y;
    }

    public Number getZ(int i) {
        return vals.get(i).z;
    }

    public Number getZ2(int i) {
        return vals.get(i).z2;
    }

    public Number getAlpha(int i) {
        return vals.get(i).alpha;
    }

    public String getTxt(int i) {
        return vals.get(i).txt;
    }

    /** The z values in point order (a copy), as the served BubbleRenderer reads them for its size range. */
    public List<Number> getZVals() {
        List<Number> z = new ArrayList<>();
        for (XYZT p : vals) {
            z.add(p.z);
        }
        return z;
    }
}
