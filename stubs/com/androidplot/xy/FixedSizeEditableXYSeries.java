// Stand-in (stubs/, see README): own version of androidplot's FixedSizeEditableXYSeries with the tag and the
// 4-argument constructor of the app's patched androidplot; replaces the served class of the same name.
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A series of a fixed number of points, each x and y set by index; unset values are null. */
public class FixedSizeEditableXYSeries implements EditableXYSeries {

    private final List<Number> xVals = new ArrayList<>();
    private final List<Number> yVals = new ArrayList<>();
    private final String title;
    private String tag;

    public FixedSizeEditableXYSeries(String title, int size) {
        this.title = title;
        resize(size);
    }

    /** label: the third argument of the patched constructor, always "" at its one caller; not used. */
    public FixedSizeEditableXYSeries(String title, int size, String label, String tag) {
        this(title, size);
        this.tag = tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setX(Number x, int i) {
        xVals.set(i, x);
    }

    @Override
    public void setY(Number y, int i) {
        yVals.set(i, y);
    }

    /** Keeps the first size points, or appends null points up to size. */
    @Override
    public void resize(int size) {
        for (List<Number> vals : Arrays.asList(xVals, yVals)) {
            while (vals.size() > size) {
                vals.remove(vals.size() - 1);
            }
            while (vals.size() < size) {
                vals.add(null);
            }
        }
    }

    @Override
    public int size() {
        return xVals.size();
    }

    @Override
    public Number getX(int i) {
        return xVals.get(i);
    }

    @Override
    public Number getY(int i) {
        return yVals.get(i);
    }
}
