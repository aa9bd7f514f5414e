/*
 * Holds a fixed set of fragment, activity, microphone, room-configuration and widget references,
 * captured once at construction. On every click it passes all of them, plus the clicked view, to
 * one static method of the room-position fragment. The listener keeps no other state and does no
 * work of its own, so what a click does depends entirely on that method.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.hifiapps.RoomPositionFragment;

import dsp.RoomConfig;

/**
 * CalibrationClickListener
 *
 * Forwards clicks to RoomPositionFragment.toggleMicMode.
 *
 */
public final class CalibrationClickListener implements View.OnClickListener {
    public final RoomPositionFragment helper;
    public final Activity activity;
    public final RoomConfig.Microphone firstEvaluation;
    public final RoomConfig.Microphone secondEvaluation;
    public final RoomConfig measurementA;
    public final RoomConfig measurementB;
    public final Spinner spinner;
    public final TextView resultView;
    public CalibrationClickListener(RoomPositionFragment helper, Activity activity, RoomConfig.Microphone firstEvaluation, RoomConfig.Microphone secondEvaluation, RoomConfig measurementA, RoomConfig measurementB, Spinner spinner, TextView resultView) {
        this.helper = helper;
        this.activity = activity;
        this.firstEvaluation = firstEvaluation;
        this.secondEvaluation = secondEvaluation;
        this.measurementA = measurementA;
        this.measurementB = measurementB;
        this.spinner = spinner;
        this.resultView = resultView;
    }

    @Override
    public final void onClick(View v) {
        // The arguments go in constructor order with the clicked view last. The fields are final,
        // so every click reuses the objects captured at construction.
        RoomPositionFragment.toggleMicMode(helper, activity, firstEvaluation, secondEvaluation, measurementA, measurementB, spinner, resultView, v);
    }
}
