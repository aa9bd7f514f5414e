package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.calvirio.lt_delay.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import dsp.Measurement;
import spectrum.SpectrumEvents;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
    private static final String logTag = IrPlotHelper.class.getSimpleName();
    private static double lowerBound;
    private static double rangeMax;
    private static double cachedOffset;
    private static double cachedMaxY2;

    static class PlotException extends Exception {
    }

    /**
     * Full-screen fragment that draws the waterfall plot. The settings are static, so the static
     * summary, title and HTML builders read the same values as the visible instance.
     */
    public static class WaterfallFragment extends androidx.fragment.app.d_2 implements SpectrumEvents.ProgressListener {
        static final TextSetting waveletOrFftSetting = new TextSetting("wfPlotWaveletOrFFT", "Mode", "Arbeitsweise", "wavelet", "wavelet");
        static final NumericSetting distDbSetting = new NumericSetting("wfPlotLayoutDistDB",
                "Vertical distance between slices [dB]", "Vertikaler Abstand der Zeitscheiben [dB]", 0, 50, 2, 2);
        static final NumericSetting slicesSetting = new NumericSetting("wfPlotSlices",
                "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final NumericSetting waveletMsSetting = new NumericSetting("wfPlotWAVELETms",
                "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final NumericSetting waveletsPerOctSetting = new NumericSetting("wfPlotWaveletsPerOct",
                "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final NumericSetting topFallSetting = new NumericSetting("wfPlotFFTWndwTopAndFALLms",
                "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 100, 50);
        static final NumericSetting riseSetting = new NumericSetting("wfPlotFFTWndwRISEms",
                "Rise time [ms]", "Rise Time [ms]", 0, 100, 100, 20);
        static final NumericSetting smoothingSetting = new NumericSetting("wfPlotFrSmoothing",
                "Smoothing", "Glättung", 0, Integer.MAX_VALUE, 2, 2);
        static final NumericSetting startSetting = new NumericSetting("wfPlotFirstWindowATms",
                "Start [ms]", "Start [ms]", -10, 1000, 0, 0);
        static final NumericSetting endSetting = new NumericSetting("wfPlotLastWindowATms",
                "End [ms]", "Ende [ms]", 10, 2000, 400, 200);
        static final NumericSetting catmullRomSetting = new NumericSetting("wfPlotCatmullRomSmoothing",
                "Catmull Rom smoothing", "Catmull Rom Glättung", 0, 10, 3, 3);
        static final NumericSetting maxFreqSetting = new NumericSetting("wfPlotHighestFreq",
                "Max. freq. [Hz]", "Max. Freq. [Hz]", 100, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        static final NumericSetting slicesReductionSetting = new NumericSetting("wfPlotSlicesReductionFactor",
                "Less slices", "Weniger Slices", 1, 4, 1, 1);
        static final NumericSetting fftTimeReductionSetting = new NumericSetting("wfPlotFFTTimeReductionFactor",
                "FFT Reduction", "FFT Reduction", 1, 4, 1, 1);
        ResponseActivity activity;
        boolean ignoreSelection;
        XYPlot plot;
        Spinner measurementSpinner;
        Spinner smoothingSpinner;
        MaterialButtonToggleGroup smoothingGroup;
        MaterialButtonToggleGroup frGroup;
        MaterialButtonToggleGroup slicesGroup;
        MaterialButtonToggleGroup fftTimeGroup;
        Spinner waveletsPerOctSpinner;
        ToggleButton fftToggle;
        TextView fftDetailsText;
        private long startTime;
        static String imageBase64;
        private Vector<Measurement> measurements;
        DialogHelper.SimpleCallback doneCallback;
        ArrayList<SpinnerItem<Measurement>> measurementOptions;

        /**
         * Shows the finish time and memory use after each redraw of the plot.
         */
        class PlotCompletionListener implements PlotListener {
            @Override
            public void onBeforeDraw(Plot source, Canvas canvas) {
            }

            private void showFinishTime() {
                progressBar.setProgress(100);
                String finishedStr = DeviceDiagnostics.chooseStringByLocale(" finished at ", " abgeschlossen bei ");
                // Strips any earlier "finished" suffix so repeated redraws replace the timing
                // instead of appending another one.
                String progressBase = progressText.getText().toString();
                if (progressBase.indexOf(finishedStr) >= 0)
                    progressBase = progressBase.substring(0, progressBase.indexOf(finishedStr));
                // Elapsed time counts from the start of plotWaterfall and is shown in whole
                // seconds, because of integer division.
                progressText.setText(progressBase +
                        finishedStr + (SystemClock.uptimeMillis() - startTime) / 1000 + " s. " +
                        DeviceDiagnostics.describeMemory(activity));
            }

            @Override
            public void onAfterDraw(Plot source, Canvas canvas) {
                // The text update is posted to the UI thread, since views must only be touched
                // there and this callback comes from the plot's drawing.
                activity.runOnUiThread(() -> showFinishTime());
            }
        }

        /**
         * Called after window settings change. It refreshes the summary text and replots.
         */
        public class FftDetailsUpdater implements DialogHelper.SimpleCallback {

            @Override
            public void onAction() {
                setWindowSummary(activity, fftDetailsText);
                refreshPlot();
            }
        }

        private static void onSetClick(View view, View overlay) {
            view.findViewById(R.id.linearLayoutOverlayWF).setVisibility(View.VISIBLE);
        }

        private void resetIgnoreSelection() {
            ignoreSelection = false;
        }

        public static WaterfallFragment newInstance(ResponseActivity activity, DialogHelper.SimpleCallback doneCallback) {
            WaterfallFragment f = new WaterfallFragment();
            f.doneCallback = doneCallback;
            return f;
        }

        public static void putWaterfallPreferences(Hashtable<String, String> settings, boolean forDefaults) {
            // With forDefaults true the default values are written, otherwise the current ones.
            // Numbers are stored as strings.
            settings.put(distDbSetting.key, (forDefaults ? distDbSetting.defaultValue : distDbSetting.value) + "");
            // Mode, wavelets per octave and smoothing use fixed literals as defaults, not
            // defaultValue.
            settings.put(waveletOrFftSetting.key, forDefaults ? "wavelet" : waveletOrFftSetting.value);
            settings.put(waveletsPerOctSetting.key, (forDefaults ? 1 : waveletsPerOctSetting.value) + "");
            settings.put(smoothingSetting.key, (forDefaults ? 2 : smoothingSetting.value) + "");
            settings.put(topFallSetting.key, (forDefaults ? topFallSetting.defaultValue : topFallSetting.value) + "");
            settings.put(endSetting.key, (forDefaults ? endSetting.defaultValue : endSetting.value) + "");
            settings.put(waveletMsSetting.key, (forDefaults ? waveletMsSetting.defaultValue : waveletMsSetting.value) + "");
            settings.put(riseSetting.key, (forDefaults ? riseSetting.defaultValue : riseSetting.value) + "");
            settings.put(slicesSetting.key, (forDefaults ? slicesSetting.defaultValue : slicesSetting.value) + "");
            settings.put(startSetting.key, (forDefaults ? startSetting.defaultValue : startSetting.value) + "");
            settings.put(catmullRomSetting.key, (forDefaults ? catmullRomSetting.defaultValue : catmullRomSetting.value) + "");
            settings.put(maxFreqSetting.key, (forDefaults ? maxFreqSetting.defaultValue : maxFreqSetting.value) + "");
            settings.put(slicesReductionSetting.key, (forDefaults ? slicesReductionSetting.defaultValue : slicesReductionSetting.value) + "");
            settings.put(fftTimeReductionSetting.key, (forDefaults ? fftTimeReductionSetting.defaultValue : fftTimeReductionSetting.value) + "");
        }

        /**
         * Synchronized with plotWaterfall, which it calls on the same instance. Java monitors are
         * reentrant, so this does not block.
         */
        private synchronized void refreshPlot() {
            // plot layout params:
            int rangeOffset = -100 - distDbSetting.value * slicesSetting.value;

            // The upper frequency is kept between 200 Hz and 20 kHz. This also covers the
            // Integer.MAX_VALUE default, which becomes 20000.
            int highestFrequency = Math.min(20000, Math.max(200, maxFreqSetting.value));
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(rangeOffset);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
            plot.setRangeStep(StepMode.INCREMENT_BY_1_2_5, 20);
            plot.setDomainBoundaries(20, highestFrequency, BoundaryMode.FIXED);
            plot.setRangeBoundaries(rangeOffset, 0, BoundaryMode.FIXED);
            plot.getOuterLimits().set(20, highestFrequency, rangeOffset, 0);
            if (!fftToggle.isChecked()) {
                plot.setRangeLabel("1/" + waveletsPerOctSetting.value + " oct Wavelet - dB");
            } else {
                plot.setRangeLabel(slicesSetting.value + " FFT Windows. Bandw:" + (riseSetting.value +
                        topFallSetting.value) + " ms - dB");
            }

            plot.setDomainLabel("Hz");
            plot.setRangeLabel(buildWaterfallTitle());

            SpinnerItem<Measurement> selected = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
            plot.getGraph().log10Scale = true;
            plotWaterfall(selected.value);
            plot.redraw();
        }

        public static void setWindowSummary(Activity parent, TextView target) {
            // Caps the curve count at one per millisecond of the start..end span. Example: start
            // 0, end 10 and 20 slices give 11, and the text reports the reduction.
            int restrictedTo = Math.min(slicesSetting.value, (endSetting.value - startSetting.value) / 1 + 1);
            String reduction = restrictedTo < slicesSetting.value ?
                    " reduced to " + restrictedTo + " (min. 1 ms between curves)" : "";
            String slicesText = "";
            if (waveletOrFftSetting.value.equals("fft")) {
                slicesText = slicesSetting.value + " FFT Windows " +
                        reduction + "\r\n" + parent.getString(R.string.rise_time) + ": " +
                        riseSetting.value + " ms + " + parent.getString(R.string.top_fall_time) +
                        ": " + topFallSetting.value + " ms = " + (riseSetting.value + topFallSetting.value) +
                        " ms " + String.format(Locale.ENGLISH, "(%.0f Hz)", 1000. / (riseSetting.value + topFallSetting.value));
            }

            target.setText(parent.getString(R.string.first_at) + ": " + startSetting.value +
                    " ms\r\n" + parent.getString(R.string.last_at) + ": " + endSetting.value + " ms\r\n" + slicesText);
        }

        /**
         * Returns the rows for the time-window settings of the current mode.
         */
        public static StringBuilder buildSettingRows() {
            StringBuilder result = new StringBuilder();
            result.append("<tr><td>" + startSetting.getTitle() + "</td><td>" + startSetting.value + "</td></tr>\n");
            result.append("<tr><td>" + endSetting.getTitle() + "</td><td>" + endSetting.value + "</td></tr>\n");
            // Wavelet mode lists only wavelets per octave. FFT mode lists slices and both window
            // times.
            if (!"fft".equals(waveletOrFftSetting.value)) {
                result.append("<tr><td>" + waveletsPerOctSetting.getTitle() + "</td><td>" + waveletsPerOctSetting.value + "</td></tr>\n");
            } else {
                result.append("<tr><td>" + slicesSetting.getTitle() + "</td><td>" + slicesSetting.value + "</td></tr>\n");
                result.append("<tr><td>" + riseSetting.getTitle() + "</td><td>" + riseSetting.value + "</td></tr>\n");
                result.append("<tr><td>" + topFallSetting.getTitle() + "</td><td>" + topFallSetting.value + "</td></tr>\n");
            }
            return result;
        }

        /**
         * Builds the HTML report table for the waterfall, with its settings only when an image
         * exists.
         */
        public static StringBuilder buildWaterfallHtml() {
            // add waterfalls:
            String header = "<tr><th colspan=2>Waterfall</th></tr>\n";
            StringBuilder waterfallRows = new StringBuilder("<table class=\"table\"><thead>\n");
            waterfallRows.append(header);
            waterfallRows.append("</thead><tbody>\n");
            // A null or empty image yields a single "No graphics" row instead of the settings.
            if (imageBase64 != null && imageBase64.length() != 0) {
                waterfallRows.append("<tr><td colspan=\"2\">" + buildWaterfallTitle() + "</td></tr>\n");
                waterfallRows.append("<tr><td>" + waveletOrFftSetting.getTitle() + "</td><td>" + waveletOrFftSetting.value + "</td></tr>\n");
                waterfallRows.append("<tr><td>" + smoothingSetting.getTitle() + "</td><td>" + smoothingSetting.value + "</td></tr>\n");
                waterfallRows.append(buildSettingRows());
                waterfallRows.append("<tr><td>" + distDbSetting.getTitle() + "</td><td>" + distDbSetting.value + "</td></tr>\n");
                if (slicesReductionSetting.value > 1)
                    waterfallRows.append("<tr><td>" + slicesReductionSetting.getTitle() + "</td><td>" + slicesReductionSetting.value + "</td></tr>\n");
                if (fftTimeReductionSetting.value > 1)
                    waterfallRows.append("<tr><td>" + fftTimeReductionSetting.getTitle() + "</td><td>" + fftTimeReductionSetting.value + "</td></tr>\n");
            } else {
                waterfallRows.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            }
            waterfallRows.append("</tbody>\n");
            waterfallRows.append("</table>\n");
            return waterfallRows;
        }

        public static String showWaterfall(ResponseActivity parent, DialogHelper.SimpleCallback doneCallback) {
            // A new fragment is opened only while no image exists. The current image is returned
            // right away, which is null on this first call.
            if (imageBase64 == null) {
                FragmentManager manager = parent.getSupportFragmentManager();
                WaterfallFragment f = newInstance(parent, doneCallback);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setTransition(4097);
                transaction.b(android.R.id.content, f).h();
            }
            return imageBase64;
        }

        private static String buildWaterfallTitle() {
            // The wavelet range adds the window length (rise + top+fall) to the end time.
            int durationMs = endSetting.value + riseSetting.value + topFallSetting.value;
            int rangeWidth = riseSetting.value + topFallSetting.value;
            String resultStr;
            if (waveletOrFftSetting.value.equals("fft")) {
                // The curve count is capped so that curves are at least 1 ms apart over 0..end.
                // Example: end 200 ms and 20 slices give 20 curves, 19 intervals of 200 / 19 =
                // 10.5 ms each.
                int restrictedTo = Math.min(endSetting.value / 1 + 1, slicesSetting.value);
                String wfReduction = slicesReductionSetting.value <= 1 ? "" : " Performance: #Curves 1/" + slicesReductionSetting.value;
                String fftReduction = fftTimeReductionSetting.value <= 1 ? "" : "Performance: FFT-Time 1/" + fftTimeReductionSetting.value;
                resultStr = "FFT " + DeviceDiagnostics.chooseStringByLocale("Range ", "Bereich ") + endSetting.value + " ms: " +
                        restrictedTo + DeviceDiagnostics.chooseStringByLocale(" Curves for ", " Kurven für ") + (restrictedTo - 1) + DeviceDiagnostics.chooseStringByLocale(" Intervals ", " Intervalle ") +
                        (restrictedTo > 1 ? String.format(Locale.ENGLISH, "à %.1f ms.", endSetting.value / (restrictedTo - 1.)) : "") + " Wndw " + rangeWidth + " ms (" +
                        String.format(Locale.ENGLISH, "%.0f", 1000. / rangeWidth) + " Hz). " + wfReduction + fftReduction;
            } else {
                resultStr = "Wavelet 1/" + waveletsPerOctSetting.value + " Oct. " +
                        DeviceDiagnostics.chooseStringByLocale("Range: ", "Bereich: ") + durationMs + " ms";
            }
            return resultStr;
        }

        private void restoreSettings() {
            final Hashtable<String, String> settings = ApplicationHifiApps.appState.settings;

            if (settings != null) {
                waveletOrFftSetting.value = settings.get(waveletOrFftSetting.key);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, distDbSetting);
                fftToggle.setChecked("fft".equals(waveletOrFftSetting.value));
                waveletsPerOctSpinner.setVisibility("wavelet".equals(waveletOrFftSetting.value) ?
                        View.VISIBLE : View.GONE);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, waveletsPerOctSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, smoothingSetting);
                // Spinners are selected only after their settings are loaded, so they show the
                // restored values.
                DialogHelper.selectSpinnerByCode(smoothingSpinner, smoothingSetting.value);
                DialogHelper.selectSpinnerByCode(waveletsPerOctSpinner, waveletsPerOctSetting.value);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, endSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, waveletMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, riseSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, topFallSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, slicesSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, startSetting);
                // The summary reads start, end, slices, rise and top+fall, so it must run after
                // all of those are loaded above.
                setWindowSummary(activity, fftDetailsText);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, catmullRomSetting);
                DialogHelper.checkButtonByTag(smoothingGroup, catmullRomSetting.value + "");
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, maxFreqSetting);
                DialogHelper.checkButtonByTag(slicesGroup, maxFreqSetting.value + "");
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, slicesReductionSetting);
                DialogHelper.checkButtonByTag(frGroup, slicesReductionSetting.value + "");
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, fftTimeReductionSetting);
                DialogHelper.checkButtonByTag(fftTimeGroup, fftTimeReductionSetting.value + "");
            }
        }

        @Override
        public void N0() {
            super.N0();
            try {
                measurements = activity.getMeasurements();
                // Settings must be restored before refreshPlot, which reads them to lay out the
                // axes and start the computation.
                restoreSettings();
                Handler handler = new Handler(Looper.getMainLooper());
                // ignoreSelection is cleared 100 ms later on the main looper, not right away, so
                // it keeps its state while selection events queued by restoreSettings are
                // delivered.
                handler.postDelayed(() -> resetIgnoreSelection(), 100);
                refreshPlot();
            } catch (Exception e) {
                FileStorage.logError(activity, logTag, "48375 ", e);
            }
        }

        /**
         * The plot is cleared first and startTime is reset, so the finish time measures only this
         * run. Errors are logged, not thrown.
         */
        public synchronized void plotWaterfall(Measurement measurement) {
            try {
                plot.clear();
                startTime = SystemClock.uptimeMillis();
                if (!fftToggle.isChecked()) {
                    // This uses the same span as the wavelet title: end plus rise plus top+fall.
                    int duration = riseSetting.value + topFallSetting.value + endSetting.value;

                    // The computation runs on its own thread and reports back through this
                    // fragment as progress listener, so this method returns before any data is
                    // plotted.
                    SpectrumEvents.WaveletRunnable runnable = new SpectrumEvents.WaveletRunnable(activity,
                            false, waveletsPerOctSetting.value, duration, measurement, this);
                    Thread wt = new Thread(runnable, "GarborWaveletsWF");
                    wt.start();
                } else {
                    // A reduction factor of 1 or less divides by 1, so a zero factor never divides
                    // by zero. Integer division truncates: 20 slices at factor 3 give 6.
                    int plottedSlices = slicesSetting.value /
                            (slicesReductionSetting.value <= 1 ? 1 : slicesReductionSetting.value);
                    // Rise and top+fall are shortened by the same factor before the FFT task gets
                    // them. Example: 20 ms at factor 3 becomes 6 ms.
                    int rise = riseSetting.value / (fftTimeReductionSetting.value <= 1 ? 1 : fftTimeReductionSetting.value);
                    int topFall = topFallSetting.value / (fftTimeReductionSetting.value <= 1 ? 1 : fftTimeReductionSetting.value);
                    Measurement.FftComputeTask fftPlotPrep = new
                            Measurement.FftComputeTask(activity, measurement, rise,
                            topFall, endSetting.value, startSetting.value, plottedSlices, smoothingSetting.value, this);
                    Thread fftTask = new Thread(fftPlotPrep, "FFT_WF");

                    fftTask.start();
                }
            } catch (Exception e) {
                FileStorage.logError(activity, logTag, "46745 ", e);
            }
        }
    }
}
