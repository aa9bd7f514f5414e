/*
 * Shows a three-button dialog that records the user's verdict for one room mode. Each button maps
 * to an ok, not-ok or undefined status string. That string is stored in the mode's
 * speaker-parameter map, keyed by the position text of the mode's most recent measurement. The
 * mode and the room-modes fragment arrive through the factory method and are kept in fields. Each
 * click refreshes the controller's list, stores the status and dismisses the dialog.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.RoomModesFragment;
import com.calvirio.lt_delay.R;

import dsp.MeasurementSeries;
import dsp.RoomConfig;

public class EvaluationDialogFragment extends DialogFragment {

    public MeasurementSeries.RoomMode evaluationData;
    private RoomModesFragment measurementController;

    // Factory Method
    public static EvaluationDialogFragment newInstance(MeasurementSeries.RoomMode evaluationData, RoomModesFragment measurementController) {

        // Both references are assigned straight to fields rather than placed in an arguments
        // bundle, so they exist only on the instance built here.
        EvaluationDialogFragment evaluationDialogFragment = new EvaluationDialogFragment();

        evaluationDialogFragment.evaluationData = evaluationData;
        evaluationDialogFragment.measurementController = measurementController;

        return evaluationDialogFragment;
    }

    // Override methods from LifeCycle

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guided_measurement_lt_rm_evaluation_dialog, container, false);

        // The array order is not used by the handler: every button gets an identical listener, and
        // the status comes from the clicked view's id.
        Button[] myButtons = new Button[3];
        myButtons[0] = (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgNOK);
        myButtons[1] = (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgOK);
        myButtons[2] = (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgUNDEF);

        for (int i = 0; i < myButtons.length; i++) {

            final Button myButton = myButtons[i];

            myButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Undefined is also the result if the clicked id matches none of the three
                    // cases.
                    String evaluation = MeasurementSeries.statusUndef;

                    switch (v.getId()) {
                        case R.id.buttonGMLTRMEvalDlgUNDEF: evaluation = MeasurementSeries.statusUndef; break;
                        case R.id.buttonGMLTRMEvalDlgNOK  : evaluation = MeasurementSeries.statusNok; break;
                        case R.id.buttonGMLTRMEvalDlgOK   : evaluation = MeasurementSeries.statusOk; break;
                    }

                    measurementController.refreshList();
                    // count-1 picks the last measurement, so the mode must hold at least one; an
                    // empty list would make the index -1.
                    int count = evaluationData.measurements.size();
                    // Store the evaluation under the position text of the last measurement
                    evaluationData.speakerParams.put(evaluationData.measurements.get(count-1).roomConfig.buildPositionText(getActivity(), RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA), evaluation);

                    // Dismissal comes after the store, so the dialog closes only once the status
                    // is in the map.
                    dismiss();
                }
            });
        }

        return view;
    }
}
