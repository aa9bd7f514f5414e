package com.calvirio.hifiapps;

import static dsp.Measurement.ResponseFlags.t60CC;
import static dsp.Measurement.ResponseFlags.t60Cheb;
import static dsp.Measurement.ResponseFlags.t60Cheb2;
import static dsp.Measurement.ResponseFlags.t60HR;
import static dsp.Measurement.ResponseFlags.t60NoEndSelection;
import static dsp.Measurement.ResponseFlags.t60RT;
import static dsp.Measurement.ResponseFlags.t60Schroeder;
import static dsp.Measurement.ResponseFlags.t60Top;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.calvirio.lt_delay.R;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.FreqTable;
import dsp.ImpulseResponse;
import dsp.Measurement;

/**
 * Texts are built by concatenation in setText calls, so this lint warning is suppressed for the
 * whole class.
 */
@SuppressLint("SetTextI18n")
class IrPlotHelper {
  private static final String logTag = "IrPlotHelper";
  private static double labelStartX = 0;
  private static double upperBound = 0;
  private static double lowerBound = 0;
  private static double rangeMax = 0;
  private static double cachedMaxY = 0;
  private static double cachedOffset = 0;

  /**
   * Fragment showing impulse response curves of the selected measurements with linear, logarithmic
   * and T60 views, filters and a t=0 offset. It also receives measurement progress as a
   * Measurement.ProgressListener.
   */
  public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.ProgressListener {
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
    public static int t60StartDb;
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
    private SliderController averageSlider;
    private SliderController domainSetting; // Filterfrequenz
    private SliderController endOverlaySlider;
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
    private Button lllrrrButton;
    private Button legendButton;
    ResponseActivity activity;
    private Vector<Measurement> measurements;

    class PlotRedrawListener implements PlotListener {
      private void dismissProgressDialog() {
        // The dialog may not exist or may already be closed, and dismissing it is only attempted
        // when it is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }

      @Override
      public void onAfterDraw(Plot plot, Canvas canvas) {
        // Posted to the UI thread so the dialog is dismissed there, whatever thread the plot draws
        // on.
        activity.runOnUiThread(() -> dismissProgressDialog());
      }

      @Override
      public void onBeforeDraw(Plot plot, Canvas canvas) {
      }
    }

    class MaxChangeListener implements SliderController.ValueListener {
      @Override
      public void onValueChanged(SeekBar sb, double value, String s, boolean done) {
        updateWindowPlot(busy2, busy2);
        // The alert fires only when the slider is released (done) on the duration control at
        // exactly the Setup IR duration. That is the slider's limit, which can only be raised in
        // Setup.
        if (done && sb == durationControl.seekBar && value == SetupPreferenceActivity.getIrDurationMs(activity)) {
          DialogHelper.showAlert(activity,
                  DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup"),
                  "Setup / " + U(R.string.parameter_settings) + " / " + U(R.string.miscellaneous) + " / " + U(R.string.ir_durationn_in_calculation_ms));
        }
      }
    }

    enum FftMode {NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP}

    @Override
    public View w0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_response_ir, container, false);
      // An activity that is already set is reused. Otherwise the host is cast to ResponseActivity,
      // so this fragment must be hosted by one.
      activity = (ResponseActivity) (activity != null ? activity : n());
      measurements = activity.getSelectedMeasurements();
      // With no selected measurements the view is returned unwired. None of the fields set below
      // are assigned in that case.
      if (measurements.size() == 0) {
        DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
        W1();
        return view;
      }
      // True only in ra_meter test mode. It gates the T60 comparison entry and the t=0 and filter
      // toggles.
      boolean fRa = EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.ra_meter).contains(SetupPreferenceActivity.getTestConfig(activity).mode);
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
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60Top), t60Top));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60RT), t60RT));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60Schroeder), t60Schroeder));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60Cheb), t60Cheb));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60Cheb2), t60Cheb2));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60HR | 5), t60HR | 5));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60HR | 10), t60HR | 10));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60HR | 15), t60HR | 15));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60CC | 5), t60CC | 5));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60CC | 10), t60CC | 10));
      t60StartItems.add(new SpinnerItem<>(ClickLogger.t60Caption(t60CC | 15), t60CC | 15));
      ArrayAdapter<SpinnerItem<Object>> t60StartAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, t60StartItems);
      t60StartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      t60StartSpinner.setAdapter(t60StartAdapter);
      t60StartSpinner.setOnItemSelectedListener(t60SelectedListener);
      t60EndSpinner = view.findViewById(R.id.spinnerIrOverlayT60EndDB);
      overlapItems.clear();
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60HR | 20), t60HR | 20));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60HR | 25), t60HR | 25));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60HR | 30), t60HR | 30));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60HR | 35), t60HR | 35));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60CC | 30), t60CC | 30));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60CC | 40), t60CC | 40));
      overlapItems.add(new SpinnerItem<>("..." + ClickLogger.t60Caption(t60CC | 50), t60CC | 50));
      ArrayAdapter<SpinnerItem<Object>> t60EndAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, overlapItems);
      t60EndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      t60EndSpinner.setAdapter(t60EndAdapter);
      t60EndSpinner.setOnItemSelectedListener(t60SelectedListener);
      view.findViewById(R.id.buttonIrZoom100).setOnClickListener(this::onZoom100Click);
      PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
      IrPlotHelper.styleGraph(plot);
      view.findViewById(R.id.buttonDoneIR).setOnClickListener(this::onDoneClick);
      Button buttonOverlaySet = view.findViewById(R.id.buttonIrSet);
      boolean featureUnlocked = ApplicationHifiApps.appState.licenseChecker.isUnlocked(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.multiple_m");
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
      closeButton.setOnClickListener(t -> closeOverlay(view, t));
      setSlideAnimations(filterSwitcher);

      ToggleButton setT_eq_0Toggle = view.findViewById(R.id.toggleButtonIrOverlaySetT_eq_0);
      setT_eq_0Toggle.setVisibility(fRa ? View.VISIBLE : View.GONE);
      setT_eq_0Toggle.setOnClickListener(t -> onT0OffsetToggled(view, setT_eq_0Toggle, t));
      filterToggle = view.findViewById(R.id.toggleButtonIrOverlaySetFilter);
      filterToggle.setVisibility(fRa ? View.VISIBLE : View.GONE);
      filterToggle.setOnClickListener(t -> onFilterToggled(view, t));
      setWndwWfToggle = view.findViewById(R.id.toggleButtonIrOverlaySetWndwWF);
      SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(activity);
      // The two window toggles appear only in ra_meter mode on debug builds.
      setWndwWfToggle.setVisibility(fRa && testConfig.buildType == SetupPreferenceActivity.TestConfig.BuildType.debug ? View.VISIBLE : View.GONE);
      setWndwWfToggle.setChecked(fftMode == FftMode.SET_FFT_FOR_WF || fftMode == FftMode.SET_FFT_FOR_SP);
      setWndwWfToggle.setOnClickListener(t -> onWindowWfSelected(view, t));
      setWndwSpToggle = view.findViewById(R.id.toggleButtonIrOverlaySetWndwSP);
      setWndwSpToggle.setVisibility(fRa && testConfig.buildType == SetupPreferenceActivity.TestConfig.BuildType.debug ? View.VISIBLE : View.GONE);
      setWndwSpToggle.setOnClickListener(t -> onWindowSpSelected(view, t));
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
          Measurement measurement = curveItems.get(position).measurement;
          if (measurement != null) {
            // 1073741823 marks an index that is not set
            averageSlider.value =
                    measurement.t0Index == 1073741823 || measurement.peakIndex == 1073741823 ?
                    0 : ((measurement.peakIndex - measurement.t0Index) * 1000.0 / measurement.sampleRate);
            averageSlider.updateValueView();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });

      maxSeekBar = view.findViewById(R.id.seekBarIrOverlayT0Offset);
      // The t=0 offset slider spans -50..+50 ms in 0.1 ms steps (defaultLimit and defaultStep). It
      // starts at 0.
      averageSlider = new SliderController(activity, view, R.id.seekBarIrOverlayT0Offset,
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
            domainSetting.updateValueView();
            endOverlaySlider.updateValueView();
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
      domainSetting = new SliderController(activity, view, R.id.seekBarIrOverlayFilterFreq1,
              20.0, 10000.0, 100.0, -1.05,
              R.id.textViewIrOverlayFilterFreq1, R.id.textViewIrOverlayHint, 1000,
              "filter 1: %.0f Hz", R.string.ir_hint_seekBarIrOverlayFilterFreqXXX, new PlotSeekBarListener());
      endOverlaySlider = new SliderController(activity, view, R.id.seekBarIrOverlayFilterFreq2,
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
      lllrrrButton = view.findViewById(R.id.buttonIrOverlayLLLRRR);
      lllrrrButton.setOnClickListener(this::onLrOrderClick);
      vSpacingButton = view.findViewById(R.id.buttonIrOverlayV012);
      vSpacingButton.setOnClickListener(this::onVSpacingClick);
      hSpacingButton = view.findViewById(R.id.buttonIrOverlayH012);
      hSpacingButton.setOnClickListener(this::onHSpacingClick);
      t0OffsetButton = view.findViewById(R.id.buttonIrOverlayXMsOrM);
      t0OffsetButton.setOnClickListener(this::onUnitClick);
      filterButton = view.findViewById(R.id.buttonIrOverlayXMax);
      filterButton.setOnClickListener(this::onSetupHintClick);
      legendButton = view.findViewById(R.id.buttonIrOverlayLegend);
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
  }
}
