package com.calvirio.hifiapps.guihelper.heatmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.XYCoords;
import com.androidplot.xy.XYPlot;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The room heat map as HeatmapFragment.updateHeatMap draws it: levels at the microphone positions
 * (m), coloured over the data's range; in black and white the grey level reads the value back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeatMapRendererTest {

    private XYPlot plot;
    private Bitmap bitmap;

    private void render(HeatMapFormatter.Interpolation interpolation) {
        plot = new XYPlot(RuntimeEnvironment.getApplication(), "", Plot.RenderMode.USE_MAIN_THREAD);
        plot.setDomainBoundaries(0, 4, BoundaryMode.FIXED);
        plot.setRangeBoundaries(0, 4, BoundaryMode.FIXED);
        List<Number> x = Arrays.asList(1, 3, 2);
        List<Number> y = Arrays.asList(1, 1, 3);
        List<Number> db = Arrays.asList(60, 80, 70);
        BubbleSeries series = new BubbleSeries(x, y, db, Arrays.asList("60", "80", "70"), "", "SERIES_HEATMAP");
        HeatMapFormatter formatter = new HeatMapFormatter();
        formatter.colorScheme = HeatMapFormatter.COLOR_SCHEME.CS_BLACK;
        formatter.interpolation = interpolation;
        plot.addSeries(series, formatter);
        plot.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        plot.layout(0, 0, 800, 600);
        bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
    }

    /** 0 at the lowest level (60 dB) .. 1 at the highest (80 dB), from the grey of the pixel. */
    private double valueAt(double xM, double yM) {
        PointF p = plot.seriesToScreen(new XYCoords(xM, yM));
        int pixel = bitmap.getPixel(Math.round(p.x), Math.round(p.y));
        return 1 - (pixel & 0xFF) / 255.0;
    }

    @Test
    public void shepardBlendsTheLevelsByDistance() {
        render(HeatMapFormatter.Interpolation.SHEPARD);
        assertEquals(1.0, valueAt(3, 1), 0.03);
        // as far from 60 dB as from 80 dB, and 70 dB further away: 70 dB
        assertEquals(0.5, valueAt(2, 1), 0.03);
        assertEquals(0.5, valueAt(2, 3), 0.03);
    }

    @Test
    public void withoutInterpolationEachPixelTakesTheNearestLevel() {
        render(HeatMapFormatter.Interpolation.NONE);
        assertEquals(1.0, valueAt(2.6, 1), 0.03);
        assertEquals(0.5, valueAt(2, 2.5), 0.03);
    }

    @Test
    public void rainbowRunsWithoutJumpsIntoRedAndPurple() {
        for (double stop : new double[]{0.75, 1.0}) {
            int below = HeatMapRenderer.colorFor(stop - 1e-6, HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW);
            int at = HeatMapRenderer.colorFor(stop, HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW);
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals((at >> shift) & 0xFF, (below >> shift) & 0xFF, 1);
        }
    }
}
