package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper
{
	private static final String logTag = "IrPlotHelper";
	private static double lastUpperBound;
	private static double cachedMaxY;
	private static double rangeMax;
	private static double cachedOffset;

	static class PlotException extends Exception
	{
	}

	public static class IrPlotFragment extends DialogFragment implements Measurement.CurveChangeListener
	{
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
				if (fromUser && seekBar == durationControl.seekBar && value == SetupPreferenceActivity.getIrDurationMs(activity))
					DialogHelper.showAlert(activity, DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup"),
							"Setup / " + getString(R.string.parameter_settings) + " / " + getString(R.string.miscellaneous) + " / " + getString(R.string.ir_durationn_in_calculation_ms));
			}
		}

		private DialogHelper.SimpleCallback finishCallback;
		private boolean busy;
		private boolean busy2;
		private double lastOffset;
		public static double defaultLimit = 50.0;
		public static double defaultStep = 0.1;
		static final TextSetting lrOrdering = new TextSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
		static final NumericSetting vSpacing = new NumericSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0);
		static final NumericSetting hSpacing = new NumericSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
		static final NumericSetting shownCurves = new NumericSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", -Integer.MAX_VALUE, Integer.MAX_VALUE,
				32800, 32800);
		static final NumericSetting avgMicroSecSetting = new NumericSetting("irPlotAvgMicroSec", "", "", 50, 2000, 1000, 1000); // 1 ms
		static final NumericSetting filterShowCurves = new NumericSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven", -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		static final NumericSetting filter1Characteristic = new NumericSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", -Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
		static final NumericSetting filter2Characteristic = new NumericSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", -Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
		public static String timeUnit = "ms";
		public static int t60EndDb = Measurement.ResponseFlags.DEFAULT_DB;
		public static int t60StartDb = Measurement.ResponseFlags.DEFAULT_DB;
		public static int legendIndex = 0;
		ResponseActivity activity;
		private ProgressDialog progressDialog;
		private Vector<Measurement> measurements;
		private SliderController averageSlider;
		Spinner measurementSpinner;
		Spinner curveSelectSpinner;
		private SliderController avgController;
		private TextView avgLabel;
		private SliderController domainSetting;
		private SliderController filterSetting;
		private SliderController durationControl;
		ArrayList<SpinnerItem<Object>> domainItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Object>> filterCharacteristicItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Object>> t60StartItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Object>> overlapItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<SpinnerItem<Object>>();
		ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<SpinnerItem<Measurement>>();
		ArrayList<SpinnerItem<Measurement>> filterMeasurementItems = new ArrayList<SpinnerItem<Measurement>>();
		Spinner filter1Spinner;
		Spinner filter2Spinner;
		Spinner filterSpinner;
		Spinner t60StartSpinner, t60EndSpinner;
		Spinner curveTypeSpinner;
		private ToggleButton setWndwSpToggle;
		private ToggleButton setWndwWfToggle;
		private Button lllrrrButton, hSpacingButton, vSpacingButton, filterButton, legendButton, t0OffsetButton;
		private ToggleButton filterToggle;
		private ConstraintLayout fftWndwLayout;
		private ViewSwitcher modeSwitcher;
		private ViewSwitcher linLogSwitcher;
		private SliderController firstWindowSlider;
		private SliderController curveSetting;
		private SliderController fftTopSlider;
		private SliderController endOverlaySlider;
		private SeekBar maxSeekBar;

		private ViewSwitcher filterSwitcher;
		private TextView hintText;
		private TextView errorText;
		private TextView progressLabel;
		private TextView fftDetailsText;
		private ProgressBar progressBar;
		private final ArrayList<ToggleButton> flagToggles = new ArrayList<>();

		enum FftMode
		{
			NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP
		}

		private final ArrayList<ToggleButton> curveToggles = new ArrayList<>();
		private static FftMode fftMode;
		private XYPlot plot;
		private SeekBar avgSeekBar;

		private void onOverlayCloseClicked(View root, View button)
		{
			UiEvents.onButton(activity, null, "buttonIrOverlayClose");

			// In NORMAL mode, close only hides the overlay. In the window-setting modes it
			// dismisses the dialog and then reports back through the callback.
			if (fftMode != FftMode.SET_FFT_FOR_WF && fftMode != FftMode.SET_FFT_FOR_SP)
				root.findViewById(R.id.linearLayoutOverlayIR).setVisibility(View.GONE);
			else
			{
				dismiss();

				DialogHelper.SimpleCallback callback = finishCallback;
				if (callback != null)
					callback.onDone();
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
				DialogHelper.selectSpinnerItem(filterSpinner, filterShowCurves.defaultValue);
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
				table.put(WaterfallPlot.endSetting.key, "" + (force ? WaterfallPlot.endSetting.defaultValue : WaterfallPlot.endSetting.value));
				table.put(WaterfallPlot.topFallSetting.key, "" + (force ? WaterfallPlot.topFallSetting.defaultValue : WaterfallPlot.topFallSetting.value));
				table.put(WaterfallPlot.riseSetting.key, "" + (force ? WaterfallPlot.riseSetting.defaultValue : WaterfallPlot.riseSetting.value));
				table.put(WaterfallPlot.slicesSetting.key, "" + (force ? WaterfallPlot.slicesSetting.defaultValue : WaterfallPlot.slicesSetting.value));
				table.put(WaterfallPlot.startSetting.key, "" + (force ? WaterfallPlot.startSetting.defaultValue : WaterfallPlot.startSetting.value));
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

				boolean multipleM = ApplicationHifiApps.appState.features.isEnabled(activity, true, SetupPreferenceActivity.PreferenceSettings.RaMeterMode.ra_meter, "ra_meter.multiple_m");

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
					if (selectedItem == null || (value = selectedItem.value) == null)
						value = measurements.get(0);
					Measurement m = (Measurement) value;
					// Bit 0x400 is only a display flag and is kept out of the response
					// computation.
					int combinedShowCurves = filterShowCurves.value & ~0x400;
					// the minimum of the averaging slider means no delay offset
					m.delayOffset = avgController.value == avgMicroSecSetting.minValue / 1000.0 ? 0.0 : avgController.value;
					// The first measurement's sample rate is used for the selected measurement
					// too.
					m.computeResponse(activity, filter1Characteristic.value, filter2Characteristic.value, 3, domainSetting.value, endOverlaySlider.value, combinedShowCurves, measurements.get(0).sampleRate);
					m.render(this, activity);
					errorText.setVisibility(View.GONE);
					plot.removeAllSeries("TAG_WNDWD_IR");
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
									plotCurve(measurements.get(index), index, measurements.size(), plotCount, bitMask);
							}
							else
							{
								int curveIndex = 0;
								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).side == 'L')
										plotCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);

								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).side == 'R')
										plotCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);

								for (int index = 0; index < (multipleM ? measurements.size() : 1); index++)
									if (measurements.get(index).side != 'L' && measurements.get(index).side != 'R')
										plotCurve(measurements.get(index), curveIndex++, measurements.size(), plotCount, bitMask);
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
	}
}
