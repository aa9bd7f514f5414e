package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.DialogFragment;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.Series;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRegistry;
import com.calvirio.lt_delay.R;
import java.util.Iterator;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.FirKernel;
import dsp.ImpulseResponse;
import dsp.Measurement;
import dsp.Signal;

@SuppressLint("SetTextI18n")
class IrPlotHelper {
	private static final String logTag;
	private static double cachedOffset;
	private static double cachedMaxY;
	private static double labelStartX;
	private static double upperBound=0, lowerBound=0;

	static class LowMemoryException extends Exception {}

	public static class IrPlotFragment extends DialogFragment implements Measurement.CurveChangeListener {
		static final NumericSetting vSpacing = new NumericSetting("irPlotVSpacing"
				, "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0);
		static final NumericSetting hSpacing = new NumericSetting("irPlotHSpacing"
				, "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
		static final NumericSetting shownCurves = new NumericSetting("irPlotShownCurves"
				, "Shown curves", "Gezeigte Kurven"
				, -2147483647
				, Integer.MAX_VALUE, 32800, 32800);
		private static IrPlotFragment.FftMode fftMode;
		static final NumericSetting avgMicroSecSetting = new NumericSetting(
				"irPlotAvgMicroSec"
				,""
				,""
				,50, 2000, 1000, 1000);//1000 -> 1ms
		Spinner measurementSpinner;
		Spinner curveTypeSpinner;
		private Vector<Measurement> measurements;
		private SliderController curveSetting;
		private SliderController maxSlider;
		private SliderController fftTopSlider;
		private SliderController vSpacingSlider;
		private SliderController hSpacingSlider;
		private SeekBar maxSeekBar;
		private SliderController startSlider;
		private SeekBar avgSeekBar;
		private SliderController averageSlider;
		private Button legendButton;
		private Button hSpacingButton;
		private Button filterButton;
		private SliderController filterSetting;
		private TextView fftDetailsText;

		class PlotRedrawListener implements PlotListener {
			private void dismissProgress() {
				if( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
			}

			@Override public void onBeforeDraw(Plot source, Canvas canvas) {}
			/**
			 * Drawing can finish off the UI thread, so the dialog is dismissed through
			 * runOnUiThread.
			 */
			@Override public void onAfterDraw(Plot source, Canvas canvas) {activity.runOnUiThread(this::dismissProgress);}
		}

		enum FftMode {
			NORMAL,
			SET_FFT_FOR_WF,
			SET_FFT_FOR_SP
		}

		private XYPlot plot;
		private SliderController domainSetting;
		public static String timeUnit = "ms";
		public static int t60StartDb = Measurement.ResponseFlags.defaultFlags
				, t60EndDb = Measurement.ResponseFlags.defaultFlags
				, legendIndex = 0;
		ResponseActivity activity;
		private double lastOffset;
		private ToggleButton filterToggle;

		private void drawSchroederCurves(Measurement.CurveGroup group) {
			// The scale is 1 for ms, otherwise buildCode / 1000.
			double timeScale = "ms".equals(timeUnit) ? 1. : SetupPreferenceActivity.buildCode / 1000d;
			// Old Schroeder series are removed before the curve type check. Switching to another
			// type therefore clears them.
			plot.removeAllSeries("SCHROEDER1WNDW");
			plot.removeAllSeries("SCHROEDER2WNDW");
			if(((SpinnerItem) curveTypeSpinner.getSelectedItem()).flags != 65536) {
				return;
			}
			int c = Color.parseColor(group.measurement.color);
			int index = 0;
			for (ImpulseResponse.FilterSet set : group.filterSets) {
				// Each filter set is lowered by index times 10 times vSpacing. With vSpacing 2,
				// the third set sits 40 lower.
				int irPlotShownCurvesBIT = index++ * 10 * vSpacing.value;
				// The response is built once and cached in set.kind, so later redraws reuse it.
				if (set.kind == null) {
					String label = set.frequency + " Hz " + group.measurement.formatName(false) + " " + group.measurement.name;
					Measurement.BandSignal wideOutput = set.getOutput(activity, 128);
					Measurement.BandSignal narrowOutput = set.getOutput(activity, 16);
					set.kind = Measurement.buildResponse(activity, narrowOutput, wideOutput, t60StartDb, t60EndDb, group.variant, label);
				}
				final Measurement.ResponseFlags response = set.kind;
				final LineAndPointFormatter lineAndPointFormatter = new LineAndPointFormatter(c, null, null, null);
				lineAndPointFormatter.setLegendIconEnabled(false);
				final FixedSizeEditableXYSeries xyVariableSeries = new FixedSizeEditableXYSeries(
						""
					, response.spectrum.values.length);
				xyVariableSeries.setTag("SCHROEDER1WNDW");
				for (int i = 0; i < response.spectrum.values.length; i++)
				{xyVariableSeries.setX((-10. + response.timeStep * i) * timeScale, i);
					xyVariableSeries.setY(response.spectrum.values[i] - irPlotShownCurvesBIT, i);
				}
				// The range is extended below the lowest curve by the calculation dB range.
				adjustRangeBoundaries(-irPlotShownCurvesBIT - (SetupPreferenceActivity.getDbRangeForCalc(activity)));
				plotCurve(response, set.frequency, c
					, "SCHROEDER2WNDW"
						, irPlotShownCurvesBIT);
			}
		}

		private void updateWindowPlot(boolean cleanup, boolean redraw)
		{
			try {
				// Nothing happens until the sliders exist. setupSliders creates them only for the
				// two FFT modes.
				if(maxSlider == null) return;
				// Slider values are written back to the settings of the target fragment even when
				// cleanup is false. That way the settings follow the sliders without a redraw.
				if (fftMode==FftMode.SET_FFT_FOR_WF) {
					WaterfallFragment.endSetting.value = (int) maxSlider.value;
					WaterfallFragment.topFallSetting.value = (int) fftTopSlider.value;
					WaterfallFragment.slicesSetting.value = (int)filterSetting.value;
					WaterfallFragment.riseSetting.value = (int)curveSetting.value;
					WaterfallFragment.startSetting.value = (int)startSlider.value;
					WaterfallFragment.updateFftDetails(activity, fftDetailsText);
				}
				else if( fftMode==FftMode.SET_FFT_FOR_SP) {
					SoundPressureFragment.lastAtMsSetting.value = (int) maxSlider.value;
					SoundPressureFragment.fftTopFallMsSetting.value = (int) fftTopSlider.value;
					SoundPressureFragment.sliceCountSetting.value = (int)filterSetting.value;
					SoundPressureFragment.fftRiseMsSetting.value = (int)curveSetting.value;
					SoundPressureFragment.firstAtMsSetting.value = (int)startSlider.value;
				}
				if( !cleanup ) {
					return;
				}
				final double maxY = plot.getBounds().getMaxY().doubleValue();
				final double minY = plot.getBounds().getMinY().doubleValue();
				// The window shapes are drawn between 20% and 80% of the plot height. For maxY 0
				// and minY -100, hiLevel is -20 and loLevel is -80. Near a zero minimum the bottom
				// is pinned to 0.
				final double hiLevel = maxY * 0.8d + minY * 0.2d;
				final double loLevel;
				if( Math.abs(minY) < 2 ) {
					loLevel = 0;
				}else{
					loLevel = maxY * 0.2d + minY * 0.8d;
				}
				// Only the window overlays tagged WNDWPLOT are removed, and measurement curves
				// stay.
				final Iterator<XYSeries> sl = ((XYSeriesRegistry)plot.getRegistry()).getSeriesList().iterator();
				Series series;
				while(sl.hasNext()) {
					series = sl.next();
					if( "WNDWPLOT".equals(series.getTag()) ) {
						plot.removeSeries(series);
					}
				}
				Signal signal = FirKernel.createFilter(activity, (int)curveSetting.value, FirKernel.WindowType.HANNING, (int)fftTopSlider.value, FirKernel.WindowType.BLACKMAN, measurements.get(0).sampleRate, 16);
				// The window positions use the first measurement's sample rate. An empty list
				// throws here, and the error is logged below.
				Measurement.FftComputeTask.WindowIndexList indices = Measurement.FftComputeTask.computeWindowIndices(measurements.get(0).sampleRate, (int)curveSetting.value, (int)fftTopSlider.value, (int)startSlider.value, (int)maxSlider.value, (int)filterSetting.value);
				// dx is milliseconds per sample, for example about 0.0208 ms at 48000 Hz.
				final double dx = 1000.0 / measurements.get(0).sampleRate;
				FixedSizeEditableXYSeries xyVariableSeries;
				for(int i = 0; i < indices.offsets.size(); i++) {
					xyVariableSeries = new FixedSizeEditableXYSeries(
							""
							, signal.samples.length);
					xyVariableSeries.setTag("WNDWPLOT");
					// The -10 ms shift matches the one used for Schroeder curves, so the windows
					// line up with the curves.
					final double x0 = indices.offsets.get(i) * dx - 10;
					for(int j=0; j<signal.samples.length; j++) {
						// Each point advances 16 samples, the same 16 passed to createFilter.
						xyVariableSeries.setX((x0 + dx * 16 * j), j);
						xyVariableSeries.setY(loLevel + (hiLevel-loLevel) * signal.samples[j], j);
					}
					// The first window is drawn black and thicker than the others so it stands
					// out.
					final int c = i==0?Color.BLACK:Color.DKGRAY;
					LineAndPointFormatter frm = new LineAndPointFormatter(c,null, null, null);
					frm.getLinePaint().setStrokeWidth(i==0?10:4);
					frm.setLegendIconEnabled(false);
					plot.addSeries(xyVariableSeries, frm);
				}
				if(redraw) {
					plot.redraw();
				}
			}catch(Exception e) { FileStorage.logError(activity, logTag, "46437 ", e); }
		}

		private void addMeasurementCurve(Measurement measurement, int index, int order, int colorMode, int curveBit) throws LowMemoryException {
			double memoryBefore = DeviceDiagnostics.getAvailableMemory(activity);
			// refuse to plot when less than twice the largest memory use of one curve is left
			if (lastOffset * 2.0 > memoryBefore) {
				throw new LowMemoryException();
			}
			try {
				// Either bit of 0x18000 selects vertical offsets, otherwise curves are offset
				// horizontally. The default 32800 has bit 0x8000 set, so curves are vertical by
				// default.
				boolean vertical = (shownCurves.value & 0x18000) != 0;
				// Only one of yOffset and xOffset is nonzero. With index 3 and vSpacing 2, the
				// curve drops by 60.
				int yOffset = vertical ? index * 10 * vSpacing.value : 0;
				int xOffset = !vertical ? hSpacing.value * index * 10 : 0;
				// avgMicroSecSetting is in microseconds, so its minimum of 50 becomes 0.05 ms to
				// match the slider.
				double avgMinMs = avgMicroSecSetting.minValue / 1000.0;
				double avgMs = averageSlider.value;
				double labelY = 0.0;
				// the minimum averaging value means no averaging
				int pointCount = measurement.getPointCount(activity, curveBit, avgMs == avgMinMs ? 0.0 : avgMs);
				// With no points, nothing is plotted and lastOffset is left unchanged.
				if (pointCount <= 0) {
					return;
				}
				FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(measurement.getTitle(), pointCount);
				series.setTag(measurement.getTag());
				double timeScale = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.buildCode / 1000.0;
				boolean noSpacing = vertical && vSpacing.value == 0 || !vertical && hSpacing.value == 0;
				SpinnerItem selectedItem = (SpinnerItem) measurementSpinner.getSelectedItem();
				Object selected = selectedItem.data;
				double shiftMs;
				// Only the measurement chosen in the measurement spinner is shifted. Every other
				// curve keeps shiftMs at zero.
				if (selected != null && ((Measurement) selected).id.equals(measurement.id)) {
					Measurement reference = (Measurement) selectedItem.data;
					double domainMs = domainSetting.value;
					// shift only when the marker of the selected measurement is off the domain setting
					if (reference.markerIndex != (int) (reference.sampleRate / 1000.0 * domainMs + reference.startIndex)) {
						double markerMs;
						// If either index holds 1073741823, the marker offset is taken as zero.
						// For example, markerIndex 4800 and startIndex 0 at 48000 Hz give 100 ms,
						// to which domainMs is added.
						if (measurement.markerIndex != 1073741823 && measurement.startIndex != 1073741823) {
							markerMs = (measurement.markerIndex - measurement.startIndex) * 1000.0 / measurement.sampleRate;
						} else {
							markerMs = 0.0;
						}
						shiftMs = markerMs + domainMs;
					} else {
						shiftMs = 0.0;
					}
				} else {
					shiftMs = 0.0;
				}
				double labelX = 0.0;
				for (int i = 0; i < pointCount; i++) {
					double x = measurement.getPointX(activity, i, curveBit);
					double y = measurement.getPointY(activity, i, curveBit);
					double plotX = (x + xOffset + shiftMs) * timeScale;
					double plotY = y - yOffset;
					series.setX(plotX, i);
					series.setY(plotY, i);
					// The label goes at the point where x is within 0.01 of zero. Its y is capped
					// at 97% of the plot height so it stays inside the plot. If no such point
					// exists, the label sits at 0, 0.
					if (Math.abs(x) < 0.01) {
						labelY = Math.min(plotY,
								plot.getBounds().getMinY().doubleValue() * 0.03
								+ plot.getBounds().getMaxY().doubleValue() * 0.97);
						labelX = plotX;
					}
				}
				int color = colorMode == 0 ? Color.parseColor(measurement.color) : colorMode == 1 ? Color.DKGRAY : Color.GRAY;
				// Legend mode 1 is replaced by 2 when the curves are not offset from each other.
				IrPlotHelper.addMeasurementLabel(plot, measurement, noSpacing && legendIndex == 1 ? 2 : legendIndex, labelX, labelY, index);
				LineAndPointFormatter formatter = new LineAndPointFormatter(color, null, null, null);
				formatter.setLegendIconEnabled(false);
				// The line is dashed as dashLength on and 5 off.
				if (measurement.dashLength != 0) {
					formatter.getLinePaint().setStyle(Paint.Style.STROKE);
					formatter.getLinePaint().setPathEffect(new DashPathEffect(new float[]{measurement.dashLength, 5.0F}, 0.0F));
				}
				Math.ceil(series.size() / 2.0F);
				plot.addSeries(series, formatter);
				// Only for curveBit 128, the response curve is drawn as well, using the same
				// vertical offset.
				if (curveBit == 128) {
					plotCurve(measurement.getResponse(activity, t60StartDb, t60EndDb), 0.0, Color.parseColor(measurement.color), "DUMMY", yOffset);
				}
				double memoryAfter = DeviceDiagnostics.getAvailableMemory(activity);
				// lastOffset keeps the largest memory drop of any single curve so far, which the
				// check above uses. If one curve took 30 MB, the next curve needs at least 60 MB
				// free.
				lastOffset = Math.max(lastOffset, memoryBefore - memoryAfter);
			} catch (Exception e) {
				FileStorage.logError(activity, logTag, "19675 _irPlotShownCurvesBIT=" + curveBit, e);
			}
		}

		/**
		 * In NORMAL mode no sliders are created. For the FFT modes, the max slider's upper limit
		 * is first set to the IR duration from setup, and that limit is kept in the shared
		 * setting.
		 */
		private void setupSliders(View v, FftMode fftMode) {
			if(fftMode == FftMode.SET_FFT_FOR_WF) {
				NumericSetting maxSetting = WaterfallFragment.endSetting;
				maxSetting.maxValue = SetupPreferenceActivity.getIrDurationMs(activity);
				filterSetting = new SliderController(activity, v, R.id.seekBarIrOverlayForWFSlices, WaterfallFragment.slicesSetting.minValue, WaterfallFragment.slicesSetting.maxValue, WaterfallFragment.slicesSetting.value, 1, R.id.textViewIRWindowingForWFSlicesValue, R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices, new MaxChangeListener());
				startSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFFirstWindowATms, WaterfallFragment.startSetting.minValue, WaterfallFragment.startSetting.maxValue, WaterfallFragment.startSetting.value, 1, R.id.textViewIRWindowingForWFFirstWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFFirstWindowATms, new MaxChangeListener());
				maxSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFLastWindowATms, maxSetting.minValue, maxSetting.maxValue, maxSetting.value, 1, R.id.textViewIRWindowingForWFLastWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFLastWindowATms, new MaxChangeListener());
				fftTopSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, WaterfallFragment.topFallSetting.minValue, WaterfallFragment.topFallSetting.maxValue, WaterfallFragment.topFallSetting.value, 1, R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, new MaxChangeListener());
				curveSetting = new SliderController(activity, v, R.id.seekBarIrOverlayForWFRise_ms, WaterfallFragment.riseSetting.minValue, WaterfallFragment.riseSetting.maxValue, WaterfallFragment.riseSetting.value, 1, R.id.textViewIRWindowingForWFRise_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms, new MaxChangeListener());
			}else if (fftMode == FftMode.SET_FFT_FOR_SP) {
				NumericSetting maxSetting = SoundPressureFragment.lastAtMsSetting;
				maxSetting.maxValue = SetupPreferenceActivity.getIrDurationMs(activity);
				filterSetting = new SliderController(activity, v, R.id.seekBarIrOverlayForWFSlices, SoundPressureFragment.sliceCountSetting.minValue, SoundPressureFragment.sliceCountSetting.maxValue, SoundPressureFragment.sliceCountSetting.value, 1, R.id.textViewIRWindowingForWFSlicesValue, R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices, new MaxChangeListener());
				startSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFFirstWindowATms, SoundPressureFragment.firstAtMsSetting.minValue, SoundPressureFragment.firstAtMsSetting.maxValue, SoundPressureFragment.firstAtMsSetting.value, 1, R.id.textViewIRWindowingForWFFirstWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFFirstWindowATms, new MaxChangeListener());
				maxSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWFLastWindowATms, maxSetting.minValue, maxSetting.maxValue, maxSetting.value, 1, R.id.textViewIRWindowingForWFLastWindowATmsValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFLastWindowATms, new MaxChangeListener());
				fftTopSlider = new SliderController(activity, v, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, SoundPressureFragment.fftTopFallMsSetting.minValue, SoundPressureFragment.fftTopFallMsSetting.maxValue, SoundPressureFragment.fftTopFallMsSetting.value, 1, R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms, new MaxChangeListener());
				curveSetting = new SliderController(activity, v, R.id.seekBarIrOverlayForWFRise_ms, SoundPressureFragment.fftRiseMsSetting.minValue, SoundPressureFragment.fftRiseMsSetting.maxValue, SoundPressureFragment.fftRiseMsSetting.value, 1, R.id.textViewIRWindowingForWFRise_msValue, R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms, new MaxChangeListener());
			}
		}

		/**
		 * Every slider change refreshes the window overlay. If the max slider is released exactly
		 * at the setup IR duration, the user is told where in Setup to raise that limit.
		 */
		class MaxChangeListener implements SliderController.ValueListener {
			@Override public void onValueChanged(final SeekBar seekBar, final double value, final String valueText, final boolean finished) {
				IrPlotFragment.this.updateWindowPlot(busy2, busy2);
				final boolean atSetupMax = (finished
						&& seekBar== IrPlotFragment.this.maxSlider.seekBar)
						&&(value==SetupPreferenceActivity.getIrDurationMs(activity));
				if(atSetupMax){
					DialogHelper.showAlert(activity
							, DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup")
							, "Setup / " + IrPlotFragment.this.U(R.string.parameter_settings) + " / " + IrPlotFragment.this.U(R.string.miscellaneous)
									+ " / " + IrPlotFragment.this.U(R.string.ir_durationn_in_calculation_ms));
				}
			}
		}
	}
}
