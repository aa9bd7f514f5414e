package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.lt_delay.R;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import core.TextUtil;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.Measurement;
import dsp.MeasurementGrouping;
import spectrum.SpectrumEvents;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper {

    private static final String logTag;
    private static double lowerBound;
    private static double upperBound;
    private static double rangeMax;
    private static double cachedOffset;
    private static double cachedMaxY;
    private static double cachedMaxY2;

    static class PlotException extends Exception {
    }


    /**
     * Dialog showing the selected measurements either as bubble values or as a heat map, with a
     * frequency slider and color-range controls.
     */
    public static class HeatmapFragment extends DialogFragment {

        public static SpannableString domainLabel;
        public SeekBar frequencySeekBar;
        public SeekBar allFreqSeekBar;

        static final TextSetting firstSetting;
        static final NumericSetting dbPerColorOption;
        static final TextSetting colorSchemeOption;
        static int viewMode; // code of the entry selected in firstSpinner
        Spinner firstSpinner;
        ArrayList<SpinnerItem<Object>> optionsA = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> optionsC = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> optionsD = new ArrayList<>();
        Spinner rangeStartSpinner;
        Spinner rangeStepsSpinner;
        double lastLevel;
        double minLevelInBand;
        double minDb;
        double maxDb;
        boolean changed;
        Spinner colorSchemeSpinner;
        XYPlot plot;
        TextView infoLabel;
        TextView frequencyLabel;
        TextView dBLabel;
        double initialFreq;
        ResponseActivity activity;
        SliderController freqSlider;
        private Button modeButton;
        private Vector<Measurement> measurements;
        LinkedHashMap<String, Vector<Measurement>> groupedMeasurements;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_z1, parent, false);
            // An activity already held in the field is kept; only otherwise is n() cast to
            // ResponseActivity.
            this.activity = activity != null ? activity : (ResponseActivity) n();
            // While this flag is true every spinner listener below returns at once, so filling
            // adapters and preselecting entries during setup neither rewrites the settings nor
            // redraws the plot.
            changed = true;
            measurements = activity.getSelectedMeasurements();
            // With nothing selected, no controls are wired and the bare inflated view is returned.
            if (measurements.size() == 0) {
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                W1();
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
                    firstSetting.value = optionsA.get(position).text;
                    // viewMode is static, so the choice is shared by every instance, and it is
                    // what FrequencySliderListener dispatches on.
                    viewMode = optionsA.get(position).code;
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
            freqSlider = new SliderController(n(), view,
                    R.id.seekBarZ1_AllFreq, initialFreq, 500, 100, -1.02, R.id.textViewZ1fHz,
                    0, 1000, "%.0f Hz", 0, controller);
            modeButton = view.findViewById(R.id.buttonZ1OverlaySeekbarZ1Mode);
            String[] modes = {TextUtil.chooseStringByLocale("All freq.", "Alle Freq."), TextUtil.chooseStringByLocale("Room modes", "Raummoden")};
            modeButton.setText(modes[0]);
            modeButton.setOnClickListener(v -> onModeButtonClick(modes, v));
            infoLabel = view.findViewById(R.id.textViewZ1OverlayLayout);
            String text = TextUtil.chooseStringByLocale("COLORS for Data ", "FARBEN für Daten ");
            // Locale.ENGLISH keeps the number format independent of the device locale; %.0f rounds
            // to whole dB.
            infoLabel.setText(text + String.format(Locale.ENGLISH, "%.0f ... %.0f dB", minDb, maxDb));
            // The level options, the info text and the step preselection read minDb, maxDb,
            // minLevelInBand and lastLevel, so those have to be set before this point.
            optionsC.clear();
            int defaultStartLevelCode = (int) minDb + 1;
            // start levels in steps of at least 1 dB; preselect the one nearest to minLevelInBand
            int everyVal = (int) Math.max(1, (maxDb - minDb) / 20);
            // Worked example: minDb -80 and maxDb -20 give everyVal 3 and entries -79, -76 ... -37
            // (15 of them), stopping below maxDb - 15 = -35. The minDb + 2 bound always admits the
            // first entry, so the list is never empty even when the data span is under about 17
            // dB.
            for (int i = (int) minDb + 1; i < Math.max(minDb + 2, maxDb - 15); i += everyVal) {
                optionsC.add(new SpinnerItem<>(i + " dB", i));
                // When two entries lie within everyVal of minLevelInBand, the later, higher one
                // wins: with minLevelInBand -60 above, -61 and -58 both match and -58 is kept. If
                // none match, the first entry's code stays preselected.
                if (Math.abs(i - minLevelInBand) < everyVal) {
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
            rangeStepsSpinner.setSelection(lastLevel - minLevelInBand > 30 ? 9 : 4);
            rangeStepsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    // The stored value is the step size in dB, 1 to 15.
                    dbPerColorOption.value = optionsD.get(position).code;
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
                colorSchemeItems.add(new SpinnerItem<>(scheme.label, scheme.code));
            }
            colorSchemeSpinner = view.findViewById(R.id.spinnerZ1OverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> colorSchemeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(colorSchemeAdapter);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (changed) return;
                    // The scheme is stored by its label text, not by its code.
                    colorSchemeOption.value = colorSchemeItems.get(position).text;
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
            groupedMeasurements = MeasurementGrouping.groupByMicConfig(activity, measurements);
            MeasurementGroups g = new MeasurementGroups(measurements);
            Spinner spinner = view.findViewById(R.id.spinnerZ1Measurement);
            ArrayAdapter<SpinnerItem<Vector<Measurement>>> colorArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, g.groupItems);
            // With a single group there is nothing to choose, so the spinner is hidden.
            spinner.setVisibility(g.groupItems.size() > 1 ? View.VISIBLE : View.GONE);
            // The hint appears on every view creation while fewer than five measurements are
            // selected.
            if (measurements.size() < 5) {
                String m1 = TextUtil.chooseStringByLocale("Hint: Very limited measurement data", "Hinweis: Sehr wenig Mess-Daten");
                String m2 = TextUtil.chooseStringByLocale("This parameterized sound pressure map shows loudness differences at different measurement locations. With enough measurements, it gives an overview of the sound distribution in the room.\n\n" +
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
                    groupedMeasurements = MeasurementGrouping.groupByMicConfig(HeatmapFragment.this.activity, group);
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
                    Character s = measurement.speaker;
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
                    LinkedHashMap<String, Vector<Measurement>> posMap = MeasurementGrouping.groupBySpeakers(activity, measurementsForSpeaker);
                    if (posMap.size() > 1) {
                        groupItems.add(new SpinnerItem<>("All positions of spkr. " + s, i++, measurementsForSpeaker));
                        for (String posKey : posMap.keySet()) {
                            Vector<Measurement> group = posMap.get(posKey);
                            String positions = "";
                            for (Measurement meas : group) {
                                // Each part starts with a space, so the label shows ": " and then
                                // another space before the first position digits.
                                positions += " " + TextUtil.extractDigits(meas.getDescription(), "*");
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
     * Dialog for the sound-pressure plot in wavelet or FFT mode; its settings are static fields,
     * so their values are shared by every instance.
     */
    public static class SoundPressureFragment extends DialogFragment implements SpectrumEvents.ProgressListener {

        static final TextSetting plotModeSetting = new TextSetting("spPlotWaveletOrFFT", "Wavelet or FFT", "Wavelet oder FFT", "wavelet", "wavelet");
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
        XYPlot plot;
        ResponseActivity activity;
        Spinner octaveSpinner;
        Spinner colorScmSpinner;
        Spinner curveSpinner;
        Spinner colorRangeStartSpinner;
        Spinner colorRangeStepsSpinner;
        ToggleButton fftToggle;
        LinearLayout overlayLayout;
        TextView labelFour;
        TextView labelTwo;
        ProgressBar progressBar;
        TextView fftDetailsText;
        static String pendingPlotState;
        DialogHelper.SimpleCallback closeListener;
        TextView colorLegendText;
        private int alertCount = 0;
        private boolean dirty;
        private Vector<Measurement> measurements;

        private void onSpResetClick(View view) {
            // The last UI action is recorded before the redraw.
            FileStorage.setCrashlyticsSetting(n(), true, logTag, FileStorage.DiagnosticKey.last_UI_action, ".buttonSpReset.onClick");
            redrawPlot("SpReset");
        }

        private void openSetFftDialog(View view) {
            FragmentManager fragmentManager = activity.F();
            DialogHelper.SimpleCallback close = new CloseListener();
            // The CloseListener lets this fragment refresh its summary and redraw once the FFT
            // settings fragment calls back.
            IrPlotFragment fragment = IrPlotFragment.newInstance(activity, IrPlotFragment.FftMode.SET_FFT_FOR_SP, close);
            FragmentTransaction ft = fragmentManager.m();
            ft.t(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.b(android.R.id.content, fragment).h();
        }

        public class CloseListener implements DialogHelper.SimpleCallback {
            @Override
            public void onAction() {
                updateSummary();
                redrawPlot("SPCloseListener");
            }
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
            fillSettings(ApplicationHifiApps.appState.settingsTable, true);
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
    }
}
