package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.w_2;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import app.audio.RoomCurveTables;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.FreqTable;
import dsp.Measurement;
import dsp.MeasurementSeries;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
	private static final String logTag = "IrPlotHelper";
	static class PlotException extends Exception {
	}

	public static class IrPlotFragment extends androidx.fragment.app.d_2  implements Measurement.CurveChangeListener {
		private boolean busy2;
		private ProgressDialog pleaseWait;
		final static NumericSetting avgMicroSecSetting = new NumericSetting("irPlotAvgMicroSec", "", "", 50, 2000, 1000, 1000);

		private SliderController domainSetting;
		private SliderController endOverlaySlider;
		private SliderController durationControl;

		ResponseActivity activity;
		private TextView avgLabel;
		Spinner measurementSpinner;
		private SeekBar maxSeekBar;
		private SeekBar avgSeekBar;
		static final NumericSetting filter1Characteristic = new NumericSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1",-Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
		static final NumericSetting filter2Characteristic = new NumericSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2",-Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);

		Spinner filter1Spinner;
		Spinner filter2Spinner;

		/**
		 * Only the first point carries the name, and the series argument is not used.
		 */
		private static String labelOrEmpty(final String originalName, final FixedSizeEditableXYSeries series, final int index) {
			return index == 0 ?originalName : "";
		}

		enum FftMode {
			NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP
		};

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
				} else if (seekbar == domainSetting.seekBar) {
					// Both slider branches copy the current spinner codes into the filter settings
					// before the redraw below.
					filter1Characteristic.value =  ((SpinnerItem)filter1Spinner.getSelectedItem()).code;
					filter2Characteristic.value =  ((SpinnerItem)filter2Spinner.getSelectedItem()).code;
				} else if (seekbar == endOverlaySlider.seekBar) {
					filter1Characteristic.value =  ((SpinnerItem)filter1Spinner.getSelectedItem()).code;
					filter2Characteristic.value =  ((SpinnerItem)filter2Spinner.getSelectedItem()).code;
				} 
				if (fromUser) {
					updatePlot(true);
				}
			}
		}

		class PlotRedrawListener implements PlotListener {
			private void dismissProgress() {
				// A local copy keeps the null check and the dismiss on the same instance even if
				// the field changes.
				final ProgressDialog localInstance = pleaseWait;
				if (localInstance != null && localInstance.isShowing()) {
					localInstance.dismiss();
				}
			}

            @Override
            public void onBeforeDraw(Plot source, Canvas canvas) {
            }

            @Override
            public void onAfterDraw(Plot source, Canvas canvas) {
                // Dismissal goes through runOnUiThread, so the dialog is touched from the UI
                // thread whichever thread draws.
                activity.runOnUiThread(() -> dismissProgress());
            }
        }

		class MaxChangeListener implements SliderController.ValueListener {
			@Override
			public void onValueChanged(SeekBar bar, double value, String text, boolean fromUser) {
				updateWindowPlot(busy2, busy2);
				if (fromUser) {
					// The hint appears only when the user moves the duration slider onto the limit
					// configured in setup.
					if (bar == durationControl.seekBar) {
						// the slider is at the limit configured in the setup
						if (value == SetupPreferenceActivity.getIrDurationMs(activity)) {
							String title = DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup");
							String msg = "Setup / " + U(R.string.parameter_settings) + " / " + U(R.string.miscellaneous) + " / " + U(R.string.ir_durationn_in_calculation_ms);
							DialogHelper.showAlert(activity, title, msg);
						}
					}
				}
            }
        }
    }

	/**
	 * The settings entries are static, so their values are shared by every instance and by
	 * buildSummaryHtml.
	 */
	public static class FrPlotFragment extends androidx.fragment.app.d_2 {
		XYPlot plot;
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
		SliderController frequencySlider;
		SliderController heightSeek;
		SliderController topSeek;
		SliderController offsetSlider;
		SliderController dataSet;

		ToggleButton phaseEnabledToggle;
		ViewSwitcher rotateSwitcher;
        ConstraintLayout phaseLayout;
		 Button lllrrrButton;
		 ToggleButton layoutToggle;
		 ToggleButton hintsToggle;
		 /**
		  * The order of these ids is the index i into the RoomCurveTables arrays, so the two must
		  * stay aligned.
		  */
		 int[] targetCurveCheckIds = {
				R.id.checkboxFrOverlayTargetCurveHarmanInt,R.id.checkboxFrOverlayTargetCurveBruelKjaer,R.id.checkboxFrOverlayTargetCurveEBU,R.id.checkboxFrOverlayTargetCurveTooleUnTr,R.id.checkboxFrOverlayTargetCurveTooleTr};

		static final TextSetting plotSettingsEntry = new TextSetting("frPlotsettings", "FR Settings", "FR Einstellungen",DeviceDiagnostics.chooseStringByLocale("smoothed","geglättet")+" 1/24 Oct", "");
		
		static final TextSetting phaseEntry = new TextSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
		static final TextSetting orderingEntry = new TextSetting("frPlotLrlrOrdering", "Sorting","Sortierung", "L R L R...", "L R L R...");

		static final NumericSetting offsetSetting = new NumericSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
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
						final String label = String.format(java.util.Locale.ENGLISH, "%.2f m", extrema.maxLevel -extrema.minLevel);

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
					final String seriesTag = "TDSERIES" + measurement.id;
					// The old IR series with this tag is removed first, so redrawing a measurement
					// replaces its curve instead of stacking a second one.
					plot.removeAllSeries(seriesTag);
					final int irLen = measurement.getIrLength(activity, _irMode,  dataSet.value);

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
					for (int i = 0; i < irLen-1; i++) {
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
            final double frequency = frequencySlider.value;
            final double highValue = heightSeek.value;
            final double height = topSeek.value;
            // For example, frequency 100 gives buildCode / 400.
            final double distance = SetupPreferenceActivity.buildCode / (frequency * 2.0 * 2.0);
            int n2 = FreqTable.findIndex(distance, 0, FreqTable.frequencies.length, 0);
            // The window starts 24 table entries below the found index, clamped at 0.
            final int startIndx = Math.max(0, n2 - 24);
            MeasurementSeries.Extrema plotFBSrs2 = new MeasurementSeries.PlacementResult(null, distance, 2, frequency + 2, startIndx, 120, 0., 0, 0.);
			float[] ripple = plotFBSrs2.computeRippleCurve(activity, height - highValue, height);
            // Removing by tag first keeps at most one free reflection curve on the plot.
            plot.removeSeries("SERIESTAG_FB_FREE");

            FixedSizeEditableXYSeries plotFBSrs = new FixedSizeEditableXYSeries("", ripple.length);
            plotFBSrs.setTag("SERIESTAG_FB_FREE");
            LineAndPointFormatter frSeries = new LineAndPointFormatter(Color.RED, null, null, null);
            frSeries.setLegendIconEnabled(false);
            plot.addSeries(plotFBSrs, frSeries);
            for (int j = 0; j < ripple.length; j++) {
                // This needs startIndex + ripple.length to stay within FreqTable.frequencies,
                // otherwise the index runs past the table.
                plotFBSrs.setX(FreqTable.frequencies[plotFBSrs2.startIndex + j * 1], j);
				plotFBSrs.setY(ripple[j], j);
			}
			plot.addSeries(plotFBSrs, frSeries);
			// rangeSuffix is static and also read by buildSummaryHtml, so the summary reflects the
			// last reflection state.
			rangeSuffix = reflectionToggle.isChecked() ? " reflection @ " + 
					((TextView) X().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc)).getText() : "";
			plot.setRangeLabel(labelPrefix + " " + rangeSuffix);
		}

		private void updateTargetCurves() {
			// The label is rebuilt on every call, so it lists only the curves checked now.
			targetCurveLabel = "";
			for (int i = 0; i < targetCurveCheckIds.length; i++) {
				final CheckBox checkBox = (CheckBox) X().findViewById(targetCurveCheckIds[i]);
				final String seriiesTag = "TARGETCURVE_" + i;
				// Each curve is removed before the checked test, so unchecking a box takes its
				// curve off the plot.
				plot.removeSeries(seriiesTag);
				if (!checkBox.isChecked())
					continue;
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
					frSeries.setY(((double)RoomCurveTables.gainTables[i][index])/1000+offsetSlider.value, index);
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
				final androidx.fragment.app.n_2 fManager = activity.F();
				FrPlotFragment fragm = FrPlotFragment.newInstance(activity, callback);
				final w_2 ft = fManager.m();
				ft.t(4097);
				ft.b(android.R.id.content, fragm).h();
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
				final TextSetting e2 = phaseEntry;
				e2.value = ApplicationHifiApps.appState.settings.get(e2.key);
				DialogHelper.selectSpinnerByName(frTypeSpinner, e.value);
				DialogHelper.selectSpinnerByName(domainSpinner, e2.value);
				final SpinnerItem item2 = (SpinnerItem) domainSpinner.getSelectedItem();
				// Code -1 on the domain item means no phase, and both the toggle and the phase
				// layout follow it.
				phaseEnabledToggle.setChecked(item2.code != -1);
				// Child 1 is shown only while the phase value equals its default.
				rotateSwitcher.setDisplayedChild(e2.defaultValue.equals(e2.value) ? 1 : 0);
                phaseLayout.setVisibility(item2.code == -1 ? View.GONE : View.VISIBLE);
				final TextSetting e3 = orderingEntry;
				e3.value = ApplicationHifiApps.appState.settings.get(e3.key);	
				lllrrrButton.setText(e3.value);
			}
		}
	}

	private static double cachedMaxY2;
	private static double cachedOffset;
	private static double cachedMaxY;
	private static double rangeMax;
	private static double lowerBound;
	private static double upperBound;
}
