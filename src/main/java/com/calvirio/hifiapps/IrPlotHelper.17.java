package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import app.core.DeviceDiagnostics;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.SliderController;
import dialogs.ToolbarHelper;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import dsp.MeasurementSeries;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
    private static double cachedMaxY;
    private static double cachedOffset;
    private static double lowerBound;
    private static double upperBound;
    private static double rangeMax;

    public static class FrPlotFragment extends DialogFragment {
        /**
         * These settings are static and shared by every instance, so a value chosen in one dialog
         * carries over to the next.
         */
        static final TextSetting plotSettingsEntry = new TextSetting("frPlotsettings", "FR Settings", "FR Einstellungen", DeviceDiagnostics.chooseStringByLocale("smoothed", "geglättet") + " 1/24 Oct", "");
        static final TextSetting phaseEntry = new TextSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
        static final NumericSetting offsetSetting = new NumericSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        public static String reflectionText = "";
        public static SpannableString domainTitle;
        ResponseActivity activity;
        XYPlot plot;
        ArrayList<SpinnerItem<Object>> frOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> phaseOptions = new ArrayList<>();
        Button lllrrrButton, offsetButton;
        ViewSwitcher rotateSwitcher;
        private Vector<Measurement> measurements;
        private boolean initialized;
        ToggleButton reflectionToggle, phaseEnabledToggle, overlayToggle1, layoutToggle, hintsToggle;
        TextView hintText;
        ConstraintLayout phaseLayout;
        SliderController heightSeek, topSeek, offsetSlider, targetCurveSlider, reflectionSlider;
        Spinner frTypeSpinner, domainSpinner;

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
            measurements = activity.getMeasurements();

            // With no measurements the dialog dismisses itself but still returns the inflated
            // view, because onCreateView has to return one; none of the listeners below are wired
            // in that case.
            if (measurements.size() == 0) {
                ToolbarHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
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
            if (EnumSet.of(SetupPreferenceActivity.TestConfig.RaMeterMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).mode))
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
            boolean isSingleMic         = !ApplicationHifiApps.appState.licenseManager.isAllowed(activity,true, SetupPreferenceActivity.TestConfig.RaMeterMode.ra_meter, "ra_meter.multiple_m");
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

            int visibility = EnumSet.of(SetupPreferenceActivity.TestConfig.RaMeterMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).mode)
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
                    // The label starts with indirectDb minus directDb to two decimals, so 3.40 and
                    // 1.25 give "2.15 m " followed by label and file name.
                    items.add(new SpinnerItem<>(String.format(Locale.ENGLISH, "%.2f m ", p.indirectDb - p.directDb )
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
                    MeasurementSeries.PlacementResult placementResult = items.get(i).payload;
                    // Placeholder entries carry a null payload and leave the slider and plot
                    // unchanged.
                    if (placementResult != null) {

                        // reflectionSlider is assigned only further down in onCreateView. It must
                        // exist before any selection callback runs.
                        reflectionSlider.value = (placementResult.indirectDb - placementResult.directDb);
                        String rdltext = String.format(Locale.ENGLISH, "indirect - direct = %.2f m - %.2f m =  %.2f m ",
                                placementResult.indirectDb, placementResult.directDb, reflectionSlider.value);
                        TextView rdlText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                        rdlText.setText(rdltext + String.format(Locale.ENGLISH, " (%.1f ms)",
                                reflectionSlider.value * 1000 / SetupPreferenceActivity.buildCode));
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
                    boolean linearPh = (-1 != phaseOptions.get(i).code) && (2 != phaseOptions.get(i).code);
                    rotateSwitcher.setDisplayedChild(linearPh ? 0 : 1);
                    updatePlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }       // mandatory
            });
            // Symmetric around zero and starting at zero, so a fresh dialog applies no offset.
            offsetSlider = new SliderController(this.getActivity(), TheView, R.id.seekBarFrOverlayPH,
                    -DelayPlotFragment.defaultLimit, DelayPlotFragment.defaultLimit, 0, DelayPlotFragment.defaultStep,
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

            lllrrrButton = TheView.findViewById(R.id.buttonFrOverlayLLLRRR);
            lllrrrButton.setOnClickListener(this::onOrderToggleClicked);

            offsetButton = TheView.findViewById(R.id.buttonFrOverlayV012);
            offsetButton.setOnClickListener(this::onSpacingClicked);

            Button domainTitleButton = TheView.findViewById(R.id.buttonFrOverlayDomainLabel);
            domainTitleButton.setOnClickListener(this::onDomainTitleClicked);

            Button defaultsButton = TheView.findViewById(R.id.buttonFrOverlayResetToDefault);
            defaultsButton.setOnClickListener(this::onDefaultsClicked);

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
                            reflectionSlider.value * 1000 / SetupPreferenceActivity.buildCode));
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

}
