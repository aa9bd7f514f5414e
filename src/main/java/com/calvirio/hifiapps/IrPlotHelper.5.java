package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.NumericSetting;
import app.core.SpinnerItem;
import app.core.TextSetting;
import app.dialogs.DialogHelper;
import events.SpectrumEvents;
import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.lt_delay.R;
import dsp.Measurement;
import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class IrPlotHelper
{
    private static final String logTag;
    
    @SuppressWarnings("unused")
    static class PlotException extends Exception {
    }
    
    
    
    private static double lowerBound;
    private static double upperBound;
    private static double rangeMax;

    private static double cachedOffset;
    private static double cachedMaxY2;
    

    
    
    
    /**
     * Dialog for the sound pressure plot of the selected measurements. An overlay holds the
     * colour, range, FFT and wavelet controls.
     */
    public static class SoundPressureFragment extends DialogFragment implements SpectrumEvents.ProgressListener {

        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();

        ArrayList<SpinnerItem<Object>> colorRangeStartOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStepOptions  = new ArrayList<>();
        
        private Vector<Measurement> measurements;
        Spinner   colorRangeStartSpinner, colorRangeStepsSpinner;
        TextView  labelTwo;
        TextView  toDbText;
        TextView labelFour;
        ProgressBar progressBar;
        TextView colorLegendText;
        ToggleButton fftToggle;
        Spinner   octaveSpinner;
        
        XYPlot    plot;
        ResponseActivity activity;

        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();
        Spinner curveSpinner;
        Spinner colorScmSpinner;

        TextView fftDetailsText;
        LinearLayout overlayLayout;
        private boolean dirty;

        static final TextSetting colorSchemeSetting;
        static final NumericSetting colorRangeStepsSetting;
        static final NumericSetting waveletOctSetting;


        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_response_sp, container, false);
            if(activity==null)
                activity = (ResponseActivity) n();
            // While this is true, every spinner listener below returns before touching a setting
            // or redrawing. That covers the selections made during setup and the first
            // onItemSelected that Android delivers once a spinner is laid out.
            dirty=true;

            measurements = activity.getSelectedMeasurements();
            // With no selected measurement there is nothing to plot. The toast is shown and the
            // bare inflated view is returned, with none of the widgets below wired up.
            if(measurements.size()==0) {
                DialogHelper.showLongToast(activity.getString(R.string.please_select_at_least_1_m), activity);
                W1();
                return rootView;
            }
            
            if(activity==null)
                activity = (ResponseActivity) n();
            
            // The demo overlay is visible only when this check fails. It is hidden for unlocked
            // use.
            final boolean paidUserOrFirstFive = ApplicationHifiApps.appState.licensing.isUnlocked(activity, true, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, "ra_meter.sp_wf");
            rootView.findViewById(R.id.linearLayoutSPOverlayDemoModus).setVisibility(
                    paidUserOrFirstFive ?View.GONE:View.VISIBLE);
            
            bindBillingButton(activity, (Button) rootView.findViewById(R.id.buttonSPOverlayShop));

            plot = rootView.findViewById(R.id.XYPlotSp);
            // Drawing on the main thread means a redraw runs in the calling UI code instead of on
            // a separate render thread.
            plot.setRenderMode(Plot.RenderMode.USE_MAIN_THREAD);
            PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);

            // These lists are fields, so they are cleared before refilling. Otherwise a second
            // onCreateView on the same fragment would duplicate every entry.
            colorSchemeItems.clear();
            for (HeatMapFormatter.COLOR_SCHEME colorScheme : HeatMapFormatter.COLOR_SCHEME.values()) {
                colorSchemeItems.add(new SpinnerItem<>(colorScheme.label, colorScheme.index));
            }

            styleGraph(plot);
            
            // setup the CURVE SELECTION spinner
            curveSpinner = rootView.findViewById(R.id.spinnerSPselectM);
            measurementItems.clear();
            for (int i = 0; i < measurements.size(); i++) {
                final SpinnerItem<Measurement> t =
                        new SpinnerItem<>( measurements.get(i).getTitle() +" "+measurements.get(i).getSummary(false)+"/"+measurements.get(i).getTitle(), i);
                t.measurement = measurements.get(i);
                measurementItems.add(t);
            }
            
            ArrayAdapter dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, measurementItems);
            curveSpinner.setAdapter(dataAdapter);
            curveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;

                    Measurement curveM = measurementItems.get(edit).measurement;
                    redrawPlot("selectM");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Snackbar.make(rootView, "Nothig selected", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).P();
                }
            });

            ((Button) rootView.findViewById(R.id.buttonDoneSp)).setOnClickListener(this::onDoneClicked);

            ((Button) rootView.findViewById(R.id.buttonSpSet)).setOnClickListener(btn -> showOverlay(rootView, btn));
            ((Button) rootView.findViewById( R.id.buttonSpReset)).setOnClickListener(this::onSpResetClick);

            fftDetailsText = rootView.findViewById( R.id.textViewSPOverlayFFTDetails);
            rootView.findViewById(R.id.buttonSPOverlayChangeFFT).setOnClickListener(this::openSetFftDialog);
        
            overlayLayout = rootView.findViewById(R.id.linearLayoutSPOverlayWaveletOct);
            fftToggle = rootView.findViewById(R.id.toggleButtonSPOverlayFftWavelet);
            fftToggle.setOnClickListener(this::onFftWaveletToggle);
            octaveSpinner = rootView.findViewById(R.id.spinnerSPOverlayWaveletOct);
            final ArrayAdapter<SpinnerItem<Object>> octAdapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, buildOctaveBands());

            octaveSpinner.setAdapter(octAdapter);
            octaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    // The octave list is rebuilt here instead of read from octAdapter.
                    // buildOctaveBands() must therefore return the same order on every call, or
                    // the index picks the wrong band.
                    final SpinnerItem<Object> item = IrPlotHelper.buildOctaveBands().get(edit);
                    waveletOctSetting.value = item.value;
                
                    redrawPlot("WaveletOct");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                
                }
            });

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSPOverlay);
            labelFour = (TextView) rootView.findViewById( R.id.textViewSPOverlayProgress);
            
            labelTwo = rootView.findViewById( R.id.textViewSPOverlayLayout);
            
            colorRangeStartSpinner = rootView.findViewById(R.id.spinnerSPOverlayColorRangeStart);
            colorRangeStartOptions.clear();
            // The entries run 10, 9, ..., -30 dB, which is 41 items with the dB value as code.
            // Position and code differ; for example, position 10 holds 0 dB.
            for (int i = 10; i >= -30; i--) {
                colorRangeStartOptions.add(new SpinnerItem<>(i + " dB", i));
            }
            ArrayAdapter<SpinnerItem<Object>> colorRangeStartAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorRangeStartOptions);
            colorRangeStartSpinner.setAdapter(colorRangeStartAdapter);
            colorRangeStartAdapter.setNotifyOnChange(true);
            
            DialogHelper.selectSpinnerByCode(colorRangeStartSpinner, 0);
            colorRangeStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    updateRangeText();
                
                    redrawPlot("RangeStart");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });


            // setup the COLOR RANGE spinner
            colorRangeStepOptions.clear();
            // The entries are 1 to 20 dB steps, and each code equals its step size. Code 10 is "
            // in 10 dB steps".
            for (int i = 1; i <= 20;  i++) {
                colorRangeStepOptions.add(new SpinnerItem<>(" in "+i+" dB steps",i));
            }
        
            colorRangeStepsSpinner = rootView.findViewById(R.id.spinnerSPOverlayColorRangeSteps);
            final ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorRangeStepOptions);
            colorRangeStepsSpinner.setAdapter(adapter);
            DialogHelper.selectSpinnerByCode(colorRangeStepsSpinner, 10);
            colorRangeStepsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
                
                    // The setting is written before the range text and plot are refreshed, so both
                    // calls below run after the new step size is stored.
                    colorRangeStepsSetting.value = colorRangeStepOptions.get(edit).value;
                
                    updateRangeText();
                
                    redrawPlot("RangeSteps");
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        
            toDbText=rootView.findViewById( R.id.textViewSPOverlayToDB);
        
        
            

            // setup the COLOR SCHEME spinner
            colorScmSpinner = (Spinner) rootView.findViewById(R.id.spinnerSPOverlayColorScm);
        
            ArrayAdapter<SpinnerItem<Object>> adapter4 =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, colorSchemeItems);
            colorScmSpinner.setAdapter(adapter4);
            colorScmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View arg1, int edit, long arg3) {
                    if(dirty) return;
    
                    // The scheme's label is stored, not its index, even though the items carry the
                    // index as their value.
                    colorSchemeSetting.value = colorSchemeItems.get(edit).label;
                    redrawPlot("ColorScm");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
            bindMeasurementsButton(((Button) rootView.findViewById(R.id.buttonSPOverlayExplain)),activity, "SP");
            rootView.findViewById(R.id.buttonSPOverlayResetToDefault).setOnClickListener(this::onSetClick);
            rootView.findViewById(R.id.buttonSPOverlayClose).setOnClickListener( btn -> hideOverlay(rootView, btn));
            return rootView;

        }
        /**
         * Refreshes the summary first and then redraws, so the redraw follows the updated summary.
         */
        public class CloseListener implements DialogHelper.SimpleCallback {
    
            @Override
            public void onAction() {
                updateSummary();
                SoundPressureFragment.this.redrawPlot("SPCloseListener");
            }
        }
        
    }
    
    
    /**
     * Dialog for the waterfall plot. Its overlay edits the static settings below and redraws after
     * each change.
     */
    public static class WaterfallFragment extends DialogFragment implements SpectrumEvents.ProgressListener {
        
        Spinner smoothingSpinner;
        Spinner colorSchemeSpinner;
        XYPlot plot;
        private Vector<Measurement> measurements;
        
        
        private long startTime;
        ResponseActivity activity;
        DialogHelper.SimpleCallback doneCallback;
        ArrayList<SpinnerItem<Object>> fftOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementOptions;
        boolean ignoreSelection;
        ToggleButton fftToggle;
        TextView fftDetailsText;
        Spinner waveletLayout;
        TextView hintText;
        
        String[] colorScheme;
        

        public WaterfallFragment() {
            DeviceDiagnostics.chooseStringByLocale("BAND WIDTH","BANDBREITE");
            DeviceDiagnostics.chooseStringByLocale("TOTAL TIME","GESAMT ZEIT");
            measurementOptions = new ArrayList<>();
        }

        
        
        /**
         * Only hides the overlay and logs the click. No setting or plot changes here.
         */
        private void closeOverlay(View rootView, View btn) {
            final View overlay = rootView.findViewById(R.id.linearLayoutOverlayWF);
            overlay.setVisibility(View.GONE);
            ClickLogger.log(activity, null, "buttonWFOverlayClose");
        }
        
        
        /**
         * Opens the FFT dialog in SET_FFT_FOR_WF mode. FftDetailsUpdater is passed in so the
         * details text and plot are refreshed when it reports back.
         */
        private void onChangeFftClick(View btn) {
            final FragmentManager f = activity.F();
            final IrPlotFragment dialog = IrPlotFragment.newInstance(activity, IrPlotFragment.FftMode.SET_FFT_FOR_WF, new FftDetailsUpdater());
        
            final FragmentTransaction transaction = f.m();
            transaction.t(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.b(android.R.id.content, dialog).h();
        }
    
            // _____ class FftDetailsUpdater _____
            public class  FftDetailsUpdater implements DialogHelper.SimpleCallback {
                /**
                 * The details text is updated before the redraw, so both reflect the setting just
                 * chosen.
                 */
                @Override public void onAction() {
                    updateFftDetails(activity, fftDetailsText);
            
                    refreshPlot();
                }
            }

        
        /**
         * Checked means "fft" and unchecked means "wavelet". The wavelet layout is visible only in
         * wavelet mode.
         */
        private void onWaveletToggleClick(View btn) {
            waveletOrFftSetting.value = fftToggle.isChecked() ?"fft": "wavelet";
            waveletLayout.setVisibility("wavelet".equals(waveletOrFftSetting.value)?View.VISIBLE:View.GONE);
        
            updateFftDetails(activity, fftDetailsText);
    
            hintText.setText(R.string.wf_hint_fft_wavelet);
            
            refreshPlot();
        }

        private void changeDistance(Button plus, View rootView, View btn) {
            // The plus button lowers the distance by 1 dB. Any other button passed in raises it by
            // 1 dB.
            final int delta  = btn==plus? -1 : 1;
            final NumericSetting d = distDbSetting;
            // The value is clamped to 0..25 dB, which is tighter than the setting's declared
            // range. For example, 25 + 1 stays 25 and 0 - 1 stays 0.
            d.value = Math.min(Math.max(0, d.value + delta), 25);
            ((TextView) rootView.findViewById(R.id.textViewWFOverlayDist)).setText(d.value + " dB");
            hintText.setText(R.string.wf_hint_dist);
            
            refreshPlot();
        }


        
        MaterialButtonToggleGroup fftTimeGroup;
        MaterialButtonToggleGroup slicesGroup;
        MaterialButtonToggleGroup frGroup;
        MaterialButtonToggleGroup smoothingGroup;

        /**
         * These settings are static, so every WaterfallFragment shares one value for each. Each
         * value is kept while the class stays loaded, across fragment re-creation. The first
         * argument is the key, followed by the English and the German label.
         */
        static final TextSetting              waveletOrFftSetting      = new TextSetting("wfPlotWaveletOrFFT"          ,"Mode"                                     ,"Arbeitsweise"                ,"wavelet","wavelet");

        static final NumericSetting           distDbSetting            =new NumericSetting( "wfPlotLayoutDistDB"         ,"Vertical distance between slices [dB]"    ,"Vertikaler Abstand der Zeitscheiben [dB]",0,50,2,2);

        static final NumericSetting           slicesSetting            =new NumericSetting( "wfPlotSlices"               ,"Number of slices"                         ,"Zahl der Zeitscheiben"                    ,1,100,20,20);
        static final NumericSetting           waveletMsSetting         =new NumericSetting( "wfPlotWAVELETms"            ,"Wavelet ms"                               ,"Wavelet ms"                               ,5,100,20,30);
        static final NumericSetting           waveletsPerOctSetting    =new NumericSetting( "wfPlotWaveletsPerOct"       ,"Wavelets per Oct"                         ,"Wavelets per Oct"                         ,1,10,1,1);

       
        static final NumericSetting           topFallSetting           =new NumericSetting("wfPlotFFTWndwTopAndFALLms"   ,"Top+Fall [ms]"                            ,"Top+Fall [ms]"                            ,2,500,100,50);
        static final NumericSetting           riseSetting              =new NumericSetting("wfPlotFFTWndwRISEms"         ,"Rise time [ms]"                           ,"Rise Time [ms]"                           ,0,100,100,20);

        /**
         * The upper bound is Integer.MAX_VALUE, so smoothing has no practical ceiling here.
         */
        static final NumericSetting           smoothingSetting         =new NumericSetting("wfPlotFrSmoothing"           ,"Smoothing"                                ,"Gl\u00e4ttung"                                ,0,Integer.MAX_VALUE,2,2);
        static final NumericSetting           startSetting             =new NumericSetting("wfPlotFirstWindowATms"       ,"Start [ms]"                               ,"Start [ms]"                               ,-10,1000,   0,  0);
        static final NumericSetting           endSetting               =new NumericSetting("wfPlotLastWindowATms"        ,"End [ms]"                                 ,"Ende [ms]",10, 2000, 400,200);
        static final NumericSetting           catmullRomSetting        =new NumericSetting("wfPlotCatmullRomSmoothing"    ,"Catmull Rom smoothing"                    ,"Catmull Rom Gl\u00e4ttung"                    ,0,10,3,3);
        /**
         * Both the upper bound and the defaults are Integer.MAX_VALUE. A missing or non-numeric
         * toggle tag falls back to that default.
         */
        static final NumericSetting           maxFreqSetting           =new NumericSetting("wfPlotHighestFreq"            ,"Max. freq. [Hz]"                          ,"Max. Freq. [Hz]",100,Integer.MAX_VALUE , Integer.MAX_VALUE,  Integer.MAX_VALUE);

        /**
         * Both reduction factors are limited to 1..4 and default to 1.
         */
        static final NumericSetting           slicesReductionSetting   =new NumericSetting("wfPlotSlicesReductionFactor"  ,"Less slices"                             ,"Weniger Slices"                           ,1,4,1,1);
        static final NumericSetting           fftTimeReductionSetting  =new NumericSetting("wfPlotFFTTimeReductionFactor" ,"FFT Reduction"                            ,"FFT Reduction"                            ,1,4,1,1);

        private static int counter =0;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Selections are ignored while ignoreSelection is set, so checks made by code do not
         * overwrite settings. Each group's checked tag is parsed as an integer, falling back to
         * that setting's default.
         */
        private void applyToggleSelection(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
            if(ignoreSelection) return;
            getCheckedTag(group);
            if(group==smoothingGroup) {
                catmullRomSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(smoothingGroup), catmullRomSetting.defaultValue);
                hintText.setText(R.string.wf_hint_smoothing);
            } else if(group==frGroup) {
                maxFreqSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(frGroup), maxFreqSetting.defaultValue);
                hintText.setText(R.string.wf_hint_fr);
            } else if(group==slicesGroup) {
                slicesReductionSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(slicesGroup), slicesReductionSetting.defaultValue);
                hintText.setText(R.string.wf_hint_slices);
            } else if(group==fftTimeGroup) {
                fftTimeReductionSetting.value = DeviceDiagnostics.parseIntOrDefault(getCheckedTag(fftTimeGroup), fftTimeReductionSetting.defaultValue);
                hintText.setText(R.string.wf_hint_fft_time_reduction);
            }
        }

        

        /**
         * The defaults are applied first and the widgets reloaded afterwards, so the controls show
         * the values just set.
         */
        private void onResetDefaultClick(View rootView) {
            applyPlotSettings(ApplicationHifiApps.appState.defaultSettings, true);
            reloadSettings();
        }



        
        /**
         * The last UI action is recorded before anything else, so a crash in the steps below is
         * attributed to this button.
         */
        private void onDoneClick(View convertView) {
            
            
            FileStorage.setCrashlyticsSetting(n(), true, logTag, FileStorage.CrashlyticsKey.last_UI_action, ".buttonDoneWF.onClick");
            
            // The image is captured before W1() and the callback run, so doneCallback can read
            // imageBase64.
            imageBase64 = plot.getAsImgBASE64(activity);
            W1();
    
            if( doneCallback!=null)  doneCallback.onAction();
            
        
        }
        
        
        /**
         * This field is static: it holds the latest snapshot independent of any fragment instance,
         * and the next Done replaces it.
         */
        static String imageBase64;
        
        
        /**
         * Only the sum of the four bounds is compared before and after the refresh. A change where
         * one bound rises exactly as much as another falls therefore also counts as unchanged and
         * shows the hint.
         */
        private void onResetClick(View convertView) {
            FileStorage.setCrashlyticsSetting(n(), true, logTag, FileStorage.CrashlyticsKey.last_UI_action, ".buttonWfReset.onClick");
            double sum = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                         + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            refreshPlot();
    
            // bounds unchanged after the refresh: the user has not zoomed yet
            if(sum == plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                      + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue()) {
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("2-finger-tap gestures to zoom in, this button to undo",
                         "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen" ), activity);
            }
    
        }
    
            class  PlotCompletionListener implements PlotListener {
                @Override
                public void onBeforeDraw( Plot source,  Canvas canvas) {
                
                }

                @Override
                public void onAfterDraw( Plot source,  Canvas canvas) {
                    // onAfterDraw is not assumed to run on the UI thread. The view updates are
                    // posted there via runOnUiThread.
                    activity.runOnUiThread(PlotCompletionListener.this::showFinishTime);
                    
                }

                /**
                 * Any earlier " finished at " suffix is cut off first, so repeated draws replace
                 * the time instead of appending another one. The marker comes from the same locale
                 * choice both times, so the cut finds it.
                 */
                private void showFinishTime() {
                    progressBar.setProgress(100);
                    final String s = DeviceDiagnostics.chooseStringByLocale(" finished at ", " abgeschlossen bei ");
                    String st = progressText.getText().toString();
                    if (st.indexOf(s) >=0)
                        st = st.substring(0,st.indexOf(s));
                    // Elapsed time uses integer division in whole seconds since startTime, so 2500
                    // ms shows as "2 s.". uptimeMillis does not advance during deep sleep.
                    progressText.setText(st+s	+ ( SystemClock.uptimeMillis() - startTime )/1000 + " s. "
                                                + DeviceDiagnostics.describeMemory(activity));
                }
            }


    }



    

}
