/*
 * Runs a dialog that derives a microphone correction curve from two saved measurements: one taken
 * with a calibrated microphone and one with the microphone to be calibrated. On resume it rebinds
 * to the current activity and loads all measurements on a background task. A wait panel shows
 * progress until both spinners are filled from the same list. The calculate button checks that the
 * two picks have the same point count, at least four, and the same first frequency. It then sends
 * either one line per point, giving the frequency and the level difference, or an error text to
 * the activity's showData, and closes.
 */
package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.MicrophoneCalibration;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import dsp.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MicCalibrationDialogFragment extends DialogFragment {
    private static final String TAG = MicCalibrationDialogFragment.class.getSimpleName();

    Spinner knownSpinner ;
    Spinner unknownSpinner ;

    Vector<Measurement> measurements;

    MicrophoneCalibration calibrationActivity;

    /**
     * Carries one progress value and one wait message from the background thread to
     * onProgressUpdate.
     */
    private class ProgressUpdate {
        int progress;
        String message;
        ProgressUpdate(int progress, String message) {
            this.progress = progress;
            this.message = message;
        }
    }


    public MicCalibrationDialogFragment() {
    }

    /**
     * onResume overwrites the target activity with the current one, so this argument matters only
     * before the first resume.
     */
    public MicCalibrationDialogFragment(MicrophoneCalibration calibrationActivity) {
        this.calibrationActivity = calibrationActivity;
    }

    /**
     * A non-null message shows the error line and disables the calculate button. Null hides the
     * line, clears its text and enables the button, which is how onResume resets the dialog.
     */
    private void showError(String message) {
        TextView textView = (TextView) getActivity().findViewById(R.id.textViewErrorDlg_Mic2M);
        textView.setVisibility(message != null ? View.VISIBLE : View.GONE );
        textView.setText(DeviceDiagnostics.nullToEmpty(message));

        ((Button) getActivity().findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M))
                .setEnabled( message == null);
    }

    /**
     * A non-null message shows the wait panel with its text and progress and hides the main
     * layout; null, sent once loading ends, shows the main layout again. Failures are logged with
     * protocolExtension naming the caller rather than thrown.
     */
    private void updateProgress(String message, int progress, String protocolExtension) {
        try {
            getActivity().findViewById(R.id.linearLayoutDlg_Mic2M       )
               .setVisibility(message != null ? View.GONE   : View.VISIBLE);
            getActivity().findViewById(R.id.linearLayoutWait_Mic2M)
               .setVisibility(message != null ? View.VISIBLE : View.GONE   );
            ((TextView)    getActivity().findViewById(R.id.textViewWait_Mic2M))
                .setText(DeviceDiagnostics.nullToEmpty(message));
            ((ProgressBar) getActivity().findViewById(R.id.progressBarLoading_Mic2M))
                .setProgress(progress);
        } catch(Exception ex) {FileStorage.logError( getActivity(), TAG, "49783 " + protocolExtension, ex  );}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Made anew when the process is restored, or kept across a turn of the screen: the results
        // go to the activity shown now.
        calibrationActivity = (MicrophoneCalibration) getActivity();

        knownSpinner = (Spinner) getActivity().findViewById(R.id.spinnerDlg_Mic2M1known);
        unknownSpinner = (Spinner) getActivity().findViewById(R.id.spinnerDlg_Mic2M2unknown);

        // Clearing the error here also re-enables the calculate button before loading starts.
        showError(null);
        loadMeasurements(getActivity());
    }


    public void loadMeasurements(final Activity activity) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] oA) {
                Thread.currentThread().setName("getMeasurementsAndFillSpinner");

                // The progress values 10 and 50 are the only steps shown; they reach the views on
                // the main thread through onProgressUpdate.
                publishProgress(new ProgressUpdate(10, "Please wait: Reading measurements"));
                Vector<Measurement> allMeasurements = ApplicationHifiApps.appState.loadMeasurements(false, activity);

                publishProgress(new ProgressUpdate(50, "Please wait: Preparing measurements"));
                return allMeasurements;
            }

            @Override
            protected void onPostExecute(Object oA) {
                // This runs back on the main thread, and the result is the vector returned by
                // doInBackground.
                measurements = (Vector<Measurement>) oA;

                // Fewer than two measurements only shows the error and disables calculation. The
                // spinners are still filled and the wait panel is still closed below.
                if (measurements.size() < 2) {
                    showError("ERROR - You need at least two measurements: One with a calibrated microphone and one with the microphone to be calibrated.");
                }

                List<String> dropdownMeasurementNames = new ArrayList<String>();
                for (Measurement m : measurements) {
                    // The series-relative path tells same-named measurements of two series apart.
                    // Its 5-character "LIST_" prefix is stripped for display only. The order stays
                    // aligned with measurements, so spinner positions index it directly.
                    dropdownMeasurementNames.add(m.path.startsWith("LIST_") ? m.path.substring(5) : m.path);
                }
                ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, dropdownMeasurementNames);
                // Both spinners share one adapter over the same names, so a selected position in
                // either one is the same index in measurements.
                knownSpinner.setAdapter(dropdownAdapter);
                unknownSpinner.setAdapter(dropdownAdapter);

                updateProgress( null, 0, "onPostExecute");
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                try {
                    // Errors here are silently dropped, which leaves the panel as it was.
                    ProgressUpdate progressUpdate = (ProgressUpdate) values[0];
                    updateProgress( progressUpdate.message, progressUpdate.progress, "onProgressUpdate");
                } catch(Exception ex) { }
            }
        }.execute(this);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_miccal_fragment, container, false);

        ((Button) view.findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M)).setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                try {
                    // The index comes straight from the spinner. With nothing selected the
                    // position is -1, and while loading is unfinished measurements is still null;
                    // either way the lookup fails and the catch below reports it.
                    Measurement withMic = (Measurement) measurements.get(knownSpinner.getSelectedItemPosition());
                    int numberOfPoints = withMic.pointCount(getActivity(), 7);

                    Measurement withUnknownMic = (Measurement) measurements.get(unknownSpinner.getSelectedItemPosition());
                    int numberOfUnknownMicPoints = withUnknownMic.pointCount(getActivity(), 7);

                    // This check stops the calculation. The start-frequency check below runs only
                    // when it passes.
                    if (numberOfPoints != numberOfUnknownMicPoints || numberOfPoints < 4) {
                        calibrationActivity.showData("", "ERROR Difference Calibration impossible: Measurements have "
                                + numberOfPoints + " and " + numberOfUnknownMicPoints
                                + " Points, but must have same number and at least 4 Points.");
                    } else if (withMic.frequencyAt(0, 7) != withUnknownMic.frequencyAt(0, 7)) {
                        calibrationActivity.showData("", "ERROR Difference Calibration impossible: Measurements start at different frequencies "
                                + withMic.frequencyAt(0, 5) + " and " + withUnknownMic.frequencyAt(0, 5));
                    } else {
                        StringBuffer output = new StringBuffer("Calibration data from calibrated measurement " + withMic.getDisplayName(false) + " " + withMic.getDate()
                                + " vs. uncalibrated measurement " + withUnknownMic.getDisplayName(false) + " " + withUnknownMic.getDate() + "\n"
                        );
                        // Each line holds the calibrated measurement's frequency and the unknown
                        // level minus the calibrated level, both rounded to whole numbers in
                        // English format. A point at 1000 with levels 72.4 and 70.0 gives "1000
                        // 2".
                        for (int i = 0; i < numberOfPoints; i++) {
                            output.append(String.format(Locale.ENGLISH, "%.0f ", withMic.frequencyAt(i, 7))
                                    + String.format(Locale.ENGLISH, "%.0f\n", (withUnknownMic.levelAt(i, 7)
                                                                                                     - withMic.levelAt(i, 7))));
                        }
                        // Data goes in the first argument and error text in the second. Every
                        // branch sends exactly one of them non-empty.
                        calibrationActivity.showData(output.toString(), "");
                    }

                } catch (Exception e) {
                    // Any exception, including a bad index or a null measurement list, becomes an
                    // error message instead of a crash.
                    calibrationActivity.showData("", "ERROR Difference Calibration failed: " + e);
                }
                // Runs after success, after an error message, and after an exception.
                dismiss();
            }
        });
        return view;
    }

}
