package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import androidx.core.graphics.ColorUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.Plot;
import com.androidplot.PlotPatch;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.ZoomEstimator;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.lt_delay.R;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.Measurement;
import dsp.MeasurementSeries;
import dsp.RoomConfig;
import android.graphics.Paint;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.XYSeriesFormatter;
import java.util.Iterator;
import java.util.Locale;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import spectrum.SpectrumEvents;
import android.graphics.Canvas;
import android.os.SystemClock;
import com.androidplot.PlotListener;
import com.androidplot.xy.PanZoom;
import com.google.android.material.snackbar.Snackbar;
import android.graphics.DashPathEffect;
import com.androidplot.xy.CatmullRomInterpolator;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapRenderer;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.XYSeriesRegistry;
import java.util.List;
import android.app.ProgressDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.Series;
import dsp.FirKernel;
import dsp.ImpulseResponse;
import dsp.Signal;
import android.graphics.BlurMaskFilter;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import dsp.FreqTable;
import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import static dsp.Measurement.ResponseFlags.t60CC;
import static dsp.Measurement.ResponseFlags.t60Cheb;
import static dsp.Measurement.ResponseFlags.t60Cheb2;
import static dsp.Measurement.ResponseFlags.t60HR;
import static dsp.Measurement.ResponseFlags.t60NoEndSelection;
import static dsp.Measurement.ResponseFlags.t60RT;
import static dsp.Measurement.ResponseFlags.t60Schroeder;
import static dsp.Measurement.ResponseFlags.t60Top;
import java.util.EnumSet;
import android.widget.CheckBox;
import app.audio.RoomCurveTables;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import static app.core.DeviceDiagnostics.chooseStringByLocale;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.content.ContentResolver;
import android.provider.DocumentsContract;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import java.io.File;
import app.dialogs.MeasurementListAdapter;

/**
 * Texts are built by concatenation in setText calls, so this lint warning is suppressed for the
 * whole class.
 * The lint suppression covers the setText calls below that build labels by concatenation, such as
 * "V: " plus a number.
 */

@SuppressLint("SetTextI18n")
class IrPlotHelper {

    static class PlotException extends Exception {
    }

    public static void addMeasurementLabel(XYPlot plot, Measurement measurement, int labelPosMode, double xValue, double yValue, int index) {

        String curveLabelTag = "MANME_" + measurement.getName();
        // Removing by tag first makes a repeated call replace the label instead of stacking
        // another; mode 0 only removes it.
        PlotPatch.removeSeries(plot, curveLabelTag);
        if (labelPosMode == 0) return;
        double xV = xValue;
        double yV = yValue;
        FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries(null, 1);
        series1.setTag(curveLabelTag);
        String fixedLabeName = measurement.getName();
        PointLabelFormatter pF = new PointLabelFormatter();
        pF.getTextPaint().setTextSize(30);
        int colorValue = Color.parseColor(measurement.color);
        pF.getTextPaint().setColor(colorValue);
        if (labelPosMode == 2) {
            // the first label fixes the layout: labels fill rows starting at 60 % of the x axis
            if (index == 0) {
                float xAxisMaxPxl = plot.getGraph().getGridRect().width();
                float yAxisMaxPxl = plot.getGraph().getGridRect().height();
                xMin = plot.getBounds().getMinX().doubleValue();
                xMax = plot.getBounds().getMaxX().doubleValue();
                yMin = plot.getBounds().getMinY().doubleValue();
                yMax = plot.getBounds().getMaxY().doubleValue();
                xAxisStartValue = xMin + 0.6f * (xMax-xMin) ;
                // Two trailing spaces pad each label, so the widths array has two extra slots.
                float[] widths = new float[fixedLabeName.length()+2];
                pF.getTextPaint().getTextWidths(fixedLabeName+"  ", widths);
                float labelWidthAS = 0;
                for (float value: widths) {
                    labelWidthAS = labelWidthAS + value;
                }
                // Row spacing is half the label's pixel width converted into y data units, not the
                // text height.
                labelOffset = (yMax - yMin) * labelWidthAS / yAxisMaxPxl  / 2;
                labelWidth =  (xMax - xMin) * labelWidthAS / xAxisMaxPxl;
            }
            // Example: axis 0..100 puts the start at 60, and with labelWidth 15 that gives (100 -
            // 60) / 15 = 2 labels per row; index 3 lands in column 1 of row 1.
            int nLabelsPerLine = (int) Math.max(1,(xMax - xAxisStartValue) / labelWidth);
            xV = xAxisStartValue + labelWidth * (index%nLabelsPerLine);
            // Rows start 94 % of the way from yMin to yMax and move down by labelOffset per full
            // row.
            yV = 0.94f * yMax + 0.06f * yMin - (index/nLabelsPerLine) * labelOffset;
        }
        series1.setX(xV, 0);
        series1.setY(yV, 0);
        LineAndPointFormatter formatter = new LineAndPointFormatter(0, null, null, pF);

        formatter.setPointLabeler((PointLabeler<FixedSizeEditableXYSeries>) (series, index1) -> fixedLabelForEditable(fixedLabeName, series, index1));
        formatter.setLegendIconEnabled(false);
        plot.addSeries(series1, formatter);
    }

    /**
     * Shared by every plot: laying out index 0 on another plot replaces these values for all later
     * labels.
     */
    private static double xMin, xMax, xAxisStartValue, labelWidth, yMin, yMax, labelOffset;

    public static void bindBillingButton(ResponseActivity activity, Button btn) {
        btn.setOnClickListener((v) -> openBilling(activity, v));
    }

    private static final String logTag = "IrPlotHelper";

    // Shows the mic positions with their sound level at a chosen frequency, either sorted into
    // five dB bands as colored bubbles or as one heatmap.

    /**
     * Dialog showing the selected measurements either as bubble values or as a heat map, with a
     * frequency slider and color-range controls.
     */

    public static class HeatmapFragment extends DialogFragment {

        /**
         * Static, so the mode is shared by all fragment instances; redrawPlot draws bubbles for 0,
         * a heat map for 1 and no series for any other value.
         */
        static int viewMode = -1;
        XYPlot plot;
        ArrayList<SpinnerItem<Object>> optionsA = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> optionsC = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> optionsD = new ArrayList<>();
        ResponseActivity activity;
        Spinner firstSpinner, rangeStartSpinner,
                colorSchemeSpinner, rangeStepsSpinner;

        double initialFreq, maxFrequency, meanDev, ampMax, ampMin, ampMax100Hz, ampMin100Hz;
        private Vector<Measurement> measurements;
        LinkedHashMap<String, Vector<Measurement>> groupedMeasurements;

        int[] bandColors = {0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF00FF};
        double[] rangeValues = new double[4];
        BubbleSeries[] bandSeries = new BubbleSeries[5];
        Vector<MeasurementSeries.RoomMode> curveOptions;
        BubbleSeries bubbleSeries;
        public SeekBar frequencySeekBar, allFreqSeekBar;
        SliderController freqSlider;
        final static TextSetting colorSchemeOption = new TextSetting("z1PlotColorScm",
                "Color scheme",
                "Farbschema",
                HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW.label,
                HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW.label);
        final static TextSetting firstSetting = new TextSetting("z1PlotViewMode",
                "View mode",
                "Anzeigemodus",
                "Bubble",
                "Bubble");
        final static NumericSetting dbPerColorOption = new NumericSetting("z1PlotDBPerColor"
                , "color change after [dB]"
                , "Farbwechsel nach [dB]"
                , 1
                , 20
                , 10
                , 10);
        static public SpannableString domainLabel;
        static String cachedValue;
        TextView frequencyLabel, dBLabel, infoLabel;
        DialogHelper.SimpleCallback configHolder;
        boolean changed;
        private Button modeButton;

        private void hideZ1Overlay(View view, View zero) {
            view.findViewById(R.id.linearLayoutOverlayZ1).setVisibility(View.GONE);
            ClickLogger.logClick(activity, null, "buttonZ1OverlayClose");
        }

        private void onModeButtonClick(String[] modesAB, View zero) {
            // The button text carries the state: showing modesAB[0] means the all-frequency slider
            // is visible.
            if (modesAB[0].equals(modeButton.getText().toString())) {
                modeButton.setText(modesAB[1]);
                frequencySeekBar.setVisibility(View.VISIBLE);
                allFreqSeekBar.setVisibility(View.GONE);
            } else {
                modeButton.setText(modesAB[0]);
                frequencySeekBar.setVisibility(View.GONE);
                allFreqSeekBar.setVisibility(View.VISIBLE);
            }
        }

        private void onDomainLabelClick(View zero) {
            RichTextDialogFragment.RichTextListener callback = new RichTextDialogFragment.RichTextListener() {
                @Override
                public void onResult(SpannableString sequence, boolean cancelled) {
                    if (!cancelled) {
                        domainLabel = sequence;
                        // The redraw runs on the main thread 100 ms after the dialog result
                        // instead of inside the callback.
                        new Handler(Looper.getMainLooper()).postDelayed(this::redraw, 100);
                    }
                }

                private void redraw() {
                    redrawPlot();
                }
            };
            RichTextDialogFragment dialog = new RichTextDialogFragment(activity, new SpannableString(plot.getDomainTitle().getText()), callback);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialog).commit();
        }

        private static void showZ1Overlay(View view, View zero) {
            View zf = view.findViewById(R.id.linearLayoutOverlayZ1);
            zf.setVisibility(View.VISIBLE);
        }

        private void onDoneClick(View zero) {
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag,
                    FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneZ1.onClick");
            // cachedValue is set before configHolder.onAction runs.
            cachedValue = PlotPatch.getAsImgBASE64(plot, activity);
            putPlotPreferences(ApplicationHifiApps.appState.settings, false);
            dismiss();
            if (configHolder != null) {
                configHolder.onAction();
            }
        }

        private void onResetClick(View zero) {
            // Defaults must be written into the settings before restoreSelections reads them back.
            HeatmapFragment.putPlotPreferences(ApplicationHifiApps.appState.settings, true);
            restoreSelections();
        }

        private void clearChanged() {
            changed = false;
        }

        public static HeatmapFragment newInstance(ResponseActivity activity, DialogHelper.SimpleCallback configHolder) {
            HeatmapFragment frg = new HeatmapFragment();
            frg.configHolder = configHolder;
            return frg;
        }

        double[]bandMeans, bandDeviations; int maxRightLeftX, maxRightLeftY, minRightLeftX, minRightLeftY;

        private void computeStatistics() {
            this.bandMeans = new double[measurements.size()];
            this.bandDeviations = new double[measurements.size()];
            // Start at the extremes so the first real position or level replaces them.
            this.maxRightLeftY = -Integer.MAX_VALUE;
            this.maxRightLeftX = -Integer.MAX_VALUE;
            this.ampMax = -Integer.MAX_VALUE;
            ampMax100Hz = ampMax;
            this.minRightLeftY = Integer.MAX_VALUE;
            this.minRightLeftX = Integer.MAX_VALUE;
            this.ampMin = Integer.MAX_VALUE;
            ampMin100Hz = ampMin;
            initialFreq = 0;
            maxFrequency = 2000;
            for (int nMic = 0; nMic < measurements.size(); nMic++) {
                Measurement measurement = measurements.get(nMic);
                // The band used for statistics is the overlap of all measurements: the highest
                // start frequency up to the lowest end frequency, capped at 2000 Hz.
                this.initialFreq = Math.max(this.initialFreq, measurement.startFreq);
                this.maxFrequency = Math.min(this.maxFrequency, measurement.endFreq);
            }
            for (int nMic = 0; nMic < measurements.size(); nMic++) {
                Measurement measurement = measurements.get(nMic);
                RoomConfig room = measurement.roomConfig;
                Vector<RoomConfig.SpatialPosition> spLines = new Vector<>();
                spLines.add(room.getSpeaker('L', false));
                spLines.add(room.getSpeaker('R', false));
                // Bounds cover both speakers and the microphone of every measurement.
                spLines.add(room.getCurrentMicrophone(activity));
                for (RoomConfig.SpatialPosition position : spLines) {
                    maxRightLeftX = Math.max(maxRightLeftX, position.xMm);
                    minRightLeftX = Math.min(minRightLeftX, position.xMm);
                    maxRightLeftY = Math.max(maxRightLeftY, position.yMm);
                    minRightLeftY = Math.min(minRightLeftY, position.yMm);
                }
                // The 6 passed here must match the one given to freqAt and levelAt so that n
                // refers to the same bin in all three calls.
                int fftSize = measurement.sampleCount(activity, 6);
                double sum = 0.0;
                int samples=0;
                for (int n = 0; n < fftSize; n++) {
                    double freq = measurement.freqAt(n, 6);
                    if (freq<this.initialFreq || freq>this.maxFrequency) continue;
                    double db = measurement.levelAt(n, 6);
                    sum += db;
                    this.ampMax = (this.ampMax > db) ? this.ampMax : db;
                    this.ampMin = (this.ampMin < db) ? this.ampMin : db;
                    // Only bins strictly between 70 and 130 Hz count toward the 100 Hz extremes.
                    if (Math.abs(freq - 100) < 30){
                        ampMax100Hz = (ampMax100Hz > db) ? ampMax100Hz : db;
                        ampMin100Hz = (ampMin100Hz < db) ? ampMin100Hz : db;
                    }
                    samples++;
                }
                // samples counts only bins inside the shared band; if the measurements' ranges do
                // not overlap, no bin passes and the mean becomes 0.0/0, which is NaN.
                bandMeans[nMic]= sum/samples;
                double dbDeviationSum = 0;
                for (int n = 0; n < fftSize; n++) {
                    double freq = measurement.freqAt(n, 6);
                    if (freq<this.initialFreq || freq>this.maxFrequency) continue;
                    double devianceAmp = measurement.levelAt(n, 6) - this.bandMeans[nMic];
                    dbDeviationSum += devianceAmp * devianceAmp;
                }
                // Divides by samples, not samples - 1, giving the population deviation.
                bandDeviations[nMic] = Math.sqrt(dbDeviationSum / (double) samples);
            }
            this.meanDev = 0;
            for (double deviation : this.bandDeviations) {
                this.meanDev += deviation;
            }
            this.meanDev = this.meanDev / (double) this.bandDeviations.length;
            this.meanDev=10;
        }

        /**
         * Writes only the view mode and colour scheme; setDefault picks each setting's default
         * instead of its current value.
         */
        public static void putPlotPreferences(Hashtable<String, String> ap, boolean setDefault) {
            ap.put(firstSetting.key,
                    setDefault
                            ? firstSetting.defaultValue
                            : firstSetting.value);
            ap.put(colorSchemeOption.key,
                    setDefault
                            ? colorSchemeOption.defaultValue
                            : colorSchemeOption.value);
        }

        private synchronized void redrawPlot() {
            double selectedFreqValue;
            // The visible seek bar decides the frequency source; onModeButtonClick keeps exactly
            // one of the two visible.
            if (frequencySeekBar.getVisibility() == View.VISIBLE) {
                // The seek bar progress indexes curveOptions directly, so its maximum must not
                // exceed curveOptions.size() - 1.
                MeasurementSeries.RoomMode p = curveOptions.get(frequencySeekBar.getProgress());
                selectedFreqValue = p.freq;
            } else {
                selectedFreqValue = this.freqSlider.value;
            }

            DecimalFormat decimalFormat = new DecimalFormat("#0.#");
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(decimalFormat);
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(decimalFormat);
            this.plot.setRangeLabel(DeviceDiagnostics.chooseStringByLocale("Dimensions [m]", "Abmessungen [m]"));
            this.plot.setDomainLabel(domainLabel.toString());
            this.plot.setUserDomainOrigin(0);
            this.plot.setUserRangeOrigin(0);
            // positions are in mm; bounds are whole metres with extra margin near a metre edge
            boolean roundUpXStart = maxRightLeftX % 1000 > 800;
            boolean roundDownXEnd = (minRightLeftX % 1000) < 200;
            boolean roundUpYStart = maxRightLeftY % 1000 > 800;
            boolean roundDownYEnd = (minRightLeftY % 1000) < 200;
            // Integer division truncates toward zero before the margin is added, e.g.
            // maxRightLeftX 3850 gives 3 + 1.5 = 4.5 m and 3500 gives 3 + 1 = 4 m; minRightLeftX
            // 1150 gives 1 - 0.5 = 0.5 m.
            float domainStartXValue = maxRightLeftX / 1000 + (roundUpXStart ? 1.5f: 1f);
            float domainEndXValue = minRightLeftX / 1000 - (roundDownXEnd ? 0.5f : 0f);
            float rangeStartYValue = maxRightLeftY / 1000 + (roundUpYStart ? 1.5f: 1f);
            float rangeEndYValue = minRightLeftY / 1000 - (roundDownYEnd ? 0.5f : 0f);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL,1.0);
            plot.setRangeStep(StepMode.INCREMENT_BY_VAL,1.0);
            // The "End" values come from the minimum positions and are the lower bounds; the
            // "Start" values are the upper bounds.
            plot.setDomainBoundaries(domainEndXValue, domainStartXValue, BoundaryMode.FIXED);
            plot.setRangeBoundaries(rangeEndYValue, rangeStartYValue, BoundaryMode.FIXED);
            // Outer limits match the fixed bounds, so zooming has the same box as the axes.
            this.plot.getOuterLimits().set(domainEndXValue,domainStartXValue,rangeEndYValue,rangeStartYValue);
            DecimalFormat decimalFormatFFT = new DecimalFormat("#0.1");
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(decimalFormatFFT);
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(decimalFormatFFT);
            // All series are removed before being rebuilt, otherwise every redraw would add
            // another set.
            this.plot.clear();
            if (viewMode == 0) {
                BubbleSeries series;
                    series = new BubbleSeries("", "MIN_MAX",
                            -1.0, -1.0, 0.1F,
                            -1.0, -1.0, 10F);

                BubbleFormatter formatterA = new BubbleFormatter();
                formatterA.setLegendIconEnabled(false);
                this.plot.addSeries(series, formatterA);
                buildBandSeries();

                updateBubbleValues(selectedFreqValue);
            } else if (viewMode == 1) {
                updateHeatMap(selectedFreqValue);
            }

