package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.androidplot.PlotPatch;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.SpinnerItem;
import dsp.Measurement;
import dsp.RoomConfig;

/**
 * Waterfall, spectrogram and room heat map, opened from the RESULT tab (ra_meter mode, no purchase) on saved
 * measurements of a sweep with one echo (0.3, 5 ms later) in faint noise.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultPlotsTest {
    private static final String IMG = "<img src=\"data:image/png;base64,";
    private ResponseActivity activity;

    @After
    public void leaveRaMeter() {
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.lt_delay;
    }

    /** Runs the main looper while the computation threads report. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Clicks a RESULT button as the user does, and returns the plot fragment it opened once it has drawn. */
    private Fragment open(int button) throws InterruptedException {
        if (activity == null) {
            SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.ra_meter;
            activity = SavedMeasurements.startResults(null);
        }
        activity.findViewById(button).performClick();
        settle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // past the delay after which the fragments take the user's selections
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return fragments.get(fragments.size() - 1);
    }

    private void click(Fragment f, int id) throws InterruptedException {
        f.requireView().findViewById(id).performClick();
        settle();
    }

    private static BubbleSeries heatMap(XYPlot plot) {
        return (BubbleSeries) PlotPatch.getSeries(plot, "SERIES_HEATMAP").getSeries();
    }

    /** Level (dB re the strongest) of the heat map point at hz and ms. */
    private static double at(BubbleSeries map, double hz, double ms) {
        for (int i = 0; i < map.size(); i++)
            if (map.getX(i).doubleValue() == hz && Math.abs(map.getY(i).doubleValue() - ms) < 1)
                return map.getZ(i).doubleValue();
        throw new AssertionError(hz + " Hz " + ms + " ms");
    }

    @Test
    public void waterfallDrawsTheDecayOfTheSlicesAndKeepsItsSettings() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        IrPlotHelper.WaterfallFragment wf = (IrPlotHelper.WaterfallFragment) open(R.id.buttonTXTwaterfall);
        // highest frequency 2 kHz, then 3 dB between the slices (redraws)
        click(wf, R.id.buttonWfOverlayPerformanceHighestFreq2kHz);
        click(wf, R.id.buttonWFOverlayDistPlus);
        Measurement.FftUpdate data = ((SpinnerItem<Measurement>) wf.measurementSpinner.getSelectedItem()).data.waterfallData;
        List<XYSeries> slices = wf.plot.getRegistry().getSeriesList();
        assertEquals(30, slices.size());
        double ref = data.referenceLevel();
        for (int i = 0; i < slices.size(); i++) {
            XYSeries s = slices.get(i);
            assertEquals(7, s.size()); // 20 .. 1280 Hz
            for (int j = 0; j < s.size(); j++) {
                double x = s.getX(j).doubleValue(); // 100..500 Hz hidden without the purchase (demo)
                assertEquals((x > 100 && x < 500 ? 0 : data.curves.get(i).levels[j]) - ref - 3 * i, s.getY(j).doubleValue(), 1e-9);
            }
        }
        // the onset slice holds the strongest level at 1280 Hz; 21 ms later the response has decayed into the noise
        assertEquals(0, slices.get(0).getY(6).doubleValue(), 3);
        assertTrue(slices.get(1).getY(6).doubleValue() + 3 < -40);

        click(wf, R.id.buttonDoneWF);
        assertTrue(IrPlotHelper.WaterfallFragment.imageBase64.startsWith(IMG));
        Hashtable<String, String> settings = ApplicationHifiApps.appState.settings;
        assertEquals("2000", settings.get("wfPlotHighestFreq"));
        assertEquals("3", settings.get("wfPlotLayoutDistDB"));
        assertTrue(ApplicationHifiApps.appState.note.contains("Wavelet 1/1 Oct. Range: 600 ms"));
        // opened again, the toggles show the stored choices
        wf = (IrPlotHelper.WaterfallFragment) open(R.id.buttonTXTwaterfall);
        assertEquals(R.id.buttonWfOverlayPerformanceHighestFreq2kHz, wf.frGroup.getCheckedButtonId());
        assertEquals(R.id.buttonWfOverlayPerformanceSlicesReductionFactor1, wf.slicesGroup.getCheckedButtonId());
    }

    @Test
    public void spectrogramShowsTheImpulseAndItsEchoInTime() throws Exception {
        SavedMeasurements.save("LIST_room/L_1", 'L', 5000);
        Hashtable<String, String> settings = ApplicationHifiApps.appState.settings;
        IrPlotHelper.SoundPressureFragment.fillSettings(settings, true);
        settings.put("spPlotLastWindowATms", "10"); // FFT slices up to 10 ms
        settings.put("spPlotDBPerColor", "5"); // colours over 4 x 5 dB
        IrPlotHelper.SoundPressureFragment sp = (IrPlotHelper.SoundPressureFragment) open(R.id.buttonTXTspectro);
        assertEquals(View.VISIBLE, sp.requireView().findViewById(R.id.linearLayoutSPOverlayDemoModus).getVisibility());
        // 1/1 octave wavelets: at 1280 Hz the impulse at 0 ms, its echo (0.3 = -10.5 dB) at 5 ms, then noise
        BubbleSeries map = heatMap(sp.plot);
        double onset = at(map, 1280, 0);
        assertEquals(-10.5, at(map, 1280, 5) - onset, 1);
        assertTrue(at(map, 1280, 20) - onset < -40);
        assertTrue(sp.colorLegendText.getText().toString().contains("-20.0 dB ... 0.0 dB"));
        assertTrue(sp.fftDetailsText.getText().toString().contains("Slices: 20 reduced to 11"));

        click(sp, R.id.toggleButtonSPOverlayFftWavelet);
        map = heatMap(sp.plot);
        assertEquals(-10, map.getY(0).doubleValue(), 1e-9);
        assertEquals(10, map.getY(map.size() - 1).doubleValue(), 1e-9);
        click(sp, R.id.buttonDoneSp);
        assertTrue(IrPlotHelper.SoundPressureFragment.pendingPlotState.startsWith(IMG));
        assertEquals("fft", settings.get("spPlotWaveletOrFFT"));
        assertTrue(ApplicationHifiApps.appState.note.contains("<td>Rise time [ms]</td><td>20</td>"));
    }

    @Test
    public void heatMapShowsTheLevelAtEachMicrophonePosition() throws Exception {
        double[] gains = {1, 0.5, 0.25};
        for (int i = 0; i < 3; i++) {
            RoomConfig room = new RoomConfig(RoomConfig.DIRECTORY_ROOMS, RoomConfig.NEW_ROOM_PREFIX + i);
            room.getCurrentMicrophone(null).xMm = 1000 + 1000 * i;
            room.getCurrentMicrophone(null).yMm = 2000;
            SavedMeasurements.save("LIST_room/L_" + i, 'L', 5000, gains[i], room);
        }
        IrPlotHelper.HeatmapFragment z1 = (IrPlotHelper.HeatmapFragment) open(R.id.buttonTXTroomDist);
        // bubbles at 100 Hz: each position in the 5 dB band of its level (bands from the start level up)
        List<XYSeries> bands = new ArrayList<>(z1.plot.getRegistry().getSeriesList().subList(1, 6));
        z1.firstSpinner.setSelection(1); // Heatmap
        ShadowLooper.idleMainLooper();
        BubbleSeries map = heatMap(z1.plot);
        assertEquals(3, map.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(1.0 + i, map.getX(i).doubleValue(), 1e-9);
            assertEquals(2.0, map.getY(i).doubleValue(), 1e-9);
            assertEquals(20 * Math.log10(gains[i]), map.getZ(i).doubleValue() - map.getZ(0).doubleValue(), 0.1);
            int band = 0;
            while (band < 4 && map.getZ(i).doubleValue() > z1.rangeValues[band]) band++;
            assertEquals(1.0 + i, bands.get(band).getX(i).doubleValue(), 1e-9);
        }

        click(z1, R.id.buttonDoneZ1);
        assertTrue(IrPlotHelper.HeatmapFragment.cachedValue.startsWith(IMG));
        assertTrue(ApplicationHifiApps.appState.note.contains("<td>Heatmap</td>"));
        // opened again, it shows the heat map as stored
        z1 = (IrPlotHelper.HeatmapFragment) open(R.id.buttonTXTroomDist);
        assertEquals(3, heatMap(z1.plot).size());
    }
}
