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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;
import androidx.fragment.app.DialogFragment;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRegistry;
import com.calvirio.lt_delay.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.Measurement;

@SuppressLint("SetTextI18n")
class IrPlotHelper {

	private static final String logTag;
	private static double savedDomainMin;
	private static double savedDomainMax;
	private static double savedRangeMin;
	private static double savedRangeMax;
	private static double savedDomainStep;
	private static double savedRangeStep;
	private static double savedScale;

	public static class IrPlotFragment extends DialogFragment
			implements Measurement.CurveChangeListener {

		static String cachedTitle;

		class MaxChangeListener implements SliderController.ValueListener {

			@Override
			public void onValueChanged(SeekBar sb, double val, String s, boolean end) {
				updateWindowPlot(busy2, busy2);

				// Shown when the duration slider is released exactly at the IR duration set in
				// Setup, telling the user where that limit can be changed.
				if( end && sb == durationControl.seekBar &&
						    val == SetupPreferenceActivity.getIrDurationMs(activity) )
				{
					DialogHelper.showAlert(activity, DeviceDiagnostics.chooseStringByLocale("Change max. in Setup", "Max. ändern in Setup"),
							"Setup / "+U(R.string.parameter_settings)+" / "+
									U(R.string.miscellaneous)+" / "+
									U(R.string.ir_durationn_in_calculation_ms));
				}
			}
		}

		enum FftMode { NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP };
		private static FftMode fftMode;

		static final TextSetting lrOrdering = new TextSetting("irPlotLrlrOrdering",
				"Sorting", "Sortierung", "L R L R...", "L R L R...");

		static final NumericSetting vSpacing = new NumericSetting("irPlotVSpacing",
				"Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 0, 0);
		static final NumericSetting hSpacing = new NumericSetting("irPlotHSpacing",
				"Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
		static final NumericSetting shownCurves = new NumericSetting("irPlotShownCurves",
				"Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 0x8020, 0x8020);
		static final NumericSetting avgMicroSec = new NumericSetting("irPlotAvgMicroSec",
				"", "", 50, 2000, 1000, 1000);
		static final NumericSetting filterShownCurves = new NumericSetting("irPlotFilterShowCurves",
				"Filterd curves", "Gefilterte Kurven", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 0, 0);
	} // irplot class


	public static class T60Fragment extends DialogFragment
		implements Measurement.CurveChangeListener {

		static final NumericSetting pointsPerOct = new NumericSetting("t60PlotPerOctPoints",
				"Points per Oct", "Punkte pro Oktave", 1, 3, 3, 3);

		ArrayList<SpinnerItem<Object>> avgSeries = new ArrayList<>();
		ArrayList<SpinnerItem<Object>> normSeries = new ArrayList<>();
		ArrayList<SpinnerItem<Object>> endDbOptions = new ArrayList<>();

		static final NumericSetting startDbSetting;

		static final NumericSetting endDbSetting;

		XYPlot plot;
		Spinner intervalSpinner, startDbSpinner, endDbSpinner;
		ToggleButton normToggle, avgToggle, individualToggle, errorBarsToggle;
		Button normButton;
		TextView hintText;

		ResponseActivity activity;

		SliderController measurement;
		private Vector<Measurement> graphs;

		public static SpannableString domainLabel;

		private boolean initializing;  // dialog initialization ongoing

		@Override
		public void onMeasurementUpdate(Measurement.CurveGroup g,
						Measurement.CurveChangeListener.UpdateState state)
		{
			if( state == Measurement.CurveChangeListener.UpdateState.UGM_ERROR ) {
				DialogHelper.showLongToast(g.message, activity);
			}
			else if( state == Measurement.CurveChangeListener.UpdateState.UGM_PROGRESS )
				;

			else if( state == Measurement.CurveChangeListener.UpdateState.UGM_FINISHED )
			{
				// Read before the new curve is added: when averaging without individual curves,
				// the tagged per-measurement curves are removed once the average is plotted.
				boolean removePreviousT60Curve = (avgToggle.isChecked() &&
				                                  !individualToggle.isChecked());

				FixedSizeEditableXYSeries series =
					new FixedSizeEditableXYSeries(g.info.title, g.items.size());
				// This tag is how the averaging step finds the per-measurement curves in the
				// registry. The average series gets no tag, so removing by tag leaves it in place.
				series.setTag("T60_MEASUREMENT_TAG");

				// Starting at 0 means the range is only ever widened, never shrunk.
				double maxOfCurve=0;
				for (int i = 0; i < g.items.size(); i++) {
					// T60 is recomputed only when an item has no result yet or its result was made
					// with other start/end dB settings than the current ones; otherwise the cached
					// kind is reused.
					if( g.items.get(i).kind == null ||
							( (startDbSetting.value != g.items.get(i).kind.startDb ||
									endDbSetting.value != g.items.get(i).kind.endDb)) )
					{
						String fileInfo = g.items.get(i).frequency +" Hz " +
						     g.info.getLabel(false) + " " +
						     g.info.name;

						Measurement.WindowedSpectrum mainWf = g.items.get(i).getOutput(activity, 128);
						Measurement.WindowedSpectrum filterWf = g.items.get(i).getOutput(activity, 128/8);
						g.items.get(i).kind = Measurement.computeT60(activity, filterWf, mainWf,
								startDbSetting.value, endDbSetting.value,
								g.filterSize,
								fileInfo);
					}
					series.setX(g.items.get(i).frequency, i);
					series.setY(g.items.get(i).kind.t60, i);
					maxOfCurve = Math.max(maxOfCurve, g.items.get(i).kind.t60);
				}
				// The clamp is applied before the range check, so an outlying T60 can never widen
				// the axis past MAX_T60.
				maxOfCurve = Math.min(maxOfCurve, Measurement.ResponseFlags.MAX_T60);

				// parseColor throws on an unparseable color string. This is outside the try below.
				int colorI = Color.parseColor(g.info.color);

				Formatter<XYPlot> formatter =
					new LineAndPointFormatter(colorI, null, null, null);

				formatter.setLegendIconEnabled(false);
				plot.addSeries(series, formatter);

				// widen the range when the new curve goes beyond the current upper limit
				if( maxOfCurve > plot.getOuterLimits().getMaxY().doubleValue() ) {
					// Rounds up to the next multiple of 100. 230 gives 300, and an exact 300 gives
					// 400. The int cast applies to maxOfCurve before the division.
					int maxY = ((int) maxOfCurve /100+1) * 100;
					plot.setRangeBoundaries(0, maxY, BoundaryMode.FIXED);
					// The outer limit is raised as well, so the next curve is compared against the
					// new top.
					plot.getOuterLimits().setMaxY(maxY);
				}

				// Any failure while averaging is logged and swallowed, so the redraw below still
				// runs.
				try {
					boolean noSquares = false;
					for (Measurement m : graphs)
						noSquares |= m.t60Curves == null || m.t60Curves.items.size() == 0;


					XYSeriesRegistry reg = plot.getRegistry();
					List<XYSeries> t60Series = reg.getSeriesList("T60_MEASUREMENT_TAG");
					// The empty branch is deliberate. The average is drawn only when averaging is
					// on, every selected measurement has T60 items, and there are at least as many
					// tagged curves as selected measurements.
					if( noSquares || !avgToggle.isChecked() ||
					    t60Series.size() == 0 ||
					    t60Series.size() < graphs.size() )
					{}
					else {
						boolean errorBars = errorBarsToggle.isChecked();

						// With error bars each frequency takes four points (mean, mean+stdev/2,
						// mean-stdev/2, mean), so the line draws a vertical bar and returns to the
						// mean.
						FixedSizeEditableXYSeries avgSeries = new FixedSizeEditableXYSeries(g.info.title,
								g.items.size() * (errorBars ? 4 : 1));

						for (int i = 0; i < g.items.size(); i++) {
							double sum = 0;
							double f = 0;
							// Index i is assumed to be the same frequency in every tagged series.
							// f ends up as the x of the last series.
							for (Iterator<XYSeries> itr2 = t60Series.iterator(); itr2.hasNext(); ) {
								XYSeries series2 = itr2.next();
								sum += series2.getY(i).doubleValue();
								f = series2.getX(i).doubleValue();
							}
							double mean = sum / graphs.size();

							double sq = 0;
							for (Iterator<XYSeries> itr2 = t60Series.iterator(); itr2.hasNext(); ) {
								XYSeries series2 = itr2.next();
								sq += DeviceDiagnostics.square(mean - series2.getY(i).doubleValue());
							}
							// Population deviation (divides by n). Example: 1.0 s and 1.4 s give
							// mean 1.2, sq 0.08, stdev 0.2, so the bar ends are at 1.3 and 1.1.
							double stdev = Math.sqrt(sq / graphs.size());

							// All points of one frequency share the same x, which keeps the error
							// bar vertical.
							for (int stdIdx = 0; stdIdx < (errorBars ? 4 : 1); stdIdx++)
								avgSeries.setX(f, i * (errorBars ? 4 : 1) + stdIdx);

							avgSeries.setY(Double.valueOf(mean), i * (errorBars ? 4 : 1));
							if (errorBars) {
								avgSeries.setY(Double.valueOf(mean + stdev / 2), i * (errorBars ? 4 : 1) + 1);
								avgSeries.setY(Double.valueOf(mean - stdev / 2), i * (errorBars ? 4 : 1) + 2);
								avgSeries.setY(Double.valueOf(mean), i * (errorBars ? 4 : 1) + 3);
							}
						}

						colorI = Color.DKGRAY;
						formatter = new LineAndPointFormatter(colorI, null, null, null);
						formatter.setLegendIconEnabled(false);
						plot.addSeries(avgSeries, formatter);

						if (removePreviousT60Curve)
							plot.removeAllSeries("T60_MEASUREMENT_TAG");
					}
				}
				catch(Exception e) { FileStorage.logError(activity, logTag, "47654 ", e); }

				plot.redraw();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_response_t60, container, false);

			activity = this.activity == null ? (ResponseActivity)n() : this.activity;

			graphs = activity.getSelectedMeasurements();

			// With nothing selected the bare view is returned, and none of the fields below are
			// assigned.
			if( graphs.size() == 0 ) {
				DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), this.activity);
				W1();
				return v;
			}

			// While this is true both spinner listeners return early, so setting the adapters
			// neither overwrites the stored settings nor refreshes the plot.
			initializing = true;

			plot = v.findViewById(R.id.XYPlotT60);

			domainLabel = new SpannableString("f/Hz - sound-lab.example" +
					IrPlotHelper.uncalibratedWarning(graphs));

			hintText = v.findViewById(R.id.textViewT60OverlayHint);
			boolean unlocked = ApplicationHifiApps.appState.purchases.isUnlocked(activity, true,
					SetupPreferenceActivity.PreferenceSettings.RaMeterMode.ra_meter, "ra_meter.multiple_m");
			v.findViewById(R.id.linearLayoutT60OverlayDemoModus).setVisibility(unlocked ? View.GONE : View.VISIBLE);

			IrPlotHelper.bindBillingButton(activity, v.findViewById(R.id.buttonT60OverlayShop));


			avgSeries.clear();
			// The first entry carries the setting's default value and the second carries 1. The
			// setting allows 1 to 3.
			avgSeries.add(new SpinnerItem("1/3 Oct Intervals", pointsPerOct.defaultValue));
			avgSeries.add(new SpinnerItem("1 Oct Intervals",1));

			ArrayAdapter<SpinnerItem<Object>> intervalAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, avgSeries);
			intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			intervalSpinner = v.findViewById(R.id.spinnerT60OverlayT60Interval);
			intervalSpinner.setAdapter(intervalAdapter);

			intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if ( initializing) return;

					// Math.max guards against a negative position such as
					// AdapterView.INVALID_POSITION.
					IrPlotHelper.T60Fragment.pointsPerOct.value =
							avgSeries.get(Math.max(i,0)).value;

					refreshPlot();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			});

