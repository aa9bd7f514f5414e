/*
 * Runs the room-mode step of a guided measurement as a frameless dialog, playing sine tones
 * through the host activity's shared testSignalTrack and showing a smoothed bass level meter.
 * startMeasurement switches the recorder's flags and configures the tone, and advanceSelection
 * cycles the tone through the rows marked as playing in the list adapter. finishMeasurement
 * silences the tone, and the Done buttons either end the dialog or compute a text recommendation
 * about moving the speakers from activity.measurementSeries. onPause always stops playback,
 * restores the saved recorder flags, and writes the series, including the user's note, to XML. The
 * activity field must be set through newInstance before the view is created.
 */
package com.calvirio.hifiapps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import app.audio.SignalGenerator;
import app.audio.WaveSettings;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.dialogs.DialogHelper;
import app.dialogs.RoomModeAdapter;
import com.calvirio.lt_delay.R;
import dsp.MeasurementSeries;
import dsp.RoomConfig;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class RoomModesFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = RoomModesFragment.class.getSimpleName();
    /**
     * Set only by newInstance; nearly every method dereferences it.
     */
    GuidedMeasurementActivity activity;
    private ListView listView;
    private RoomModeAdapter adapter;
    private TextView resultText;
    private TextView dbText;
    private EditText impressionEdit;
    // -12345 means no recording mode has been saved
    private int savedMode = -12345;
    /**
     * NaN marks that no level has been seen since start or reset, so the range text is left out.
     */
    private double minDb = Double.NaN;
    private double maxDb = Double.NaN;
    /**
     * Text shown by the Details button; it is rebuilt by showResults and stays empty until then.
     */
    private String details = "";
    /**
     * Index of the adapter row whose frequency was played last; -1 means the next scan starts at
     * row 0.
     */
    private int lastIndex = -1;
    ProgressBar vuBar;
    Button resetButton;
    /**
     * Exponentially smoothed level in dB, reset to 0 in startMeasurement.
     */
    double smoothedDb;
    /**
     * Computed once in onCreateView; when true, showResults gives only the low-bass message.
     */
    boolean bassTooLow;

    public static RoomModesFragment newInstance(GuidedMeasurementActivity guidedMeasurementLTRoomModesActivity) {
        RoomModesFragment fragment = new RoomModesFragment();
        fragment.activity = guidedMeasurementLTRoomModesActivity;
        return fragment;
    }

    /**
     * Builds resultText and details from the evaluations: it collects frequency ranges, turns them
     * into speaker shift ranges in cm and wavelengths in m, and picks between the recommendation
     * and a no-further-measurement message. Any exception is logged and the texts keep whatever
     * was set so far.
     */
    private void showResults() {
        try {
            if (bassTooLow) {
                resultText.setText(DeviceDiagnostics.chooseStringByLocale("The bass level is so low that no reliable measurement of room effects is possible.", "Der Basslevel ist so niedrig, dass keine sichere Messung der Raumeffekte möglich ist."));
                details = DeviceDiagnostics.chooseStringByLocale("The measured volume in the range up to 180 Hz is more than 30 dB below the maximum level.", "Die gemessene Lautstärke im Bereich bis  180 Hz liegt mehr als  30 dB unterhalb des Maximalpegels.");
                return;
            }
            // Takes the largest displacement recorded over the six channel codes; it is in tenths
            // of a cm, hence the division by 10 below.
            char[] cs = new char[]{'L', 'R', '1', '2', '3', '4'};
            double maxDistance = 0;
            for (int i = 0; i < 6; i++) {
                maxDistance = Math.max(maxDistance, RoomConfig.maxDistance(true, cs[i], activity, activity.getMeasurementsForRoomModes()));
            }
            String maxDistanceStr = String.format(Locale.ENGLISH, "%.0f", maxDistance / 10.0);
            // 999999 and 0 act as empty sentinels for the min and max trackers; the checks below
            // treat a tracker still at its sentinel as "no frequency found".
            double minFreqAbsolute = 999999;
            double maxFreqAbsolute = 0;
            double minFreqRelative = 999999;
            double maxFreqRelative = 0;
            Iterator<MeasurementSeries.RoomMode> iterator = activity.measurementSeries.evaluations.iterator();
            while (iterator.hasNext()) {
                MeasurementSeries.RoomMode next = iterator.next();
                Iterator<String> iterator2 = next.speakerParams.keySet().iterator();
                // A mode with no speaker parameters counts toward the absolute range. Otherwise,
                // each parameter that is not statusOk widens the absolute range, and one that is
                // statusNok also widens the relative range.
                if (next.speakerParams.size() == 0) {
                    minFreqAbsolute = Math.min(next.freq, minFreqAbsolute);
                    maxFreqAbsolute = Math.max(next.freq, maxFreqAbsolute);

                }
                while (iterator2.hasNext()) {
                    String key = iterator2.next();
                    String value = next.speakerParams.get(key);
                    if (!MeasurementSeries.statusOk.equals(value)) {
                        minFreqAbsolute = Math.min(next.freq, minFreqAbsolute);
                        maxFreqAbsolute = Math.max(next.freq, maxFreqAbsolute);
                        if (MeasurementSeries.statusNok.equals(value)) {
                            minFreqRelative = Math.min(next.freq, minFreqRelative);
                            maxFreqRelative = Math.max(next.freq, maxFreqRelative);
                        }
                    }
                }
            }
            String recommentdation = DeviceDiagnostics.chooseStringByLocale("Recommendation: Move speakers ", "Empfehlung: Lautsprecher verschieben um ");
            double suggestCm;
            // The range runs from wavelength/8 to wavelength/4, with wavelength = speedOfSound / freq
            // and a factor of 100 for cm. The lower bound uses the highest frequency. suggestCm
            // uses 1000 instead of 100, giving ten times the cm figure, the same scale as
            // maxDistance.
            if (minFreqRelative != 999999 && maxFreqRelative > 0) {
                recommentdation += String.format(Locale.ENGLISH, "%.0f", (100 * SetupPreferenceActivity.speedOfSound) / (maxFreqRelative * 8)) + " ... " + String.format(Locale.ENGLISH, "%.0f cm ", (100 * SetupPreferenceActivity.speedOfSound) / (minFreqRelative * 4));
                suggestCm = (1000 * SetupPreferenceActivity.speedOfSound) / (maxFreqRelative * 8);
            } else if (maxFreqAbsolute != 0) {
                recommentdation += String.format(Locale.ENGLISH, "%.0f", (100 * SetupPreferenceActivity.speedOfSound) / (maxFreqAbsolute * 8)) + " ... " + String.format(Locale.ENGLISH, "%.0f cm ", (100 * SetupPreferenceActivity.speedOfSound) / (minFreqAbsolute * 4));
                suggestCm = (1000 * SetupPreferenceActivity.speedOfSound) / (maxFreqAbsolute * 8);
            } else {
                suggestCm = 0;
            }
            recommentdation += DeviceDiagnostics.chooseStringByLocale("and perform further measurement", "und weitere Messung durchführen.");
            double ripple = MeasurementSeries.RoomModeResult.computeRipple(activity.getMeasurementsForRoomModes(), 30, 180, activity);
            // The target is taken from the fixed string "5...20", with 5 as the fallback.
            int rippleTarget = DeviceDiagnostics.parseRangeMin("5...20", 5);
            details = DeviceDiagnostics.chooseStringByLocale("The aim of the proposal is to reduce room resonances. Data used:\n\n", "Ziel der Empfehlung ist die Verringerung der Raumresonanzen. Verwendete Daten:\n\n");
            details += DeviceDiagnostics.chooseStringByLocale("Considered Range: 30 - 180 Hz\n", "Untersuchter Bereich: 30 - 180 Hz\n");
            details += DeviceDiagnostics.chooseStringByLocale("Ripple: " + String.format(Locale.ENGLISH, "%.0f", ripple) + " dB " + "(Optimum < " + rippleTarget + " dB)\n", "Welligkeit: " + String.format(Locale.ENGLISH, "%.0f", ripple) + " dB " + "(Optimum: < " + rippleTarget + " dB)\n");
            details += DeviceDiagnostics.chooseStringByLocale("Previous displacement: " + maxDistanceStr + " cm\n", "Bisherige Verschiebung: " + maxDistanceStr + " cm\n");
            details += DeviceDiagnostics.chooseStringByLocale("# measurements (right+left=2): " + activity.getMeasurementsForRoomModes().size() + " \n", "# Messungen (Rechts+Links=2): " + activity.getMeasurementsForRoomModes().size() + " \n");
            // From here, a local details shadows the field: the bare name holds each wavelength
            // fragment, while this.details is the text being built up.
            String details;
            // Since wavelength is speedOfSound / freq, the highest frequency gives the shorter
            // wavelength and is listed first.
            if (minFreqRelative == 999999 || maxFreqRelative == 0) {
                details = DeviceDiagnostics.chooseStringByLocale("NONE", "KEINE");
            } else if (minFreqRelative == maxFreqRelative) {
                details = String.format(Locale.ENGLISH, "%.2f m", SetupPreferenceActivity.speedOfSound / minFreqRelative);
            } else {
                details = String.format(Locale.ENGLISH, "%.2f ... %.2f m", SetupPreferenceActivity.speedOfSound / maxFreqRelative, SetupPreferenceActivity.speedOfSound / minFreqRelative);
            }
            this.details += DeviceDiagnostics.chooseStringByLocale("Wavelengths with rating \":(\" : " + details + "\n", "Wellenlängen mit Bewertung \":(\" : " + details + "\n");
            if (minFreqAbsolute == 999999 || maxFreqAbsolute == 0) {
                details = DeviceDiagnostics.chooseStringByLocale("NONE", "KEINE");
            } else if (minFreqAbsolute == maxFreqAbsolute) {
                details = String.format(Locale.ENGLISH, "%.2f m", SetupPreferenceActivity.speedOfSound / minFreqAbsolute);
            } else {
                details = String.format(Locale.ENGLISH, "%.2f ... %.2f m", SetupPreferenceActivity.speedOfSound / maxFreqAbsolute, SetupPreferenceActivity.speedOfSound / minFreqAbsolute);
            }
            this.details += DeviceDiagnostics.chooseStringByLocale("Wavelengths without rating \":)\" : " + details + "\n", "Wellenlängen außer Bewertung \":)\" : " + details + "\n");
            this.details += DeviceDiagnostics.chooseStringByLocale("The speakers should be shifted 1/8 ... 1/4 of this wavelength. The direction is not known, but often the distance to the next wall plays a role.\n", "Die Lautsprecher sollten 1/8 ... 1/4 dieser Wellenlänge verschoben werden. Die Richtung ist nicht bekannt, aber oft spielt die Entfernung zur nächsten Wand eine Rolle.\n");
            String reason = DeviceDiagnostics.chooseStringByLocale("No reason for further measurements found.", "Kein Grund für weitere Messungen gefunden.");
            // Every branch except the last shows the recommendation; only the last appends the
            // already-done note to details and shows the no-reason message.
            if (activity.getMeasurementsForRoomModes().size() <= 2) {
                resultText.setText(recommentdation);
            } else if (minFreqRelative != 999999 && maxDistance < minFreqRelative) {
                if (ripple < rippleTarget) {
                    resultText.setText(recommentdation);
                } else if (maxFreqAbsolute != 0) {
                    resultText.setText(recommentdation);
                } else {
                    resultText.setText(recommentdation);
                }
            } else if (maxDistance < suggestCm) {
                resultText.setText(recommentdation);
            } else {
                this.details += DeviceDiagnostics.chooseStringByLocale(" As this has already been done, no further measurements are recommended.\n", " Da dies bereits durchgeführt wurde, werden keine weiteren Messungen empfohlen.\n");
                resultText.setText(reason);
            }
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "43067 ", e);
        }
    }

    /**
     * Cleanup runs inside one try, so an exception part way, for example a host that does not
     * implement MeasurementHost, skips the remaining steps; super.onPause runs regardless.
     */
    @Override
    public void onPause() {
        try {
            MeasurementHost hostActivity = (MeasurementHost) getActivity();

            activity.testSignalTrack.durationMs = 1000;
            // Restores the recorder flags that startMeasurement replaced with 2.
            if (savedMode != -12345)
                AudioRecordMgr.recordingThread.flags = savedMode;
            finishMeasurement(false);
            hostActivity.onFinishRequested();
            // The note is saved into the series before writeXml so it is part of the written file.
            activity.measurementSeries.roomPropertyUserNote = DeviceDiagnostics.nullToEmpty(impressionEdit.getText().toString());
            activity.measurementSeries.writeXml(activity, activity.getMeasurementsForRoomModes());
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "43895 ", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks the next row after lastIndex whose playing state is nonzero, scanning twice the array
     * length so the search wraps. For example, with states [0,1,0,1] and lastIndex 3, indices 4
     * and 5 map to rows 0 and 1, so row 1 is chosen. The row index is used directly as an index
     * into evaluations.
     */
    public void advanceSelection(String folder, Vector<WaveSettings> waveSettings) {
        try {
            int hasChecked = 0;
            for (int i = 0; i < adapter.playingStates.length * 2; i++) {
                hasChecked += adapter.playingStates[i % adapter.playingStates.length];
                if (i > lastIndex && adapter.playingStates[i % adapter.playingStates.length] != 0) {
                    lastIndex = (i % adapter.playingStates.length);
                    break;
                }
            }
            // The scan reached its end without a nonzero state, or the array is empty, so the tone
            // is stopped and the cycle starts over.
            if (hasChecked == 0) {
                activity.testSignalTrack.phase = WaveSettings.negativeOne;
                lastIndex = -1;
                return;
            }
            double freq = activity.measurementSeries.evaluations.get(lastIndex).freq;
            activity.testSignalTrack.durationMs = 1000;
            activity.testSignalTrack.frequency = freq;
            activity.testSignalTrack.phase = WaveSettings.zero;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "34765 ", e);
        }
    }

    /**
     * With waitForComplete true, nothing happens while any row still has a nonzero playing state;
     * with false, playback always stops.
     */
    public void finishMeasurement(boolean waitForComplete) {
        if (waitForComplete) {
            for (int i = 0; i < adapter.playingStates.length; i++) {
                if (adapter.playingStates[i] != 0) return;
            }
        }
        activity.testSignalTrack.phase = WaveSettings.negativeOne;
        activity.testSignalTrack.finished = true;
        // Signals the player that the waveform changed, so the stopped settings take effect.
        AudioPlayerMgr.getInstance().newWaveformStarted = true;
        if (savedMode != -12345)
            AudioRecordMgr.recordingThread.flags = savedMode;
    }

    public void refreshList() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            FileStorage.logError(getActivity(), TAG, "0000 ", e);
        }
    }

    public void showRoomModesDummy(Vector<WaveSettings> waveSettings) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    /**
     * Only bassDbCorrected is used. The smoothing weights the new reading by 0.1; for example,
     * from 0 two readings of -20 give -2 and then -3.8. The bar spans 60 dB, with -60 dB at the
     * empty end and 0 dB at full, and values outside that range are clamped by ProgressBar.
     */
    public void updateLevel(double bassDbCorrected, double bassLow, double bassHigh, double bassMid, int i) {
        try {
            smoothedDb = 0.9 * smoothedDb + 0.1 * bassDbCorrected;
            minDb = (Double.isNaN(minDb) || bassDbCorrected < minDb) ? bassDbCorrected : minDb;
            maxDb = (Double.isNaN(maxDb) || bassDbCorrected > maxDb) ? bassDbCorrected : maxDb;
            vuBar.setMax(60);
            vuBar.setProgress(((int) smoothedDb) + 60);
            String rng = Double.isNaN(minDb) || Double.isNaN(maxDb) ? "" : (String.format(Locale.ENGLISH, " Range: %.0f", (maxDb - minDb)) + String.format(Locale.ENGLISH, " (%.0f..%.0f)", minDb, maxDb));
            dbText.setText(String.format(Locale.ENGLISH, "dB: %.0f", smoothedDb) + rng);
            // The first level update hides the please-wait text.
            if (activity != null)
                activity.findViewById(R.id.textViewFragmentGMLTRoomModesPleasWait).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "40675 ", e);
        }
    }

    /**
     * Must run before level updates are meaningful: it resets the meter, replaces the recorder
     * flags with 2 after saving the old ones, and configures a 250 Hz, 250 ms sine on the shared
     * testSignalTrack. The player is started only if it is not already playing.
     */
    public void startMeasurement() {
        resetButton.setEnabled(true);
        // The saved flags are read after startRecordPlay, so they reflect whatever that call left
        // on the recording thread.
        activity.startRecordPlay(2);
        if (AudioRecordMgr.recordingThread != null) {
            savedMode = AudioRecordMgr.recordingThread.flags;
            AudioRecordMgr.recordingThread.flags = 2;
        }
        smoothedDb = 0;
        minDb = Double.NaN;
        maxDb = Double.NaN;
        activity.testSignalTrack.startMode = SignalGenerator.StartMode.NULLDURCHGANG;
        activity.testSignalTrack.label = "WGS_TAG_ROOMMODE";
        activity.testSignalTrack.type = SignalGenerator.WaveType.SINUS;
        activity.testSignalTrack.durationMs = 250;
        activity.testSignalTrack.frequency = 250;
        activity.testSignalTrack.finished = false;
        activity.testSignalTrack.phase = WaveSettings.zero;
        // Marks the track as changed so a running player picks up the new settings.
        AudioPlayerMgr.getInstance().newWaveform = true;
        if (!AudioPlayerMgr.getInstance().playing)
            AudioPlayerMgr.getInstance().startPlaying(activity, null, false, "playRM", AudioPlayerMgr.PlayMode.DEEP_CLEAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guided_measurement_lt_rm_dialog, container, false);
        this.listView = (ListView) root.findViewById(R.id.listGMLTRoomModesDlg);
        RoomModeAdapter roomModeAdapter = new RoomModeAdapter(getActivity());
        this.adapter = roomModeAdapter;
        this.listView.setAdapter(roomModeAdapter);
        resultText = (TextView) root.findViewById(R.id.textViewFragmentGMLTRoomModesResult);
        dbText = (TextView) root.findViewById(R.id.textViewFragmentGMLTRoomModesDB);
        impressionEdit = (EditText) root.findViewById(R.id.editTextFragmentGMLTRoomModesDlgImpression);
        // Restores a previously saved note so that onPause does not overwrite it with an empty
        // one.
        if (activity.measurementSeries.roomPropertyUserNote != null && activity.measurementSeries.roomPropertyUserNote.length() > 0)
            impressionEdit.setText(activity.measurementSeries.roomPropertyUserNote);
        vuBar = (ProgressBar) root.findViewById(R.id.progressBarGMLTRoomModesDlgVU);
        Button done2Button = (Button) root.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE2);
        // Dismissing triggers onPause, which finishes playback and writes the series.
        done2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getView().findViewById(R.id.textViewFragmentGMLTRoomModesPleasWait).setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        Button done1Button = (Button) root.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE1);
        // Stops the tone before computing results, then switches to the results page, child 1 of
        // the ViewSwitcher.
        done1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishMeasurement(false);
                showResults();
                ((ViewSwitcher) root.findViewById(R.id.viewSwitcherGMLTRoomModesDlg)).setDisplayedChild(1);
            }
        });

        resetButton=(Button)root.findViewById(R.id.buttonFragmentGMLTRoomModesDlgResetDB);
        resetButton.setEnabled(false);
        // Clears only the min/max range; the smoothed level keeps running.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dbText.setText("");
                minDb=maxDb=Double.NaN;
            }
        });

        Button detailButton=(Button)root.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDetails);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showAlert(activity,DeviceDiagnostics.chooseStringByLocale("Details","Details"),details);
            }
        });

        // The bass check uses the same 180 Hz upper limit as the result texts, and when it fails
        // the results page is shown straight away.
        bassTooLow = MeasurementSeries.RoomModeResult.isBassTooLow(activity.getMeasurementsForRoomModes(), 180, activity);
        if (bassTooLow) {
            showResults();
            ((ViewSwitcher) root.findViewById(R.id.viewSwitcherGMLTRoomModesDlg)).setDisplayedChild(1);
        }
        return root;
    }
    /**
     * The host activity must implement this interface, because onPause casts getActivity() to it
     * and calls onFinishRequested after playback has stopped.
     */
    public interface MeasurementHost {
        void onFinishRequested();
    }
}
