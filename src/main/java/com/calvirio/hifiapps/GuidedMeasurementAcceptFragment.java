/*
 * Shows a finished guided measurement in a frameless dialog and passes the user's accept or reject
 * choice to the hosting activity. newInstance hands in up to two curves, a title, a measurement
 * type and a shared DelayAnalysis. onCreateView wires the views and buttons, and onResume then
 * draws the curves and fills the two advice texts. For delay measurements onResume also draws the
 * second plot and fills the DelayAnalysis histograms from bass-range points, and
 * updateRecommendations turns each channel's trimmed delay range into advice in ms and metres.
 * Other measurement types get fixed advice texts from string resources.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.dialogs.ScreenOrientationHelper;
import com.androidplot.PlotPatch;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.android.material.textfield.TextInputEditText;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import dsp.Signal;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Dialog showing the plots and recommendations of a guided measurement;
 * the user accepts or rejects the measurement.
 */
public class GuidedMeasurementAcceptFragment extends DialogFragment
{
    private final static String TAG = GuidedMeasurementAcceptFragment.class.getSimpleName();
    String measurementType;
    /**
     * firstSeries feeds histogramL and secondSeries feeds histogramR; when firstSeries is null
     * nothing is drawn, even if secondSeries is set.
     */
    Measurement firstSeries, secondSeries;
    String title = null;
    TextView recommendation1View, recommendation2View;
    TextInputEditText memoInput;
    XYPlot freqPlot;
    XYPlot phasePlot;
    /**
     * Only the delay path of onResume resets, fills or reads this object, so for other measurement
     * types it is not touched at all.
     */
    DelayAnalysis delayAnalysis;

    /**
     * The hosting activity must implement this, because both buttons cast getActivity() to it; any
     * other host throws ClassCastException on click.
     */
    public interface DecisionListener
    {
        void onDecision(boolean accept);
    }

    /**
     * Used for non-delay measurement types; when a title is set, it is put on its own line above
     * the first text. Exceptions are logged with code 68710.
     */
    private void showDefaultAdvice(Activity activity)
    {
        String recommendation1, recommendation2;
        try
        {
            recommendation1 = getString(R.string.danke_diese_messergebnisse_k_nnen_verwendet_werden);
            recommendation2 = getString(R.string.wenn_sie_mit_der_materie_vertraut_sind);
            if(title != null)
                recommendation1View.setText(title + "\n" + recommendation1);
            else
                recommendation1View.setText(recommendation1);
            recommendation2View.setText(recommendation2);
        } catch (Exception e)
        {
            FileStorage.logError(getActivity(), TAG, "68710 ", e);
        }
    }


