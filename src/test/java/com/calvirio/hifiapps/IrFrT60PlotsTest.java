package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.androidplot.PlotPatch;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dsp.Measurement;

/** The IR, FR and T60 plots, opened from the RESULT tab on saved measurements (purchase gate closed). */
@RunWith(RobolectricTestRunner.class)
public class IrFrT60PlotsTest {
    private TestMode mode;

    @Before
    public void raMeter() {
        mode = SetupPreferenceActivity.getTestConfig(null).testMode;
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.ra_meter;
    }

    @After
    public void restore() {
        SetupPreferenceActivity.getTestConfig(null).testMode = mode;
    }

    private static void click(View view) throws InterruptedException {
        view.performClick();
        idle();
    }

    /** Lets the curve threads finish and the fragments' delayed flags clear. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static Fragment open(ResponseActivity activity, int button) throws InterruptedException {
        click(activity.findViewById(button));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static double valueAt(XYSeries series, double x) {
        for (int i = 0; i < series.size(); i++) if (Math.abs(series.getX(i).doubleValue() - x) < 1) return series.getY(i).doubleValue();
        throw new AssertionError("no point at " + x);
    }

    @Test
    public void irPlotPeaksAtTheFoundDelayAndFollowsItsControls() throws Exception {
        Measurement m = SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        Fragment ir = open(SavedMeasurements.startResults(null), R.id.buttonTXTshowIR);
        XYPlot plot = ir.getView().findViewById(R.id.XYPlotIr);
        assertEquals(View.VISIBLE, ir.getView().findViewById(R.id.linearLayoutIrOverlayDemoModus).getVisibility());

        click(ir.getView().findViewById(R.id.buttonIrOverlayXMsOrM));
        XYSeries curve = PlotPatch.getSeriesList(plot.getRegistry(), m.getTag()).get(0);
        int peak = 0;
        for (int i = 0; i < curve.size(); i++) if (curve.getY(i).doubleValue() > curve.getY(peak).doubleValue()) peak = i;
        // t=0 is the impulse found at the put-in delay; 20 ms later the level is far below it
        assertEquals(0, curve.getX(peak).doubleValue(), 0.26);
        assertTrue(curve.getY(peak).doubleValue() > valueAt(curve, 20) + 10);

        // the ETC toggle adds a smoothed curve; its label names 1 ms as 1 kHz
        click(ir.getView().findViewById(R.id.toggleButtonIrOverlayLogHilbert));
        assertEquals(2, PlotPatch.getSeriesList(plot.getRegistry(), m.getTag()).size());
        assertTrue(plot.getRangeTitle().getText().toString().contains("smoothed 1.00 ms(1.0 kHz)"));

        // T 60 method comparison on filter 1: the filtered curves arrive after the redraw, with the Schroeder curve
        ((Spinner) ir.getView().findViewById(R.id.spinnerIrOverlayIRTyp)).setSelection(2);
        idle();
        click(ir.getView().findViewById(R.id.toggleButtonIrOverlaySetFilter));
        ((Spinner) ir.getView().findViewById(R.id.spinnerIrOverlayFilterShowCurves)).setSelection(5);
        idle();
        assertTrue(PlotPatch.getSeriesList(plot.getRegistry(), "TAG_WNDWD_IR").size() > 0);
        assertEquals(1, PlotPatch.getSeriesList(plot.getRegistry(), "SCHROEDER1WNDW").size());

        click(ir.getView().findViewById(R.id.buttonDoneIR));
        assertTrue(IrPlotHelper.IrPlotFragment.cachedTitle.startsWith("<img src=\"data:image/png;base64,"));
        assertEquals("ms", ApplicationHifiApps.appState.settings.get("milliSecOrMeter"));
        assertEquals("" + (65536 + 128 + 32 + 64), ApplicationHifiApps.appState.settings.get("irPlotShownCurves"));
    }

    @Test
    public void frPlotIsFlatForTheSweepAndKeepsItsSmoothing() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        Fragment fr = open(SavedMeasurements.startResults(null), R.id.buttonTXTshowFR);
        XYPlot plot = fr.getView().findViewById(R.id.XYPlotFr);

        // 1 octave smoothing evens out the echo's comb: flat within 1.5 dB over the sweep's band
        Spinner smoothing = fr.getView().findViewById(R.id.spinnerFrOverlayFRTyp);
        smoothing.setSelection(5);
        idle();
        XYSeries curve = plot.getRegistry().getSeriesList().get(0);
        for (double hz : new double[]{160, 320, 640, 1280}) assertEquals(0, valueAt(curve, hz), 1.5);

        click(fr.getView().findViewById(R.id.buttonDoneFR));
        assertTrue(IrPlotHelper.FrPlotFragment.cachedHtml.startsWith("<img src=\"data:image/png;base64,"));
        assertTrue(ApplicationHifiApps.appState.settings.get("frPlotsettings").endsWith("1 Oct"));
    }

    @Test
    public void t60PlotMeasuresTheDecayAndShowsTheNorm() throws Exception {
        SavedMeasurements.saveDecay("LIST_room/L_1", 'L', 5000, 400);
        Fragment t60 = open(SavedMeasurements.startResults(null), R.id.buttonTXTt60);
        XYPlot plot = t60.getView().findViewById(R.id.XYPlotT60);
        List<XYSeries> curves = PlotPatch.getSeriesList(plot.getRegistry(), "T60_MEASUREMENT_TAG");
        assertEquals(1, curves.size());
        for (double hz : new double[]{500, 1000, 2000}) assertEquals(400, valueAt(curves.get(0), hz), 40);

        // octave bands (31.25 Hz .. 2 kHz below Nyquist) and the T30 method give the same decay
        ((Spinner) t60.getView().findViewById(R.id.spinnerT60OverlayT60Interval)).setSelection(1);
        idle();
        ((Spinner) t60.getView().findViewById(R.id.spinnerT60OverlayT60StartDB)).setSelection(4);
        idle();
        curves = PlotPatch.getSeriesList(plot.getRegistry(), "T60_MEASUREMENT_TAG");
        assertEquals(7, curves.get(0).size());
        assertEquals(400, valueAt(curves.get(0), 1000), 40);

        // DIN 18041 for the default 30 m3: 170 % of (0.07 + 0.45 lg 30) s at 63 Hz
        click(t60.getView().findViewById(R.id.buttonT60OverlayNorm));
        assertEquals(1.7 * (70 + 450 * Math.log10(30)), PlotPatch.getSeries(plot, "addNORM1").getSeries().getY(0).doubleValue(), 0.1);

        click(t60.getView().findViewById(R.id.buttonDoneT60));
        assertTrue(IrPlotHelper.T60Fragment.plotImageBase64.startsWith("<img src=\"data:image/png;base64,"));
        assertEquals("DIN 18401", ApplicationHifiApps.appState.settings.get("t60PlotNorm"));
        assertEquals("1", ApplicationHifiApps.appState.settings.get("t60PlotPerOctPoints"));
        assertTrue(IrPlotHelper.T60Fragment.buildDetailsTable().toString().contains("<td>30</td>"));
    }

    @Test
    public void t60OfALowOctaveIsTheDecaysT60() throws Exception {
        SavedMeasurements.saveDecay("LIST_room/L_1", 'L', 5000, 350);
        Fragment t60 = open(SavedMeasurements.startResults(null), R.id.buttonTXTt60);
        // octave bands, T20: the band filter's response before the onset, at the end of the
        // filtered response, is neither noise nor decay
        ((Spinner) t60.getView().findViewById(R.id.spinnerT60OverlayT60Interval)).setSelection(1);
        idle();
        ((Spinner) t60.getView().findViewById(R.id.spinnerT60OverlayT60StartDB)).setSelection(3);
        idle();
        XYPlot plot = t60.getView().findViewById(R.id.XYPlotT60);
        assertEquals(350, valueAt(PlotPatch.getSeriesList(plot.getRegistry(), "T60_MEASUREMENT_TAG").get(0), 125), 0.15 * 350);
    }

    @Test
    public void t60AverageBehindTheGateIsTheMeanOfTheCurves() throws Exception {
        SavedMeasurements.saveDecay("LIST_room/L_1", 'L', 5000, 400);
        Measurement second = SavedMeasurements.saveDecay("LIST_room/R_1", 'R', 5000, 800);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        Fragment t60 = open(activity, R.id.buttonTXTt60);
        assertEquals(View.VISIBLE, t60.getView().findViewById(R.id.linearLayoutT60OverlayDemoModus).getVisibility());
        click(t60.getView().findViewById(R.id.toggleButtonT60OverlayAvg));
        // the gate draws only the first measurement; the unlocked loop's call for the second one:
        for (Measurement m : activity.getSelectedMeasurements()) {
            if (m.name.equals(second.name)) {
                Method configureGraph = t60.getClass().getDeclaredMethod("configureGraph", Measurement.class, int.class, int.class);
                configureGraph.setAccessible(true);
                configureGraph.invoke(t60, m, 1, 2);
            }
        }
        idle();
        XYPlot plot = t60.getView().findViewById(R.id.XYPlotT60);
        // without "individual curves" the average replaces the two curves
        assertEquals(0, PlotPatch.getSeriesList(plot.getRegistry(), "T60_MEASUREMENT_TAG").size());
        XYSeries average = plot.getRegistry().getSeriesList().get(plot.getRegistry().size() - 1);
        assertEquals(600, valueAt(average, 1000), 60);
    }

    @Test
    public void fftWindowSetterDrawsTheSpectrogramWindows() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        Fragment spectrogram = open(SavedMeasurements.startResults(null), R.id.buttonTXTspectro);
        click(spectrogram.getView().findViewById(R.id.buttonSPOverlayChangeFFT));
        List<Fragment> fragments = spectrogram.getParentFragmentManager().getFragments();
        XYPlot plot = fragments.get(fragments.size() - 1).getView().findViewById(R.id.XYPlotIr);
        List<XYSeries> windows = PlotPatch.getSeriesList(plot.getRegistry(), "WNDWPLOT");
        assertEquals(IrPlotHelper.SoundPressureFragment.sliceCountSetting.value, windows.size());
        // the last window's top starts at the last-at time
        XYSeries last = windows.get(windows.size() - 1);
        assertEquals(IrPlotHelper.SoundPressureFragment.lastAtMsSetting.value,
                last.getX(0).doubleValue() + IrPlotHelper.SoundPressureFragment.fftRiseMsSetting.value, 2);
    }
}
