/*
 * Draws a BubbleSeries as a heat map bitmap that covers the plot area, with an optional striped
 * bar along the right edge. onRender hands the plot area to renderBitmap. It converts every point
 * with a non-null y to pixel offsets inside that area and feeds them to a Shepard or a row-based
 * interpolator. It then samples a value for each pixel, normalizes it with the formatter's
 * zMin/zMax and maps it to a color through colorFor. Any exception is logged and yields a small
 * blank bitmap. Since invalid z ranges are written back to the formatter, the legend icon shows
 * the range that rendering used.
 */
package com.calvirio.hifiapps.guihelper.heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.core.graphics.ColorUtils;

import com.androidplot.PlotPatch;
import com.androidplot.Region;
import com.androidplot.ui.RenderStack;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.util.FontUtils;
import com.androidplot.util.SeriesUtils;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import dsp.SplineInterpolator;

import app.core.FileStorage;

import interpolation.ShepardInterpolator;

public class HeatMapRenderer<FormatterType extends HeatMapFormatter> extends XYSeriesRenderer<BubbleSeries, FormatterType> {
    /**
     * Defines how the z range is scaled in calculateBounds().
     */
    private BubbleRenderer.BubbleScaleMode scaleMode;
    private static final String TAG = "a";

    /**
     * Returns an opaque ARGB color for a value from 0 to 1. CS_BLACK fades from white to black and
     * CS_WHITE from black to white. CS_GLOW and CS_RAINBOW walk a five-stop gradient, and
     * CS_YELLOW uses grayYellowColor. For example, 0.5 under CS_BLACK gives 0xFF7F7F7F. A null
     * scheme falls through to the fixed constant of the last branch.
     */
    public static int colorFor(double val, HeatMapFormatter.COLOR_SCHEME scheme) {
        if (scheme == HeatMapFormatter.COLOR_SCHEME.CS_BLACK) {
            return blendColor(0xffffff, 0x000000, val) | 0xff000000;
        } else
        if (scheme == HeatMapFormatter.COLOR_SCHEME.CS_WHITE) {
            return blendColor(0x000000, 0xffffff, val) | 0xff000000;
        } else
        if (scheme == HeatMapFormatter.COLOR_SCHEME.CS_GLOW) {
            return gradientColor(val, 0x0000FF, 0x00FF00, 0xFF0000, 0xFF8000, 0xFFFF00);
        } else
        if (scheme == HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW) {
            return gradientColor(val, 0x0000FF, 0x00FF00, 0xFFFF00, 0xFF0000, 0x800080);
        } else
        if (scheme == HeatMapFormatter.COLOR_SCHEME.CS_YELLOW) {
            return grayYellowColor(val);
        } else {
            return 0x01E240;
        }
    }

    private int colorAt(double val, FormatterType formatter) {
        return colorFor(val, formatter.colorScheme);
    }

    /**
     * Maps val (clamped to 0..1) onto a gradient through five color stops.
     */
    private static int gradientColor(double val, int stop0, int stop1, int stop2, int stop3, int stop4) {
        // Stretches the clamped value to the range 1 to 5, so that each quarter of the input
        // blends two neighboring stops. For example, 0.6 gives val2 3.4, which blends stop2 toward
        // stop3 by 0.4. A value of 1.0 gives exactly 5 and returns stop4. Alpha is forced to 0xFF
        // at the end.
        int colorStart = stop0;
        int colorEnd = stop1;
        if (val>1.0) val=1.0;
        if (val<0.0) val=0.0;
        double val2 = val*4+1;
        if ((val2>=1.0) && (val2 < 2.0)) {
            colorEnd = stop1;
            colorStart = stop0;
            double val3 = ((val2)-1.0)/(2.0-1.0);
            colorStart = blendColor(colorStart, colorEnd, val3);
        } else if ((val2>=2.0) && (val2 < 3.0)) {
            colorEnd = stop2;
            colorStart = stop1;
            double val3 = ((val2)-2.0)/(3.0-2.0);
            colorStart = blendColor(colorStart, colorEnd, val3);
        } else if ((val2>=3.0) && (val2 < 4.0)) {
            colorEnd = stop3;
            colorStart = stop2;
            double val3 = ((val2)-3.0)/(4.0-3.0);
            colorStart = blendColor(colorStart, colorEnd, val3);
        } else if ((val2>=4.0) && (val2 < 5.0)) {
            colorEnd = stop4;
            colorStart = stop3;
            double val3 = ((val2)-4.0)/1.0;
            colorStart = blendColor(colorStart, colorEnd, val3);
        } else if ((val2>=5.0)) {
            colorStart = stop4;
        }
        colorStart = colorStart | 0xFF000000;
        return colorStart;
    }


