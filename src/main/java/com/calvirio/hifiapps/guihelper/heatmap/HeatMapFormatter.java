/*
 * Holds the settings that HeatMapRenderer reads when it draws a BubbleSeries as a heat map: the
 * interpolation mode, the color scheme, the filled height fraction, the Shepard power and the z
 * range that values are normalized against. The renderer fills zMin and zMax with the data range
 * when they are unset, so the formatter carries that range into later renders and into the legend.
 * Point labels come from the series text at each index.
 */
package com.calvirio.hifiapps.guihelper.heatmap;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeriesFormatter;

/**
 * Formatter for heat map series drawn by {@link HeatMapRenderer}.
 */
public class HeatMapFormatter extends XYSeriesFormatter<XYRegionFormatter> {

    /**
     * SHEPARD and NONE both make the renderer build a ShepardInterpolator. FIRST_F_2ND_T
     * interpolates along each pixel row first and then between rows.
     */
    public enum Interpolation {SHEPARD, FIRST_F_2ND_T, NONE};
    public enum COLOR_SCHEME {
        CS_BLACK("Black", 0), CS_WHITE("White", 1), CS_YELLOW("Gray/Yellow", 2), CS_GLOW("Glow", 3), CS_RAINBOW("Rainbow", 4);

        COLOR_SCHEME(String label, int index) {
            this.label = label;
            this.index = index;
        }

        public String label;
        public int index;

        /**
         * Matches the display label exactly and case-sensitively, and returns null when nothing
         * matches. For example, "Rainbow" gives CS_RAINBOW and "rainbow" gives null.
         */
        public static COLOR_SCHEME fromLabel(String label) {
            for (COLOR_SCHEME cs: COLOR_SCHEME.values()) {
                if (cs.label.equals(label)) {
                    return cs;
                }
            }
            return null;
        }
    }
    public Interpolation interpolation = Interpolation.SHEPARD;
    public COLOR_SCHEME colorScheme = COLOR_SCHEME.CS_RAINBOW;
    /**
     * Fraction of the plot height, counted up from the bottom, that gets heat map pixels. With
     * 0.75 on a 400-pixel plot, the top 100 rows stay transparent.
     */
    public double heightFraction = 1.0;
    /**
     * Passed unchanged to ShepardInterpolator as its power argument.
     */
    public double power = 1.0;
    /**
     * NaN means unset. If either bound is NaN, or zMin >= zMax, rendering overwrites both with the
     * data's minimum and maximum.
     */
    public double zMin = Double.NaN;
    public double zMax = Double.NaN;
    /**
     * Height in pixels of one time slice of a spectrogram; the renderer interpolates between the
     * rows and does not read it.
     */
    public double pixelHeight;

    private Paint strokePaint;
    private Paint labelPaint;

    public HeatMapFormatter() {
        super();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(PixelUtils.dpToPix(1));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.YELLOW);

        // Labels each point with the series' own text for that index.
        setPointLabeler(new PointLabeler<BubbleSeries>() {

            @Override
            public String getLabel(BubbleSeries series, int index) {
                return series.getTxt(index);
            }
        });
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return HeatMapRenderer.class;
    }

    @Override
    public HeatMapRenderer doGetRendererInstance(XYPlot plot) {
        return new HeatMapRenderer<HeatMapFormatter>(plot);
    }
}
