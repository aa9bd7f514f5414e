/*
 * Stores an editable XY series as two parallel double arrays of the same length, created by the
 * constructor through resize; setters convert each Number to double, and getters return it boxed.
 */
package com.androidplot.xy;

public class FixedSizeEditableXYSeries2 implements EditableXYSeries {

    public double[] xVals;
    public double[] yVals;
    private String tag;
    private String title;

    public FixedSizeEditableXYSeries2(String title, int size) {
        setTitle(title);
        resize(size);
    }

    public String getTag() {
        return this.tag;
    }

    public String getTitle() {
        return this.title;
    }

    public Number getX(int i) {
        return xVals[i];
    }

    public Number getY(int i) {
        return yVals[i];
    }

    /**
     * Replaces both arrays with new zero-filled ones, dropping all stored points; a negative size
     * throws NegativeArraySizeException.
     */
    public void resize(int i) {
        xVals = new double[i];
        yVals = new double[i];
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setX(Number number, int i) {
        xVals[i] = number.doubleValue();
    }

    public void setY(Number number, int i) {
        yVals[i] = number.doubleValue();
    }

    public int size() {
        return xVals.length;
    }
}