            this.plot.redraw();
        }
        double currentFrequency;

        /**
         * Shows the HeatmapFragment if cachedValue is not yet set
         * @return the result from cachedValue or null
         */
        public static String showFragment(ResponseActivity activity, DialogHelper.SimpleCallback configHolder) {
            // cachedValue is static. Once it is set, no fragment is shown and the stored value is
            // returned. On the first call the fragment is only scheduled, so the value returned is
            // still null.
            if (cachedValue == null) {
                FragmentManager manager = activity.getSupportFragmentManager();
                HeatmapFragment helper = newInstance(activity, configHolder);
                FragmentTransaction transaction = manager.beginTransaction();
                // open transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, helper).commit();
            }
            return cachedValue;
        }

        /**
         * restores the saved spinner selections
         */
        private void restoreSelections() {
            if (ApplicationHifiApps.appState.settings != null) {
                if (!ApplicationHifiApps.appState.settings.containsKey(firstSetting.key)) putPlotPreferences(ApplicationHifiApps.appState.settings, true);
                String autoSave = ApplicationHifiApps.appState.settings.get(firstSetting.key);
                firstSetting.value = autoSave;
                // viewMode is static and shared by all instances. Every restore sets it from the
                // saved view mode.
                viewMode = "Heatmap".equals(autoSave) ? 1 : 0;
                DialogHelper.selectSpinnerByName(firstSpinner, autoSave);
                autoSave = ApplicationHifiApps.appState.settings.get(colorSchemeOption.key);
                colorSchemeOption.value = autoSave;
                DialogHelper.selectSpinnerByName(colorSchemeSpinner, autoSave);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            ResponseActivity activity = (ResponseActivity) getActivity();
            try {
                // Spinner selections are restored first because the plot updates read the
                // spinners, e.g. the color scheme for the heatmap.
                restoreSelections();
                styleGraph(plot);
                setupFrequencySlider();
                // Fills rangeValues, which the band sorting reads, so this must run before any
                // plotting.
                updateRangeLabel();
                redrawPlot();
                // Calls the slider listener directly with value 100 so the plot is filled before
                // any user input.
                freqSlider.listener.onValueChanged(allFreqSeekBar, 100, "dummy365444", false);
                final HeatmapFragment me = this;
                // Runs on the main thread 100 ms after the setup calls above have finished.
                new Handler(Looper.getMainLooper()).postDelayed(() -> me.clearChanged(), 100L);
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "86375 ", xe);
            }
        }

        /**
         * update plot to given target frequency by putting the sound level of the loudest measurement
         * of each mic position into its dB band
         */
        private void updateBubbleValues(double frequencyInTest) {
            try {
                Vector<Measurement> closeNearbyMics = this.pickMicsAtFrequency(frequencyInTest);
                for (int bubble = 0; bubble < closeNearbyMics.size(); bubble++) {
                    Measurement mic = closeNearbyMics.get(bubble);
                    int curveItem = mic.indexOfFrequency(activity, frequencyInTest, 6);
                    double sndLevel = mic.getLevel(curveItem, 6);
                    // The scan below leaves y in 0..4: rangeValues holds four lower limits, which
                    // make five bands. The test is strictly greater, so a level equal to a limit
                    // stays in the band below it. With limits 60, 65, 70, 75: a level of 72 gives
                    // y = 3, 60 gives y = 0, and 80 gives y = 4.
                    int y = 0;
                    //find the slot to cluster the mic's sound
                    for (;y < rangeValues.length && sndLevel > rangeValues[y];y++){}
                    //position bubble into the bands-serie
                    for (int x = 0; x < 5; x++) {
                        // Each band series holds one point per mic, in the order
                        // pickMicsAtFrequency returns them. The bubble index only lines up while
                        // groupedMeasurements keeps the same keys it had when buildBandSeries ran.
                        BubbleSeries.XYZT ewBand = (BubbleSeries.XYZT) bandSeries[x].getVals().get(bubble);
                        // Only band y shows this mic at its x position. The other four band series
                        // park the same point at x = -1. All five get the level text.
                        ewBand.x = x == y ? mic.roomConfig.getCurrentPosition(activity).xMeters() : -1;
                        ewBand.txt = String.format(Locale.ENGLISH, "%.0f", sndLevel);
                    }//end for x
                }//end for bubble
                plot.setTitle(buildTitle(frequencyInTest));
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "38042 ", xe);
            }
        }

        /**
         * build the heatmap as one single bubble series {@link #bubbleSeries} from the sound levels
         * of the selected measurements at their mic positions
         */
        private void updateHeatMap(double frequencyInTest) {
            try {
                ArrayList<Number> puls1 = new ArrayList<Number>();
                ArrayList<Number> puls2 = new ArrayList<Number>();
                ArrayList<Number> puls3 = new ArrayList<Number>();
                ArrayList<String>  puls4 = new ArrayList<String>();

                Vector<Measurement> closeNearbyMics = this.pickMicsAtFrequency(frequencyInTest);
                for (Measurement mic : closeNearbyMics) {
                    int curveItem = mic.indexOfFrequency(activity, frequencyInTest, 6);
                    double sndLevel = mic.getLevel(curveItem, 6);
                    RoomConfig.SpatialPosition micPos = mic.roomConfig.getCurrentMicrophone(activity);
                    puls1.add(micPos.xMeters());
                    puls2.add(micPos.yMeters());
                    puls3.add(sndLevel);
                    puls4.add(String.format(Locale.ENGLISH, "%.0f", sndLevel));
                }//end for
                this.bubbleSeries = new BubbleSeries(puls1, puls2, puls3, puls4, "", "SERIES_HEATMAP");
                HeatMapFormatter pb = new HeatMapFormatter();
                // The heatmap color scheme is looked up by the label of the selected spinner item.
                pb.colorScheme = HeatMapFormatter.COLOR_SCHEME.fromLabel(((SpinnerItem) this.colorSchemeSpinner.getSelectedItem()).label);

                pb.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
                pb.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
                pb.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
                pb.setLegendIconEnabled(true);
                // Removes every series, including the five band series and the speaker positions.
                // Only the single heatmap series stays.
                plot.clear();
                plot.addSeries(this.bubbleSeries, pb);
                plot.getLegend().setDrawIconBorderEnabled(false);
                plot.getLegend().getSize().setWidth(new SizeMetric(1.0f, SizeMode.RELATIVE));
                plot.getLegend().setIconSize(plot.getLegend().getSize());
                plot.setDomainLabel("SPL in dB");
                this.bubbleSeries.getVals();
                // Wavelength in metres from 334 / f, e.g. 100 Hz gives 3.34 m. A frequency of 0 is
                // treated as 1 Hz (334 m) so there is no division by zero.
                this.bubbleSeries.waveLen_m = 334.0 / (frequencyInTest == 0 ? 1 : frequencyInTest);
                this.plot.setTitle(buildTitle(frequencyInTest));
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "38041 ", xe);
            }
        }

        /**
         * compute the dB band limits from the start and step spinners
         */
        private void updateRangeLabel() {
            SpinnerItem spinnerValue0 = (SpinnerItem) this.rangeStartSpinner.getSelectedItem();
            SpinnerItem spinnerValue1 = (SpinnerItem) this.rangeStepsSpinner.getSelectedItem();
            int iRangeValue = spinnerValue0.value;
            int iRangeStep = spinnerValue1.value;
            for (int x = 0; x < rangeValues.length; x++) {
                // Fills the four band lower limits. For example, start 60 and step 5 give 60, 65,
                // 70, 75.
                rangeValues[x] = iRangeValue + x * iRangeStep;
            }
            // The upper end shown is start + 4 * step, e.g. "to 80 dB" for start 60 and step 5.
            String sRangeText = String.format(Locale.ENGLISH, "to %d dB", iRangeValue + iRangeStep * 4);
            this.dBLabel.setText(sRangeText);
        }

        /**
         * create slider with frequency details
         */
        private void setupFrequencySlider() {
            try {
                int gapHz = 30; //hz
                int totalFreqEnd = 180; //hz
                this.curveOptions = MeasurementSeries.getRoomModes(activity, measurements,gapHz, totalFreqEnd, MeasurementSeries.RoomMode.ModeSelection.FIVE_HIGHEST_DEVIATION);
                // The slider offers at most five room modes. Its progress is used directly as an
                // index into curveOptions, so the max must stay at count - 1.
                int freqCount = Math.min(5, curveOptions.size());
                frequencySeekBar.setMax(freqCount - 1);
                frequencySeekBar.incrementProgressBy(1);
                frequencySeekBar.setProgress(1);
                frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int sliderPos, boolean b) {
                        // sliderPos indexes curveOptions, which is valid only within the max set
                        // above.
                        frequencyLabel.setText(String.format(Locale.ENGLISH, "Md. %.0f Hz", curveOptions.get(sliderPos).freq));
                        if (viewMode == 0) {
                            updateBubbleValues(curveOptions.get(sliderPos).freq);
                        } else if (viewMode == 1) {
                            updateHeatMap(curveOptions.get(sliderPos).freq);
                        } else {
                            String msg = "55633 z1Mode " + viewMode + " nicht implementiert";
                            DialogHelper.showLongToast(msg, activity);
                        }
                        plot.redraw();

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "36345 ", xe);
            }

        }//end setupFrequencySlider

        private void buildBandSeries() {
            for (int x = 0; x < 5; x++) {
                ArrayList<Number> puls1 = new ArrayList<Number>();
                ArrayList<Number> puls2 = new ArrayList<Number>();
                ArrayList<Number> puls3 = new ArrayList<Number>();
                // Frequency 0 takes the first measurement of each position, so only the positions
                // are used here, not the levels.
                Vector<Measurement> ear0Mics = pickMicsAtFrequency(0);
                for (Measurement mic : ear0Mics) {
                    double micXPos = mic.roomConfig.getCurrentMicrophone(activity).xMeters();
                    double micYPos = mic.roomConfig.getCurrentMicrophone(activity).yMeters();
                    puls1.add(micXPos);
                    puls2.add(micYPos);
                    // Every band bubble gets the same size of 15 dp, converted to pixels.
                    puls3.add((double) PixelUtils.dpToPix(15f));
                }//end for
                // Band names are fixed when the series are built. Band 0 is "< start" and band x
                // is "limit[x-1]+", e.g. "< 60", "60+", "65+", "70+", "75+".
                String sBandName = x == 0 ? String.format(Locale.ENGLISH, "< %.0f", rangeValues[0]) : String.format(Locale.ENGLISH, "%.0f+", rangeValues[x - 1]);
                this.bandSeries[x] = new BubbleSeries(puls1, puls2, puls3, sBandName , "SERIES_NR_" + x);
                XYSeriesFormatter pfmt = new BubbleFormatter(this.bandColors[x], Color.BLACK);
                int iContrastColor = ColorUtils.calculateLuminance(this.bandColors[x]) < 0.5 ? Color.WHITE : Color.BLACK;
                pfmt.setPointLabelFormatter(new PointLabelFormatter(iContrastColor));
                pfmt.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
                pfmt.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
                this.plot.addSeries(this.bandSeries[x], pfmt);
            }//end for x

            //plot speaker positions

            Iterator<String> juice2 = groupedMeasurements.keySet().iterator();
            Vector<RoomConfig.SpatialPosition> allPos = new Vector<>();
            // Holds "x<mm>y<mm>|" marks, so a speaker position already recorded is skipped. Each
            // position is added to the plot at most once across all groups.
            String alreadyInList = "";
            while (juice2.hasNext()) {
                String z = juice2.next();
                Vector<Measurement> singleConfig = groupedMeasurements.get(z);
                for (Measurement m3 : singleConfig) {
                    RoomConfig rc = m3.roomConfig;
                    Vector<RoomConfig.SpatialPosition> speakers = new Vector<>();
                    speakers.add(rc.getSpeaker(m3.channel, false));
                    for (RoomConfig.SpatialPosition pos : speakers) {
                        if (pos != null){
                            String posMark = "x" + pos.xMm + "y" + pos.yMm;
                            if (alreadyInList.indexOf(posMark) < 0) {
                                alreadyInList += posMark + "|";
                                pos.getClass().getSimpleName().indexOf("SpeakerParams");
                                pos.getClass().getSimpleName().indexOf("SpeakerParams");
                                // The speaker series is created with the first speaker and reused
                                // for all later ones.
                                SeriesBundle speakerSeries = PlotPatch.getSeries(this.plot, "SERIESTAG_POS_SPEAKER");
                                BubbleSeries posSeries = speakerSeries == null
                                        ? RoomConfig.createEmptyBubbleSeries(this.plot, "", 0, PlotPatch.LINNEAR_Z_0_100,"SERIESTAG_POS_SPEAKER")
                                        : (BubbleSeries) speakerSeries.getSeries();
                                RoomConfig.addBubblePoint(activity, this.plot, pos, posSeries, null);

                            }
                        }
                    }
                }
            }//end while
        }//end buildBandSeries

        /**
         * return for each mic position the measurement with the highest level at the frequency,
         * or its first measurement if the frequency is 0
         */
        private Vector<Measurement> pickMicsAtFrequency(double frequencyInTest) {
            Vector<Measurement> closeNearbyMics = new Vector<>();
            Iterator<String> juice1 = groupedMeasurements.keySet().iterator();
            while (juice1.hasNext()) {
                String z = juice1.next();
                Vector<Measurement> singleConfig = groupedMeasurements.get(z);
                //find most significant (high level) among all measurements of this position
                Measurement closestMic = null;
                // Start value that any real level beats. If a group is empty, or no level is above
                // it, null is added for that position. With frequency 0 an empty group throws
                // instead.
                double currentLevel = -99999;
                if (frequencyInTest == 0) {
                    closestMic = singleConfig.get(0);
                } else {
                    for (Measurement y : singleConfig) {
                        int index = y.indexOfFrequency(activity, frequencyInTest, 6);
                        y.getCurve(activity, 6);
                        double sndLevel = y.getLevel(index, 6);
                        if (sndLevel > currentLevel) {
                            closestMic = y;
                            currentLevel = sndLevel;
                        }
                    }//end for y
                }
                // Adds exactly one entry per group key, in the LinkedHashMap's insertion order.
                // The band series rely on this fixed order and count.
                closeNearbyMics.add(closestMic);
            }
            return closeNearbyMics;
        }//end function

        public static StringBuilder buildTableHtml() {
            StringBuilder ewErgebnis = new StringBuilder("<table class=\"table\"><thead>\n");
            ewErgebnis.append("<tr><th colspan=2>Sound pressure map</th></tr>\n");
            ewErgebnis.append("</thead><tbody>\n");
            // A null or empty cachedValue gives a single "No graphics" row instead of the
            // settings.
            if (cachedValue == null || cachedValue.length() == 0) {
                ewErgebnis.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            } else {
                ewErgebnis.append("<tr><td>" + firstSetting.getTitle() + "</td><td>" + firstSetting.value + "</td></tr>\n");
                ewErgebnis.append("<tr><td>" + colorSchemeOption.getTitle() + "</td><td>" + colorSchemeOption.value + "</td></tr>\n");
            }
            ewErgebnis.append("</tbody>\n").append("</table>\n");
            return ewErgebnis;
        }

        private String buildTitle(double frequencyInTest) {
            int mCount = 0;
            for (String key : groupedMeasurements.keySet()) {
                mCount += groupedMeasurements.get(key).size();
            }
            // Shown only when there are more measurements than positions, i.e. some position had
            // several and the loudest was picked. For example, 3 positions with 2 measurements
            // each give "(Max of 6 Ms. @ 3  Mic. Pos.)".
            String mCountText = mCount > groupedMeasurements.size() ? "Max " + DeviceDiagnostics.chooseStringByLocale("of ", "v. ") + mCount + " Ms. @ " : "";
            // Below 1000 Hz whole Hz. From 1000 Hz two decimals in kHz (1250 gives "1.25 kHz").
            // From 2000 Hz one decimal (2500 gives "2.5 kHz").
            return "SPL "
                    + (frequencyInTest < 1000 ? String.format(Locale.ENGLISH, "%.0f Hz", frequencyInTest)
                    : frequencyInTest < 2000 ? String.format(Locale.ENGLISH, "%.2f kHz", frequencyInTest / 1000.0)
                    : String.format(Locale.ENGLISH, "%.1f kHz", frequencyInTest / 1000.0))
                    + " (" + mCountText + groupedMeasurements.size() + "  Mic. Pos.)";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_z1, parent, false);
            // An activity already held in the field is kept; only otherwise is getActivity() cast to
            // ResponseActivity.
            this.activity = activity != null ? activity : (ResponseActivity) getActivity();
            // While this flag is true every spinner listener below returns at once, so filling
            // adapters and preselecting entries during setup neither rewrites the settings nor
            // redraws the plot.
            changed = true;
            measurements = activity.getSelectedMeasurements();
            // With nothing selected, no controls are wired and the bare inflated view is returned.
            if (measurements.size() == 0) {
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                dismiss();
                return view;
            }
            // domainLabel is static, so each view creation replaces the label for all instances.
            domainLabel = new SpannableString("vendor.example");
            computeStatistics();
            optionsA.clear();
            optionsA.add(new SpinnerItem<>(firstSetting.defaultValue, 0));
            optionsA.add(new SpinnerItem<>("Heatmap", 1));
            firstSpinner = view.findViewById(R.id.spinnerZ1viewmode);
            ArrayAdapter<SpinnerItem<Object>> firstSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, optionsA);
            firstSpinner.setAdapter(firstSpinnerAdapter);
            firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    firstSetting.value = optionsA.get(position).label;
                    // viewMode is static, so the choice is shared by every instance, and it is
                    // what FrequencySliderListener dispatches on.
                    viewMode = optionsA.get(position).value;
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            view.findViewById(R.id.buttonZ1OverlayClose).setOnClickListener(v -> hideZ1Overlay(view, v));
            frequencyLabel = view.findViewById(R.id.textViewZ1fHz);
            frequencySeekBar = view.findViewById(R.id.seekBarZ1_RoomModes);
            // The room-modes slider starts hidden and the all-frequency slider is the active one,
            // matching modes[0] shown on the mode button.
            frequencySeekBar.setVisibility(View.GONE);
            allFreqSeekBar = view.findViewById(R.id.seekBarZ1_AllFreq);
            SliderController.ValueListener controller = new FrequencySliderListener();
            freqSlider = new SliderController(getActivity(), view,
                    R.id.seekBarZ1_AllFreq, initialFreq, 500, 100, -1.02, R.id.textViewZ1fHz,
                    0, 1000, "%.0f Hz", 0, controller);
            modeButton = view.findViewById(R.id.buttonZ1OverlaySeekbarZ1Mode);
            String[] modes = {DeviceDiagnostics.chooseStringByLocale("All freq.", "Alle Freq."), DeviceDiagnostics.chooseStringByLocale("Room modes", "Raummoden")};
            modeButton.setText(modes[0]);
            modeButton.setOnClickListener(v -> onModeButtonClick(modes, v));
            infoLabel = view.findViewById(R.id.textViewZ1OverlayLayout);
            String text = DeviceDiagnostics.chooseStringByLocale("COLORS for Data ", "FARBEN für Daten ");
            // Locale.ENGLISH keeps the number format independent of the device locale; %.0f rounds
            // to whole dB.
            infoLabel.setText(text + String.format(Locale.ENGLISH, "%.0f ... %.0f dB", ampMin, ampMax));
            // The level options, the info text and the step preselection read ampMin, ampMax,
            // ampMin100Hz and ampMax100Hz, so those have to be set before this point.
            optionsC.clear();
            int defaultStartLevelCode = (int) ampMin + 1;
            // start levels in steps of at least 1 dB; preselect the one nearest to ampMin100Hz
            int everyVal = (int) Math.max(1, (ampMax - ampMin) / 20);
            // Worked example: ampMin -80 and ampMax -20 give everyVal 3 and entries -79, -76 ... -37
            // (15 of them), stopping below ampMax - 15 = -35. The ampMin + 2 bound always admits the
            // first entry, so the list is never empty even when the data span is under about 17
            // dB.
            for (int i = (int) ampMin + 1; i < Math.max(ampMin + 2, ampMax - 15); i += everyVal) {
                optionsC.add(new SpinnerItem<>(i + " dB", i));
                // When two entries lie within everyVal of ampMin100Hz, the later, higher one
                // wins: with ampMin100Hz -60 above, -61 and -58 both match and -58 is kept. If
                // none match, the first entry's code stays preselected.
                if (Math.abs(i - ampMin100Hz) < everyVal) {
                    defaultStartLevelCode = i;
                }
            }
            ArrayAdapter<SpinnerItem<Object>> optCAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, optionsC);
            rangeStartSpinner = view.findViewById(R.id.spinnerZ1OverlayColorRangeStart);
            rangeStartSpinner.setAdapter(optCAdapter);
            // Notification covers only changes made through the adapter's own methods; editing
            // optionsC directly does not trigger it.
            optCAdapter.setNotifyOnChange(true);
            DialogHelper.selectSpinnerByCode(rangeStartSpinner, defaultStartLevelCode);
            rangeStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    updateRangeLabel();
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            optionsD.clear();
            // Codes run 1 to 15 and a position equals its code minus one; the preselection below
            // relies on that mapping.
            for (int i = 1; i < 16; i++) { // start from ***1***
                optionsD.add(new SpinnerItem<>(" in " + i + " dB steps", i));
            }
            rangeStepsSpinner = view.findViewById(R.id.spinnerZ1OverlayColorRangeSteps);
            ArrayAdapter<SpinnerItem<Object>> optDAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, optionsD);
            rangeStepsSpinner.setAdapter(optDAdapter);
            // Position p holds the p + 1 dB entry, so index 9 means 10 dB steps for a span over 30
            // dB and index 4 means 5 dB steps otherwise.
            rangeStepsSpinner.setSelection(ampMax100Hz - ampMin100Hz > 30 ? 9 : 4);
            rangeStepsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    // The stored value is the step size in dB, 1 to 15.
                    dbPerColorOption.value = optionsD.get(position).value;
                    updateRangeLabel();
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            dBLabel = view.findViewById(R.id.textViewZ1OverlayToDB);
            colorSchemeItems.clear();
            for (HeatMapFormatter.COLOR_SCHEME scheme : HeatMapFormatter.COLOR_SCHEME.values()) {
                colorSchemeItems.add(new SpinnerItem<>(scheme.label, scheme.index));
            }
            colorSchemeSpinner = view.findViewById(R.id.spinnerZ1OverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> colorSchemeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(colorSchemeAdapter);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    // The scheme is stored by its label text, not by its code.
                    colorSchemeOption.value = colorSchemeItems.get(position).label;
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            Button seekbar6 = view.findViewById(R.id.buttonZ1OverlayDomainLabel);
            seekbar6.setOnClickListener(v -> onDomainLabelClick(v));
            plot = view.findViewById(R.id.XYPlotZ1);
            bindMeasurementsButton(view.findViewById(R.id.buttonZ1OverlayExplain), activity, "ROOM");
            view.findViewById(R.id.buttonZ1Set).setOnClickListener(v -> showZ1Overlay(view, v));
            // The grouping starts from all selected measurements; picking a spinner entry replaces
            // it with the grouping of that entry's subset.
            groupedMeasurements = RoomConfig.groupByMicConfig(activity, measurements);
            MeasurementGroups g = new MeasurementGroups(measurements);
            Spinner spinner = view.findViewById(R.id.spinnerZ1Measurement);
            ArrayAdapter<SpinnerItem<Vector<Measurement>>> colorArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, g.groupItems);
            // With a single group there is nothing to choose, so the spinner is hidden.
            spinner.setVisibility(g.groupItems.size() > 1 ? View.VISIBLE : View.GONE);
            // The hint appears on every view creation while fewer than five measurements are
            // selected.
            if (measurements.size() < 5) {
                String m1 = DeviceDiagnostics.chooseStringByLocale("Hint: Very limited measurement data", "Hinweis: Sehr wenig Mess-Daten");
                String m2 = DeviceDiagnostics.chooseStringByLocale("This parameterized sound pressure map shows loudness differences at different measurement locations. With enough measurements, it gives an overview of the sound distribution in the room.\n\n" +
                                " - Places with uniform sound pressure are suitable as listening places.\n" +
                                " - Places with high sound pressure at room modes are suitable for absorbers.",
                        "Diese parametrisierte Schalldruckkarte zeigt Lautstärkeunterschiede an verschiedenen Messplätzen. Bei genug Messungen gibt sie einen Überblick über die Schallverteilung im Raum.\n\n" +
                                " - Orte mit gleichmäßigem Schalldruck eignen sich als Hörplätze.\n" +
                                " - Orte mit hohem Schalldruck bei den Raummoden eignen sich für Absorber.");
                DialogHelper.showAlert(activity, m1, m2);
            }
            spinner.setAdapter(colorArrayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    // The adapter is built on g.groupItems, so the selected position indexes that
                    // list directly.
                    Vector<Measurement> group = g.groupItems.get(position).data;
                    groupedMeasurements = RoomConfig.groupByMicConfig(HeatmapFragment.this.activity, group);
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            view.findViewById(R.id.buttonDoneZ1)
                    .setOnClickListener(v -> onDoneClick(v));
            view.findViewById(R.id.buttonZ1OverlayResetToDefault).setOnClickListener(v -> onResetClick(v));
            return view;
        }

        class FrequencySliderListener implements SliderController.ValueListener {

            @Override
            public void onValueChanged(SeekBar seekBar, double value, String progressString, boolean b) {
                int id = seekBar.getId();
                // Mode 0 updates the bubble values and mode 1 the heat map; any other code only
                // shows a toast, but the plot is redrawn in every case.
                if (viewMode == 0) {
                    updateBubbleValues(value);
                } else if (viewMode == 1) {
                    updateHeatMap(value);
                } else {
                    DialogHelper.showLongToast("49754 z1Mode " + viewMode + " nicht implementiert", activity);
                }
                plot.redraw();
            }
        }

        /**
         * Builds the entries of the measurement spinner. Speakers keep their first-seen order. An
         * "All speakers" entry comes first only when there is more than one speaker; each speaker
         * then gets either a single entry, or, when its measurements split into several position
         * groups, a combined entry followed by one entry per group. Codes count up from 0 in list
         * order.
         */
        class MeasurementGroups {

            private LinkedHashMap<Character, Vector<Measurement>> speakerMeasurements = new LinkedHashMap<>();
            ArrayList<SpinnerItem<Vector<Measurement>>> groupItems = new ArrayList<>();

            MeasurementGroups(Vector<Measurement> measurements) {
                String allDes = "";
                for (Measurement measurement : measurements) {
                    Character s = measurement.channel;
                    Vector<Measurement> group = speakerMeasurements.get(s);
                    if (group == null) {
                        group = new Vector<>();
                        speakerMeasurements.put(s, group);
                        // Worked example: speakers L then R give "All speakers (max. SPL of  L or
                        // R)" once the closing parenthesis is added; the prefix's trailing space
                        // plus the separately added space produce the double space.
                        String prefix = allDes.length() == 0 ? "All speakers (max. SPL of " : " or ";
                        allDes += prefix + " " + s;
                    }
                    group.add(measurement);
                }
                int i = 0;
                if (speakerMeasurements.size() > 1) {
                    groupItems.add(new SpinnerItem<>(allDes + ")", i++, measurements));
                }
                for (Character s : speakerMeasurements.keySet()) {
                    Vector<Measurement> measurementsForSpeaker = speakerMeasurements.get(s);
                    LinkedHashMap<String, Vector<Measurement>> posMap = RoomConfig.groupBySpeakers(activity, measurementsForSpeaker);
                    if (posMap.size() > 1) {
                        groupItems.add(new SpinnerItem<>("All positions of spkr. " + s, i++, measurementsForSpeaker));
                        for (String posKey : posMap.keySet()) {
                            Vector<Measurement> group = posMap.get(posKey);
                            String positions = "";
                            for (Measurement meas : group) {
                                // Each part starts with a space, so the label shows ": " and then
                                // another space before the first position digits.
                                positions += " " + DeviceDiagnostics.extractDigits(meas.getDescription(), "*");
                            }
                            groupItems.add(new SpinnerItem<>("Single pos. of spkr. " + s + ": " + positions, i++, group));
                        }
                    } else {
                        // one position
                        groupItems.add(new SpinnerItem<>(s + "", i++, measurementsForSpeaker));
                    }
                }
            }
        }
    }
    /**
     * Returns true when there is a problem: sorting needs at least one curve per side and at least
     * two on one of them, so one L and one R is rejected.
     */
    private static boolean checkLeftRightSort (Activity activity, Vector<Measurement> mhFrames) {
        boolean problem = false;
        int choiceLeft = 0;
        int choiceRight = 0;
        for (Measurement mh:mhFrames){
            choiceLeft = choiceLeft + (mh.channel=='L'?1:0);
            choiceRight = choiceRight + (mh.channel=='R'?1:0);
        }
        if (choiceLeft>=1&&choiceRight>=2 || choiceLeft>=2&&choiceRight>=1){
        }
        else{
            DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("Function: Sort by right, left. Nothing to sort."
                    , "Funktion: Sortierung nach Rechts, Links: Nichts zu sortieren."), activity);
            problem = true;
        }
        return problem;
    }

    /**
     * Returns true, after a toast, when fewer than two curves are given.
     */
    private static boolean checkCurveShift(Activity activity, Vector<Measurement> mhFrames) {
        if (mhFrames.size() > 1) {
            return false;
        }
        DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("Function: Shift curves relative to each other. At least 2 curves required."
                , "Funktion: Kurven gegeneinander verschieben. Mindestens 2 Kuven erforderlich."), activity);
        return true;
    }

    private static String fixedLabelForEditable(String name, FixedSizeEditableXYSeries series, int index) {
        return name;
    }

    private static String fixedLabel(String name, XYSeries series, int index) {
        return name;
    }

    static void styleGraph(XYPlot plot) {
        plot.getGraph().setLinesPerRangeLabel(2);
        plot.getGraph().setLinesPerDomainLabel(2);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#####"));
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#####"));
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);

        plot.getRegistry().setEstimator(new ZoomEstimator());
    }

    /**
     * An empty list yields an empty string.
     */
    public static String uncalibratedWarning(Vector<Measurement> measurements) {
        StringBuilder uncalibrated = new StringBuilder();
        for (Measurement measurement : measurements) {
            if (measurement.roomConfig.calibrationFilename == null)
                uncalibrated.append("2");
            else {
                uncalibrated.append("0");
            }
        }

        String value = DeviceDiagnostics.chooseStringByLocale(" ⚠ uncalibrated microphone", " ⚠ ungeeichtes Mikrofon!");
        if (uncalibrated.indexOf("2") > -1) return value;
        return "";
    }

    /**
     * Returns an empty string when no button is checked or the checked button has no tag.
     */
    static String getCheckedTag(MaterialButtonToggleGroup lapT) {
        String value = "";
        int lapCheckedID = lapT.getCheckedButtonId();
        if (lapCheckedID == View.NO_ID) {
            return "";
        }
        Object tag = lapT.findViewById(lapCheckedID).getTag();
        return tag != null ? tag.toString() : value;
    }

    /**
     * Each item shows "1/N OCT" and holds N as its value, e.g. "1/3 OCT" holds 3.
     */
    static ArrayList<SpinnerItem<Object>> buildOctaveBands() {
        ArrayList<SpinnerItem<Object>> items = new ArrayList<>();
        int[] octaveDivisions = {1, 2, 3, 4, 8, 12, 16};
        for (int octDiv : octaveDivisions) {
            items.add(new SpinnerItem("1/" + octDiv + " OCT", octDiv));
        }
        return items;
    }

    private static void bindMeasurementsButton(Button btn, Activity activity, String measurementPrefix) {
        btn.setOnClickListener((v) -> {
            openMeasurementsPage(measurementPrefix, activity, v);
        });
    }

    /**
     * Any failure to start the view intent, such as no app handling ACTION_VIEW, is ignored.
     */
    private static void openMeasurementsPage(String page, Activity activity, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://audio-tools.example/measurements.htm#" + page));
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }

    private static void openBilling(ResponseActivity activity, View v) {
        try {
            boolean debugBilling = BillingActivity.debugUnlocked;
            Intent intent = new Intent(activity, BillingActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            FileStorage.logError(activity, logTag, "46709 ", e);
        }
    }

    private static void setSlideAnimations(ViewSwitcher view) {
        Animation slide_in_left = AnimationUtils.loadAnimation(
                view.getContext(), android.R.anim.slide_in_left);
        Animation slide_out_right = AnimationUtils.loadAnimation(
                view.getContext(), android.R.anim.slide_out_right);
        // Both slide animations last 500 ms so the views move in step.
        slide_in_left.setDuration(500);
        slide_out_right.setDuration(500);
        view.setInAnimation(slide_in_left);
        view.setOutAnimation(slide_out_right);
    }

    // plot a text on a specified position on plot canvas:

    public static void addTextToPlot(XYPlot plot, double xValue, double yValue, String text) {
        FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries(null, 1);
        // Only one text overlay exists at a time; a new call removes the previous one by tag.
        PlotPatch.removeSeries(plot, "drawTextToPlot");
        series1.setTag("drawTextToPlot");
        series1.setX(xValue, 0);
        series1.setY(yValue, 0);
        PointLabeler labeler = (s, i) -> fixedLabel(text, s, i);
        PointLabelFormatter labelFormatter = new PointLabelFormatter();
        labelFormatter.getTextPaint().setTextSize(30);
        labelFormatter.getTextPaint().setColor(Color.DKGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.DKGRAY, null, null, labelFormatter);
        formatter.setLegendIconEnabled(false);
        formatter.setPointLabeler(labeler);
        plot.addSeries(series1, formatter);
    }

    /**
     * Dialog for the sound-pressure plot in wavelet or FFT mode; its settings are static fields,
     * so their values are shared by every instance.
     */
    
    /**
     * Dialog for the sound pressure plot of the selected measurements. An overlay holds the
     * colour, range, FFT and wavelet controls.
     */

    public static class SoundPressureFragment
        extends DialogFragment
        implements SpectrumEvents.ProgressListener {
        static final TextSetting colorSchemeSetting = new TextSetting("spPlotColorScm", "Color scheme", "Farbschema", HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW.label, HeatMapFormatter.COLOR_SCHEME.CS_RAINBOW.label);
        static final NumericSetting colorRangeStepsSetting = new NumericSetting("spPlotDBPerColor", "color change after [dB]", "Farbwechsel nach [dB]", 1, 20, 10, 10);
        static final NumericSetting sliceCountSetting = new NumericSetting("spPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final NumericSetting waveletMsSetting = new NumericSetting("spPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final NumericSetting waveletOctSetting = new NumericSetting("spPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final NumericSetting lastAtMsSetting = new NumericSetting("spPlotLastWindowATms", "End [ms]", "Ende [ms]", 10, 2000, 200, 200);
        static final NumericSetting fftTopFallMsSetting = new NumericSetting("spPlotFFTWndwTopAndFALLms", "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 50, 50);
        static final NumericSetting fftRiseMsSetting = new NumericSetting("spPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 20, 20);
        static final NumericSetting fftOverlapSetting = new NumericSetting("spPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2 );
        static final NumericSetting firstAtMsSetting = new NumericSetting("spPlotFirstWindowATms", "Start [ms]", "Start [ms]", -10, 1000, -10, -10);
        static final NumericSetting totalMsSetting;

        static {
            // created without keeping a reference
            new NumericSetting("spPlotFFTms", "", "", 10, 500, 200, 200);
            totalMsSetting = new NumericSetting("spPlotTOTALms", "", "", 100, 5000, 250, 250);
        }

        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStartOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStepOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();
        private boolean dirty;

        private void onSpResetClick(View view) {
            // The last UI action is recorded before the redraw.
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonSpReset.onClick");
            redrawPlot("SpReset");
        }

        private void openSetFftDialog(View view) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            DialogHelper.SimpleCallback close = new CloseListener();
            // The CloseListener lets this fragment refresh its summary and redraw once the FFT
            // settings fragment calls back.
            IrPlotFragment fragment = IrPlotFragment.newInstance(activity, IrPlotFragment.FftMode.SET_FFT_FOR_SP, close);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, fragment).commit();
        }

        private void onFftWaveletToggle(View view) {
            // The setting is written before the overlay visibility is derived from it; the wavelet
            // options overlay shows only in wavelet mode.
            plotModeSetting.value = fftToggle.isChecked() ? "fft" : "wavelet";
            overlayLayout.setVisibility(plotModeSetting.value.equals("wavelet") ? View.VISIBLE : View.GONE);
            this.updateSummary();
            redrawPlot("FftWavelet");
        }

        private void onSetClick(View view) {
            fillSettings(ApplicationHifiApps.appState.settings, true);
            this.loadSettings();
        }

        private void hideOverlay(View view, View v) {
            view.findViewById(R.id.linearLayoutOverlaySP).setVisibility(View.GONE);
            ClickLogger.logClick(activity, null, "buttonSPOverlayClose");
        }

        private void clearDirty() {
            this.dirty = false;
        }

        /**
         * Only the close callback is stored here.
         */
        public static SoundPressureFragment newInstance(ResponseActivity activity, DialogHelper.SimpleCallback listener) {
            SoundPressureFragment f = new SoundPressureFragment();
            f.closeListener = listener;
            return f;
        }

        static final TextSetting plotModeSetting = new TextSetting("spPlotWaveletOrFFT",
            "Wavelet or FFT", "Wavelet oder FFT", "wavelet", "wavelet");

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
            PlotPatch.setRangeStep125(plot, 20);
            plot.setDomainBoundaries(20, hiBound, BoundaryMode.FIXED);
            plot.setRangeBoundaries(vMin, vMax, BoundaryMode.FIXED);
            plot.getOuterLimits().set(20, hiBound, vMin, vMax);

            if (!fftToggle.isChecked()) {
                plot.setRangeLabel(" 1/" + waveletOctSetting.value + " oct Wavelet ");
            } else {
                plot.setRangeLabel(" FFT " + DeviceDiagnostics.chooseStringByLocale("Bandwidth ", "Bandbreite ") + (fftTopFallMsSetting.value + fftRiseMsSetting.value) + " ms ");
            }
            plot.setDomainLabel("Hz");
            PlotPatch.setLog10Scale(plot.getGraph(), true);

            // The selected curve item must carry a Measurement. Any other payload throws here, and
            // the caller in N0 logs it.
            Measurement m = (Measurement) ((SpinnerItem) curveSpinner.getSelectedItem()).data;
            startProcessing(m, triggerMsg);

            plot.redraw();
        }

        /**
         * For example, start 0 and steps 10 show "to -40 dB". A missing spinner selection throws,
         * which is logged, and the label then shows "-".
         */
        private void updateRangeText() {
            try {
                final int start = ((SpinnerItem) colorRangeStartSpinner.getSelectedItem()).value;
                final int steps = ((SpinnerItem) colorRangeStepsSpinner.getSelectedItem()).value;
                labelTwo.setText(String.format(Locale.ENGLISH,
                    DeviceDiagnostics.chooseStringByLocale("to", "bis") + " %d dB", start - steps * 4));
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
            final int cSc = ((lastAtMsSetting.value / 1) + 1);
            final String maxWarn =
                (cSc < sliceCountSetting.value) ? (" reduced to " + cSc + " (min. 1 ms between curves)") : "";
            final int winWidth = 1000;
            String windowMsg = "";
            if (plotModeSetting.value.equals("fft")) {
                windowMsg = "FFT Window: \r\n" +
                    getString(R.string.rise_time) + ": " + fftRiseMsSetting.value + " ms + " +
                    getString(R.string.top_fall_time) + ": " + fftTopFallMsSetting.value + " ms = " +
                    (fftRiseMsSetting.value + fftTopFallMsSetting.value) +
                    " ms " + String.format(Locale.ENGLISH,
                    "(%.0f Hz)", winWidth * 1.0 / (fftRiseMsSetting.value + fftTopFallMsSetting.value));
            }
            fftDetailsText.setText(getString(R.string.slice_count) + ": " + sliceCountSetting.value + maxWarn + "\r\n" +
                getString(R.string.first_at) + ": " + firstAtMsSetting.value + " ms\r\n" +
                getString(R.string.last_at) + ": " + lastAtMsSetting.value + " ms\r\n" +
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
                formatter1.zMin = start - steps * 4;
                formatter1.zMax = start;
                colorLegendText.setText(String.format(Locale.ENGLISH,
                    DeviceDiagnostics.chooseStringByLocale("Colors (values %.1f dB ... %.1f dB)",
                        "Farben (Werte %.1f dB ... %.1f dB)"),
                    formatter1.zMin, formatter1.zMax));

                // Clearing first keeps exactly one heat map series on the plot.
                plot.clear();

                formatter1.setLegendIconEnabled(false);
                formatter1.heightFraction = rangeHeightF;
                formatter1.pixelHeight = pixelHeight;
                formatter1.interpolation = HeatMapFormatter.Interpolation.FIRST_F_2ND_T;
                HeatMapFormatter.COLOR_SCHEME colorScheme =
                    HeatMapFormatter.COLOR_SCHEME.fromLabel(((SpinnerItem) colorScmSpinner.getSelectedItem()).label);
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
                FragmentManager fManager = activity.getSupportFragmentManager();
                SoundPressureFragment f = SoundPressureFragment.newInstance(activity, closeListen);
                FragmentTransaction fTrans = fManager.beginTransaction();
                fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fTrans.add(android.R.id.content, f).commit();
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
            if (!ApplicationHifiApps.appState.settings.containsKey(plotModeSetting.key)) fillSettings(ApplicationHifiApps.appState.settings, true);

            colorSchemeSetting.value = ApplicationHifiApps.appState.settings
                .get(colorSchemeSetting.key);
            plotModeSetting.value = ApplicationHifiApps.appState.settings
                .get(plotModeSetting.key);

            DialogHelper.selectSpinnerByName(colorScmSpinner, colorSchemeSetting.value);

            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, colorRangeStepsSetting);
            DialogHelper.selectSpinnerByCode(colorRangeStepsSpinner, colorRangeStepsSetting.value);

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
            FileStorage.setCrashlyticsSetting(getActivity(), true,
                IrPlotHelper.logTag,
                FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneSp.onClick");
            // The image is stored before the fragment is closed and the listener runs, so the
            // listener and buildReportHtml already see it.
            pendingPlotState = PlotPatch.getAsImgBASE64(plot, activity);
            fillSettings(ApplicationHifiApps.appState.settings, false);
            this.dismiss();
            if (closeListener != null) {
                closeListener.onAction();
            }
        }

        private static void showOverlay(View v, View vSetSwitchTextAndOffset) {
            v.findViewById(R.id.linearLayoutOverlaySP).setVisibility(View.VISIBLE);
        }

        @Override
        public void onResume() {
            super.onResume();

            try {
                measurements = activity.getSelectedMeasurements();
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

                final boolean hasRaMeter = ApplicationHifiApps.appState.features.checkAccess(activity,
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
                    final String ra = getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall";
                    DialogHelper.showLongToast("100 - 500 Hz " + DeviceDiagnostics.chooseStringByLocale("hidden. ", "ausgeblendet. ") + ra, activity);
                    addTextToPlot(plot, 110, 80, ra);
                }
            } catch (Exception e) {
                // The log entry carries the curve index and update type so a failing slice can be
                // told apart.
                FileStorage.logError(activity, IrPlotHelper.logTag, "93754 _iCurve=" + iCurve + " _fgm=" + f + " waterfallData=" + (m.waterfallData == null ? "NULL" : m.waterfallData), e);
            }
        }

        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_response_sp, container, false);
            if(activity==null)
                activity = (ResponseActivity) getActivity();
            // While this is true, every spinner listener below returns before touching a setting
            // or redrawing. That covers the selections made during setup and the first
            // onItemSelected that Android delivers once a spinner is laid out.
            dirty=true;

            measurements = activity.getSelectedMeasurements();
            // With no selected measurement there is nothing to plot. The toast is shown and the
            // bare inflated view is returned, with none of the widgets below wired up.
            if(measurements.size()==0) {
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                dismiss();
                return rootView;
            }
            
            if(activity==null)
                activity = (ResponseActivity) getActivity();
            
            // The demo overlay is visible only when this check fails. It is hidden for unlocked
            // use.
            final boolean paidUserOrFirstFive = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
            rootView.findViewById(R.id.linearLayoutSPOverlayDemoModus).setVisibility(
                    paidUserOrFirstFive ?View.GONE:View.VISIBLE);
            
            bindBillingButton(activity, (Button) rootView.findViewById(R.id.buttonSPOverlayShop));

            plot = rootView.findViewById(R.id.XYPlotSp);
            // Drawing on the main thread means a redraw runs in the calling UI code instead of on
            // a separate render thread.
            plot.setRenderMode(Plot.RenderMode.USE_MAIN_THREAD);
            PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);

            // These lists are fields, so they are cleared before refilling. Otherwise a second
            // onCreateView on the same fragment would duplicate every entry.
            colorSchemeItems.clear();
            for (HeatMapFormatter.COLOR_SCHEME colorScheme : HeatMapFormatter.COLOR_SCHEME.values()) {
                colorSchemeItems.add(new SpinnerItem<>(colorScheme.label, colorScheme.index));
            }

            styleGraph(plot);
            
            // setup the CURVE SELECTION spinner
            curveSpinner = rootView.findViewById(R.id.spinnerSPselectM);
            measurementItems.clear();
            for (int i = 0; i < measurements.size(); i++) {
                final SpinnerItem<Measurement> t =
                        new SpinnerItem<>( measurements.get(i).getTitle() +" "+measurements.get(i).getSummary(false)+"/"+measurements.get(i).getTitle(), i);
                t.data = measurements.get(i);
                measurementItems.add(t);
            }
            
            ArrayAdapter dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, measurementItems);
            curveSpinner.setAdapter(dataAdapter);
            curveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;

                    Measurement curveM = measurementItems.get(edit).data;
                    redrawPlot("selectM");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Snackbar.make(rootView, "Nothig selected", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });

            ((Button) rootView.findViewById(R.id.buttonDoneSp)).setOnClickListener(this::onDoneClicked);

            ((Button) rootView.findViewById(R.id.buttonSpSet)).setOnClickListener(btn -> showOverlay(rootView, btn));
            ((Button) rootView.findViewById( R.id.buttonSpReset)).setOnClickListener(this::onSpResetClick);

            fftDetailsText = rootView.findViewById( R.id.textViewSPOverlayFFTDetails);
            rootView.findViewById(R.id.buttonSPOverlayChangeFFT).setOnClickListener(this::openSetFftDialog);
        
            overlayLayout = rootView.findViewById(R.id.linearLayoutSPOverlayWaveletOct);
            fftToggle = rootView.findViewById(R.id.toggleButtonSPOverlayFftWavelet);
            fftToggle.setOnClickListener(this::onFftWaveletToggle);
            octaveSpinner = rootView.findViewById(R.id.spinnerSPOverlayWaveletOct);
            final ArrayAdapter<SpinnerItem<Object>> octAdapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, buildOctaveBands());

            octaveSpinner.setAdapter(octAdapter);
            octaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    // The octave list is rebuilt here instead of read from octAdapter.
                    // buildOctaveBands() must therefore return the same order on every call, or
                    // the index picks the wrong band.
                    final SpinnerItem<Object> item = IrPlotHelper.buildOctaveBands().get(edit);
                    waveletOctSetting.value = item.value;
                
                    redrawPlot("WaveletOct");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                
                }
            });

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSPOverlay);
            labelFour = (TextView) rootView.findViewById( R.id.textViewSPOverlayProgress);
            
            colorLegendText = rootView.findViewById( R.id.textViewSPOverlayLayout);
            
            colorRangeStartSpinner = rootView.findViewById(R.id.spinnerSPOverlayColorRangeStart);
            colorRangeStartOptions.clear();
            // The entries run 10, 9, ..., -30 dB, which is 41 items with the dB value as code.
            // Position and code differ; for example, position 10 holds 0 dB.
            for (int i = 10; i >= -30; i--) {
                colorRangeStartOptions.add(new SpinnerItem<>(i + " dB", i));
            }
            ArrayAdapter<SpinnerItem<Object>> colorRangeStartAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorRangeStartOptions);
            colorRangeStartSpinner.setAdapter(colorRangeStartAdapter);
            colorRangeStartAdapter.setNotifyOnChange(true);
            
            DialogHelper.selectSpinnerByCode(colorRangeStartSpinner, 0);
            colorRangeStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    updateRangeText();
                
                    redrawPlot("RangeStart");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            // setup the COLOR RANGE spinner
            colorRangeStepOptions.clear();
            // The entries are 1 to 20 dB steps, and each code equals its step size. Code 10 is "
            // in 10 dB steps".
            for (int i = 1; i <= 20;  i++) {
                colorRangeStepOptions.add(new SpinnerItem<>(" in "+i+" dB steps",i));
            }
        
            colorRangeStepsSpinner = rootView.findViewById(R.id.spinnerSPOverlayColorRangeSteps);
            final ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorRangeStepOptions);
            colorRangeStepsSpinner.setAdapter(adapter);
            DialogHelper.selectSpinnerByCode(colorRangeStepsSpinner, 10);
            colorRangeStepsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    // The setting is written before the range text and plot are refreshed, so both
                    // calls below run after the new step size is stored.
                    colorRangeStepsSetting.value = colorRangeStepOptions.get(edit).value;
                
                    updateRangeText();
                
                    redrawPlot("RangeSteps");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        
            labelTwo=rootView.findViewById( R.id.textViewSPOverlayToDB);
        
            // setup the COLOR SCHEME spinner
            colorScmSpinner = (Spinner) rootView.findViewById(R.id.spinnerSPOverlayColorScm);
        
            ArrayAdapter<SpinnerItem<Object>> adapter4 =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorSchemeItems);
            colorScmSpinner.setAdapter(adapter4);
            colorScmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
    
                    // The scheme's label is stored, not its index, even though the items carry the
                    // index as their value.
                    colorSchemeSetting.value = colorSchemeItems.get(edit).label;
                    redrawPlot("ColorScm");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
            bindMeasurementsButton(((Button) rootView.findViewById(R.id.buttonSPOverlayExplain)),activity, "SP");
            rootView.findViewById(R.id.buttonSPOverlayResetToDefault).setOnClickListener(this::onSetClick);
            rootView.findViewById(R.id.buttonSPOverlayClose).setOnClickListener( btn -> hideOverlay(rootView, btn));
            return rootView;

        }
        /**
         * Refreshes the summary first and then redraws, so the redraw follows the updated summary.
         */
        public class CloseListener implements DialogHelper.SimpleCallback {
    
            @Override
            public void onAction() {
                updateSummary();
                SoundPressureFragment.this.redrawPlot("SPCloseListener");
            }
        }
        
    }

    /**
     * Dialog for the waterfall plot. Its overlay edits the static settings below and redraws after
     * each change.
     */

    /**
     * Waterfall view that draws one curve per time slice of the selected measurement and updates
     * as slices arrive through onFftProgress.
     */

    /**
     * Full-screen fragment that draws the waterfall plot. The settings are static, so the static
     * summary, title and HTML builders read the same values as the visible instance.
     */
    public static class WaterfallFragment extends DialogFragment implements SpectrumEvents.ProgressListener {
        ArrayList<SpinnerItem<Object>> fftOptions = new ArrayList<>();
        TextView hintText;
        
        String[] colorScheme;
        
        public WaterfallFragment() {
            DeviceDiagnostics.chooseStringByLocale("BAND WIDTH","BANDBREITE");
            DeviceDiagnostics.chooseStringByLocale("TOTAL TIME","GESAMT ZEIT");
            measurementOptions = new ArrayList<>();
        }

        /**
         * Only hides the overlay and logs the click. No setting or plot changes here.
         */
        private void closeOverlay(View rootView, View btn) {
            final View overlay = rootView.findViewById(R.id.linearLayoutOverlayWF);
            overlay.setVisibility(View.GONE);
            ClickLogger.logClick(activity, null, "buttonWFOverlayClose");
        }
        
        /**
         * Opens the FFT dialog in SET_FFT_FOR_WF mode. FftDetailsUpdater is passed in so the
         * details text and plot are refreshed when it reports back.
         */
        private void onChangeFftClick(View btn) {
            final FragmentManager f = activity.getSupportFragmentManager();
            final IrPlotFragment dialog = IrPlotFragment.newInstance(activity, IrPlotFragment.FftMode.SET_FFT_FOR_WF, new FftDetailsUpdater());
        
            final FragmentTransaction transaction = f.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialog).commit();
        }

        /**
         * Checked means "fft" and unchecked means "wavelet". The wavelet layout is visible only in
         * wavelet mode.
         */
        private void onWaveletToggleClick(View btn) {
            waveletOrFftSetting.value = fftToggle.isChecked() ?"fft": "wavelet";
            waveletsPerOctSpinner.setVisibility("wavelet".equals(waveletOrFftSetting.value)?View.VISIBLE:View.GONE);
        
            setWindowSummary(activity, fftDetailsText);
    
            hintText.setText(R.string.wf_hint_fft_wavelet);
            
            refreshPlot();
        }

        private void changeDistance(Button plus, View rootView, View btn) {
            // The plus button lowers the distance by 1 dB. Any other button passed in raises it by
            // 1 dB.
            final int delta  = btn==plus? -1 : 1;
            final NumericSetting d = distDbSetting;
            // The value is clamped to 0..25 dB, which is tighter than the setting's declared
            // range. For example, 25 + 1 stays 25 and 0 - 1 stays 0.
            d.value = Math.min(Math.max(0, d.value + delta), 25);
            ((TextView) rootView.findViewById(R.id.textViewWFOverlayDist)).setText(d.value + " dB");
            hintText.setText(R.string.wf_hint_dist);
            
            refreshPlot();
        }

        /**
         * These settings are static, so every WaterfallFragment shares one value for each. Each
         * value is kept while the class stays loaded, across fragment re-creation. The first
         * argument is the key, followed by the English and the German label.
         */
        static final TextSetting              waveletOrFftSetting      = new TextSetting("wfPlotWaveletOrFFT"          ,"Mode"                                     ,"Arbeitsweise"                ,"wavelet","wavelet");

        /**
         * The upper bound is Integer.MAX_VALUE, so smoothing has no practical ceiling here.
         */
        static final NumericSetting           smoothingSetting         =new NumericSetting("wfPlotFrSmoothing"           ,"Smoothing"                                ,"Gl\u00e4ttung"                                ,0,Integer.MAX_VALUE,2,2);
        /**
         * Both the upper bound and the defaults are Integer.MAX_VALUE. A missing or non-numeric
         * toggle tag falls back to that default.
         */
        static final NumericSetting           maxFreqSetting           =new NumericSetting("wfPlotHighestFreq"            ,"Max. freq. [Hz]"                          ,"Max. Freq. [Hz]",100,Integer.MAX_VALUE , Integer.MAX_VALUE,  Integer.MAX_VALUE);

        /**
         * Both reduction factors are limited to 1..4 and default to 1.
         */
        static final NumericSetting           slicesReductionSetting   =new NumericSetting("wfPlotSlicesReductionFactor"  ,"Less slices"                             ,"Weniger Slices"                           ,1,4,1,1);

        private static int counter =0;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Selections are ignored while ignoreSelection is set, so checks made by code do not
         * overwrite settings. Each group's checked tag is parsed as an integer, falling back to
         * that setting's default.
         */
        private void applyToggleSelection(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
            if(ignoreSelection) return;
            getCheckedTag(group);
            if(group==smoothingGroup) {
                catmullRomSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(smoothingGroup), catmullRomSetting.defaultValue);
                hintText.setText(R.string.wf_hint_smoothing);
            } else if(group==frGroup) {
                maxFreqSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(frGroup), maxFreqSetting.defaultValue);
                hintText.setText(R.string.wf_hint_fr);
            } else if(group==slicesGroup) {
                slicesReductionSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(slicesGroup), slicesReductionSetting.defaultValue);
                hintText.setText(R.string.wf_hint_slices);
            } else if(group==fftTimeGroup) {
                fftTimeReductionSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(fftTimeGroup), fftTimeReductionSetting.defaultValue);
                hintText.setText(R.string.wf_hint_fft_time_reduction);
            }
        }

        /**
         * The defaults are applied first and the widgets reloaded afterwards, so the controls show
         * the values just set.
         */
        private void onResetDefaultClick(View rootView) {
            putWaterfallPreferences(ApplicationHifiApps.appState.settings, true);
            restoreSettings();
        }

        /**
         * The last UI action is recorded before anything else, so a crash in the steps below is
         * attributed to this button.
         */
        private void onDoneClick(View convertView) {
            
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneWF.onClick");
            
            // The image is captured before dismiss() and the callback run, so doneCallback can read
            // imageBase64.
            imageBase64 = PlotPatch.getAsImgBASE64(plot, activity);
            putWaterfallPreferences(ApplicationHifiApps.appState.settings, false);
            dismiss();
    
            if( doneCallback!=null)  doneCallback.onAction();
            
        }
        
        /**
         * This field is static: it holds the latest snapshot independent of any fragment instance,
         * and the next Done replaces it.
         */
        static String imageBase64;
        
        /**
         * Only the sum of the four bounds is compared before and after the refresh. A change where
         * one bound rises exactly as much as another falls therefore also counts as unchanged and
         * shows the hint.
         */
        private void onResetClick(View convertView) {
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonWfReset.onClick");
            double sum = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                         + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            refreshPlot();
    
            // bounds unchanged after the refresh: the user has not zoomed yet
            if(sum == plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                      + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue()) {
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("2-finger-tap gestures to zoom in, this button to undo",
                         "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen" ), activity);
            }
    
        }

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
        static final NumericSetting startSetting = new NumericSetting("wfPlotFirstWindowATms",
                "Start [ms]", "Start [ms]", -10, 1000, 0, 0);
        static final NumericSetting endSetting = new NumericSetting("wfPlotLastWindowATms",
                "End [ms]", "Ende [ms]", 10, 2000, 400, 200);
        static final NumericSetting catmullRomSetting = new NumericSetting("wfPlotCatmullRomSmoothing",
                "Catmull Rom smoothing", "Catmull Rom Glättung", 0, 10, 3, 3);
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
            PlotPatch.setRangeStep125(plot, 20);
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
            PlotPatch.setLog10Scale(plot.getGraph(), true);
            plotWaterfall(selected.data);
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
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, f).commit();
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
                if (!settings.containsKey(waveletOrFftSetting.key)) putWaterfallPreferences(settings, true);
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
                DialogHelper.checkButtonByTag(frGroup, maxFreqSetting.value + "");
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, slicesReductionSetting);
                DialogHelper.checkButtonByTag(slicesGroup, slicesReductionSetting.value + "");
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, fftTimeReductionSetting);
                DialogHelper.checkButtonByTag(fftTimeGroup, fftTimeReductionSetting.value + "");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                measurements = activity.getSelectedMeasurements();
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

        @Override
        public synchronized void onFftProgress(Measurement m, Measurement.FftUpdate.FftUpdateType type, int iCurve, int progressPercent, String curveLabel) {
            try {
                // Rebuilt when there are more curves than colors, so colorScheme[iCurve] below
                // stays in range. At least 3 colors are blended from the measurement color to
                // grey.
                if (colorScheme == null || colorScheme.length < m.waterfallData.curves.size()){
                    colorScheme = MeasurementSeries.interpolateColors(Math.max(3, m.waterfallData.curves.size()), m.color, "#999999");
                }
                switch (type) {
                    case FG_INIT:
                        plot.clear();
                        break;
                    case FG_ADD:
                    case FG_LAST:
                        double yStart = m.waterfallData.referenceLevel();
                        // Clamps the limit, for example 100 becomes 200 and Integer.MAX_VALUE
                        // becomes 20000.
                        int max = Math.min(20000, Math.max(200, maxFreqSetting.value));
                        // An index past the curve list gives null, and the slice is then skipped.
                        Measurement.FftUpdate.FftCurve curve = (m.waterfallData.curves.size() <= iCurve)? null : m.waterfallData.curves.get(iCurve);
                        if (null != curve && curve.hasData()) {
                            int n = 0;
                            // Stops at the first frequency above max, so n counts only the leading
                            // run of points. If the first point is already above max, n is 0.
                            for (int i = 0; i < curve.frequencies.length && curve.frequencies[i] <= max; i++) {
                                n = i + 1;
                            }
                            FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries("", n);
                            boolean hasRaMeter = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
                            // The counter is static, so this toast appears at most 10 times for
                            // all instances together. Because of short-circuiting, it only counts
                            // up when the feature is locked and more than one measurement is
                            // selected.
                            if(!hasRaMeter && measurements.size() > 1 && counter++ < 10){
                                DialogHelper.showLongToast("100 - 500 Hz "+ DeviceDiagnostics.chooseStringByLocale("hidden. ", "ausgeblendet. ") + getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity);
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
                            int greenHeat0 = HeatMapRenderer.colorFor((double)iCurve / (fftToggle.isChecked() ? slicesSetting.value : m.waterfallData.curves.size()), HeatMapFormatter.COLOR_SCHEME.CS_BLACK);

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
                FileStorage.logError(activity, logTag, "93671 ", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View mRootView = inflater.inflate(R.layout.fragment_response_wf, container, false);
            // A previously assigned activity is kept when the view is created again.
            activity = (ResponseActivity) (activity == null? getActivity() : activity);

            ignoreSelection = true;// the wavelet spinner ignores selections while this is set
            measurements = activity.getSelectedMeasurements();
            // With nothing selected the fragment is dismissed and the bare view is returned before
            // any widget is wired.
            if(measurements.size() == 0){
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                dismiss();
                return mRootView;
            }
            plot = mRootView.findViewById(R.id.XYPlotWF);
            plot.addListener(new PlotCompletionListener());

            boolean hasRaMeter = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
            mRootView.findViewById(R.id.linearLayoutWfOverlayDemoModus).setVisibility(hasRaMeter ? View.GONE : View.VISIBLE);
            bindBillingButton(activity, mRootView.findViewById(R.id.buttonWfOverlayShop));

            PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);

            styleGraph(plot);

            measurementSpinner = mRootView.findViewById(R.id.spinnerWfMeasurements);
            // Cleared first so that recreating the view does not add the measurements twice.
            measurementOptions.clear();
            for (int i = 0; i < measurements.size(); i++) {
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getLabel() + " " + measurements.get(i).getDetails(false) + "/" + measurements.get(i).getLabel(), i);
                item.data = measurements.get(i);
                measurementOptions.add(item);
            }
            ArrayAdapter<SpinnerItem<Measurement>> mscreensAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, measurementOptions);
            measurementSpinner.setAdapter(mscreensAdapter);
            measurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
            fftOptions.add(new SpinnerItem<>(getString(R.string.data_show_raw), 1));
            fftOptions.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/24 Oct", 2));
            fftOptions.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            fftOptions.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            fftOptions.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1 Oct", 7));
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
            waveletsPerOctSpinner = mRootView.findViewById(R.id.spinnerWFOverlayWaveletsPerOct);
            ArrayAdapter<SpinnerItem<Object>> waveletNumberAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, IrPlotHelper.buildOctaveBands());
            waveletsPerOctSpinner.setAdapter(waveletNumberAdapter);
            waveletsPerOctSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
    }

/* ******************************************************************************
T 60 Plot fragment
****************************************************************************** */
    /*
     ******************************************************************************
     * T 60 Fragment
     ******************************************************************************
     */
    public static
    class
    T60Fragment
            extends DialogFragment
            implements
                    Measurement.CurveChangeListener
    {

        /*-------------------------
        Member Objects
        -------------------------*/
        ArrayList<SpinnerItem<Object>> avgSeries = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> normSeries = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> endDbOptions = new ArrayList<>();
        /**
         * Static, so the image captured by one fragment instance is seen by requestPlotImage and
         * buildDetailsTable on any other.
         */
        static String plotImageBase64;

        XYPlot plot;
        private boolean initializing;

        // Graphics and Data References
        public
        static
        SpannableString     domainLabel;

        static final TextSetting normOption       = new TextSetting("t60PlotNorm", "Overlaid Norm", "Eingeblendete Norm", "Hide Norm", "Hide Norm");
        /**
         * Points per octave range from 1 to 3, with 3 as the default.
         */
        static final NumericSetting pointsPerOct= new NumericSetting("t60PlotPerOctPoints",       "Points per Oct",           "Punkte pro Oktave", 1, 3, 3, 3);
        /**
         * Room volume in m3, limited to 3–500 with a default of 30. This keeps log10 and the cube
         * root in updateNormSeries positive.
         */
        static final NumericSetting normRoomOption     = new NumericSetting("t60PlotNormParamRoomM3","Norm values for Room [m3]","Norm Werte für Raumgröße [m3]", 3, 500, 30, 30);
        /**
         * Start and end dB accept any integer, and both default to
         * Measurement.ResponseFlags.defaultDecayDb.
         */
        static final NumericSetting startDbSetting= new NumericSetting("t60PlotT60StartDB",       "Start [dB]",                "Start [dB]", -Integer.MAX_VALUE, Integer.MAX_VALUE, Measurement.ResponseFlags.defaultDecayDb, Measurement.ResponseFlags.defaultDecayDb);
        static final NumericSetting endDbSetting= new NumericSetting("t60PlotT60EndDB",       "End [dB]",                "Ende [dB]", -Integer.MAX_VALUE, Integer.MAX_VALUE, Measurement.ResponseFlags.defaultDecayDb, Measurement.ResponseFlags.defaultDecayDb);

        // Option Buttons
        Button normButton;
        ToggleButton avgToggle;
        ToggleButton individualToggle;
        ToggleButton errorBarsToggle;
        SliderController measurement;
        TextView hintText;
        Spinner intervalSpinner;
        Spinner startDbSpinner;
        Spinner   endDbSpinner;

        /*-------------------------
        Activity and Callback
        -------------------------*/
        ResponseActivity activity;
        private Vector<Measurement> graphs;
        DialogHelper.SimpleCallback   callback;

        /*
         ******************************************************************************
         * Loads the settings, draws the plot and clears the initializing flag later
         ******************************************************************************
         */
        @Override
        public
        void
        onResume()
        {
            super.onResume();

            try
            {
                // Settings are loaded before the first refresh, so the spinners already show the
                // stored values when refreshPlot reads them.
                loadSettingsValues();

                refreshPlot();

                // Runs on the main thread 100 ms after the first refresh has been queued. An
                // exception from loading or drawing is logged rather than thrown.
                new Handler(Looper.getMainLooper()).postDelayed(this::clearPendingFlag, 100);
            }
            catch (Exception e)
            {
                FileStorage.logError(activity, logTag, "47375 ",e);
            }

        } // N0

        /*
         ******************************************************************************
         * Async: Clear pending flag after some milliseconds
         ******************************************************************************
         */
        private
        void
        clearPendingFlag()
        {
            initializing = false;
        } // clearPendingFlag

        @Override
        public void onPause()
        {
            super.onPause();
            if (plot != null) putOverlaySettings(ApplicationHifiApps.appState.settings, false);
        }

        /**
         * Creates the fragment with the callback that is run when it is done.
         */
        public
        static
        IrPlotHelper.T60Fragment
        newInstance(
                ResponseActivity         activity,
                DialogHelper.SimpleCallback        dismissCallback)
        {
            IrPlotHelper.T60Fragment t60Dialog = new IrPlotHelper.T60Fragment();
            t60Dialog.callback = dismissCallback;
            return t60Dialog;
        } // newInstance

        /*
         ******************************************************************************
         * Returns the plot image, showing the fragment first if there is none yet
         ******************************************************************************
         */
        public static
        String
        requestPlotImage(
                ResponseActivity         activity,
                DialogHelper.SimpleCallback        dismissCallback)
        {
            // The image is only set in onDoneClicked. The first call therefore returns null and
            // opens the fragment, and dismissCallback tells the caller when a new call will find
            // the image.
            if (plotImageBase64 == null)
            {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                IrPlotHelper.T60Fragment t60Dialog = newInstance(activity, dismissCallback);
                FragmentTransaction  transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, t60Dialog).commit();
            }
            return plotImageBase64;
        } // requestPlotImage

        /*
         ******************************************************************************
         * HTML table with the T 60 settings used for the plot
         ******************************************************************************
         */
        public
        static
        StringBuilder
        buildDetailsTable()
        {
            StringBuilder builder = new StringBuilder("<table class=\"table\"><thead>\n");
            builder.append("<tr><th colspan=2>T 60 Details</th></tr>\n");
            builder.append("</thead><tbody>\n");
            String image = plotImageBase64;
            // Setting rows appear only once an image exists. A null or empty image gives a single
            // "No graphics" row.
            if (image != null && image.length() != 0)
            {
                builder.append("<tr><td>" + pointsPerOct.getTitle() + "</td><td>" + pointsPerOct.value + "</td></tr>\n");
                builder.append("<tr><td>" + startDbSetting.getTitle() + "</td><td>" + startDbSetting.value + "</td></tr>\n");
                builder.append("<tr><td>" + endDbSetting.getTitle() + "</td><td>" + endDbSetting.value + "</td></tr>\n");
                if (!"Hide Norm".equals(normOption.value))
                {
                    builder.append("<tr><td>" + normOption.getTitle() + "</td><td>" + normOption.value + "</td></tr>\n");
                    // The room volume row is shown only for the two norms whose limits depend on
                    // it.
                    if ("DIN 18401".equals(normOption.value) || "EBU Tech 3276 – 2 nd edition".equals(normOption.value))
                    {
                        builder.append("<tr><td>" + normRoomOption.getTitle() + "</td><td>" + normRoomOption.value + "</td></tr>\n");
                    }
                }
            }
            else
            {
                builder.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            }
            return builder.append("</tbody>\n").append("</table>\n");
        } // buildDetailsTable

        /*
         ******************************************************************************
         * Shows the explanation of the T 60 methods
         ******************************************************************************
         */
        private
        void
        onInfoClicked(View view)
        {
            DialogHelper.showAlert(activity, null, DeviceDiagnostics.chooseStringByLocale(
                    "\"ISO 3382\" for standardized results (special measurement procedure, apparatus, number of measurement positions required). \r\n- \"Best Fit\" is optimized for measurements with typical hi-fi equipment. \r\n- Explicit dB/ms values require detailed knowledge \r\n\r\nClick [EXPLAIN (WEB)] for more.",
                    "- \"ISO 3382\" für genormte Ergebnisse (spezielle Vorgehensweise, Schallquelle, Mikro, Anzahl von Messungen erforderlich). \r\n- \"Best Fit\" ist für Messungen mit typischem Hifi-Equipment optimiert. \r\n- Explizite dB/ms Werte erfordern Detailwissen \r\n\r\nKlick [EXPLAIN (WEB)] für mehr."
            ));
        } // onInfoClicked

        /*
         ******************************************************************************
         * Redraws the plot
         ******************************************************************************
         */
        private
        void
        onSpinnerChanged(View view)
        {
            this.refreshPlot();
        } // onSpinnerChanged

        /**
         * Redraws the plot
         * @param view
         */
        private
        void
        onPointsChanged(View view)
        {
            this.refreshPlot();
        } // onPointsChanged

        /*
         ******************************************************************************
         * Shows the overlay layout
         ******************************************************************************
         */
        private
        static
        void
        showOverlay(View view, View v)
        {
            view.findViewById(R.id.linearLayoutOverlayT60).setVisibility(View.VISIBLE);
        } // showOverlay

        /*
         ******************************************************************************
         * Opens the editor for the domain label
         ******************************************************************************
         */
        private
        void
        showImageDialog(View view)
        {
            RichTextDialogFragment.RichTextListener    listener =
                    new RichTextDialogFragment.RichTextListener()
                    {
                        @Override
                        public void onResult(SpannableString resultText, boolean wasCancelled)
                        {
                            if (!wasCancelled)
                            {
                                domainLabel = resultText;
                                // The new label takes effect through a refresh queued on the main
                                // thread 100 ms after the dialog returns.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> refreshPlot(), 100);
                            } // if not cancelled
                        }
                    };
            // The editor starts from the current domain title text.
            RichTextDialogFragment dialogFragment = new RichTextDialogFragment(activity, new SpannableString(plot.getDomainTitle().getText()), listener);

            // Displays the dialog as a new fragment.
            FragmentTransaction  transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialogFragment).commit();
        } // showImageDialog

        /*
        *****************************************************************************
        * Hides the overlay layout
        ******************************************************************************
        */
        private
        void
        onOverlayCloseClicked(View view, View v)
        {
                view.findViewById(R.id.linearLayoutOverlayT60).setVisibility(View.GONE);
                ClickLogger.logClick(activity, null, "buttonT60OverlayClose");
        } // onOverlayCloseClicked

        /*
         ******************************************************************************
         * Called when settings-reset-to-defaults button pressed in overlay layout
         ******************************************************************************
         */
        private
        void
        onDefaultsClicked(View view)
        {
                // Defaults are written into the settings map and then read back, so the spinners
                // follow the reset. Unlike loadSettingsValues, this path does not check the map
                // for null.
                putOverlaySettings(ApplicationHifiApps.appState.settings, true);
                loadSettingsValues();
        } // onDefaultsClicked

        /**
         * Redraws the plot; hints at the zoom gestures if the bounds did not change
         * @param view
         */
        private
        void
        onUndoClicked(View view)
        {
            FileStorage.setCrashlyticsSetting(getActivity(), true, IrPlotHelper.logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonIT60eset.onClick");
            // The four bounds are summed as a single value to check whether refreshPlot reset a
            // zoom. If nothing changed, the user had not zoomed, so the gesture hint is shown
            // instead.
            double boundsBefore = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            this.refreshPlot();
            double boundsAfter = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            if (boundsBefore == boundsAfter)
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
        } // onUndoClicked

        /*
         ******************************************************************************
         * Called when hints toggle button is clicked to show more hints
         ******************************************************************************
         */
        private
        void
        onHintsToggled(View view, ToggleButton v, View linearLayoutT60OverlayHint)
        {
                view.findViewById(R.id.textViewT60OverlayHint).setVisibility(v.isChecked() ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetHints);
        } // onHintsToggled

        /*
         ******************************************************************************
         * Called when Layout toggle button is clicked
         ******************************************************************************
         */
        private
        void
        onLayoutToggled(View view, ToggleButton v, View constraintLayoutMainLatencyOverlay)
        {
                view.findViewById(R.id.constraintLayoutT60OverlayLayout).setVisibility(v.isChecked() ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetLayout);
        } // onLayoutToggled

        /*
         ******************************************************************************
         * Called when doneButton clicked
         ******************************************************************************
         */
        private
        void
        onDoneClicked(View view)
        {
            FileStorage.setCrashlyticsSetting(getActivity(), true, IrPlotHelper.logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneWF.onClick");
            // The image is captured before dismiss() and before the callback, so the callback finds
            // plotImageBase64 already filled.
            plotImageBase64 = PlotPatch.getAsImgBASE64(plot, this.activity);

            this.dismiss();

            if (callback != null)
                callback.onAction();
        } // onDoneClicked

        /*
         ******************************************************************************
         * Called when norm button clicked: switches to the next norm
         ******************************************************************************
         */
        private
        void
        onNormSelected(ViewSwitcher viewSwitcher, TextView textViewHint, View v)
        {
            // The norm is kept only as the button text and cycles Hide Norm → DIN 18401 → IEC
            // 60268-13 → EBU → Hide Norm. Any text not listed falls through to DIN 18401. The
            // strings must match those tested in updateNormSeries, refreshPlot and
            // buildDetailsTable exactly.
            String selectedNorm = normButton.getText().toString();
            if (selectedNorm.equals("EBU Tech 3276 – 2 nd edition"))
            {
                normButton.setText("Hide Norm");
                // Child 1 is shown only while the norm is hidden, and child 0 for every norm.
                viewSwitcher.setDisplayedChild(1);
                textViewHint.setText(DeviceDiagnostics.chooseStringByLocale("", ""));
            }
            else if (selectedNorm.equals("DIN 18401"))
            {
                normButton.setText("IEC 60268-13");
                viewSwitcher.setDisplayedChild(0);
                textViewHint.setText(DeviceDiagnostics.chooseStringByLocale(
                        "IEC-60268-13: Sound system equipment - Part 13: Listening tests on loudspeakers, \"recommendations for establishing, conducting and evaluating...\"",
                        "IEC-60268-13: Geräte für Beschallungsanlagen - Teil 13: Hörtests von Lautsprechern, \"Empfehlungen für die Erstellung, Durchführung und Auswertung...\""
                ));
            }
            else if (selectedNorm.equals("IEC 60268-13"))
            {
                normButton.setText("EBU Tech 3276 – 2 nd edition");
                viewSwitcher.setDisplayedChild(0);
                textViewHint.setText(DeviceDiagnostics.chooseStringByLocale(
                        "EBU Tech. 3276 – 2nd edition: Listening conditions for the assessment of sound programme material",
                        "EBU Tech. 3276 – 2nd edition: Abhörbedingungen für die Beurteilung von Tonprogrammmaterial"
                ));
            }
            else
            {
                normButton.setText("DIN 18401");
                viewSwitcher.setDisplayedChild(0);
                textViewHint.setText(DeviceDiagnostics.chooseStringByLocale(
                        "DIN 18041 is the standard for \"Audibility in rooms - Requirements, recommendations and notes for planning\". For speech intelligibility.",
                        "DIN 18041 ist die Norm für \"Hörsamkeit in Räumen –  Anforderungen,  Empfehlungen  und  Hinweise  zur  Planung\". Für Sprachverständlichkeit."
                ));
            }
            this.refreshPlot();
        } // onNormSelected

        /*
         ******************************************************************************
         * Called when AVG button is clicked
         ******************************************************************************
         */
        private
        void
        onAvgToggled(View view, View v)
        {
                view.findViewById(R.id.constraintLayoutT60OverlayAvg).setVisibility(avgToggle.isChecked() ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.t60_hint_toggleButtonT60OverlayAvg);
                this.refreshPlot();
        } // onAvgToggled

        /*
         ******************************************************************************
         * Called when Norm toggle button is clicked
         ******************************************************************************
         */
        private
        void
        onNormToggled(View view, ToggleButton v, View constraintLayoutT60OverlayNorm)
        {
                view.findViewById(R.id.constraintLayoutT60OverlayNorm).setVisibility(v.isChecked() ? View.VISIBLE : View.GONE);
                hintText.setText(R.string.t60_hint_toggleButtonT60OverlayNorm);
        } // onNormToggled

        private void loadSettingsValues()
        {
            Hashtable<String, String>   map = ApplicationHifiApps.appState.settings;
            // With no settings map nothing is loaded, and the spinners keep their current
            // selection.
            if (map != null)
            {
                NumericSetting.loadValue(map, pointsPerOct);
                DialogHelper.selectSpinnerByCode(intervalSpinner, pointsPerOct.value);

                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, startDbSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings,   endDbSetting);

                DialogHelper.selectSpinnerByCode(   startDbSpinner, startDbSetting.value);
                DialogHelper.selectSpinnerByCode(     endDbSpinner,   endDbSetting.value);
                normButton.setText(map.getOrDefault(normOption.key, normOption.defaultValue));
                NumericSetting.loadValue(map, normRoomOption);
                measurement.value = normRoomOption.value;
                measurement.updateValueView();
            }
        }

        /**
         * Called to push graphics to the plot
         */
        private synchronized
        void
        refreshPlot()
        {
            // Clearing removes every series, the norm pair included. The measurements and norm are
            // then added again from scratch, so the order clear, add curves, add norm, redraw must
            // hold.
            plot.clear();

            SpinnerItem spinnerItem = (SpinnerItem) intervalSpinner.getSelectedItem();

            {// Graph and margins
                String normText = normButton.getText().toString();
                normOption.value = normText;
                normRoomOption.value = (int) measurement.value;
                // Range label is the interval name, plus " vs. " and the norm name unless the norm
                // is hidden.
                String rangeLabel = "Hide Norm".equals(normText) ? "" : " vs. "+normText;
                plot.setRangeLabel(spinnerItem.label+
                        rangeLabel);
            } // Graph and margins

            // Domain/Range Properties
            {
                plot.setUserDomainOrigin(20);
                plot.setUserRangeOrigin(0.0);

                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
                plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
                plot.setRangeBoundaries(0.0, 1800.0, BoundaryMode.FIXED);

                // The outer limits equal the fixed boundaries, so zooming and panning stay within
                // 20 Hz–20 kHz and 0–1800 ms.
                plot.getOuterLimits().set(20, 20000, 0.0, 1800.0);
                plot.setDomainLabel(domainLabel.toString());

                // The domain is drawn on a log10 axis, so the origin is 20 Hz rather than 0.
                PlotPatch.setLog10Scale(plot.getGraph(), true);

                PlotPatch.setRangeStep125(plot, 20);

                // Range values are in ms and are printed as whole numbers.
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("####"));
            }// Domain/Range Properties

            {// Rendering and add series
                int             numAvgSeries = 1;
                boolean multiple_m = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
                // Without the multiple_m feature only the first measurement is drawn, and the user
                // is told why. Either way graphs must hold at least one measurement, or get(0)
                // throws.
                if (!multiple_m && graphs.size() > 1)
                {
                    DialogHelper.showLongToast(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);
                }
                if (multiple_m) numAvgSeries = graphs.size();
                for (int j_measurement = 0; j_measurement < numAvgSeries; j_measurement++)
                {
                    Measurement graph = graphs.get(j_measurement);
                    configureGraph(graph, j_measurement, /*j_total=*/graphs.size());
                } // j_measurement (add series)
            } // Rendering and add series

            updateNormSeries();

            plot.redraw();
        } // refreshPlot

        /**
         * Prepares the curves of one measurement and registers this fragment as its listener
         * @param j_graph index of the measurement
         * @param j_total number of measurements
         */
        private
        void
        configureGraph(Measurement measured, int j_graph, int j_total)
        {
            // Curves are recomputed with the current points per octave, so a change of that
            // setting takes effect on the next refresh.
            measured.computeCurves(activity, 1, 1, pointsPerOct.value, 0.0, 0.0, 3, measured.curves);
            // Registers this fragment as listener, so curve changes from the measurement reach it
            // through CurveChangeListener.
            measured.setCurveListener(this, activity);
        } // configureGraph

        /**
         * Draws the upper and lower limits of the selected norm (values in ms).
         * DIN 18401 and EBU depend on the room volume [m3] of the slider.
         */
        private
        void
        updateNormSeries()
        {
            LineAndPointFormatter lineAndPointFormatter1 = new LineAndPointFormatter(Color.GRAY, null, Color.argb(0xBB, 0xDD, 0xFF, 0xDD), null);
            // The lower series is filled with the grid background colour. It is added after the
            // green-filled upper series, so it paints over the area below the lower limit and
            // leaves only the band between the two limits green.
            LineAndPointFormatter lineAndPointFormatter2 = new LineAndPointFormatter(               Color.GRAY, null, plot.getGraph().getGridBackgroundPaint().getColor(), null);
            lineAndPointFormatter1.setLegendIconEnabled(false);
            lineAndPointFormatter2.setLegendIconEnabled(false);

            FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries("", 6);
            FixedSizeEditableXYSeries series2 = new FixedSizeEditableXYSeries("", 6);
            // For "Hide Norm" or any text not matched below, both series are still added but none
            // of their points are set.
            String normOption = this.normButton.getText().toString();
            if (normOption.equals("DIN 18401"))
            {
                // Only DIN and EBU read the room volume from the slider. IEC does not depend on
                // it.
                double volumeRoomM3  = this.measurement.value;
                double[] hz          = new double[] { 63,  125,  250, 2000, 4000, 8000};
                double[] lj_db       = new double[] {170,  145,  120,  120,  120,  120};
                double[] dB_invertLS = new double[] { 50,   65,   80,   80,   65,   50};

                for (int j = 0; j < 6; ++j)
                {
                    double V = volumeRoomM3;
                    double logV = Math.log10(V);
                    // DIN values scale one reference time, (0.07 + 0.45·log10 V) s turned into ms,
                    // by a percentage per band. With the default 30 m3 it is 0.07 + 0.45·1.477 ≈
                    // 0.735 s, or about 735 ms. Volumes below 1 m3 would make it negative, but the
                    // slider keeps V between 3 and 500.
                    double one_minus_ls_db = (0.07 +0.45*logV
                    ) *1000; // seconds to ms
                    series1.setX(hz[j], j);
                    // Upper limit: at 63 Hz 170 % of 735 ms ≈ 1249 ms; from 250 Hz up, 120 % ≈ 882
                    // ms.
                    series1.setY((double) lj_db[j] * one_minus_ls_db/100, j);

                    series2.setX(hz[j], j);
                    // Lower limit: at 63 Hz and 8000 Hz 50 % ≈ 367 ms; from 250 to 2000 Hz, 80 % ≈
                    // 588 ms.
                    series2.setY(one_minus_ls_db * (double) dB_invertLS[j]/100, j);
                } // j
            } // DIN 18401
            else if (normOption.equals("IEC 60268-13"))
            {
                // 4000 and 4001 Hz lie one hertz apart to draw a near-vertical step in the limits.
                double[] hz          = new double[] { 63,  200, 4000, 4001, 8000};
                double[] lj_db       = new double[] {750,  600,  600,  750,  750};
                double[] dB_invertLS = new double[] {  Double.NaN,  300,  300,  250,  250};

                for (int j = 0; j < 6; ++j)
                {
                    // The arrays hold five points but the series holds six, so the sixth point
                    // repeats the 8000 Hz point.
                    int i = j >= 5 ? /*repeat last point*/4 : j;
                    series1.setX(hz[i], j);
                    series1.setY(lj_db[i], j);

                    // The lower line takes index 1 for point 0, so it starts at 200 Hz and the NaN
                    // entry is never used.
                    series2.setX(hz[i == 0 ? 1 : i], j);
                    series2.setY(dB_invertLS[i == 0 ? 1 : i], j);
                } // j
            } // IEC 60268-13
            else if (normOption.equals("EBU Tech 3276 – 2 nd edition"))
            {
                double[] hz_collection          = new double[] { 63,  100,200,4000,4001,8000};
                double[] lj_db_collection       = new double[] {300,    50, 50,   50,  50,  50};
                double[] dB_invertLS_collection = new double[] {  Double.NaN,50, 50,   50,100, 100};
                double volumeRoomM3             = this.measurement.value;

                for (int j = 0; j < 6; ++j)
                {
                    double V = volumeRoomM3;
                    // EBU reference time is 0.25·(V/100)^(1/3) s. With 30 m3: 0.3^(1/3) ≈ 0.669,
                    // times 0.25 ≈ 0.167 s, or about 167 ms.
                    double ej = 0.25 * Math.pow(V/100.0, 1 /3.0);
                    double lj     =  1000 * ej ; // seconds to ms
                    double invertLSj = 1000 * ej ; // seconds to ms

                    series1.setX(hz_collection[j], j);
                    // Upper limit adds the per-band offset: 63 Hz gives 300 + 167 ≈ 467 ms, 100 Hz
                    // and above give 50 + 167 ≈ 217 ms.
                    series1.setY(lj_db_collection[j]+lj, j);

                    series2.setX(hz_collection[j==0?1:j], j);
                    // Lower limit subtracts the offset: about 117 ms up to 4000 Hz and about 67 ms
                    // from 4001 Hz. Index 0 is read as index 1, so the NaN at index 0 is never
                    // plotted.
                    series2.setY(invertLSj-dB_invertLS_collection[j==0?1:j], j);
                } // j
            } // EBU

            // Both norm series carry fixed tags so the pair from the previous call can be removed
            // first. Without this, each slider move would stack another copy.
            PlotPatch.removeSeries(plot, "addNORM1");
            PlotPatch.removeSeries(plot, "addNORM2");
            series1.setTag     ("addNORM1");
            series2.setTag     ("addNORM2");
            plot.addSeries(series1, lineAndPointFormatter1);
            plot.addSeries(series2, lineAndPointFormatter2);
        } // updateNormSeries()

        /**
         * When b is true the defaults are stored, otherwise the current values. Values are stored
         * as strings.
         */
        public static void putOverlaySettings(Hashtable<String, String> map, boolean b)
        {
            map.put(pointsPerOct.key, (b ? pointsPerOct.defaultValue : pointsPerOct.value)+ "");
            map.put(   startDbSetting.key, (b ? startDbSetting.defaultValue : startDbSetting.value)+ "");
            map.put(     endDbSetting.key, (b ? endDbSetting.defaultValue : endDbSetting.value)+ "");
            map.put(normOption.key, b ? normOption.defaultValue : normOption.value);
            map.put(normRoomOption.key, (b ? normRoomOption.defaultValue : normRoomOption.value) + "");
        }

		ToggleButton normToggle;

		@Override
		public void onMeasurementUpdate(Measurement.CurveGroup g,
						Measurement.CurveChangeListener.UpdateState state)
		{
			if( state == Measurement.CurveChangeListener.UpdateState.UGM_ERROR ) {
				DialogHelper.showLongToast(g.message, activity);
			}
			else if( state == Measurement.CurveChangeListener.UpdateState.UGM_PROGRESS )
				;

			else if( state == Measurement.CurveChangeListener.UpdateState.UGM_FINISHED )
			{
				// Read before the new curve is added: when averaging without individual curves,
				// the tagged per-measurement curves are removed once the average is plotted.
				boolean removePreviousT60Curve = (avgToggle.isChecked() &&
				                                  !individualToggle.isChecked());

				FixedSizeEditableXYSeries series =
					new FixedSizeEditableXYSeries(g.info.label, g.items.size());
				// This tag is how the averaging step finds the per-measurement curves in the
				// registry. The average series gets no tag, so removing by tag leaves it in place.
				series.setTag("T60_MEASUREMENT_TAG");

				// Starting at 0 means the range is only ever widened, never shrunk.
				double maxOfCurve=0;
				for (int i = 0; i < g.items.size(); i++) {
					// T60 is recomputed only when an item has no result yet or its result was made
					// with other start/end dB settings than the current ones; otherwise the cached
					// kind is reused.
					if( g.items.get(i).kind == null ||
							( (startDbSetting.value != g.items.get(i).kind.startDb ||
									endDbSetting.value != g.items.get(i).kind.endDb)) )
					{
						String fileInfo = g.items.get(i).frequency +" Hz " +
						     g.info.getLabel(false) + " " +
						     g.info.name;

						Measurement.WindowedSpectrum mainWf = g.items.get(i).getOutput(activity, 128);
						Measurement.WindowedSpectrum filterWf = g.items.get(i).getOutput(activity, 128/8);
						g.items.get(i).kind = Measurement.computeT60(activity, filterWf, mainWf,
								startDbSetting.value, endDbSetting.value,
								g.filterSize,
								fileInfo);
					}
					series.setX(g.items.get(i).frequency, i);
					series.setY(g.items.get(i).kind.t60, i);
					maxOfCurve = Math.max(maxOfCurve, g.items.get(i).kind.t60);
				}
				// The clamp is applied before the range check, so an outlying T60 can never widen
				// the axis past MAX_T60.
				maxOfCurve = Math.min(maxOfCurve, Measurement.ResponseFlags.MAX_T60);

				// parseColor throws on an unparseable color string. This is outside the try below.
				int colorI = Color.parseColor(g.info.color);

				LineAndPointFormatter formatter =
					new LineAndPointFormatter(colorI, null, null, null);

				formatter.setLegendIconEnabled(false);
				plot.addSeries(series, formatter);

				// widen the range when the new curve goes beyond the current upper limit
				if( maxOfCurve > plot.getOuterLimits().getMaxY().doubleValue() ) {
					// Rounds up to the next multiple of 100. 230 gives 300, and an exact 300 gives
					// 400. The int cast applies to maxOfCurve before the division.
					int maxY = ((int) maxOfCurve /100+1) * 100;
					plot.setRangeBoundaries(0, maxY, BoundaryMode.FIXED);
					// The outer limit is raised as well, so the next curve is compared against the
					// new top.
					plot.getOuterLimits().setMaxY(maxY);
				}

				// Any failure while averaging is logged and swallowed, so the redraw below still
				// runs.
				try {
					boolean noSquares = false;
					for (Measurement m : graphs)
						noSquares |= m.curves == null || m.curves.items.size() == 0;

					XYSeriesRegistry reg = plot.getRegistry();
					List<XYSeries> t60Series = PlotPatch.getSeriesList(reg, "T60_MEASUREMENT_TAG");
					// The empty branch is deliberate. The average is drawn only when averaging is
					// on, every selected measurement has T60 items, and there are at least as many
					// tagged curves as selected measurements.
					if( noSquares || !avgToggle.isChecked() ||
					    t60Series.size() == 0 ||
					    t60Series.size() < graphs.size() )
					{}
					else {
						boolean errorBars = errorBarsToggle.isChecked();

						// With error bars each frequency takes four points (mean, mean+stdev/2,
						// mean-stdev/2, mean), so the line draws a vertical bar and returns to the
						// mean.
						FixedSizeEditableXYSeries avgSeries = new FixedSizeEditableXYSeries(g.info.label,
								g.items.size() * (errorBars ? 4 : 1));

						for (int i = 0; i < g.items.size(); i++) {
							double sum = 0;
							double f = 0;
							// Index i is assumed to be the same frequency in every tagged series.
							// f ends up as the x of the last series.
							for (Iterator<XYSeries> itr2 = t60Series.iterator(); itr2.hasNext(); ) {
								XYSeries series2 = itr2.next();
								sum += series2.getY(i).doubleValue();
								f = series2.getX(i).doubleValue();
							}
							double mean = sum / graphs.size();

							double sq = 0;
							for (Iterator<XYSeries> itr2 = t60Series.iterator(); itr2.hasNext(); ) {
								XYSeries series2 = itr2.next();
								sq += DeviceDiagnostics.square(mean - series2.getY(i).doubleValue());
							}
							// Population deviation (divides by n). Example: 1.0 s and 1.4 s give
							// mean 1.2, sq 0.08, stdev 0.2, so the bar ends are at 1.3 and 1.1.
							double stdev = Math.sqrt(sq / graphs.size());

							// All points of one frequency share the same x, which keeps the error
							// bar vertical.
							for (int stdIdx = 0; stdIdx < (errorBars ? 4 : 1); stdIdx++)
								avgSeries.setX(f, i * (errorBars ? 4 : 1) + stdIdx);

							avgSeries.setY(Double.valueOf(mean), i * (errorBars ? 4 : 1));
							if (errorBars) {
								avgSeries.setY(Double.valueOf(mean + stdev / 2), i * (errorBars ? 4 : 1) + 1);
								avgSeries.setY(Double.valueOf(mean - stdev / 2), i * (errorBars ? 4 : 1) + 2);
								avgSeries.setY(Double.valueOf(mean), i * (errorBars ? 4 : 1) + 3);
							}
						}

						colorI = Color.DKGRAY;
						formatter = new LineAndPointFormatter(colorI, null, null, null);
						formatter.setLegendIconEnabled(false);
						plot.addSeries(avgSeries, formatter);

						if (removePreviousT60Curve)
							PlotPatch.removeSeries(plot, "T60_MEASUREMENT_TAG");
					}
				}
				catch(Exception e) { FileStorage.logError(activity, logTag, "47654 ", e); }

				plot.redraw();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_response_t60, container, false);

			activity = this.activity == null ? (ResponseActivity)getActivity() : this.activity;

			graphs = activity.getSelectedMeasurements();

			// With nothing selected the bare view is returned, and none of the fields below are
			// assigned.
			if( graphs.size() == 0 ) {
				DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), this.activity);
				dismiss();
				return v;
			}

			// While this is true both spinner listeners return early, so setting the adapters
			// neither overwrites the stored settings nor refreshes the plot.
			initializing = true;

			plot = v.findViewById(R.id.XYPlotT60);

			domainLabel = new SpannableString("f/Hz - sound-lab.example" +
					IrPlotHelper.uncalibratedWarning(graphs));

			hintText = v.findViewById(R.id.textViewT60OverlayHint);
			boolean unlocked = ApplicationHifiApps.appState.features.checkAccess(activity, true,
					SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
			v.findViewById(R.id.linearLayoutT60OverlayDemoModus).setVisibility(unlocked ? View.GONE : View.VISIBLE);

			IrPlotHelper.bindBillingButton(activity, v.findViewById(R.id.buttonT60OverlayShop));

			avgSeries.clear();
			// The first entry carries the setting's default value and the second carries 1. The
			// setting allows 1 to 3.
			avgSeries.add(new SpinnerItem("1/3 Oct Intervals", pointsPerOct.defaultValue));
			avgSeries.add(new SpinnerItem("1 Oct Intervals",1));

			ArrayAdapter<SpinnerItem<Object>> intervalAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, avgSeries);
			intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			intervalSpinner = v.findViewById(R.id.spinnerT60OverlayT60Interval);
			intervalSpinner.setAdapter(intervalAdapter);

			intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if ( initializing) return;

					// Math.max guards against a negative position such as
					// AdapterView.INVALID_POSITION.
					IrPlotHelper.T60Fragment.pointsPerOct.value =
							avgSeries.get(Math.max(i,0)).value;

					refreshPlot();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			});

			ViewSwitcher vs = v.findViewById(R.id.viewswitcherT60OverlayNormDetails);
			setSlideAnimations(vs);
			TextView normDescription = (TextView)v.findViewById(R.id.textViewT60OverlayNormDescription);

			ToggleButton tb0 = v.findViewById(R.id.toggleButtonT60OverlayNorm);
			tb0.setOnClickListener(v2 -> onNormToggled(v, tb0, v2));

			avgToggle = v.findViewById(R.id.toggleButtonT60OverlayAvg);
			avgToggle.setOnClickListener(v2 -> onAvgToggled(v, v2));

			ToggleButton tb3 = v.findViewById(R.id.toggleButtonT60OverlaySetLayout);
			tb3.setOnClickListener(v2 -> onLayoutToggled(v, tb3, v2));

			ToggleButton tb4 = (ToggleButton)v.findViewById(R.id.toggleButtonT60OverlaySetHints);
			tb4.setOnClickListener(v2 -> onHintsToggled(v, tb4, v2));

			measurement = new SliderController(activity, v, R.id.seekBarT60OverlayNormRoomM3,
					2, 200, 30, 1,
					R.id.textViewT60OverlayNormRoomM3, 0, 100, "%.0f m3", 0, new PlotRedrawListener());

			normButton = v.findViewById(R.id.buttonT60OverlayNorm);
			normButton.setOnClickListener(v2 -> onNormSelected(vs, normDescription, v2));

			v.findViewById(R.id.buttonT60OverlayExplainRule).setOnClickListener(v2 -> onInfoClicked(v2));

			AdapterView.OnItemSelectedListener l2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if( initializing) return;

					if( adapterView.getId() == R.id.spinnerT60OverlayT60StartDB ) {
						startDbSetting.value = normSeries.get(Math.max(i,0)).value;

						// When the chosen start option has a fixed-range bit set, the end spinner
						// is hidden.
						endDbSpinner.setVisibility((startDbSetting.value & Measurement.ResponseFlags.FIXED_RANGE_MASK) != 0
						                          ? View.GONE : View.VISIBLE);
					} else
					if( adapterView.getId() == R.id.spinnerT60OverlayT60EndDB ) {
						endDbSetting.value = endDbOptions.get(Math.max(i,0)).value;
					}
					refreshPlot();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			};

			startDbSpinner = v.findViewById(R.id.spinnerT60OverlayT60StartDB);

			normSeries.clear();
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.AUTO_RANGE),
					Measurement.ResponseFlags.AUTO_RANGE));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_EDT),
					Measurement.ResponseFlags.RANGE_EDT));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T10),
					Measurement.ResponseFlags.RANGE_T10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T20),
					Measurement.ResponseFlags.RANGE_T20));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T30),
					Measurement.ResponseFlags.RANGE_T30));

			// The dB amount is ORed into the value together with the FROM_LEVEL or FROM_PEAK flag.
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 5),
					Measurement.ResponseFlags.FROM_LEVEL | 5));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 10),
					Measurement.ResponseFlags.FROM_LEVEL | 10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 15),
					Measurement.ResponseFlags.FROM_LEVEL | 15));

			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 5),
					Measurement.ResponseFlags.FROM_PEAK | 5));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 10),
					Measurement.ResponseFlags.FROM_PEAK | 10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 15),
					Measurement.ResponseFlags.FROM_PEAK | 15));

			ArrayAdapter<SpinnerItem<Object>> normAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, normSeries);
			normAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			startDbSpinner.setAdapter(normAdapter);

			startDbSpinner.setOnItemSelectedListener(l2);

			endDbSpinner = v.findViewById(R.id.spinnerT60OverlayT60EndDB);

			endDbOptions.clear();
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 20),
					Measurement.ResponseFlags.FROM_LEVEL | 20));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 25),
					Measurement.ResponseFlags.FROM_LEVEL | 25));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 30),
					Measurement.ResponseFlags.FROM_LEVEL | 30));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 35),
					Measurement.ResponseFlags.FROM_LEVEL | 35));

			endDbOptions.add(new SpinnerItem("..."+
			 	T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 30),
					Measurement.ResponseFlags.FROM_PEAK | 30));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 40),
					Measurement.ResponseFlags.FROM_PEAK | 40));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 50),
					Measurement.ResponseFlags.FROM_PEAK | 50));

			ArrayAdapter<SpinnerItem<Object>> endDbAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, endDbOptions);
			endDbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			endDbSpinner.setAdapter(endDbAdapter);

			endDbSpinner.setOnItemSelectedListener(l2);

			individualToggle = v.findViewById(R.id.toggleButtonT60OAvgIndividualM);
			individualToggle.setOnClickListener(v2 -> onSpinnerChanged(v2));

			errorBarsToggle = v.findViewById(R.id.toggleButtonT60OAvgErrorBars);
			errorBarsToggle.setOnClickListener(v2 -> onPointsChanged(v2));

			v.findViewById(R.id.buttonT60Set).setOnClickListener(v2 -> showOverlay(v, v2));

			v.findViewById(R.id.buttonT60Reset).setOnClickListener(v2 -> onUndoClicked(v2));

			((Button)v.findViewById(R.id.buttonT60OverlayDomainLabel))
				.setOnClickListener(v2 -> showImageDialog(v2));

			v.findViewById(R.id.buttonDoneT60).setOnClickListener(v2 -> onDoneClicked(v2));

			Button explainButton = (Button) v.findViewById(R.id.buttonT60OverlayExplain);
			bindMeasurementsButton(explainButton, activity, "T60");

			v.findViewById(R.id.buttonT60OverlayClose).setOnClickListener(v2 -> onOverlayCloseClicked(v, v2));

			v.findViewById(R.id.buttonT60OverlayResetToDefault).setOnClickListener(v2 -> onDefaultsClicked(v2));

			return v;
		}

		/**
		 * While the slider is dragged only the norm series is updated and redrawn. The full
		 * refreshPlot runs once, when the slider is released.
		 */
		class PlotRedrawListener implements SliderController.ValueListener {

			@Override
			public void onValueChanged(SeekBar sb, double val, String s, boolean end) {

				updateNormSeries();
				plot.redraw();

				if(end) {
					refreshPlot();
				}
			}
		}
    } // Dialog Fragment

