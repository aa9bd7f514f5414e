package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapRenderer;
import com.calvirio.lt_delay.R;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.dialogs.DialogHelper;
import dsp.Measurement;
import dsp.MeasurementSeries;
import spectrum.SpectrumEvents;
import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
    private static final String logTag;
    private static double lowerBound;
    private static double upperBound;
    private static double cachedOffset, cachedMaxY;

    static class PlotException extends Exception{}

    /**
     * Waterfall view that draws one curve per time slice of the selected measurement and updates
     * as slices arrive through onSeriesUpdate.
     */
    public static class WaterfallFragment extends androidx.fragment.app.d_2 implements SpectrumEvents.ProgressListener {
        static final NumericSetting distDbSetting = new NumericSetting("wfPlotLayoutDistDB", "Vertical distance between slices [dB]", "Vertikaler Abstand der Zeitscheiben [dB]", 0, 50, 2, 2);
        static final NumericSetting slicesSetting = new NumericSetting("wfPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final NumericSetting waveletsPerOctSetting = new NumericSetting("wfPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final NumericSetting riseSetting = new NumericSetting("wfPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 100, 20);
        static final NumericSetting smoothingSetting = new NumericSetting("wfPlotFrSmoothing", "Smoothing", "Glättung", 0, Integer.MAX_VALUE, 2, 2);
        static final NumericSetting endSetting = new NumericSetting("wfPlotLastWindowATms", "End [ms]", "Ende [ms]", 10, 2000, 400, 200);
        static final NumericSetting catmullRomSetting = new NumericSetting("wfPlotCatmullRomSmoothing", "Catmull Rom smoothing", "Catmull Rom Glättung", 0, 10, 3, 3);
        /**
         * This can hold values above the plot's range; onSeriesUpdate clamps it to 200..20000 Hz,
         * so the default Integer.MAX_VALUE plots up to 20000 Hz.
         */
        static final NumericSetting maxFreqSetting = new NumericSetting("wfPlotHighestFreq", "Max. freq. [Hz]", "Max. Freq. [Hz]", 100, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE);
        static final NumericSetting slicesReductionSetting = new NumericSetting("wfPlotSlicesReductionFactor", "Less slices", "Weniger Slices", 1, 4,  1, 1);

        XYPlot plot;
        ArrayList<SpinnerItem<Measurement>> measurementOptions;
        ArrayList<SpinnerItem<Object>> fftOptions = new ArrayList<>();
        ToggleButton fftToggle;
        Spinner waveletLayout, smoothingSpinner, colorSchemeSpinner;
        boolean ignoreSelection;
        TextView fftDetailsText, progressText, hintText;
        ProgressBar progressBar;
        MaterialButtonToggleGroup smoothingGroup, frGroup, slicesGroup, fftTimeGroup;
        private static int counter = 0;
        private long startTime;
        ResponseActivity activity;
        String[] colorScheme;
        private Vector<Measurement> measurements;

        @Override
        public synchronized void onSeriesUpdate(Measurement m, Measurement.FftUpdate.FftUpdateType type, int iCurve, int progressPercent, String curveLabel) {
            try {
                // Rebuilt when there are more curves than colors, so colorScheme[iCurve] below
                // stays in range. At least 3 colors are blended from the measurement color to
                // grey.
                if (colorScheme == null || colorScheme.length < m.fftUpdate.curves.size()){
                    colorScheme = MeasurementSeries.interpolateColors(Math.max(3, m.fftUpdate.curves.size()), m.color, "#999999");
                }
                switch (type) {
                    case FG_INIT:
                        plot.clear();
                        break;
                    case FG_ADD:
                    case FG_LAST:
                        double yStart = m.fftUpdate.referenceLevel();
                        // Clamps the limit, for example 100 becomes 200 and Integer.MAX_VALUE
                        // becomes 20000.
                        int max = Math.min(20000, Math.max(200, maxFreqSetting.value));
                        // An index past the curve list gives null, and the slice is then skipped.
                        Measurement.FftUpdate.FftCurve curve = (m.fftUpdate.curves.size() <= iCurve)? null : m.fftUpdate.curves.get(iCurve);
                        if (null != curve && curve.hasData()) {
                            int n = 0;
                            // Stops at the first frequency above max, so n counts only the leading
                            // run of points. If the first point is already above max, n is 0.
                            for (int i = 0; i < curve.frequencies.length && curve.frequencies[i] <= max; i++) {
                                n = i + 1;
                            }
                            FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries("", n);
                            boolean hasRaMeter = ApplicationHifiApps.instance.purchases.isUnlocked(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
                            // The counter is static, so this toast appears at most 10 times for
                            // all instances together. Because of short-circuiting, it only counts
                            // up when the feature is locked and more than one measurement is
                            // selected.
                            if(!hasRaMeter && measurements.size() > 1 && counter++ < 10){
                                DialogHelper.showLongToast("100 - 500 Hz "+ DeviceDiagnostics.chooseStringByLocale("hidden. ", "ausgeblendet. ") + U(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity);
                            }

                            for (int i = 0; i < n; i++) {
                                double x = curve.frequencies[i];
                                xySeries.setX(x, i);
                                double y = curve.levels[i];
                                // While locked, levels strictly between 100 and 500 Hz are
                                // flattened to 0 before the offset is applied.
                                if (!hasRaMeter && x > 100 && x < 500) y = 0;
                                // Each slice is drawn relative to the reference level and moved
                                // down by distDb per slice index. For example, level -10,
                                // reference -3, distance 2 dB and slice 5 give -10 + 3 - 10 = -17.
                                xySeries.setY(y - yStart - distDbSetting.value * iCurve, i);
                            }


                            int color = Color.parseColor(colorScheme[iCurve]);
                            // The heat color position is iCurve divided by the slice count in
                            // wavelet mode, or by the curve count otherwise. The cast keeps this
                            // from being an integer division, which would give 0 for every slice
                            // but the last. slicesSetting has a minimum of 1, so the divisor is
                            // never zero.
                            int greenHeat0 = HeatMapRenderer.colorFor((double)iCurve / (fftToggle.isChecked() ? slicesSetting.value : m.fftUpdate.curves.size()), HeatMapFormatter.COLOR_SCHEME.CS_BLACK);

                            // The line takes the per-slice scheme color and the area below it is
                            // filled with the heat color. No vertices or point labels are drawn.
                            LineAndPointFormatter lapf = new LineAndPointFormatter(color, null, greenHeat0, null);
                            lapf.getLinePaint().setStrokeWidth(1.0F);
                            lapf.setLegendIconEnabled(false);

                            if (m.dashLength != 0) {
                                lapf.getLinePaint().setStyle(Paint.Style.STROKE);
                                // Dashes are dashLength pixels long with 5 pixel gaps.
                                lapf.getLinePaint().setPathEffect(new DashPathEffect(new float[]{m.dashLength, 5}, 0));
                            }
                            int val = catmullRomSetting.value;
                            // Only values from 2 to 19 turn on centripetal Catmull-Rom smoothing.
                            // 0 or 1 keeps straight segments between points.
                            if (val > 1 && val < 20)
                                lapf.setInterpolationParams(new CatmullRomInterpolator.Params(val, CatmullRomInterpolator.Type.Centripetal));
                            plot.addSeries(xySeries, lapf);
                            // Slice computation fills only the first half of the bar.
                            // PlotCompletionListener sets it to 100 after a draw finishes.
                            progressBar.setProgress(progressPercent / 2);

                            // Elapsed time is shown in whole seconds because of the integer
                            // division.
                            progressText.setText(iCurve + DeviceDiagnostics.chooseStringByLocale(" Curves (", " Kurven (") + curveLabel + "): " + (SystemClock.uptimeMillis() - startTime) / 1000 + " s. Rendering... ");
                            plot.redraw();
                        }
                        break;
                    case FG_CANCEL_DONE:
                        plot.clear();
                        progressBar.setProgress(0);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                FileStorage.logException(activity, logTag, "93671 ", e);
            }
        }

        @Override
        public View w0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View mRootView = inflater.inflate(R.layout.fragment_response_wf, container, false);
            // A previously assigned activity is kept when the view is created again.
            activity = (ResponseActivity) (activity == null? n() : activity);

            ignoreSelection = true;// the wavelet spinner ignores selections while this is set
            measurements = activity.getSelectedMeasurements();
            // With nothing selected the fragment is dismissed and the bare view is returned before
            // any widget is wired.
            if(measurements.size() == 0){
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                W1();
                return mRootView;
            }
            plot = mRootView.findViewById(R.id.XYPlotWF);
            plot.addListener(new PlotCompletionListener());

            boolean hasRaMeter = ApplicationHifiApps.instance.purchases.isUnlocked(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
            mRootView.findViewById(R.id.linearLayoutWfOverlayDemoModus).setVisibility(hasRaMeter ? View.GONE : View.VISIBLE);
            bindBillingButton(activity, mRootView.findViewById(R.id.buttonWfOverlayShop));

            PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);

            styleGraph(plot);

            colorSchemeSpinner = mRootView.findViewById(R.id.spinnerWfMeasurements);
            // Cleared first so that recreating the view does not add the measurements twice.
            measurementOptions.clear();
            for (int i = 0; i < measurements.size(); i++) {
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getLabel() + " " + measurements.get(i).getDetails(false) + "/" + measurements.get(i).getLabel(), i);
                item.data = measurements.get(i);
                measurementOptions.add(item);
            }
            ArrayAdapter<SpinnerItem<Measurement>> mscreensAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, measurementOptions);
            colorSchemeSpinner.setAdapter(mscreensAdapter);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    refreshPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Snackbar.make(mRootView, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });

            smoothingSpinner = mRootView.findViewById(R.id.spinnerWfOverlaySmoothTyp);
            // Cleared first for the same reason. The item values (1, 2, 5, 6, 7) are what gets
            // stored in smoothingSetting.
            fftOptions.clear();
            fftOptions.add(new SpinnerItem<>(U(R.string.data_show_raw), 1));
            fftOptions.add(new SpinnerItem<>(U(R.string.data_show_smoothed) + " 1/24 Oct", 2));
            fftOptions.add(new SpinnerItem<>(U(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            fftOptions.add(new SpinnerItem<>(U(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            fftOptions.add(new SpinnerItem<>(U(R.string.data_show_smoothed) + " 1 Oct", 7));
            ArrayAdapter<SpinnerItem<Object>> fftTypeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, fftOptions);
            smoothingSpinner.setAdapter(fftTypeAdapter);
            smoothingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Guards against a negative position.
                    SpinnerItem<Object> item = fftOptions.get(Math.max(i, 0));
                    smoothingSetting.value = item.value;
                    refreshPlot();
                }

                @Override public void onNothingSelected(AdapterView<?> adapterView) {
                    Snackbar.make(mRootView, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });

            mRootView.findViewById(R.id.buttonWFOverlayClose).setOnClickListener(v ->{
                closeOverlay(mRootView, v);
            });

            fftDetailsText = mRootView.findViewById(R.id.textViewWFOverlayFFTDetails);
            mRootView.findViewById(R.id.buttonWFOverlayChangeFFT).setOnClickListener(v ->{
                onChangeFftClick(v);
            });

            fftToggle = mRootView.findViewById(R.id.toggleButtonWFOverlayFftWavelet);
            fftToggle.setOnClickListener(v -> {
                onWaveletToggleClick(v);
            });

            // Wavelet Adjust
            waveletLayout = mRootView.findViewById(R.id.spinnerWFOverlayWaveletsPerOct);
            ArrayAdapter<SpinnerItem<Object>> waveletNumberAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, IrPlotHelper.buildOctaveBands());
            waveletLayout.setAdapter(waveletNumberAdapter);
            waveletLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ignoreSelection) return;
                    // The list is built again to resolve the position. This relies on
                    // buildOctaveBands returning the same order the adapter was given.
                    SpinnerItem<Object> swi = IrPlotHelper.buildOctaveBands().get(position);
                    waveletsPerOctSetting.value = swi.value;
                    refreshPlot();
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            Button waveletDistMinus = mRootView.findViewById(R.id.buttonWFOverlayDistMinus);
            Button waveletDistPlus = mRootView.findViewById(R.id.buttonWFOverlayDistPlus);
            // Both buttons share one listener, and the handler tells them apart by the clicked
            // view v.
            View.OnClickListener listener = v -> changeDistance(waveletDistMinus, mRootView, v);
            waveletDistMinus.setOnClickListener(listener);
            waveletDistPlus.setOnClickListener(listener);

            progressText = mRootView.findViewById(R.id.textViewWfOverlayProgressBar);
            progressBar = mRootView.findViewById(R.id.progressBarWFOverlay);
            smoothingGroup = mRootView.findViewById(R.id.materialButtonToggleGroupWfOverlayPerformanceSmoothing);
            frGroup = mRootView.findViewById(R.id.materialButtonToggleGroupWfOverlayPerformanceHighestFreq);
            slicesGroup = mRootView.findViewById(R.id.materialButtonToggleGroupWfOverlayPerformanceSlicesReductionFactor);
            fftTimeGroup = mRootView.findViewById(R.id.materialButtonToggleGroupWfOverlayPerformanceFFTTimeReductionFactor);
            MaterialButtonToggleGroup[] mbtgArray = new MaterialButtonToggleGroup[]{smoothingGroup, frGroup, slicesGroup, fftTimeGroup};

            TextView textViewWfOverlayPerformanceSmoothing = mRootView.findViewById(R.id.textViewWfOverlayPerformanceSmoothing);
            TextView textViewWfOverlayPerformanceHighestFreq = mRootView.findViewById(R.id.textViewWfOverlayPerformanceHighestFreq);
            TextView textViewWfOverlayPerformanceSlicesReductionFactor = mRootView.findViewById(R.id.textViewWfOverlayPerformanceSlicesReductionFactor);
            TextView textViewWfOverlayPerformanceFFTTimeReductionFactor = mRootView.findViewById(R.id.textViewWfOverlayPerformanceFFTTimeReductionFactor);

            // Each toggle button carries its value as a text tag. The tags are set here, before
            // the group listeners below are added.
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSmoothingBest).setTag("10");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSmoothingMid).setTag("3");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSmoothingFastest).setTag("1");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceHighestFreqUnlimited).setTag(String.valueOf(88888));
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceHighestFreq2kHz).setTag("2000");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceHighestFreq200).setTag("200");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSlicesReductionFactor1).setTag("1");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSlicesReductionFactor2).setTag("2");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceSlicesReductionFactor4).setTag("4");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceFFTTimeReductionFactorBest1).setTag("1");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceFFTTimeReductionFactor2).setTag("2");
            mRootView.findViewById(R.id.buttonWfOverlayPerformanceFFTTimeReductionFactorFastest4).setTag("4");

            // The same handler serves all four performance groups.
            for (MaterialButtonToggleGroup mbtg : mbtgArray) {
                mbtg.addOnButtonCheckedListener((group, checkedId, isChecked) -> applyToggleSelection(group, checkedId, isChecked));
            }
            bindMeasurementsButton(mRootView.findViewById(R.id.buttonWFOverlayExplain), activity, "WF");
            mRootView.findViewById(R.id.buttonWFOverlayResetToDefault).setOnClickListener(v ->{
                onResetDefaultClick(v);
            });
            hintText = mRootView.findViewById(R.id.textViewWfOverlayHint);

            mRootView.findViewById(R.id.buttonDoneWF).setOnClickListener(v -> {
                onDoneClick(v);
            });

            mRootView.findViewById(R.id.buttonWfReset).setOnClickListener(v -> {
                onResetClick(v);
            });

            mRootView.findViewById(R.id.buttonWfSet).setOnClickListener(v -> {
                onSetClick(mRootView, v);
            });
            return mRootView;
        }



        /**
         * Marks the plot as finished after each draw, with the elapsed time and memory info.
         */
        class PlotCompletionListener implements PlotListener {

            private void showFinishedTime() {
                progressBar.setProgress(100);
                String finishedAt = DeviceDiagnostics.chooseStringByLocale(" finished at ", " abgeschlossen bei ");
                String txt = progressText.getText().toString();
                // Drops the previous "finished at" suffix so repeated redraws do not stack it.
                if(txt.indexOf(finishedAt) >= 0) txt = txt.substring(0, txt.indexOf(finishedAt));
                progressText.setText(txt + finishedAt + (SystemClock.uptimeMillis() - startTime) / 1000 + " s. " + DeviceDiagnostics.describeMemory(activity));
            }

            @Override
            public void onAfterDraw(Plot plot, Canvas canvas) {
                // Posted to the UI thread because it changes views, and the draw callback may
                // arrive on another thread.
                activity.runOnUiThread(() -> showFinishedTime());
            }

            @Override
            public void onBeforeDraw(Plot plot, Canvas canvas) {

            }
        }

        /**
         * Runs after the FFT dialog: refreshes the details text, then replots with the new
         * settings.
         */
        public class FftDetailsUpdater implements DialogHelper.SimpleCallback {
            @Override
            public void onAction() {

                WaterfallFragment.showFftDetails(activity, fftDetailsText);
                refreshPlot();
            }
        }
    }

}
