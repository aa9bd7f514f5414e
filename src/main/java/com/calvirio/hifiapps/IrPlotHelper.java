package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

@SuppressLint("SetTextI18n")
class IrPlotHelper {



    static class PlotException extends Exception {
    }

    public static void addMeasurementLabel(XYPlot plot, Measurement measurement, int labelPosMode, double xValue, double yValue, int index) {

        String curveLabelTag = "MANME_" + measurement.getName();
        // Removing by tag first makes a repeated call replace the label instead of stacking
        // another; mode 0 only removes it.
        plot.removeSeries(curveLabelTag);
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

    private static final String logTag = "t";

    public static class HeatmapFragment extends androidx.fragment.app.d_2 {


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
            RichTextDialogFragment dialog = new RichTextDialogFragment(activity, plot.getDomainTitle().getText(), callback);
            FragmentTransaction transaction = activity.F().m();
            transaction.t(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.b(android.R.id.content, dialog).h();
        }

        private static void showZ1Overlay(View view, View zero) {
            View zf = view.findViewById(R.id.linearLayoutOverlayZ1);
            zf.setVisibility(View.VISIBLE);
        }

        private void onDoneClick(View zero) {
            FileStorage.setCrashlyticsSetting(n(), true, logTag,
                    FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneZ1.onClick");
            // cachedValue is set before configHolder.onAction runs.
            cachedValue = plot.getAsImgBASE64(activity);
            W1();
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
                RoomConfig room = measurement.room;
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
                selectedFreqValue = p.frequency;
            } else {
                selectedFreqValue = this.freqSlider.value;
            }

            DecimalFormat decimalFormat = new DecimalFormat("#0.#");
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(decimalFormat);
            this.plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(decimalFormat);
            this.plot.setRangeLabel(DeviceDiagnostics.chooseStringByLocale("Dimensions [m]", "Abmessungen [m]"));
            this.plot.setDomainLabel(domainLabel);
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
            choiceLeft = choiceLeft + (mh.side=='L'?1:0);
            choiceRight = choiceRight + (mh.side=='R'?1:0);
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
            if (measurement.room.calibrationFilename != null)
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
        plot.removeAllSeries("drawTextToPlot");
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
}
