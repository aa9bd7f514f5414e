/*
 * Shows a dialog for editing a crossover frequency in Hz and two signed bass delays in ms, then
 * hands the edited values to a DelayCallback when Done is pressed. Each of the three seek bars
 * works as a spring-back joystick: moving it off center starts a DelayRamp thread that steps the
 * value stored in the bar's tag every 200 ms. Releasing the bar recenters it and stops the ramp.
 * The delay's sign is kept apart from its magnitude in toggle buttons, and the two are joined
 * again only in onDoneClicked.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.ui.ContentActivity;
import app.core.DeviceDiagnostics;
import app.core.IntValue;
import com.calvirio.lt_delay.R;

import java.util.Locale;

/**
 * Values arrive through newInstance; a fragment that the system re-creates through the empty
 * constructor has none of them and is dismissed in onResume.
 */
public class DelayDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Crossover frequency as received; the ramp keeps it within 30 to 150 Hz.
     */
    private int hzValue;
    /**
     * Signed delay in ms; a negative value checks toggleA and only its magnitude is edited.
     */
    private int bassAValue;
    private int bassBValue;
    private ToggleButton toggleA;
    private ToggleButton toggleB;
    Activity activity;
    DelayCallback callback;
    /**
     * The ramp started by the most recent touch; it is shared across all three bars, so only one
     * ramp runs at a time.
     */
    DelayRamp ramp;

    private DelayDialogFragment(Activity activity, DelayCallback callback, int hzValue, int bassAValue, int bassBValue) {
        this.hzValue=hzValue;

        this.bassAValue=bassAValue;
        this.bassBValue=bassBValue;
        this.activity = activity;
        this.callback = callback;

    }

    /**
     * Needed so the framework can re-create the fragment; such an instance has a null callback.
     */
    public DelayDialogFragment() {}

    public static DelayDialogFragment newInstance(ContentActivity activity,DelayCallback callback,int hzValue, int bassAValue, int bassBValue) {
        DelayDialogFragment self=new DelayDialogFragment(activity,callback,hzValue,bassAValue,bassBValue);
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root= inflater.inflate(R.layout.dialog_xo_delay, container,
                false);
        toggleA=root.findViewById(R.id.toggleButtonDlgXODelayA);
        toggleB=root.findViewById(R.id.toggleButtonDlgXODelayB);
        TextView hzLabel=root.findViewById(R.id.textViewDlgXODelayHz);
        TextView aLabel=root.findViewById(R.id.textViewDlgXODelayBassA);
        TextView bLabel=root.findViewById(R.id.textViewDlgXODelayBassB);
        hzLabel.setText(getString(R.string.xo_xxx_hz).replace("XXX",""+hzValue));
        aLabel.setText(getString(R.string.bass_xxx).replace("XXX",formatDelay(bassAValue)));
        bLabel.setText(getString(R.string.bass_xxx).replace("XXX",formatDelay(bassBValue)));
        // The sign is moved into the toggle here because the tag and label hold only the
        // magnitude.
        toggleA.setChecked(bassAValue < 0);
        toggleB.setChecked(bassBValue < 0);
        int[] ids=new int[]{
                R.id.seekBarDlgXODelayHz,
                R.id.seekBarDlgXODelayA,
                R.id.seekBarDlgXODelayB};
        View doneButton=root.findViewById(R.id.buttonDoneDlgXODelay);
        // Passes root and ids so the handler can read each bar's tag back.
        doneButton.setOnClickListener((v)-> onDoneClicked(root,ids,v));
        for(int i=0;i<3;i++) {
            SeekBar s = root.findViewById(ids[i]);
            // The tag holds the live value, for a delay without its sign, in the same order as ids
            // (0 Hz, 1 A, 2 B). The bar's own progress only acts as a joystick position around the
            // center of 50.
            s.setTag(new IntValue((i == 0) ? hzValue : Math.abs((i == 1) ? bassAValue : bassBValue)));
            s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    // Start a ramp thread unless one is already running for the current touch
                    if(ramp==null||!ramp.running) {
                        // Limits and label are chosen from the bar's id: Hz runs 30..150, while
                        // both delays run 0..100 ms and share the bass format string.
                        int min = (seekBar.getId() == R.id.seekBarDlgXODelayHz) ? 30 : 0;
                        TextView delayTextView = (seekBar.getId() == R.id.seekBarDlgXODelayHz) ? hzLabel :
                                (seekBar.getId() == R.id.seekBarDlgXODelayA) ? aLabel :
                                        (seekBar.getId() == R.id.seekBarDlgXODelayB) ? bLabel : null;
                        String format = (seekBar.getId() == R.id.seekBarDlgXODelayHz) ? getString(R.string.xo_xxx_hz) :
                                (seekBar.getId() == R.id.seekBarDlgXODelayA) ? getString(R.string.bass_xxx) :
                                        (seekBar.getId() == R.id.seekBarDlgXODelayB) ? getString(R.string.bass_xxx) : "ERR 28743";
                        int max = (seekBar.getId() == R.id.seekBarDlgXODelayHz) ? 150 : 100;
                        ramp = new DelayRamp(min, max, seekBar, delayTextView, format);
                        Thread delayThread = new Thread(ramp);
                        delayThread.start();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Setting progress to 50 before clearing running matters: the resulting
                // onProgressChanged still sees a running ramp and does not start a new one.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBar.setProgress(50);
                    if(ramp!=null)ramp.running=false;
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity();
        // Made anew by the system (the screen turned), it has no values and no callback.
        if (callback == null)
            dismiss();
    }

    /**
     * Only the magnitude is shown, with distance |speedOfSound × ms / 1000| in metres. For example,
     * -20 ms shows as "20 ms (…)" with speedOfSound × 0.02. Locale.ENGLISH keeps a dot as the decimal
     * separator.
     */
    private String formatDelay(int delayMs) {
        double dist= Math.abs(SetupPreferenceActivity.speedOfSound*delayMs/1000.0);
        return ""+ Math.abs(delayMs)+ " ms ("+ String.format(Locale.ENGLISH,"%.1f",dist)+" m)";
    }

    /**
     * Reads the three tagged values in ids order and reapplies each sign from its toggle; for
     * example a tag of 20 with toggleA checked gives delayA = -20. Without a callback it only
     * dismisses.
     */
    private void onDoneClicked(View root,int[]ids,View v) {
        if (callback != null) {
            IntValue hzEntry = (IntValue) root.findViewById(ids[0]).getTag();
            IntValue aEntry = (IntValue) root.findViewById(ids[1]).getTag();
            IntValue bEntry = (IntValue) root.findViewById(ids[2]).getTag();
            int delayA = toggleA.isChecked() ? -Math.abs(aEntry.value) : Math.abs(aEntry.value);
            int delayB = toggleB.isChecked() ? -Math.abs(bEntry.value) : Math.abs(bEntry.value);
            callback.onDelaysChanged(hzEntry.value, delayA, delayB);
        }
        dismiss();
    }

    // Keeps changing the seek bar's tagged value while the bar is held away from its center
    class DelayRamp implements Runnable {
        int minValue;
        int maxValue;
        SeekBar s;
        TextView delayTextView;
        String format;
        /**
         * Volatile so the UI thread's write in onStopTrackingTouch is seen by the loop.
         */
        volatile boolean running;

        DelayRamp(int min, int max, SeekBar s, TextView delayTextView,String format){
            this.s=s; this.delayTextView=delayTextView; this.minValue =min; this.maxValue =max;
            running=true;
            this.format=format;
        }

        @Override
        public void run() {
            while(running) {
                int changeBy = 0;
                if (s.getProgress() > 80) {
                    changeBy = +5;
                } else if (s.getProgress() > 50) {
                    changeBy = +1;
                } else if (s.getProgress() < 20) {
                    changeBy = -5;
                } else if (s.getProgress() < 50) {
                    changeBy = -1;
                }
                if (changeBy!=0) {
                    ((IntValue) s.getTag()).value += changeBy;
                    if (((IntValue) s.getTag()).value > maxValue)
                        ((IntValue) s.getTag()).value = maxValue;
                    else if (((IntValue) s.getTag()).value < minValue)
                        ((IntValue) s.getTag()).value = minValue;
                    // Views may only be touched on the UI thread, so the label update is posted
                    // there; it reads the tag again when it runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int value = ((IntValue) s.getTag()).value;
                            // The Hz label shows the bare number, while the delay labels go
                            // through formatDelay.
                            String s1 = format.replace("XXX", s.getId() == R.id.seekBarDlgXODelayHz ? "" + value : formatDelay(value));
                            delayTextView.setText(s1);
                        }
                    });
                }
                // Sets the pace of the ramp, about five steps per second.
                DeviceDiagnostics.sleepQuietly(200);
            }
        }
    }



    /**
     * Receives the crossover in Hz and the two delays with their signs already applied.
     */
    interface DelayCallback {
        void onDelaysChanged(int xoHz, int delayA, int delayB);
    }

}
