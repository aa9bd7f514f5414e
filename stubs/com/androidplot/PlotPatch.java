// Stand-in (stubs/, see README): the members that the app's patched androidplot added to XYPlot, XYSeriesRegistry,
// XYGraphWidget, StepMode and BubbleRenderer and that Java can't add to the served androidplot-core 1.5.10 classes;
// callers use these static methods instead. A log10 or same-scale axis is not drawn: the served renderer draws
// linear axes; the log10 flag is kept for the app's own HeatMapRenderer.
package com.androidplot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.StepModelFit;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesBundle;
import com.androidplot.xy.XYSeriesRegistry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlotPatch {

    /** Bubble sizes on a fixed z range 0..100 in the patched renderer; the served one has LINEAR (data range). */
    public static final BubbleRenderer.BubbleScaleMode LINNEAR_Z_0_100 = BubbleRenderer.BubbleScaleMode.LINEAR;

    /** Range steps of 1, 2 and 5 times a power of ten (StepMode.INCREMENT_BY_1_2_5 of the patched androidplot). */
    private static final double[] STEPS_1_2_5 = {0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500,
            1000, 2000, 5000, 10000};

    private static final Set<XYGraphWidget> LOG10_SCALE = Collections.newSetFromMap(new WeakHashMap<>());

    private PlotPatch() {
    }

    /** The series with this tag, in registry order; empty if none. */
    public static List<XYSeries> getSeriesList(XYSeriesRegistry registry, String tag) {
        List<XYSeries> found = new ArrayList<>();
        for (XYSeries series : registry.getSeriesList()) {
            if (tag != null && tag.equals(series.getTag())) {
                found.add(series);
            }
        }
        return found;
    }

    /** The first series bundle whose series has this tag, or null. */
    public static XYSeriesBundle getSeries(XYPlot plot, String tag) {
        for (XYSeriesBundle bundle : plot.getRegistry().getSeriesAndFormatterList()) {
            if (tag != null && tag.equals(bundle.getSeries().getTag())) {
                return bundle;
            }
        }
        return null;
    }

    /** Removes every series with this tag from the plot (XYPlot.removeSeries(String) and removeAllSeries(String)). */
    public static void removeSeries(XYPlot plot, String tag) {
        for (XYSeries series : getSeriesList(plot.getRegistry(), tag)) {
            plot.removeSeries(series);
        }
    }

    /** Range steps of 1, 2 or 5 times a power of ten, the one giving about lines grid lines over the range. */
    public static void setRangeStep125(XYPlot plot, double lines) {
        plot.setRangeStepModel(new StepModelFit(plot.getBounds().getyRegion(), STEPS_1_2_5, lines));
    }

    /** XYGraphWidget.log10Scale: a logarithmic domain axis (drawn linear by the served renderer). */
    public static void setLog10Scale(XYGraphWidget graph, boolean log10) {
        if (log10) {
            LOG10_SCALE.add(graph);
        } else {
            LOG10_SCALE.remove(graph);
        }
    }

    public static boolean isLog10Scale(XYGraphWidget graph) {
        return LOG10_SCALE.contains(graph);
    }

    /** XYGraphWidget.xySameScale: the same pixels per unit on both axes; not drawn by the served renderer. */
    public static void setXySameScale(XYGraphWidget graph, boolean sameScale) {
    }

    /**
     * The plot as it is now, rendered to a PNG: an HTML img element with the PNG as Base64 data URI. A plot that was
     * never laid out is laid out at the screen's width and half its height first.
     */
    public static String getAsImgBASE64(XYPlot plot, Activity activity) {
        if (plot.getWidth() <= 0 || plot.getHeight() <= 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            plot.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels / 2, View.MeasureSpec.EXACTLY));
            plot.layout(0, 0, plot.getMeasuredWidth(), plot.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        ((Plot<?, ?, ?, ?, ?>) plot).renderOnCanvas(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return "<img src=\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"/>";
    }
}