    /**
     * x1 runs from 0 to 255 and sets alpha, red and green together, while blue falls as x1 rises.
     * So 0 gives a fully transparent blue (0x000000FF) and 1 gives opaque yellow (0xFFFFFF00).
     */
    private static int grayYellowColor(double val) {
        if (val>1.0) val=1.0;
        if (val<0.0) val=0.0;
        int x1 = (int)(val * 255.0);

        int alpha = Math.max(x1, x1);
        int red = x1;
        int green = x1;
        int blue = 255 - Math.min(x1, x1);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Amount from 0 to 1 for blending
     */
    public static int blendColor(int start, int end, double amount) {
        // Each channel is blended while still at its bit position, and the mask applied after the
        // cast drops any spill into the lower channels. Input alpha is discarded and the result
        // has alpha 0, which callers OR back in. Amounts outside 0 to 1 are not clamped here.
        int blu=start & 0xFF;
        int grn=start & 0xFF00;
        int red=start & 0xFF0000;
        red = (int)(red + ((end & 0xFF0000) - red) * amount) & 0xFF0000;
        grn = (int)(grn + ((end & 0xFF00) - grn) * amount) & 0xFF00;
        blu = (int)(blu + ((end & 0xFF) - blu) * amount) & 0xFF;
        return red | grn | blu;
    }

    public HeatMapRenderer(XYPlot plot) {
        super(plot);
        // SQUARE_ROOT makes calculateBounds take square roots of positive z bounds.
        this.scaleMode = BubbleRenderer.BubbleScaleMode.SQUARE_ROOT;
    }


    private void drawHeatMap(Canvas canvas, FormatterType formatter, RectF plotArea, BubbleSeries series, float startY, float startX, float endY, float endX) {
            // The bitmap has the size of the plot area and is drawn with its top-left corner at
            // (startX, startY).
            Bitmap bmp = renderBitmap(plotArea, formatter, startY, startX, series);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.BLUE);
            canvas.drawBitmap(bmp, startX, startY, p);
    }