    /**
     * Turns the delay histograms into the two advice texts. It must run after the histograms are
     * filled, because calculateAll reads them. Exceptions are logged, leaving the views
     * unchanged.
     */
    private void updateRecommendations(Activity activity)
    {
        String recommendation1, recommendation2;
        try
        {
            // calculateAll sets problem and the four min/max fields read below; without it they
            // stay NaN, every comparison with them is false, and the texts would show NaN.
            delayAnalysis.calculateAll(activity);
            final int DIFF_LIMIT = 15;
            final int HORIZONTAL_LIMIT = 30;

            // Spread of the delay values should not differ too much between the channels
            //
            boolean problemR = (delayAnalysis.maxDelayR-delayAnalysis.minDelayR) > (delayAnalysis.maxDelayL-delayAnalysis.minDelayL) + DIFF_LIMIT;
            boolean problemL = (delayAnalysis.maxDelayL-delayAnalysis.minDelayL) > (delayAnalysis.maxDelayR-delayAnalysis.minDelayR) + DIFF_LIMIT;


            // calculateAll sets this when either channel has fewer than 10 valid samples; in that
            // case no ranges or distances are shown, only generic corrective actions.
            if(delayAnalysis.problem == DelayAnalysis.ProblemType.NOT_ENOUGH_BASS_PROBLEM)
            {
                recommendation1 =
                    DeviceDiagnostics.chooseStringByLocale(
                    "Not enough data for automatically generated advices. Please evaluate PLOTS according to documentation.",
                    "Nicht genügend Daten für automatisch generierte Verbesserungsvorschläge. Bitte PLOTS gemäß Dokumentation auswerten.");
                recommendation2 =
                    DeviceDiagnostics.chooseStringByLocale(
                    "Possible corrective actions: \n- Increase level (in bass range) \n- Change microphone position during measurement ",
                    "Mögliche Gegenmaßnahmen: \n- Pegel (im Bassbereich) erhöhen \n- Mikrofonposition bei Messung ändern ");

            } else
            {
                double meanDelayR, meanDelayL, meanDelay;
                // The mean is the midpoint of the trimmed range, not an average of samples: L from
                // -3 to 5 ms gives 1 ms, R from 0 to 4 ms gives 2 ms, and meanDelay is then 1.5
                // ms.
                meanDelayR = (delayAnalysis.maxDelayR + delayAnalysis.minDelayR)/2;
                meanDelayL = (delayAnalysis.maxDelayL + delayAnalysis.minDelayL)/2;
                meanDelay = (meanDelayR + meanDelayL)/2;

                recommendation1 = DeviceDiagnostics.chooseStringByLocale(
                    "Setting OK: Deviations below the auditory threshold",
                    "Einstellung OK: Abweichungen unter der Hörschwelle");
                String recommendationInconsistent = DeviceDiagnostics.chooseStringByLocale(
                    "Measurement result too inconsistent for a setting recommendation",
                    "Messergebnis zu uneinheitlich für eine Einstellungsempfehlung");
                String recommendationWarningWeak = DeviceDiagnostics.chooseStringByLocale(
                    "Warning: Both channels have very different values. Possible corrective actions: \n" +
                        "- Change microphone position during measurement \n" +
                        "- Change the position of the subwoofer \n" +
                        "- Provide listening room with acoustic damping for bass range.\n\n",
                    "Warnung: Beide Kanäle haben sehr unterschiedliche Werte. Mögliche Gegenmaßnahmen: \n" +
                        "- Mikrofonposition bei Messung ändern \n" +
                        "- Aufstellung des Subwoofers ändern \n" +
                        "- Hörraum mit Dämmung für Bassbereich versehen.\n\n");
                DeviceDiagnostics.chooseStringByLocale(
                    "Warning: Only channel R/L gave usable data.",
                    "Warnung: Nur Kanal R/L lieferte verwendbare Messwerte.");
                String fmtAdvice = DeviceDiagnostics.chooseStringByLocale(
                    " The distance setting for the SW should be changed in the amplifier by %+.1f m.",
                    " Die Distanz-Einstellung für den SW sollte im Verstärker um %+.1f m geändert werden.");
                DeviceDiagnostics.chooseStringByLocale(
                    " Alternatively, the distance setting for the remaining speakers can be changed by %+.1f m.  ",
                    " Alternativ kann die Distanz-Einstellung für die restlichen Lautsprecher um %+.1f m geändert werden.  ");

                // Delay range of each channel
                //
                String recommendation2WarningWeak;
                // The per-channel range text built by formatDelayRange is part of recommendation2
                // in every branch below.
                recommendation2WarningWeak = "L: Subwoofer " ;
                recommendation2WarningWeak += formatDelayRange(delayAnalysis.minDelayL, delayAnalysis.maxDelayL);
                recommendation2WarningWeak +="\n"+"R: Subwoofer ";
                recommendation2WarningWeak += formatDelayRange(delayAnalysis.minDelayR, delayAnalysis.maxDelayR);


                int subwooferEndHz = SetupPreferenceActivity.getSubwooferEndHz(getActivity());
                // limitL and limitR are only set to frequencies above subwooferEndHz, so
                // upperLimitHz differs from the setup value exactly when a channel had its
                // counting extended. Only then is the extra sentence added.
                int upperLimitHz = Math.max(subwooferEndHz, Math.max(delayAnalysis.limitL, delayAnalysis.limitR));
                String additional;
                if(subwooferEndHz == upperLimitHz)
                {
                    additional = "";
                }
                else
                {
                    additional = DeviceDiagnostics.chooseStringByLocale(
                        "The upper limit of the measured frequency range of " + subwooferEndHz +
                            " Hz (setup value)  was increased because not enough usable data was found in the given range.",
                        "Die obere Grenze des gemessenen Frequenzbereichs von " + subwooferEndHz +
                            " Hz (Setup-Wert) wurde erhöht, da im vorgegebenen Bereich nicht genug verwertbare Daten gefunden wurden.");
                }


                String details = DeviceDiagnostics.chooseStringByLocale(
                    "\nThe following data are included in this evaluation: Frequency up to " + upperLimitHz +
                        " Hz, Level not further than 25 dB below maximum level. Extreme values due to narrow resonance peaks were also excluded. " + additional + "\n\n" +
                        "Auditory threshold (below 100 Hz): ~ 10...20 ms (3.4...6.8 m) ",
                    "\nFolgende Werte sind in diese Auswertung eingegangen: Frequenz bis " + upperLimitHz +
                        " Hz, Pegel nicht weiter als 25 dB unter Maximal-Pegel. Extremwerte durch schmale Resonanzen-Peaks wurden ebenfalls nicht berücksichtigt. " + additional + "\n\n" +
                        "Hörschwelle (unter 100 Hz): ~ 10...20 ms (3,4...6,8 m)");

                String.format(fmtAdvice, SetupPreferenceActivity.speedOfSound * meanDelayL / 1000);
                String.format(fmtAdvice, SetupPreferenceActivity.speedOfSound * meanDelayR / 1000);
                // Converts ms to metres as speedOfSound * ms / 1000 and prints the result signed
                // with one decimal, e.g. "+0.5 m".
                String recommendationAdvice = String.format(fmtAdvice, SetupPreferenceActivity.speedOfSound * meanDelay / 1000);

                // HORIZONTAL_LIMIT is in ms and is checked against the combined mean, so a
                // meanDelay of -35 ms adds the unusually-high warning.
                String testResult1 = (Math.abs(meanDelay) > HORIZONTAL_LIMIT) ?
                    DeviceDiagnostics.chooseStringByLocale(
                        "The values are unusually high for a living space. They should only be used if the cause is clear. \n",
                        "Die Werte sind für einen Wohnraum ungewöhnlich groß. Sie sollten nur verwendet werden, wenn die Ursache klar ist. \n") :
                    "";
                if(problemL || problemR)
                    testResult1 += DeviceDiagnostics.chooseStringByLocale(
                        "The values for both channels are different good: " + (problemR ? "L " : "R ") + " is more accurate. See PLOTS for more.\n\n",
                        "Die Werte für beide Kanäle verschieden gut: " + (problemR ? "L " : "R ") + " ist genauer. Siehe PLOTS für mehr.\n\n");
                // Both spreads at 15 ms or more add the uncertain-values text; this text can
                // appear together with the unequal-channels text above.
                if((delayAnalysis.maxDelayL - delayAnalysis.minDelayL) >= DIFF_LIMIT && (delayAnalysis.maxDelayR - delayAnalysis.minDelayR) >= DIFF_LIMIT)
                    testResult1 += DeviceDiagnostics.chooseStringByLocale(
                        "The values for both channels are uncertain because they fluctuate more than " + DIFF_LIMIT +
                            " ms.\nPossible corrective actions: \n" +
                            "- Change transition parameter (XO) for subwoofer \n" +
                            "- Change microphone position during measurement \n" +
                            "- Change the position of the subwoofer \n" +
                            "- Provide listening room with acoustic damping for bass range.\n\n",
                        "Die Werte für beide Kanäle sind unsicher, da sie mehr als " + DIFF_LIMIT +
                            " ms schwanken.  \nMögliche Gegenmaßnahmen: \n" +
                            "- Übergangsparameter (XO) für Subwoofer ändern \n" +
                            "- Mikrofonposition bei Messung ändern \n" +
                            "- Aufstellung des Subwoofers ändern \n" +
                            "- Hörraum mit Dämmung für Bassbereich versehen.\n\n");
                testResult1 += DeviceDiagnostics.chooseStringByLocale(
                    "These suggestions serve as a first orientation. See PLOTS for more.",
                    "Diese Vorschläge dienen zur ersten Orientierung. Siehe PLOTS für mehr.");


                String recommendationDetails;
                // Branch order matters. A combined mean below 10 ms in magnitude keeps "Setting
                // OK" even when the channel means differ widely: meanL 12 and meanR -8 give 2 ms.
                // Means of 30 and 8 give 19 ms with a difference of 22, so the inconsistent text
                // is shown. Means of 14 and 10 give 12 ms with a difference of 4, so the distance
                // advice is shown.
                if(Math.abs(meanDelay) < 10)
                {
                    recommendationDetails = recommendation2WarningWeak + "\n" + details;
                } else if(Math.abs(meanDelayR - meanDelayL) > DIFF_LIMIT)
                {
                    recommendationDetails = recommendationWarningWeak + recommendation2WarningWeak + "\n";
                    recommendation1 = recommendationInconsistent;
                } else
                {
                    recommendationDetails = recommendation2WarningWeak + "\n" + details;
                    recommendation1 = recommendationAdvice;
                }
                // The second view gets the ranges and details first, then the test results
                // collected above.
                recommendation2 = recommendationDetails + "\n\n" + testResult1;
            }

            // Same title prefix as in showDefaultAdvice, so both paths lay out the first text the
            // same way.
            if(title != null)
                recommendation1View.setText(title + "\n" + recommendation1);
            else
                recommendation1View.setText(recommendation1);
            recommendation2View.setText(recommendation2);

        } catch (Exception e)
        {
            FileStorage.logError(getActivity(), TAG, "68711 ", e);
        }
    }

