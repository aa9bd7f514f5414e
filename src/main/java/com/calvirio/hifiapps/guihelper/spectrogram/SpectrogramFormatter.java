package com.calvirio.hifiapps.guihelper.spectrogram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.ui.RenderStack;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.SpectrogramSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeriesFormatter;
import com.androidplot.xy.XYSeriesRenderer;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapRenderer;

/**
 * Formatter for a {@link SpectrogramSeries}: colour scheme, dB range of the colours and the
 * frequency smoothing (2, 5, 6, 7 as in the FR smoothing codes: 1/24, 3/24, 8/24, 24/24 octave).
 * Its renderer draws the series' bitmap into the plot area: frequency across on a log scale over
 * the domain bounds, age in seconds up over the range bounds, newest at the bottom.
 */
public class SpectrogramFormatter extends XYSeriesFormatter<XYRegionFormatter> {

    public HeatMapFormatter.COLOR_SCHEME colorScheme = HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW;
    public double zMinDb = -120;
    public double zMaxDb = 10;
    public int smoothing = 2;

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return SpectrogramRenderer.class;
    }

    @Override
    protected SeriesRenderer doGetRendererInstance(XYPlot plot) {
        return new SpectrogramRenderer(plot);
    }

    public static class SpectrogramRenderer extends XYSeriesRenderer<SpectrogramSeries, SpectrogramFormatter> {

        public SpectrogramRenderer(XYPlot plot) {
            super(plot);
        }

        @Override
        protected void onRender(Canvas canvas, RectF plotArea, SpectrogramSeries series, SpectrogramFormatter formatter,
                                RenderStack stack) {
            XYPlot plot = getPlot();
            int[] colors = series.getBitmap(canvas, formatter, plotArea,
                    plotArea.top, plotArea.left, plotArea.bottom, plotArea.right,
                    plot.getBounds().getMinX().doubleValue(), plot.getBounds().getMaxX().doubleValue(),
                    plot.getBounds().getMinY().doubleValue(), plot.getBounds().getMaxY().doubleValue());
            if (colors == null || colors.length == 0) {
                return;
            }
            Bitmap bmp = Bitmap.createBitmap(colors, canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(bmp, null, plotArea, new Paint(Paint.FILTER_BITMAP_FLAG));
            bmp.recycle();
        }

        /** The colour of the top of the dB range. */
        @Override
        protected void doDrawLegendIcon(Canvas canvas, RectF rect, SpectrogramFormatter formatter) {
            Paint p = new Paint();
            p.setColor(HeatMapRenderer.colorFor(1.0, formatter.colorScheme));
            canvas.drawRect(rect, p);
        }
    }
}
