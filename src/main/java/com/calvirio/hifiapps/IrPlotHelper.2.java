package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.w_2;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import app.core.FileStorage;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.core.i18n;
import app.dialogs.DialogHelper;
import app.dialogs.SliderController;
import dsp.Measurement;
import dsp.MeasurementSeries;
import dsp.RoomConfig;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

@SuppressLint({"SetTextI18n"})
class IrPlotHelper {
    static class PlotException extends Exception {}

    private static final String logTag;
    private static double domainMin;
    private static double domainMax;
    private static double rangeMin;
    private static double rangeMax;
    private static double stepSize;

    // Shows the mic positions with their sound level at a chosen frequency, either sorted into
    // five dB bands as colored bubbles or as one heatmap.
    public static class HeatmapFragment extends androidx.fragment.app.d_2 {
        static final TextSetting firstSetting;
        private Vector<Measurement> measurements;
        static String cachedValue;
        ResponseActivity activity;
        XYPlot plot;
        static final TextSetting colorSchemeOption;
        Spinner colorSchemeSpinner;
        BubbleSeries bubbleSeries;
        public SeekBar frequencySeekBar;
        TextView infoLabel;
        TextView frequencyLabel;
        public SeekBar  allFreqSeekBar;
        TextView dBLabel;
        double[] rangeValues = new double[4];//the lower limits of the dB bands
        Spinner rangeStartSpinner;
        Spinner rangeStepsSpinner;
        double currentFrequency;
        Spinner firstSpinner;
        static int viewMode =0;//0= bubble 1= heatmap
        int[] bandColors = new int[]{Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA};
        BubbleSeries[] bandSeries = new BubbleSeries[5];
        LinkedHashMap<String,Vector<Measurement>> groupedMeasurements;
        SliderController freqSlider;
        Vector<MeasurementSeries.RoomMode> curveOptions;

        /**
         * Shows the HeatmapFragment if cachedValue is not yet set
         * @return the result from cachedValue or null
         */
        public static String showFragment(ResponseActivity activity, DialogHelper.SimpleCallback configHolder) {
            // cachedValue is static. Once it is set, no fragment is shown and the stored value is
            // returned. On the first call the fragment is only scheduled, so the value returned is
            // still null.
            if (cachedValue == null) {
                androidx.fragment.app.n_2 manager = activity.F();
                HeatmapFragment helper = newInstance(activity, configHolder);
                w_2 transaction = manager.m();
                // open transition
                transaction.t(4097);
                transaction.b(android.R.id.content, helper).h();
            }
            return cachedValue;
        }

        DialogHelper.SimpleCallback configHolder;

        /**
         * restores the saved spinner selections
         */
        private void restoreSelections() {
            if (ApplicationHifiApps.appState.savedSettings != null) {
                String autoSave = ApplicationHifiApps.appState.savedSettings.get(firstSetting.key);
                firstSetting.value = autoSave;
                // viewMode is static and shared by all instances. Every restore resets it to
                // bubble mode, whatever was saved.
                viewMode = 0;
                DialogHelper.selectSpinnerByName(firstSpinner, autoSave);
                autoSave = ApplicationHifiApps.appState.savedSettings.get(colorSchemeOption.key);
                colorSchemeOption.value = autoSave;
                DialogHelper.selectSpinnerByName(colorSchemeSpinner, autoSave);
            }
        }

        @Override
        public void N0() {
            super.N0();
            ResponseActivity activity = (ResponseActivity) n();
            try {
                // Spinner selections are restored first because the plot updates read the
                // spinners, e.g. the color scheme for the heatmap.
                restoreSelections();
                styleGraph(plot);
                setupFrequencySlider();
                // Fills rangeValues, which the band sorting reads, so this must run before any
                // plotting.
                updateRangeLabel();
                redrawPlot();
                // Calls the slider listener directly with value 100 so the plot is filled before
                // any user input.
                freqSlider.listener.onValueChanged(allFreqSeekBar, 100, "dummy365444", false);
                final HeatmapFragment me = this;
                // Runs on the main thread 100 ms after the setup calls above have finished.
                new Handler(Looper.getMainLooper()).postDelayed(() -> me.clearChanged(), 100L);
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "86375 ", xe);
            }
        }