    /**
     * Child 0 of the ViewSwitcher; the fade animations set in onCreateView play on the switch.
     */
    private static void showPageOne(ViewSwitcher vs, View v)
    {
        vs.setDisplayedChild(0);
    }

    /**
     * Child 1 of the ViewSwitcher.
     */
    private static void showPageTwo(ViewSwitcher vs, View v)
    {
        vs.setDisplayedChild(1);
    }

    /**
     * Opens the phase short guide, in English or German by locale, as an HtmlDialogFragment added
     * over android.R.id.content. The back-stack entry lets the back key remove it again.
     */
    private void showHelp(View v)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        HtmlDialogFragment ft = HtmlDialogFragment.newInstance(null, DeviceDiagnostics.chooseIntByLocale(R.raw.htmlshortguidephase, R.raw.htmlshortguidephase_de), getActivity());
        FragmentTransaction tr = fm.beginTransaction();
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        tr.add(android.R.id.content, ft).addToBackStack(null).commit();
    }

    /**
     * Builds text such as "3 ms (+x m) later". A value above 0 is "later"; 0 and below are
     * "earlier". Locale.ENGLISH always gives '.' as decimal separator. The metre value is
     * speedOfSound * ms / 1000, signed.
     */
    private static String formatDelayRange(double minDelay, double maxDelay)
    {
        String zeichenSpaetNur = DeviceDiagnostics.chooseStringByLocale(" later ", " später ");
        String zeichenFruehNur = DeviceDiagnostics.chooseStringByLocale(" earlier ", " früher ");
        String fmt;

        // Comparing truncated ints treats 3.0 and 3.9 as one value; calculateAll only delivers
        // whole numbers, so for its results this is plain equality.
        if((int) minDelay == (int) maxDelay)
        {
            fmt = "%.0f ms (%+.1f m)";
            fmt += ((minDelay>0) ? zeichenSpaetNur : zeichenFruehNur);
            return String.format(Locale.ENGLISH, fmt, Math.abs(minDelay), SetupPreferenceActivity.speedOfSound * minDelay / 1000);
        } else  if(Math.signum(minDelay) == Math.signum(maxDelay))
        {
            // The ms part is printed unsigned and the metre part signed, so -7 to -2 ms reads
            // "7...2 ms (-a...-b m) earlier". Math.signum gives 0 for 0, so a range such as 0 to 5
            // ms does not land here but in the next branch.
            fmt = "%.0f...%.0f ms (%+.1f...%+.1f m)";
            fmt += (minDelay>0) ? zeichenSpaetNur : zeichenFruehNur;
            return String.format(Locale.ENGLISH, fmt, Math.abs(minDelay), Math.abs(maxDelay), SetupPreferenceActivity.speedOfSound * minDelay / 1000, SetupPreferenceActivity.speedOfSound * maxDelay / 1000);
        } else
        {
            // Each end gets its own word: -4 to 6 ms reads "4 ms (-x m) earlier ...6 ms (+y m)
            // later", and 0 to 5 ms reads "0 ms (+0.0 m) earlier ...5 ms (+y m) later".
            fmt="%.0f ms (%+.1f m)";
            fmt += ((minDelay>0) ? zeichenSpaetNur : zeichenFruehNur);
            fmt += "...%.0f ms (%+.1f m)";
            fmt += ((maxDelay>0) ? zeichenSpaetNur : zeichenFruehNur);
            return String.format(Locale.ENGLISH, fmt, Math.abs(minDelay), SetupPreferenceActivity.speedOfSound * minDelay / 1000, Math.abs(maxDelay), SetupPreferenceActivity.speedOfSound * maxDelay / 1000);
        }
    }

    /**
     * Stores the values in plain fields, which onCreateView and onResume read later. The
     * DelayAnalysis passed in is written in place by onResume and updateRecommendations.
     */
    public static GuidedMeasurementAcceptFragment newInstance(Measurement series1, Measurement series2, String title, String measurementType, DelayAnalysis delayAnalysis)
    {
        GuidedMeasurementAcceptFragment fragment = new GuidedMeasurementAcceptFragment();
        fragment.firstSeries = series1;
        fragment.secondSeries = series2;
        fragment.title = title;
        fragment.measurementType = measurementType;
        fragment.delayAnalysis = delayAnalysis;
        return fragment;
    }

    /**
     * Draws both plots and fills the advice texts each time the fragment resumes; it needs the
     * plots and text views found in onCreateView. An exception is logged with code 60611 and skips
     * the remaining steps.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // initialize frequency PLOT
        try
        {
            // Range bounds: entries 0 and 1 are the frequency plot's -90..0, and entries 2 and 3
            // are the phase plot's -100..100.
            Integer[] toy = new Integer[4];
            Integer fromx = 20, tox = 20000;
            toy[0] = -90;
            toy[1] = 0;
            toy[2] = -100;
            toy[3] = 100;

            XYPlot[] plotList = {freqPlot, phasePlot};
            // Shared domain setup: a fixed 20 Hz to 20 kHz axis on a log10 scale, with labels that
            // have no decimals.
            for(XYPlot plot : plotList)
            {
                plot.setUserDomainOrigin(fromx);
                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
                PlotPatch.setRangeStep125(plot, 20);
                plot.setDomainBoundaries(fromx, tox, BoundaryMode.FIXED);
                PlotPatch.setLog10Scale(plot.getGraph(), true);
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#####"));
            }
            freqPlot.setDomainLabel("Hz");
            freqPlot.setUserRangeOrigin(toy[0]);
            freqPlot.setRangeBoundaries(toy[0], toy[1], BoundaryMode.FIXED);
            freqPlot.getOuterLimits().set(fromx, tox, toy[0], toy[1]);
            // change the format of the labels so it looks nicer
            DecimalFormat formatK = new DecimalFormat("#0");
            freqPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(formatK);

            phasePlot.setUserRangeOrigin(toy[2]);
            phasePlot.setRangeBoundaries(toy[2], toy[3], BoundaryMode.FIXED);
            phasePlot.getOuterLimits().set(fromx, tox, toy[2], toy[3]);
            phasePlot.setRangeStepValue(11);

            // Title only for the frequency measurement types
            //
            if(measurementType == null || measurementType.equals(MainActivity.MEASUREMENT_TYPE_FREQUENCY) || measurementType.equals(MainActivity.MEASUREMENT_TYPE_LEVEL) || measurementType.equals(MainActivity.MEASUREMENT_TYPE_SPECTRUM))
                if(title != null && title.length() > 0)
                    freqPlot.setTitle(title);


            // The count is 0, 1 or 2 curves, and secondSeries is only used when firstSeries is
            // present.
            int nSeries = firstSeries == null ? 0 : secondSeries == null ? 1 : 2;
            Measurement[] magnitudeSeries = new Measurement[nSeries];
            if(firstSeries != null)
                magnitudeSeries[0] = firstSeries;
            if(secondSeries != null)
                magnitudeSeries[1] = secondSeries;
            // For each curve, this holds the running maximum y as it stood at the last point below
            // subwooferEndHz, and stays 0 if no point lies below. The delay branch keeps only
            // histogram points whose y is within 25 of it.
            double[] maxLowerFrequencyDelayL = new double[nSeries];
            int subwooferEndHz = SetupPreferenceActivity.getSubwooferEndHz(getActivity());
            // For each curve do...
            //
            for(int iCurve = 0; iCurve < nSeries; iCurve++)
            {
                int nGes = magnitudeSeries[iCurve].pointCount(getActivity(), 2);
                FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries(magnitudeSeries[iCurve].title(), nGes);
                double FkLAxMin64, FkLAxMax64, FkLAyMin64, FkLAyMax64;
                FkLAxMax64 = -9.9999E103;
                FkLAyMax64 = -9.9999E103;
                FkLAxMin64 = Double.MAX_VALUE;
                FkLAyMin64 = Double.MAX_VALUE;
                for(int ix = 0; ix < nGes; ix++)
                {
                    double x = magnitudeSeries[iCurve].xAt(ix, 2);
                    double y = magnitudeSeries[iCurve].yAt(ix, 2);
                    String.format(Locale.ENGLISH, "%.2f, %.2f\n", x, y);
                    FkLAxMin64 = Math.min(FkLAxMin64, x);
                    FkLAxMax64 = Math.max(FkLAxMax64, x);
                    FkLAyMin64 = Math.min(FkLAyMin64, y);
                    FkLAyMax64 = Math.max(FkLAyMax64, y);
                    if(x < subwooferEndHz)
                        maxLowerFrequencyDelayL[iCurve] = FkLAyMax64;

                    series1.setX(x, ix);
                    series1.setY(y, ix);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH);

                // Color.parseColor throws on text it cannot parse; the outer catch then logs it
                // and stops the rest of onResume.
                int lineColor = Color.parseColor(magnitudeSeries[iCurve].color);

                LineAndPointFormatter runningSeriesFormat = new LineAndPointFormatter(lineColor, null, null, null);

                LineAndPointFormatter temp64Format =
                    new LineAndPointFormatter(lineColor, null, null, null);

                // A non-zero dashLength draws the curve dashed, with dashes of dashLength pixels
                // and gaps of 5.
                if(magnitudeSeries[iCurve].dashLength != 0)
                {
                    runningSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                    runningSeriesFormat.getLinePaint().setPathEffect(new DashPathEffect(new float[]{magnitudeSeries[iCurve].dashLength, 5}, 0));
                }

                freqPlot.addSeries(series1, runningSeriesFormat);
            }
            freqPlot.redraw();


            // Non-delay types hide the phase plot and get the fixed advice texts; the histograms
            // and updateRecommendations are not used for them.
            if(measurementType == null || !measurementType.equals(MainActivity.MEASUREMENT_TYPE_DELAY))
            {
                phasePlot.setVisibility(View.GONE);
                showDefaultAdvice(getActivity());
            } else
            {
                // Clears the histograms before filling them, so a repeated resume does not count
                // the same points twice.
                delayAnalysis.reset();

                // Min and max over both curves only choose the label format of the phase plot.
                double FkLAyMin64, FkLAyMax64;
                FkLAyMin64 = Double.MAX_VALUE;
                FkLAyMax64 = Double.MIN_VALUE;
                for(int iCurve = 0; iCurve < nSeries; iCurve++)
                {
                    // convert into buffers for analysis
                    //
                    int nGesAll = magnitudeSeries[iCurve].countUpTo(getActivity(),2, 0);
                    // nGes8K ends as the count of leading points up to 2000 Hz, so frequencies
                    // 1500, 1900 and 2100 give 2. If the first point is already above 2000 Hz, the
                    // loop breaks at once and nGes8K keeps nGesAll.
                    int nGes8K = nGesAll;

                    for(int ix = 0; ix < nGesAll; ix++)
                        if(magnitudeSeries[iCurve].frequencyAt(ix,2) > 2000.0)
                            break; // use only frequencies up to 2 kHz
                        else
                            nGes8K = ix + 1;
                    FixedSizeEditableXYSeries series2 = new FixedSizeEditableXYSeries(magnitudeSeries[iCurve].title(), nGes8K);
                    Signal s = new Signal(nGes8K, getActivity());
                    StringBuilder sb = new StringBuilder();
                    int ix;
                    for(ix = 0; ix < nGes8K; ix++)
                    {
                        double fHz = magnitudeSeries[iCurve].frequencyAt(ix,2);
                        double delayL_ms = magnitudeSeries[iCurve].levelAt(getActivity(),ix,2);
                        double delayMeasured_ms = magnitudeSeries[iCurve].yAt(ix,2);

                        series2.setX(fHz, ix);
                        // A NaN value leaves a gap in the plot (null y) and a 0 sample, and it is
                        // neither written to the text file nor counted.
                        if(Double.isNaN(delayL_ms))
                        {
                            series2.setY(null, ix);
                            s.samples[ix] = 0;
                        } else
                        {
                            // Collects frequency;value lines for the text file written after the
                            // loop.
                            sb.append(String.format(Locale.ENGLISH, "%.2f;%.2f\n", fHz, delayL_ms));
                            FkLAyMin64 = Math.min(FkLAyMin64, delayL_ms);
                            FkLAyMax64 = Math.max(FkLAyMax64, delayL_ms);

                            series2.setY(delayL_ms, ix);
                            s.samples[ix] = delayL_ms;

                            // histogram of delay values, only levels within 25 dB below the maximum
                            //
                            if((iCurve == 0) && (fHz <= subwooferEndHz) && (delayMeasured_ms > (maxLowerFrequencyDelayL[iCurve] - 25)))
                            {
                                // Curve 0 fills histogramL and curve 1 fills histogramR. Only
                                // points up to subwooferEndHz count here, and only when their y
                                // from the first plot is within 25 of that curve's bass maximum.
                                delayAnalysis.countSample(delayAnalysis.histogramL, delayL_ms);
                            } else if((iCurve == 1) && (fHz <= subwooferEndHz) && (delayMeasured_ms > (maxLowerFrequencyDelayL[iCurve] - 25)))
                            {
                                delayAnalysis.countSample(delayAnalysis.histogramR, delayL_ms);
                            } else if((delayAnalysis.countValid(0) < 10) && (iCurve == 0) && (fHz > subwooferEndHz) && (delayMeasured_ms > (maxLowerFrequencyDelayL[iCurve] - 25)))
                            {
                                // While a channel has fewer than 10 samples in bins 1..98, points
                                // above subwooferEndHz are counted too, and the frequency reached
                                // is stored: curve 0 writes limitR and curve 1 writes limitL.
                                // Counting stops once 10 such samples exist.
                                delayAnalysis.limitR = (int) fHz;
                                delayAnalysis.countSample(delayAnalysis.histogramL, delayL_ms);
                            } else if((delayAnalysis.countValid(1) < 10) && (iCurve == 1) && (fHz > subwooferEndHz) && (delayMeasured_ms > (maxLowerFrequencyDelayL[iCurve] - 25)))
                            {
                                delayAnalysis.limitL = (int) fHz;
                                delayAnalysis.countSample(delayAnalysis.histogramR, delayL_ms);
                            }
                        }
                    }

                    String ams2 = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH).format(new Date());
                    // The file name is a dd.MM_HHmmss time stamp, then "phase_" and the curve
                    // index, so runs in different seconds write separate files.
                    FileStorage.writeTextFile(getActivity(), null, ams2 + "phase_" + iCurve, sb.toString());

                    int lineColor = Color.parseColor(magnitudeSeries[iCurve].color);

                    LineAndPointFormatter runningSeriesFormat = new LineAndPointFormatter(lineColor, null, null, null);

                    LineAndPointFormatter temp64Format =
                        new LineAndPointFormatter(lineColor, null, null, null);

                    if(magnitudeSeries[iCurve].dashLength != 0)
                    {
                        runningSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                        runningSeriesFormat.getLinePaint().setPathEffect(new DashPathEffect(new float[]{magnitudeSeries[iCurve].dashLength, 5}, 0));
                    }

                    phasePlot.addSeries(series2, runningSeriesFormat);


                }
                phasePlot.getLegend().setVisible(false);

                // change the format of the labels so it looks nicer
                String formatString = "####.#";
                // Labels switch to whole numbers once any value lies beyond ±1000.
                if(FkLAyMax64 > 1000 || FkLAyMin64 < -1000)
                    formatString = "#####";
                DecimalFormat formatK2 = new DecimalFormat(formatString);
                phasePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(formatK2);
                phasePlot.redraw();

                // Must come after the loop, because calculateAll reads the now complete
                // histograms.
                updateRecommendations(getActivity());
            }
        } catch(Exception e)
        {
            FileStorage.logError(getActivity(), TAG, "60611 ", e);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Frameless dialog style; the orientation helper gets the activity before any view exists.
        setStyle(STYLE_NO_FRAME, 0);
        ScreenOrientationHelper.setOrientationFromRotation(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_guided_measurement_accept_dialog, container, false);

        SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(getActivity());
        freqPlot = view.findViewById(R.id.XYPlotFreqFragmentGMAcceptDlg);
        phasePlot = view.findViewById(R.id.XYPlotPhaseFragmentGMAcceptDlg);

        recommendation1View = view.findViewById(R.id.textViewGMAcceptDlgRecommendation1);
        recommendation2View = view.findViewById(R.id.textViewGMAcceptDlgRecommendation2);
        memoInput = view.findViewById(R.id.editTextGMAcceptDlgMemo);
        // The memo field is hidden in the lt_delay test mode; the accept button still copies its
        // text, which is then whatever the field holds.
        memoInput.setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.lt_delay).contains(testConfig.testMode)? View.GONE: View.VISIBLE);

        Button accept1 = view.findViewById(R.id.buttonFragmentGMAcceptDlgOK);

        accept1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The memo is copied into each non-null curve before the listener runs, so the
                // listener already sees it.
                if(firstSeries != null) firstSeries.memo = memoInput.getText().toString();
                if(secondSeries != null) secondSeries.memo = memoInput.getText().toString();
                ((DecisionListener) getActivity()).onDecision(true);
                // Dismissed only after the listener returns; if the listener throws, the dialog
                // stays open.
                dismiss();
            }
        });

        Button reject = view.findViewById(R.id.buttonFragmentGMAcceptDlgCancel);

        reject.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((DecisionListener) getActivity()).onDecision(false);
                dismiss();
            }
        });
        final ViewSwitcher vs = view.findViewById(R.id.viewswitcherFragmentGMAcceptDlg);

        Button vsButton1 = view.findViewById(R.id.buttonFragmentGMAcceptDlgVS1);
        vsButton1.setOnClickListener(v -> showPageOne(vs, v));


        Button vsButton2 = view.findViewById(R.id.buttonFragmentGMAcceptDlgVS2);
        vsButton2.setOnClickListener(v -> showPageTwo(vs, v));


        Animation in = AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_out);
        vs.setInAnimation(in);
        vs.setOutAnimation(out);


        Button vsHelp = view.findViewById(R.id.buttonFragmentGMAcceptDlgHelp);
        // Buttons depend on the type: null, frequency, level and spectrum show reject and hide
        // help; delay hides reject and shows help. Any other type keeps the visibility from the
        // layout, and its help button gets no click handler.
        if(measurementType == null || measurementType.equals(MainActivity.MEASUREMENT_TYPE_FREQUENCY) || measurementType.equals(MainActivity.MEASUREMENT_TYPE_LEVEL) || measurementType.equals(MainActivity.MEASUREMENT_TYPE_SPECTRUM))
        {
            reject.setVisibility(View.VISIBLE);
            vsHelp.setVisibility(View.GONE);
        } else if(measurementType.equals(MainActivity.MEASUREMENT_TYPE_DELAY))
        {
            vsHelp.setOnClickListener(this::showHelp);
            reject.setVisibility(View.GONE);
            vsHelp.setVisibility(View.VISIBLE);
        }

        return view;
    }



    /**
     * Per-channel delay statistics for a delay measurement. The histograms hold 100 bins of 1 ms
     * each, for -50..49 ms. The min/max fields stay NaN until calculateAll runs.
     */
    public static class DelayAnalysis
    {

        /**
         * Frequencies in Hz reached when a channel's counting had to go above subwooferEndHz; 0
         * when it did not. reset leaves them unchanged.
         */
        int limitL, limitR = 0;
        ProblemType problem;

        public short[] histogramL = new short[100];
        public short[] histogramR = new short[100];

        double minDelayL = Double.NaN, minDelayR = Double.NaN;
        double maxDelayL = Double.NaN, maxDelayR = Double.NaN;

        /**
         * Adds one delay value to a histogram, so the caller decides the channel. Each bin holds
         * 1 ms: 12.7 ms goes to bin 62, -3.9 ms to bin 46. Values below -49 ms collect in bin 0,
         * and values of 49 ms or more in bin 99.
         */
        public void countSample(short[] histogram, double delayY)
        {
            // histogram of delay values, index = delay + 50, clamped to [0, 99]
            //
            int delayIndex = (int) Math.floor(delayY) + 50;
            delayIndex = (delayIndex < 0) ? 0 : delayIndex;
            delayIndex = (delayIndex > 99) ? 99 : delayIndex;
            histogram[delayIndex]++;
        }

        /**
         * Clears the min/max values and both histograms. limitL, limitR and problem keep their
         * values; problem is set again by calculateAll.
         */
        public void reset()
        {
            minDelayL = Double.NaN;
            minDelayR = Double.NaN;
            maxDelayL = Double.NaN;
            maxDelayR = Double.NaN;
            for(int i = 0; i < 100; i++)
            {
                histogramL[i] = 0;
                histogramR[i] = 0;
            }
        }

        /**
         * Sums bins 1 to 98 of histogramL for 0, and of histogramR for any other value. The clamp
         * bins 0 and 99 are left out, so values below -49 ms or from 49 ms up never count as
         * valid.
         */
        public int countValid(int i0L1R)
        {
            int ret = 0;
            for(int i = 1; i < 99; i++)
                ret += (i0L1R == 0) ? histogramL[i] : histogramR[i];
            return ret;
        }

        /**
         * NOT_ENOUGH_BASS_PROBLEM is chosen when either channel has fewer than 10 valid samples.
         */
        enum ProblemType
        {NO_PROBLEM, NOT_ENOUGH_BASS_PROBLEM}


        /**
         * Needs filled histograms. It sets problem, then for each channel cuts sparse outer bins
         * and stores the remaining range as whole ms (bin minus 50). A trace of every step is
         * written to a time-stamped text file.
         */
        public void calculateAll(Activity activity)
        {
            int nGes[] = new int[2];
            nGes[0] = countValid(0);
            nGes[1] = countValid(1);

            StringBuilder sbr = new StringBuilder("calculateAll() nGes[BASS_L]=" + nGes[0] + " nGes[BASS_R]=" + nGes[1] + "\n");

            // Both channels need 10 valid samples; the ranges below are still computed when they
            // do not.
            if(nGes[0] >= 10 && nGes[1] >= 10)
            {
                problem = ProblemType.NO_PROBLEM;
            } else
            {
                problem = ProblemType.NOT_ENOUGH_BASS_PROBLEM;
            }

            short[][] all = new short[][]
                {histogramL, histogramR};
            double[] subwooferMinDelay = new double[2];

            double[] subwooferMaxDelay = new double[2];
            for(int i0L1R = 0; i0L1R < 2; i0L1R++)
            {
                // search downwards for the last noise-free value
                int iMax = 98;
                // Walking down from bin 99, cnt sums the counts seen so far. The scan stops at the
                // first bin where more than 3 have accumulated or the bin alone holds 3 or more,
                // so up to 3 stray high values are ignored. With bins 60 and 61 holding 1 each and
                // bin 52 holding 4, cnt reaches 6 at bin 52, so iMax is 52, i.e. 2 ms.
                int cnt = 0;
                for(int ix = 99; ix > 0; ix--)
                {
                    cnt += all[i0L1R][ix];
                    sbr.append("last i0L1R=" + i0L1R + ": i=" + ix + "all[i0L1R][i]=" + all[i0L1R][ix] + " cnt=" + cnt + "\n");
                    if(cnt > 3 || all[i0L1R][ix] >= 3)
                    {
                        iMax = ix;
                        sbr.append("last i0L1R=" + i0L1R + ": i=" + ix + "BREAK\n");
                        break;
                    }
                }

                // search upwards for the first noise-free value, at most up to the last one
                int iMin = 1;
                // The upward scan uses the same rule from bin 0 and also stops at iMax, so min
                // never exceeds max. Bin 45 holding 1 and bin 48 holding 5 stop it at 48, i.e. -2
                // ms. An empty histogram leaves iMax at 98, and the upward scan then stops at 98
                // too, giving 48 ms for both ends.
                cnt = 0;
                for(int ix = 0; ix < 99; ix++)
                {
                    sbr.append("first i0L1R=" + i0L1R + ": i=" + ix + "all[i0L1R][i]=" + all[i0L1R][ix] + " cnt=" + cnt + "\n");
                    cnt += all[i0L1R][ix];
                    if(cnt > 3 || all[i0L1R][ix] >= 3 || ix == iMax)
                    {
                        iMin = ix;
                        sbr.append("last i0L1R=" + i0L1R + ": i=" + ix + "BREAK\n");
                        break;
                    }
                }
                // Undoes the +50 offset from countSample, giving the lower edge of each bin in
                // whole ms.
                subwooferMinDelay[i0L1R] = iMin - 50;
                subwooferMaxDelay[i0L1R] = iMax - 50;
            }
            minDelayL = subwooferMinDelay[0];
            minDelayR = subwooferMinDelay[1];
            maxDelayL = subwooferMaxDelay[0];
            maxDelayR = subwooferMaxDelay[1];
            sbr.append("subwooferMinDelayL_ms=" + minDelayL + " subwooferMinDelayR_ms=" + minDelayR + "\n");
            sbr.append("subwooferMaxDelayL_ms=" + maxDelayL + " subwooferMaxDelayR_ms=" + maxDelayR + "\n");
            String ams2 = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH).format(new Date());
            // The trace file name is a dd.MM_HHmmss time stamp followed by "calculate_".
            FileStorage.writeTextFile(activity, null, ams2 + "calculate_", sbr.toString());
        }
    }

}
