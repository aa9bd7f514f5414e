package com.calvirio.hifiapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.calvirio.lt_delay.R;

import app.audio.AudioBuffer;
import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import app.audio.PlayerListener;
import app.audio.RecordListener;
import app.audio.SignalGenerator;
import app.audio.WaveSettings;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.HangWatcher;
import app.core.WavWriter;
import app.dialogs.DialogHelper;
import app.dialogs.ScreenOrientationHelper;
import app.ui.ContentActivity;

import dsp.ImpulseResponse;
import dsp.Measurement;
import dsp.MeasurementSeries;
import dsp.RoomConfig;
import dsp.PositionMode;
import dsp.SweepGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Receives the audio managers' level, waveform and data callbacks and the callbacks of the accept,
 * room-position, HTML and room-modes fragments, so the measurement flow continues in those methods
 * rather than in one linear routine.
 */
public class GuidedMeasurementActivity extends ContentActivity
        implements
        PlayerListener,
        RecordListener,
        GuidedMeasurementAcceptFragment.DecisionListener,
        RoomPositionFragment.PositionListener,
        HtmlDialogFragment.OnHtmlDialogListener,
        RoomModesFragment.MeasurementHost
{
    private static final String LOG_TAG = "GuidedMeasurementActivity";

    //region attributes
    private static final MeasurementMode measurementMode = MeasurementMode.PRODUKTIVBETRIEB;
    /**
     * Static so the static nested calculation task can use it directly; it is reloaded from the
     * preferences in every onCreate before the signal generator and the recording use it, and all
     * sample-to-distance conversions here divide by it.
     */
    static private int sampleRate;
    /**
     * One switcher per guide step, indexes 0 to 6 in step order, all filled in onCreate because
     * finishStep iterates over every element. Child 0 is the expanded step content and child 1 the
     * collapsed view; only step 0 starts on child 0.
     */
    ViewSwitcher[] stepSwitchers = new ViewSwitcher[7];
    /**
     * Switches the measurement step between its idle content (child 0) and the progress view
     * (child 1) shown while sweeps play and are evaluated.
     */
    ViewSwitcher innerGuideSwitcher;
    /**
     * Hidden with INVISIBLE in onCreate and made visible as the user completes the matching step.
     */
    LinearLayout[] stepLayouts = new LinearLayout[7];
    /**
     * Receives the text passed to showMessage during the connection test.
     */
    TextView connectionTestInfo;
    /**
     * Instruction text that updateButtons rebuilds from the room config before each further
     * measurement.
     */
    TextView instructionView;
    /**
     * Its tag holds the test-signal state: "ON" while the tone is meant to play, empty otherwise;
     * its background is red while on and light grey while off.
     */
    private Button testSignalButton;
    /**
     * 15-step colour gradients built in onCreate; prepareMeasurement picks the entry for the
     * position modulo 15, primary for stereo measurements and secondary otherwise, unless
     * recipe.extra is non-zero and the series entry's own colours are kept.
     */
    private String[] primaryCurveColors;
    private String[] secondaryCurveColors;
    /**
     * Level meters for the mono or left channel and for the right channel; the second is shown
     * only when a stereo microphone is selected.
     */
    private ProgressBar vuMeter1;
    private ProgressBar vuMeter2;
    /**
     * Microphone settings: keys starting with "mic_selected_" hold the stereo flag ("1" or "0")
     * and the chosen names for L, R and mono; every other key is a microphone name whose value
     * prepareMeasurement uses as the calibration file name. Loaded lazily by updateMicInfo;
     * saveMicSelection changes it only in memory.
     */
    private LinkedHashMap<String, String> micSettings;
    /**
     * While null, the back key returns straight to the main screen; updateMicInfo sets it, so from
     * the connection test on, leaving asks for confirmation.
     */
    private String confirmMessage;
    /**
     * Value of MainActivity.KEY_MEASUREMENT_MODE from the intent, possibly null; it picks the
     * start branch in initFromIntent and forces mono playback in subwoofer mode.
     */
    private String startMode;
    //endregion

    //region parameters of setupMgr after dialogs
    RoomConfig roomSetup;
    /**
     * Series of planned measurements; the recipe of entry 0 decides the multi-position behaviour,
     * the button texts and whether further steps follow.
     */
    public MeasurementSeries measurementSeries;
    /**
     * Delays of the last accepted run in samples, stored by showFrOkCancelDialog and compared with
     * the speaker distances in finishMeasurement.
     */
    public int delaySamplesL;
    public int delaySamplesR;
    /**
     * Measurements accepted so far in this session; finishMeasurement appends the temporary ones,
     * and in the listening-test case onResume replaces the whole vector with the loaded series'
     * list.
     */
    Vector<Measurement> allMeasurements = new Vector<>();
    //endregion
    private long recordStartPos;
    /**
     * Cleared for a Polardiag30 recipe, so finishStep shows a notice instead of the room-modes
     * dialog.
     */
    boolean hasFurtherSteps = true;

    //region static parts & structs
    public static String EXTRA_MEASUREMENT_TO_SHOW = "MEASUREMENT_TO_SHOW";
    /**
     * Intent extra naming a series folder; when present, onResume opens the room-modes dialog for
     * it and onFinishRequested returns to the response screen instead of saving.
     */
    public static String EXTRA_ROOMMODE_LISTENING_TEST = "ROOMMODE_LISTENING_TEST_FROM_RESPONSE_ACTIVITY";

    /**
     * Evaluates the recorded sweeps in the background and determines the delay of each channel in samples.
     */
    static class MeasurementCalcTask extends AsyncTask<Object, Object, Object> {
        /**
         * Holds the left-channel delay RESULT_L in samples, read by onPostExecute as the left
         * result.
         */
        int publishedStep = 0;
        /**
         * Right-channel delay RESULT_R in samples; stays 0 when only one measurement is evaluated.
         */
        int resultR = 0;
        /**
         * Progress percent and text handed to the UI thread: publishStep stores them and
         * publishProgress(this) lets onProgressUpdate show them.
         */
        int progressValue = 0;
        /**
         * Flags holding 0 or 1. An error stops the evaluation and leads to an alert and
         * abortMeasurement; a warning keeps going, and its message becomes the accept dialog's
         * hint.
         */
        int hasError = 0;
        int hasWarning = 0;
        /**
         * Stays empty when an exception, rather than an extraction error, sets hasError;
         * onPostExecute then shows "Unknown error".
         */
        String errorMessage = "";
        String progressMessage = "";
        GuidedMeasurementActivity owner;
        /**
         * Player positions in samples where each sweep began: one entry for a mono sweep, two for
         * left and right sweeps.
         */
        long[] sweepPositions;
        /**
         * Record position passed with the waveform-ready callback; its distance to the first sweep
         * start is the delay handed to getAll.
         */
        long recordStart;

        /**
         * Keeps the owner activity so the background work can read its temporary measurements,
         * record start and stopped flag.
         */
        private MeasurementCalcTask(GuidedMeasurementActivity _owner,  long[] _sweepPositions, long _rec_played_pos) {
            owner = _owner;
            sweepPositions = _sweepPositions;
            recordStart = _rec_played_pos;
        }

        /**
         * Only stores the values; nothing reaches the screen until publishProgress is called.
         */
        void publishStep(int _dp, String _s) {progressValue =_dp; progressMessage = _s; }

        /**
         * Runs off the UI thread. It computes the record start of the first sweep and reads the
         * microphone data. For the left or mono measurement it extracts the sweep and finds the
         * impulse peak; for a second measurement it copies that measurement's part of the same
         * data. Each delay is the absolute record position of the peak minus the sweep's play
         * position. Errors set hasError, and the task always returns itself to onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Separate logs for player positions, recording positions and the extraction log; they
            // are written together on success or attached to the error log.
            StringBuilder sbAll = new StringBuilder(), sbPly = new StringBuilder(), sbRec = new StringBuilder();
            try {
                sbAll.append("\nREC: erste Sweep start="+owner.recordStartPos+", ");
                sbPly.append( "\nPLY: "+
                        (sweepPositions.length==1? "einziger" : "erster")+
                        " Sweep start: "+sweepPositions[0]+" | ");

                // Distance in samples between the two channels in the microphone data; the
                // sentinel MAX_VALUE remains only for one sweep with a mono microphone, and is
                // then passed on as it is.
                int deltaPlaySamples = Integer.MAX_VALUE;
                SweepGenerator curr_sweep = SignalGenerator.forSampleRate(owner, sampleRate).logSweep;
                AudioBuffer recordOutput = AudioRecordMgr.getInstance().output;

                // correct only for microphone 1
                long recordStartPosMic1 = owner.recordStartPos + (long) SweepGenerator.oversample * sampleRate;
                // The log records the offset arithmetic, e.g. a factor of 2 at 48000 Hz moves a
                // recordStartPos of 10000 to 106000.
                sbAll.append("\n Mic1=" + owner.recordStartPos + "+" + (long) SweepGenerator.oversample + "s * " + sampleRate + "/s=" + recordStartPosMic1);
                // 50 percent marks the start of the calculation; the loop later publishes 60 and
                // 70.
                publishStep(50, DeviceDiagnostics.chooseStringByLocale("Please wait - calculation...", "Bitte warten - Berechnung..."));
                publishProgress(this);

                Measurement.CopyResult sscmr = null;
                // Mono speaker with stereo microphone applies only when a single sweep was played
                // and recording is stereo; every other case is treated as stereo speakers with a
                // mono microphone.
                RoomConfig.ChannelLayout recPlayConfig = sweepPositions.length == 1 && AudioRecordMgr.channelConfig == AudioFormat.CHANNEL_IN_STEREO
                        ? RoomConfig.ChannelLayout.speakerMono__micStereo
                        : RoomConfig.ChannelLayout.speakerStereo__micMono;
                // time seen by the player until the recording starts, includes the latency
                long totalShowDelay = (recordStart - sweepPositions[0]) * (recPlayConfig == RoomConfig.ChannelLayout.speakerMono__micStereo ? 2 : 1);
                // In the mono-speaker, stereo-microphone layout both the start position and the
                // delay are doubled before getAll returns the microphone samples.
                double[] micData = recordOutput.getAll(owner, recordStartPosMic1 * (recPlayConfig == RoomConfig.ChannelLayout.speakerMono__micStereo ? 2 : 1), totalShowDelay, sbAll);

                // With two sweeps, the second channel is looked for at the play distance between
                // the sweeps.
                if (sweepPositions.length == 2) {
                    deltaPlaySamples = (int) (sweepPositions[1] - sweepPositions[0]);
                    sbPly.append(" deltaPLY(sweep1...sweep2)=" + deltaPlaySamples + " ");
                    sbAll.append(" deltaREC(sweep1...sweep2)=" + deltaPlaySamples + " ");
                }
                // A stereo microphone overrides the sweep spacing: the second channel starts at
                // half the data length, e.g. 200000 values give 100000 per channel.
                if (AudioRecordMgr.channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                    // stereo microphone data holds both channels one after the other
                    deltaPlaySamples = micData.length / 2;
                    sbAll.append(" Mikrofondaten STEREO(Anordnung L, R), len=" + micData.length + ", |:2=" + deltaPlaySamples + " pro Kanal ");
                }
                // One pass for the left or mono measurement, a second only when a right
                // measurement exists; onPause sets stopped, which ends the loop between passes.
                for (int recIndex = 0; recIndex < (owner.tmpMeasurements[1] == null ? 1 : 2) && !owner.stopped; recIndex++) {
                    if (recIndex == 0) {
                        // The low-pass mode replaces the recording with a computed response; in
                        // production the sweep is cut out of the microphone data.
                        if (measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS) {
                            sscmr = owner.tmpMeasurements[0].computeLowpassResponse(owner, deltaPlaySamples, 0);
                        } else {
                            sscmr = owner.tmpMeasurements[0].extractSweep(micData, owner, deltaPlaySamples);
                        }
                        // Keeps the extraction log so that the error log can include it.
                        sbRec = sscmr.log;
                        char status = sscmr.status;
                        // An extraction error ends the task at once; a warning is remembered, but
                        // the peak search still runs.
                        if (status == Measurement.CopyResult.ERROR) { hasError = 1; errorMessage = sscmr.message; return this; }
                        if (status == Measurement.CopyResult.WARNING) { hasWarning = 1; errorMessage = sscmr.message; }

                        // Adds the offset of the extracted copy, making this the absolute record
                        // position where the left sweep was found.
                        recordStartPosMic1 += (long) sscmr.copyStart;
                        sbAll.append( " |+sscmr.nSampleCopyStart(=" +sscmr.copyStart+")="+recordStartPosMic1);
                        long irLength  = owner.tmpMeasurements[0].findImpulseMaxPos(owner);
                        // Delay = absolute copy start + impulse peak position - play position of
                        // the sweep. Example: 106000 + 2000 + 500 - 104000 gives 4500 samples.
                        publishedStep = (int) (recordStartPosMic1 + irLength - sweepPositions[recIndex]);
                        owner.tmpMeasurements[0].resultText = "\n  RESULT_L=" + publishedStep;
                        sbAll.append( " |-start(="+sweepPositions[recIndex]+") + IRmax(="+irLength+") = RESULT_L="+publishedStep );
                        publishStep(60, DeviceDiagnostics.chooseStringByLocale("Please wait - calculation 1 finished", "Bitte warten - Berechnung 1 fertig..."));
                    } else { // RIGHT
                        // The right channel starts deltaPlaySamples after the left copy inside
                        // micData: the sweep spacing for two sweeps, or half the data for a stereo
                        // microphone.
                        int recordStartPosMic2 = sscmr.copyStart + deltaPlaySamples;
                        // Clamps the length to what remains in micData; e.g. 200000 values, start
                        // 102000 and copy length 120000 give 98000. A start past the end makes the
                        // length negative, so the array allocation throws and the catch reports an
                        // error.
                        int nCopyLen2 = Math.min(micData.length  - recordStartPosMic2, sscmr.copyLength);
                        sbAll.append("\n Mic2 start=deltaPlay(="+ deltaPlaySamples+")+sscmr.nSampleCopyStart(="+sscmr.copyStart+")="+recordStartPosMic2);
                        sbAll.append( ". len=Min{mic_L_R.length(="+micData.length+")-start(="+recordStartPosMic2+")"+", sscmr.nSampleCopyLength(="+sscmr.copyLength+")}="+nCopyLen2);
                        if (measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS) {
                            // In low-pass mode the right measurement gets a computed sweep instead
                            // of recorded data.
                            owner.tmpMeasurements[1].recordedSamples = curr_sweep.computeSweep(owner, recIndex);
                        } else {
                            // Copies only the right channel's part of the recording into the
                            // measurement before its impulse peak is searched.
                            owner.tmpMeasurements[1].recordedSamples = new double[nCopyLen2];
                            System.arraycopy(micData, recordStartPosMic2, owner.tmpMeasurements[1].recordedSamples, 0, nCopyLen2);
                        }
                        long irLength = owner.tmpMeasurements[1].findImpulseMaxPos(owner);
                        // Rebuilds the absolute record position of the right copy from
                        // recordStartPos and the oversample offset. For a single sweep,
                        // deltaPlaySamples is taken off again because that offset only separates
                        // the channels in the buffer. The play position subtracted is the single
                        // sweep in the mono-speaker layout, otherwise the second sweep.
                        resultR = (int) (owner.recordStartPos + (long) SweepGenerator.oversample * sampleRate + recordStartPosMic2 - (sweepPositions.length == 1 ? deltaPlaySamples : 0) +
                                irLength - sweepPositions[recPlayConfig == RoomConfig.ChannelLayout.speakerMono__micStereo ? 0 : 1]);
                        // Right minus left in samples, e.g. 4620 - 4500 = 120.
                        int rMinusL = resultR - publishedStep;
                        // The R-L difference in samples is scaled by speedOfSound * 100 / sampleRate
                        // for the text that carries the "cm" suffix. Integer arithmetic truncates
                        // toward zero.
                        owner.tmpMeasurements[1].resultText = "\n  RESULT_R=" + resultR + " R-L=" + rMinusL + "^=" + (rMinusL * SetupPreferenceActivity.speedOfSound * 100 / sampleRate) + "cm";
                        sbAll.append(" |-sweep2PlyPos(="+sweepPositions[recPlayConfig == RoomConfig.ChannelLayout.speakerMono__micStereo ? 0 : 1]+")" +
                                " + IR(="+irLength+")" + " = RESULT_R="+resultR);
                        publishStep(70, DeviceDiagnostics.chooseStringByLocale("Calculation 2 finished", "Berechnung 2 fertig."));
                    }
                    // Updates the progress view after each channel, on the UI thread through
                    // onProgressUpdate.
                    publishProgress(this);
                } // of recIndex loop
                // Success path: player and record logs go to the debug log as one entry.
                FileStorage.logDebug(owner, LOG_TAG, "RESULT: "+sbPly+" "+sbAll);
            } catch (Exception e) {
                // Any exception, such as bad array bounds or missing data, ends as an error with
                // an empty message.
                hasError = 1;
                FileStorage.logError(owner, LOG_TAG, "54901 "+sbPly+"\r\n\r\n"+sbAll+"\r\n\r\n"+sbRec, e);
            }
            // Returns itself so onPostExecute can read the results from the fields.
            return this;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress is always called with this task, so the first value is the task
            // itself.
            MeasurementCalcTask h = (MeasurementCalcTask) values[0];
            owner.updateProgress(h.progressValue, h.progressMessage);
        }

        /**
         * Runs on the UI thread. Without an error the accept dialog gets both delays and the
         * warning text as a hint, empty meaning OK. With an error an alert is shown and the
         * measurement is aborted, which rebuilds the temporary measurements for the same position.
         */
        @Override
        protected void onPostExecute(Object _h) {
            try {
                MeasurementCalcTask h = (MeasurementCalcTask) _h;
                owner.logStatus("onPostExecute h.e=" + h.hasError);
                if (h.hasError == 0) {
                    owner.showFrOkCancelDialog(h.publishedStep, h.resultR, h.hasWarning==0? "" : h.errorMessage);
                } else {
                    if (h.errorMessage != null && h.errorMessage.length() > 0) {
                        DialogHelper.showAlert(owner, "Error ", h.errorMessage);
                        owner.abortMeasurement();
                    } else {
                        DialogHelper.showAlert(owner, "Error ", "Unknown error");
                        owner.abortMeasurement();
                    }
                }
            } catch (Exception e) {
                FileStorage.logError(owner, LOG_TAG, "43456 ", e);
            }
        }
    }

    /**
     * Zero marks an unknown calibration delay, so a calibration average of exactly 0 samples also
     * reads as unknown.
     */
    static private int POS_UNKNOWN = 0;

    /**
     * Only PRODUKTIVBETRIEB is used, since measurementMode is a constant. FIRST_ORDER_LOWPASS
     * substitutes computed data for recordings, and FULL_SIMULATION skips playback and reports
     * fixed delays.
     */
    enum MeasurementMode { PRODUKTIVBETRIEB, FIRST_ORDER_LOWPASS, FULL_SIMULATION, ACCEPT_BAD_MICDATA }
    //endregion

    //region member fields
    public int calibrationDelaySamples = POS_UNKNOWN;
    /**
     * Index 0 is the left or mono measurement; index 1 is the right one and is non-null only for
     * stereo measurements. prepareMeasurement sets both to null before rebuilding them, so both
     * are null after the last position of a multi-position series.
     */
    Measurement[] tmpMeasurements = new Measurement[2];
    /**
     * Counts measurements, not positions: it grows by 2 per stereo run and by 1 per mono run, so
     * for stereo the position number is half of it.
     */
    public int measurementIndex = 0; // for multi-position measurements
    /**
     * Set when the room-modes dialog is shown; loadWaveforms and onWaveformReady check it for null
     * before use.
     */
    public RoomModesFragment roomModesDialog;  // DialogFragment or null
    private int textUpdateCount;
    /**
     * updateButtons sets 4 after the last position; abortMeasurement resets it to 0 unless the bit
     * with value 2 is set.
     */
    int buttonState = 0;
    /**
     * Single waveform description shared by the player callbacks. Its label decides the branch
     * that showLevels, loadWaveforms and onWaveformReady take, so each start sets the label before
     * playback.
     */
    public WaveSettings testSignalTrack = new WaveSettings();
    /**
     * Set by onPause and stopTestSignal, cleared by playSweeps and onResume; the calculation task
     * stops between channels, and finishMeasurement skips saving while it is set.
     */
    private boolean stopped;

    /**
     * Passed to the accept dialog. Only the phase and free-mode branches of initFromIntent create
     * it; the room-picker paths pass whatever it holds, at first null.
     */
    GuidedMeasurementAcceptFragment.DelayAnalysis resultsHolder;

    /**
     * Created in onCreate before initFromIntent, which appends to its log and stops it after every
     * branch.
     */
    private HangWatcher hangWatcher;
    //endregion

    private void saveMicSelection(boolean _bStereo, Spinner[] _vs) {
        // Stores the choice only in the in-memory map, not in preferences, and collapses step 3.
        // An empty spinner selection is saved as "". updateMicInfo then refreshes the info text
        // and restarts recording for the connection test.
        stepSwitchers[3].setDisplayedChild(1);
        micSettings.put("mic_selected_isStereo", _bStereo ? "1" : "0");
        for (Spinner spinner : _vs) {
            spinner.setVisibility( View.GONE);
        }
        if (_bStereo) {
            micSettings.put("mic_selected_L", _vs[1].getSelectedItem() == null ? "" : _vs[1].getSelectedItem().toString());
            micSettings.put("mic_selected_R", _vs[2].getSelectedItem() == null ? "" : _vs[2].getSelectedItem().toString());
        } else {
            micSettings.put("mic_selected_mono", _vs[0].getSelectedItem() == null ? "" : _vs[0].getSelectedItem().toString());
        }
        updateMicInfo();
    }

    //region init / create / destroy / ...
    private void initFromIntent() {
        // Resets the confirmation so that back leaves directly until the microphone step is
        // reached.
        confirmMessage = null;
        startMode = getIntent().getStringExtra(MainActivity.KEY_MEASUREMENT_MODE);
        // Subwoofer mode and unknown or missing modes show the room picker; phase mode jumps
        // straight to the microphone step; the speaker, car and meter modes go to the folder name
        // step with a free-position room.
        if (startMode!=null && startMode.equals(MainActivity.MODE_SUBWOOFER)) {
            buildRoomSpinner(null);
        } else if (startMode!=null && startMode.equals(MainActivity.MODE_PHASE_WITH_INTRO)) {
            // Mono recording is set before updateMicInfo starts the connection-test recording.
            AudioRecordMgr.channelConfig = AudioFormat.CHANNEL_IN_MONO;
            roomSetup = new RoomConfig(this, RoomConfig.MeasurementType.PhaseSubwoofer);
            roomSetup.getSpeaker('L', true);
            roomSetup.getSpeaker('R', true);
            measurementSeries = MeasurementSeries.createSeries(this, roomSetup, "Delay", sampleRate);
            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);

            resultsHolder = new GuidedMeasurementAcceptFragment.DelayAnalysis();
            hangWatcher.appendLog(DeviceDiagnostics.chooseStringByLocale("Content view built up","Content view aufgebaut"));
            updateMicInfo(); // -->step-2
        } else if (startMode!=null &&
                 (MainActivity.MODE_RA_METER+"|"+MainActivity.MODE_SPEAKER_WITH_INTRO+"|"+MainActivity.MODE_SPEAKER_NO_INTRO+"|"+MainActivity.MODE_CAR_SETUP+"|"+MainActivity.MODE_CAR_SETUP_WITH_INTRO)
                 .indexOf(startMode)>=0) {
            // The mode test is a substring search in the '|'-joined names, so a startMode that is
            // any part of that string also takes this branch, not only a whole name.
            AudioRecordMgr.channelConfig = AudioFormat.CHANNEL_IN_MONO;  // recording is always mono
            roomSetup = new RoomConfig(this, RoomConfig.MeasurementType.PosFree);
            roomSetup.getSpeaker('L', true);
            roomSetup.getSpeaker('R', true);
            measurementSeries = MeasurementSeries.createSeries(this, roomSetup, "Free", sampleRate);
            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);
            stepSwitchers[1].setDisplayedChild(0); //Foldername
            resultsHolder = new GuidedMeasurementAcceptFragment.DelayAnalysis();
            hangWatcher.appendLog(DeviceDiagnostics.chooseStringByLocale("Content view built up", "Content view aufgebaut"));
            setupFolderNameStep();   // -->step-2
        } else {
            buildRoomSpinner(null);
        }
        // Stops the watcher on every branch, once the first step is built.
        hangWatcher.stop();
    }

    /**
     * Maps the mode string from the HTML dialog to a measurement type: null lists rooms for free
     * positions, "subwoofer_" prefixes, "speaker_2d" and "speaker_rot" select their types, and
     * anything else leaves the type null. The room button and the six position-count buttons
     * capture this type and mode and pass them on to startMeasurement.
     */
    private void buildRoomSpinner(final String _modeOrNull) {
        try {
            final Button buttons = findViewById(R.id.buttonGM_room_use_selected_stereo);
            // Recording stays mono for all room-based measurements.
            AudioRecordMgr.channelConfig = AudioFormat.CHANNEL_IN_MONO;

            RoomConfig.MeasurementType meastype = null;
            if (_modeOrNull == null) meastype = RoomConfig.MeasurementType.PosFree;
            else if (_modeOrNull.startsWith("subwoofer_")) {
                meastype = RoomConfig.MeasurementType.SubwooferPos2D;
            } else if ("speaker_2d".equals(_modeOrNull)) {
                meastype = RoomConfig.MeasurementType.SpeakerPos2D;
            } else if ("speaker_rot".equals(_modeOrNull)) {
                meastype = RoomConfig.MeasurementType.SpeakerRot;
            } else if ("".equals(_modeOrNull)) {
                // An empty mode is logged as an error; the type stays null and the picker is still
                // built.
                FileStorage.logError(this, LOG_TAG, "46378 _modeOrNull =\"\"", null);
            }
            final RoomConfig.MeasurementType type = meastype;

            // The two flags are mutually exclusive: the first is true for the free-position list,
            // the second when a mode was given.
            final ArrayList<RoomConfig> enablesListen = (ArrayList) RoomConfig.listRooms(
                    this, _modeOrNull == null, _modeOrNull != null, type);
            ArrayAdapter<RoomConfig> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, enablesListen);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner = findViewById(R.id.spinnerGM_room);
            spinner.setAdapter(dataAdapter);

            // The button reads the spinner's selection only when clicked, so the user's latest
            // choice is used.
            buttons.setOnClickListener(v -> onRoomSelected(spinner, type, _modeOrNull, v));

            int[] nSpeakerpositions = {
                    R.id.buttonGM_room_nplaces_1,
                    R.id.buttonGM_room_nplaces_2,
                    R.id.buttonGM_room_nplaces_3,
                    R.id.buttonGM_room_nplaces_4,
                    R.id.buttonGM_room_nplaces_5,
                    R.id.buttonGM_room_nplaces_free
            };
            // Buttons 1 to 5 pass place 1 to 5; the free button passes 6 with its flag set, which
            // changes only the room name built in onPositionCountClick.
            for (int i = 0; 6>i; i++) {
                Button b = findViewById(nSpeakerpositions[i]);
                boolean bFreePlaces = nSpeakerpositions[i] == R.id.buttonGM_room_nplaces_free;
                final int place = i + 1;
                b.setOnClickListener(v -> onPositionCountClick(place, bFreePlaces, type, _modeOrNull, v));
            }
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "45391 ", e);
        }
    }

    /**
     * Expects the caller to have set roomSetup. Replaces its recipe with a fresh one for the type,
     * restores subwoofers for the mode, caches the current microphone position, builds series "M"
     * and moves on to the folder name step. A Polardiag30 recipe ends the guide after measuring.
     */
    private void startMeasurement(RoomConfig.MeasurementType type, String _modeOrNull) {
        try {
            roomSetup.recipe = (new RoomConfig(this, type)).recipe;
            roomSetup.restoreSubwoofers(_modeOrNull);

            stepSwitchers[0].setDisplayedChild(1);
            stepLayouts[0].setVisibility(View.VISIBLE);
            roomSetup.cachedPosition = roomSetup.getCurrentMicrophone(this);
            measurementSeries = MeasurementSeries.createSeries(this, roomSetup, "M", sampleRate);
            stepSwitchers[1].setDisplayedChild(0);
            setupFolderNameStep();

            if (measurementSeries.measurements.get(0).roomConfig.recipe.behaviour == RoomConfig.MeasurementType.Polardiag30) {
                hasFurtherSteps = false;
            }
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "47071 ", e);
        }
    }

    // stepSwitchers[1]
    private void setupFolderNameStep() {
        // Full simulation uses a fixed calibration delay and makes sure a series exists; otherwise
        // the series must already have been created by the caller.
        Button buttonGM_1_ok = findViewById(R.id.buttonGM_1_1_ok);
        if (measurementMode == MeasurementMode.FULL_SIMULATION) {
            calibrationDelaySamples = 111;
            measurementSeries = measurementSeries == null
                    ? MeasurementSeries.createSeries(this, roomSetup, "Quick", sampleRate)
                    : measurementSeries;
        }
        final TextInputEditText editText = findViewById(R.id.editTextGM_1_Foldername);
        // Shows the folder name without its first five characters; a name shorter than five
        // characters throws here.
        editText.setText(measurementSeries.folderName.substring(5));
        // The OK handler renames the folder and continues with the microphone step.
        buttonGM_1_ok.setOnClickListener(v -> onFolderNameOk(editText, v));
    }

    /**
     * Loads the microphone map once, shows the selected microphone names and the level meters,
     * restarts recording for the connection test (startedFrom 2) and wires the test-signal and
     * done buttons. From here on, leaving asks for confirmation.
     */
    private void updateMicInfo() {
        if (micSettings == null) micSettings = SetupPreferenceActivity.getMicrophoneMap(this);
        // "1" means a stereo microphone; any other value or a missing key means mono.
        boolean bMicL_is_X_and_R_is_Y = "1".equals(micSettings.get("mic_selected_isStereo"));
        RoomConfig.ChannelLayout channelLayout = bMicL_is_X_and_R_is_Y
                ? RoomConfig.ChannelLayout.speakerMono__micStereo
                : RoomConfig.ChannelLayout.speakerStereo__micMono;

        String uncalibrated = this.getString(R.string.uncalibrated_microphone);
        String micL = micSettings.get("mic_selected_L");
        // Empty names are shown as the uncalibrated label; equal left and right names are shown
        // once.
        if (micL.length() == 0) micL = uncalibrated;
        String micR = micSettings.get("mic_selected_R");
        String micMono = micSettings.get("mic_selected_mono");
        String shownStereo = "Stereo ";
        if (micR.equals(micL)) {
            shownStereo += "L, R: " + micL;
        } else {
            shownStereo += "L:" + micL + " R:" + (micR.length() == 0 ? uncalibrated : micR);
        }
        String shown = micMono.length() == 0 ? uncalibrated : micMono;
        TextView textView = findViewById(R.id.textViewGM_2_micInfo);
        textView.setText(channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo
                ? shownStereo
                : shown);
        stepSwitchers[2].setDisplayedChild(0);
        findViewById(R.id.buttonGM_2_micConfig).setOnClickListener(v -> onMicConfigClick(v));

        vuMeter1 = findViewById(R.id.progressBarGMvuMeter1);
        vuMeter2 = findViewById(R.id.progressBarGMvuMeter2);
        vuMeter2.setVisibility(channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo ? View.VISIBLE : View.GONE);

        stepSwitchers[2].setDisplayedChild(0);
        // Stops any running recording thread through its running flag and drops it, so that
        // startRecordPlay starts a fresh one with the current channel layout.
        if (AudioRecordMgr.recordingThread != null) AudioRecordMgr.recordingThread.running = false;
        AudioRecordMgr.recordingThread = null;
        startRecordPlay(2);

        confirmMessage = DeviceDiagnostics.chooseStringByLocale("Really stop this measurement?", "Messung wirklich abbrechen?");
        testSignalButton = findViewById(R.id.buttonGM_2_1_testSignal);
        testSignalButton.setOnClickListener(v -> onTestSignalClick(v));
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only warns; the test goes on even with a muted microphone.
        boolean bMuted = audioManager.isMicrophoneMute();
        if (bMuted)
            DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("Android says: Microfon muted!", "Android meldet: Mikrofon stummgeschaltet!"), this);
        findViewById(R.id.buttonGM_2_connectionTestDone).setOnClickListener(v -> onConnectionTestDone(v));
    }


    private void buildMicCalibration() {
        // Shows the mono or stereo panel matching the stored flag, then fills three spinners with
        // the uncalibrated entry first and every microphone name after it in map order,
        // preselecting the stored name.
        stepSwitchers[3].setDisplayedChild(0);
        ViewSwitcher vs = findViewById(R.id.viewswitcherGM_3_monoStereo);
        boolean bMicL_is_X_and_R_is_Y = "1".equals(micSettings.get("mic_selected_isStereo"));
        vs.setDisplayedChild(bMicL_is_X_and_R_is_Y ? 1 : 0);
        RadioButton radioButtonGM_3_miccal_monoMic = findViewById(R.id.radioButtonGM_3_miccal_monoMic);
        RadioButton radioButtonGM_3_miccal_stereoMic = findViewById(R.id.radioButtonGM_3_miccal_stereoMic);
        radioButtonGM_3_miccal_monoMic.setChecked(!bMicL_is_X_and_R_is_Y);
        radioButtonGM_3_miccal_stereoMic.setChecked(bMicL_is_X_and_R_is_Y);
        // The two radio buttons are kept exclusive by hand: checking one unchecks the other, and
        // the stereo one also switches the panel.
        radioButtonGM_3_miccal_monoMic.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onMonoMicChecked(buttonView, isChecked));
        radioButtonGM_3_miccal_stereoMic.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onStereoMicChecked(vs, buttonView, isChecked));

        Spinner[] vs2 = new Spinner[3];
        vs2[0] = findViewById(R.id.spinnerGMStep3monoCurve);
        vs2[1] = findViewById(R.id.spinnerGMStep3stereoLCurve);
        vs2[2] = findViewById(R.id.spinnerGMStep3stereoRCurve);
        String[] channelName2 = new String[3];
        channelName2[0] = "mic_selected_mono";
        channelName2[1] = "mic_selected_L";
        channelName2[2] = "mic_selected_R";
        for (int i1 = 0; 3 > i1; i1++) {
            Spinner spinner = vs2[i1];
            spinner.setVisibility(View.VISIBLE);
            String micName = micSettings.get(channelName2[i1]);
            ArrayList<String> measnames = new ArrayList<>();
            measnames.add(this.getString(R.string.uncalibrated_microphone));
            int selectedRow = 0;
            // Keys with the "mic_selected_" prefix are settings, not names, so they are left out;
            // if the stored name is not found, row 0, uncalibrated, stays selected.
            for (String key : micSettings.keySet()) {
                if (!key.startsWith("mic_selected_")) {
                    measnames.add(key);
                    if (key.equals(micName))
                        selectedRow = measnames.size() - 1;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, measnames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedRow);
        }
        ((TextView) findViewById(R.id.textViewGMStep3monoCurve)).setText(R.string.you_can_register_mic);
        ((TextView) findViewById(R.id.textViewGMStep3stereoCurve)).setText(R.string.you_can_register_mic);

        // Save buttons write to the default SharedPreferences only; back buttons copy the
        // selection into the in-memory map and close the step.
        findViewById(R.id.buttonGM_3_saveStereoMic).setOnClickListener(v -> saveStereoMic(vs2, v));
        findViewById(R.id.buttonGM_3_saveMonoMic).setOnClickListener(v -> saveMonoMic(vs2, v));
        findViewById(R.id.buttonGM_3_backStereoMic).setOnClickListener(v -> onBackStereoMic(vs2, v));
        findViewById(R.id.buttonGM_3_backMonoMic).setOnClickListener(v -> onBackMonoMic(vs2, v));
    }

    private void buildMeasureStep() {
        // Builds the temporary measurements for the current index without advancing it.
        prepareMeasurement(0, "createView4_measureSkip");

        stepSwitchers[4].setDisplayedChild(0);
        updateButtons();
        // Global setting with 0 as the default when unset; the hint shows for 10 seconds only when
        // airplane mode is off.
        boolean bAirplane = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        if (!bAirplane)
            Snackbar.make(findViewById(android.R.id.content), DeviceDiagnostics.chooseStringByLocale("Airplane mode during measurement can improve the result.", "Flugmodus w\u00e4hrend der Messung kann die Ergebnisse verbessern."), 10000)
                    .setAction("Action", null).show();

        Button measurement = (Button) findViewById(R.id.buttonGM_4_2_measure);
        Button stopMeasurementShowResults = (Button) findViewById(R.id.buttonGM_4_2_StopMeasViewResults);
        // The measure button disables itself and the results button before the sweeps start;
        // updateButtons enables them again.
        measurement.setOnClickListener(v -> onMeasureClick(measurement, stopMeasurementShowResults, v));

        stopMeasurementShowResults.setOnClickListener(this::onViewResultsClick);

        Button skipButton = (Button) findViewById(R.id.buttonGM_4_2_skip__listeningTest);
        // Hidden at first; updateButtons sets its text to either the skip or the listening-test
        // string, and onSkipClick tells them apart by that text.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(v -> onSkipClick(skipButton, v));
    }

    private void finishStep(View v) {
        // Collapses every step, including ones never opened.
        for (ViewSwitcher vs : stepSwitchers) {
            vs.setDisplayedChild(1);
        }
        // The room-modes dialog follows unless a Polardiag30 recipe cleared hasFurtherSteps.
        if (hasFurtherSteps) {
            showRoomModesDialog();
        } else {
            Snackbar.make(v, "No further action to be done.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    private void finishMeasurement() {
        // When stopped, calibration, saving and advancing are skipped; the UI is reset either way.
        if (!stopped) {
            RoomConfig ms0 = tmpMeasurements[0].roomConfig;
            RoomConfig.SpatialPosition smp = ms0.getCurrentMicrophone(this);
            // Distances from the current microphone to each speaker, converted to samples below.
            double distL = smp.distanceTo(ms0.getSpeaker('L',false));
            double distR = smp.distanceTo(ms0.getSpeaker('R',false));
            // Converts a distance to samples with speedOfSound * 1000 as divisor; e.g. 3430 at
            // 48000 Hz with speedOfSound 343 gives 3430 * 48000 / 343000 = 480 samples.
            int distSamplesL = (int) (distL * sampleRate / (SetupPreferenceActivity.speedOfSound * 1000));
            int distSamplesR = (int) (distR * sampleRate / (SetupPreferenceActivity.speedOfSound * 1000));
            // Measured delay minus acoustic travel leaves the system's own play-to-record delay
            // for each channel; with correct positions both should agree.
            int deltaSamplesL = delaySamplesL - distSamplesL;
            int deltaSamplesR = delaySamplesR - distSamplesR;
            int ALLOW_DIFF_CM = 100;
            // 100 is converted to samples with the same speedOfSound-based scale used for the
            // distances.
            int ALLOW_DIFF_SAMPLES = sampleRate * ALLOW_DIFF_CM / (SetupPreferenceActivity.speedOfSound * 100);
            // A first calibration is taken when none is known and both channel delays differ by at
            // most the allowance, e.g. 48000 * 100 / 34300 = 139 samples with speedOfSound 343.
            boolean makeTunerPhaseOrientationCalib = POS_UNKNOWN == calibrationDelaySamples && Math.abs(deltaSamplesR - deltaSamplesL) <= ALLOW_DIFF_SAMPLES && distSamplesL > 0 && deltaSamplesR > 0;
            // A third of the allowance, 46 samples in that example, lets the calibration be
            // updated even when one is already known.
            int ALLOW_DIFF_SAMPLES_Moved = ALLOW_DIFF_SAMPLES / 3;
            boolean makeTunerPhaseOrientationMoved = Math.abs(deltaSamplesR - deltaSamplesL) < ALLOW_DIFF_SAMPLES_Moved && distSamplesL > 0 && deltaSamplesR > 0;
            if (makeTunerPhaseOrientationCalib || makeTunerPhaseOrientationMoved) {
                FileStorage.logDebug(this, LOG_TAG, "delayRecAfterPlaySamples="+
                        (calibrationDelaySamples != POS_UNKNOWN ? "" + calibrationDelaySamples :"POS_UNKNOWN" )
                        +" ge\u00e4ndert um "+((deltaSamplesR + deltaSamplesL) / 2 - calibrationDelaySamples )+" Samples zu "+
                        (deltaSamplesR + deltaSamplesL) / 2  +
                        "ENTFERNUNG: distSamplesL=" + distSamplesL + " distSamplesR=" + distSamplesR +
                        " DELAY: delaySamplesL=" + delaySamplesL + " delaySamplesR=" + delaySamplesR +
                        " DIFF: deltaSamplesL=" + deltaSamplesL + " deltaSamplesR=" + deltaSamplesR +
                        " DIFF_SAMPLES(must be low)=" + Math.abs(deltaSamplesR - deltaSamplesL) + " ALLOW_DIFF_SAMPLES=" + ALLOW_DIFF_SAMPLES);
                // The average of both channels; e.g. 500 and 520 give 510.
                calibrationDelaySamples = (deltaSamplesR + deltaSamplesL) / 2;
            } else {
                FileStorage.logDebug(this, LOG_TAG, "delayRecAfterPlaySamples="+
                                (calibrationDelaySamples != POS_UNKNOWN ? "" + calibrationDelaySamples :"POS_UNKNOWN" )
                        + " NICHT ge\u00e4ndert. ENTFERNUNG: distSamplesL=" + distSamplesL + " distSamplesR=" + distSamplesR +
                        " DELAY: delaySamplesL=" + delaySamplesL + " delaySamplesR=" + delaySamplesR +
                        " DIFF: deltaSamplesL=" + deltaSamplesL + " deltaSamplesR=" + deltaSamplesR +
                        " DIFF_SAMPLES(must be low)=" + Math.abs(deltaSamplesR - deltaSamplesL) + " ALLOW_DIFF_SAMPLES=" + ALLOW_DIFF_SAMPLES);
            }
            // ACCEPT_BAD_MICDATA and FIRST_ORDER_LOWPASS save just like production.
            if (measurementMode == MeasurementMode.PRODUKTIVBETRIEB
                || measurementMode == MeasurementMode.ACCEPT_BAD_MICDATA
                || measurementMode == MeasurementMode.FIRST_ORDER_LOWPASS) {
                // save returns an error text or null. Afterwards the recording is dropped and the
                // impulse response cut to the preferred duration, e.g. 500 ms at 48000 Hz keeps
                // 24000 samples.
                String sError = tmpMeasurements[0].save(this);
                int irDurationRequestedSamples = sampleRate * SetupPreferenceActivity.getIrDurationMs(this) / 1000;
                tmpMeasurements[0].recordedSamples = null;
                ImpulseResponse.crop(tmpMeasurements[0].impulseResponse, 0, irDurationRequestedSamples);
                String sErrorR;
                if (tmpMeasurements[1] != null) {
                    sErrorR = tmpMeasurements[1].save(this);
                    tmpMeasurements[1].recordedSamples = null;
                    ImpulseResponse.crop(tmpMeasurements[1].impulseResponse, 0, irDurationRequestedSamples);
                } else {
                    sErrorR = null;
                }
                // Two failures give one message with the left error; a single failure names its
                // channel.
                if (sError != null && sErrorR != null) {
                    DialogHelper.showMessageByType(this, null,
                            DeviceDiagnostics.chooseStringByLocale("Measurement not saved: ","Messung nicht gespeichert: ")+
                            sError, null, DialogHelper.MessageType.EMT_MB_OK);
                } else {
                    if (sError != null) {
                        DialogHelper.showMessageByType(this, null, DeviceDiagnostics.chooseStringByLocale("Left channel not saved: ","Linker Kanal nicht gespeichert: ")+sError,
                                null, DialogHelper.MessageType.EMT_MB_OK);
                    } else if (sErrorR != null) {
                        DialogHelper.showMessageByType(this, null, DeviceDiagnostics.chooseStringByLocale("Right channel not saved: ","Rechter Kanal nicht gespeichert: ")+sErrorR,
                                null, DialogHelper.MessageType.EMT_MB_OK);
                    }
                }
            }
            // The accepted measurements join the session list before prepareMeasurement advances
            // the index and builds the next ones.
            allMeasurements.add(tmpMeasurements[0]);
            if (tmpMeasurements[1] != null) {
                allMeasurements.add(tmpMeasurements[1]);
            }
            prepareMeasurement(1,"findPosFinish4_calc");
        }
        // Returns the measurement step to its idle view and refreshes the buttons even when
        // stopped.
        innerGuideSwitcher.setDisplayedChild(0);
        // Deactivates measurements of other folders so that only this series stays active.
        releaseOtherMeasurements(measurementSeries.folderName);
        logStatus("findPosFinish4_calc");
        updateButtons();
    }

    //endregion

    //region onClick
    private void onRoomSelected(Spinner spinner, RoomConfig.MeasurementType type, String _modeOrNull, View v) {
        // The selected room is used directly; its recipe is replaced here and again in
        // startMeasurement.
        roomSetup = (RoomConfig) spinner.getSelectedItem();
        roomSetup.recipe = (new RoomConfig(this, type)).recipe;
        startMeasurement(type, _modeOrNull);
    }

    public void onPositionCountClick(int place, boolean free, RoomConfig.MeasurementType type, String modeOrNull, View view) {
        // Records the last UI action for crash reports.
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".buttonGM_room_nplaces nPlaces="+place);
        // Creates a new room named from the prefix and the count.
        roomSetup = new RoomConfig(RoomConfig.DIRECTORY_ROOMS, RoomConfig.NEW_ROOM_PREFIX+place);
        roomSetup.roomName = (free ? DeviceDiagnostics.chooseStringByLocale("","") : "" + place) + DeviceDiagnostics.chooseStringByLocale(" microphone positions "," Mikrofon Positionen ");
        startMeasurement(type, modeOrNull);
    }

    private void onFolderNameOk(TextInputEditText editText, View v) {
        FileStorage.setCrashlyticsSetting(this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".buttonGM_1_1_ok Foldername=" + editText.getText().toString());
        // renameFolder returns the changed name when characters were not allowed and null
        // otherwise; only a change shows a notice.
        String sanitized = measurementSeries.renameFolder(editText.getText().toString());
        if (sanitized!=null) Snackbar.make(findViewById(android.R.id.content), "Due to unallowed charactes changed to "+sanitized, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        DeviceDiagnostics.hideKeyboard(this);
        stepSwitchers[1].setDisplayedChild(1);
        stepLayouts[1].setVisibility(View.VISIBLE);
        updateMicInfo();
    }

    private void onMicConfigClick(View v) {
        // Turns the test tone off and stops recording before step 3, which also clears any
        // calibration delay.
        testSignalButton.setTag("");
        testSignalButton.setBackgroundColor(Color.LTGRAY);
        stopTestSignal();
        stepSwitchers[2].setDisplayedChild(1);
        stepLayouts[2].setVisibility(View.VISIBLE);
        buildMicCalibration();
    }

    /**
     * Toggles the connection-test tone by the button's tag. Turning it on sets a 1000 Hz sine with
     * the connection-test label, which makes showLevels feed the meters, and starts the player.
     * Turning it off clears the tag and sets the phase to negativeOne without calling
     * stopPlayback.
     */
    private void onTestSignalClick(View v) {
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".onPlayTestSignalClick "+ testSignalButton.getTag());
        testSignalButton.setBackgroundColor(Color.LTGRAY);
        if ("ON".equals(testSignalButton.getTag())) {
            testSignalButton.setTag("");
            testSignalTrack.phase=WaveSettings.negativeOne;
        } else {
            testSignalButton.setTag("ON");
            testSignalButton.setBackgroundColor(Color.RED);
            testSignalTrack.frequency=1000.0;
            testSignalTrack.label = "WGS_TAG_CONNECTION_TEST";
            testSignalTrack.type=SignalGenerator.WaveType.SINUS;
            AudioPlayerMgr.getInstance().startPlaying(this, null, false, "GM.ts", AudioPlayerMgr.PlayMode.DEEP_CLEAN);
            testSignalTrack.phase=WaveSettings.zero;
        }
    }

    /**
     * Stops tone and recording, collapses the connection test and opens the measurement step.
     */
    private void onConnectionTestDone(View v) {
        testSignalButton.setTag("");
        testSignalButton.setBackgroundColor(Color.LTGRAY);
        stopTestSignal();
        stepSwitchers[2].setDisplayedChild(1);
        stepLayouts[2].setVisibility(View.VISIBLE);
        buildMeasureStep();
    }

    /**
     * Writes the mono choice to preferences only; the in-memory map and the open step are left as
     * they are.
     */
    private void saveMonoMic(Spinner[] spinners, View v) {
        SharedPreferences persistentDeviceDirectory = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = persistentDeviceDirectory.edit();
        e.putString("mic_selected_isStereo", "0");
        e.putString("mic_selected_mono", spinners[0].getSelectedItem() == null ? "" : spinners[0].getSelectedItem().toString());
        e.apply();
    }

    private void onBackStereoMic(Spinner[] spinners, View v) {
        saveMicSelection(true, spinners);
    }

    private void onBackMonoMic(Spinner[] spinners, View v) {
        saveMicSelection(false, spinners);
    }

    private void onMonoMicChecked(CompoundButton buttonView, boolean isChecked) {
        RadioButton radioButtonGM_3_miccal_stereoMic = findViewById(R.id.radioButtonGM_3_miccal_stereoMic);
        radioButtonGM_3_miccal_stereoMic.setChecked(!isChecked);
    }

    private void onStereoMicChecked(ViewSwitcher vs, CompoundButton buttonView, boolean isChecked) {
        vs.setDisplayedChild(isChecked ? 1 : 0);
        RadioButton radioButtonGM_3_miccal_monoMic = findViewById(R.id.radioButtonGM_3_miccal_monoMic);
        radioButtonGM_3_miccal_monoMic.setChecked(!isChecked);
    }

    private void saveStereoMic(Spinner[] spinners, View v) {
        SharedPreferences persistentDeviceDirectory = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = persistentDeviceDirectory.edit();
        e.putString("mic_selected_isStereo", "1");
        e.putString("mic_selected_L", spinners[1].getSelectedItem() == null ? "" : spinners[1].getSelectedItem().toString());
        e.putString("mic_selected_R", spinners[2].getSelectedItem() == null ? "" : spinners[2].getSelectedItem().toString());
        e.apply();
    }

    private void onMeasureClick(Button measurement, Button stopMeasurementShowResults, View v) {
        measurement.setEnabled(false);
        stopMeasurementShowResults.setEnabled(false);
        playSweeps();
    }

    /**
     * Opens the results screen for this series' folder.
     */
    private void onViewResultsClick(View v) {
        Intent intent = new Intent(this, ResponseActivity.class);
        intent.putExtra(EXTRA_MEASUREMENT_TO_SHOW, measurementSeries.folderName);
        startActivity(intent);
    }

    private void onSkipClick(Button skipButton, View v) {
        // The button's text decides: the listening-test text collapses steps 4 and 5 and continues
        // with finishStep, any other text only refreshes the buttons.
        if ( getString(R.string.listening_test).contentEquals(skipButton.getText())) {
            FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".buttonLT");
            stepSwitchers[4].setDisplayedChild(1);
            stepSwitchers[5].setDisplayedChild(1);
            stepLayouts[4].setVisibility(View.VISIBLE);
            stepLayouts[5].setVisibility(View.VISIBLE);
            finishStep(v);
        } else {
            FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, " != buttonLT");
            updateButtons();
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Without a confirmation message, back returns to the main screen at once; otherwise a
        // dialog that cannot be cancelled asks first.
        if (confirmMessage==null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage(confirmMessage);
            builder.setCancelable(false)
                .setPositiveButton("YES", (dialog, which) -> onLeaveConfirmed(dialog, which))
                .setNegativeButton("NO", (dialog, which) -> onLeaveCancelled(dialog, which));
            builder.show();
        }
    }

    /**
     * NO keeps the user on this screen; nothing else is done.
     */
    private static void onLeaveCancelled(DialogInterface dialog, int which) {
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * A "symmetry_1d_" prefix goes to the symmetry handler; any other result, null included, is
     * taken as a room mode and rebuilds the room picker.
     */
    private void handleHtmlDialogResult(String extResult) {
        getApplicationContext();
        if (DeviceDiagnostics.nullToEmpty(extResult).startsWith("symmetry_1d_")) {
            handleSymmetry1D(extResult);
        } else {
            buildRoomSpinner(extResult);
        }
    }

    private void handleSymmetry1D(String result) {
    }

    /**
     * Puts a status line per measurement into the crash-report keys, one key per index, plus one
     * key for each temporary measurement. Failures are only logged and never reach the caller.
     */
    private void logStatus(String from) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            StringBuilder sbStatus = new StringBuilder("Status at " + format.format(new Date()) + " (" + from + ") ");
            for (int i = 0; i < allMeasurements.size(); i++) {
                Measurement m = allMeasurements.get(i);
                // Each entry repeats the time-stamped header before its own description.
                String sMeasurement = sbStatus + " vAllMeasurements[" + i + "]="
                        + (m == null ? "null" : m.describeStatus(this) + " |\n");
                FileStorage.setCrashlyticsKey(this, false, LOG_TAG,
                        FileStorage.DiagnosticKey.Measurements_in_scope.name() + i, sMeasurement);
            }
            // A temporary measurement already in the list is not described twice.
            String sTmp0 = tmpMeasurements[0] == null ? "null"
                    : allMeasurements.contains(tmpMeasurements[0]) ? "yet contained in vAllMeasurements"
                    : tmpMeasurements[0].describeStatus(this);
            FileStorage.setCrashlyticsKey(this, false, LOG_TAG,
                    FileStorage.DiagnosticKey.Measurements_in_scope.name() + "mTmp[0]", sTmp0);
            String sTmp1 = "null";
            if (tmpMeasurements[1] != null) {
                sTmp1 = allMeasurements.contains(tmpMeasurements[1]) ? "yet contained in vAllMeasurements"
                        : tmpMeasurements[1].describeStatus(this);
            }
            FileStorage.setCrashlyticsKey(this, false, LOG_TAG,
                    FileStorage.DiagnosticKey.Measurements_in_scope.name() + "mTmp[1]", sTmp1);
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "36749 ", e);
        }
    }

    /**
     * Order matters: sampleRate is read first because the signal generator and the recording
     * depend on it, and the switchers and layouts are found before initFromIntent uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sampleRate = SetupPreferenceActivity.getSampleRate(this);
        hangWatcher = new HangWatcher(1000,
                DeviceDiagnostics.chooseStringByLocale("Slow start. Log:","Langsamer Start. Log:"),
                this, "hangwatcher_GM");
        ScreenOrientationHelper.setOrientationFromRotation(this);

        setContentView(R.layout.activity_guided_measurement);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The audio source is stored as a string and parsed; a non-numeric value throws here.
        String pref_key_audiosource = defaultSharedPreferences.getString("audioSource", Integer.toString(6));
        int prefAudioSource = Integer.parseInt(pref_key_audiosource);
        AudioRecordMgr.audioSource = prefAudioSource;
        stepSwitchers[0] = findViewById(R.id.viewswitcherGMStep0_room);
        stepSwitchers[1] = findViewById(R.id.viewswitcherGMStep1_foldername);
        stepSwitchers[2] = findViewById(R.id.viewswitcherGMStep2_connTest);
        stepSwitchers[3] = findViewById(R.id.viewswitcherGMStep3_micCal);
        stepSwitchers[4] = findViewById(R.id.viewswitcherGMStep4_findpos_measure_skip);
        stepSwitchers[5] = findViewById(R.id.viewswitcherGMStep5_outer_guide_stopMeasurement);
        innerGuideSwitcher = findViewById(R.id.viewswitcherGMStep5_inner_guide_stopMeasurement);
        stepSwitchers[6] = findViewById(R.id.viewswitcherGMStep6_results);
        stepLayouts[0] = findViewById(R.id.LinearLayoutGM_0_v2);
        stepLayouts[1] = findViewById(R.id.LinearLayoutGM_1_v2);
        stepLayouts[2] = findViewById(R.id.LinearLayoutGM_2_v2);
        stepLayouts[3] = findViewById(R.id.LinearLayoutGM_3_v2);
        stepLayouts[4] = findViewById(R.id.LinearLayoutGM_4_v2);
        stepLayouts[5] = findViewById(R.id.LinearLayoutGM_5_v2);
        stepLayouts[6] = findViewById(R.id.LinearLayoutGM_6_v2);

        // 15 colours each, indexed modulo 15 by position.
        primaryCurveColors = MeasurementSeries.interpolateColors(15, "#0000C6", "#FFFF00");
        secondaryCurveColors = MeasurementSeries.interpolateColors(15, "#C60000", "#B8FFB8");

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // Every switcher shares the same slide animations.
        for (ViewSwitcher vs : stepSwitchers) {
            vs.setInAnimation(in);
            vs.setOutAnimation(out);
            vs.setDisplayedChild(vs == stepSwitchers[0] ? 0 : 1); // only step 0 starts expanded
        }
        for (LinearLayout ll : stepLayouts) {
            ll.setVisibility(View.INVISIBLE);
        }

        // Sets up the signal generator for the current rate; the calculation task later asks it
        // for the log sweep.
        SignalGenerator.forSampleRate(this, sampleRate);

        connectionTestInfo = findViewById(R.id.textViewGM_2_connectionTestInfo);
        instructionView = findViewById(R.id.textViewGM_5_v1instruction);

        initFromIntent();
    }

    /**
     * Stops what a pause interrupts: the stopped flag ends a running calculation between channels,
     * the progress is reset, and both the recording thread and playback stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".ONPAUSE");
        stopped = true;
        updateProgress(0, "");
        if (AudioRecordMgr.recordingThread != null) AudioRecordMgr.recordingThread.running = false;
        AudioPlayerMgr.getInstance().stopPlayback(true, LOG_TAG+".onPause");
        FileStorage.logDebug(this, LOG_TAG, "Fragment.onPause() STOPPING Rec+Play");
    }

    /**
     * Clears stopped, then in the listening-test case loads the series named in the intent, uses
     * its measurements as the session list and opens the room-modes dialog; a missing series shows
     * an alert.
     */
    @Override
    public void onResume() {
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".onResume");
        // A pause stopped the running measurement; back in front, the user may go on with it.
        stopped = false;
        String extraMeasurement = getIntent().getStringExtra(EXTRA_ROOMMODE_LISTENING_TEST);
        if (extraMeasurement != null) {
            Snackbar.make(findViewById(android.R.id.content), "Listening test for "+extraMeasurement, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            measurementSeries = MeasurementSeries.getSeries(extraMeasurement, this);
            if (measurementSeries != null) {
                allMeasurements = measurementSeries.measurements;
                showRoomModesDialog();
            } else {
                DialogHelper.showAlert(this,"Error", "Measurement series data "+extraMeasurement+File.separator+"measurement_list.xml not found.");
            }
        }

        super.onResume();

    }

    /**
     * Locks landscape once the activity is no longer visible.
     */
    @Override
    public void onStop() {
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".ONSTOP");
        ScreenOrientationHelper.lockLandscape(this);
        super.onStop();
    }

    /**
     * Copies the speaker positions of the current measurement to the following measurements of the series.
     */
    @Override
    public void onPositionChanged() {

        // Runs when the room-position dialog closes.
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".onRoomPosDialogClose");
        tmpMeasurements[0].roomConfig.getCurrentMicrophone(this);
        FileStorage.logDebug(this, LOG_TAG, "onRoomPosDialogClose mTmp[0].measurementRoomParms " + tmpMeasurements[0].roomConfig.describe());
        // Source positions of speakers L, R and '1' to '4'; a null entry means that speaker does
        // not exist in this measurement.
        RoomConfig.SpatialPosition l = tmpMeasurements[0].roomConfig.getSpeaker('L', false);
        RoomConfig.SpatialPosition r = tmpMeasurements[0].roomConfig.getSpeaker('R', false);
        RoomConfig.SpatialPosition l4 = tmpMeasurements[0].roomConfig.getSpeaker('1', false);
        RoomConfig.SpatialPosition r4 = tmpMeasurements[0].roomConfig.getSpeaker('2', false);
        RoomConfig.SpatialPosition front = tmpMeasurements[0].roomConfig.getSpeaker('3', false);
        RoomConfig.SpatialPosition rear = tmpMeasurements[0].roomConfig.getSpeaker('4', false);
        RoomConfig.SpatialPosition[] aOld = new RoomConfig.SpatialPosition[]{l, r, l4, r4, front, rear};
        // In multi-position recipes only the current and following measurements receive the
        // positions; otherwise every measurement from 0 does.
        boolean bMulti = measurementSeries.measurements.get(0).roomConfig.recipe.extra != 0;
        for (int i = bMulti ? measurementIndex : 0; measurementSeries.measurements.size()>i; i++) {
            Measurement m = measurementSeries.measurements.get(i);
            RoomConfig msTarget = m.roomConfig;
            // The target speaker is requested with true only where a source position exists.
            RoomConfig.SpatialPosition [] aCurrent = new RoomConfig.SpatialPosition[] {
                    msTarget.getSpeaker('L', l!=null),
                    msTarget.getSpeaker('R', r!=null),
                    msTarget.getSpeaker('1', l4!=null),
                    msTarget.getSpeaker('2', r4!=null),
                    msTarget.getSpeaker('3', front!=null),
                    msTarget.getSpeaker('4', rear!=null)
            };
            // Stops at the shorter array, so each pair is copied by position in the same order.
            for (int i0 = 0; aCurrent.length > i0 && aOld.length > i0; i0++) {
                // only existing positions are copied
                if (null != aOld[i0] && null != aCurrent[i0]) {
                    aCurrent[i0].setPosition(aOld[i0].xMm, aOld[i0].yMm, aOld[i0].hMm);
                }
            }
        }
        RoomConfig msLast = tmpMeasurements[0].roomConfig;
        int nPlaces = msLast.recipe.extra;
        // Number of positions: the larger of recipe.extra and the microphone count, at least 1.
        // Example: runningIndex 5 with 3 places gives 5 % 3 + 1 = 3, the last position, so the
        // room-modes dialog opens and finishMeasurement runs only through onFinishRequested.
        // Single-position recipes with extra 0 always finish here.
        int NUM_MEASUREMENTS = Math.max(1, Math.max(nPlaces, msLast.microphones.size()));
        int displayLocationNumber = msLast.runningIndex % NUM_MEASUREMENTS + 1;
        if (nPlaces != 0 && displayLocationNumber == NUM_MEASUREMENTS) {
            showRoomModesDialog();
        } else {
            finishMeasurement();
        }
    }

    /**
     * Record length in seconds: stereo runs need two sweeps plus four oversample spans, mono runs
     * one sweep plus two, each with 2.1 s added. E.g. a 3 s sweep with oversample 1 gives 12.1 s
     * for stereo, 580800 samples at 48000 Hz. Recording is stereo only when a stereo microphone is
     * selected.
     */
    public void startRecordPlay(int startedFrom) {
            double logsweepDurationRoom = SetupPreferenceActivity.getLogsweepDuration(this);
            boolean bStereo = isStereoMeasurement();
            double recordDuration = bStereo ? 2 * logsweepDurationRoom + SweepGenerator.oversample * 4 + 2.1 : logsweepDurationRoom + SweepGenerator.oversample * 2 + 2.1;
            LinkedHashMap<String, String> m = micSettings;
            boolean bMicL_is_X_and_R_is_Y = m!=null && "1".equals(m.get("mic_selected_isStereo"));

            RoomConfig.ChannelLayout channelLayout = bMicL_is_X_and_R_is_Y
                    ? RoomConfig.ChannelLayout.speakerMono__micStereo
                    : RoomConfig.ChannelLayout.speakerStereo__micMono;

            int nTotalSamples = (int) (recordDuration * sampleRate);
            AudioRecordMgr.getInstance().startRecording(this, startedFrom, (channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO), nTotalSamples);
    }

    @Override
    public void showMessage(String _text) {
            // Shows status text in the connection-test info line and counts the updates.
            connectionTestInfo.setText(_text);
            textUpdateCount++;
    }

    public Vector<Measurement> getMeasurementsForRoomModes() {
        // Works on a copy, so the session list stays unchanged; each temporary measurement is
        // added only once.
        Vector<Measurement> wholeSeries = new Vector<Measurement>(allMeasurements);
        if (tmpMeasurements[0] != null) {
            if (!wholeSeries.contains(tmpMeasurements[0])) wholeSeries.add(tmpMeasurements[0]);
        }
        if (tmpMeasurements[1] != null) {
            if (!wholeSeries.contains(tmpMeasurements[1])) wholeSeries.add(tmpMeasurements[1]);
        }
        return wholeSeries;
    }

    private boolean isStereoMeasurement() {
            // True only for the mixed cases, mono playback with stereo recording or stereo
            // playback with mono recording; these produce two measurements. Mono with mono gives
            // one, and stereo with stereo is refused by prepareMeasurement.
            boolean bRecAndPlayStereo = !isMonoPlayback() && AudioRecordMgr.channelConfig == AudioFormat.CHANNEL_IN_STEREO;
            boolean bMonoPlayMonoRec = isMonoPlayback() && AudioRecordMgr.channelConfig != AudioFormat.CHANNEL_IN_STEREO;
            return !bMonoPlayMonoRec && !bRecAndPlayStereo;
    }

    private boolean isMonoPlayback() {
        // Mono playback in subwoofer mode or whenever a stereo microphone is selected.
        boolean bSubwoofer = startMode != null && startMode.equals(MainActivity.MODE_SUBWOOFER);
        RoomConfig.ChannelLayout channelLayout = micSettings != null && "1".equals(micSettings.get("mic_selected_isStereo"))
                ? RoomConfig.ChannelLayout.speakerMono__micStereo
                : RoomConfig.ChannelLayout.speakerStereo__micMono;
        return bSubwoofer || channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo;
    }

    @Override
    public double getSettingValue(int settingID) {
            // Every setting ID reads as 0.0.
            return 0.0;
    }

    @Override
    public void onTextResult(String result) {
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".onHtmlDialogClose "+result);
        // The result is handled on the UI thread, since it may change views.
        runOnUiThread(()-> handleHtmlDialogResult(result));
    }

    @Override
    public void onDecision(boolean yesOK) {
        // Yes in phase-subwoofer mode goes through abortMeasurement without saving; otherwise a
        // speaker marked to ask for symmetry gets the symmetry dialog and all others the
        // room-position dialog. No aborts and rebuilds the measurement for the same position.
        FileStorage.setCrashlyticsSetting(this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".onFrOkCancelDialogClose(" + yesOK + ")");
        if (yesOK) {
            if (roomSetup.recipe.behaviour == RoomConfig.MeasurementType.PhaseSubwoofer) {
                abortMeasurement();
            } else {
                if (tmpMeasurements[0].roomConfig.speakers.get(0).positionMode == PositionMode.PM_ASK_SYMMETRY_FORCE_MOVE) {
                    showSymmetryDialog();
                } else {
                    showRoomPosDialog();
                }
            }
        } else {
            abortMeasurement();
        }
    }

    private void showSymmetryDialog() {
        // The answer returns as a result string through onTextResult and handleHtmlDialogResult.
        FileStorage.logDebug(this,LOG_TAG, "Show Symmetry Yes/No Dlg");
        FragmentManager fm = getSupportFragmentManager();
        HtmlDialogFragment dialog = HtmlDialogFragment.newInstance(null, R.raw.htmlasksymmetry_de, this);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, dialog)
                .addToBackStack(null).commit();
    }

    @Override
    public void onFinishRequested() {
        // In the listening-test case the results screen opens; otherwise the pending measurement
        // is finished and saved.
        if (getIntent().getStringExtra(EXTRA_ROOMMODE_LISTENING_TEST)!=null) {
            Intent intent = new Intent(this, ResponseActivity.class);
            intent.putExtra(EXTRA_MEASUREMENT_TO_SHOW, measurementSeries.folderName);
            startActivity(intent);
        } else {
            finishMeasurement();
        }
    }

    private void showRoomModesDialog() {
        // Room modes are computed on the UI thread only when no earlier computation left any.
        FileStorage.logDebug(this, LOG_TAG, "Show room-modes Dlg, user may do listening test");
        FragmentManager fm = getSupportFragmentManager();
        Vector<MeasurementSeries.RoomMode> rms = measurementSeries.evaluations;
        if (rms==null || rms.size()==0) computeRoomModes();
        roomModesDialog = RoomModesFragment.newInstance(this);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, roomModesDialog)
                .addToBackStack(null).commit();
    }

    public void computeRoomModes() {
        // Uses the accepted plus the temporary measurements and keeps the three most significant
        // modes.
        Vector<Measurement> measurements = getMeasurementsForRoomModes();
        measurementSeries.evaluations = MeasurementSeries.getRoomModes(this,
                measurements,  30, 180,
                MeasurementSeries.RoomMode.ModeSelection.THREE_MOST_SIGNIFICANT);
        // placeholders that no real mode replaced (their one sample has no measurement) are not offered
        if (measurementSeries.evaluations != null) measurementSeries.evaluations.removeIf(rm -> rm.samples.get(0).measurements == null);
    }


    @Override
    public void showLevels(double rms, double rms4per, double rms50, double lfoPeriod, int channelFlag) {
            // Only the connection-test tone drives the meters; rms is treated as a dB value.
            if ("WGS_TAG_CONNECTION_TEST".equals(testSignalTrack.label)) {
                // Example: -50 dB gives (30 / 45) * 20 = 13 %, -25 dB gives 10 / 20 * 60 + 20 = 50
                // %, -5 dB gives 30 / 15 * 20 + 80 = 120; below -80 dB the fraction is clamped to
                // 0.
                int nPercent50OrNullIfDiagramIsOff;
                double db = rms;
                // piecewise linear VU scale: -80..-35 dB -> 0..20 %, -35..-15 dB -> 20..80 %, above -> 80 % and more
                if (db < -35.0) {
                    double fraction = (db + 80.0) / 45.0;
                    nPercent50OrNullIfDiagramIsOff = (int) ((fraction > 0.0 ? fraction : 0.0) * 20.0);
                } else if (db >= -35.0 && db <= -15.0)
                    nPercent50OrNullIfDiagramIsOff = (int) ((db + 35.0) / 20.0 * 60.0) + 20;
                else
                    nPercent50OrNullIfDiagramIsOff = (int) ((db + 35.0) / 15.0 * 20.0) + 80;

                // Mono and left levels go to the first meter, right levels to the second; other
                // channel flags are ignored.
                if (channelFlag==AudioFormat.CHANNEL_IN_MONO || channelFlag==AudioFormat.CHANNEL_IN_LEFT)
                    vuMeter1.setProgress(nPercent50OrNullIfDiagramIsOff);
                else if (channelFlag==AudioFormat.CHANNEL_IN_RIGHT)
                    vuMeter2.setProgress(nPercent50OrNullIfDiagramIsOff);
            } else if (testSignalTrack.label == "WGS_TAG_ROOMMODE") {
                roomModesDialog.updateLevel(rms, rms4per, rms50, lfoPeriod, channelFlag);
            }
    }

    @Override
    public void showSpectrum(double[] im_console, int nDebugPixels) {
    }

    @Override
    public Vector<WaveSettings> loadWaveforms(String tagOrNull, Vector<WaveSettings> settingsOrNull, SignalGenerator.PlayMode situation) {
            // Without given settings, the shared test-signal track is the waveform to play.
            if (settingsOrNull == null || settingsOrNull.size()==0) {
                settingsOrNull = new Vector<WaveSettings>();
                settingsOrNull.add(testSignalTrack);
            }
            switch (situation) {
                case PLAY_FINITE_DURATION_JUST_FINISHED:
                    // When a finite play ends, a sweep is marked finished, a room-mode tone
                    // advances the dialog's selection or is marked finished when no dialog exists,
                    // and any other label is logged as an error. The list is returned for the
                    // player to use.
                    if ("WGS_TAG_LOGSWEEP_XXX".equals(testSignalTrack.label)) {
                        testSignalTrack.finished = true;
                    } else if ("WGS_TAG_ROOMMODE".equals(testSignalTrack.label)) {
                        if (roomModesDialog != null) {
                            roomModesDialog.advanceSelection(tagOrNull, settingsOrNull);
                        } else {
                            testSignalTrack.finished = true;
                        }
                    } else {
                        FileStorage.logError(this, LOG_TAG, "43045 _tagOrNull=" + tagOrNull + " _situation=" + situation, null);
                    }
                    break;
                default:
                    break;
            }
            return settingsOrNull;
    }

    @Override
    public void onWaveformReady(Vector<WaveSettings> settings, long[] sweepPositions, long rec_recordStart) {
        try {
            // Recording errors are reported first; any exception there is only logged, so the
            // evaluation still starts.
            AudioRecordMgr.recordingThread.status.reportErrors();
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "44754 ", e);
        }
        String label = settings.get(0).label;
        FileStorage.logDebug(this, LOG_TAG, "onTrackFinished _tagOrNull="+label);
        // A finished sweep starts the background evaluation with the sweep play positions and the
        // record start; a room-mode tone is handed to the dialog or, without one, stops the test
        // signal.
        if ("WGS_TAG_LOGSWEEP_XXX".equals(label)) {
            updateProgress(40,"playing Sweeps finished");
            AsyncTask<Object, Object, Object> task = new MeasurementCalcTask(this, sweepPositions, rec_recordStart);
            // The task is passed as its own parameter; doInBackground reads its fields instead.
            task.execute(task);
        } else if ("WGS_TAG_ROOMMODE".equals(label)) {
            if (roomModesDialog != null) {
                roomModesDialog.showRoomModesDummy(settings);
            } else {
                stopTestSignal();
            }
        }
    }

    @Override
    public void onAudioData(short[] buffer) {
        for (short sample : buffer) {
        }
        System.currentTimeMillis();
    }

    private void prepareRoomModes() {
        // Computes the room modes in the background ahead of the room-modes dialog, which
        // recomputes only if none are present; the result is left in the series' evaluations.
        try {
            new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object[] params) {
                    Thread.currentThread().setName("prepareAsync_RoomModes");
                    publishProgress(DeviceDiagnostics.chooseStringByLocale("Calculating room modes...","Berechne Raummoden..."));
                    computeRoomModes();
                    return measurementSeries.evaluations;
                }

                @Override
                protected void onPostExecute(Object eh) {
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                }
            }.execute(this);
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "34003 ", e);
        }
    }

    private void updateProgress(int pos, String s) {
        // Looks the views up on every call and must run on the UI thread, as from onProgressUpdate
        // or onPause.
        TextView tv2 = findViewById(R.id.textViewGM_5_v2inner);
        ProgressBar pb = findViewById(R.id.progressBarGM_5);
        pb.setProgress(pos);
        tv2.setText(s);
    }

    private void playSweeps() {
        // A new run clears stopped first so that the task and finishMeasurement proceed.
        stopped = false;
        updateProgress(10,DeviceDiagnostics.chooseStringByLocale("Please wait - playing Sweeps...","Bitte warten - spiele Testton..."));
        FileStorage.setCrashlyticsSetting(this,true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, ".playSweeps");
        // Simulation fills both measurements and goes straight to the accept dialog with fixed
        // delays, skipping playback and the task; it needs tmpMeasurements[1] to exist.
        if (measurementMode == MeasurementMode.FULL_SIMULATION) {
            tmpMeasurements[0].simulate(this);
            tmpMeasurements[1].simulate(this);
            showFrOkCancelDialog(7777, 7779, "simulation-23432 "); // pretend some results
        } else {
            // Shows the progress view while the sweep plays.
            innerGuideSwitcher.setDisplayedChild(1);
            startLogSweep();
        }
    }

    private void startLogSweep() {
        try {
            // The label routes the end-of-play callbacks to the evaluation; the sweep type follows
            // the playback layout.
            testSignalTrack.phase = WaveSettings.zero;
            testSignalTrack.label = "WGS_TAG_LOGSWEEP_XXX";
            testSignalTrack.type = isMonoPlayback() ? SignalGenerator.WaveType.LOGSWEEP_MONO : SignalGenerator.WaveType.LOGSWEEP_L_R;
            // Recording starts before playback so the whole sweep is captured.
            startRecordPlay(8);
            // A deep-clean start is used while the calibration is unknown, a new waveform once it
            // is known.
            if (calibrationDelaySamples == POS_UNKNOWN) {
                AudioPlayerMgr.getInstance().startPlaying(this, null, false, "GM.logsweep POS_UNKNOWN", AudioPlayerMgr.PlayMode.DEEP_CLEAN);
            } else {
                AudioPlayerMgr.getInstance().startPlaying(this, null, false, "KNOWN POS GM.logsweep", AudioPlayerMgr.PlayMode.NEW_WAFEFORM);
            }
            // Record buffer length right after playback starts; the calculation task uses it as
            // the origin of the first sweep in the recording.
            recordStartPos = AudioRecordMgr.getInstance().output.getLength();
            FileStorage.logDebug(this, LOG_TAG, "startPlayRecLogsweep: posAudioRecordMgrAtSweepBegin=" + recordStartPos);
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "44895 ", e);
        }
    }

    private void stopTestSignal() {
        // Clears the player's continue flag, stops recording and playback and forgets the
        // calibration delay, so the next sweep starts with an unknown delay.
        AudioPlayerMgr.getInstance().shouldContinue = false;
        calibrationDelaySamples = POS_UNKNOWN;
        stopped = true;
        if (AudioRecordMgr.recordingThread != null) AudioRecordMgr.recordingThread.running = false;
        AudioPlayerMgr.getInstance().stopPlayback(true, LOG_TAG + ".stopView2TestSignal");
    }

    /**
     * Close measurement, go back to recipe or main
     */
    private void abortMeasurement() {
        // Rebuilds the temporary measurements for the same position without saving.
        prepareMeasurement(0, "abortMeasurement");
        if ((buttonState & 2) == 0) buttonState = 0;
        // The calibration is forgotten only at the first position; later positions keep it.
        if (measurementIndex == 0)
            calibrationDelaySamples = POS_UNKNOWN;
        innerGuideSwitcher.setDisplayedChild(0);
        updateButtons();
    }

    private void updateButtons() {
        String sStopMeasurement = getString(R.string.stop_measurement_view_results);
        String sSkip = getString(R.string.skip);
        String sListeningTest = getString(R.string.listening_test);
        String sViewResults = getString(R.string.view_results);
        RoomConfig.MeasurementRecipe recipe = measurementSeries.measurements.get(0).roomConfig.recipe;
        boolean bPolar = recipe.behaviour == RoomConfig.MeasurementType.Polardiag30;
        // -1: first measurement, 0: any further one, 1: after the last one
        int firstLastAny = measurementIndex == 0 ? -1 : 0;
        // prepareMeasurement leaves tmpMeasurements[0] null once a multi-position series has no
        // further entry, which marks the state after the last one.
        if (recipe.extra != 0 && tmpMeasurements[0] == null) {
            firstLastAny = 1;
        }
        FileStorage.logDebug(this, LOG_TAG, "Show Buttons+Text for Measurement typ " + recipe
                + " - firstLastAny=" + (firstLastAny == -1 ? "FIRST" : firstLastAny == 0 ? "ANY" : "AFTER_LAST"));
        TextView textView = findViewById(R.id.textViewGM_4_v2);
        Button measure = findViewById(R.id.buttonGM_4_2_measure);
        Button stopMeasViewResults = findViewById(R.id.buttonGM_4_2_StopMeasViewResults);
        // Hidden in the lt_delay test mode.
        stopMeasViewResults.setVisibility(SetupPreferenceActivity.getTestConfig(this).testMode
                == SetupPreferenceActivity.TestConfig.TestMode.lt_delay ? View.GONE : View.VISIBLE);
        Button skip = findViewById(R.id.buttonGM_4_2_skip__listeningTest);
        // After the last position only the results and the listening test are offered.
        if (firstLastAny == 1) {
            measure.setEnabled(false);
            stopMeasViewResults.setEnabled(true);
            stopMeasViewResults.setText(sViewResults);
            skip.setEnabled(true);
            skip.setText(sListeningTest);
            buttonState = 4;
        } else {
            measure.setEnabled(true);
            // At the first measurement neither stopping nor the listening test is possible; polar
            // recipes may skip at any time.
            stopMeasViewResults.setEnabled(firstLastAny != -1);
            stopMeasViewResults.setText(sStopMeasurement);
            if (bPolar) {
                skip.setEnabled(true);
                skip.setText(sSkip);
            } else {
                skip.setEnabled(firstLastAny != -1);
                skip.setText(sListeningTest);
            }
            // The instruction is rebuilt from the session list and the temporary measurements, so
            // it follows the latest prepareMeasurement.
            SpannableString instruction = RoomConfig.buildMeasurementMessage(this, isStereoMeasurement(), allMeasurements, tmpMeasurements[0], tmpMeasurements[1]);
            instructionView.setText(instruction);
        }
    }

    /**
     * Deactivates all measurements that do not belong to the given folder.
     */
    private void releaseOtherMeasurements(String _folderName) {
        // Stored measurements are deactivated and persisted; the already loaded ones are only
        // flagged in memory. Matching uses getFolderName(true).
        for (Measurement em : ApplicationHifiApps.appState.loadMeasurements(false, this)) {
            if (em.active && !em.getFolderName(true).equals(_folderName)) {
                em.active = false;
                em.persist(this);
            }
        }
        for (Measurement em : ApplicationHifiApps.appState.loadedMeasurements) {
            if (em.active && !em.getFolderName(true).equals(_folderName)) {
                em.active = false;
            }
        }
    }

    /**
     * Creates the temporary measurement(s) for the next position; _dPos == 1 advances to the next position first.
     */
    private void prepareMeasurement(int _dPos, String fromf) {
        FileStorage.logDebug(this, LOG_TAG, "setMTmp(" + fromf + ")");
        // Both are set to null first, so an early return leaves none.
        tmpMeasurements[0] = tmpMeasurements[1] = null;
        boolean bRecAndPlayStereo = !isMonoPlayback() && AudioRecordMgr.channelConfig == AudioFormat.CHANNEL_IN_STEREO;
        boolean bMonoPlayMonoRec = isMonoPlayback() && AudioRecordMgr.channelConfig != AudioFormat.CHANNEL_IN_STEREO;
        if (bRecAndPlayStereo) {
            // Stereo playback with stereo recording is not supported and throws.
            throw new UnsupportedOperationException("34647 recAndPlaySTEREO");
        }
        // Advancing adds 2 for stereo runs and 1 for mono.
        if (_dPos==1) {
            measurementIndex += isStereoMeasurement() ? 2 : 1;
        }
        boolean bPolardiagramm = measurementSeries.measurements.get(0).roomConfig.recipe.extra != 0;
        // In multi-position recipes the index maps to a series entry; past the end nothing is
        // created, which updateButtons reads as finished. Other recipes always start from entry 0.
        if (bPolardiagramm && measurementSeries.measurements.size() < 1 + measurementIndex) {
            return;
        }
        Measurement orig = measurementSeries.measurements.get(bPolardiagramm ? measurementIndex : 0);

        // 'L' with a second 'R' measurement for stereo runs, 'M' for mono.
        char lr4s = isStereoMeasurement() ?'L':'M';
        double nSweepDuration = SetupPreferenceActivity.getLogsweepDuration(this);
        double lf= SetupPreferenceActivity.getLogsweepStartHz(this);
        double hf= SetupPreferenceActivity.getLogsweepEndHz(this);

        // Position number from 0: index 4 in a stereo series is position 2, so the path gets
        // suffix 3 and colour entry 2.
        int zPos0Pol1 = isStereoMeasurement() ? measurementIndex / 2 : measurementIndex;

        String sRGB = isStereoMeasurement()
                ? primaryCurveColors[zPos0Pol1 % 15]
                : secondaryCurveColors[zPos0Pol1 % 15];
        String compatibleColor4main = isStereoMeasurement()
                ? orig.primaryColor
                : orig.secondaryColor;

        String sRGB4IR0 = (bPolardiagramm ? compatibleColor4main : sRGB);
        // The path replaces the "U_" part of the series entry's path with the channel letter and
        // appends the 1-based position.
        tmpMeasurements[0] = new Measurement(
                orig.path.replace(File.separatorChar+"U_", ""+File.separatorChar+lr4s+"_") + (zPos0Pol1+1),
                lr4s,
                sRGB4IR0, nSweepDuration, lf, hf, sampleRate);
        tmpMeasurements[0].roomConfig.copyRoom(this, orig.roomConfig);
        // Copies the room, then advances positions according to the measurements already taken.
        tmpMeasurements[0].roomConfig.advancePositions(this, allMeasurements, false);
        {
            RoomConfig.ChannelLayout channelLayout = "1".equals(micSettings.get("mic_selected_isStereo"))
                    ? RoomConfig.ChannelLayout.speakerMono__micStereo
                    : RoomConfig.ChannelLayout.speakerStereo__micMono;

            // Microphone name L for a stereo microphone, mono otherwise; its calibration file is
            // the map value stored under that name.
            tmpMeasurements[0].roomConfig.microphoneName = micSettings.get("mic_selected_" + (channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo ? "L" : "mono"));
            tmpMeasurements[0].roomConfig.calibrationFilename = micSettings.get(DeviceDiagnostics.nullToEmpty(tmpMeasurements[0].roomConfig.microphoneName));
            // The device correction file is referenced only if it exists in the microphones
            // folder.
            File dcf = WavWriter.resolveWavFile(this, "microphones", SetupPreferenceActivity.deviceCorrectionFileName);
            tmpMeasurements[0].roomConfig.deviceCorrectionFilename = dcf.exists() ? SetupPreferenceActivity.deviceCorrectionFileName : null;
            tmpMeasurements[0].deviceInfo = DeviceDiagnostics.describeDevice(this);
            if (isStereoMeasurement()) {
                String sRGB2 = bPolardiagramm ? orig.secondaryColor : secondaryCurveColors[zPos0Pol1 % 15];
                tmpMeasurements[1] = new Measurement(
                        orig.path.replace(File.separatorChar+"U_", File.separatorChar+"R_") + (zPos0Pol1+1),
                        'R',
                        sRGB2, nSweepDuration, lf, hf, sampleRate);
                // The right measurement copies the prepared left room, so both share the same
                // positions.
                tmpMeasurements[1].roomConfig.copyRoom(this, tmpMeasurements[0].roomConfig);
                tmpMeasurements[1].roomConfig.microphoneName = micSettings.get("mic_selected_" + (channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo ? "R" : "mono"));
                tmpMeasurements[1].roomConfig.calibrationFilename = micSettings.get(DeviceDiagnostics.nullToEmpty(tmpMeasurements[1].roomConfig.microphoneName));
                tmpMeasurements[1].roomConfig.deviceCorrectionFilename = dcf.exists() ? SetupPreferenceActivity.deviceCorrectionFileName : null;

                // A stereo microphone sets channels L and R on the microphones; stereo speakers
                // with a mono microphone instead mute the left speaker in the right measurement.
                if (channelLayout == RoomConfig.ChannelLayout.speakerMono__micStereo) {
                    tmpMeasurements[0].roomConfig.getCurrentMicrophone(this).micChannelId='L';
                    tmpMeasurements[1].roomConfig.getCurrentMicrophone(this).micChannelId='R';
                    tmpMeasurements[0].roomConfig.getCurrentMicrophone(this).micChannel ="L";
                    tmpMeasurements[1].roomConfig.getCurrentMicrophone(this).micChannel ="R";
                } else {
                    tmpMeasurements[1].roomConfig.getSpeaker('L',  false).volume =0.0;
                    tmpMeasurements[1].roomConfig.getSpeaker('R', false).volume =1.0;
                }
                tmpMeasurements[1].deviceInfo = DeviceDiagnostics.describeDevice(this);

            } // of stereo-rec-play
        }
    }

    /**
     * Shows the dialog that lets the user accept or reject the measured delays.
     * @param result_L in samples
     * @param result_R in samples
     */
    private void showFrOkCancelDialog(int result_L, int result_R, String sHintOrEmptyForOK) {
        try {
            // If a pause stopped the run, abortMeasurement rebuilds the temporary measurements
            // before the rest goes on.
            if (stopped) abortMeasurement();
            delaySamplesL = result_L;
            delaySamplesR = result_R;
            RoomConfig room = tmpMeasurements[0].roomConfig;
            // The microphone position is computed only when a calibration delay is known. The
            // per-channel values minus calibration are scaled by speedOfSound * 100 / sampleRate and
            // passed times 10.
            if (calibrationDelaySamples != POS_UNKNOWN) {
                // Example: result_L 5000, calibration 4500, speedOfSound 343 give 500 * 34300 /
                // 48000 = 357, passed as 3570.
                FileStorage.logDebug(this, LOG_TAG,
                        "showFrOkCancelDialog(_result_L=" + result_L + " samples" + ", _result_R=" + result_R + " samples" + ") CALIBRATION "
                        + (calibrationDelaySamples == 0 ? "TO DO"
                                : "YET DONE. delayRecAfterPlaySamples=" + calibrationDelaySamples));

                int ncents = SetupPreferenceActivity.speedOfSound * 100;
                int rate = sampleRate;
                int rLMinusr = (result_L - result_R) * ncents / rate;
                // The long cast keeps the product from overflowing; 70000 samples times 34300
                // already exceeds the int range.
                int rResultLMinusdr = (int) ((long) (result_L - calibrationDelaySamples) * ncents / rate);
                int rResultRMinusdr = (int) ((long) (result_R - calibrationDelaySamples) * ncents / rate);
                RoomConfig.SpatialPosition roCalculatedMicPos = new RoomConfig.SpatialPosition();

                String snh = room.computeSpeakerPosition(room.getSpeaker('L', false), room.getSpeaker('R', false), rResultLMinusdr * 10, rResultRMinusdr * 10, roCalculatedMicPos);
                // A null return means a position was found; it is kept in room.tag and written to
                // the microphone only for single-position recipes.
                if (snh == null) {
                    room.tag = roCalculatedMicPos;
                    if (room.recipe.extra == 0) {
                        room.getCurrentMicrophone(this).xMm = roCalculatedMicPos.xMm;
                        room.getCurrentMicrophone(this).yMm = roCalculatedMicPos.yMm;
                    }
                    FileStorage.logDebug(this, LOG_TAG, "roCalculatedMicPos =" + roCalculatedMicPos.toString());
                } else {
                    FileStorage.logDebug(this, LOG_TAG, "roCalculatedMicPos impossible:" + snh);
                }
            }
            RoomConfig.SpatialPosition oldPos = room.getCurrentMicrophone(this);

            // -24680 marks a room or position that was never set
            if (room.maxX == -24680) {
                // Defaults are 5000 by 5000 with height 3000, speakers 400 in from the edges at
                // height 1000, and the microphone at half the width and a quarter of the depth.
                // With maxX 5000: L at (400, 4600), R at (4600, 4600), microphone at (2500, 1250).
                room.maxX = room.maxY = (int) (5 * 1000.0);
                room.maxH = 3000;
            }
            if (room.getSpeaker('L',true).xMm == -24680 || room.getSpeaker('R', true).xMm == -24680) {
                room.getSpeaker('L', true).setPosition(400, room.maxY - 400, 1000);
                room.getSpeaker('R',true).setPosition(room.maxX - 400,
                        room.maxY - 400, 1000);
            }
            if (oldPos.xMm == -24680) {
                oldPos.setPosition(room.maxX / 2, room.maxY / 4, 1000);
            }

            FileStorage.logDebug(this, LOG_TAG, "showFrOkCancelDialog  mTmp[0].measurementRoomParms" + tmpMeasurements[0].roomConfig.describe());
            FragmentManager fm = getSupportFragmentManager();
            // The user's choice returns through onDecision.
            GuidedMeasurementAcceptFragment dialog = GuidedMeasurementAcceptFragment.newInstance(tmpMeasurements[0], tmpMeasurements[1], sHintOrEmptyForOK, startMode, resultsHolder);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
        } catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "34634 ", e);
        }
    }

    private void showRoomPosDialog() {
        // In these test modes the room modes are computed in the background while the position
        // dialog is open.
        SetupPreferenceActivity.TestConfig.TestMode testMode = SetupPreferenceActivity.getTestConfig(this).testMode;
        EnumSet<SetupPreferenceActivity.TestConfig.TestMode> esList = EnumSet.of(
                SetupPreferenceActivity.TestConfig.TestMode.sw_listeningtest,
                SetupPreferenceActivity.TestConfig.TestMode.lt_delay,
                SetupPreferenceActivity.TestConfig.TestMode.sp_setup,
                SetupPreferenceActivity.TestConfig.TestMode.all_test
        );
        if (esList.contains(testMode)) {
            prepareRoomModes();
        }

        FileStorage.logDebug(this, LOG_TAG, "Show room-position Dlg, user may correct the following Mic-Posision=" + tmpMeasurements[0].roomConfig.getCurrentMicrophone(this));
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is told whether this is the first position; closing it leads to
        // onPositionChanged.
        boolean isFirstPosition = tmpMeasurements[0].roomConfig.runningIndex == 0;
        RoomPositionFragment dialog = RoomPositionFragment.newInstance(tmpMeasurements[0], tmpMeasurements[1], allMeasurements, isFirstPosition);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.add(android.R.id.content, dialog)
                .addToBackStack(null).commit();
    }
}
