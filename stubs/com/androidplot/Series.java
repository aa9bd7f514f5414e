// Stand-in (stubs/, see README): androidplot's Series as the app's patched androidplot had it, i.e. the served
// androidplot-core 1.5.10 interface plus getTag(), the tag by which PlotPatch finds a plot's series.
package com.androidplot;

public interface Series {

    String getTitle();

    /** The tag the series was given, or null if it has none. */
    default String getTag() {
        return null;
    }
}
