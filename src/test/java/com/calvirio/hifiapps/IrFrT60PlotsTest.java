package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.androidplot.PlotPatch;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.dialogs.SliderController;
import dsp.FreqTable;
import dsp.Measurement;
import dsp.RoomConfig;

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
    public void frPlotWarnsOfAnUncalibratedMicrophone() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        Fragment fr = open(SavedMeasurements.startResults(null), R.id.buttonTXTshowFR);
        XYPlot plot = fr.getView().findViewById(R.id.XYPlotFr);
        assertTrue(plot.getDomainTitle().getText().endsWith("uncalibrated microphone"));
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
        XYSeries window = windows.get(0);
        double rise = IrPlotHelper.SoundPressureFragment.fftRiseMsSetting.value;
        double topFall = IrPlotHelper.SoundPressureFragment.fftTopFallMsSetting.value;
        double x0 = window.getX(0).doubleValue(), top = maxBetween(window, x0, x0 + rise + topFall);
        // one point every 16 samples (2 ms at 8 kHz) up to 3/4 of top+fall stays at the top
        for (int i = 0; i < window.size(); i++) {
            double x = window.getX(i).doubleValue() - x0;
            if (x >= rise && x <= rise + 0.75 * topFall - 2) assertEquals("at " + x + " ms", top, window.getY(i).doubleValue(), 1e-9);
        }
    }

    /**
     * Saves a measurement of the sweep heard directly and, gain as loud, delay samples later, with the
     * microphone at x, y, h mm in a new room (speaker L at 400, 3600, 1000 mm).
     */
    private static Measurement saveEcho(String path, int delay, double gain, int x, int y, int h) {
        Activity c = Robolectric.buildActivity(Activity.class).get();
        RoomConfig room = new RoomConfig(RoomConfig.DIRECTORY_ROOMS, RoomConfig.NEW_ROOM_PREFIX + path);
        room.getCurrentMicrophone(c).setPosition(x, y, h);
        double[] rec = SavedMeasurements.recording(c, 5000, 1.0, 0), out = rec.clone();
        for (int i = delay; i < rec.length; i++) out[i] += gain * rec[i - delay];
        return SavedMeasurements.save(c, path, 'L', "#FF0000", room, out);
    }

    private static double maxBetween(XYSeries series, double from, double to) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < series.size(); i++) {
            double x = series.getX(i).doubleValue();
            if (x >= from && x <= to) max = Math.max(max, series.getY(i).doubleValue());
        }
        return max;
    }

    /** The frequency of the lowest point between from and to Hz. */
    private static double notchBetween(XYSeries series, double from, double to) {
        int notch = -1;
        for (int i = 0; i < series.size(); i++) {
            double x = series.getX(i).doubleValue();
            if (x >= from && x <= to && (notch < 0 || series.getY(i).doubleValue() < series.getY(notch).doubleValue())) notch = i;
        }
        return series.getX(notch).doubleValue();
    }

    @Test
    public void irPlotShowsTheUnfilteredLevelsAndKeepsTheAveraging() throws Exception {
        // a reflection of half the level (-6.02 dB) 12.5 ms after the direct sound
        Measurement m = saveEcho("LIST_room/L_1", 100, 0.5, 2000, 2000, 1200);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        Fragment ir = open(activity, R.id.buttonTXTshowIR);
        click(ir.getView().findViewById(R.id.buttonIrOverlayXMsOrM));
        XYPlot plot = ir.getView().findViewById(R.id.XYPlotIr);
        XYSeries max = PlotPatch.getSeriesList(plot.getRegistry(), m.getTag()).get(0);
        // the default "Max unfiltered" curve is not smoothed by the 1 ms averaging
        assertTrue(plot.getRangeTitle().getText().toString().startsWith("Max unfiltered"));
        assertEquals(0, maxBetween(max, -1, 1), 0.01);
        assertEquals(-6.02, maxBetween(max, 11.5, 13.5), 1);

        // averaging released at "0 (off)" is stored on Done and shown so again
        SeekBar avg = ir.getView().findViewById(R.id.seekBarIrOverlayAvg);
        Field controller = IrPlotHelper.IrPlotFragment.class.getDeclaredField("avgController");
        controller.setAccessible(true);
        ((SliderController) controller.get(ir)).value = 0.05;
        Shadows.shadowOf(avg).getOnSeekBarChangeListener().onStopTrackingTouch(avg);
        click(ir.getView().findViewById(R.id.buttonDoneIR));
        assertEquals("50", ApplicationHifiApps.appState.settings.get("irPlotAvgMicroSec"));
        ir = open(activity, R.id.buttonTXTshowIR);
        assertEquals("0 (off)", ((TextView) ir.getView().findViewById(R.id.textViewIROverlayAvgValue)).getText().toString());
        // the settings table lives on in the next test: back to the defaults
        click(ir.getView().findViewById(R.id.buttonIrOverlayResetToDefault));
        click(ir.getView().findViewById(R.id.buttonDoneIR));
    }

    @Test
    public void frPlotDrawsTheFloorReflectionOfThePlacesAndKeepsItWithTheTargetCurve() throws Exception {
        // a floor path 0.52 m longer than the direct one (notch 332 Hz), heard 12 samples (0.51 m) later
        saveEcho("LIST_room/L_1", 12, 0.5, 3600, 600, 1200);
        // a microphone near the floor, far off: 0.04 m (notch 4 kHz)
        saveEcho("LIST_room/L_2", 0, 0, 3600, 200, 100);
        // the default room's microphone has no place
        SavedMeasurements.save("LIST_room/L_3", 'L', 5000);
        ResponseActivity activity = SavedMeasurements.startResults(null);
        Fragment fr = open(activity, R.id.buttonTXTshowFR);
        XYPlot plot = fr.getView().findViewById(R.id.XYPlotFr);
        click(fr.getView().findViewById(R.id.buttonFrSet));
        click(fr.getView().findViewById(R.id.toggleButtonFrOverlayReflectionOnOff));
        Spinner places = fr.getView().findViewById(R.id.spinnerFrOverlayReflectionMeasurements);
        assertEquals(3, places.getCount());
        assertTrue(places.getItemAtPosition(0).toString().startsWith("0.52 m"));
        assertTrue(places.getItemAtPosition(1).toString().startsWith("0.04 m"));
        assertEquals("some measurements not applicable", places.getItemAtPosition(2).toString());
        // the drawn reflection has its notch where the measured curve has it
        XYSeries reflection = PlotPatch.getSeries(plot, "SERIESTAG_FB_FREE").getSeries();
        XYSeries measured = plot.getRegistry().getSeriesList().get(0);
        assertEquals(notchBetween(measured, 250, 450), notchBetween(reflection, 250, 450), 1);
        // the 0.04 m window reaches the end of the frequency table
        places.setSelection(1);
        idle();
        reflection = PlotPatch.getSeries(plot, "SERIESTAG_FB_FREE").getSeries();
        assertEquals(FreqTable.frequencies[FreqTable.frequencies.length - 1], reflection.getX(reflection.size() - 1).doubleValue(), 1e-9);

        click(fr.getView().findViewById(R.id.checkboxFrOverlayTargetCurveEBU));
        click(fr.getView().findViewById(R.id.buttonDoneFR));
        assertEquals(0.04, Double.parseDouble(ApplicationHifiApps.appState.settings.get("frPlotReflection")), 0.005);
        fr = open(activity, R.id.buttonTXTshowFR);
        assertTrue(((ToggleButton) fr.getView().findViewById(R.id.toggleButtonFrOverlayReflectionOnOff)).isChecked());
        assertTrue(((CheckBox) fr.getView().findViewById(R.id.checkboxFrOverlayTargetCurveEBU)).isChecked());
        plot = fr.getView().findViewById(R.id.XYPlotFr);
        assertTrue(PlotPatch.getSeries(plot, "SERIESTAG_FB_FREE") != null && PlotPatch.getSeries(plot, "TARGETCURVE_2") != null);
        // the reopened text and the report name the kept distance
        assertEquals("0.04 m", ((TextView) fr.getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc)).getText().toString());
        assertTrue(IrPlotHelper.FrPlotFragment.buildSummaryHtml().toString().contains("reflection @ 0.04 m"));
        // the settings table lives on in the next test: back to the defaults
        click(fr.getView().findViewById(R.id.buttonFrOverlayResetToDefault));
        click(fr.getView().findViewById(R.id.buttonDoneFR));
    }
}
