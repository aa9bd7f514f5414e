package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.calvirio.lt_delay.R;
import dsp.ImpulseResponse;
import dsp.Measurement;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
    private static final String logTag;
    private static double labelStartX, cachedOffset, cachedMaxY, rangeMax, lowerBound, upperBound;

    static class PlotException extends Exception {    }

    public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.CurveChangeListener {
        static final TextSetting lrOrdering = new TextSetting("irPlotLrlrOrdering" , "Sorting", "Sortierung", "L R L R...","L R L R...");
        static final NumericSetting vSpacing = new NumericSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0);
        static final NumericSetting hSpacing = new NumericSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        static final NumericSetting shownCurves = new NumericSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 32800, 32800);
        static public String timeUnit = "ms";
        static public int legendIndex = 0;
        static final NumericSetting avgMicroSecSetting = new NumericSetting("irPlotAvgMicroSec", "", "", 50, 2000, 1000, 1000);
        static String cachedTitle;
        private SeekBar avgSeekBar;
        private Button lllrrrButton, t0OffsetButton, vSpacingButton, hSpacingButton, legendButton;
        private ToggleButton filterToggle;
        private TextView hintText, errorText, fftDetailsText, progressLabel;
        Spinner measurementSpinner;
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
        private ProgressBar progressBar;
        private XYPlot plot;
        private SliderController averageSlider, fftTopSlider, endOverlaySlider, curveSetting, domainSetting;
        private boolean busy, busy2;
        ResponseActivity activity;
        private DialogHelper.SimpleCallback finishCallback;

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
                final double avgFreq = 1e9 / avgMicroSecSetting.value;
                text +=  DeviceDiagnostics.localized(" smoothed "," geglättet ") + String.format(Locale.ENGLISH, "%.2f ms", avgMicroSecSetting.value / 1e3)+ ((avgFreq < 1000) ? String.format(Locale.ENGLISH, "(%.0f Hz) ", avgFreq) : String.format(Locale.ENGLISH, "(%.1f kHz) ", avgFreq / 1e3));
            }
            text += showSchroeder ? "Schroeder Curve " : "";
            // Every label ends with a space, and the last one is trimmed. An empty text stays
            // empty.
            if (text.length() > 3) text = text.substring(0, text.length() - 1);
            return text;
        }

        class MaxChangeListener implements SliderController.ValueListener{
            @Override
            public void onValueChanged(SeekBar seekBar, double newValue, String ow, boolean fromUser) {
                updateWindowPlot(busy2,busy2);
                // The user is warned only when dragging the duration slider onto the maximum set
                // in Setup.
                if (fromUser && seekBar == durationControl.seekBar && newValue==SetupPreferenceActivity.getIrDurationMs(activity))
                    DialogHelper.showAlert(activity, DeviceDiagnostics.localized("Change max. in Setup", "Max. ändern in Setup"), "Setup / "+U(R.string.parameter_settings) + " / "+U(R.string.miscellaneous)+" / "+U(R.string.ir_durationn_in_calculation_ms));
            }
        }

        private void onZoom100Click(View v) {
            FileStorage.setCrashlyticsSetting(n(),true, logTag, FileStorage.DiagnosticKey.last_UI_action,".buttonIrZoom100.onClick");
            // The sum of the four bounds serves as a cheap fingerprint of the view. If it is
            // unchanged after the reset, the plot was already unzoomed, so the gesture hint is
            // shown instead. Different bounds with an equal sum would also show the hint.
            double c = plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue();
            updatePlot(false);
            if (c == plot.getBounds().getMinX().doubleValue()+ plot.getBounds().getMaxX().doubleValue()+ plot.getBounds().getMinY().doubleValue()+ plot.getBounds().getMaxY().doubleValue())
                DialogHelper.showLongToast(DeviceDiagnostics.localized("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
        }

        private void onDoneClick(View v) {
            FileStorage.setCrashlyticsSetting(n(),true, logTag, FileStorage.DiagnosticKey.last_UI_action,".buttonDoneIR.onClick");
            // The plot image is captured before W1() runs and before the finish callback fires.
            cachedTitle = plot.getAsImgBASE64(activity);
            W1();
            if (this.finishCallback != null) this.finishCallback.onAction();
        }

        private void onOverlayLayoutToggle(View view, ToggleButton toggLO, View imgO) {
            view.findViewById(R.id.constraintLayoutIrOverlayLayout).setVisibility(toggLO.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.ir_hint_toggleButtonIrOverlaySetLayout);
        }

        private void onHintToggle(ToggleButton toggL, View hLL){
            hintText.setVisibility(toggL.isChecked()  ? View.VISIBLE : View.GONE);
            hintText.setText(U(R.string.ir_hint_toggleButtonIrOverlaySetHints)+ "\n" + DeviceDiagnostics.describeMemory(activity));
        }

        private void onShiftClick(View view) {
            SpinnerItem onei = (SpinnerItem) measurementSpinner.getSelectedItem();
            if (onei == null || onei.data == null) {
                DialogHelper.showLongToast(DeviceDiagnostics.localized("No measurement selected!", "Keine Messung ausgewählt!"), activity);
                return;
            }
            ((Measurement)onei.data).zeroIndex = (int)(((Measurement)onei.data).peakIndex - ((Measurement)onei.data).sampleRate/1e3*averageSlider.value);
            ((Measurement)onei.data).save(activity);
            DialogHelper.showLongToast(String.format(Locale.ENGLISH, ((Measurement)onei.data).getLabel()+ DeviceDiagnostics.localized(": Impulse response %.1f ms shifted",": Impulsantwort %.1f ms verschoben"),averageSlider.value), activity);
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
                toggleGroup.u(checkedId);
            } else if (checkedId == R.id.buttonIrOverlayFFT_trans) {
                ColorDrawable cD = new ColorDrawable(isChecked ? androidx.core.content.ContextCompat.getColor(activity, R.color.ap_transparent) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorHifiAppsTransparentOverlay));
                ((LinearLayout) v.findViewById(R.id.linearLayoutOverlayIR)).setBackground(cD);
            }
        }

        private void onLrOrderClick(View view) {
            hintText.setText(R.string.ir_hint_buttonIrOverlayLLLRRR);
            // When checkLeftRightSort returns true, the ordering is left unchanged and nothing is
            // replotted.
            if (checkLeftRightSort(activity, activity.getMeasurements())) return;
            if (lllrrrButton.getText().toString().equals("L L... R R...")) {
                lrOrdering.value = "L R L R...";
                lllrrrButton.setText("L R L R...");
            } else {
                lrOrdering.value = "L L... R R..."; // sort L/R first
                lllrrrButton.setText("L L... R R...");
            }
            updatePlot(true);
        }

        private void onVSpacingClick(View view) {
            // Spacing only changes when the filter is on or checkShiftCurves returns false.
            if (filterToggle.isChecked() || !checkShiftCurves(activity, activity.getMeasurements())) {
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
            if (filterToggle.isChecked() || !checkShiftCurves(activity, activity.getMeasurements())) {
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

        private void onSetupHintClick(View view) {DialogHelper.showAlert(activity, DeviceDiagnostics.localized("Change in Setup", "Ändern in Setup"), "Setup / " + U(R.string.parameter_settings) + " / " + U(R.string.miscellaneous) + " / " + U(R.string.ir_durationn_in_calculation_ms));}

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
        public void N0() {
            super.N0();
            try {
            loadSettings();
            updatePlot(false);
            // busy stays set until clearBusy runs 300 ms later. Until then the lin/log listeners
            // return early and do not replot over the first plot.
            new Handler(Looper.getMainLooper()).postDelayed(this::clearBusy, 300);
            } catch (Exception e){FileStorage.logError(activity, logTag, "76375 ",e);}
        }

        enum FftMode {NORMAL,SET_FFT_FOR_WF, SET_FFT_FOR_SP}

        class PlotRedrawListener implements PlotListener {
            private void dismissProgress () {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }

            @Override
            public void onBeforeDraw(Plot s ,Canvas c) {   }
            @Override
            public void onAfterDraw(Plot source, Canvas canvas) {
                 // Dismissing the dialog is posted to the UI thread because this callback can
                 // arrive from the plot's render thread.
                 activity.runOnUiThread(()-> dismissProgress());
            }
        }

        @Override
        public void onMeasurementUpdate(Measurement.CurveGroup cG, UpdateType updateType) {
            progressLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (updateType == UpdateType.UGM_ERROR) DialogHelper.showLongToast(cG.errorMessage, activity);
            else if (updateType == UpdateType.UGM_PROGRESS) {
                // The calculation step fills 0–50% of the bar and drawing fills the remaining
                // 50–100%.
                progressLabel.setText("Step 1 " + cG.progressText); progressBar.setProgress((int)(cG.progress*.5));
            }  else if (updateType == UpdateType.UGM_FINISHED) {
                final double plotTimeScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.buildCode/1e3;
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
                                    errorText.setText(DeviceDiagnostics.localized("Filter 1+2: too little overlap","Filter 1+2: zu wenig Überlapp"));
                                    // This return ends the whole update, not just this filter set,
                                    // so the remaining sets and bits are skipped.
                                    return;
                                }
                                Measurement.WindowedSpectrum wS = fS.getOutput(activity, oneBit);
                                if (wS.errorMessage != null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(wS.errorMessage);
                                    continue;
                                } else {
                                // For example, binWidthMs 48 at sampleRate 48000 gives 1.0 per
                                // sample index.
                                double mSscale = wS.binWidthMs * 1e3 / cG.sampleRate;
                                    FixedSizeEditableXYSeries s = new FixedSizeEditableXYSeries(cG.measurement.name, wS.values.length);
                                    for (int j = 0; j < wS.values.length; j++) {
                                        // X is moved left by 10 and then scaled. In "m" mode the
                                        // scale is buildCode/1e3, otherwise it is 1.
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
                                    DialogHelper.showLongToast(DeviceDiagnostics.localized("Memory problem. Some curves are not shown.", "Speicher Problem. Einige Kurven werden nicht gezeigt."), activity);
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
    }
}