        class FrequencySliderListener implements SliderController.ValueListener {

            @Override
            public void onValueChanged(SeekBar seekBar, double value, String tag, boolean is365Device) {
                seekBar.getId();
                // Modes other than 0 (bubble) and 1 (heatmap) only show a toast. The plot is still
                // redrawn.
                if (viewMode == 0) {
                    updateBubbleValues(value);
                } else if (viewMode == 1) {
                    updateHeatMap(value);
                } else {
                    String msg = "49754 z1Mode " + viewMode + " nicht implementiert";
                    DialogHelper.showLongToast(msg, activity);
                }
                plot.redraw();
            }//end onValueChanged

        }//end class

        /**
         * update plot to given target frequency by putting the sound level of the loudest measurement
         * of each mic position into its dB band
         */
        private void updateBubbleValues(double frequencyInTest) {
            try {
                Vector<Measurement> closeNearbyMics = this.pickMicsAtFrequency(frequencyInTest);
                for (int bubble = 0; bubble < closeNearbyMics.size(); bubble++) {
                    Measurement mic = closeNearbyMics.get(bubble);
                    int curveItem = mic.indexOfFrequency(activity, frequencyInTest, 6);
                    double sndLevel = mic.getLevel(curveItem, 6);
                    // The scan below leaves y in 0..4: rangeValues holds four lower limits, which
                    // make five bands. The test is strictly greater, so a level equal to a limit
                    // stays in the band below it. With limits 60, 65, 70, 75: a level of 72 gives
                    // y = 3, 60 gives y = 0, and 80 gives y = 4.
                    int y = 0;
                    //find the slot to cluster the mic's sound
                    for (;y < rangeValues.length && sndLevel > rangeValues[y];y++){}
                    //position bubble into the bands-serie
                    for (int x = 0; x < 5; x++) {
                        // Each band series holds one point per mic, in the order
                        // pickMicsAtFrequency returns them. The bubble index only lines up while
                        // groupedMeasurements keeps the same keys it had when buildBandSeries ran.
                        BubbleSeries.XYZT ewBand = (BubbleSeries.XYZT) bandSeries[x].getVals().get(bubble);
                        // Only band y shows this mic at its x position. The other four band series
                        // park the same point at x = -1. All five get the level text.
                        ewBand.x = x == y ? mic.roomConfig.getPosition(activity).getX() : -1;
                        ewBand.txt = String.format(Locale.ENGLISH, "%.0f", sndLevel);
                    }//end for x
                }//end for bubble
                plot.setTitle(buildTitle(frequencyInTest));
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "38042 ", xe);
            }
        }

        /**
         * build the heatmap as one single bubble series {@link #bubbleSeries} from the sound levels
         * of the selected measurements at their mic positions
         */
        private void updateHeatMap(double frequencyInTest) {
            try {
                ArrayList<Number> puls1 = new ArrayList<Number>();
                ArrayList<Number> puls2 = new ArrayList<Number>();
                ArrayList<Number> puls3 = new ArrayList<Number>();
                ArrayList<String>  puls4 = new ArrayList<String>();

                Vector<Measurement> closeNearbyMics = this.pickMicsAtFrequency(frequencyInTest);
                for (Measurement mic : closeNearbyMics) {
                    int curveItem = mic.indexOfFrequency(activity, frequencyInTest, 6);
                    double sndLevel = mic.getLevel(curveItem, 6);
                    RoomConfig.SpatialPosition micPos = mic.roomConfig.getMicPosition(activity);
                    puls1.add(micPos.getX());
                    puls2.add(micPos.getY());
                    puls3.add(sndLevel);
                    puls4.add(String.format(Locale.ENGLISH, "%.0f", sndLevel));
                }//end for
                this.bubbleSeries = new BubbleSeries(puls1, puls2, puls3, puls4, "", "SERIES_HEATMAP");
                HeatMapFormatter pb = new HeatMapFormatter();
                // The heatmap color scheme is looked up by the label of the selected spinner item.
                pb.colorScheme = HeatMapFormatter.COLOR_SCHEME.fromLabel(((SpinnerItem) this.colorSchemeSpinner.getSelectedItem()).label);

                pb.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
                pb.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
                pb.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
                pb.setLegendIconEnabled(true);
                // Removes every series, including the five band series and the speaker positions.
                // Only the single heatmap series stays.
                plot.clear();
                plot.addSeries(this.bubbleSeries, pb);
                plot.getLegend().setDrawIconBorderEnabled(false);
                plot.getLegend().getSize().setWidth(new SizeMetric(1.0f, SizeMode.RELATIVE));
                plot.getLegend().setIconSize(plot.getLegend().getSize());
                plot.setDomainLabel("SPL in dB");
                this.bubbleSeries.getVals();
                // Wavelength in metres from 334 / f, e.g. 100 Hz gives 3.34 m. A frequency of 0 is
                // treated as 1 Hz (334 m) so there is no division by zero.
                this.bubbleSeries.waveLen_m = 334.0 / (frequencyInTest == 0 ? 1 : frequencyInTest);
                this.plot.setTitle(buildTitle(frequencyInTest));
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "38041 ", xe);
            }
        }

        /**
         * compute the dB band limits from the start and step spinners
         */
        private void updateRangeLabel() {
            SpinnerItem spinnerValue0 = (SpinnerItem) this.rangeStartSpinner.getSelectedItem();
            SpinnerItem spinnerValue1 = (SpinnerItem) this.rangeStepsSpinner.getSelectedItem();
            int iRangeValue = spinnerValue0.value;
            int iRangeStep = spinnerValue1.value;
            for (int x = 0; x < rangeValues.length; x++) {
                // Fills the four band lower limits. For example, start 60 and step 5 give 60, 65,
                // 70, 75.
                rangeValues[x] = iRangeValue + x * iRangeStep;
            }
            // The upper end shown is start + 4 * step, e.g. "to 80 dB" for start 60 and step 5.
            String sRangeText = String.format(Locale.ENGLISH, "to %d dB", iRangeValue + iRangeStep * 4);
            this.dBLabel.setText(sRangeText);
        }


        /**
         * create slider with frequency details
         */
        private void setupFrequencySlider() {
            try {
                int gapHz = 30; //hz
                int totalFreqEnd = 180; //hz
                this.curveOptions = MeasurementSeries.getRoomModes2(activity, measurements,gapHz, totalFreqEnd, MeasurementSeries.RoomMode.ModeSelection.FIVE_HIGHEST_DEVIATION);
                // The slider offers at most five room modes. Its progress is used directly as an
                // index into curveOptions, so the max must stay at count - 1.
                int freqCount = Math.min(5, curveOptions.size());
                frequencySeekBar.setMax(freqCount - 1);
                frequencySeekBar.incrementProgressBy(1);
                frequencySeekBar.setProgress(1);
                frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int sliderPos, boolean b) {
                        // sliderPos indexes curveOptions, which is valid only within the max set
                        // above.
                        frequencyLabel.setText(String.format(Locale.ENGLISH, "Md. %.0f Hz", curveOptions.get(sliderPos).frequency));
                        if (viewMode == 0) {
                            updateBubbleValues(curveOptions.get(sliderPos).frequency);
                        } else if (viewMode == 1) {
                            updateHeatMap(curveOptions.get(sliderPos).frequency);
                        } else {
                            String msg = "55633 z1Mode " + viewMode + " nicht implementiert";
                            DialogHelper.showLongToast(msg, activity);
                        }
                        plot.redraw();

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } catch (Exception xe) {
                FileStorage.logError(activity, logTag, "36345 ", xe);
            }

        }//end setupFrequencySlider

        private void buildBandSeries() {
            for (int x = 0; x < 5; x++) {
                ArrayList<Number> puls1 = new ArrayList<Number>();
                ArrayList<Number> puls2 = new ArrayList<Number>();
                ArrayList<Number> puls3 = new ArrayList<Number>();
                // Frequency 0 takes the first measurement of each position, so only the positions
                // are used here, not the levels.
                Vector<Measurement> ear0Mics = pickMicsAtFrequency(0);
                for (Measurement mic : ear0Mics) {
                    double micXPos = mic.roomConfig.getMicPosition(activity).getX();
                    double micYPos = mic.roomConfig.getMicPosition(activity).getY();
                    puls1.add(micXPos);
                    puls2.add(micYPos);
                    // Every band bubble gets the same size of 15 dp, converted to pixels.
                    puls3.add((double) PixelUtils.dpToPix(15f));
                }//end for
                // Band names are fixed when the series are built. Band 0 is "< start" and band x
                // is "limit[x-1]+", e.g. "< 60", "60+", "65+", "70+", "75+".
                String sBandName = x == 0 ? String.format(Locale.ENGLISH, "< %.0f", rangeValues[0]) : String.format(Locale.ENGLISH, "%.0f+", rangeValues[x - 1]);
                this.bandSeries[x] = new BubbleSeries(puls1, puls2, puls3, sBandName , "SERIES_NR_" + x);
                XYSeriesFormatter pfmt = new BubbleFormatter(this.bandColors[x], Color.BLACK);
                int iContrastColor = c0.a_2.c(this.bandColors[x]) < 0.5 ? Color.WHITE : Color.BLACK;
                pfmt.setPointLabelFormatter(new PointLabelFormatter(iContrastColor));
                pfmt.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
                pfmt.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
                this.plot.addSeries(this.bandSeries[x], pfmt);
            }//end for x

            //plot speaker positions

            Iterator<String> juice2 = groupedMeasurements.keySet().iterator();
            Vector<RoomConfig.SpatialPosition> allPos = new Vector<>();
            // Holds "x<mm>y<mm>|" marks, so a speaker position already recorded is skipped. Each
            // position is added to the plot at most once across all groups.
            String alreadyInList = "";
            while (juice2.hasNext()) {
                String z = juice2.next();
                Vector<Measurement> singleConfig = groupedMeasurements.get(z);
                for (Measurement m3 : singleConfig) {
                    RoomConfig rc = m3.roomConfig;
                    Vector<RoomConfig.SpatialPosition> speakers = new Vector<>();
                    speakers.add(rc.getSpeaker(m3.channel, false));
                    for (RoomConfig.SpatialPosition pos : speakers) {
                        if (pos != null){
                            String posMark = "x" + pos.xMm + "y" + pos.yMm;
                            if (alreadyInList.indexOf(posMark) < 0) {
                                alreadyInList += posMark + "|";
                                pos.getClass().getSimpleName().indexOf("SpeakerParams");
                                pos.getClass().getSimpleName().indexOf("SpeakerParams");
                                // The speaker series is created with the first speaker and reused
                                // for all later ones.
                                SeriesBundle speakerSeries = this.plot.getSeries("SERIESTAG_POS_SPEAKER");
                                BubbleSeries posSeries = speakerSeries == null
                                        ? RoomConfig.createEmptyBubbleSeries(this.plot, "", 0, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100,"SERIESTAG_POS_SPEAKER")
                                        : (BubbleSeries) speakerSeries.getSeries();
                                RoomConfig.addBubblePoint(activity, this.plot, pos, posSeries, null);

                            }
                        }
                    }
                }
            }//end while
        }//end buildBandSeries

        /**
         * return for each mic position the measurement with the highest level at the frequency,
         * or its first measurement if the frequency is 0
         */
        private Vector<Measurement> pickMicsAtFrequency(double frequencyInTest) {
            Vector<Measurement> closeNearbyMics = new Vector<>();
            Iterator<String> juice1 = groupedMeasurements.keySet().iterator();
            while (juice1.hasNext()) {
                String z = juice1.next();
                Vector<Measurement> singleConfig = groupedMeasurements.get(z);
                //find most significant (high level) among all measurements of this position
                Measurement closestMic = null;
                // Start value that any real level beats. If a group is empty, or no level is above
                // it, null is added for that position. With frequency 0 an empty group throws
                // instead.
                double currentLevel = -99999;
                if (frequencyInTest == 0) {
                    closestMic = singleConfig.get(0);
                } else {
                    for (Measurement y : singleConfig) {
                        int index = y.indexOfFrequency(activity, frequencyInTest, 6);
                        y.getCurve(activity, 6);
                        double sndLevel = y.getLevel(index, 6);
                        if (sndLevel > currentLevel) {
                            closestMic = y;
                            currentLevel = sndLevel;
                        }
                    }//end for y
                }
                // Adds exactly one entry per group key, in the LinkedHashMap's insertion order.
                // The band series rely on this fixed order and count.
                closeNearbyMics.add(closestMic);
            }
            return closeNearbyMics;
        }//end function

        public static StringBuilder buildTableHtml() {
            StringBuilder ewErgebnis = new StringBuilder("<table class=\"table\"><thead>\n");
            ewErgebnis.append("<tr><th colspan=2>Sound pressure map</th></tr>\n");
            ewErgebnis.append("</thead><tbody>\n");
            // A null or empty cachedValue gives a single "No graphics" row instead of the
            // settings.
            if (cachedValue == null || cachedValue.length() == 0) {
                ewErgebnis.append("<tr><td colspan=2>" + i18n.chooseStringByLocale("No graphics", "Keine Graphik") + "</td></tr>\n");
            } else {
                ewErgebnis.append("<tr><td>" + firstSetting.getLabel() + "</td><td>" + firstSetting.value + "</td></tr>\n");
                ewErgebnis.append("<tr><td>" + colorSchemeOption.getLabel() + "</td><td>" + colorSchemeOption.value + "</td></tr>\n");
            }
            ewErgebnis.append("</tbody>\n").append("</table>\n");
            return ewErgebnis;
        }

        private String buildTitle(double frequencyInTest) {
            int mCount = 0;
            for (String key : groupedMeasurements.keySet()) {
                mCount += groupedMeasurements.get(key).size();
            }
            // Shown only when there are more measurements than positions, i.e. some position had
            // several and the loudest was picked. For example, 3 positions with 2 measurements
            // each give "(Max of 6 Ms. @ 3  Mic. Pos.)".
            String mCountText = mCount > groupedMeasurements.size() ? "Max " + i18n.chooseStringByLocale("of ", "v. ") + mCount + " Ms. @ " : "";
            // Below 1000 Hz whole Hz. From 1000 Hz two decimals in kHz (1250 gives "1.25 kHz").
            // From 2000 Hz one decimal (2500 gives "2.5 kHz").
            return "SPL "
                    + (frequencyInTest < 1000 ? String.format(Locale.ENGLISH, "%.0f Hz", frequencyInTest)
                    : frequencyInTest < 2000 ? String.format(Locale.ENGLISH, "%.2f kHz", frequencyInTest / 1000.0)
                    : String.format(Locale.ENGLISH, "%.1f kHz", frequencyInTest / 1000.0))
                    + " (" + mCountText + groupedMeasurements.size() + "  Mic. Pos.)";
        }

    }//end fragment
}
