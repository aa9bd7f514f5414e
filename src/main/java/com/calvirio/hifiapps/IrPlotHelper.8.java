package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;
import androidx.fragment.app.w_2;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/* ******************************************************************************
T 60 Plot fragment
****************************************************************************** */

@SuppressLint("SetTextI18n")
class
IrPlotHelper
{
    /*-------------------------
    Constant Values
    -------------------------*/
    private static final
    String  logTag = "IrPlotHelper";

    static
    class
    PlotException extends Exception {}

    private static double lowerBound;
    private static double upperBound;
    private static double   cachedMaxY2;
    /*
     ******************************************************************************
     * T 60 Fragment
     ******************************************************************************
     */
    public static
    class
    T60Fragment
            extends androidx.fragment.app.d_2
            implements
                    Measurement.CurveChangeListener
    {
        /*
         ******************************************************************************
         * Room volume slider: redraws the norm and, on user changes, the whole plot
         ******************************************************************************
         */
        class
        NormRoomSliderListener
                implements SliderController.OnValueChangeListener
        {
            @Override
            public void onValueChanged(SeekBar bar, double value, String s, boolean changed)
            {
                // The norm band is redrawn on every slider value because it depends on the room
                // volume. The measurement curves are rebuilt only when changed is true.
                updateNormSeries();
                plot.redraw();

                if (changed)
                    refreshPlot();
            }
        } // NormRoomSliderListener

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
        ResponseActivity responseActivity;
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
        N0()
        {
            super.N0();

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
                FileStorage.logError(responseActivity, logTag, "47375 ",e);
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
        public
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
                androidx.fragment.app.n_2 fragmentManager = activity.F();
                IrPlotHelper.T60Fragment t60Dialog = newInstance(activity, dismissCallback);
                w_2  transaction = fragmentManager.m();
                transaction.t(4097);
                transaction.b(android.R.id.content, t60Dialog).h();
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
                builder.append("<tr><td>" + pointsPerOct.getLabel() + "</td><td>" + pointsPerOct.value + "</td></tr>\n");
                builder.append("<tr><td>" + startDbSetting.getLabel() + "</td><td>" + startDbSetting.value + "</td></tr>\n");
                builder.append("<tr><td>" + endDbSetting.getLabel() + "</td><td>" + endDbSetting.value + "</td></tr>\n");
                if (!"Hide Norm".equals(normOption.value))
                {
                    builder.append("<tr><td>" + normOption.getLabel() + "</td><td>" + normOption.value + "</td></tr>\n");
                    // The room volume row is shown only for the two norms whose limits depend on
                    // it.
                    if ("DIN 18401".equals(normOption.value) || "EBU Tech 3276 – 2 nd edition".equals(normOption.value))
                    {
                        builder.append("<tr><td>" + normRoomOption.getLabel() + "</td><td>" + normRoomOption.value + "</td></tr>\n");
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
            DialogHelper.showAlert(responseActivity, null, DeviceDiagnostics.chooseStringByLocale(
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
            RichTextDialogFragment dialogFragment = new RichTextDialogFragment(responseActivity, plot.getDomainTitle().getText(), listener);

            // Displays the dialog as a new fragment.
            w_2  transaction = responseActivity.F().m();
            transaction.t(4097);
            transaction.b(android.R.id.content, dialogFragment).h();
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
                ClickLogger.logClick(responseActivity, null, "buttonT60OverlayClose");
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
            FileStorage.setCrashlyticsSetting(n(), true, IrPlotHelper.logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonIT60eset.onClick");
            // The four bounds are summed as a single value to check whether refreshPlot reset a
            // zoom. If nothing changed, the user had not zoomed, so the gesture hint is shown
            // instead.
            double boundsBefore = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            this.refreshPlot();
            double boundsAfter = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            if (boundsBefore == boundsAfter)
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), responseActivity);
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
            FileStorage.setCrashlyticsSetting(n(), true, IrPlotHelper.logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonDoneWF.onClick");
            // The image is captured before W1() and before the callback, so the callback finds
            // plotImageBase64 already filled.
            plotImageBase64 = plot.getAsImgBASE64(this.responseActivity);

            this.W1();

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
                plot.setDomainLabel(domainLabel);

                // The domain is drawn on a log10 axis, so the origin is 20 Hz rather than 0.
                plot.getGraph().log10Scale = true;

                plot.setRangeStep(StepMode.INCREMENT_BY_1_2_5, 20);

                // Range values are in ms and are printed as whole numbers.
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("####"));
            }// Domain/Range Properties

            {// Rendering and add series
                int             numAvgSeries = 1;
                boolean multiple_m = ApplicationHifiApps.appState.features.isEnabled(responseActivity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
                // Without the multiple_m feature only the first measurement is drawn, and the user
                // is told why. Either way graphs must hold at least one measurement, or get(0)
                // throws.
                if (!multiple_m && graphs.size() > 1)
                {
                    DialogHelper.showLongToast(U(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", responseActivity);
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
            measured.computeCurves(responseActivity, 1, 1, pointsPerOct.value, 0.0, 0.0, 3, measured.curves);
            // Registers this fragment as listener, so curve changes from the measurement reach it
            // through CurveChangeListener.
            measured.setCurveListener(this, responseActivity);
        } // configureGraph

        /**
         * Draws the upper and lower limits of the selected norm (values in ms).
         * DIN 18401 and EBU depend on the room volume [m3] of the slider.
         */
        private
        void
        updateNormSeries()
        {
            Formatter lineAndPointFormatter1 = new LineAndPointFormatter(Color.GRAY, null, Color.argb(0xBB, 0xDD, 0xFF, 0xDD), null);
            // The lower series is filled with the grid background colour. It is added after the
            // green-filled upper series, so it paints over the area below the lower limit and
            // leaves only the band between the two limits green.
            Formatter lineAndPointFormatter2 = new LineAndPointFormatter(               Color.GRAY, null, plot.getGraph().getGridBackgroundPaint().getColor(), null);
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
            plot.removeSeries("addNORM1");
            plot.removeSeries("addNORM2");
            series1.setTag     ("addNORM1");
            series2.setTag     ("addNORM2");
            plot.addSeries(series1, lineAndPointFormatter1);
            plot.addSeries(series2, lineAndPointFormatter2);
        } // updateNormSeries()

        /**
         * When b is true the defaults are stored, otherwise the current values. Values are stored
         * as strings. Norm choice and room volume are not stored here.
         */
        public static void putOverlaySettings(Hashtable<String, String> map, boolean b)
        {
            map.put(pointsPerOct.key, (b ? pointsPerOct.defaultValue : pointsPerOct.value)+ "");
            map.put(   startDbSetting.key, (b ? startDbSetting.defaultValue : startDbSetting.value)+ "");
            map.put(     endDbSetting.key, (b ? endDbSetting.defaultValue : endDbSetting.value)+ "");
        }

    } // Dialog Fragment
} // Class
