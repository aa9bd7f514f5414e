package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import app.audio.RoomCurveTables;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.Measurement;

import static app.core.Localization.chooseStringByLocale;

/**
 * The lint suppression covers the setText calls below that build labels by concatenation, such as
 * "V: " plus a number.
 */
@SuppressLint("SetTextI18n")
//region fragment for frequency response plot with dialog texts
class IrPlotHelper {
    /**
     * Dialog with a frequency response and time-domain plot. Its settings live in static entries,
     * so they are shared by every instance and survive recreation of the dialog.
     */
    public static class FrPlotFragment extends DialogFragment {
        final static TextSetting plotSettingsEntry =
                new TextSetting("frPlotsettings", "FR Settings", "FR Einstellungen",  //
                        chooseStringByLocale("smoothed","geglättet") + " 1/24 Oct", "");
        final static NumericSetting offsetSetting =
                new NumericSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        final static TextSetting phaseEntry =
                new TextSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
        final static TextSetting orderingEntry =
                new TextSetting("frPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        static String cachedHtml;
        public static SpannableString domainTitle;
        ResponseActivity activity;
        ToggleButton reflectionToggle;
        SliderController dataSet;
        private Vector<Measurement> measurements;
        private boolean initialized;
        private static String rangeSuffix="";
        private static String labelPrefix="";

        @Override
        public void N0() {
            super.N0();
            try {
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

        // Plot
        XYPlot plot;
        ToggleButton phaseEnabledToggle;  //
        Spinner domainSpinner;
        Spinner frTypeSpinner;
        Button lllrrrButton;
        ConstraintLayout phaseLayout;
        TextView hintText;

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
            ClickLogger.record(activity, null, "buttonFrOverlayClose");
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
                rangeSuffix ="";
                plot.removeSeries("SERIESTAG_FB_FREE");
                reflectionPlotLabel.setTextColor(Color.GRAY);
                phaseLayout.setVisibility(View.GONE);
            }
            hintText.setText(com.calvirio.lt_delay.R.string.fr_hint_reflection);
            plot.redraw();
        }

        DialogHelper.SimpleCallback callbackInfo;

        private void onDoneClicked(View v) {
            FileStorage.setCrashlyticsSetting(n(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneFR.onClick");
            // The plot image is captured before W1 and the callback run, while the plot still
            // holds the current series.
            cachedHtml = plot.getAsImgBASE64(activity);
            W1();
            if (callbackInfo!=null) {
                callbackInfo.onAction();
            }
        }

        private void onResetClicked(View v) {
            FileStorage.setCrashlyticsSetting(n(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonFrReset.onClick");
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
            if (checkLeftRightSort(activity, activity.getMeasurements())) {
                return;
            }
            // The button text is the state being toggled. It must match the ordering strings
            // exactly, including the ellipsis, or every click falls into the else branch.
            if (lllrrrButton.getText().toString().equals("L L... R R...")) {
                lllrrrButton.setText("L R L R...");
                orderingEntry.value="L R L R...";
            } else {
                lllrrrButton.setText("L L... R R...");
                orderingEntry.value="L L... R R...";
            }
            updatePlot(false);
        }

        private void onSpacingClicked(View v) {
            if (checkShiftCurves(activity, activity.getMeasurements())) {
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
            RichTextDialogFragment dialog = new RichTextDialogFragment(activity, plot.getDomainTitle().getText(), callback);
            FragmentTransaction ft = activity.F().m();
            ft.t(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.b(android.R.id.content, dialog).h();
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
            settings.put(orderingEntry.key, isDefault ? "L R L R..." : orderingEntry.value);
        }

        public static String reflectionText = "";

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
                if( mTarVisibleToSave.id == 4 || mTarVisibleToSave.id == 51) {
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
                if (xAxisOptin.id == 0) {
                    // Type id 0 uses a fixed span of -π to π.
                    overlayMin = -3.1415926535897932384;
                    overlayMax = 3.1415926535897932384;
                } else if (xAxisOptin.id != 1 && xAxisOptin.id != 2 && xAxisOptin.id != 3 && xAxisOptin.id != 4) {
                    // Ids outside 0..4 get an inverted, empty span.
                    overlayMin = Double.POSITIVE_INFINITY;
                    overlayMax = Double.NEGATIVE_INFINITY;
                } else {
                    for (Measurement meas : measurements) {
                        for (int i = 0; xAxisOptin.id != -1 && i < meas.getPointCount(activity, xAxisOptin.id, dataSet.value); i++) {
                            double val = meas.getValue(activity, i, xAxisOptin.id);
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
                if(mTarVisibleToSave.id==-1 && xAxisOptin.id==-1) {
                    DialogHelper.showLongToast(chooseStringByLocale(
                            "FR Representation automatically changed so that no empty diagram is shown.",
                            "FR Darstellung automatisch geändert, damit kein leeres Diagramm gezeigt wird."), activity);
                    DialogHelper.selectSpinnerByName(frTypeSpinner, plotSettingsEntry.defaultValue);
                    mTarVisibleToSave = (SpinnerItem) frTypeSpinner.getSelectedItem();
                }
                // decide graph setting shown
                if (mTarVisibleToSave.id !=-1 && xAxisOptin.id==-1) {
                    // fr only graph
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    labelPrefix="FR "+mTarVisibleToSave.label+" [dB] ";
                    graphMaxY = 0.0;
                } else if (mTarVisibleToSave.id ==-1 && xAxisOptin.id != -1) {
                    // default graph - time domain
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    labelPrefix="TD "+xAxisOptin.label+" [ms]";
                    // A time-only plot uses the snapped time span directly as its y range.
                    graphMinY = overlayMin;
                    graphMaxY = overlayMax;
                    yAxisSteps = 11;
                } else {
                    if(mTarVisibleToSave.id !=-1 && xAxisOptin.id != -1) {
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
                plot.setDomainLabel(domainTitle);
                plot.getGraph().log10Scale=true;
                //endregion
                //region draw measurement series
                boolean multipleMeasurements = ApplicationHifiApps.appState.features.isFeatureEnabled(activity,true, SetupPreferenceActivity.PreferenceSettings.RaMeterMode.ra_meter,"ra_meter.multiple_m");
                // The toast is only a warning. Drawing continues, but only the first measurement
                // is plotted.
                if( !multipleMeasurements && measurements.size()>1 ) {
                    DialogHelper.showLongToast(U(com.calvirio.lt_delay.R.string.need_ra_meter_multiple_m)+" Multiple measurements simultaneously", activity);
                }
                if(orderingEntry.value.equals("L R L R...")||!multipleMeasurements) {
                    for (int m = 0; m < (multipleMeasurements ? measurements.size() : 1); m++) {
                        addMeasurementSeries(measurements.get(m), m, measurements.size(), mTarVisibleToSave.id, xAxisOptin.id, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                    }
                }else {
                    // ord gives contiguous offset slots in the order: all L channels, then all R
                    // channels, then any other channel.
                    int ord = 0;
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='L'){
                            addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.id, xAxisOptin.id, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                        }
                    }
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='R') {
                            addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.id, xAxisOptin.id, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                        }
                    }
                    for (int m = 0; m < measurements.size(); m++) {
                        if(measurements.get(m).channel=='L' || measurements.get(m).channel=='R' ) {continue;}
                        addMeasurementSeries(measurements.get(m), ord++, measurements.size(), mTarVisibleToSave.id, xAxisOptin.id, overlayMin, overlayMax, labelMinY, labelMaxY, keepMarkers);
                    }
                }
                //endregion
                //region feedback path reflection measurement
                if(reflectionToggle.isChecked()) {
                    updateReflectionSeries();
                }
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
    }

    static class PlotException extends Exception {
    }

    private static final String logTag;
    private static double upperBound;
    private static double lowerBound;

    private static double lastMaxY;
    private static double lastMinY;
    private static double lastMaxY2;
    private static double upperBound2;
}