/**
 * Holds the impulse-response plot fragment and its settings. The settings are static, so every
 * instance and the static info builders share them.
 */

    /**
     * Draws measured curves into an androidplot XYPlot. The settings read in loadSettings decide
     * which curves, filters and spacings are shown.
     */

  /**
   * Fragment showing impulse response curves of the selected measurements with linear, logarithmic
   * and T60 views, filters and a t=0 offset. It also receives measurement progress as a
   * Measurement.CurveChangeListener.
   */
  public static class IrPlotFragment extends DialogFragment implements Measurement.CurveChangeListener {
		class PlotRedrawListener implements PlotListener
		{
			private void dismissProgressDialog()
			{
				// Runs after every redraw; once the dialog is gone, later calls do nothing.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}

			@Override
			public void onBeforeDraw(Plot source, Canvas canvas)
			{
			}

			@Override
			public void onAfterDraw(Plot source, Canvas canvas)
			{
				ResponseActivity context = activity;
				// The dialog may only be touched on the UI thread, so dismissal is posted there
				// whatever thread finished the draw.
				context.runOnUiThread(() -> dismissProgressDialog());
			}
		}

		class MaxChangeListener implements SliderController.ValueListener
		{
			@Override
			public void onValueChanged(SeekBar seekBar, double value, String formattedValue, boolean fromUser)
			{
				updateWindowPlot(busy2, busy2);

				// Only a user move that lands exactly on the duration from Setup raises the hint
				// about where that limit is changed.
				if (fromUser && seekBar == lastWindowSlider.seekBar && value == SetupPreferenceActivity.getIrDurationMs(activity))
					DialogHelper.showAlert(activity, DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup"),
							"Setup / " + getString(R.string.parameter_settings) + " / " + getString(R.string.miscellaneous) + " / " + getString(R.string.ir_durationn_in_calculation_ms));
			}
		}

		private DialogHelper.SimpleCallback finishCallback;
		private boolean busy2;
		static final TextSetting lrOrdering = new TextSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
		static final NumericSetting vSpacing = new NumericSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0);
		static final NumericSetting hSpacing = new NumericSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
		public static String timeUnit = "ms";
		public static int t60StartDb = Measurement.ResponseFlags.DEFAULT_DB;
		public static int legendIndex = 0;
		private ProgressDialog progressDialog;
		private SliderController slicesSlider;
		private SliderController lastWindowSlider;
		private SliderController firstWindowSlider;
		private SliderController riseSlider;
		private SliderController topFallSlider;

		enum FftMode
		{
			NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP
		}

		private void onOverlayCloseClicked(View root, View button)
		{
			ClickLogger.logClick(activity, null, "buttonIrOverlayClose");

			// In NORMAL mode, close only hides the overlay. In the window-setting modes it
			// dismisses the dialog and then reports back through the callback.
			if (fftMode != FftMode.SET_FFT_FOR_WF && fftMode != FftMode.SET_FFT_FOR_SP)
				root.findViewById(R.id.linearLayoutOverlayIR).setVisibility(View.GONE);
			else
			{
				dismiss();

				DialogHelper.SimpleCallback callback = finishCallback;
				if (callback != null)
					callback.onAction();
			}
		}

		private void onT0OffsetToggleClicked(View root, ToggleButton toggle, View button)
		{
			root.findViewById(R.id.constraintLayoutIrOverlayT0Offset).setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
			hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetT_eq_0);
		}

		private void onFilterToggleClicked(View root, View button)
		{
			View filterLayout = root.findViewById(R.id.constraintLayoutIrOverlayFilter);
			filterLayout.setVisibility(filterToggle.isChecked() ? View.VISIBLE : View.GONE);
			hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetFilter);

			if (!filterToggle.isChecked())
			{
				// switching the filter off resets the filtered curves to their default
				filterShowCurves.value = filterShowCurves.defaultValue;
				// Switcher child 1 is shown when no filtered curves are selected.
				filterSwitcher.setDisplayedChild(filterShowCurves.value == 0 ? 1 : 0);
				DialogHelper.selectSpinnerByCode(filterSpinner, filterShowCurves.defaultValue);
				updatePlot(true);
			}
		}

		private void onWfWindowToggleClicked(View root, View button)
		{
			// The two window toggles exclude each other.
			setWndwSpToggle.setChecked(false);
			applyFftMode(root, FftMode.SET_FFT_FOR_WF);
			fftWndwLayout.setVisibility(!setWndwWfToggle.isChecked() ? View.GONE : View.VISIBLE);
			hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetWndwWF);
		}

		private void onSpWindowToggleClicked(View root, View button)
		{
			setWndwWfToggle.setChecked(false);
			applyFftMode(root, FftMode.SET_FFT_FOR_SP);
			fftWndwLayout.setVisibility(!setWndwSpToggle.isChecked() ? View.GONE : View.VISIBLE);
			hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetWndwSP);
		}

		/**
		 * Puts the plot into the given FFT window setup mode: its sliders are bound to that
		 * diagram's settings, the settings are reloaded and the window shapes are redrawn.
		 */
		private void applyFftMode(View root, FftMode mode)
		{
			fftMode = mode;
			setupSliders(root, mode);
			loadSettings();
			updateWindowPlot(true, true);
		}

		private void clearBusy()
		{
			busy = false;
		}

		/**
		 * fftMode is static, so every new instance overwrites the mode for all instances and for
		 * putPlotSettings.
		 */
		public static IrPlotFragment newInstance(ResponseActivity activity, FftMode fftMode, DialogHelper.SimpleCallback callback)
		{
			IrPlotFragment plotFragment = new IrPlotFragment();

			IrPlotFragment.fftMode = fftMode;
			plotFragment.finishCallback = callback;

			return plotFragment;
		}

		private void adjustRangeBoundaries(double rangeMin)
		{
			if (rangeMin < plot.getOuterLimits().getMinY().doubleValue())
			{
				// Rounds down to the next lower multiple of 20 and always adds one step of margin,
				// clamped at -700 dB. For example, -135 gives (-6 - 1) * 20 = -140, and -140 gives
				// -160. The range only widens here; nothing happens unless the new minimum lies
				// below the current outer limit.
				int adjtRangeMin = Math.max(-700, ((int) rangeMin / 20 - 1) * 20);
				plot.setRangeBoundaries(adjtRangeMin, 0, BoundaryMode.FIXED);
				plot.getOuterLimits().setMinY(adjtRangeMin);

				// Same step rule as in updatePlot: 5 down to -100, 10 above -200, 20 above -500,
				// otherwise 50.
				double stepSize = rangeMin >= -100.0 ? 5 : rangeMin > -200.0 ? 10 : rangeMin > -500.0 ? 20 : 50;
				plot.setRangeStep(StepMode.INCREMENT_BY_VAL, stepSize);
			}
		}

		public static void putPlotSettings(Hashtable<String, String> table, boolean force)
		{
			// With force every key gets its default, and the time unit becomes meters.
			table.put("irPlotLegend", "" + (force ? 0 : legendIndex));
			table.put(shownCurves.key, "" + (force ? shownCurves.defaultValue : shownCurves.value));
			table.put(avgMicroSecSetting.key, "" + (force ? avgMicroSecSetting.defaultValue : avgMicroSecSetting.value));
			table.put(filterShowCurves.key, "" + (force ? filterShowCurves.defaultValue : filterShowCurves.value));
			table.put(filter1Characteristic.key, "" + (force ? 1 : filter1Characteristic.value));
			table.put(filter2Characteristic.key, "" + (force ? 1 : filter2Characteristic.value));
			table.put(lrOrdering.key, force ? "L R L R..." : lrOrdering.value);
			table.put(vSpacing.key, "" + (force ? vSpacing.defaultValue : vSpacing.value));
			table.put(hSpacing.key, "" + (force ? hSpacing.defaultValue : hSpacing.value));
			table.put("irPlotT60StartDB", "" + (force ? Measurement.ResponseFlags.DEFAULT_DB : t60StartDb));
			table.put("irPlotT60EndDB", "" + (force ? Measurement.ResponseFlags.DEFAULT_DB : t60EndDb));

			table.put("milliSecOrMeter", force ? "m" : timeUnit);

			// Window settings are written only for the mode of the most recently created fragment;
			// NORMAL writes none.
			if (fftMode == FftMode.SET_FFT_FOR_WF)
			{
				table.put(WaterfallFragment.endSetting.key, "" + (force ? WaterfallFragment.endSetting.defaultValue : WaterfallFragment.endSetting.value));
				table.put(WaterfallFragment.topFallSetting.key, "" + (force ? WaterfallFragment.topFallSetting.defaultValue : WaterfallFragment.topFallSetting.value));
				table.put(WaterfallFragment.riseSetting.key, "" + (force ? WaterfallFragment.riseSetting.defaultValue : WaterfallFragment.riseSetting.value));
				table.put(WaterfallFragment.slicesSetting.key, "" + (force ? WaterfallFragment.slicesSetting.defaultValue : WaterfallFragment.slicesSetting.value));
				table.put(WaterfallFragment.startSetting.key, "" + (force ? WaterfallFragment.startSetting.defaultValue : WaterfallFragment.startSetting.value));
			}
			else if (fftMode == FftMode.SET_FFT_FOR_SP)
			{
				table.put(SoundPressureFragment.lastAtMsSetting.key, "" + (force ? SoundPressureFragment.lastAtMsSetting.defaultValue : SoundPressureFragment.lastAtMsSetting.value));
				table.put(SoundPressureFragment.fftTopFallMsSetting.key, "" + (force ? SoundPressureFragment.fftTopFallMsSetting.defaultValue : SoundPressureFragment.fftTopFallMsSetting.value));
				table.put(SoundPressureFragment.fftRiseMsSetting.key, "" + (force ? SoundPressureFragment.fftRiseMsSetting.defaultValue : SoundPressureFragment.fftRiseMsSetting.value));
				table.put(SoundPressureFragment.sliceCountSetting.key, "" + (force ? SoundPressureFragment.sliceCountSetting.defaultValue : SoundPressureFragment.sliceCountSetting.value));
				table.put(SoundPressureFragment.firstAtMsSetting.key, "" + (force ? SoundPressureFragment.firstAtMsSetting.defaultValue : SoundPressureFragment.firstAtMsSetting.value));
			}
		}

		/**
		 * Synchronized because the plot is cleared and rebuilt in place. Any other exception is
		 * only logged and leaves the plot as far as it got.
		 */
		private synchronized void updatePlot(boolean onlyZoom)
		{
			try
			{
				plot.clear();
				plot.setUserDomainOrigin(0);
				plot.setUserRangeOrigin(0);

				boolean milliSec = "ms".equals(timeUnit);
				// Either of the two top flags selects the dB view. The default 32800 (0x8020)
				// includes 0x8000, so the plot starts logarithmic.
				boolean logResponse = (shownCurves.value & 0x18000) != 0;
				// domain in ms, or converted to m via the speed of sound
				int lowerLimit = milliSec ? -10 : (int) (SetupPreferenceActivity.speedOfSound * -10 / 1000.0);
				// In the linear view each measurement adds hSpacing * 10 ms of room for
				// horizontally offset curves. For example, 500 ms, 3 measurements and hSpacing 1
				// give 530, then 520 after the 10 ms taken off below. In meters both limits are
				// scaled by speedOfSound / 1000.
				int upperLimit = SetupPreferenceActivity.getIrDurationMs(activity) + (logResponse ? 0 : measurements.size() * hSpacing.value * 10);
				upperLimit = milliSec ? upperLimit - 10 : (int) (SetupPreferenceActivity.speedOfSound * (upperLimit - 10) / 1000.0);

				updateShownCurves();

				String upperLimitString = buildOverlayLabel();
				String description = buildDescription();
				plot.setRangeLabel(upperLimitString + " " + description);

				double upperBound = logResponse ? 0 : 1;
				// Each extra measurement pushes the floor down by vSpacing * 10 dB so vertically
				// offset curves stay visible. For example, a 100 dB range, 3 measurements and
				// vSpacing 1 give -120 and a step of 10. The linear view is fixed at -1..1.
				double lowerBound = logResponse ? 0 - SetupPreferenceActivity.getDbRangeForCalc(activity) - (measurements.size() - 1) * vSpacing.value * 10 : -1;
				double stepSize = lowerBound >= -100.0 ? 5 : lowerBound > -200.0 ? 10 : lowerBound > -500.0 ? 20 : 50;

				// Zoom-only updates keep the user's current boundaries and steps. The outer limits
				// set here are what adjustRangeBoundaries compares against.
				if (!onlyZoom)
				{
					plot.setDomainStep(StepMode.SUBDIVIDE, 11);
					plot.setDomainBoundaries(lowerLimit, upperLimit, BoundaryMode.FIXED);
					plot.setRangeBoundaries(lowerBound, upperBound, BoundaryMode.FIXED);

					plot.getOuterLimits().set(lowerLimit, upperLimit, lowerBound, upperBound);
					plot.setRangeStep(StepMode.INCREMENT_BY_VAL, logResponse ? stepSize : 0.1);
				}
				DecimalFormat format = new DecimalFormat(logResponse ? "#0." : "#0.##");
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(format);
				String unit = milliSec ? "ms" : "m";
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#0.#"));
				plot.setDomainLabel(unit);

				boolean multipleM = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");

				if (!multipleM && measurements.size() > 1)
				{
					DialogHelper.showLongToast(getString(R.string.need_ra_meter_multiple_m)
							+ " Multiple measurements simultaneously", activity);
				}
				if (filterShowCurves.value != 0 && filterToggle.isChecked())
				{
					SpinnerItem<?> selectedItem = (SpinnerItem<?>) curveSelectSpinner.getSelectedItem();
					Object value;
					// Falls back to the first measurement, so the list must not be empty here.
					if (selectedItem == null || (value = selectedItem.data) == null)
						value = measurements.get(0);
					Measurement m = (Measurement) value;
					// Bit 0x400 is only a display flag and is kept out of the response
					// computation.
					int combinedShowCurves = filterShowCurves.value & ~0x400;
					// the minimum of the averaging slider means no delay offset
					m.delayOffset = avgController.value == avgMicroSecSetting.minValue / 1000.0 ? 0.0 : avgController.value;
					// The first measurement's sample rate is used for the selected measurement
					// too.
					m.computeResponse(activity, filter1Characteristic.value, filter2Characteristic.value, 3, filter1FreqSlider.value, filter2FreqSlider.value, combinedShowCurves, measurements.get(0).sampleRate);
					m.render(this, activity);
					errorText.setVisibility(View.GONE);
					PlotPatch.removeSeries(plot, "TAG_WNDWD_IR");
				}
				updateWindowPlot(true, false);

				// Filter values from 1 to 1023 show only the filtered curve. With 0, or with any
				// value of 1024 or more, the normal curves are drawn as well.
				boolean shallPlot = filterShowCurves.value == 0 || filterShowCurves.value >= 1024;
				int plotCount = 0;

				try
				{
					lastOffset = 0;

					// Walks the 16 flags from 1 to 32768. Flag 0x10000 is never plotted itself and
					// only switches the view. plotCount counts shown flags, not curves.
					for (int bitMask = 1; shallPlot && bitMask < 65536; bitMask *= 2)
						// curve flags that can be shown in the logarithmic or the linear view
						if ((((logResponse ? 2288 : 1287) & (shownCurves.value & bitMask)) != 0))
						{
							// Any ordering other than L R L R groups left channels first, then
							// right, then any other side. curveIndex keeps counting across the
							// three passes so the offsets stay consecutive.
							if (lrOrdering.value.equals("L R L R..."))
							{
								// Without the multiple-measurement feature only the first
								// measurement is drawn, even after the toast above.
								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									addMeasurementCurve(measurements.get(index), index, measurements.size(), plotCount, bitMask);
							}
							else
							{
								int curveIndex = 0;
								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).channel == 'L')
										addMeasurementCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);

								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).channel == 'R')
										addMeasurementCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);

								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).channel != 'L' && measurements.get(index).channel != 'R')
										addMeasurementCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);
							}
							++plotCount;
						}
				}
				catch (PlotException e)
				{
					// Curves added before the failure stay in the plot and are still redrawn
					// below. The count hint appears only above 5 measurements, and the duration
					// hint only from 1000 ms.
					String extraHint = measurements.size() > 5 ? DeviceDiagnostics.chooseStringByLocale("(currently: ", "(momentan: ") + measurements.size() + ")" : "";
					int delayMs = SetupPreferenceActivity.getIrDurationMs(activity);
					String durationHint = delayMs >= 1000 ?
							"\n - Setup / " + getString(R.string.parameter_settings) + " " + getString(R.string.ir_durationn_in_calculation_ms) +
									DeviceDiagnostics.chooseStringByLocale("(currently: " + delayMs + "): reduce", " (momentan: " + delayMs + "): verkleinern") : "";

					DialogHelper.showAlert(activity, "Memory Error",
							DeviceDiagnostics.chooseStringByLocale("Countermeasures:\n\n - fewer measurements " + extraHint + "\n - No uncompressed representations (linear [RAW])",
									"Gegenmaßnahmen:\n\n - weniger Messungen " + extraHint + " \n - keine unkomprimierten Darstellungen (linear [RAW]) ") + durationHint);
				}
				plot.redraw();

				// No toast while a filter is active, since the flag loop may then be skipped on
				// purpose.
				if (plotCount == 0 && filterShowCurves.value == 0)
					DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale(
							"Error: No representation selected. Please activate e.g. RAW.", "Fehler: Keine Darstellung ausgewählt. Bitte z.B. RAW aktivieren."), activity);
			}
			catch (Exception e)
			{
				FileStorage.logError(activity, logTag, "10874 ", e);
			}
		}
		private SliderController vSpacingSlider;
		private SliderController hSpacingSlider;

		private void drawSchroederCurves(Measurement.CurveGroup group) {
			// The scale is 1 for ms, otherwise speedOfSound / 1000.
			double timeScale = "ms".equals(timeUnit) ? 1. : SetupPreferenceActivity.speedOfSound / 1000d;
			// Old Schroeder series are removed before the curve type check. Switching to another
			// type therefore clears them.
			PlotPatch.removeSeries(plot, "SCHROEDER1WNDW");
			PlotPatch.removeSeries(plot, "SCHROEDER2WNDW");
			if(((SpinnerItem) curveTypeSpinner.getSelectedItem()).value != 65536) {
				return;
			}
			int c = Color.parseColor(group.measurement.color);
			int index = 0;
			for (ImpulseResponse.FilterSet set : group.filterSets) {
				// Each filter set is lowered by index times 10 times vSpacing. With vSpacing 2,
				// the third set sits 40 lower.
				int irPlotShownCurvesBIT = index++ * 10 * vSpacing.value;
				// The response is built once and cached in set.kind, so later redraws reuse it.
				if (set.kind == null) {
					String label = set.frequency + " Hz " + group.measurement.formatName(false) + " " + group.measurement.name;
					Measurement.WindowedSpectrum wideOutput = set.getOutput(activity, 128);
					Measurement.WindowedSpectrum narrowOutput = set.getOutput(activity, 16);
					set.kind = Measurement.buildResponse(activity, narrowOutput, wideOutput, t60StartDb, t60EndDb, group.variant, label);
				}
				final Measurement.ResponseFlags response = set.kind;
				final LineAndPointFormatter lineAndPointFormatter = new LineAndPointFormatter(c, null, null, null);
				lineAndPointFormatter.setLegendIconEnabled(false);
				final FixedSizeEditableXYSeries xyVariableSeries = new FixedSizeEditableXYSeries(
						""
					, response.spectrum.values.length);
				xyVariableSeries.setTag("SCHROEDER1WNDW");
				for (int i = 0; i < response.spectrum.values.length; i++)
				{xyVariableSeries.setX((-10. + response.timeStep * i) * timeScale, i);
					xyVariableSeries.setY(response.spectrum.values[i] - irPlotShownCurvesBIT, i);
				}
				plot.addSeries(xyVariableSeries, lineAndPointFormatter);
				// The range is extended below the lowest curve by the calculation dB range.
				adjustRangeBoundaries(-irPlotShownCurvesBIT - (SetupPreferenceActivity.getDbRangeForCalc(activity)));
				plotCurve(response, set.frequency, c
					, "SCHROEDER2WNDW"
						, irPlotShownCurvesBIT);
			}
		}

		private void updateWindowPlot(boolean cleanup, boolean redraw)
		{
			try {
				// Nothing happens until the sliders exist. setupSliders creates them only for the
				// two FFT modes.
				if(lastWindowSlider == null) return;
				// Slider values are written back to the settings of the target fragment even when
				// cleanup is false. That way the settings follow the sliders without a redraw.
				if (fftMode==FftMode.SET_FFT_FOR_WF) {
					WaterfallFragment.endSetting.value = (int) lastWindowSlider.value;
					WaterfallFragment.topFallSetting.value = (int) topFallSlider.value;
					WaterfallFragment.slicesSetting.value = (int)slicesSlider.value;
					WaterfallFragment.riseSetting.value = (int)riseSlider.value;
					WaterfallFragment.startSetting.value = (int)firstWindowSlider.value;
					WaterfallFragment.setWindowSummary(activity, fftDetailsText);
				}
				else if( fftMode==FftMode.SET_FFT_FOR_SP) {
					SoundPressureFragment.lastAtMsSetting.value = (int) lastWindowSlider.value;
					SoundPressureFragment.fftTopFallMsSetting.value = (int) topFallSlider.value;
					SoundPressureFragment.sliceCountSetting.value = (int)slicesSlider.value;
					SoundPressureFragment.fftRiseMsSetting.value = (int)riseSlider.value;
					SoundPressureFragment.firstAtMsSetting.value = (int)firstWindowSlider.value;
				}
				if( !cleanup ) {
					return;
				}
				final double maxY = plot.getBounds().getMaxY().doubleValue();
				final double minY = plot.getBounds().getMinY().doubleValue();
				// The window shapes are drawn between 20% and 80% of the plot height. For maxY 0
				// and minY -100, hiLevel is -20 and loLevel is -80. Near a zero minimum the bottom
				// is pinned to 0.
				final double hiLevel = maxY * 0.8d + minY * 0.2d;
				final double loLevel;
				if( Math.abs(minY) < 2 ) {
					loLevel = 0;
				}else{
					loLevel = maxY * 0.2d + minY * 0.8d;
				}
				// Only the window overlays tagged WNDWPLOT are removed, and measurement curves
				// stay.
				final Iterator<XYSeries> sl = ((XYSeriesRegistry)plot.getRegistry()).getSeriesList().iterator();
				XYSeries series;
				while(sl.hasNext()) {
					series = sl.next();
					if( "WNDWPLOT".equals(series.getTag()) ) {
						plot.removeSeries(series);
					}
				}
				Signal signal = FirKernel.createFilter(activity, (int)riseSlider.value, FirKernel.WindowType.HANNING, (int)topFallSlider.value, FirKernel.WindowType.BLACKMAN, measurements.get(0).sampleRate, 16);
				// The window positions use the first measurement's sample rate. An empty list
				// throws here, and the error is logged below.
				Measurement.FftComputeTask.WindowIndexList indices = Measurement.FftComputeTask.computeWindowIndices(measurements.get(0).sampleRate, (int)riseSlider.value, (int)topFallSlider.value, (int)firstWindowSlider.value, (int)lastWindowSlider.value, (int)slicesSlider.value);
				// dx is milliseconds per sample, for example about 0.0208 ms at 48000 Hz.
				final double dx = 1000.0 / measurements.get(0).sampleRate;
				FixedSizeEditableXYSeries xyVariableSeries;
				for(int i = 0; i < indices.offsets.size(); i++) {
					xyVariableSeries = new FixedSizeEditableXYSeries(
							""
							, signal.samples.length);
					xyVariableSeries.setTag("WNDWPLOT");
					// The -10 ms shift matches the one used for Schroeder curves, so the windows
					// line up with the curves.
					final double x0 = indices.offsets.get(i) * dx - 10;
					for(int j=0; j<signal.samples.length; j++) {
						// Each point advances 16 samples, the same 16 passed to createFilter.
						xyVariableSeries.setX((x0 + dx * 16 * j), j);
						xyVariableSeries.setY(loLevel + (hiLevel-loLevel) * signal.samples[j], j);
					}
					// The first window is drawn black and thicker than the others so it stands
					// out.
					final int c = i==0?Color.BLACK:Color.DKGRAY;
					LineAndPointFormatter frm = new LineAndPointFormatter(c,null, null, null);
					frm.getLinePaint().setStrokeWidth(i==0?10:4);
					frm.setLegendIconEnabled(false);
					plot.addSeries(xyVariableSeries, frm);
				}
				if(redraw) {
					plot.redraw();
				}
			}catch(Exception e) { FileStorage.logError(activity, logTag, "46437 ", e); }
		}

		private void addMeasurementCurve(Measurement measurement, int index, int order, int colorMode, int curveBit) throws PlotException {
			double memoryBefore = DeviceDiagnostics.getMemoryInfo(activity).availMem;
			// refuse to plot when less than twice the largest memory use of one curve is left
			if (lastOffset * 2.0 > memoryBefore) {
				throw new PlotException();
			}
			try {
				// Either bit of 0x18000 selects vertical offsets, otherwise curves are offset
				// horizontally. The default 32800 has bit 0x8000 set, so curves are vertical by
				// default.
				boolean vertical = (shownCurves.value & 0x18000) != 0;
				// Only one of yOffset and xOffset is nonzero. With index 3 and vSpacing 2, the
				// curve drops by 60.
				int yOffset = vertical ? index * 10 * vSpacing.value : 0;
				int xOffset = !vertical ? hSpacing.value * index * 10 : 0;
				// avgMicroSecSetting is in microseconds, so its minimum of 50 becomes 0.05 ms to
				// match the slider.
				double avgMinMs = avgMicroSecSetting.minValue / 1000.0;
				double avgMs = avgController.value;
				double labelY = 0.0;
				// the minimum averaging value means no averaging, and only the curves of 0x144 (Avg
				// and both ETC, as in buildOverlayLabel) use the averaging window
				int pointCount = measurement.getPointCount(activity, curveBit, avgMs == avgMinMs || (curveBit & 0x144) == 0 ? 0.0 : avgMs);
				// With no points, nothing is plotted and lastOffset is left unchanged.
				if (pointCount <= 0) {
					return;
				}
				FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(measurement.getTitle(), pointCount);
				series.setTag(measurement.getTag());
				double timeScale = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.speedOfSound / 1000.0;
				boolean noSpacing = vertical && vSpacing.value == 0 || !vertical && hSpacing.value == 0;
				SpinnerItem selectedItem = (SpinnerItem) measurementSpinner.getSelectedItem();
				Object selected = selectedItem.data;
				double shiftMs;
				// Only the measurement chosen in the measurement spinner is shifted. Every other
				// curve keeps shiftMs at zero.
				if (selected != null && ((Measurement) selected).uid.equals(measurement.uid)) {
					Measurement reference = (Measurement) selectedItem.data;
					double domainMs = t0OffsetSlider.value;
					// shift only when the marker of the selected measurement is off the domain setting
					if (reference.peakIndex != (int) (reference.sampleRate / 1000.0 * domainMs + reference.zeroIndex)) {
						double markerMs;
						// If either index holds 1073741823, the marker offset is taken as zero.
						// For example, peakIndex 4800 and zeroIndex 0 at 48000 Hz give 100 ms,
						// and the curve moves by domainMs less that.
						if (measurement.peakIndex != 1073741823 && measurement.zeroIndex != 1073741823) {
							markerMs = (measurement.peakIndex - measurement.zeroIndex) * 1000.0 / measurement.sampleRate;
						} else {
							markerMs = 0.0;
						}
						shiftMs = domainMs - markerMs;
					} else {
						shiftMs = 0.0;
					}
				} else {
					shiftMs = 0.0;
				}
				double labelX = 0.0;
				for (int i = 0; i < pointCount; i++) {
					double x = measurement.getPointX(activity, i, curveBit);
					double y = measurement.getPointY(activity, i, curveBit);
					double plotX = (x + xOffset + shiftMs) * timeScale;
					double plotY = y - yOffset;
					series.setX(plotX, i);
					series.setY(plotY, i);
					// The label goes at the point where x is within 0.01 of zero. Its y is capped
					// at 97% of the plot height so it stays inside the plot. If no such point
					// exists, the label sits at 0, 0.
					if (Math.abs(x) < 0.01) {
						labelY = Math.min(plotY,
								plot.getBounds().getMinY().doubleValue() * 0.03
								+ plot.getBounds().getMaxY().doubleValue() * 0.97);
						labelX = plotX;
					}
				}
				int color = colorMode == 0 ? Color.parseColor(measurement.color) : colorMode == 1 ? Color.DKGRAY : Color.GRAY;
				// Legend mode 1 is replaced by 2 when the curves are not offset from each other.
				IrPlotHelper.addMeasurementLabel(plot, measurement, noSpacing && legendIndex == 1 ? 2 : legendIndex, labelX, labelY, index);
				LineAndPointFormatter formatter = new LineAndPointFormatter(color, null, null, null);
				formatter.setLegendIconEnabled(false);
				// The line is dashed as dashLength on and 5 off.
				if (measurement.dashLength != 0) {
					formatter.getLinePaint().setStyle(Paint.Style.STROKE);
					formatter.getLinePaint().setPathEffect(new DashPathEffect(new float[]{measurement.dashLength, 5.0F}, 0.0F));
				}
				Math.ceil(series.size() / 2.0F);
				plot.addSeries(series, formatter);
				// Only for curveBit 128, the response curve is drawn as well, using the same
				// vertical offset.
				if (curveBit == 128) {
					plotCurve(measurement.getResponse(activity, t60StartDb, t60EndDb), 0.0, Color.parseColor(measurement.color), "DUMMY", yOffset);
				}
				double memoryAfter = DeviceDiagnostics.getMemoryInfo(activity).availMem;
				// lastOffset keeps the largest memory drop of any single curve so far, which the
				// check above uses. If one curve took 30 MB, the next curve needs at least 60 MB
				// free.
				lastOffset = Math.max(lastOffset, memoryBefore - memoryAfter);
			} catch (Exception e) {
				FileStorage.logError(activity, logTag, "19675 _irPlotShownCurvesBIT=" + curveBit, e);
			}
		}

		/**
		 * In NORMAL mode no sliders are created. For the FFT modes, the max slider's upper limit
		 * is first set to the IR duration from setup, and that limit is kept in the shared
		 * setting.
		 */
		private void setupSliders(View v, FftMode fftMode) {
			if(fftMode == FftMode.SET_FFT_FOR_WF) {
				NumericSetting maxSetting = WaterfallFragment.endSetting;
				maxSetting.maxValue = SetupPreferenceActivity.getIrDurationMs(activity);
				slicesSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFSlices, WaterfallFragment.slicesSetting.minValue, WaterfallFragment.slicesSetting.maxValue, WaterfallFragment.slicesSetting.value, 1, R.id.textViewIRWindowingForWFSlicesValue, R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices, new MaxChangeListener());
				firstWindowSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFFirstWindowATms, WaterfallFragment.startSetting.minValue, WaterfallFragment.startSetting.maxValue, WaterfallFragment.startSetting.value, 1, R.id.textViewIRWindowingForWFFirstWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFFirstWindowATms, new MaxChangeListener());
				lastWindowSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFLastWindowATms, maxSetting.minValue, maxSetting.maxValue, maxSetting.value, 1, R.id.textViewIRWindowingForWFLastWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFLastWindowATms, new MaxChangeListener());
				topFallSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, WaterfallFragment.topFallSetting.minValue, WaterfallFragment.topFallSetting.maxValue, WaterfallFragment.topFallSetting.value, 1, R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, new MaxChangeListener());
				riseSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFRise_ms, WaterfallFragment.riseSetting.minValue, WaterfallFragment.riseSetting.maxValue, WaterfallFragment.riseSetting.value, 1, R.id.textViewIRWindowingForWFRise_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms, new MaxChangeListener());
			}else if (fftMode == FftMode.SET_FFT_FOR_SP) {
				NumericSetting maxSetting = SoundPressureFragment.lastAtMsSetting;
				maxSetting.maxValue = SetupPreferenceActivity.getIrDurationMs(activity);
				slicesSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFSlices, SoundPressureFragment.sliceCountSetting.minValue, SoundPressureFragment.sliceCountSetting.maxValue, SoundPressureFragment.sliceCountSetting.value, 1, R.id.textViewIRWindowingForWFSlicesValue, R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices, new MaxChangeListener());
				firstWindowSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFFirstWindowATms, SoundPressureFragment.firstAtMsSetting.minValue, SoundPressureFragment.firstAtMsSetting.maxValue, SoundPressureFragment.firstAtMsSetting.value, 1, R.id.textViewIRWindowingForWFFirstWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFFirstWindowATms, new MaxChangeListener());
				lastWindowSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFLastWindowATms, maxSetting.minValue, maxSetting.maxValue, maxSetting.value, 1, R.id.textViewIRWindowingForWFLastWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFLastWindowATms, new MaxChangeListener());
				topFallSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, SoundPressureFragment.fftTopFallMsSetting.minValue, SoundPressureFragment.fftTopFallMsSetting.maxValue, SoundPressureFragment.fftTopFallMsSetting.value, 1, R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, new MaxChangeListener());
				riseSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFRise_ms, SoundPressureFragment.fftRiseMsSetting.minValue, SoundPressureFragment.fftRiseMsSetting.maxValue, SoundPressureFragment.fftRiseMsSetting.value, 1, R.id.textViewIRWindowingForWFRise_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms, new MaxChangeListener());
			}
		}
        static String cachedTitle;

        /**
         * Draws one straight segment from startIndex to endIndex of the levels, plus a one-point
         * label series placed at its midpoint. Both series get the same tag.
         */
        private void plotCurve(Measurement.ResponseFlags data, double freq, int color, String tag, int offset) {
            // In "ms" mode x stays in milliseconds. Otherwise it is multiplied by speedOfSound /
            // 1000, so 343 gives 0.343 per ms.
            double scaleFactor = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.speedOfSound / 1000.0;
            // create a formatter to use for drawing the series using LineAndPointRenderer
            final LineAndPointFormatter seriesFormat = new LineAndPointFormatter(Integer.valueOf(color), Integer.valueOf(Color.RED), null, null);
            final FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", 2);
            series.setTag(tag);
            // The x value is shifted 10 ms left before scaling. For example, startIndex 100 at 0.5
            // ms per sample gives 40 in ms mode.
            series.setX(scaleFactor * (-10 + data.startIndex * data.msPerSample), 0);
            // Subtracting offset moves the whole segment down, which keeps stacked curves from
            // overlapping.
            series.setY(data.levels.values[data.startIndex] - offset, 0);
            series.setX(scaleFactor * (-10 + data.endIndex * data.msPerSample), 1);
            series.setY(data.levels.values[data.endIndex] - offset, 1);

            seriesFormat.setLegendIconEnabled(false);
            plot.addSeries(series, seriesFormat);

            final PointLabelFormatter lblFormat = new PointLabelFormatter();
            lblFormat.getTextPaint().setTextSize(35);

            lblFormat.getTextPaint().setColor(Color.RED);
            Shader shader2 = new LinearGradient(0, 0, 400, 400, Color.RED, Color.GREEN, Shader.TileMode.CLAMP);

            ColorFilter myFilter = new LightingColorFilter(0x333333, 0xFFCCCC);

            lblFormat.getTextPaint().setFakeBoldText(true);
            lblFormat.getTextPaint().setShadowLayer(18, 0, 0, 0xff555555);
            lblFormat.getTextPaint().setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
            lblFormat.getTextPaint().setStrokeWidth(3);

            final LineAndPointFormatter fmt = new LineAndPointFormatter(null, null, null, lblFormat);

            final FixedSizeEditableXYSeries labelSeries = new FixedSizeEditableXYSeries("", 1);
            labelSeries.setTag(tag);
            // The label is clamped inside the current outer limits, so it stays readable when the
            // segment runs off screen. On an x range of 0..100, x is held within 8..90 and y
            // within 3%..97% of its range.
            double plotWidth = plot.getOuterLimits().getWidth().doubleValue();
            double maxY = 0.97 * plot.getOuterLimits().getMaxY().doubleValue() + 0.03 * plot.getOuterLimits().getMinY().doubleValue();
            double maxX = 0.9 * plot.getOuterLimits().getMaxX().doubleValue() + 0.1 * plot.getOuterLimits().getMinX().doubleValue();
            double minY = 0.03 * plot.getOuterLimits().getMaxY().doubleValue() + 0.97 * plot.getOuterLimits().getMinY().doubleValue();
            double minX = 0.08 * plot.getOuterLimits().getMaxX().doubleValue() + 0.92 * plot.getOuterLimits().getMinX().doubleValue();
            labelSeries.setX(Math.max(minX, Math.min((series.getX(0).doubleValue() + series.getX(1).doubleValue()) / 2, maxX)), 0);
            labelSeries.setY(Math.max(minY, Math.min((series.getY(0).doubleValue() + series.getY(1).doubleValue()) / 2, maxY)), 0);

            // Frequency 0 means an unfiltered curve, so only the time is shown. Below 1000 the
            // frequency is shown in Hz, otherwise in kHz with one decimal: 1250 gives "1.3 kHz".
            String freqStr = (freq == 0) ? String.format(Locale.ENGLISH, "%.0f ms", data.timeMs) :
                    (freq < 1000) ? String.format(Locale.ENGLISH, "%.0f ms %.0f Hz", data.timeMs, freq) :
                            String.format(Locale.ENGLISH, "%.0f ms %.1f kHz", data.timeMs, freq / 1000.0);

            fmt.setPointLabeler((PointLabeler<FixedSizeEditableXYSeries>) (series1, index) -> labelOrEmpty(freqStr, series1, index));

            fmt.setLegendIconEnabled(false);
            plot.addSeries(labelSeries, fmt);
        }

        /**
         * Rebuilds shownCurves from the curve-type spinner code. It then ORs in the tags of the
         * checked toggles, but only from the group that belongs to that type.
         */
        private void updateShownCurves() {
            shownCurves.value = ((SpinnerItem) curveTypeSpinner.getSelectedItem()).value;
            // Any bit in 0x18000 selects the flag toggles. Otherwise the curve toggles are used.
            final boolean isFlagType = (shownCurves.value & 0x18000) != 0;
            // When bit 0x10000 is set, bit 128 is always added, whatever the toggles say.
            shownCurves.value |= ((shownCurves.value & 0x10000) != 0) ? 128 : 0;
            for(ToggleButton b: isFlagType ? flagToggles : curveToggles) {
                if(b.isChecked()) {
                    shownCurves.value |= (Integer) b.getTag();
                }
            }
        }

        /**
         * Copies persisted settings into the static settings and the controls. If no settings
         * table exists yet, nothing is changed, not even the controls.
         */
        private void loadSettings() {
            if (ApplicationHifiApps.appState.settings == null) return;
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, shownCurves);
            // In the two FFT setup modes the stored curve choice is replaced by 2.
            if (fftMode == FftMode.SET_FFT_FOR_WF || fftMode == FftMode.SET_FFT_FOR_SP)
                shownCurves.value = 2;
            final boolean flagType = (shownCurves.value & 0x18000) != 0;
            // Only the 0x1c000 bits identify the spinner entry. The lower bits belong to the
            // toggles.
            DialogHelper.selectSpinnerByCode(curveTypeSpinner, shownCurves.value & 0x1c000);
            ArrayList<ToggleButton> toggles = new ArrayList<>(curveToggles);
            toggles.addAll(flagToggles);
            // Both toggle groups are set from the same value, including the group that is not
            // shown. This lets switching type later restore their states.
            for (ToggleButton b : toggles) {
                b.setChecked((shownCurves.value & (int) b.getTag()) != 0);
            }
            linLogSwitcher.setDisplayedChild(flagType ? 0 : 1);
            modeSwitcher.setDisplayedChild((shownCurves.value & 0x10000) != 0 ? 0 : 1);
            vSpacingButton.setVisibility(flagType ? View.VISIBLE : View.GONE);
            hSpacingButton.setVisibility(flagType ? View.GONE : View.VISIBLE);
            Hashtable<String, String> pars11 = ApplicationHifiApps.appState.settings;
            NumericSetting.loadValue(pars11, hSpacing);
            NumericSetting.loadValue(pars11, vSpacing);
            NumericSetting.loadValue(pars11, avgMicroSecSetting);
            avgController.value = avgMicroSecSetting.value / 1000.0;
            avgController.listener.onValueChanged(avgSeekBar, avgController.value, avgController.formatValue(), false);
            vSpacingButton.setTag("" + vSpacing.value);
            vSpacingButton.setText("V: " + vSpacing.value);
            hSpacingButton.setTag("" + hSpacing.value);
            hSpacingButton.setText("H: " + hSpacing.value);
            legendIndex = DeviceDiagnostics.parseIntInRange(ApplicationHifiApps.appState.settings.get("irPlotLegend"), 0,0, legendItems.size()-1);
            legendButton.setText(legendItems.get(legendIndex).label);

            // The filter choice is always reset to its default here, so it is not restored from
            // settings.
            filterShowCurves.value = filterShowCurves.defaultValue;
            filterSwitcher.setDisplayedChild((filterShowCurves.value != 0) ? 0 : 1);
            DialogHelper.selectSpinnerByCode(filterSpinner, filterShowCurves.defaultValue);

            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, filter1Characteristic);
            NumericSetting.loadValue(ApplicationHifiApps.appState.settings, filter2Characteristic);
            String pars = ApplicationHifiApps.appState.settings.get("irPlotFilterIdx");

            lrOrdering.value = ApplicationHifiApps.appState.settings.get(lrOrdering.key);
            lrOrderButton.setText(lrOrdering.value);

            t60StartDb = DeviceDiagnostics.parseIntInRange(ApplicationHifiApps.appState.settings.get("irPlotT60StartDB"), Measurement.ResponseFlags.defaultT60Code,-100, 65536);
            DialogHelper.selectSpinnerByCode(t60StartSpinner, t60StartDb);
            t60EndDb = DeviceDiagnostics.parseIntInRange(ApplicationHifiApps.appState.settings.get("irPlotT60EndDB"), Measurement.ResponseFlags.defaultT60Code,-100, 65536);
            DialogHelper.selectSpinnerByCode(t60EndSpinner, t60EndDb);
            // When noEndLevelFlag is set in the start code, no end level applies. The end spinner
            // is then hidden, and buildInfoHtml omits it as well.
            t60EndSpinner.setVisibility(((t60StartDb & Measurement.ResponseFlags.noEndLevelFlag) != 0) ? View.GONE : View.VISIBLE);

            // A missing or unknown value, including null, becomes "m". Only the exact string "ms"
            // keeps milliseconds.
            timeUnit = ApplicationHifiApps.appState.settings.get("milliSecOrMeter");
            timeUnit = "ms".equals(timeUnit) ? "ms" : "m";
            t0OffsetButton.setTag(timeUnit);
            t0OffsetButton.setText("X [" + timeUnit + "]");

            // In the FFT modes the sliders mirror the stored waterfall or spectrogram settings. In
            // NORMAL mode their values are left as they are.
            if (fftMode == FftMode.SET_FFT_FOR_WF) {
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, WaterfallFragment.endSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, WaterfallFragment.topFallSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, WaterfallFragment.riseSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, WaterfallFragment.slicesSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, WaterfallFragment.startSetting);
                lastWindowSlider.value = WaterfallFragment.endSetting.value;
                riseSlider.value = WaterfallFragment.riseSetting.value;
                slicesSlider.value = WaterfallFragment.slicesSetting.value;
                topFallSlider.value = WaterfallFragment.topFallSetting.value;
                firstWindowSlider.value = WaterfallFragment.startSetting.value;
            } else if (fftMode == FftMode.SET_FFT_FOR_SP) {
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SoundPressureFragment.lastAtMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SoundPressureFragment.fftTopFallMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SoundPressureFragment.fftRiseMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SoundPressureFragment.sliceCountSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SoundPressureFragment.firstAtMsSetting);
                lastWindowSlider.value = SoundPressureFragment.lastAtMsSetting.value;
                riseSlider.value = SoundPressureFragment.fftRiseMsSetting.value;
                slicesSlider.value = SoundPressureFragment.sliceCountSetting.value;
                topFallSlider.value = SoundPressureFragment.fftTopFallMsSetting.value;
                firstWindowSlider.value = SoundPressureFragment.firstAtMsSetting.value;
            }
        }

        /**
         * Builds the caption for the plot. It names the selected measurement and the filter
         * frequencies.
         */
        private String buildDescription() {
            // Bit 0x400 is ignored when choosing how many frequencies to list. Case 3 keeps the
            // list built from FreqTable entries 5 to 7, and indexes other than 1 to 3 list none.
            int filterIdx = (filterShowCurves.value & ~0x400);
            String freqStr = String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz", FreqTable.frequencies[5], FreqTable.frequencies[6], FreqTable.frequencies[7]);
            switch (filterIdx) {
                case 1:
                    freqStr = String.format(Locale.ENGLISH, "%.0f Hz", filter1FreqSlider.value);
                    break;
                case 2:
                    freqStr = String.format(Locale.ENGLISH, "%.0f, %.0f Hz", filter1FreqSlider.value, filter2FreqSlider.value);
                    break;
                case 3:
                    break;
                default:
                    freqStr = "";
                    break;
            }
            Measurement selectedMeasurement = null;
            Object obj = ((SpinnerItem) curveSelectSpinner.getSelectedItem());
            if (obj != null)
                selectedMeasurement = (Measurement) ((SpinnerItem) obj).data;
            // With nothing selected in the spinner, the first measurement stands in. The "no
            // measurement" text appears only when the list is also empty or null.
            if (selectedMeasurement == null && measurements != null && measurements.size() > 0)
                selectedMeasurement = measurements.get(0);
            // The branches test the full filter value, not filterIdx. Values above 100 describe
            // filtered plus unfiltered data.
            return (selectedMeasurement == null)? "(No measurement selected)" :
                    (filterShowCurves.value == 0) ? DeviceDiagnostics.chooseStringByLocale("unfiltered data","ungefilterte daten") :
                    (filterShowCurves.value > 100) ? DeviceDiagnostics.chooseStringByLocale("filtered (" + selectedMeasurement.getName() + " at " + freqStr + ") and unfiltered data", "gefilterte (" + selectedMeasurement.getName() + ", " + freqStr + ") und ungefilterte daten") :
                            DeviceDiagnostics.chooseStringByLocale("filtered (" + selectedMeasurement.getName() + " at " + freqStr + ")", "gefilterte (" + selectedMeasurement.getName() + ", " + freqStr + ")");
        }

        /**
         * Builds an HTML table from the static settings alone, so no fragment instance is needed.
         * A null or empty cachedTitle yields only the "No graphics" row.
         */
        public static StringBuilder buildInfoHtml() {
            StringBuilder sb = new StringBuilder("<table class=\"table\"><thead>\n");
            sb.append("<tr><th colspan=2>Impulse Response</th></tr>\n");
            sb.append("</thead><tbody>\n");
            if (cachedTitle == null || cachedTitle.length() == 0) {
                sb.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            } else {
                sb.append("<tr><td>" + shownCurves.getTitle() + "</td><td>" + buildOverlayLabel() + "</td></tr>\n");

                if (filterShowCurves.value == 0) {
                    sb.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No filtered curves", "Keine gefilterten Kurven") + "</td></tr>\n");
                } else {
                    sb.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("Filtered curves:", "Gefilterte Kurven:") + "</td></tr>\n");
                    sb.append("<tr><td>" + filter1Characteristic.getTitle() + "</td><td>" + ImpulseResponse.FilterSet.filterName(filter1Characteristic.value) + "</td></tr>\n");
                    sb.append("<tr><td>" + filter2Characteristic.getTitle() + "</td><td>" + ImpulseResponse.FilterSet.filterName(filter2Characteristic.value) + "</td></tr>\n");
                }
                if ((shownCurves.value & 0x10000) == 0) {
                    sb.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("No Schroeder curves", "Keine Schroeder Kurven") + "</td></tr>\n");
                } else {
                    sb.append("<tr><td colspan=2>" + DeviceDiagnostics.chooseStringByLocale("Schroeder curves:", "Schroeder Kurven:") + "</td></tr>\n");
                    sb.append("<tr><td colspan=2>" + T60Labels.format(t60StartDb) + ((t60StartDb & Measurement.ResponseFlags.noEndLevelFlag)==0 ? ("-" +  T60Labels.format(t60EndDb)) : "") + "</td></tr>\n");
                }
                sb.append("<tr><td>" + lrOrdering.getTitle() + "</td><td>" + lrOrdering.value + "</td></tr>\n");
                // Spacing is shown times ten. Vertical steps are in dB for the 0x18000 curve types
                // and horizontal steps are in ms otherwise, so a value of 2 reads "20 dB" or "20
                // ms".
                if ((shownCurves.value & 0x18000) != 0)
                    sb.append("<tr><td>" + vSpacing.getTitle() + "</td><td>" + ((vSpacing.value != 0) ? (vSpacing.value * 10) + " dB" : "0") + "</td></tr>\n");
                else
                    sb.append("<tr><td>" + vSpacing.getTitle() + "</td><td>" + ((hSpacing.value != 0) ? (hSpacing.value * 10) + " ms" : "0") + "</td></tr>\n");
            }
            sb.append("</tbody>\n");
            sb.append("</table>\n");

            return sb;
        }

        /**
         * When no title is cached yet, this adds a NORMAL-mode fragment over the activity content
         * with the given listener. It returns whatever cachedTitle holds after the commit call, and
         * this method does not assign it.
         */
        public static String showInfo(ResponseActivity activity, DialogHelper.SimpleCallback dialogListener) {
            if (cachedTitle == null) {
                FragmentManager fknFragment = activity.getSupportFragmentManager();
                DialogHelper.SimpleCallback fakeListener = dialogListener;
                IrPlotFragment df = IrPlotHelper.IrPlotFragment.newInstance(activity, FftMode.NORMAL, fakeListener);

                FragmentTransaction transaction = fknFragment.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // fragment-open transition
                transaction.add(android.R.id.content, df).commit();
            }
            return cachedTitle;
        }

        static private String buildOverlayLabel() {
            String text = "";
            // 0x18000 selects the label set (Raw/Max/ETC against Raw/Avg/Step/ETC). 0x10000 on its
            // own also adds the Schroeder label.
            boolean showSchroeder = (shownCurves.value & 0x10000) != 0;
            boolean isMaxJump = (shownCurves.value & 0x18000) != 0;
            if (isMaxJump) {
                text += (shownCurves.value & 0x10) == 0 ? "" : "Raw ";
                text += (shownCurves.value & 0x20) == 0 ? "" : "Max ";
                text += (shownCurves.value & 0x40) == 0 ? "" : "ETC ";
            } else {
                text += (shownCurves.value & 0x2) == 0 ? "" : "Raw ";
                text += (shownCurves.value & 0x4) == 0 ? "" : "Avg ";
                text += (shownCurves.value & 0x400) == 0 ? "" : "Step ";
                text += (shownCurves.value & 0x100) == 0 ? "" : "ETC ";
            }

            // 0x144 covers the Avg and both ETC bits, meaning any curve that uses the averaging
            // window. For example, 1000 µs is shown as "1.00 ms".
            if ((shownCurves.value & 0x144) != 0) {
                final double avgFreq = 1e6 / avgMicroSecSetting.value;
                text +=  DeviceDiagnostics.chooseStringByLocale(" smoothed "," geglättet ") + String.format(Locale.ENGLISH, "%.2f ms", avgMicroSecSetting.value / 1e3)+ ((avgFreq < 1000) ? String.format(Locale.ENGLISH, "(%.0f Hz) ", avgFreq) : String.format(Locale.ENGLISH, "(%.1f kHz) ", avgFreq / 1e3));
            }
            text += showSchroeder ? "Schroeder Curve " : "";
            // Every label ends with a space, and the last one is trimmed. An empty text stays
            // empty.
            if (text.length() > 3) text = text.substring(0, text.length() - 1);
            return text;
        }

        private void onZoom100Click(View v) {
            FileStorage.setCrashlyticsSetting(getActivity(),true, logTag, FileStorage.DiagnosticKey.last_UI_action,".buttonIrZoom100.onClick");
            // The sum of the four bounds serves as a cheap fingerprint of the view. If it is
            // unchanged after the reset, the plot was already unzoomed, so the gesture hint is
            // shown instead. Different bounds with an equal sum would also show the hint.
            double c = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            updatePlot(false);
            if (c == plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue())
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
        }

        private void onDoneClick(View v) {
            FileStorage.setCrashlyticsSetting(getActivity(),true, logTag, FileStorage.DiagnosticKey.last_UI_action,".buttonDoneIR.onClick");
            // The plot image is captured before dismiss() runs and before the finish callback fires.
            cachedTitle = PlotPatch.getAsImgBASE64(plot, activity);
            dismiss();
            if (this.finishCallback != null) this.finishCallback.onAction();
        }

        private void onOverlayLayoutToggle(View view, ToggleButton toggLO, View imgO) {
            view.findViewById(R.id.constraintLayoutIrOverlayLayout).setVisibility(toggLO.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetLayout);
        }

        private void onHintToggle(ToggleButton toggL, View hLL){
            hintText.setVisibility(toggL.isChecked()  ? View.VISIBLE : View.GONE);
            hintText.setText(getString(R.string.ir_hint_toggleButtonIrOverlaySetHints)+ "\n" + DeviceDiagnostics.describeMemory(activity));
        }

        private void onShiftClick(View view) {
            SpinnerItem onei = (SpinnerItem) measurementSpinner.getSelectedItem();
            if (onei == null || onei.data == null) {
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("No measurement selected!", "Keine Messung ausgewählt!"), activity);
                return;
            }
            ((Measurement)onei.data).zeroIndex = (int)(((Measurement)onei.data).peakIndex - ((Measurement)onei.data).sampleRate/1e3*t0OffsetSlider.value);
            ((Measurement)onei.data).save(activity);
            DialogHelper.showLongToast(String.format(Locale.ENGLISH, ((Measurement)onei.data).getLabel()+ DeviceDiagnostics.chooseStringByLocale(": Impulse response %.1f ms shifted",": Impulsantwort %.1f ms verschoben"),t0OffsetSlider.value), activity);
            ((Measurement)onei.data).cachedIndex = -1;
        }

        private void scrollOverlayDown(View view) {
            int scY = fftDetailsText.getScrollY();
            ScrollView scrollView = view.findViewById(R.id.scrollViewIrOverlay);
            // The overlay scrolls to at least 600, or further if the details text is scrolled
            // further.
            scrollView.scrollTo(0, Math.max(scY,600));}

        private void onFftModeChanged(MaterialButtonToggleGroup toggleGroup,View v, MaterialButtonToggleGroup toggleGroupFft, int checkedId, boolean isChecked) {
            hintText.setText(R.string.ir_hint_FFTbuttons);
            // Auto only records its checked state in busy2, which MaxChangeListener passes to
            // updateWindowPlot.
            if (checkedId == R.id.buttonIrOverlayFFT_auto) this.busy2= isChecked;
            else if (checkedId == R.id.buttonIrOverlayFFT_draw) {
                updateWindowPlot(true, true);
                // Draw acts as a one-shot action: it replots and then calls u() on the group for
                // this id.
                toggleGroup.uncheck(checkedId);
            } else if (checkedId == R.id.buttonIrOverlayFFT_trans) {
                ColorDrawable cD = new ColorDrawable(isChecked ? androidx.core.content.ContextCompat.getColor(activity, R.color.ap_transparent) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorHifiAppsTransparentOverlay));
                ((LinearLayout) v.findViewById(R.id.linearLayoutOverlayIR)).setBackground(cD);
            }
        }

        private void onLrOrderClick(View view) {
            hintText.setText(R.string.ir_hint_buttonIrOverlayLLLRRR);
            // When checkLeftRightSort returns true, the ordering is left unchanged and nothing is
            // replotted.
            if (checkLeftRightSort(activity, activity.getSelectedMeasurements())) return;
            if (lrOrderButton.getText().toString().equals("L L... R R...")) {
                lrOrdering.value = "L R L R...";
                lrOrderButton.setText("L R L R...");
            } else {
                lrOrdering.value = "L L... R R..."; // sort L/R first
                lrOrderButton.setText("L L... R R...");
            }
            updatePlot(true);
        }

        private void onVSpacingClick(View view) {
            // Spacing only changes when the filter is on or checkCurveShift returns false.
            if (filterToggle.isChecked() || !checkCurveShift(activity, activity.getSelectedMeasurements())) {
                String oldstate = vSpacingButton.getTag() != null ? vSpacingButton.getTag().toString() : "0";
                // The tag, not the button text, holds the state. It cycles 0 → 1 → 2 → 0, matching
                // the setting range 0..2. An unknown tag resets to 0.
                vSpacing.value = oldstate.equals("0") ? 1 : oldstate.equals("1") ? 2 : oldstate.equals("2") ? 0 : 0;
                vSpacingButton.setTag("" + vSpacing.value);
                vSpacingButton.setText("V: " + vSpacing.value);
                updatePlot(false);
            }
        }

        private void onHSpacingClick(View view) {
            if (filterToggle.isChecked() || !checkCurveShift(activity, activity.getSelectedMeasurements())) {
                String oldstate = hSpacingButton.getTag() != null ? hSpacingButton.getTag().toString() : "0";
                hSpacing.value = oldstate.equals("0") ? 1 : oldstate.equals("1") ? 2 : oldstate.equals("2") ? 0 : 0;
                hSpacingButton.setTag("" + hSpacing.value);
                hSpacingButton.setText("H: " + hSpacing.value);
                updatePlot(true);
            }
        }

        private void onUnitClick(View view) {
            String oldstate = t0OffsetButton.getTag() != null ? t0OffsetButton.getTag().toString() : "ms";
            // This toggles between "ms" and "m". Any tag other than "ms" switches to "ms".
            timeUnit = oldstate.equals("ms") ? "m" : "ms";
            t0OffsetButton.setTag(timeUnit);
            t0OffsetButton.setText("X [" + timeUnit + "]");
            hintText.setText(R.string.ir_hint_buttonIrOverlayXMsOrM);
            updatePlot(false);
        }

        private void onSetupHintClick(View view) {DialogHelper.showAlert(activity, DeviceDiagnostics.chooseStringByLocale("Change in Setup", "Ändern in Setup"), "Setup / " + getString(R.string.parameter_settings) + " / " + getString(R.string.miscellaneous) + " / " + getString(R.string.ir_durationn_in_calculation_ms));}

        private void onLinCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changes made while busy is set are ignored so they do not replot.
            if (busy) return;
            updatePlot(true);
            hintText.setText(R.string.ir_hint_toggleButtonIrOverlayLinXXX);
        }

        private void onLegendClick(View view) {
            // legendItems must not be empty, because % by zero throws.
            legendIndex = (legendIndex + 1) % legendItems.size();
            legendButton.setText(legendItems.get(legendIndex).label);
            hintText.setText(R.string.ir_hint_buttonIrOverlayLegend);
            updatePlot(true);
        }

        private void onResetCurvesClick(View view) {
            // Settings are overwritten with the defaults (true) and then reloaded into the views.
            putPlotSettings(ApplicationHifiApps.appState.settings, true);
            loadSettings();
        }

        private void onLogCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (busy) return;
            updatePlot(true);
            hintText.setText(R.string.ir_hint_toggleButtonIrOverlayLogXXX);
        }

        private static void showOverlayLayout(View view, View imgOLayout) {
            view.findViewById(R.id.linearLayoutOverlayIR).setVisibility(View.VISIBLE);
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
            if (!ApplicationHifiApps.appState.settings.containsKey(lrOrdering.key)) putPlotSettings(ApplicationHifiApps.appState.settings, true);
            loadSettings();
            progressDialog = ProgressDialog.show(activity, null, DeviceDiagnostics.chooseStringByLocale("Please wait...", "Bitte warten..."), true, true);
            updatePlot(false);
            // busy stays set until clearBusy runs 300 ms later. Until then the lin/log listeners
            // return early and do not replot over the first plot.
            new Handler(Looper.getMainLooper()).postDelayed(this::clearBusy, 300);
            } catch (Exception e){FileStorage.logError(activity, logTag, "76375 ",e);}
        }

        @Override
        public void onPause() {
            super.onPause();
            if (plot != null) putPlotSettings(ApplicationHifiApps.appState.settings, false);
        }

        @Override
        public void onMeasurementUpdate(Measurement.CurveGroup cG, Measurement.CurveChangeListener.UpdateState updateType) {
            progressLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (updateType == Measurement.CurveChangeListener.UpdateState.UGM_ERROR) DialogHelper.showLongToast(cG.errorMessage, activity);
            else if (updateType == Measurement.CurveChangeListener.UpdateState.UGM_PROGRESS) {
                // The calculation step fills 0–50% of the bar and drawing fills the remaining
                // 50–100%.
                progressLabel.setText("Step 1 " + cG.progressText); progressBar.setProgress((int)(cG.progress*.5));
            }  else if (updateType == Measurement.CurveChangeListener.UpdateState.UGM_FINISHED) {
                final double plotTimeScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound/1e3;
                final boolean showOverlay = (shownCurves.value & 0x18000) != 0;
                double ru = DeviceDiagnostics.getHeapUsagePercent(activity), ruMax = 0;
                // Only bits 1 through 8192 select curves to draw. The higher bits, such as 0x8000
                // and 0x10000, are mode flags, and Schroeder curves are drawn separately after
                // each curve.
                for (int oneBit = 1; oneBit < 16384; oneBit *= 2) // draw every selected curve
                    if ((shownCurves.value & oneBit) != 0) {
                        // A group-level error is shown once per selected bit, and no series is
                        // drawn.
                        if (cG.errorMessage != null) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(cG.errorMessage);
                            continue;
                        }
                        try {
                            for (int i = 0; i < cG.filterSets.size(); i++) {
                                // Overlay mode stacks curves vertically and the other mode spreads
                                // them horizontally, by 10 units per setting step per curve index.
                                // For example, hSpacing 2 at index 3 gives a shift of 60.
                                final int hOff = showOverlay ? 0 : hSpacing.value*i*10, vOff = showOverlay ? vSpacing.value*i*10 : 0;
                                ImpulseResponse.FilterSet fS = cG.filterSets.get(i);
                                if (fS.status == ImpulseResponse.FilterSet.Status.ERR_2_FILTER_NO_OVLP) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(DeviceDiagnostics.chooseStringByLocale("Filter 1+2: too little overlap","Filter 1+2: zu wenig Überlapp"));
                                    // This return ends the whole update, not just this filter set,
                                    // so the remaining sets and bits are skipped.
                                    return;
                                }
                                Measurement.WindowedSpectrum wS = fS.getOutput(activity, oneBit);
                                if (wS.error != null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(wS.error);
                                    continue;
                                } else {
                                // For example, binWidthMs 48 at sampleRate 48000 gives 1.0 per
                                // sample index.
                                double mSscale = wS.binWidthMs * 1e3 / cG.sampleRate;
                                    FixedSizeEditableXYSeries s = new FixedSizeEditableXYSeries(cG.measurement.name, wS.values.length);
                                    for (int j = 0; j < wS.values.length; j++) {
                                        // X is moved left by 10 and then scaled. In "m" mode the
                                        // scale is speedOfSound/1e3, otherwise it is 1.
                                        s.setX((mSscale * j - 10 + hOff) * plotTimeScale, j);
                                        s.setY(wS.values[j] - vOff, j);
                                    }
                                    LineAndPointFormatter formatter = new LineAndPointFormatter(0xFFCCCCCC, null, null,null);
                                    formatter.setLegendIconEnabled(Boolean.FALSE);
                                    // This tag marks these series as windowed impulse-response
                                    // curves.
                                    s.setTag("TAG_WNDWD_IR");
                                    plot.addSeries(s, formatter);
                                    // This widens the range so the lowest offset curve, minus the
                                    // dB calculation range, stays visible.
                                    if (showOverlay)  adjustRangeBoundaries(-vOff - SetupPreferenceActivity.getDbRangeForCalc(activity));
                                }
                                progressLabel.setText("Draw " + (i + 1) + "/" + cG.filterSets.size());
                                // For example, with 4 filter sets, after the second one the bar
                                // shows 50 + 2·100·0.5/4 = 75.
                                progressBar.setProgress((int)(50+(i + 1)*100*.5/cG.filterSets.size()));
                                progressBar.invalidate();
                                // ruMax holds the largest drop in the heap reading between two
                                // filter sets. Drawing stops once twice that drop exceeds the
                                // current reading. For example, with a reading of 30 and a largest
                                // drop of 16, 32 > 30, so drawing stops.
                                final double ruNew = DeviceDiagnostics.getHeapUsagePercent(activity);
                                ruMax = Math.max(ruMax, ru-ruNew); ru = ruNew;
                                if (2 * ruMax > ru) {
                                    DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("Memory problem. Some curves are not shown.", "Speicher Problem. Einige Kurven werden nicht gezeigt."), activity);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A failure is logged with its bit, and the loop carries on with the
                            // next selected curve.
                            FileStorage.logError(activity, logTag, "40954 oneBit=" + oneBit + " ", e);
                        }
                        progressLabel.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        drawSchroederCurves(cG);
                        plot.redraw();
                    }
            }
        }
    /**
     * Static, so the FFT mode set elsewhere carries into every new instance of this fragment.
     */
    private static FftMode fftMode;
    /**
     * Bit set of shown curves: the domain bits 16384, 32768 and 65536 plus the curve bits carried
     * by the toggle tags. It starts at 32800 = 32768 + 32.
     */
    static final NumericSetting shownCurves = new NumericSetting(
            "irPlotShownCurves", "Shown curves", "Gezeigte Kurven",
            -2147483647, Integer.MAX_VALUE,
            32800, 32800);
    /**
     * Averaging time in microseconds, limited to 50..2000 and starting at 1000.
     */
    static final NumericSetting avgMicroSecSetting = new NumericSetting(
            "irPlotAvgMicroSec", "", "",
            50, 2000,
            1000, 1000);
    static final NumericSetting filterShowCurves = new NumericSetting(
            "irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven",
            -2147483647, Integer.MAX_VALUE,
            0, 0);
    static final NumericSetting filter1Characteristic = new NumericSetting(
            "irPlotFilter1Characteristic", "Filter 1", "Filter 1",
            -2147483647, Integer.MAX_VALUE,
            1, 1);
    static final NumericSetting filter2Characteristic = new NumericSetting(
            "irPlotFilter2Characteristic", "Filter 2", "Filter 2",
            -2147483647, Integer.MAX_VALUE,
            1, 1);
    /**
     * The chained assignment starts both start and end at t60Top. Both fields are static, so the
     * choice is shared by all fragment instances and survives recreation of the view.
     */
    public static int t60EndDb = t60StartDb = t60Top;
    public static double defaultLimit = 50.0;
    public static double defaultStep = 0.1;

    private boolean busy;
    ArrayList<SpinnerItem<Object>> domainItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> filterCharacteristicItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> t60StartItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> overlapItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
    ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>(); // Spinner für t=0 nachstellen
    ArrayList<SpinnerItem<Measurement>> filterMeasurementItems = new ArrayList<>();
    Spinner curveTypeSpinner;
    Spinner t60StartSpinner;
    Spinner t60EndSpinner;
    Spinner filter1Spinner;
    Spinner filter2Spinner;
    Spinner filterSpinner;
    Spinner measurementSpinner;
    private ViewSwitcher modeSwitcher;
    private ViewSwitcher linLogSwitcher;
    private ViewSwitcher filterSwitcher;
    private XYPlot plot;
    private Button t0OffsetButton;
    private Button filterButton;
    private SliderController avgController;
    private TextView avgLabel;
    private SeekBar avgSeekBar;
    private ToggleButton filterToggle;
    private SeekBar maxSeekBar;
    private SliderController t0OffsetSlider;
    private SliderController filter1FreqSlider; // Filterfrequenz
    private SliderController filter2FreqSlider;
    private double lastOffset;
    private TextView progressLabel;
    private ProgressBar progressBar;
    private ToggleButton setWndwWfToggle;
    private ToggleButton setWndwSpToggle;
    private ConstraintLayout fftWndwLayout;
    private TextView fftDetailsText;
    private TextView errorText;
    private TextView hintText;
    private final ArrayList<ToggleButton> curveToggles = new ArrayList<>(); // ToggleButtons für Overlay Layout
    private final ArrayList<ToggleButton> flagToggles = new ArrayList<>();
    Spinner curveSelectSpinner;
    private Button hSpacingButton;
    private Button vSpacingButton;
    private Button lrOrderButton;
    private Button legendButton;
    ResponseActivity activity;
    private Vector<Measurement> measurements;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_response_ir, container, false);
      // An activity that is already set is reused. Otherwise the host is cast to ResponseActivity,
      // so this fragment must be hosted by one.
      activity = (ResponseActivity) (activity != null ? activity : getActivity());
      measurements = activity.getSelectedMeasurements();
      // With no selected measurements the view is returned unwired. None of the fields set below
      // are assigned in that case.
      if (measurements.size() == 0) {
        DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
        dismiss();
        return view;
      }
      // True only in ra_meter test mode. It gates the T60 comparison entry and the t=0 and filter
      // toggles.
      boolean fRa = EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).testMode);
      busy = true;

      plot = view.findViewById(R.id.XYPlotIr);
      plot.addListener(new PlotRedrawListener());

      // The item lists are instance fields, so they are cleared before refilling. This stops a
      // repeated call on the same instance from duplicating entries.
      domainItems.clear();
      domainItems.add(new SpinnerItem<>(DeviceDiagnostics.chooseStringByLocale("Linear representations", "Lineare Darstellungen"), 16384));
      domainItems.add(new SpinnerItem<>(DeviceDiagnostics.chooseStringByLocale("Logarithmic representations", "Logarithmische Darstellungen"), 32768));
      if (fRa) {
        domainItems.add(new SpinnerItem<>(DeviceDiagnostics.chooseStringByLocale("T 60 Method Comparison", "T 60 Methodenvergleich"), 65536));
      }
      curveTypeSpinner = view.findViewById(R.id.spinnerIrOverlayIRTyp);
      ArrayAdapter<SpinnerItem<Object>> curveTypeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, domainItems);
      curveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      curveTypeSpinner.setAdapter(curveTypeAdapter);
      curveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // While busy is true, selection callbacks return at once. This keeps the adapter's
          // initial selection from overwriting shownCurves or redrawing before the view is wired.
          if (busy) {
            return;
          }
          // Math.max guards against a position of -1 (no selection), which would otherwise throw
          // on get().
          int domainConstraint = domainItems.get(Math.max(position, 0)).value;
          // Only the T60 comparison value (65536) shows modeSwitcher child 0, and only the linear
          // value (16384) shows linLogSwitcher child 1. Any new domain value must fit these tests.
          modeSwitcher.setDisplayedChild(domainConstraint == 65536 ? 0 : 1);
          linLogSwitcher.setDisplayedChild(domainConstraint != 16384 ? 0 : 1);
          hSpacingButton.setVisibility(domainConstraint == 16384 ? View.VISIBLE : View.GONE);
          vSpacingButton.setVisibility(domainConstraint != 16384 ? View.VISIBLE : View.GONE);
          // Clears only the three domain bits (16384, 32768 and 65536 make up 0x1c000) and sets
          // the chosen one, keeping every other curve bit. For example, the default 32800 is 32768
          // + 32; choosing linear gives (32800 & ~0x1c000) | 16384 = 16416.
          shownCurves.value = ((shownCurves.value & ~0x1c000) | domainConstraint);
          hintText.setText(domainConstraint == 16384 ? R.string.ir_hint_toggleButtonIrOverlayLinXXX :
                  (domainConstraint == 32768 ? R.string.ir_hint_toggleButtonIrOverlayLogXXX : R.string.ir_hint_t60));
          updatePlot(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      AdapterView.OnItemSelectedListener t60SelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (busy) {
            return;
          }
          if (parent.getId() == R.id.spinnerIrOverlayT60StartDB) {
            t60StartDb = t60StartItems.get(Math.max(position, 0)).value;
          }
          else if (parent.getId() == R.id.spinnerIrOverlayT60EndDB) {
            t60EndDb = overlapItems.get(Math.max(position, 0)).value;
          }
          // The end spinner is shown only when the chosen start value lacks the t60NoEndSelection
          // bit, so the end value is only offered for start methods that use it.
          t60EndSpinner.setVisibility((t60StartDb & t60NoEndSelection) == 0 ? View.VISIBLE : View.GONE);
          updatePlot(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
      };
      t60StartSpinner = view.findViewById(R.id.spinnerIrOverlayT60StartDB);
      t60StartItems.clear();
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60Top), t60Top));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60RT), t60RT));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60Schroeder), t60Schroeder));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60Cheb), t60Cheb));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60Cheb2), t60Cheb2));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60HR | 5), t60HR | 5));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60HR | 10), t60HR | 10));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60HR | 15), t60HR | 15));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60CC | 5), t60CC | 5));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60CC | 10), t60CC | 10));
      t60StartItems.add(new SpinnerItem<>(T60Labels.format(t60CC | 15), t60CC | 15));
      ArrayAdapter<SpinnerItem<Object>> t60StartAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, t60StartItems);
      t60StartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      t60StartSpinner.setAdapter(t60StartAdapter);
      t60StartSpinner.setOnItemSelectedListener(t60SelectedListener);
      t60EndSpinner = view.findViewById(R.id.spinnerIrOverlayT60EndDB);
      overlapItems.clear();
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60HR | 20), t60HR | 20));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60HR | 25), t60HR | 25));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60HR | 30), t60HR | 30));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60HR | 35), t60HR | 35));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60CC | 30), t60CC | 30));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60CC | 40), t60CC | 40));
      overlapItems.add(new SpinnerItem<>("..." + T60Labels.format(t60CC | 50), t60CC | 50));
      ArrayAdapter<SpinnerItem<Object>> t60EndAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, overlapItems);
      t60EndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      t60EndSpinner.setAdapter(t60EndAdapter);
      t60EndSpinner.setOnItemSelectedListener(t60SelectedListener);
      view.findViewById(R.id.buttonIrZoom100).setOnClickListener(this::onZoom100Click);
      PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
      IrPlotHelper.styleGraph(plot);
      view.findViewById(R.id.buttonDoneIR).setOnClickListener(this::onDoneClick);
      Button buttonOverlaySet = view.findViewById(R.id.buttonIrSet);
      boolean featureUnlocked = ApplicationHifiApps.appState.features.checkAccess(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
      // The demo mode banner is hidden once the multiple-measurement feature is unlocked.
      view.findViewById(R.id.linearLayoutIrOverlayDemoModus).setVisibility(featureUnlocked ? View.GONE : View.VISIBLE);
      IrPlotHelper.bindBillingButton(activity, view.findViewById(R.id.buttonIrOverlayShop));

      linLogSwitcher = view.findViewById(R.id.viewswitcherIrOverlayLinLog);
      filterSwitcher = view.findViewById(R.id.viewswitcherIrOverlayFilter);
      modeSwitcher = view.findViewById(R.id.viewswitcherIrOverlayT60);
      curveToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLinRaw));
      // The tag holds the bit value read back by the checked-change handler. The lin tags (2, 4,
      // 1024, 256) and log tags (16, 2048, 32, 64) overlap neither each other nor the domain bits
      // 0x1c000.
      curveToggles.get(curveToggles.size() - 1).setTag(2);
      curveToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLinAvg));
      curveToggles.get(curveToggles.size() - 1).setTag(4);
      curveToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLinStep));
      curveToggles.get(curveToggles.size() - 1).setTag(1024);
      curveToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLinHilbert));
      curveToggles.get(curveToggles.size() - 1).setTag(256);
      avgLabel = view.findViewById(R.id.textViewIROverlayAvgValue);
      avgSeekBar = view.findViewById(R.id.seekBarIrOverlayAvg);
      // The setting is kept in microseconds and the slider works in milliseconds: 50..2000 µs with
      // a start of 1000 µs becomes 0.05..2.0 ms, starting at 1.0 ms.
      avgController = new SliderController(activity, view, R.id.seekBarIrOverlayAvg,
              avgMicroSecSetting.minValue / 1000.0, avgMicroSecSetting.maxValue / 1000.0, avgMicroSecSetting.value / 1000.0, -1.05,
              R.id.textViewIROverlayAvgValue, R.id.textViewIrOverlayHint, 200,
              "%.2f ms", R.string.ir_hint_seekBarIrOverlayAvg, new PlotSeekBarListener());
      flagToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLogRaw));
      flagToggles.get(flagToggles.size() - 1).setTag(16);
      flagToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLogAvg));
      flagToggles.get(flagToggles.size() - 1).setTag(2048);
      flagToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLogMax));
      flagToggles.get(flagToggles.size() - 1).setTag(32);
      flagToggles.add(view.findViewById(R.id.toggleButtonIrOverlayLogHilbert));
      flagToggles.get(flagToggles.size() - 1).setTag(64);
      for (ToggleButton linToggle : curveToggles) {
        linToggle.setOnCheckedChangeListener((toggleButton, fIsChecked) -> onLinCheckedChanged(toggleButton, fIsChecked));
      }
      for (ToggleButton logToggle : flagToggles) {
        logToggle.setOnCheckedChangeListener((toggleButton, fIsChecked) -> onLogCheckedChanged(toggleButton, fIsChecked));
      }
      buttonOverlaySet.setOnClickListener(t -> showOverlayLayout(view, t));
      Button closeButton = view.findViewById(R.id.buttonIrOverlayClose);
      // In either FFT window setting mode, the overlay's close button is relabelled.
      if (fftMode == FftMode.SET_FFT_FOR_WF || fftMode == FftMode.SET_FFT_FOR_SP) {
        closeButton.setText(R.string.close);
      }
      closeButton.setOnClickListener(t -> onOverlayCloseClicked(view, t));
      setSlideAnimations(filterSwitcher);

      ToggleButton setT_eq_0Toggle = view.findViewById(R.id.toggleButtonIrOverlaySetT_eq_0);
      setT_eq_0Toggle.setVisibility(fRa ? View.VISIBLE : View.GONE);
      setT_eq_0Toggle.setOnClickListener(t -> onT0OffsetToggleClicked(view, setT_eq_0Toggle, t));
      filterToggle = view.findViewById(R.id.toggleButtonIrOverlaySetFilter);
      filterToggle.setVisibility(fRa ? View.VISIBLE : View.GONE);
      filterToggle.setOnClickListener(t -> onFilterToggleClicked(view, t));
      setWndwWfToggle = view.findViewById(R.id.toggleButtonIrOverlaySetWndwWF);
      SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(activity);
      // The two window toggles appear only in ra_meter mode on debug builds.
      setWndwWfToggle.setVisibility(fRa && testConfig.buildType == SetupPreferenceActivity.TestConfig.BuildType.debug ? View.VISIBLE : View.GONE);
      setWndwWfToggle.setChecked(fftMode == FftMode.SET_FFT_FOR_WF || fftMode == FftMode.SET_FFT_FOR_SP);
      setWndwWfToggle.setOnClickListener(t -> onWfWindowToggleClicked(view, t));
      setWndwSpToggle = view.findViewById(R.id.toggleButtonIrOverlaySetWndwSP);
      setWndwSpToggle.setVisibility(fRa && testConfig.buildType == SetupPreferenceActivity.TestConfig.BuildType.debug ? View.VISIBLE : View.GONE);
      setWndwSpToggle.setOnClickListener(t -> onSpWindowToggleClicked(view, t));
      ToggleButton setLayoutToggle = view.findViewById(R.id.toggleButtonIrOverlaySetLayout);
      setLayoutToggle.setOnClickListener(t ->  onOverlayLayoutToggle(view, setLayoutToggle, t));
      ToggleButton setHintsToggle = view.findViewById(R.id.toggleButtonIrOverlaySetHints);
      setHintsToggle.setOnClickListener(t ->  onHintToggle(setHintsToggle, t));

      // Spinner readjust
      measurementSpinner = view.findViewById(R.id.spinnerIrOverlayT0Offset);
      curveItems.clear();
      String captionForT0Readjustment = DeviceDiagnostics.chooseStringByLocale("readjust t=0: Please select measurement",
              "t=0 nachstellen: Bitte Messung auswählen");
      // This first entry is a caption with no measurement attached, so position 0 yields null at
      // the lookup below and is ignored. Positions in this list are therefore offset by one from
      // the measurements vector.
      curveItems.add(new SpinnerItem<>(captionForT0Readjustment, 1));
      for (Measurement measurement : measurements) {
        curveItems.add(new SpinnerItem<>(measurement.getTitle(false) + "/" + measurement.getSubtitle(), 0, measurement));
      }
      ArrayAdapter<SpinnerItem<Measurement>> measurementSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, curveItems);
      measurementSpinner.setAdapter(measurementSpinnerAdapter);
      measurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          Measurement measurement = curveItems.get(position).data;
          if (measurement != null) {
            // 1073741823 marks an index that is not set
            t0OffsetSlider.value =
                    measurement.zeroIndex == 1073741823 || measurement.peakIndex == 1073741823 ?
                    0 : ((measurement.peakIndex - measurement.zeroIndex) * 1000.0 / measurement.sampleRate);
            t0OffsetSlider.updateValueView();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });

      maxSeekBar = view.findViewById(R.id.seekBarIrOverlayT0Offset);
      // The t=0 offset slider spans -50..+50 ms in 0.1 ms steps (defaultLimit and defaultStep). It
      // starts at 0.
      t0OffsetSlider = new SliderController(activity, view, R.id.seekBarIrOverlayT0Offset,
              -defaultLimit, defaultLimit, 0.0, defaultStep,
              R.id.textViewIROverlayT0OffsetValue, R.id.textViewIrOverlayHint, 500,
              "%.1f ms", R.string.ir_hint_seekBarIrOverlayT0Offset, new PlotSeekBarListener());
      Button shiftButton = view.findViewById(R.id.buttonIrT_0_save_permanently);
      shiftButton.setOnClickListener(this::onShiftClick);

      // Unlike curveItems, this list has no caption entry, so position n is measurements element
      // n.
      filterMeasurementItems.clear();
      for (Measurement measurement : measurements) {
        filterMeasurementItems.add(new SpinnerItem<>(measurement.getTitle(false) + "/" + measurement.getSubtitle(), 0, measurement));
      }
      ArrayAdapter<SpinnerItem<Measurement>> curveSelectAdapter =
              new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, filterMeasurementItems);
      curveSelectSpinner = view.findViewById(R.id.spinnerIrOverlayFilterMeasurement);
      curveSelectSpinner.setAdapter(curveSelectAdapter);
      curveSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (!busy) {
            updatePlot(false);
          }
          hintText.setText(R.string.ir_hint_spinnerIrOverlayFilterMeasurement);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          hintText.setText(R.string.ir_hint_spinnerIrOverlayFilterMeasurement);
        }
      });
      filterCharacteristicItems.clear();
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(1), 1));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(3), 3));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(2006), 2006));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(2003), 2003));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(2001), 2001));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(2102), 2102));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(1006), 1006));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(1003), 1003));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(1001), 1001));
      filterCharacteristicItems.add(new SpinnerItem<>(ImpulseResponse.FilterSet.filterName(1102), 1102));
      filter1Spinner = view.findViewById(R.id.spinnerIrOverlayIRFilter1Characteristic);
      filter2Spinner = view.findViewById(R.id.spinnerIrOverlayIRFilter2Characteristic);
      ArrayAdapter<SpinnerItem<Object>> filterCharacteristicAdapter =
              new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, filterCharacteristicItems);
      filterCharacteristicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Both filter spinners share one adapter and one item list. The listener tells them apart by
      // view id.
      filter1Spinner.setAdapter(filterCharacteristicAdapter);
      filter2Spinner.setAdapter(filterCharacteristicAdapter);
      AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (busy) {
            return;
          }
          // Each spinner writes only its own characteristic setting, then redraws with true (as
          // the filter curve spinner below also does), while the domain and T60 spinners pass
          // false.
          if (parent.getId() == R.id.spinnerIrOverlayIRFilter1Characteristic) {
            filter1Characteristic.value = filterCharacteristicItems.get(position).value;
          }
          else if (parent.getId() == R.id.spinnerIrOverlayIRFilter2Characteristic) {
            filter2Characteristic.value = filterCharacteristicItems.get(position).value;
          }
          hintText.setText(R.string.ir_hint_spinnerIrOverlayIRFilterXBandwidth);
          updatePlot(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
          hintText.setText(R.string.ir_hint_spinnerIrOverlayIRFilterXBandwidth);
        }
      };
      filter1Spinner.setOnItemSelectedListener(filterSelectedListener);
      filter2Spinner.setOnItemSelectedListener(filterSelectedListener);
      String unfilteredCaption = DeviceDiagnostics.chooseStringByLocale("unfiltered", "ungefiltert");
      String filterName = DeviceDiagnostics.chooseStringByLocale("filter", "filter");
      // Locale.ENGLISH keeps this caption's number formatting independent of the device locale.
      String frequencies = String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz", FreqTable.frequencies[5], FreqTable.frequencies[6], FreqTable.frequencies[7]);
      filterItems.clear();
      // Entries of 1024 and above are 1024 plus the code of the matching filter-only entry below
      // (1025 = 1024 + 1, 1028 = 1024 + 4), so the 1024 bit adds the unfiltered curve. The first
      // entry takes the setting's default value so it matches a fresh setting.
      filterItems.add(new SpinnerItem<>(unfilteredCaption, filterShowCurves.defaultValue));
      filterItems.add(new SpinnerItem<>(unfilteredCaption + " + " + filterName + " 1", 1025));
      filterItems.add(new SpinnerItem<>(unfilteredCaption + " + " + filterName + " 1, 2 -> 2 outputs", 1028));
      filterItems.add(new SpinnerItem<>(unfilteredCaption + " + " + filterName + " 1+2 -> 1 output", 1026));
      filterItems.add(new SpinnerItem<>(unfilteredCaption + " + " + filterName + " @ " + frequencies, 1027));
      filterItems.add(new SpinnerItem<>(filterName + " 1", 1));
      filterItems.add(new SpinnerItem<>(filterName + " 1, 2 -> 2 outputs", 4));
      filterItems.add(new SpinnerItem<>(filterName + " 1+2 -> 1 output", 2));
      filterItems.add(new SpinnerItem<>(filterName + " @ " + frequencies, 3));
      filterSpinner = (Spinner)view.findViewById(R.id.spinnerIrOverlayFilterShowCurves);
      ArrayAdapter<SpinnerItem<Object>> filterAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, filterItems);
      filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      filterSpinner.setAdapter(filterAdapter);
      filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The value is stored before the busy check, so unlike the other spinners a selection
            // during setup still updates the setting. It just does not touch the views or redraw.
            filterShowCurves.value = filterItems.get(position).value;
            if (busy) {
              return;
            }
            // Unfiltered (0) shows filterSwitcher child 1. Every filtered choice, with or without
            // the unfiltered curve, shows child 0.
            if (filterShowCurves.value == 0) {
              filterSwitcher.setDisplayedChild(1);
            }
            else if(filterShowCurves.value >= 1024) {
              filterSwitcher.setDisplayedChild(0);
            }
            else {
              filterSwitcher.setDisplayedChild(0);
            }
            // The frequency labels are refreshed because their visibility depends on the filter
            // choice.
            filter1FreqSlider.updateValueView();
            filter2FreqSlider.updateValueView();
            hintText.setText(R.string.ir_hint_spinnerIrOverlayFilterShowCurves);
            updatePlot(true);
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            hintText.setText(R.string.ir_hint_spinnerIrOverlayFilterShowCurves);
          }
      });
      SeekBar startFilterSeekBar = view.findViewById(R.id.seekBarIrOverlayFilterFreq1);
      SeekBar endFilterSeekBar = view.findViewById(R.id.seekBarIrOverlayFilterFreq2);
      TextView startFreqLabel = view.findViewById(R.id.textViewIrOverlayFilterFreq1);
      TextView endFreqLabel = view.findViewById(R.id.textViewIrOverlayFilterFreq2);
      // Both filter frequency sliders span 20..10000 Hz and start at 100 Hz and 200 Hz.
      filter1FreqSlider = new SliderController(activity, view, R.id.seekBarIrOverlayFilterFreq1,
              20.0, 10000.0, 100.0, -1.05,
              R.id.textViewIrOverlayFilterFreq1, R.id.textViewIrOverlayHint, 1000,
              "filter 1: %.0f Hz", R.string.ir_hint_seekBarIrOverlayFilterFreqXXX, new PlotSeekBarListener());
      filter2FreqSlider = new SliderController(activity, view, R.id.seekBarIrOverlayFilterFreq2,
              20.0, 10000.0, 200.0, -1.05,
              R.id.textViewIrOverlayFilterFreq2, R.id.textViewIrOverlayHint, 1000,
              "filter 2: %.0f Hz", R.string.ir_hint_seekBarIrOverlayFilterFreqXXX, new PlotSeekBarListener());

      errorText = view.findViewById(R.id.textViewIrOverlayFilterErrorMsg);
      progressLabel = view.findViewById(R.id.textViewIROverlayProgress);
      progressBar = view.findViewById(R.id.progressBarIROverlay);

      fftWndwLayout = view.findViewById(R.id.constraintLayoutIR_FFTWndwForWFandSP);
      boolean fftShowDetails = fftMode == FftMode.SET_FFT_FOR_WF || fftMode == FftMode.SET_FFT_FOR_SP;
      fftWndwLayout.setVisibility(fftShowDetails ? View.VISIBLE : View.GONE);
      setupSliders(view, fftMode);
      fftDetailsText = view.findViewById(R.id.textViewIROverlayFFTDetails);
      if (fftShowDetails) {
        // Runs 500 ms later on the main thread, after this method has returned the view, and only
        // when the FFT window panel is visible.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> scrollOverlayDown(view), 500);
      }
      final MaterialButtonToggleGroup buttonToggleGroup =
              (MaterialButtonToggleGroup)view.
                      findViewById(R.id.materialButtonToggleGroupIROverlayFFTCurves);
      buttonToggleGroup.addOnButtonCheckedListener(
              (group, checkedId, isChecked) ->
                      onFftModeChanged(buttonToggleGroup, view, group, checkedId, isChecked));
      lrOrderButton = view.findViewById(R.id.buttonIrOverlayLLLRRR);
      lrOrderButton.setOnClickListener(this::onLrOrderClick);
      vSpacingButton = view.findViewById(R.id.buttonIrOverlayV012);
      vSpacingButton.setOnClickListener(this::onVSpacingClick);
      hSpacingButton = view.findViewById(R.id.buttonIrOverlayH012);
      hSpacingButton.setOnClickListener(this::onHSpacingClick);
      t0OffsetButton = view.findViewById(R.id.buttonIrOverlayXMsOrM);
      t0OffsetButton.setOnClickListener(this::onUnitClick);
      filterButton = view.findViewById(R.id.buttonIrOverlayXMax);
      filterButton.setOnClickListener(this::onSetupHintClick);
      legendButton = view.findViewById(R.id.buttonIrOverlayLegend);
      legendItems.clear();
      legendItems.add(new SpinnerItem<>("Lgd. OFF", 0));
      legendItems.add(new SpinnerItem<>("Lgd. 1", 1));
      legendItems.add(new SpinnerItem<>("Lgd. 2", 2));
      legendButton.setOnClickListener(this::onLegendClick);
      bindMeasurementsButton(view.findViewById(R.id.buttonIrOverlayExplain), activity, "IR");
      view.findViewById(R.id.buttonIrOverlayResetToDefault).setOnClickListener(this::onResetCurvesClick);
      // Several listeners above write to hintText but it is assigned only here, so none of them
      // may fire before this method returns.
      hintText = view.findViewById(R.id.textViewIrOverlayHint);

      return view;
    }

		/**
		 * Only the first point carries the name, and the series argument is not used.
		 */
		private static String labelOrEmpty(final String originalName, final FixedSizeEditableXYSeries series, final int index) {
			return index == 0 ?originalName : "";
		}

		class PlotSeekBarListener implements SliderController.ValueListener {
			@Override
			public void onValueChanged(SeekBar seekbar, final double value, final String s, final boolean fromUser) {
				// This branch redraws whatever the value source and returns early, so the fromUser
				// redraw at the end does not run a second time.
				if (seekbar == maxSeekBar) {
					final SpinnerItem<Measurement> selectedItem = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
					updatePlot(true);
					if (fromUser) {
						// The toast is shown only for user moves made while no measurement is
						// selected.
						if (selectedItem == null|| selectedItem.data==null) {
							DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale(
									"No measurement selected!", "Keine Messung ausgewählt!"),
									activity);
						}
					}
					return;
				} else if (seekbar == avgSeekBar) {
					avgMicroSecSetting.value = (int) Math.round(value * 1000);
					// the minimum averaging time switches averaging off
					if (value == avgMicroSecSetting.minValue / 1000.) {
						avgLabel.setText(("0 (off)"));
					} else {
						// The value is in ms, so 1000/value is Hz. The setting range of 50..2000
						// µs is 0.05..2 ms here. For example, 2 ms shows 500 Hz and 0.5 ms shows
						// "2.0 kHz".
						final double freqHz =1000./value;
						final String fText = freqHz < 1000 ?String.format(java.util.Locale.ENGLISH, "%.0f Hz", freqHz) :String.format(java.util.Locale.ENGLISH, "%.1f kHz", freqHz / 1000);
						avgLabel.setText(String.format(java.util.Locale.ENGLISH, "%.2f ms (", value) + fText + ")");
					}
				} else if (seekbar == filter1FreqSlider.seekBar) {
					// Both slider branches copy the current spinner codes into the filter settings
					// before the redraw below.
					filter1Characteristic.value =  ((SpinnerItem)filter1Spinner.getSelectedItem()).value;
					filter2Characteristic.value =  ((SpinnerItem)filter2Spinner.getSelectedItem()).value;
				} else if (seekbar == filter2FreqSlider.seekBar) {
					filter1Characteristic.value =  ((SpinnerItem)filter1Spinner.getSelectedItem()).value;
					filter2Characteristic.value =  ((SpinnerItem)filter2Spinner.getSelectedItem()).value;
				} 
				if (fromUser) {
					updatePlot(true);
				}
			}
		}
  }

