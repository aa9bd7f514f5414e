/*
 * Shows one row per room mode in the activity's measurementSeries.evaluations. Placeholders in the
 * title and detail templates are filled with the mode's frequency, wavelength and average level.
 * An evaluate button opens EvaluationDialogFragment and shows an icon for the status stored for
 * the speaker position. A play button starts or stops a measurement through the activity's
 * roomModesDialog, and playingStates keeps which rows are playing across redraws.
 */
package app.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.GuidedMeasurementActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.lt_delay.R;

import app.core.FileStorage;
import app.ui.EvaluationDialogFragment;

import dsp.MeasurementSeries;
import dsp.RoomConfig;

import java.util.Locale;

public class RoomModeAdapter extends BaseAdapter {
    private static final String TAG = RoomModeAdapter.class.getSimpleName();
    private LayoutInflater inflater = null;
    private GuidedMeasurementActivity a;
    /**
     * One slot per row: 1 while that row is playing, 0 otherwise.
     */
    public int[] playingStates;

    public RoomModeAdapter(Activity a) {
        // The cast requires a GuidedMeasurementActivity and throws for any other activity.
        this.a = (GuidedMeasurementActivity) a;
        inflater = (LayoutInflater) this.a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_roommode, null);
            MeasurementSeries.RoomMode rm = a.measurementSeries.evaluations.get(position);
            ImageButton btnEvaluate = vi.findViewById(R.id.buttonRMListRowEvaluate);
            // The speaker position comes from the mode's last measurement; an empty list throws
            // and ends in the catch.
            RoomConfig mi = rm.measurements.get(rm.measurements.size() - 1).roomConfig;
            TextView detail = vi.findViewById(R.id.textVieRMListRowDetail);
            TextView title = vi.findViewById(R.id.textViewRMListRowTitle);
            // The template text is stored in the tag on the first bind, so a recycled view is
            // filled from the placeholders and not from old values.
            if (title.getTag() == null) title.setTag(title.getText().toString());
            if (detail.getTag() == null) detail.setTag(detail.getText().toString());
            String ts = (String) title.getTag();
            String ds = (String) detail.getTag();
            // With speedOfSound 343 and a mode at 50 Hz, 34300 / 50 gives 686; the title shows 68
            // cm and LAMBDA shows 686 cm. The int casts and integer division truncate.
            int mmWave = (int) ((SetupPreferenceActivity.speedOfSound * 100) / rm.freq);
            ts = ts.replace("MOVE_HEAD_LENGTH", "" + (mmWave / 10) + " cm ");
            // Rounded to whole numbers, with an English locale so the digits are formatted the
            // same on every device.
            String sdb = String.format(Locale.ENGLISH, "%.0f", rm.avgDb());
            ds = ds.replace("FREQ_HZ", "" + rm.freqText() + " Hz ").replace("LAMBDA", "" + (mmWave) + " cm").replace("AMPL_AVG_DB", "" + sdb + "dB");
            detail.setText((ds));
            title.setText(ts);
            // This position text is the key for the status lookup in speakerParams.
            String speaker = mi.buildPositionText(a, RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA);
            // The icon follows the status stored for this speaker position. With no matching
            // status, the neutral image is shown.
            if (MeasurementSeries.statusOk.equals(rm.speakerParams.get(speaker)))
                btnEvaluate.setImageResource(R.drawable.ic_sentiment_very_satisfied_black_24dp);
            else if (MeasurementSeries.statusNok.equals(rm.speakerParams.get(speaker)))
                btnEvaluate.setImageResource(R.drawable.ic_sentiment_dissatisfied_black_24dp);
            else
                btnEvaluate.setImageResource(R.drawable.ic_sentiment_neutral_black_24dp);
            btnEvaluate.setOnClickListener(v -> openRoomMode(rm, position, v));
            // Allocated once per list size, so a redraw keeps the play states.
            if (playingStates == null || playingStates.length != a.measurementSeries.evaluations.size()) playingStates = new int[a.measurementSeries.evaluations.size()];
            ImageButton playBtn = vi.findViewById(R.id.buttonRMListRowPlay);
            // Restores the play or pause icon and the tag from the stored state, because a
            // recycled view may carry another row's tag.
            boolean playing = playingStates[position] == 1;
            playBtn.setImageResource(playing ? R.drawable.ic_pause_black_24dp : R.drawable.arrow_right);
            playBtn.setTag(playing ? "PLAYING" : null);
            playBtn.setOnClickListener(v -> togglePlayback(playBtn, position, v));
            return vi;
        } catch (Exception e) {
            FileStorage.logError(a, TAG, "49095" + " ", e);
        }
        // After a failure convertView is returned as it came, and it may be null.
        return convertView;
    }

    private void openRoomMode(MeasurementSeries.RoomMode rm, int position, View v) {
        FragmentManager fm = a.getSupportFragmentManager();
        EvaluationDialogFragment editNameDialog = EvaluationDialogFragment.newInstance(rm, a.roomModesDialog);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is added over the activity content and put on the back stack, so back
        // closes it.
        fragmentTransaction.add(android.R.id.content, editNameDialog).addToBackStack(null).commit();
    }

    private void togglePlayback(ImageButton playBtn, int position, View v) {
        // The tag is the toggle state: null starts a measurement and "PLAYING" stops it.
        if (playBtn.getTag() == null) {
            playBtn.setImageResource(R.drawable.ic_pause_black_24dp);
            playBtn.setTag("PLAYING");
            a.roomModesDialog.startMeasurement();
            // Stored so that a redraw of this row keeps the pause icon.
            playingStates[position] = 1;
        } else {
            playBtn.setImageResource(R.drawable.arrow_right);
            playBtn.setTag(null);
            playingStates[position] = 0;
            a.roomModesDialog.finishMeasurement(true);
        }
    }

    public int getCount() {
        try {
            // A missing activity, series or list ends in the catch, and the list then shows no
            // rows.
            return a.measurementSeries.evaluations.size();
        } catch (Exception e) {
            FileStorage.logError(a, TAG, "36423 " + (a == null ? "gma==null" : a.measurementSeries == null ? "gma.ms2==null" : a.measurementSeries.evaluations == null ? "gma.ms2.vRoomModes==null" : a.measurementSeries.evaluations), e);
        }
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


}