    private Bitmap renderBitmap(RectF plotArea, FormatterType formatter, float startY, float startX, BubbleSeries series) {
        // Collects sizes and ranges step by step, so the error log shows how far rendering got
        // before a failure.
        StringBuilder debug = new StringBuilder();
        try {
            calculateBounds();

            // Counts the points with a non-null y first, so the arrays below hold exactly the
            // points that get sampled. The fill loop uses its own index i to pack them.
            int len = 0;
            for (int i = 0; i < series.size(); i++) {
                 if (series.getY(i) != null){
                     len++;
                 }
            }
            debug.append("len=" + len);
            int[] dXa = new int[len];
            int[] dYa = new int[len];
            double[] dBValues = new double[len];

            // Region with log10 of the x bounds. Points are transformed through it when the graph
            // uses a log x scale, so pixel x matches the log axis. X bounds at or below zero give
            // NaN or -Infinity here.
            RectRegion pixRec = new RectRegion(
                    Math.log10(((XYPlot) getPlot()).getBounds().getMinX().doubleValue()),
                    Math.log10(((XYPlot) getPlot()).getBounds().getMaxX().doubleValue()),
                    ((XYPlot) getPlot()).getBounds().getMinY().doubleValue(),
                    ((XYPlot) getPlot()).getBounds().getMaxY().doubleValue());

            // Truncated to whole pixels. These two values size the bitmap and bound every row and
            // column index below.
            int scaledpotwidth = (int) (plotArea.right - plotArea.left);
            int scaledPlotHeight = (int) (plotArea.bottom - plotArea.top);
            debug.append(" WIDTH=" + scaledpotwidth + " HEIGHT=" + scaledPlotHeight + " _dBValues.size()=" + series.size());

            // The row interpolator exists only for FIRST_F_2ND_T. It gets each sample as it is
            // converted, and a change of pixel y starts a new row, so points must arrive grouped
            // by y.
            ScanlineInterpolator splineInterpolator = null;
            if (formatter.interpolation == HeatMapFormatter.Interpolation.FIRST_F_2ND_T)
                splineInterpolator = new ScanlineInterpolator(scaledpotwidth);

            ShepardInterpolator interpolator = null;

            double minVal = 999;
            double maxVal = -999;
            int i = 0;
            for (int j = 0; j < series.size(); j++)
                {
                    if (series.getY(j) != null) {
                        if (getPlot() != null && ((XYPlot) getPlot()).getGraph() != null &&
                                PlotPatch.isLog10Scale(((XYPlot) getPlot()).getGraph())) {
                            PointF p = pixRec.transform(Math.log10(series.getX(j).doubleValue()), series.getY(j), plotArea, false, true);
                            // Offsets are relative to the plot area's top-left corner, so they
                            // index the bitmap directly.
                            dXa[i] = (int) p.x - (int) startX;
                            dYa[i] = (int) p.y - (int) startY;
                        } else {
                            PointF p = ((XYPlot) getPlot()).getBounds().transform(series.getX(j), series.getY(j), plotArea, false, true);
                            dXa[i] = (int) p.x - (int) startX;
                            dYa[i] = (int) p.y - (int) startY;
                        }
                        dBValues[i] = series.getZ(j).doubleValue();

                    minVal = Math.min(minVal, dBValues[i]);
                    maxVal = Math.max(maxVal, dBValues[i]);
                    if (splineInterpolator != null)
                        splineInterpolator.addSample(dXa[i], dYa[i], dBValues[i]);
                    i += 1;
                    }
                }
            // Because the fallback writes into the formatter, later renders keep this first data
            // range instead of recomputing it.
            if ((Double.isNaN(formatter.zMin)) || (Double.isNaN(formatter.zMax)) || (formatter.zMin >= formatter.zMax)) {
                // Fall back to the data range when no valid range is set
                formatter.zMin = minVal;
                formatter.zMax = maxVal;
            }
            debug.append(" _formatter.zMin=" + formatter.zMin + " _formatter.zMax=" + formatter.zMax);
            // SHEPARD and NONE share one ShepardInterpolator built from zMin and the formatter's
            // power. For FIRST_F_2ND_T, fillRows must run here, after every addSample and before
            // any interpolate call.
            if (formatter.interpolation == HeatMapFormatter.Interpolation.SHEPARD
                    || formatter.interpolation == HeatMapFormatter.Interpolation.NONE) {
                interpolator = new ShepardInterpolator(dXa, dYa, dBValues, formatter.zMin, formatter.power);
            } else
            if (formatter.interpolation == HeatMapFormatter.Interpolation.FIRST_F_2ND_T)
                splineInterpolator.fillRows();

            double mx = ((XYPlot) getPlot()).getBounds().getMaxY().doubleValue();
            double mn = ((XYPlot) getPlot()).getBounds().getMinY().doubleValue();

            // Pixel height of one waveLen_m in y units, with a tiny divisor when the y range is
            // zero. For example, 400 px over a 0..2 range with waveLen_m 0.5 gives 100, which
            // makes stripes 50 px on and 50 px off. It is kept at 1 or more.
            int barstep = (int) ((scaledPlotHeight * series.waveLen_m) / ((mx - mn) == 0? .0000001:(mx - mn)));
            if (barstep < 1) barstep = 1;
            // Reserves the rightmost 15 columns for the bar. With waveLen_m <= 0 the heat map
            // spans the full width, but the last three columns are still painted white below.
            int barWidth = 15;
            if (series.waveLen_m <= 0) barWidth = 0;
            int[] bitmapData = new int[scaledpotwidth * scaledPlotHeight];
            // First row that gets heat map pixels. Rows above it keep the array's zero value,
            // which is transparent.
            int DRAW_START = (scaledPlotHeight - (int)(scaledPlotHeight*formatter.heightFraction));
            debug.append(" DRAW_START=" + DRAW_START + "HEIGHTx=" + scaledPlotHeight);
            for (int j = DRAW_START; j < scaledPlotHeight; j++) {
                for (int k = 0; k < scaledpotwidth - barWidth; k++) {
                    double v = formatter.interpolation == HeatMapFormatter.Interpolation.SHEPARD ? interpolator.shepardValue(k, j)
                            : formatter.interpolation == HeatMapFormatter.Interpolation.NONE ? interpolator.uninterpolatedValue(k, j)
                            : splineInterpolator.interpolate(k, j);
                    // Normalizes against the formatter's range. For example, zMin -100, zMax 0 and
                    // v -25 give 0.75.
                    v = (v - formatter.zMin) / (formatter.zMax - formatter.zMin);
                    if (v > 1.0f) v = 1.0f;
                    else if (v < 0.0f) v = 0.0f;
                    // Values at or below zMin, and NaN values such as those from a zero-width
                    // range, leave the pixel transparent.
                    if (Double.isNaN(v) || v == 0) {
                        continue;
                    }
                    //map color
                    int pattern = colorAt(v, formatter);
                    bitmapData[j * scaledpotwidth + k] = pattern;
                }
                // White separator before the wavelength bar
                for (int k = scaledpotwidth - barWidth; barWidth > 3 && k < (scaledpotwidth - barWidth + 3); k++) {
                    bitmapData[j * scaledpotwidth + k] = 0xFFFFFFFF;
                }
                // Striped bar with a period of one wavelength
                for (int k = scaledpotwidth - barWidth + 3; k < scaledpotwidth - 3; k++) {
                    // Rows whose position within barstep falls in the first half are white and the
                    // rest are black. Pattern 0 still becomes opaque black because alpha is ORed
                    // in.
                    int pattern = ((j % barstep) < (barstep / 2)) ? 0xFFFFFFFF : 0;
                    bitmapData[j * scaledpotwidth + k] = 0xFF000000 | pattern|pattern <<8| pattern<<16;
                }
                // The three rightmost columns are white on every drawn row, whether or not the bar
                // is on.
                for (int k = scaledpotwidth - 3; k < scaledpotwidth; k++) {
                    bitmapData[j * scaledpotwidth + k] = 0xFFFFFFFF;
                }
            }
            debug.append(" createBitmap");
            // The pixel array is row-major, indexed as j * width + k. A zero-width or zero-height
            // plot area makes createBitmap throw, which lands in the catch below.
            Bitmap result = Bitmap.createBitmap(bitmapData, scaledpotwidth, scaledPlotHeight, Bitmap.Config.ARGB_8888);
            return result;
        } catch (Exception ex) {
            // Logs the debug trail with the exception. The 20x20 fallback has all-zero pixels, so
            // it draws nothing visible.
            FileStorage.logError(null, TAG, "56856 " + debug, ex);
            //Should always return something.
            int j = 20;
            int w = 20;
            int[] p = new int[j*w];
            return Bitmap.createBitmap(p, w, j, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void doDrawLegendIcon(Canvas canvas, RectF rectF, FormatterType formatter) {
        // Draws five equal swatches for the normalized values 0, 0.25, 0.5, 0.75 and 1. Each
        // carries its z value rounded to an integer, in white or black depending on the swatch's
        // luminance. For zMin -100 and zMax 0 the labels are -100, -75, -50, -25 and 0. Labels
        // longer than four characters are left out.
        int items = 5;
        float w = (rectF.right - rectF.left)/items;
        for (int i=0; i<items; i++) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            double val = i*1.0/(items-1);
            int color = colorAt(val, formatter);
            p.setColor(color);
            Paint tp = new Paint();
            tp.setAntiAlias(true);
            tp.setColor((ColorUtils.calculateLuminance(color)<0.5)?Color.WHITE:Color.BLACK);
            tp.setTextSize(30);
            canvas.drawRect(rectF.left + i*w, rectF.top, rectF.left + (i+1)*w, rectF.bottom, p);
            float y = (rectF.top + rectF.bottom)/2;
            String text = String.format(Locale.ENGLISH, "%.0f", (formatter.zMin + i*1.0*(formatter.zMax-formatter.zMin)/(items-1)));
            if (text.length()<=4)
                FontUtils.drawTextVerticallyCentered(canvas, text, rectF.left + (i+0.1f)*w, y, tp);
        }
    }

    /**
     * LINNEAR_Z_0_100 yields 0 to 100. Otherwise it takes the min and max z over all series. Under
     * SQUARE_ROOT, positive bounds become their square roots, so z 4..16 gives 2..4. A
     * non-positive minimum becomes 0, and a missing or non-positive maximum returns null.
     */
    protected Region calculateBounds() {

        Region minMax = new Region();
        if(scaleMode == PlotPatch.LINNEAR_Z_0_100) {
            minMax.setMax(100);
            minMax.setMin(0);
            return minMax;
        }
        for(SeriesBundle<BubbleSeries, ? extends FormatterType> bundle : getSeriesAndFormatterList()) {
            ArrayList<Number> listreData = new ArrayList<Number>();
            for(BubbleSeries.XYZT p : bundle.getSeries().getVals()) {
                listreData.add(p.z);
            }
            SeriesUtils.minMax(minMax, listreData);
        }
        if(minMax.getMax() != null && minMax.getMax().doubleValue() > 0) {
            if(scaleMode == BubbleRenderer.BubbleScaleMode.SQUARE_ROOT) {
                minMax.setMax(Math.sqrt(minMax.getMax().doubleValue()));
            }
            if(minMax.getMin().doubleValue() > 0) {
                if(scaleMode == BubbleRenderer.BubbleScaleMode.SQUARE_ROOT) {
                    minMax.setMin(Math.sqrt(minMax.getMin().doubleValue()));
                }
            } else {
                minMax.setMin(0);
            }
        } else {
            minMax = null;
        }
        return minMax;
    }

    @Override
    protected void onRender(Canvas canvas, RectF plotArea, BubbleSeries series, FormatterType formatter, RenderStack stack) {
        Number maxX = ((XYPlot) getPlot()).getBounds().getMaxX();
        Number minX = ((XYPlot) getPlot()).getBounds().getMinX();
        Number maxY = ((XYPlot) getPlot()).getBounds().getMaxY();
        Number minY = ((XYPlot) getPlot()).getBounds().getMinY();
        ( (XYPlot)getPlot()).getBounds ().transform(maxX,maxY,plotArea, false, true);
        ( (XYPlot)getPlot()).getBounds ().transform(minX,minY,plotArea, false, true);
        drawHeatMap(canvas, formatter, plotArea, series, plotArea.top, plotArea.left, plotArea.bottom, plotArea.right);
    }

    /**
     * Interpolates each pixel row from its samples, then linearly between rows.
     */
    private static class ScanlineInterpolator {

        /**
         * One pixel row: its y, the sample x positions and z values in arrival order, and after
         * fillRows one interpolated value per column.
         */
        private static class Row {
            int y;
            Vector<Integer> xs = new Vector<Integer>();
            Vector<Double> zs = new Vector<Double>();
            double[] values;
        }

        ScanlineInterpolator(int w) {
            width = w;
        }

        /**
         * Spreads each row's samples across the full width with SplineInterpolator and records the
         * lowest and highest row y, which interpolate uses to clamp.
         */
        void fillRows() {
            for (Row r : rows) {
                r.values = new double[width];
                SplineInterpolator.interpolateFiniteDifference(r.xs, r.zs, r.values);
                minY = Math.min(minY, r.y);
                maxY = Math.max(maxY, r.y);
            }
        }

        /**
         * Starts a new row whenever dy differs from the previous sample's, and inserts it at the
         * front. Rows therefore end up in reverse arrival order. findSegment and interpolate treat
         * rows as ascending by y, which holds when samples arrive with pixel y decreasing.
         */
        void addSample(int dx, int dy, double z) {
            if (dy != lastY) {
                // if row index changed, create a new row entry
                lastY = dy;
                current = new Row();
                current.y = dy;
                rows.insertElementAt(current, 0);
            }
            current.xs.add(dx);
            current.zs.add(z);
        }

        Vector<Row> rows = new Vector<Row>();
        Row current;
        /**
         * Bracketing rows cached between calls. Pixels are sampled row by row, so one search
         * usually serves a whole pixel row.
         */
        Row lower, upper;
        int width;
        /**
         * Starts at Integer.MAX_VALUE so the first sample always opens a row.
         */
        int lastY = Integer.MAX_VALUE;
        private int minY = Integer.MAX_VALUE;
        private int maxY = Integer.MIN_VALUE;

        /**
         * Above the first row or below the last, it copies that row. Otherwise it blends linearly
         * between the bracketing rows. For example, rows at y 10 and 20 with values 2 and 6 give 4
         * at y 15.
         */
        double interpolate(int x, int y) {
            if (lower == null || upper == null)
                findSegment(y);

            if (y <= minY) { // special case for y
                lower = rows.get(0);
                upper = rows.get(0);
            } else if (y >= maxY) {
                lower = rows.get(rows.size() - 1);
                upper = rows.get(rows.size() - 1);
            } else if (y > minY && y < maxY) {
                if ((lower.y > y) || (upper.y < y))
                    findSegment(y);
            }

            double a = lower.values[x];
            double b = upper.values[x];
            int diffLow = y - lower.y;
            int diffUp = y - upper.y;
            if (diffLow == 0) return a;
            if (diffUp == 0) return b;

            int ydiff = (upper.y - lower.y);
            double rc = a + (ydiff == 0 ? 0 : (b - a) / ydiff) * diffLow;
            return rc;
        }

        /**
         * Binary search that narrows to adjacent rows l and h with rows[l].y <= y < rows[h].y. For
         * example, rows at y 0, 10 and 20 with y 15 end at l=1 and h=2. With a single row, both
         * point to it.
         */
        private void findSegment(int y) {
            int l = 0, h = rows.size() - 1;

            while (h - l > 1) {
                int m = (h + l) >> 1;
                if (rows.get(m).y > y)
                    h = m;
                else
                    l = m;
            }

            lower = rows.get(l);
            upper = rows.get(h);
        }
    }
}