//region fragment for frequency response plot with dialog texts
    /**
     * Dialog with a frequency response and time-domain plot. Its settings live in static entries,
     * so they are shared by every instance and survive recreation of the dialog.
     */

	/**
	 * The settings entries are static, so their values are shared by every instance and by
	 * buildSummaryHtml.
	 */
	public static class FrPlotFragment extends DialogFragment {
        ResponseActivity activity;
		 Spinner domainSpinner;
		 Spinner frTypeSpinner;
		ArrayList<SpinnerItem<Object>> frOptions = new ArrayList<>();
		ArrayList<SpinnerItem<Object>> phaseOptions = new ArrayList<>();
		private boolean initialized;
		private Vector<Measurement> measurements;
		DialogHelper.SimpleCallback callbackInfo;

		TextView hintText;
		Button offsetButton;
		ToggleButton overlayToggle1;
		ToggleButton reflectionToggle;
		SliderController reflectionSlider;
		SliderController heightSeek;
		SliderController topSeek;
		SliderController targetCurveSlider;
		SliderController offsetSlider;

		ToggleButton phaseEnabledToggle;
		ViewSwitcher rotateSwitcher;
        ConstraintLayout phaseLayout;
		 Button lrOrderButton;
		 ToggleButton layoutToggle;
		 ToggleButton hintsToggle;
		 /**
		  * The order of these ids is the index i into the RoomCurveTables arrays, so the two must
		  * stay aligned.
		  */
		 int[] targetCurveCheckIds = {
				R.id.checkboxFrOverlayTargetCurveHarmanInt,R.id.checkboxFrOverlayTargetCurveBruelKjaer,R.id.checkboxFrOverlayTargetCurveEBU,R.id.checkboxFrOverlayTargetCurveTooleUnTr,R.id.checkboxFrOverlayTargetCurveTooleTr};
		
		static final TextSetting phaseEntry = new TextSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
		static final TextSetting orderingEntry = new TextSetting("frPlotLrlrOrdering", "Sorting","Sortierung", "L R L R...", "L R L R...");

		static final NumericSetting offsetSetting = new NumericSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
		/** Bit i set: target curve i (targetCurveCheckIds) shown. */
		static final NumericSetting targetCurvesSetting = new NumericSetting("frPlotTargetCurves", "Target Curves", "Zielkurven", 0, 31, 0, 0);
		public static String reflectionText = "";
		private static String labelPrefix = "";
		private static String rangeSuffix = "";
		private static String targetCurveLabel = "";
		public static SpannableString domainTitle;

		private void addMeasurementSeries(final Measurement measurement, int n, int curveCount, final int _frMode, final int _irMode, final double fromMicrosecs, final double toMicrosecs, final double fromdB, final double todB, final boolean crossover) {

			final int offset;
			// Modes 4 and 51 add a ripple overlay and a larger per-curve offset.
			final boolean isComb = _frMode == 4 || _frMode == 51;
			try {
				// Curve n is pushed down by this amount. With value 1 and n 2 it is 25 in comb
				// modes and 10 otherwise. With value 0, comb curves still drop by 5.
				offset = isComb ? 5 + offsetSetting.value * 10 * n  : offsetSetting.value * 5 * n;
				// A mode of -1 or crossover suppresses the FR curve. IR drawing below is decided
				// on its own, so both curves can appear together.
				if (_frMode != -1 && !crossover) {
					int displayLen = measurement.getFrLength(activity, _frMode); 
					// A non-positive FR length logs and returns from the whole method, so the IR
					// curve for this measurement is skipped as well.
					if (displayLen <= 0) {
						FileStorage.logError(activity, logTag, "34012 addRm addMeasurement FR len=" + displayLen
								+ " _frMode=" + _frMode, null);
						return;
					}
					FixedSizeEditableXYSeries frSeries = new FixedSizeEditableXYSeries(measurement.getName(), displayLen);

					// The very low start lets the first real level become the maximum.
					double ma =-999999;
					double[]signal=new double[displayLen];
					for (int i = 0; i < displayLen; i++) {
						signal[i] = measurement.getFrValue(i, _frMode);
						ma=Math.max(ma,signal[i]);
					}
					// levels are normalised to the maximum and clipped to the configured dB range
					final int range = SetupPreferenceActivity.getDbRangeForCalc(activity);
					for (int i = 0; i < displayLen; i++) {
						frSeries.setX(measurement.getFrFrequency(i, _frMode), i);
						// Each level is clipped at range below the peak, then shifted so the peak
						// sits at -offset. For example, ma 90, range 40 and signal 30 give max(30,
						// 50) - 90 = -40, minus offset.
						frSeries.setY(Math.max(signal[i],ma - range) - ma -offset, i);
					}
					int color = Color.parseColor(measurement.color);
					final LineAndPointFormatter frSeriesFormat = new LineAndPointFormatter(color, null, null,null);

					final CatmullRomInterpolator.Params params = new CatmullRomInterpolator.Params(8, CatmullRomInterpolator.Type.Centripetal);
					frSeriesFormat.setInterpolationParams(params);
					frSeriesFormat.setLegendIconEnabled(false);
					if (measurement.dashLength != 0) {
						frSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
						frSeriesFormat.getLinePaint().setPathEffect(
								new DashPathEffect(new float[] { measurement.dashLength, 5 }, 0));
					}
					plot.addSeries(frSeries, frSeriesFormat);
					
					if (isComb) {
						final int step = _frMode==51 ?8 :24;
						final MeasurementSeries.Extrema extrema = measurement.getExtrema(activity);
						final int startIndex = _frMode==51 ?extrema.startIndex/3 :extrema.startIndex ;
						double topdB = -9999;
						double bottomdB = 9999;
						// The window is step*2 samples from startIndex, cut at displayLen. Mode 51
						// divides both the start index and the step by three (24 becomes 8).
						for (int i = startIndex; i < Math.min(displayLen, startIndex + step*2); i++) {
							final double v2= signal[i] - ma ;
							topdB = Math.max(topdB, v2-offset);
							bottomdB = Math.min(bottomdB, signal[i]-ma -offset);
						}
						// For example, top -10 and bottom -11 centre on -10.5 and widen to -7.5 ..
						// -13.5, a span of at least 6.
						if (topdB-bottomdB<3) {
							double ctr=(topdB+bottomdB)/2;
							topdB=ctr+3; bottomdB=ctr-3;  // create some visible range at least 
						}
						final int gray = Color.parseColor("#999999");
						final float[] ripple = extrema.computeRippleCurve(activity, bottomdB, topdB);
						Paint p3 = new Paint();
						p3.setStyle(Paint.Style.STROKE);
						p3.setStrokeJoin(Paint.Join.ROUND);
						p3.setStrokeWidth(4);
						p3.setColor(gray);
						FixedSizeEditableXYSeries comb = new FixedSizeEditableXYSeries(extrema.deltaLevelText(), ripple.length);
						comb.setTag(measurement.getKey() + "_COMB_FB");
						for (int i = 0; i < ripple.length; i++) {
							comb.setX(measurement.getFrFrequency(extrema.startIndex+i, 2), i);
							comb.setY(ripple[i], i);
						}
						final String label = String.format(java.util.Locale.ENGLISH, "%.2f m", extrema.reflectedPathM -extrema.directPathM);

						final PointLabeler pointLabeler = (s, i) -> lastLabelOnly(ripple, label,s, i);
						final float ts = 30.f;
						final PointLabelFormatter plf = new PointLabelFormatter(gray, 60, ts / 2);

						LineAndPointFormatter lpf = new LineAndPointFormatter(color, null, null, plf);
						lpf.setLinePaint(p3);
						lpf.setLegendIconEnabled(false);
						plf.getTextPaint().setTextSize(ts);
						lpf.setPointLabeler(pointLabeler);
						plot.addSeries(comb, lpf);
					}
				}
				if (_irMode != -1) {
					final String seriesTag = "TDSERIES" + measurement.uid;
					// The old IR series with this tag is removed first, so redrawing a measurement
					// replaces its curve instead of stacking a second one.
					PlotPatch.removeSeries(plot, seriesTag);
					final int irLen = measurement.getIrLength(activity, _irMode,  offsetSlider.value);

					// The first pass counts the non-NaN samples so the fixed-size series is sized
					// to exactly the points the second loop writes. NaN samples are dropped, not
					// plotted.
					int irLen2 = 0 ;
					for (int i = 0; i < irLen; i++) 
						irLen2 += Double.isNaN(measurement.getIrValue(activity, i, _irMode)) ? 0 : 1;
					
					FixedSizeEditableXYSeries irSeries = new FixedSizeEditableXYSeries(measurement.getName(), irLen2);
					irSeries.setTag(seriesTag);
					// with an FR curve shown, values from fromMicrosecs..toMicrosecs are mapped onto fromdB..todB
					final double f = _frMode != -1 ? (todB - fromdB) / (toMicrosecs - fromMicrosecs) : 1;
					int n2 = 0;
					final double _fromdB = _frMode != -1 ? fromdB : 0;
					final double _fromMicrosecs = _frMode != -1 ? fromMicrosecs : 0;
					for (int i = 0; i < irLen; i++) {
						final double xPos = measurement.getIrTime(  i, _irMode);
						double yPos = measurement.getIrValue(activity, i, _irMode);
						if (!Double.isNaN(yPos)) {
							irSeries.setX(xPos, n2);
							// For example, fromMicrosecs 0, toMicrosecs 1000, fromdB -60 and todB
							// 0 give f 0.06, so 500 maps to -30. Without an FR curve, f is 1 and
							// both offsets are 0, so values pass through unchanged.
							yPos = (yPos - _fromMicrosecs) * f + _fromdB;
							irSeries.setY(yPos-offset, n2);
							n2++;
						}
					}
					final int color = Color.parseColor(measurement.color);
					final LineAndPointFormatter irSeriesFormat = new LineAndPointFormatter(color, null, null, null);
					irSeriesFormat.setLegendIconEnabled(false);
					if (measurement.dashLength != 0) {
						irSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
						irSeriesFormat.getLinePaint().setPathEffect(
								new DashPathEffect(new float[] { measurement.dashLength, 5 }, 0));
					}
					plot.addSeries(irSeries, irSeriesFormat);
				}
			} catch (Exception e2) {
				// Any exception ends the rest of this measurement and is only logged. Series
				// already added before the failure stay on the plot.
				FileStorage.logError(activity, logTag, "35245 ", e2);
			}
        }

        private void updateReflectionSeries() {
            final double frequency = reflectionSlider.value;
            final double highValue = heightSeek.value;
            final double height = topSeek.value;
            // For example, frequency 100 gives speedOfSound / 400.
            final double distance = SetupPreferenceActivity.speedOfSound / (frequency * 2.0 * 2.0);
            int n2 = FreqTable.findIndex(distance, 0, FreqTable.frequencies.length, 0);
            // The window starts 24 table entries below the found index, clamped at 0.
            final int startIndx = Math.max(0, n2 - 24);
            MeasurementSeries.Extrema plotFBSrs2 = new MeasurementSeries.PlacementResult(null, distance, 2, frequency + 2, startIndx, Math.min(120, FreqTable.frequencies.length - startIndx), 0., 0, 0.);
			float[] ripple = plotFBSrs2.computeRippleCurve(activity, height - highValue, height);
            // Removing by tag first keeps at most one free reflection curve on the plot.
            PlotPatch.removeSeries(plot, "SERIESTAG_FB_FREE");

            FixedSizeEditableXYSeries plotFBSrs = new FixedSizeEditableXYSeries("", ripple.length);
            plotFBSrs.setTag("SERIESTAG_FB_FREE");
            LineAndPointFormatter frSeries = new LineAndPointFormatter(Color.RED, null, null, null);
            frSeries.setLegendIconEnabled(false);
            plot.addSeries(plotFBSrs, frSeries);
            for (int j = 0; j < ripple.length; j++) {
                plotFBSrs.setX(FreqTable.frequencies[plotFBSrs2.startIndex + j * 1], j);
				plotFBSrs.setY(ripple[j], j);
			}
			plot.addSeries(plotFBSrs, frSeries);
			// rangeSuffix is static and also read by buildSummaryHtml, so the summary reflects the
			// last reflection state.
			rangeSuffix = reflectionToggle.isChecked() ? " reflection @ " + 
					((TextView) getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc)).getText() : "";
			reflectionText = reflectionToggle.isChecked() ? "" + reflectionSlider.value : "";
			plot.setRangeLabel(labelPrefix + " " + rangeSuffix);
		}

		private void updateTargetCurves() {
			// The label is rebuilt on every call, so it lists only the curves checked now.
			targetCurveLabel = "";
			targetCurvesSetting.value = 0;
			for (int i = 0; i < targetCurveCheckIds.length; i++) {
				final CheckBox checkBox = (CheckBox) getView().findViewById(targetCurveCheckIds[i]);
				final String seriiesTag = "TARGETCURVE_" + i;
				// Each curve is removed before the checked test, so unchecking a box takes its
				// curve off the plot.
				PlotPatch.removeSeries(plot, seriiesTag);
				if (!checkBox.isChecked())
					continue;
				targetCurvesSetting.value |= 1 << i;
				targetCurveLabel += DeviceDiagnostics.chooseStringByLocale(RoomCurveTables.descriptionsEnglish[i]
						, RoomCurveTables.descriptionsGerman[i]) + "<br/>\n";
                final int lineColor = Color.parseColor("#BBDDFFFF"); // A - R - G - B
                final LineAndPointFormatter lpf = new LineAndPointFormatter(lineColor, null, null, null);
                Paint p = lpf.getLinePaint();
				p.setStrokeWidth(5.0f*4.f);
				lpf.setLegendIconEnabled(false);
				final FixedSizeEditableXYSeries frSeries = new FixedSizeEditableXYSeries("", RoomCurveTables.gainTables[i].length);
				// gains are stored in thousandths of a dB
				for (int index = 0; index< RoomCurveTables.frequencyTables[i].length; index++) {
					frSeries.setX(RoomCurveTables.frequencyTables[i][index], index);
					// The loop reads frequencyTables but the series is sized from gainTables, so
					// both must have the same length. For example, gain -2500 with slider 5 plots
					// 2.5.
					frSeries.setY(((double)RoomCurveTables.gainTables[i][index])/1000+targetCurveSlider.value, index);
				}
				frSeries.setTag(seriiesTag);
				plot.addSeries(frSeries, lpf);
			}
			// There is one redraw after all target curves are updated, not one per curve.
			plot.redraw();
        }

		public static StringBuilder buildSummaryHtml() {
			StringBuilder html = new StringBuilder("<table class=\"table\"><thead>\n");
            html.append("<tr><th colspan=2>Frequency Response</th></tr>\n");
            html.append("</thead><tbody>\n");
            // With no cached graphics, only the "No graphics" row is written and the settings rows
            // are left out.
            if (cachedHtml == null || cachedHtml.length() == 0) {
                html.append("<tr><td colspan=2>").append(DeviceDiagnostics.chooseStringByLocale("No graphics", "Keine Graphik")).append("</td></tr>\n");
            } else {
                TextSetting e = plotSettingsEntry;
                html.append("<tr><td>" + e.getTitle() + "</td> <td>" + e.value + "</td></tr>\n");
                e = phaseEntry;
                html.append("<tr><td>" + e.getTitle() + "</td> <td>" + e.value + "</td></tr>\n");
                e = orderingEntry;
                html.append("<tr><td>" + e.getTitle() + "</td> <td>" + e.value + "</td></tr>\n");
                if (rangeSuffix != null && rangeSuffix.length() > 0)
                    html.append("<tr><td colspan=2>" + rangeSuffix + "</td></tr>\n");
                if (targetCurveLabel != null && targetCurveLabel.length() > 0)
                    html.append("<tr><td>Target Curves</td> <td>" + targetCurveLabel + "</td></tr>\n");
                NumericSetting e3 = offsetSetting;
                // A zero setting prints as a bare "0". Otherwise it prints value*10 with a unit,
                // for example 2 gives "20 dB".
                String valString = e3.value == 0 ? "0" : (e3.value * 10) + " dB";
                html.append("<tr><td>" + e3.getTitle() + "</td>" +
						"<td>" + valString + "</td></tr>\n");
            }
			html.append("</tbody>\n").append("</table>\n");

			return html;
		}
		static String cachedHtml;

		public static String showFrPlot(final ResponseActivity activity, final DialogHelper.SimpleCallback callback) {
			// The fragment is opened only while cachedHtml is null, and that same null is returned
			// to the caller.
			if (cachedHtml == null) {
				final FragmentManager fManager = activity.getSupportFragmentManager();
				FrPlotFragment fragm = FrPlotFragment.newInstance(activity, callback);
				final FragmentTransaction ft = fManager.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.add(android.R.id.content, fragm).commit();
			}
			return cachedHtml;
		}

		private void loadSettings() {
			final Hashtable<String, String> settings = ApplicationHifiApps.appState.settings;
			// Without a settings table nothing is loaded, and the static entries keep their
			// previous values.
			if (settings != null) {
				TextSetting e = plotSettingsEntry;
				e.value = settings.get(e.key);
				NumericSetting.loadValue(ApplicationHifiApps.appState.settings, offsetSetting);
				offsetButton.setText("V: " + offsetSetting.value);
				reflectionText=ApplicationHifiApps.appState.settings.get("frPlotReflection");
				// the kept reflection is the path difference in m, "" when it is off
				reflectionToggle.setChecked(reflectionText != null && reflectionText.length() > 0);
				if (reflectionToggle.isChecked()) reflectionSlider.value = Double.parseDouble(reflectionText);
				reflectionSlider.updateValueView();
				reflectionToggle.callOnClick();
				NumericSetting.loadValue(settings, targetCurvesSetting);
				final int targetCurves = targetCurvesSetting.value;
				for (int i = 0; i < targetCurveCheckIds.length; i++)
					((CheckBox) getView().findViewById(targetCurveCheckIds[i])).setChecked((targetCurves >> i & 1) != 0);
				final TextSetting e2 = phaseEntry;
				e2.value = ApplicationHifiApps.appState.settings.get(e2.key);
				DialogHelper.selectSpinnerByName(frTypeSpinner, e.value);
				DialogHelper.selectSpinnerByName(domainSpinner, e2.value);
				final SpinnerItem item2 = (SpinnerItem) domainSpinner.getSelectedItem();
				// Code -1 on the domain item means no phase, and both the toggle and the phase
				// layout follow it.
				phaseEnabledToggle.setChecked(item2.value != -1);
				// Child 1 is shown only while the phase value equals its default.
				rotateSwitcher.setDisplayedChild(e2.defaultValue.equals(e2.value) ? 1 : 0);
                phaseLayout.setVisibility(item2.value == -1 ? View.GONE : View.VISIBLE);
				final TextSetting e3 = orderingEntry;
				e3.value = ApplicationHifiApps.appState.settings.get(e3.key);	
				lrOrderButton.setText(e3.value);
			}
		}

        @Override
        public void onResume() {
            super.onResume();
            try {
                if (!ApplicationHifiApps.appState.settings.containsKey(orderingEntry.key)) putSettings(ApplicationHifiApps.appState.settings, true);
                loadSettings();
                updatePlot(false);
                // The initialized flag is cleared 100 ms after the first plot, posted on the main
                // looper rather than cleared at once.
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::resetReady, 100);
            } catch (Exception e) {
                FileStorage.logError(activity, IrPlotHelper.logTag, "46275 ", e);
            }
        }

        private void resetReady() {
            initialized = false;
        }

        @Override
        public void onPause() {
            super.onPause();
            if (plot != null) putSettings(ApplicationHifiApps.appState.settings, false);
        }

        // Plot
        XYPlot plot;

        public static FrPlotFragment newInstance(ResponseActivity activity, DialogHelper.SimpleCallback callbackInfo) {
            FrPlotFragment fragment = new FrPlotFragment();
            fragment.callbackInfo = callbackInfo;
            return fragment;
        }

        private static void showLayout(LinearLayout layout, View v) {
            layout.setVisibility(View.VISIBLE);
        }

        private void onOverlayCloseClicked(LinearLayout layout, View v) {
            layout.setVisibility(View.GONE);
            ClickLogger.logClick(activity, null, "buttonFrOverlayClose");
        }

        private static void showOverlay(LinearLayout layout, View v) {
            layout.setVisibility(View.VISIBLE);
        }

        private void setReflectionPanelVisible(CompoundButton b, boolean checked) {
            phaseLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        private static void setLayoutVisible(ConstraintLayout layout, CompoundButton b, boolean checked) {
            layout.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        private static void setLayoutVisibleChecked(ConstraintLayout layout, CompoundButton b, boolean checked) {
            layout.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        private void setHintVisible(CompoundButton b, boolean checked) {
            hintText.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        private void onReflectionChecked(TextView reflectionPlotLabel, ConstraintLayout phaseLayout, View v) {
            if (reflectionToggle.isChecked()) {
                updateReflectionSeries();
                reflectionPlotLabel.setTextColor(Color.BLACK);
                phaseLayout.setVisibility(View.VISIBLE);
            } else {
                rangeSuffix = reflectionText = "";
                PlotPatch.removeSeries(plot, "SERIESTAG_FB_FREE");
                reflectionPlotLabel.setTextColor(Color.GRAY);
                phaseLayout.setVisibility(View.GONE);
            }
            hintText.setText(com.calvirio.lt_delay.R.string.fr_hint_reflection);
            plot.redraw();
        }

        private void onDoneClicked(View v) {
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneFR.onClick");
            // The plot image is captured before W1 and the callback run, while the plot still
            // holds the current series.
            cachedHtml = PlotPatch.getAsImgBASE64(plot, activity);
            dismiss();
            if (callbackInfo!=null) {
                callbackInfo.onAction();
            }
        }

        private void onResetClicked(View v) {
            FileStorage.setCrashlyticsSetting(getActivity(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonFrReset.onClick");
            // Zoom is detected by comparing the sum of the four bounds before and after resetting.
            // An equal sum counts as nothing to undo and shows the gesture hint instead.
            double oldBounds = plot.getBounds().getMinX().doubleValue()+plot.getBounds().getMaxX().doubleValue()
                + plot.getBounds().getMinY().doubleValue()+plot.getBounds().getMaxY().doubleValue();
            updatePlot(false);
            if( (oldBounds == plot.getBounds().getMinX().doubleValue()+plot.getBounds().getMaxX().doubleValue()
                + plot.getBounds().getMinY().doubleValue()+plot.getBounds().getMaxY().doubleValue() ) ) {
                DialogHelper.showLongToast(
                        chooseStringByLocale(
                                "2-finger-tap gestures to zoom in, this button to undo",
                                "2-Finger Gesten zum vergrößern, diesen Button zum rückgängig machen"), activity);
            }
        }

        private void onModeSelected(int position, CompoundButton b, boolean checked) {
            // new graph
            updateTargetCurves();
            // The position indexes both description tables, so both must have at least as many
            // entries as the spinner.
            hintText.setText(chooseStringByLocale(
                    RoomCurveTables.descriptionsEnglish[position], RoomCurveTables.descriptionsGerman[position]
            ));
        }

        private void onOrderToggleClicked(View v) {
            // check ok to reshuffle
            if (checkLeftRightSort(activity, activity.getSelectedMeasurements())) {
                return;
            }
            // The button text is the state being toggled. It must match the ordering strings
            // exactly, including the ellipsis, or every click falls into the else branch.
            if (lrOrderButton.getText().toString().equals("L L... R R...")) {
                lrOrderButton.setText("L R L R...");
                orderingEntry.value="L R L R...";
            } else {
                lrOrderButton.setText("L L... R R...");
                orderingEntry.value="L L... R R...";
            }
            updatePlot(false);
        }

        private void onSpacingClicked(View v) {
            if (checkCurveShift(activity, activity.getSelectedMeasurements())) {
                return;
            }
            // Cycles the offset through 0, 1, 2, 0...
            offsetSetting.value = (offsetSetting.value +1)%3;
            ((Button)v).setText("V: "+offsetSetting.value );
            updatePlot(false);
        }

        // shows only the label of the last point
        private static String lastLabelOnly(float[] series, String formatted, XYSeries xySeries, int i) {
            // Every point except the last gets an empty label.
            return (i != series.length-1) ? "" //
                    : formatted;
        }

        private void onDomainTitleClicked(View v) {
            RichTextDialogFragment.RichTextListener callback = new RichTextDialogFragment.RichTextListener() {
                private void refreshPlot() {
                    updatePlot(false);
                }

                @Override
                public void onResult(SpannableString newText, boolean wasCancelled) {
                    if(!wasCancelled) {
                        domainTitle=newText;
                        // The redraw runs 100 ms later on the main looper, after the dialog result
                        // has been delivered.
                        new Handler(Looper.getMainLooper()).postDelayed(this::refreshPlot, 100);
                    }
                }
            };
            RichTextDialogFragment dialog = new RichTextDialogFragment(activity, new SpannableString(plot.getDomainTitle().getText()), callback);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, dialog).commit();
        }

        private void resetToDefaults(View v) {
            // Defaults are written into the shared settings table first, so loadSettings reads
            // them back into the entries.
            putSettings(ApplicationHifiApps.appState.settings, true);
            loadSettings();
        }

        static public void putSettings(Hashtable<String, String> settings, boolean isDefault) {
            settings.put(phaseEntry.key, isDefault ? phaseEntry.defaultValue : phaseEntry.value);
            // The reflection default is the empty string.
            settings.put("frPlotReflection", (isDefault ? "" : reflectionText));
            settings.put(plotSettingsEntry.key, isDefault ? plotSettingsEntry.defaultValue : plotSettingsEntry.value);
            settings.put(offsetSetting.key, (isDefault ? offsetSetting.defaultValue : offsetSetting.value)+"");
            settings.put(targetCurvesSetting.key, (isDefault ? targetCurvesSetting.defaultValue : targetCurvesSetting.value)+"");
            settings.put(orderingEntry.key, isDefault ? "L R L R..." : orderingEntry.value);
        }

        /**
         * Synchronized so that click handlers and delayed refreshes on the same fragment never
         * rebuild the plot concurrently.
         */
        private synchronized void updatePlot(boolean keepMarkers) {
            try {
                //region check td or fr or both, calculate graph scales
                double actualMaxDb = Double.NEGATIVE_INFINITY;
                double actualMinDb = Double.POSITIVE_INFINITY;
                SpinnerItem xAxisOptin = (SpinnerItem) domainSpinner.getSelectedItem();
                SpinnerItem mTarVisibleToSave = (SpinnerItem) frTypeSpinner.getSelectedItem();
                int graphMeasMax;
                if( mTarVisibleToSave.value == 4 || mTarVisibleToSave.value == 51) {
                    // Extra vertical room for mutually offset curves. With offset 2 and 4
                    // measurements this is 2*10*3+5 = 65 for type ids 4 and 51, or 2*5*3 = 30
                    // otherwise. A single measurement gets 5 or 0.
                    graphMeasMax = offsetSetting.value * 10 * (measurements.size()-1) + 5;
                }else {
                    graphMeasMax = offsetSetting.value * 5 * (measurements.size()-1);
                }
                // A dB range of 60 and an offset room of 30 give -60-10-30 = -100.
                double graphMinY = 0.0 - SetupPreferenceActivity.getDbRangeForCalc(activity)-10.0-graphMeasMax;
                // generalize so that all curves are visible on the y scale
                int yAxisSteps = 10;
                // The cast binds before the division, so this is integer division. -100 gives 1+10
                // = 11 steps, while -35 gives 1+3 = 4, which is raised to the minimum of 5.
                yAxisSteps = Math.max(5, Math.min(25, 1+ (int)(0-graphMinY) / yAxisSteps));
                // The band from labelMinY to labelMaxY is where the right-edge time labels are
                // placed. A dB range of 60 gives -70 to -50.
                double labelMaxY = 0.0 - SetupPreferenceActivity.getDbRangeForCalc(activity) + 10.0;
                double labelMinY = labelMaxY - 20.0;
                double graphMaxY;
                // overlay td plot
                double overlayMin;
                double overlayMax;
                if (xAxisOptin.value == 0) {
                    // Type id 0 uses a fixed span of -π to π.
                    overlayMin = -3.1415926535897932384;
                    overlayMax = 3.1415926535897932384;
                } else if (xAxisOptin.value != 1 && xAxisOptin.value != 2 && xAxisOptin.value != 3 && xAxisOptin.value != 4) {
                    // Ids outside 0..4 get an inverted, empty span.
                    overlayMin = Double.POSITIVE_INFINITY;
                    overlayMax = Double.NEGATIVE_INFINITY;
                } else {
                    for (Measurement meas : measurements) {
                        for (int i = 0; xAxisOptin.value != -1 && i < meas.getIrLength(activity, xAxisOptin.value, offsetSlider.value); i++) {
                            double val = meas.getValue(activity, i, xAxisOptin.value);
                            // NaN samples leave the running minimum and maximum unchanged.
                            actualMinDb = Math.min(actualMinDb, Double.isNaN(val) ? actualMinDb : val);
                            actualMaxDb = Math.max(actualMaxDb, Double.isNaN(val) ? actualMaxDb : val);
                        }
                    }
                    // The span is made symmetric around zero, using the larger magnitude of either
                    // end.
                    overlayMax = Math.max(actualMaxDb, -actualMinDb);
                    // round resulting scale to next scale of declared time resolution
                    double suggestedShownMilliseconds = 200.0;
                    // Snapping: a maximum of at least 100 keeps ±200, at least 40 gives ±100, and
                    // at least 20 gives ±40. Anything smaller gives ±20. With no usable samples,
                    // overlayMax is negative infinity, which also gives ±20.
                    if (2 * overlayMax >= suggestedShownMilliseconds) {
                        // keep 200 ms
                    } else if (5 * overlayMax >= suggestedShownMilliseconds) {
                        suggestedShownMilliseconds = 100;
                    } else if (10 * overlayMax >= suggestedShownMilliseconds) {
                        suggestedShownMilliseconds = 40;
                    } else {
                        suggestedShownMilliseconds = 20;
                    }
                    overlayMax = suggestedShownMilliseconds;
                    overlayMin = -suggestedShownMilliseconds;
                }
                //endregion FR or TD breakdown
                //region select actual setup
                // verify setup
                if(mTarVisibleToSave.value==-1 && xAxisOptin.value==-1) {
                    DialogHelper.showLongToast(chooseStringByLocale(
                            "FR Representation automatically changed so that no empty diagram is shown.",
                            "FR Darstellung automatisch geändert, damit kein leeres Diagramm gezeigt wird."), activity);
                    DialogHelper.selectSpinnerByName(frTypeSpinner, plotSettingsEntry.defaultValue);
                    mTarVisibleToSave = (SpinnerItem) frTypeSpinner.getSelectedItem();
                }
                // decide graph setting shown
                if (mTarVisibleToSave.value !=-1 && xAxisOptin.value==-1) {
                    // fr only graph
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    labelPrefix="FR "+mTarVisibleToSave.label+" [dB] ";
                    graphMaxY = 0.0;
                } else if (mTarVisibleToSave.value ==-1 && xAxisOptin.value != -1) {
                    // default graph - time domain
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    labelPrefix="TD "+xAxisOptin.label+" [ms]";
                    // A time-only plot uses the snapped time span directly as its y range.
                    graphMinY = overlayMin;
                    graphMaxY = overlayMax;
                    yAxisSteps = 11;
                } else {
                    if(mTarVisibleToSave.value !=-1 && xAxisOptin.value != -1) {
                        // both graphs
                        plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT, XYGraphWidget.Edge.RIGHT);
                        labelPrefix="TD "+xAxisOptin.label+" [ms]  | FR "+mTarVisibleToSave.label+" [dB] ";
                    }
                    graphMaxY = 0.0;
                }
                // Copies that the anonymous Format below can capture.
                double overlayMinFinal = overlayMin;
                double overlayMaxFinal = overlayMax;
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(
                    new Format() {
                        @Override
                        public StringBuffer format(Object o, StringBuffer toAppendTo, FieldPosition pos) {
                            // The tick value is rounded first, then mapped linearly from the label
                            // band onto the time span. With a band of -70..-50 and a span of ±40,
                            // -60 maps to 0 and -50 maps to 40. Values outside the span get no
                            // label.
                            double ampl = Math.round( ((Number)o).floatValue());
                            double fraction = (ampl - labelMinY) / (labelMaxY - labelMinY);
                            fraction =  overlayMinFinal + fraction*(overlayMaxFinal - overlayMinFinal);
                            String scientificLabel = (fraction <overlayMinFinal ||fraction >overlayMaxFinal) ? ""//
                                    : String.format(Locale.ENGLISH, overlayMaxFinal - overlayMinFinal <10.0 ? " %.2f":" %.0f", fraction);
                            return toAppendTo.append(scientificLabel);
                        }
                        @Override
                        public Object parseObject(String source, ParsePosition pos) {
                            // Parsing is unsupported; labels are only formatted.
                            return null;
                        }
                    });
                //endregion
                //region basic plot settings
                if( !keepMarkers){plot.clear();}
                plot.setUserDomainOrigin(20);
                plot.setUserRangeOrigin(graphMinY);
                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000.0);
                // The domain is fixed at 20 Hz to 20 kHz and drawn on a log10 scale below.
                plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
                plot.setRangeBoundaries(graphMinY, graphMaxY, BoundaryMode.FIXED);
                plot.setRangeStep(StepMode.SUBDIVIDE, yAxisSteps);

                // Decimals are shown only when the y span is under 10.
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat((graphMaxY-graphMinY)<10.0 ? "#0.##":"#0"));
                plot.getOuterLimits().set(20, 20000, graphMinY, graphMaxY);
                plot.setDomainLabel("Wjgy");
                plot.setDomainLabel(domainTitle.toString());
                PlotPatch.setLog10Scale(plot.getGraph(), true);
                //endregion
                //region draw measurement series
                boolean multipleMeasurements = ApplicationHifiApps.appState.features.checkAccess(activity,true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter,"ra_meter.multiple_m");
                // The toast is only a warning. Drawing continues, but only the first measurement
                // is plotted.
                if( !multipleMeasurements && measurements.size()>1 ) {
                    DialogHelper.showLongToast(getString(com.calvirio.lt_delay.R.string.need_ra_meter_multiple_m)+" Multiple measurements simultaneously", activity);
                }
                if(orderingEntry.value.equals("L R L R...")||!multipleMeasurements) {
                    for (int m = 0; m < (multipleMeasurements ? measurements.size() : 1); m++) {
                        addMeasurementSeries(measurements.get(m), m, measurements.size(), mTarVisibleToSave.value, xAxisOptin.value, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                    }
                }else {
                    // ord gives contiguous offset slots in the order: all L channels, then all R
                    // channels, then any other channel.
                    int ord = 0;
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='L'){
                            addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.value, xAxisOptin.value, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                        }
                    }
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='R') {
                            addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.value, xAxisOptin.value, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                        }
                    }
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='L' || measurements.get(m).channel=='R' ) {continue;}
                        addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.value, xAxisOptin.value, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                    }
                }
                //endregion
                //region feedback path reflection measurement
                if(reflectionToggle.isChecked()) {
                    updateReflectionSeries();
                }
                updateTargetCurves(); // the checked target curves, which plot.clear() took off as well
                //endregion
                //region final title, redraw
                plot.setRangeLabel(labelPrefix+" "+ rangeSuffix);
                //endregion
                plot.redraw();
            } catch (Exception e) {
                // Any failure is logged, and the plot keeps whatever was drawn before it.
                FileStorage.logError(activity, IrPlotHelper.logTag, "96367 ", e);
            }
        }
        /**
         * These settings are static and shared by every instance, so a value chosen in one dialog
         * carries over to the next.
         */
        static final TextSetting plotSettingsEntry = new TextSetting("frPlotsettings", "FR Settings", "FR Einstellungen", DeviceDiagnostics.chooseStringByLocale("smoothed", "geglättet") + " 1/24 Oct", "");

        @Override
        public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                           @Nullable ViewGroup container,
                                           @Nullable Bundle savedInstanceState) {
            View TheView = inflater.inflate(R.layout.fragment_response_fr, container, false);
            initialized = true;

            // Get activity
            if (activity == null) activity = (ResponseActivity) getActivity();
            // The host activity must be a ResponseActivity, or this cast throws. Every later step
            // relies on measurements being non-null.
            measurements = activity.getSelectedMeasurements();

            // With no measurements the dialog dismisses itself but still returns the inflated
            // view, because onCreateView has to return one; none of the listeners below are wired
            // in that case.
            if (measurements.size() == 0) {
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                dismiss();
                return TheView;
            }

            // domainTitle is static, so every instance of this fragment shares the last title
            // built.
            domainTitle = new SpannableString ("f/Hz - audio-tools.example" + uncalibratedWarning(measurements)); // xlabel

            // Initialize FR spinner
            frOptions.clear();
            // The "none" option exists only in ra_meter mode, so spinner positions shift by one
            // between modes. The listeners therefore read frOptions.get(i) and never rely on a
            // fixed position.
            if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).testMode))
                this.frOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_none), -1));
            this.frOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_raw), 1));
            // Code 2 uses the setting's default text as its label, so the stored default selects
            // this option.
            this.frOptions.add(new SpinnerItem<>(plotSettingsEntry.defaultValue, 2));
            this.frOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            this.frOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            this.frOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_smoothed) + " 1 Oct", 7));

            //initialize phase spinner
            phaseOptions.clear();
            phaseOptions.add(new SpinnerItem<>(phaseEntry.defaultValue, -1));
            phaseOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_raw), 0));
            phaseOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_unwrap), 1));
            phaseOptions.add(new SpinnerItem<>(this.getString(R.string.data_show_gd), 2));

            // initialize plot
            plot = TheView.findViewById(R.id.XYPlotFr);
            // Allows panning and independent stretch zoom on both axes.
            PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            styleGraph(plot);

            // Done button
            Button buttonDoneFR = TheView.findViewById(R.id.buttonDoneFR);
            buttonDoneFR.setOnClickListener(this::onDoneClicked);

            // Reset button
            Button buttonfrReset = TheView.findViewById(R.id.buttonFrReset);
            buttonfrReset.setOnClickListener(this::onResetClicked);

            // isSingleMic is true when the license does not allow multiple measurements in
            // ra_meter mode, and it shows the demo-mode row.
            boolean isSingleMic         = !ApplicationHifiApps.appState.features.checkAccess(activity,true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
            // Overlay button
            Button buttonfrSet = TheView.findViewById(R.id.buttonFrSet);
            TheView.findViewById(R.id.linearLayoutFrOverlayDemoModus).setVisibility(isSingleMic ? View.VISIBLE : View.GONE);

            bindBillingButton(activity,
                    TheView.findViewById(R.id.buttonFrOverlayShop));

            LinearLayout linearLayoutOverlay = TheView.findViewById(R.id.linearLayoutOverlayFR);
            buttonfrSet.setOnClickListener((View v) -> showLayout(linearLayoutOverlay, v));
            TheView.findViewById(R.id.buttonFrOverlayClose).setOnClickListener(v -> onOverlayCloseClicked(linearLayoutOverlay, v));

            // plot style spinner
            frTypeSpinner = TheView.findViewById(R.id.spinnerFrOverlayFRTyp);
            // The adapter wraps frOptions directly, so the list must be filled before this point
            // and stay unchanged while shown.
            ArrayAdapter<SpinnerItem<Object>> frAdapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, frOptions);
            frAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frTypeSpinner.setAdapter(frAdapter);
            frTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Selections are ignored while initialized is true, and onCreateView sets it
                    // before any spinner gets its adapter.
                    if (initialized) return;
                    // Stores the option's label, not its code, so the saved value matches the text
                    // shown in the spinner.
                    plotSettingsEntry.value = frOptions.get(i).label;
                    updatePlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }       // mandatory
            });

            int visibility = EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).testMode)
                    ? View.VISIBLE
                    : View.GONE;
            buttonfrSet.setOnClickListener((View v) -> showOverlay(linearLayoutOverlay, v));

            reflectionToggle = TheView.findViewById(R.id.toggleButtonFrOverlayReflectionOnOff);
            reflectionToggle.setChecked(false);

            phaseEnabledToggle = TheView.findViewById(R.id.toggleButtonFrOverlaySetPhase);
            // The phase and target-curve toggles appear only in ra_meter mode.
            phaseEnabledToggle.setVisibility(visibility);
            phaseLayout = TheView.findViewById(R.id.constraintLayoutFrOverlayPhase);
            phaseEnabledToggle.setOnCheckedChangeListener((toggle, checked) -> setReflectionPanelVisible(toggle, checked));

            overlayToggle1 = TheView.findViewById(R.id.toggleButtonFrOverlaySetTargetCurve);
            overlayToggle1.setVisibility(visibility);
            ConstraintLayout targetCurveLayout = TheView.findViewById(R.id.constraintLayoutFrOverlayTargetCurve);
            overlayToggle1.setOnCheckedChangeListener((toggle, checked) ->  setLayoutVisible(targetCurveLayout, toggle, checked));

            layoutToggle = TheView.findViewById(R.id.toggleButtonFrOverlaySetLayout);
            ConstraintLayout layoutPanel = TheView.findViewById(R.id.constraintLayoutFrOverlayLayout);
            layoutToggle.setOnCheckedChangeListener((toggle, checked) ->  setLayoutVisibleChecked(layoutPanel, toggle, checked));

            hintsToggle = TheView.findViewById(R.id.toggleButtonFrOverlaySetHints);
            hintsToggle = TheView.findViewById(R.id.toggleButtonFrOverlaySetHints);
            hintText = TheView.findViewById(R.id.textViewFrOverlayHint);
            hintsToggle.setOnCheckedChangeListener((toggle, checked) -> setHintVisible(toggle, checked));

            TextView rdlText = TheView.findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
            Spinner spinnerFrOverlayReflectionMeasurements = TheView.findViewById(R.id.spinnerFrOverlayReflectionMeasurements);
            ArrayList<SpinnerItem<MeasurementSeries.PlacementResult>> items = new ArrayList<>();
            boolean hasOK = false, hasProblem = false;
            for (Measurement measurement : measurements) {
                MeasurementSeries.PlacementResult p = measurement.computePlacement(activity);
                if (p.status == MeasurementSeries.PlacementResult.PlacementStatus.OK) {
                    // The label starts with the reflected minus the direct path (reflectedPathM - directPathM, in m)
                    // to two decimals, so 3.40 and 1.25 give "2.15 m " followed by label and file name.
                    items.add(new SpinnerItem<>(String.format(Locale.ENGLISH, "%.2f m ", p.reflectedPathM - p.directPathM )
                            + measurement.getLabel(false) + "/" + measurement.getFileName(), 0, p));
                    hasOK = true;
                } else {
                    hasProblem = true;
                }
            }
            // Adds a placeholder with a null payload when some or all measurements have no OK
            // placement. Since measurements is non-empty here, items always has at least one
            // entry.
            if (hasOK && hasProblem)
                items.add(new SpinnerItem<>(DeviceDiagnostics.chooseStringByLocale("some measurements not applicable",
                        "Einige Messungen nicht anwendbar"), 0, null));
            else if (hasProblem)
                items.add(new SpinnerItem<>(DeviceDiagnostics.chooseStringByLocale("measurements not applicable",
                        "Messungen nicht anwendbar"), 0, null));

            ArrayAdapter<SpinnerItem<MeasurementSeries.PlacementResult>> adapter2 =
                    new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, items);
            spinnerFrOverlayReflectionMeasurements.setAdapter(adapter2);
            spinnerFrOverlayReflectionMeasurements.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    MeasurementSeries.PlacementResult placementResult = items.get(i).data;
                    // Placeholder entries carry a null payload and leave the slider and plot
                    // unchanged.
                    if (placementResult != null) {

                        // reflectionSlider is assigned only further down in onCreateView. It must
                        // exist before any selection callback runs.
                        reflectionSlider.value = (placementResult.reflectedPathM - placementResult.directPathM);
                        String rdltext = String.format(Locale.ENGLISH, "indirect - direct = %.2f m - %.2f m =  %.2f m ",
                                placementResult.reflectedPathM, placementResult.directPathM, reflectionSlider.value);
                        TextView rdlText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                        rdlText.setText(rdltext + String.format(Locale.ENGLISH, " (%.1f ms)",
                                reflectionSlider.value * 1000 / SetupPreferenceActivity.speedOfSound));
                        updateReflectionSeries();
                        plot.redraw();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }       // mandatory
            });

            // The toggle was unchecked just above, so the text starts gray and the reflection
            // panel starts hidden.
            int color = (reflectionToggle.isChecked() ? Color.BLACK : Color.GRAY);
            rdlText.setTextColor(color);
            ConstraintLayout refPanel = TheView.findViewById(R.id.constraintLayoutFrOverlayReflection);
            refPanel.setVisibility(reflectionToggle.isChecked() ? View.VISIBLE : View.GONE);
            reflectionToggle.setOnClickListener(v -> onReflectionChecked(rdlText, refPanel, v));

            FrSeekListener frSeekListener = new FrSeekListener();
            // Range 0.2 to 7 with a start of 1.0 and a step of 0.025, so the bar has (7 - 0.2) /
            // 0.025 = 272 steps.
            reflectionSlider = new SliderController(this.getActivity(), TheView, R.id.seekBarFrOverlayReflectionDeltaL,
                    0.2, 7, 1.0, 0.025,
                    R.id.textViewFrOverlayReflectionDeltaLEtc,
                    R.id.textViewFrOverlayHint, 100, "%.2f m",
                    0, frSeekListener);

            // Height runs from 5 to 30 dB in 1 dB steps and starts at 10 dB.
            heightSeek = new SliderController(this.getActivity(), TheView, R.id.seekBarFrOverlayDBHeight,
                    5, 30, 10, 1,
                    0, 0, 50, "H: %.0f dB",
                    0, frSeekListener);

            // Top runs from -60 to 0 dB in 1 dB steps and starts at -30 dB.
            topSeek = new SliderController(this.getActivity(), TheView, R.id.seekBarFrOverlayDBTop,
                    -60, 0, -30, 1,
                    0, 0, 50, "Top: %.0f dB",
                    0, frSeekListener);

            // phase type spinner
            domainSpinner = TheView.findViewById(R.id.spinnerFrOverlayPHTyp);
            ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, phaseOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(adapter);
            rotateSwitcher = TheView.findViewById(R.id.viewswitcherFrOverlayRotate);
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (initialized) return;
                    phaseEntry.value = phaseOptions.get(i).label;
                    // Only None (-1) and group delay (2) switch to child 1; raw (0) and unwrapped
                    // (1) show child 0.
                    boolean linearPh = (-1 != phaseOptions.get(i).value) && (2 != phaseOptions.get(i).value);
                    rotateSwitcher.setDisplayedChild(linearPh ? 0 : 1);
                    updatePlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }       // mandatory
            });
            // Symmetric around zero and starting at zero, so a fresh dialog applies no offset.
            offsetSlider = new SliderController(this.getActivity(), TheView, R.id.seekBarFrOverlayPH,
                    -IrPlotFragment.defaultLimit, IrPlotFragment.defaultLimit, 0, IrPlotFragment.defaultStep,
                    R.id.textViewFrOverlayPH2, R.id.textViewFrOverlayHint, 1000, "%.1f ms", R.string.fr_hint_seekBarFrOverlayPH, frSeekListener);

            SeekBar phaseSeek = TheView.findViewById(R.id.seekBarFrOverlayPH);
            TextView phaseValueTextView = TheView.findViewById(R.id.textViewFrOverlayPH2);

            for (int i = 0; i < targetCurveCheckIds.length; i++) {
                // A final copy of i is needed because the lambda cannot capture the changing loop
                // variable.
                final int index = i;
                CheckBox checkBox = TheView.findViewById(targetCurveCheckIds[i]);
                checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onModeSelected(index, compoundButton, isChecked));
            }

            // The lower limit sits 10 dB below the calculation range. A range of 60 dB gives -70
            // to 0 dB, starting at -20 dB.
            targetCurveSlider = new SliderController(this.getActivity(),TheView,R.id.seekBarFrOverlayTargetCurve,
                    -SetupPreferenceActivity.getDbRangeForCalc(activity) - 10, 0, -20, 1,
                    0,0, 100, "%.0f dB",
                    0, frSeekListener);

            lrOrderButton = TheView.findViewById(R.id.buttonFrOverlayLLLRRR);
            lrOrderButton.setOnClickListener(this::onOrderToggleClicked);

            offsetButton = TheView.findViewById(R.id.buttonFrOverlayV012);
            offsetButton.setOnClickListener(this::onSpacingClicked);

            Button domainTitleButton = TheView.findViewById(R.id.buttonFrOverlayDomainLabel);
            domainTitleButton.setOnClickListener(this::onDomainTitleClicked);

            Button defaultsButton = TheView.findViewById(R.id.buttonFrOverlayResetToDefault);
            defaultsButton.setOnClickListener(this::resetToDefaults);

            Button explainButton = TheView.findViewById(R.id.buttonFrOverlayExplain);
            bindMeasurementsButton(explainButton, activity, "FR");

            return TheView;
        }

        /**
         * One listener serves every slider and dispatches by seek bar id, so the sliders need
         * distinct ids. A slider whose id matches none of the branches is ignored.
         */
        class FrSeekListener implements SliderController.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String message, boolean submit) {
                int id = seekBar.getId();
                // Height and top changes also rewrite the reflection text and rebuild the
                // reflection series, the same as a reflection change.
                if (id == reflectionSlider.seekBar.getId() || id == heightSeek.seekBar.getId() || id == topSeek.seekBar.getId()) {
                    // getView() is non-null only while the fragment's view exists, so this must
                    // run only from slider callbacks on a live view.
                    TextView rdlText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                    rdlText.setText(FrPlotFragment.this.getString(R.string.reflection) + " " + reflectionSlider.formatValue()
                            + String.format(Locale.ENGLISH, " (%.1f ms)",
                            reflectionSlider.value * 1000 / SetupPreferenceActivity.speedOfSound));
                    updateReflectionSeries();
                    FrPlotFragment.this.plot.redraw();
                } else if (id == offsetSlider.seekBar.getId()) {
                    // The offset slider passes true to updatePlot, while the spinners pass false.
                    updatePlot(true);
                } else if (id == targetCurveSlider.seekBar.getId()) {
                    updateTargetCurves();
                }
            }
        }
	}

    public static class ImportFragment extends Fragment {

        ResponseActivity responseActivity;
        ActivityResultLauncher<Intent> pickTreeLauncher;
        private boolean importFailed;

        /**
         * Static, so the flag is shared by every instance in the process. Only the first onResume
         * after the class loads refreshes the list, and later fragments skip it.
         */
        private static boolean firstResume = true;

        //----------------------------
        public static ImportFragment newInstance(ResponseActivity responseActivity) {
            ImportFragment fragment = new ImportFragment();

            Bundle args = new Bundle();
            fragment.setArguments(args);
            // The list is refreshed on the activity passed in. The responseActivity field is not
            // set here; onCreateView fills it in.
            responseActivity.registerObserver();
            return fragment;
        }
        //--------------------------------------------------------

        private void launchTreePicker() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Read permission is requested for the picked tree so its children can be listed
                // and copied.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pickTreeLauncher.launch(intent);
            } catch (Exception e) {
                FileStorage.logError(getActivity(),logTag, "43564 ", e);
            }
        }//launchTreePicker
        //------------------------
        @Override
        public void onPause() {
            super.onPause();
        }
        //------------------------------------------------------------
        @Override
        public void onResume() {
            super.onResume();
            // The debug message says "erstaufruf", meaning first call.
            FileStorage.logDebug(getActivity(),logTag, "onResume AA erstaufruf="+firstResume);
            ResponseActivity ca = (ResponseActivity) getActivity();
            if(firstResume) {
                firstResume=false;
                ca.registerObserver();

            };//if first
        }//onResume
        //-----------------

        @Override
        public void onStart() {
            super.onStart();
            ResponseActivity ca = (ResponseActivity) getActivity();
        }//P0
        //-----------------

        @Override
        public void onStop() {
            super.onStop();
        }
        //-----------------

        //----------------------------------------------------------------------------------
        public void importSeries(DocumentFile dflLevel0, ContentResolver resolver, StringBuilder res) {
            try {
                ContentResolver resolverx = responseActivity.getContentResolver();

                // Children are listed once, before any copying starts.
                DocumentFile[] flChilds = dflLevel0.listFiles();
                String series = dflLevel0.getName();

                // Every series writes its name into res, even if copying fails later. So a
                // non-empty res means at least one series was found, not that it was imported.
                res.append(series +": ");

                // Local names get a "LIST_" prefix unless they already have one. For example,
                // "Room1" becomes "LIST_Room1", and "LIST_Room1" stays as it is.
                if (!series.startsWith("LIST_")) series= "LIST_"+series;
                FileStorage.ensureMeasurementDir(getActivity(),series,"importOneMeasurementSeries.1");

                for (DocumentFile dflSeries : flChilds) {
                    if (dflSeries.isDirectory()) {
                        // Each subfolder becomes one measurement inside the series, for example
                        // "LIST_Room1/Left".
                        String subfolder=series + File.separator+dflSeries.getName();
                        res.append(dflSeries.getName()+" ");//new meas found
                        FileStorage.ensureMeasurementDir(getActivity(),subfolder,"importOneMeasurementSeries.2");
                        DocumentFile[] flElements = dflSeries.listFiles();

                        for (DocumentFile ep : flElements) {
                            Uri uri = ep.getUri();
                            // A failed copy here is caught by the outer try, so the rest of this
                            // series is skipped.
                            FileStorage.copyUriToFile(resolverx, uri, subfolder, responseActivity);
                        }
                    } else if (dflSeries.isFile()) {
                        // Loose files go straight into the series folder. A failed copy is logged
                        // and the loop carries on.
                        try {
                            Uri uri = dflSeries.getUri();
                            FileStorage.copyUriToFile(resolverx, uri, series, responseActivity);
                        } catch (Exception e) {
                            FileStorage.logError(getActivity(),logTag, "0000 ", e);
                        }//try
                    }//elseif h()
                }
                res.append(" \n");
            } catch (Exception e) {
                FileStorage.logError(getActivity(),logTag, "57456 ", e);
                importFailed = true;
                res.append(DeviceDiagnostics.chooseStringByLocale(" import failed\n", " Import fehlgeschlagen\n"));
            }
        }//importSeries
        //-------------------------------------------------------
        public void importRecursive(DocumentFile dflLevel0, ContentResolver resolver,StringBuilder newseries) {
            if (dflLevel0.isDirectory()) {
                // A null result marks this folder as a series, so it is imported without going
                // deeper. Anything else is searched one level further down.
                if (MeasurementSeries.checkAllXml( getActivity(), dflLevel0, resolver) == null) { //check if series or folder
                    importSeries(dflLevel0, resolver,newseries); //it is a series, import it, no recursion
                } else {  // go deeper into recursion
                    DocumentFile[] children = dflLevel0.listFiles();
                    // Recursion follows the folder tree as deep as it goes. Entries that are not
                    // directories are skipped at the top.
                    for (DocumentFile child : children) {
                        importRecursive(child, resolver,newseries);
                    }//for
                }//else
            }//if g()
        }//importRecursive
        //-------------------------------------------------------------

        private void onImportZipClick(View view) {
            launchTreePicker();
        }
        //----------------------------------------------------------------------
        private void handleTreeResult(Intent aintent) {
            try {
                StringBuilder sb = new StringBuilder();
                // The tree URI from the picker is turned into a document URI for its root, so that
                // DocumentFile can walk it.
                String treeUri = DocumentsContract.getTreeDocumentId(aintent.getData());
                Uri flTreeUri = DocumentsContract.buildDocumentUriUsingTree(aintent.getData(), treeUri);
                DocumentFile dflLevel0 = DocumentFile.fromTreeUri(responseActivity, flTreeUri);
                if (dflLevel0 != null) {
                    importFailed = false;
                    importRecursive(dflLevel0, responseActivity.getContentResolver(), sb);
                    // An empty builder means no folder in the tree was taken as a series.
                    boolean failed = (sb.length() == 0) || importFailed;
                    String res = sb.length() == 0 ? DeviceDiagnostics.chooseStringByLocale("No measurements found", "Keine Messungen gefunden") : "\n";
                    res = sb + res;
                    DialogHelper.showAlert(getActivity(), "Import " + (failed ? DeviceDiagnostics.chooseStringByLocale("Failed", "Fehlgeschlagen") : DeviceDiagnostics.chooseStringByLocale("successfully", " erfolgreich")), res);
                    // The state is set before the list is asked to update.
                    ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
                    responseActivity.registerObserver();

                } else {
                    FileStorage.logError(getActivity(),logTag, "43585 ", null);
                }//if dfl !=null

                //refresh the list shortly after the import
                Handler handler = new Handler(Looper.getMainLooper());
                // The delayed call runs even when the root could not be opened. It only
                // invalidates the list view, so it redraws without reloading.
                handler.postDelayed(this::refreshList, 500);

            } catch (Exception e) {
                FileStorage.logError(getActivity(), logTag, "43565 ", e);
            }
        }//handleTreeResult
        //----------------------------------------------------------------------
        private void refreshList() {
            responseActivity.listView.invalidate();
        }//refreshList
        //----------------------------------------------------------------------
        @Override
        public void onActivityResult(int requestCode, int resultCode,Intent aintent) {
            if (resultCode != Activity.RESULT_OK) return;
            // Request code 43 is handled here as well as by the launcher callback in onCreateView.
            // Both lead to handleTreeResult.
            if (requestCode == 43) handleTreeResult(aintent);
        }//onActivityResult

        //----------------------------------------------------------------------
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState
        ) {
            View view = inflater.inflate(R.layout.fragment_response_aa, container, false);

            // The activity is taken from the fragment only if it was not set before. importSeries
            // and handleTreeResult depend on this having run.
            if(responseActivity==null) responseActivity = (ResponseActivity) getActivity();
            // The activity holds onto this fragment's list view and adapter. refreshList later
            // works through that reference.
            responseActivity.listView =  view.findViewById(R.id.listRespAA);
            responseActivity.adapter = new MeasurementListAdapter(responseActivity);
            responseActivity.listView.setAdapter(responseActivity.adapter);
            responseActivity.registerObserver();

            Button buttonhelp = view.findViewById(R.id.buttonHelpAA);
            buttonhelp.setOnClickListener(this::showHelp);

            ImportFragment importFragment=this;
            //Import ZIP + DocumentsContract
            pickTreeLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Results other than RESULT_OK, such as a cancelled picker, are
                            // ignored.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent aintent = result.getData();
                                handleTreeResult(aintent);
                            }//if ok
                        }//onActivityResult
                    });

            View buttonImport = view.findViewById(R.id.buttonImportZipAA);
            buttonImport.setOnClickListener(view1 -> importFragment.onImportZipClick(view1));

            return view;
        } //onCreateView

        //----------------------------------------------------------------------
        private void showHelp(View view) {

            String title =  getText(R.string.short_guide).toString();
            String content = getText(R.string.short_guide_content).toString();
            DialogHelper.showAlert(responseActivity, title, content);
        } //showHelp

    }//ImportFragment
}