			ViewSwitcher vs = v.findViewById(R.id.viewswitcherT60OverlayNormDetails);
			setSlideAnimations(vs);
			TextView normDescription = (TextView)v.findViewById(R.id.textViewT60OverlayNormDescription);

			ToggleButton tb0 = v.findViewById(R.id.toggleButtonT60OverlayNorm);
			tb0.setOnClickListener(v2 -> onNormToggled(v, tb0, v2));

			avgToggle = v.findViewById(R.id.toggleButtonT60OverlayAvg);
			avgToggle.setOnClickListener(v2 -> onAvgToggled(v, v2));

			ToggleButton tb3 = v.findViewById(R.id.toggleButtonT60OverlaySetLayout);
			tb3.setOnClickListener(v2 -> onLayoutToggled(v, tb3, v2));

			ToggleButton tb4 = (ToggleButton)v.findViewById(R.id.toggleButtonT60OverlaySetHints);
			tb4.setOnClickListener(v2 -> onHintsToggled(v, tb4, v2));

			measurement = new SliderController(activity, v, R.id.seekBarT60OverlayNormRoomM3,
					2, 200, 30, 1,
					R.id.textViewT60OverlayNormRoomM3, 0, 100, "%.0f m3", 0, new PlotRedrawListener());

			normButton = v.findViewById(R.id.buttonT60OverlayNorm);
			normButton.setOnClickListener(v2 -> onNormSelected(vs, normDescription, v2));

