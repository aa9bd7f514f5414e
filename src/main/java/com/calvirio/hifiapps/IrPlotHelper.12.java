package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;
import androidx.fragment.app.d_2;
import androidx.fragment.app.w_2;
import app.core.DeviceDiagnostics;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import dsp.FreqTable;
import dsp.ImpulseResponse;
import dsp.Measurement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds the impulse-response plot fragment and its settings. The settings are static, so every
 * instance and the static info builders share them.
 */
@SuppressLint("SetTextI18n")
class IrPlotHelper {
    private static double lastMinX;
    private static double lastMaxX;
    private static double lastMinY;
    private static double lastMaxY;

    static class PlotException extends Exception {}

    /**
     * Draws measured curves into an androidplot XYPlot. The settings read in loadSettings decide
     * which curves, filters and spacings are shown.
     */
    public static class IrPlotFragment extends d_2 implements Measurement.CurveChangeListener {
        static String cachedTitle;
        final static TextSetting lrOrdering = new TextSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        final static NumericSetting
                vSpacing    = new NumericSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0),
                hSpacing    = new NumericSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1),
                shownCurves = new NumericSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", -2147483647, Integer.MAX_VALUE, 32800, 32800),
                filterShowCurves = new NumericSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven", -2147483647, Integer.MAX_VALUE, 0, 0),
                filter1Characteristic = new NumericSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", -2147483647, Integer.MAX_VALUE, 1, 1),
                filter2Characteristic = new NumericSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", -2147483647, Integer.MAX_VALUE, 1, 1);
        public static String timeUnit = "ms";
        public static int t60StartDb;
        public static int t60EndDb = t60StartDb = Measurement.ResponseFlags.defaultT60Code;
        public static int legendIndex = 0;
        private ViewSwitcher filterSwitcher, linLogSwitcher, modeSwitcher;
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
        Spinner curveTypeSpinner, filterSpinner, t60StartSpinner, t60EndSpinner;
        Spinner curveSelectSpinner;
        private final ArrayList<ToggleButton> curveToggles = new ArrayList<>(), flagToggles = new ArrayList<>();
        private Button lllrrrButton, t0OffsetButton, filterButton, vSpacingButton, hSpacingButton, legendButton;
        private double lastOffset;
        private SeekBar avgSeekBar, maxSeekBar;
        private SliderController domainSetting;
        private XYPlot plot;
        private SliderController endOverlaySlider, filterSetting, firstWindowSlider, durationControl, fftTopSlider;
        private SliderController curveSetting;
        private Vector<Measurement> measurements;

        class DurationSliderListener implements SliderController.OnChangeListener {
            @Override
            public void onChange(SeekBar bar, double value, String text, boolean fromUser) {
                refreshPlot(fullRedraw, fullRedraw);
                // the duration slider reached the limit set in Setup: tell the user where to raise it
                if (fromUser && bar == durationControl.seekBar && value == SetupPreferenceActivity.getMaxIrDurationMs(activity)) {
                    DialogHelper.showHint(activity, DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. \u00e4ndern in Setup"),
                            "Setup / " + U(com.calvirio.lt_delay.R.string.parameter_settings) + " / "
                            + U(com.calvirio.lt_delay.R.string.miscellaneous) + " / "
                            + U(com.calvirio.lt_delay.R.string.ir_durationn_in_calculation_ms));
                }
            }
        }

        /**
         * Draws one straight segment from startIndex to endIndex of the levels, plus a one-point
         * label series placed at its midpoint. Both series get the same tag.
         */
        private void plotCurve(Measurement.ResponseFlags data, double freq, int color, String tag, int offset) {
            // In "ms" mode x stays in milliseconds. Otherwise it is multiplied by speedOfSound /
            // 1000, so 343 gives 0.343 per ms.
            double scaleFactor = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.speedOfSound / 1000.0;
            // create a formatter to use for drawing the series using LineAndPointRenderer
            final Formatter<XYPlot> seriesFormat = new LineAndPointFormatter(Integer.valueOf(color), Integer.valueOf(Color.RED), null, null);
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
            shownCurves.value = ((SpinnerItem) curveTypeSpinner.getSelectedItem()).code;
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
            lllrrrButton.setText(lrOrdering.value);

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
                durationControl.value = WaterfallFragment.endSetting.value;
                curveSetting.value = WaterfallFragment.riseSetting.value;
                filterSetting.value = WaterfallFragment.slicesSetting.value;
                fftTopSlider.value = WaterfallFragment.topFallSetting.value;
                firstWindowSlider.value = WaterfallFragment.startSetting.value;
            } else if (fftMode == FftMode.SET_FFT_FOR_SP) {
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SpectrogramFragment.lastAtMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SpectrogramFragment.fftTopFallMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SpectrogramFragment.fftRiseMsSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SpectrogramFragment.sliceCountSetting);
                NumericSetting.loadValue(ApplicationHifiApps.appState.settings, SpectrogramFragment.firstAtMsSetting);
                durationControl.value = SpectrogramFragment.lastAtMsSetting.value;
                curveSetting.value = SpectrogramFragment.fftRiseMsSetting.value;
                filterSetting.value = SpectrogramFragment.sliceCountSetting.value;
                fftTopSlider.value = SpectrogramFragment.fftTopFallMsSetting.value;
                firstWindowSlider.value = SpectrogramFragment.firstAtMsSetting.value;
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
                    freqStr = String.format(Locale.ENGLISH, "%.0f Hz", domainSetting.value);
                    break;
                case 2:
                    freqStr = String.format(Locale.ENGLISH, "%.0f, %.0f Hz", domainSetting.value, endOverlaySlider.value);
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
                    sb.append("<tr><td colspan=2>" + ClickLogger.formatLevel(t60StartDb) + ((t60StartDb & Measurement.ResponseFlags.noEndLevelFlag)==0 ? ("-" +  ClickLogger.formatLevel(t60EndDb)) : "") + "</td></tr>\n");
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
         * with a null listener. It returns whatever cachedTitle holds after the commit call, and
         * this method does not assign it.
         */
        public static String showInfo(ResponseActivity activity, DialogHelper.SimpleCallback dialogListener) {
            if (cachedTitle == null) {
                androidx.fragment.app.n_2 fknFragment = activity.F();
                DialogHelper.SimpleCallback fakeListener = null;
                IrPlotFragment df = IrPlotHelper.IrPlotFragment.newInstance(activity, FftMode.NORMAL, fakeListener);

                w_2 transaction = fknFragment.m();
                transaction.t(4097); // fragment-open transition
                transaction.b(android.R.id.content, df).h();
            }
            return cachedTitle;
        }

        /**
         * NORMAL is the plain plot. The other two modes reuse the controls to edit waterfall or
         * spectrogram FFT settings.
         */
        enum FftMode {
            NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP;
        }
        private static FftMode fftMode;
    }
}
