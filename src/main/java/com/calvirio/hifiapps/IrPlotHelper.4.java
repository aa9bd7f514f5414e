package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.w_2;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import wavelet.SpectrumEvents;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper {

    private static final String logTag;

    private static double cachedMaxY2;
    private static double cachedOffset;
    private static double cachedMaxY;
    private static double rangeMax;
    private static double lowerBound;
    private static double upperBound;
    private static double labelStartX;

    static class PlotException extends Exception {
    }

    public static class SoundPressureFragment
        extends androidx.fragment.app.d_2
        implements SpectrumEvents.ProgressListener {

        static final TextSetting plotModeSetting = new TextSetting("spPlotWaveletOrFFT",
            "Wavelet or FFT", "Wavelet oder FFT", "wavelet", "wavelet");

        static final TextSetting colorSchemeSetting;

        static final NumericSetting
            colorRangeStepsSetting,
            waveletOctSetting,
            totalMsSetting;

        static final NumericSetting
            fftOverlapSetting,
            fftRiseMsSetting,
            fftTopFallMsSetting,
            sliceCountSetting,
            firstAtMsSetting,
            lastAtMsSetting,
            waveletMsSetting;

        /**
         * Base64 image of the last plot, taken on Done. It is static, so all instances share it.
         */
        static String pendingPlotState = null;
        Spinner colorScmSpinner, colorRangeStartSpinner, colorRangeStepsSpinner,
            octaveSpinner, curveSpinner;
        LinearLayout overlayLayout;
        ToggleButton fftToggle;
        TextView labelTwo, labelFour, fftDetailsText, colorLegendText;
        ProgressBar progressBar;
        ResponseActivity activity;
        DialogHelper.SimpleCallback closeListener;
        private Vector<Measurement> measurements;
        /**
         * Counts shown alerts for this instance only. It resets when a new fragment is created.
         */
        private int alertCount = 0;
        XYPlot plot;

        /**
         * With isDefault, most keys get defaultValue. The wavelet octave and FFT overlap keys get
         * the literals 1 and 2 instead. The octave key is written twice, and the second put wins.
         */
        public static void fillSettings(Hashtable<String, String> settings, boolean isDefault) {
            settings.put(plotModeSetting.key,
                isDefault ? plotModeSetting.defaultValue : plotModeSetting.value);
            settings.put(colorSchemeSetting.key, isDefault ? colorSchemeSetting.defaultValue : colorSchemeSetting.value);
            settings.put(colorRangeStepsSetting.key, (isDefault ? colorRangeStepsSetting.defaultValue : colorRangeStepsSetting.value)+"");
            settings.put(waveletOctSetting.key, (isDefault ? waveletOctSetting.defaultValue : waveletOctSetting.value)+"");
            settings.put(totalMsSetting.key, (isDefault ? totalMsSetting.defaultValue : totalMsSetting.value)+"");

            settings.put(waveletOctSetting.key, (isDefault ? 1 : waveletOctSetting.value) + "");
            settings.put(fftOverlapSetting.key, (isDefault ? 2 : fftOverlapSetting.value) + "");
            settings.put(fftTopFallMsSetting.key,
                (isDefault ? fftTopFallMsSetting.defaultValue : fftTopFallMsSetting.value) + "");
            settings.put(lastAtMsSetting.key, (isDefault ? lastAtMsSetting.defaultValue : lastAtMsSetting.value) + "");
            settings.put(waveletMsSetting.key, (isDefault ? waveletMsSetting.defaultValue : waveletMsSetting.value) + "");
            settings.put(fftRiseMsSetting.key, (isDefault ? fftRiseMsSetting.defaultValue : fftRiseMsSetting.value) + "");
            settings.put(sliceCountSetting.key, (isDefault ? sliceCountSetting.defaultValue : sliceCountSetting.value) + "");
            settings.put(firstAtMsSetting.key, (isDefault ? firstAtMsSetting.defaultValue : firstAtMsSetting.value) + "");
        }

        /**
         * Both the domain (20..20000 Hz, log10) and the range are fixed before each run. The range
         * never starts below -10 and spans at least 100. For example, first 5 and last 300 give
         * 5..295, and first -50 gives -10..350.
         */
        private synchronized void redrawPlot(String triggerMsg) {
            int vMin = Math.max(-10, firstAtMsSetting.value);
            int vMax = Math.max(100, lastAtMsSetting.value - firstAtMsSetting.value);

            Integer hiBound = 20000;
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
            plot.setRangeStep(StepMode.INCREMENT_BY_1_2_5, 20);
            plot.setDomainBoundaries(20, hiBound, BoundaryMode.FIXED);
            plot.setRangeBoundaries(vMin, vMax, BoundaryMode.FIXED);
            plot.getOuterLimits().set(20, hiBound, vMin, vMax);

            if (!fftToggle.isChecked()) {
                plot.setRangeLabel(" 1/" + waveletOctSetting.value + " oct Wavelet ");
            } else {
                plot.setRangeLabel(" FFT " + DeviceDiagnostics.chooseStringByLocale("Bandwidth ", "Bandbreite ") + (fftTopFallMsSetting.value + fftRiseMsSetting.value) + " ms ");
            }
            plot.setDomainLabel("Hz");
            plot.getGraph().log10Scale = true;

            // The selected curve item must carry a Measurement. Any other payload throws here, and
            // the caller in N0 logs it.
            Measurement m = (Measurement) ((SpinnerItem) curveSpinner.getSelectedItem()).data;
            startProcessing(m, triggerMsg);

            plot.redraw();
        }

        /**
         * For example, start 0 and steps 10 show "to 40 dB". A missing spinner selection throws,
         * which is logged, and the label then shows "-".
         */
        private void updateRangeText() {
            try {
                final int start = ((SpinnerItem) colorRangeStartSpinner.getSelectedItem()).value;
                final int steps = ((SpinnerItem) colorRangeStepsSpinner.getSelectedItem()).value;
                labelTwo.setText(String.format(Locale.ENGLISH,
                    DeviceDiagnostics.chooseStringByLocale("to", "bis") + " %d dB", start + steps * 4));
            } catch (Exception e) {
                FileStorage.logError(activity, IrPlotHelper.logTag, "56745 ", e);
                labelTwo.setText("-");
            }
        }

        /**
         * Results come back asynchronously through this fragment's ProgressListener methods. Any
         * running wavelet job is cancelled first, so only the newest job is started.
         */
        private void startProcessing(Measurement m, String triggerMsg) {
            try {
                double yScaleMax = Math.abs(-0.10000000000000009);
                // With yScaleMax at 0.1 this flag is false, so the wavelet/FFT branch is the one
                // that runs.
                boolean smallBlackHeatMap = yScaleMax >= 1.111111E06;

                ArrayList<Number> x = new ArrayList<>();
                ArrayList<Number> y = new ArrayList<>();
                ArrayList<Number> heat = new ArrayList<>();

                plot.clear();
                labelFour.setText("start...");
                progressBar.setProgress(0);

                if (smallBlackHeatMap) {
                    fillGridData(x, y, heat);
                    double scalePadding = 2.0;
                    double peakDrop = 1.0;
                    plotHeatMap(scalePadding, x, y, heat, peakDrop, peakDrop);
                } else {
                    boolean isWavelet = !(this.fftToggle.isChecked());

                    SpectrumEvents.WaveletRunnable.cancelRunning();
                    if (isWavelet) {
                        SpectrumEvents.WaveletRunnable wr = new SpectrumEvents.WaveletRunnable(
                            activity,
                            true,
                            waveletOctSetting.value,
                            totalMsSetting.value,
                            m,
                            this);
                        // The thread name carries the trigger message so that worker threads can
                        // be told apart.
                        new Thread(wr, "WaveletsSP_" + triggerMsg).start();
                    } else { // run FFT
                        Measurement.FftComputeTask fc = new Measurement.FftComputeTask(activity,
                            m,
                            fftRiseMsSetting.value,
                            fftTopFallMsSetting.value,
                            lastAtMsSetting.value,
                            firstAtMsSetting.value,
                            sliceCountSetting.value,
                            fftOverlapSetting.value,
                            this);
                        new Thread(fc, "FFT_SP_" + triggerMsg).start();
                    }
                }
            } catch (Exception e) {
                FileStorage.logError(activity, IrPlotHelper.logTag, "45790 ", e);
            }
        }

        private void updateSummary() {
            // Allowed slice count is end + 1. For example, end 20 allows 21 slices, so a setting
            // of 30 is shown as "reduced to 21".
            final int cSc = ((IrPlotHelper.WaterfallFragment.endSetting.value / 1) + 1);
            final String maxWarn =
                (cSc < sliceCountSetting.value) ? (" reduced to " + cSc + " (min. 1 ms between curves)") : "";
            final int winWidth = 1000;
            String windowMsg = "";
            if (plotModeSetting.value.equals("fft")) {
                windowMsg = "FFT Window: \r\n" +
                    U(R.string.rise_time) + ": " + fftRiseMsSetting.value + " ms + " +
                    U(R.string.top_fall_time) + ": " + fftTopFallMsSetting.value + " ms = " +
                    (fftRiseMsSetting.value + fftTopFallMsSetting.value) +
                    " ms " + String.format(Locale.ENGLISH,
                    "(%.0f Hz)", winWidth * 1.0 / (fftRiseMsSetting.value + fftTopFallMsSetting.value));
            }
            fftDetailsText.setText(U(R.string.slice_count) + ": " + sliceCountSetting.value + maxWarn + "\r\n" +
                U(R.string.first_at) + ": " + firstAtMsSetting.value + " ms\r\n" +
                U(R.string.last_at) + ": " + lastAtMsSetting.value + " ms\r\n" +
                windowMsg);
        }

        /**
         * Fills 16 rows by 10 columns, i.e. 160 points. All three lists stay index-aligned, with y
         * as the outer loop. Rows 50 and 100 get -1 at 200 Hz and 1 at 100 and 1000 Hz, and every
         * other point gets 0.
         */
        private static void fillGridData(
            ArrayList<Number> xField,
            ArrayList<Number> yField,
            ArrayList<Number> heatField) {

            final int[] hz = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};
            final int[] y = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};

            for (int _y : y) {
                for (int _x : hz) {
                    xField.add(_x);
                    yField.add(_y);
                    if ((_x == 200) && (_y == 50 || _y == 100)) {
                        heatField.add(-1);
                    } else if ((_x == 100 || _x == 1000) && (_y == 50 || _y == 100)) {
                        heatField.add(1);
                    } else {
                        heatField.add(0);
                    }
                }
            }
        }

        private void plotHeatMap(
            final double peakPadding,
            ArrayList<Number> xField,
            ArrayList<Number> yField,
            ArrayList<Number> heat,
            final double rangeHeightF,
            double pixelHeight) {

            try {
                BubbleSeries series = new BubbleSeries(xField, yField, heat, "", "SERIES_HEATMAP");
                HeatMapFormatter formatter1 = new HeatMapFormatter();
                final int start = ((SpinnerItem) colorRangeStartSpinner.getSelectedItem()).value;
                final int steps = ((SpinnerItem) colorRangeStepsSpinner.getSelectedItem()).value;
                // Colour range runs from start down by steps * 4 dB. For example, start 0 and
                // steps 10 give -40 .. 0 dB.
                formatter1.minValue = start - steps * 4;
                formatter1.maxValue = start;
                colorLegendText.setText(String.format(Locale.ENGLISH,
                    DeviceDiagnostics.chooseStringByLocale("Colors (values %.1f dB ... %.1f dB)",
                        "Farben (Werte %.1f dB ... %.1f dB)"),
                    formatter1.minValue, formatter1.maxValue));

                // Clearing first keeps exactly one heat map series on the plot.
                plot.clear();

                formatter1.setLegendIconEnabled(false);
                formatter1.rangeHeightFactor = rangeHeightF;
                formatter1.pixelHeight = pixelHeight;
                formatter1.axisOrder = HeatMapFormatter.AxisOrder.FIRST_F_2ND_T;
                HeatMapFormatter.COLOR_SCHEME colorScheme =
                    HeatMapFormatter.COLOR_SCHEME.fromName(((SpinnerItem) colorScmSpinner.getSelectedItem()).name);
                formatter1.colorScheme = colorScheme;
                plot.addSeries(series, formatter1);

                formatter1.setLegendIconEnabled(true);
                plot.getLegend().setDrawIconBorderEnabled(false);
                plot.getLegend().getSize().setWidth(new SizeMetric(1, SizeMode.RELATIVE));
                plot.getLegend().setIconSize(plot.getLegend().getSize());
                plot.setDomainLabel("SPL in dB");
                plot.redraw();
            } catch (Exception e) {
                FileStorage.logError(activity, IrPlotHelper.logTag, "93755 ", e);
            }
        }

        /**
         * When no image is stored, the table holds only "No graphics". Otherwise it shows the FFT
         * or wavelet rows to match the plot mode.
         */
        public static StringBuilder buildReportHtml() {
            StringBuilder buf = new StringBuilder("<table class=\"table\"><thead>\n");
            buf.append("<tr><th colspan=2>Spectrogram" + DeviceDiagnostics.chooseStringByLocale("", "m") + "</th></tr>\n");
            buf.append("</thead><tbody>\n");

            if (pendingPlotState == null || pendingPlotState.length() == 0) {
                buf.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            } else {
                buf.append("<tr><td>" + plotModeSetting.getTitle() + "</td><td>" + plotModeSetting.value + "</td></tr>\n");
                if ("fft".equals(plotModeSetting.value)) {
                    buf.append("<tr><td>" + fftRiseMsSetting.getTitle() + "</td><td>" + fftRiseMsSetting.value + "</td></tr>\n");
                    buf.append("<tr><td>" + fftTopFallMsSetting.getTitle() + "</td><td>" + fftTopFallMsSetting.value + "</td></tr>\n");
                } else {
                    buf.append("<tr><td>" + waveletOctSetting.getTitle() + "</td><td>" + waveletOctSetting.value + "</td></tr>\n");
                }
                buf.append("<tr><td>" + totalMsSetting.getTitle() + "</td><td>" + totalMsSetting.value + "</td></tr>\n");
                buf.append("<tr><td>" + colorSchemeSetting.getTitle() + "</td><td>" + colorSchemeSetting.value + "</td></tr>\n");
                buf.append("<tr><td>" + colorRangeStepsSetting.getTitle() + "</td><td>" + colorRangeStepsSetting.value + "</td></tr>\n");
            }

            buf.append("</tbody>\n").append("</table>\n");
            return buf;
        }

        /**
         * Opens the fragment only when no image is stored yet, and returns at once. The first call
         * therefore returns null, and the image becomes available once Done is pressed.
         */
        public static String showSpectrogramImage(ResponseActivity activity, DialogHelper.SimpleCallback closeListen) {
            if (pendingPlotState == null) {
                androidx.fragment.app.n_2 fManager = activity.F();
                SoundPressureFragment f = SoundPressureFragment.newInstance(activity, closeListen);
                w_2 fTrans = fManager.m();
                fTrans.t(4097);
                fTrans.b(android.R.id.content, f).h();
            }

            return pendingPlotState;
        }

        /**
         * Order matters here. The plot mode must be loaded before the toggle and overlay read it.
         * The octave must be loaded before its spinner is selected. updateSummary runs last, once
         * all values are in.
         */
        private void loadSettings() {
            // load curve settings for spectrogram

            colorSchemeSetting.value = ApplicationHifiApps.appState.settings
                .get(colorSchemeSetting.key);
            plotModeSetting.value = ApplicationHifiApps.appState.settings
                .get(plotModeSetting.key);

            DialogHelper.selectSpinnerByName(colorScmSpinner, colorSchemeSetting.value);

            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, colorRangeStepsSetting);

            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, waveletOctSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, totalMsSetting);

            fftToggle.setChecked("fft".equals(plotModeSetting.value));
            overlayLayout.setVisibility("wavelet".equals(plotModeSetting.value) ? View.VISIBLE : View.GONE);

            DialogHelper.selectSpinnerByCode(octaveSpinner, waveletOctSetting.value);

            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, lastAtMsSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, waveletMsSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, fftRiseMsSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, fftTopFallMsSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, sliceCountSetting);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, firstAtMsSetting);

            updateSummary();
        }

        private void onDoneClicked(View v) {
            FileStorage.setCrashlyticsSetting(n(), true,
                IrPlotHelper.logTag,
                FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneSp.onClick");
            // The image is stored before the fragment is closed and the listener runs, so the
            // listener and buildReportHtml already see it.
            pendingPlotState = plot.getAsImgBASE64(activity);
            this.W1();
            if (closeListener != null) {
                closeListener.onAction();
            }
        }

        private static void showOverlay(View v, View vSetSwitchTextAndOffset) {
            v.findViewById(R.id.linearLayoutOverlaySP).setVisibility(View.VISIBLE);
        }

        @Override
        public void N0() {
            super.N0();

            try {
                measurements = activity.getMeasurements();
                loadSettings();
                // Posted to the main looper so clearDirty runs 500 ms after resume.
                new Handler(Looper.getMainLooper()).postDelayed(this::clearDirty, 500);
                redrawPlot("onResume");
            } catch (Exception e) {
                FileStorage.logError(activity, IrPlotHelper.logTag, "46379 ", e);
            }
        }

        /**
         * Each update first shows its message and progress. FG_ADD redraws only every size/5
         * curves: with 50 curves that is iCurve 9, 19, 29 and so on. With fewer than 5 curves
         * updateEvery is 0, so only FG_LAST draws. FG_INIT and FG_CANCEL_DONE just clear the plot.
         */
        @Override
        public void onFftProgress(Measurement m, Measurement.FftUpdate.FftUpdateType f, int iCurve,
            int iProgress, String msg) {
            try {
                labelFour.setText(msg);
                progressBar.setProgress(iProgress);
                switch (f) {
                    case FG_INIT:
                        plot.clear();
                        return;
                    case FG_ADD:
                        // m.waterfallData is read without a null check. A null throws into the
                        // catch, and the log records it as NULL.
                        final int updateEvery = m.waterfallData.curves.size() / 5;
                        if (updateEvery != 0 && (iCurve + 1) % updateEvery == 0) {
                            break;
                        }
                        return;
                    case FG_LAST:
                        break;
                    case FG_CANCEL_DONE:
                        plot.clear();
                        return;
                    default:
                        return;
                }
                // A heat map needs at least two time slices, so one curve is never drawn, even on
                // FG_LAST.
                if (m.waterfallData.curves.size() < 2) {
                    return;
                }

                final boolean hasRaMeter = ApplicationHifiApps.appState.features.isUnlocked(activity,
                    true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");

                double maxLvl = 0;
                // Share of curves received so far, e.g. iCurve 9 of 50 gives 0.2. It is passed on
                // as the formatter's rangeHeightFactor.
                double maxYy = (iCurve + 1) * 1.0 / (m.waterfallData.curves.size());

                ArrayList<Number> x = new ArrayList<>();
                ArrayList<Number> y = new ArrayList<>();
                ArrayList<Number> heat = new ArrayList<>();
                // While FFT slices are still arriving, only curves 0..iCurve are plotted. FG_LAST
                // plots all of them. The Math.min below keeps the index inside the list in both
                // cases.
                int pointAmount = (f == Measurement.FftUpdate.FftUpdateType.FG_LAST) ? m.waterfallData.curves.size() : (iCurve + 1);

                double refLvl = m.waterfallData.referenceLevel();

                for (int iFft = 0; iFft < Math.min(pointAmount, m.waterfallData.curves.size()); iFft++) {
                    Measurement.FftUpdate.FftCurve c = m.waterfallData.curves.get(iFft);
                    for (int iHz = 0; iHz < c.frequencies.length; iHz++) {
                        x.add(c.frequencies[iHz]); // Hz
                        y.add(c.position);
                        // without the RA meter the 100 - 500 Hz band is hidden
                        double lvLRElative = (!hasRaMeter && c.frequencies[iHz] > 100 && c.frequencies[iHz] < 500) ? refLvl : c.levels[iHz] - refLvl;
                        heat.add(lvLRElative);
                        // Largest drop below the reference level. It starts at 0, so it is never
                        // negative.
                        maxLvl = Math.max(maxLvl, refLvl - c.levels[iHz]);
                    }
                }

                // Pixel height for each slice. For example, timeStep 20 gives min(2, 5) = 2, and
                // fftSize 4096 gives q = 12. Then 12 * 0.0001 / 2 = 0.0006, which the floor raises
                // to 0.5.
                double pxY = Math.min(m.waterfallData.timeStep / 10.0, 5);
                double q = Math.log(m.waterfallData.fftSize) / Math.log(2.0);
                pxY = Math.max(0.5, q * 0.0001 / pxY);

                plotHeatMap(maxLvl, x, y, heat, maxYy, pxY);

                // Short-circuit order matters here. alertCount only counts up when the first two
                // checks pass, so at most 10 alerts are shown per fragment instance.
                if (!hasRaMeter && measurements.size() > 1 && alertCount++ < 10) {
                    final String ra = U(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall";
                    DialogHelper.showLongToast("100 - 500 Hz " + DeviceDiagnostics.chooseStringByLocale("hidden. ", "ausgeblendet. ") + ra, activity);
                    addTextToPlot(plot, 110, 80, ra);
                }
            } catch (Exception e) {
                // The log entry carries the curve index and update type so a failing slice can be
                // told apart.
                FileStorage.logError(activity, IrPlotHelper.logTag, "93754 _iCurve=" + iCurve + " _fgm=" + f + " waterfallData=" + (m.waterfallData == null ? "NULL" : m.waterfallData), e);
            }
        }
    }
}