			v.findViewById(R.id.buttonT60OverlayExplainRule).setOnClickListener(v2 -> onInfoClicked(v2));

			AdapterView.OnItemSelectedListener l2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if( initializing) return;

					if( adapterView.getId() == R.id.spinnerT60OverlayT60StartDB ) {
						startDbSetting.value = normSeries.get(Math.max(i,0)).value;

						// When the chosen start option has a fixed-range bit set, the end spinner
						// is hidden.
						endDbSpinner.setVisibility((startDbSetting.value & Measurement.ResponseFlags.FIXED_RANGE_MASK) != 0
						                          ? View.GONE : View.VISIBLE);
					} else
					if( adapterView.getId() == R.id.spinnerT60OverlayT60EndDB ) {
						endDbSetting.value = endDbOptions.get(Math.max(i,0)).value;
					}
					refreshPlot();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			};

			startDbSpinner = v.findViewById(R.id.spinnerT60OverlayT60StartDB);

			normSeries.clear();
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.AUTO_RANGE),
					Measurement.ResponseFlags.AUTO_RANGE));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_EDT),
					Measurement.ResponseFlags.RANGE_EDT));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T10),
					Measurement.ResponseFlags.RANGE_T10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T20),
					Measurement.ResponseFlags.RANGE_T20));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.RANGE_T30),
					Measurement.ResponseFlags.RANGE_T30));

			// The dB amount is ORed into the value together with the FROM_LEVEL or FROM_PEAK flag.
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 5),
					Measurement.ResponseFlags.FROM_LEVEL | 5));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 10),
					Measurement.ResponseFlags.FROM_LEVEL | 10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 15),
					Measurement.ResponseFlags.FROM_LEVEL | 15));

			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 5),
					Measurement.ResponseFlags.FROM_PEAK | 5));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 10),
					Measurement.ResponseFlags.FROM_PEAK | 10));
			normSeries.add(new SpinnerItem(T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 15),
					Measurement.ResponseFlags.FROM_PEAK | 15));

			ArrayAdapter<SpinnerItem<Object>> normAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, normSeries);
			normAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			startDbSpinner.setAdapter(normAdapter);

			startDbSpinner.setOnItemSelectedListener(l2);

			endDbSpinner = v.findViewById(R.id.spinnerT60OverlayT60EndDB);

			endDbOptions.clear();
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 20),
					Measurement.ResponseFlags.FROM_LEVEL | 20));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 25),
					Measurement.ResponseFlags.FROM_LEVEL | 25));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 30),
					Measurement.ResponseFlags.FROM_LEVEL | 30));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_LEVEL | 35),
					Measurement.ResponseFlags.FROM_LEVEL | 35));

			endDbOptions.add(new SpinnerItem("..."+
			 	T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 30),
					Measurement.ResponseFlags.FROM_PEAK | 30));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 40),
					Measurement.ResponseFlags.FROM_PEAK | 40));
			endDbOptions.add(new SpinnerItem("..."+
					T60Labels.format( Measurement.ResponseFlags.FROM_PEAK | 50),
					Measurement.ResponseFlags.FROM_PEAK | 50));

			ArrayAdapter<SpinnerItem<Object>> endDbAdapter =
					new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, endDbOptions);
			endDbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			endDbSpinner.setAdapter(endDbAdapter);

			endDbSpinner.setOnItemSelectedListener(l2);

			individualToggle = v.findViewById(R.id.toggleButtonT60OAvgIndividualM);
			individualToggle.setOnClickListener(v2 -> onSpinnerChanged(v2));

			errorBarsToggle = v.findViewById(R.id.toggleButtonT60OAvgErrorBars);
			errorBarsToggle.setOnClickListener(v2 -> onPointsChanged(v2));

			v.findViewById(R.id.buttonT60Set).setOnClickListener(v2 -> showOverlayLayout(v, v2));

			v.findViewById(R.id.buttonT60Reset).setOnClickListener(v2 -> onUndoClicked(v2));

			((Button)v.findViewById(R.id.buttonT60OverlayDomainLabel))
				.setOnClickListener(v2 -> showImageDialog(v2));

			v.findViewById(R.id.buttonDoneT60).setOnClickListener(v2 -> onDoneClicked(v2));

			Button explainButton = (Button) v.findViewById(R.id.buttonT60OverlayExplain);
			bindMeasurementsButton(explainButton, activity, "T60");

			v.findViewById(R.id.buttonT60OverlayClose).setOnClickListener(v2 -> onOverlayCloseClicked(v, v2));

			v.findViewById(R.id.buttonT60OverlayResetToDefault).setOnClickListener(v2 -> onDefaultsClicked(v2));

			return v;
		}

		/**
		 * While the slider is dragged only the norm series is updated and redrawn. The full
		 * refreshPlot runs once, when the slider is released.
		 */
		class PlotRedrawListener implements SliderController.ValueListener {

			@Override
			public void onValueChanged(SeekBar sb, double val, String s, boolean end) {

				updateNormSeries();
				plot.redraw();

				if(end) {
					refreshPlot();
				}
			}
		}
	}

	static class PlotException extends Exception  {}

}
