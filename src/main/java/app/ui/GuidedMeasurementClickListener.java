/*
 * Binds one position, direction flag, measurement category and label to a click handler. On each
 * click it forwards them unchanged, together with the clicked view, to the guided-measurement
 * activity's position-count handler.
 */
package app.ui;

import android.view.View;

import com.calvirio.hifiapps.GuidedMeasurementActivity;

import dsp.RoomConfig;

/**
 * GuidedMeasurementClickListener
 *
 * Forwards clicks to GuidedMeasurementActivity.onPositionCountClick.
 *
 */
public final class GuidedMeasurementClickListener implements View.OnClickListener {
    public final GuidedMeasurementActivity activity;
    public final int position;
    public final boolean isHigher;
    public final RoomConfig.MeasurementType category;
    public final String label;
    public GuidedMeasurementClickListener(GuidedMeasurementActivity activity, int position, boolean isHigher,
                                          RoomConfig.MeasurementType category, String label) {
        this.activity = activity;
        this.position = position;
        this.isHigher = isHigher;
        this.category = category;
        this.label = label;
    }

    /**
     * The fields are final, so each listener stands for one fixed choice; a different position or
     * category needs a new instance.
     */
    @Override public final void onClick(View view) {
        activity.onPositionCountClick(position, isHigher, category, label, view);
    }
}
