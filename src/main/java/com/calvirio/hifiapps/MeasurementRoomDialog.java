/*
 * Shows a dialog in which the user steps the room's current position left, right, up or down, or
 * rotates it, and each press is redrawn on a plot; the change is then kept or reverted.
 * newInstance records the starting x, y and rotation, and the Measurement and Activity that every
 * later step uses. onCreateView draws the room, adds a bubble series for the position and wires
 * both click listeners. RoomMoveListener edits the position through moveBy, reading the step size
 * from the toggle. DialogButtonListener either saves through the Measurement or writes the
 * starting values back, and closes the dialog in both cases.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.androidplot.PlotPatch;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;

import dsp.Measurement;
import dsp.RoomConfig;

public class MeasurementRoomDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Read on every move click to pick the step size; it is assigned in onCreateView, so move
     * clicks depend on the view having been created first.
     */
    ToggleButton stepToggle;

    /**
     * Set only in newInstance, like activity; the empty constructor leaves both null, so the
     * dialog has to be built through newInstance.
     */
    Measurement controller;

    Activity activity;

    int originalXMm;
    int originalYMm;
    int originalAlpha;

    public MeasurementRoomDialog() {
        // Required empty public constructor
    }

    /**
     * param1 and param2 go into the arguments bundle, while controller and activity are stored in
     * plain fields and are not part of that bundle.
     */
    public static MeasurementRoomDialog newInstance(String param1, String param2, Measurement controller, Activity activity) {
        MeasurementRoomDialog fragment = new MeasurementRoomDialog();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        fragment.controller = controller;
        // Cancel writes these starting x, y and rotation back, so they are read before any button
        // can move the position.
        fragment.originalXMm = controller.roomConfig.getCurrentPosition(activity).xMm;
        fragment.originalYMm = controller.roomConfig.getCurrentPosition(activity).yMm;
        fragment.originalAlpha = controller.roomConfig.getCurrentPosition(activity).alpha;
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private OnMeasurementRoomDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, which declares no methods; attaching to
        // any other host fails with a RuntimeException.
        if (context instanceof OnMeasurementRoomDialogListener) {
            listener = (OnMeasurementRoomDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMeasurementRoomDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * One instance serves all six move buttons and tells them apart by view id; each click changes
     * the position first and redraws the plot afterwards, so the plot shows the new values.
     */
    class RoomMoveListener implements View.OnClickListener {
        RoomConfig model;
        XYPlot plot;
        BubbleSeries series;
        int seriesIndex;

        RoomMoveListener(RoomConfig model, XYPlot plot, BubbleSeries series, int seriesIndex) {
            this.model = model;
            this.plot = plot;
            this.series = series;
            this.seriesIndex = seriesIndex;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            int delta;
            // Checked gives a step of 100 and unchecked gives 10, added to or subtracted from x or
            // y.
            if (stepToggle.isChecked()) {
                delta = 100;
            } else {
                delta = 10;
            }
            if (id == R.id.imageButtonDRoomLeft) {
                model.getCurrentPosition(activity).moveBy(-delta, 0,0, 0, series, seriesIndex );
            } else if (id == R.id.imageButtonDRoomRight) {
                model.getCurrentPosition(activity).moveBy(delta, 0,0, 0, series, seriesIndex );
            } else if (id == R.id.imageButtonDRoomUp) {
                // Up adds to y and the down button subtracts from it; the third moveBy argument
                // stays zero for every button.
                model.getCurrentPosition(activity).moveBy(0, delta,0, 0, series, seriesIndex );
            } else if (id == R.id.imageButtonRoomDetailDown) {
                model.getCurrentPosition(activity).moveBy(0, -delta,0, 0, series, seriesIndex );
            } else if (id == R.id.imageButtonDRoomRotateL) {
                // Rotation uses a tenth of the step, so 100 gives 10 and 10 gives 1; both steps
                // divide evenly, so integer division loses nothing.
                model.getCurrentPosition(activity).moveBy(0, 0,0, -delta/10, series, seriesIndex );
            } else if (id == R.id.imageButtonDRoomRotateR) {
                model.getCurrentPosition(activity).moveBy(0, 0,0, delta/10, series, seriesIndex );
            }

            // A button id that matches none of the branches still leads to a redraw, with the
            // position unchanged.
            model.refreshPlot(plot);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_measurement_room_dialog, container, false);

        ImageButton buttonLeft = (ImageButton) v.findViewById(R.id.imageButtonDRoomLeft);
        ImageButton buttonRight = (ImageButton) v.findViewById(R.id.imageButtonDRoomRight);
        ImageButton buttonUp = (ImageButton) v.findViewById(R.id.imageButtonDRoomUp);
        ImageButton buttonDown = (ImageButton) v.findViewById(R.id.imageButtonRoomDetailDown);

        ImageButton buttonRotateL = (ImageButton) v.findViewById(R.id.imageButtonDRoomRotateL);
        ImageButton buttonRotateR = (ImageButton) v.findViewById(R.id.imageButtonDRoomRotateR);

        stepToggle = (ToggleButton) v.findViewById(R.id.toggleButtonRoomDetailStep);

        XYPlot plotDRoom = (XYPlot) v.findViewById(R.id.XYPlotDRoom);
        // Redraws the plot with the room's maxX and maxY before the position's bubble series is
        // created on it.
        RoomConfig.redrawPlot(activity, plotDRoom, controller.roomConfig.maxX, controller.roomConfig.maxY);

        controller.roomConfig.cachedPosition = controller.roomConfig.getCurrentMicrophone(getActivity()); // cache
        BubbleSeries bubbleSeriesMic = RoomConfig.createBubbleSeriesFor(
                plotDRoom, controller.roomConfig.getCurrentPosition(activity),
                Color.BLUE, PlotPatch.LINNEAR_Z_0_100,
                "SERIESTAG_POS_DEVICE_UNDER_CONSTRUCTION"
        );

        // Index 0 is the series index that each moveBy call receives together with the bubble
        // series.
        RoomMoveListener roomMoveListener = new RoomMoveListener(
                controller.roomConfig, plotDRoom, bubbleSeriesMic, 0
        );

        buttonLeft.setOnClickListener(roomMoveListener);
        buttonRight.setOnClickListener(roomMoveListener);
        buttonUp.setOnClickListener(roomMoveListener);
        buttonDown.setOnClickListener(roomMoveListener);
        buttonRotateL.setOnClickListener(roomMoveListener);
        buttonRotateR.setOnClickListener(roomMoveListener);

        // One listener handles both OK and Cancel by view id.
        DialogButtonListener dlgBtnListener = new DialogButtonListener(controller);
        Button btnOK = (Button) v.findViewById(R.id.buttonDRoomOK);
        Button btnCancel = (Button) v.findViewById(R.id.buttonDRoomCancel);
        btnOK.setOnClickListener(dlgBtnListener);
        btnCancel.setOnClickListener(dlgBtnListener);

        return v;
    }

    public interface OnMeasurementRoomDialogListener {
    }

    class DialogButtonListener implements View.OnClickListener {
        Measurement controller;

        DialogButtonListener(Measurement controller) {
            this.controller = controller;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // OK keeps the moved position through saveRoomPosition; Cancel restores the x, y
            // and rotation taken in newInstance.
            if (id == R.id.buttonDRoomOK) {
                controller.saveRoomPosition(activity);
            } else if (id == R.id.buttonDRoomCancel) {
                // discard changes, restore the original position
                controller.roomConfig.getCurrentPosition(activity).xMm = originalXMm;
                controller.roomConfig.getCurrentPosition(activity).yMm = originalYMm;
                controller.roomConfig.getCurrentPosition(activity).alpha = originalAlpha;
            }
            // Both branches end here, so the dialog closes after saving or restoring, and the
            // restored values are not redrawn on the plot.
            dismiss();
        }
    }
}
