/*
 * Shows a frameless dialog where the user places microphones and speakers on a floor plot and a
 * height plot, then saves those positions into one or two room configurations. newInstance must be
 * used first, because onCreateView reads the measurements it stores. onCreateView chooses a
 * channel layout from the two microphones' channel ids, builds the bubble series, spinner entries,
 * nudge buttons and touch listener, and starts a short marker animation on a background thread.
 * The mic-count button leads through toggleMicMode to switchMicMode, which rebuilds the plot and
 * the spinner for one or two microphones. Done runs confirmPlacement, which copies positions into
 * the second configuration, notifies the host activity and dismisses.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.androidplot.PlotPatch;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.dialogs.DialogHelper;
import app.ui.CalibrationClickListener;

import dsp.Measurement;
import dsp.PositionMode;
import dsp.RoomConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Vector;

public class RoomPositionFragment extends DialogFragment
{
    /**
     * Primary measurement. Its roomConfig (rc1 in onCreateView) is the configuration the plot
     * edits.
     */
    Measurement measurement;
    /**
     * Optional second measurement, possibly null. Its roomConfig becomes rc2, which receives
     * copied positions on Done.
     */
    Measurement otherMeasurement;
    /**
     * Measurements whose microphone positions are drawn only as labelled markers. newInstance
     * leaves out the two edited measurements.
     */
    Vector<Measurement> otherMeasurements;
    TextView warnText;
    /**
     * Chooses the prompt text and whether the animated series starts at the left speaker or at the
     * microphone.
     */
    boolean moveSpeakers;
    private BubbleSeries micSeries;
    private BubbleSeries speakerSeries;
    private BubbleSeries subwooferSeries;
    private Button doneButton;
    /**
     * Set once in onCreateView and read again by confirmPlacement to decide which positions to
     * copy.
     */
    RoomConfig.ChannelLayout layoutMode;
    XYPlot plot;
    XYPlot heightPlot;
    /**
     * Its text doubles as the one-mic or two-mic state. switchMicMode and confirmPlacement compare
     * it with micOneLabel.
     */
    private Button micCountButton;

    /**
     * The two labels act as state markers, so they must stay different strings.
     */
    private String micOneLabel = "Mic 1 Position";
    private String micTwoLabel = "Mic 2 Positions";

    /**
     * The host activity must implement this interface, because confirmPlacement casts the activity
     * to it and would throw ClassCastException otherwise.
     */
    public interface PositionListener {
        void onPositionChanged();
    }

    /**
     * Static, so it is shared by every instance of this fragment. It becomes true after the first
     * onResume.
     */
    static private boolean sDidResume = false;

    private void showHelpFromButton(View button)
    {
        showHelpDialog();
    }

    /**
     * Toggles on the button's current text. Two-mic mode plots both microphones labelled with
     * their channel ids, draws both on the height plot, gives rc2 the same room size as rc and
     * offers separate L and R spinner entries. One-mic mode plots one point labelled "Mic" and
     * offers combined L+R entries. Both branches redraw the triangle and attach a new touch
     * listener.
     */
    private void switchMicMode(Activity activity, RoomConfig.Microphone mic, RoomConfig.Microphone mic2, RoomConfig rc, RoomConfig rc2, Spinner spinner, TextView pleaseMoveTxt, View clickedView) {
        if (this.micCountButton.getText().equals(this.micOneLabel)) {
            // Switch to two mics mode
            this.micCountButton.setText(this.micTwoLabel);
            // The series is cleared before points are re-added, so mic lands at index 0 and mic2
            // at index 1, matching the index arguments in the spinner items.
            micSeries.getVals().clear();
            RoomConfig.addBubblePoint(activity, this.plot, mic, micSeries, "" + mic.micChannelId);
            RoomConfig.addBubblePoint(activity, this.plot, mic2, micSeries, "" + mic2.micChannelId);
            RoomConfig.plotPositions(this.heightPlot, rc.getCurrentMicrophone(activity), rc.getSpeaker('L', false), rc2.getCurrentMicrophone(activity));
            // retain current distances
            rc2.maxX = rc.maxX;
            rc2.maxY = rc.maxY;
            rc2.maxH = rc.maxH;
            // The R entries pass index 1 and rc2, so moving them edits the second point and the
            // second configuration.
            BubblePlotHelper.populateSpinner(activity, spinner,
                    new BubblePlotHelper.BubbleItem("L Mic 1 cm", this.micSeries, 0, mic, rc),
                    new BubblePlotHelper.BubbleItem("L Mic 10 cm", this.micSeries, 0, mic, rc),
                    new BubblePlotHelper.BubbleItem("R Mic 1 cm", this.micSeries, 1, mic2, rc2),
                    new BubblePlotHelper.BubbleItem("R Mic 10 cm", this.micSeries, 1, mic2, rc2),
                    new BubblePlotHelper.BubbleItem("Spkr 1 cm", this.speakerSeries, 0, rc.getSpeaker('L', false), rc),
                    new BubblePlotHelper.BubbleItem("Spkr 10 cm", this.speakerSeries, 0, rc.getSpeaker('L', false), rc)
            );
            RoomConfig.plotTriangle(plot, rc.getSpeaker('L', false), rc.getCurrentMicrophone(activity), rc2.getCurrentMicrophone(activity));

        } else {
            // Switch to one mic mode
            this.micCountButton.setText(this.micOneLabel);
            micSeries.getVals().clear();
            RoomConfig.addBubblePoint(activity, this.plot, mic, micSeries, "Mic");
            RoomConfig.plotPositions(this.heightPlot, rc.getCurrentMicrophone(activity), rc.getSpeaker('L', false));
            BubblePlotHelper.populateSpinner(activity, spinner,
                    new BubblePlotHelper.BubbleItem("L+R Mic 1 cm", this.micSeries, 0, mic, rc),
                    new BubblePlotHelper.BubbleItem("L+R Mic 10 cm", this.micSeries, 0, mic, rc),
                    new BubblePlotHelper.BubbleItem("Spkr 1 cm", this.speakerSeries, 0, rc.getSpeaker('L', false), rc),
                    new BubblePlotHelper.BubbleItem("Spkr 10 cm", this.speakerSeries, 0, rc.getSpeaker('L', false), rc)
            );
            // A null third corner leaves a two-point figure of the speaker and the single
            // microphone.
            RoomConfig.plotTriangle(plot, rc.getSpeaker('L', false), rc.getCurrentMicrophone(activity), null);
        }
        // A fresh touch listener is built here, after the spinner has been repopulated.
        BubblePlotHelper.PlotTouchListener plotTouchListener = new BubblePlotHelper.PlotTouchListener(activity, spinner, this.doneButton, this.warnText, this.plot, pleaseMoveTxt);
        plot.setOnTouchListener(plotTouchListener);
        plot.redraw();
        heightPlot.redraw();
    }

    /**
     * Runs on the thread started in onCreateView. It moves only point 0 of the series for 50 steps
     * of 100 ms, about five seconds in total. Each step sets x and y to the start value minus (i %
     * 10) * 0.01, a sawtooth that repeats every ten steps. For example, i = 13 gives an offset of
     * 0.03, so (2.00, 1.50) becomes (1.97, 1.47). The series is then removed by its "ANIMATION"
     * tag.
     */
    private void animateSeries(BubbleSeries bubbleSeries) {
        BubbleSeries.XYZT vals;
        double xLast, yLast, xNow, yNow;

        vals = (BubbleSeries.XYZT) bubbleSeries.getVals().get(0);
        xLast = vals.x.doubleValue();
        yLast = vals.y.doubleValue();

        for (int i=0; i<50; i++) {
            DeviceDiagnostics.sleepQuietly(100L);
            xNow = yNow = (i % 10) * 0.01;
            xNow = xLast - xNow;
            yNow = yLast - yNow;
            vals.x = xNow;
            vals.y = yNow;
            plot.redraw();
        }
        // The point is never reset before removal; at i = 49 it sits 0.09 below its start, but
        // removing the series removes it from the plot.
        PlotPatch.removeSeries(plot, "ANIMATION");
        plot.redraw();
    }

    /**
     * Handles Done. When a single microphone is in use, it first copies rc's microphone to rc2. In
     * the mono-speaker layout it marks speakers R and 1 to 4 as undefined in both configurations
     * and then copies the left speaker. In the stereo-speaker layout it copies each channel L, R
     * and 1 to 4 that exists in both configurations. Last, it notifies the activity and dismisses
     * the dialog.
     */
    private void confirmPlacement(RoomConfig rc, Activity activity, RoomConfig rc2, View view) {
        char left = 'L';
        char[] allSpeakers = new char[] { 'R', '1', '2', '3', '4'};
        char[] allChannels = new char[] { 'R', 'L', '1', '2', '3', '4'};

        // The stereo-speaker layout always has one microphone, so the copy runs there whatever the
        // button shows.
        if (rc2 != null && (this.micCountButton.getText().equals(this.micOneLabel) ||
                this.layoutMode == RoomConfig.ChannelLayout.speakerStereo__micMono)) {
            // a single microphone: copy its position to the second config
            RoomConfig.SpatialPosition positionRc = rc.getCurrentMicrophone(activity);
            RoomConfig.SpatialPosition positionRc2 = rc2.getCurrentMicrophone(activity);
            positionRc2.setPosition(positionRc.xMm, positionRc.yMm, positionRc.hMm);
        }
        // onCreateView picks this layout only when otherMeasurement exists, so rc2 is non-null
        // here.
        if (this.layoutMode == RoomConfig.ChannelLayout.speakerMono__micStereo) {
            // set all other speakers on both configs to undefined (-24680), then copy the left speaker
            for (int c = 0; c < allSpeakers.length; c++) {
                char speaker = allSpeakers[c];
                RoomConfig.SpatialPosition speakerRc = rc.getSpeaker(speaker, false);
                RoomConfig.SpatialPosition speakerRc2 = rc2.getSpeaker(speaker, false);
                if (speakerRc != null && speakerRc2 != null) {
                    speakerRc.setPosition(-24680, -24680, -24680);
                    speakerRc2.setPosition(-24680, -24680, -24680);
                }
            }
            RoomConfig.SpatialPosition positionRc = rc.getSpeaker(left, false);
            RoomConfig.SpatialPosition positionRc2 = rc2.getSpeaker(left, false);
            positionRc2.setPosition(positionRc.xMm, positionRc.yMm, positionRc.hMm);
        }
        else if (this.layoutMode == RoomConfig.ChannelLayout.speakerStereo__micMono) {
            if (rc2 != null) {
                for (int c=0; c<allChannels.length; c++) {
                    char channel = allChannels[c];
                    RoomConfig.SpatialPosition positionRc1 = rc.getSpeaker(channel, false);
                    RoomConfig.SpatialPosition positionRc2 = rc2.getSpeaker(channel, false);
                    // A channel missing from either configuration is skipped and not copied.
                    if (positionRc1 != null && positionRc2 != null) {
                        positionRc2.setPosition(positionRc1.xMm, positionRc1.yMm, positionRc1.hMm);
                    }
                }
            }
        }
        PositionListener pl = (PositionListener) activity;
        pl.onPositionChanged();
        dismiss();
    }


    /**
     * The filter compares references with !=, so only the two exact measurement objects are left
     * out. _otherMeasurements must not be null, because the for-each loop would throw.
     */
    public static RoomPositionFragment newInstance(Measurement measurement1, Measurement measurement2, Vector<Measurement> _otherMeasurements, boolean moveSpeakers) {
        RoomPositionFragment frag = new RoomPositionFragment();
        frag.measurement = measurement1;
        frag.otherMeasurement = measurement2;
        frag.otherMeasurements = new Vector<Measurement>();
        frag.moveSpeakers = moveSpeakers;
        for (Measurement otherMeasurement : _otherMeasurements) {
            if (otherMeasurement != measurement1 && otherMeasurement != measurement2) {
                frag.otherMeasurements.add(otherMeasurement);
            }
        }
        return frag;
    }

    /**
     * Chooses between an English and a German title and message and shows them in an alert.
     */
    private void showHelpDialog() {
        String title = DeviceDiagnostics.chooseStringByLocale(
                "Floor and Vertical Projection",
                "Grundriss (horizontal), Aufriss (vertikal)");
        String msg = DeviceDiagnostics.chooseStringByLocale(
                "Move the microphone and speakers: At the top according to their position in the room, at the bottom according to their height.",
                "Verschieben Sie das Mikrofon und die Lautsprecher: Oben gemäß ihrer Position im Raum, unten gemäß ihrer Höhe."
        );
        DialogHelper.showAlert(getActivity(), title, msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sDidResume == false) {
            sDidResume = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog's frame; theme 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guided_measurement_roompos_dialog_2, container, false);
        char left = 'L';
        char right = 'R';
        Activity act = getActivity();
        this.warnText = v.findViewById(R.id.textViewFragmentGMRoomDlg2_warn);
        this.plot = (XYPlot) v.findViewById(R.id.textViewXYPlotFragmentGMRoomDlg2_xy);
        this.heightPlot = (XYPlot) v.findViewById(R.id.XYPlotFragmentGMRoomDlg2_h);

        ImageButton imageButtonLeftXY = (ImageButton) v.
                                        findViewById(R.id.imageButtonFragmentGMRoomDlg2_Left_xy);
        ImageButton imageButtonRightXY = (ImageButton) v.
                                        findViewById(R.id.imageButtonFragmentGMRoomDlg2_Right_xy);
        ImageButton imageButtonUpXY = (ImageButton) v.
                                        findViewById(R.id.imageButtonFragmentGMRoomDlg2_Up_xy);
        ImageButton imageButtonDownXY = (ImageButton) v.
                                findViewById(R.id.imageButtonFragmentGMRoomDlg2_Down_xy);
        ImageButton imageButtonRotateR = (ImageButton) v.findViewById(R.id.imageButtonFragmentGMRoomDlg2_RotateR);
        ImageButton imageButtonRotateL = (ImageButton) v.findViewById(R.id.imageButtonFragmentGMRoomDlg2_RotateL);

        TextView pleaseMoveTxt = (TextView) v.findViewById(R.id.textViewFragmentGMRoomDlg2_pleaseMove);
        // The prompt asks the user to move the speakers or the microphone, depending on
        // moveSpeakers.
        pleaseMoveTxt.setText(this.moveSpeakers? R.string.please_move_the : R.string.please_move_mic);

        SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(act);
        EnumSet selectionSpeakerSetup = EnumSet.of(
           SetupPreferenceActivity.TestConfig.TestMode.sp_setup,
           SetupPreferenceActivity.TestConfig.TestMode.all_test);
        // In speaker-setup and all-test modes the rotate buttons are hidden, and they take no
        // space.
        if (selectionSpeakerSetup.contains(testConfig.testMode)) {
            imageButtonRotateR.setVisibility(View.GONE);
            imageButtonRotateL.setVisibility(View.GONE);
        }

        Spinner spinner = (Spinner) v.findViewById(R.id.spinnerFragmentGMRoomDlg2_SelectItemToMove_xy);
        this.doneButton = (Button) v.findViewById(R.id.buttonFragmentGMRoomDlg2DONE);

        // Only the first speaker's position mode is checked. In a force-move mode Done starts
        // disabled and a warning is shown. doneButton is passed to the nudge and touch listeners.
        if (measurement.roomConfig.speakers.get(0).positionMode == PositionMode.PM_FORCE_MOVE ||
                measurement.roomConfig.speakers.get(0).positionMode == PositionMode.PM_ASK_SYMMETRY_FORCE_MOVE) {
            doneButton.setEnabled(false);
            warnText.setText(getString(R.string.move_1_or_more_speakers));
        }

        RoomConfig rc1 = measurement.roomConfig;
        // Null when there is no second measurement. Later code dereferences rc2 only in the
        // mono-speaker layout, which requires otherMeasurement.
        RoomConfig rc2 = this.otherMeasurement == null ? null : this.otherMeasurement.roomConfig;

        final Button helpButton = (Button) v.findViewById(R.id.buttonFragmentGMRoomDlg2Questionmark);
        helpButton.setOnClickListener(view -> showHelpFromButton(view));

        RoomConfig.redrawPlot(act, this.plot, rc1.maxX, rc1.maxY);

        // The current microphone is stored on the configuration before any editing begins.
        rc1.cachedPosition = rc1.getCurrentMicrophone(act);

        // Mono speaker with stereo mics is chosen only when a second measurement exists and its
        // microphone is channel 'R' while the first is 'L'. Every other case falls back to stereo
        // speakers with one microphone.
        this.layoutMode = this.otherMeasurement != null &&
                measurement.roomConfig.getCurrentMicrophone(act).micChannelId == 'L' &&
                this.otherMeasurement.roomConfig.getCurrentMicrophone(act).micChannelId == 'R' ? RoomConfig.ChannelLayout.speakerMono__micStereo : RoomConfig.ChannelLayout.speakerStereo__micMono;
        RoomConfig.Microphone mic = rc1.getCurrentMicrophone(act);

        RoomConfig.Microphone mic2 = this.layoutMode == RoomConfig.ChannelLayout.speakerMono__micStereo ? rc2.getCurrentMicrophone(act) : null;
        if (mic2 != null) {
            // -24680 marks an undefined coordinate
            if (mic.distanceTo(mic2) < 500 || mic2.xMm == -24680 || mic2.yMm == -24680) {
                mic2.xMm = mic.xMm / 2;
                mic2.yMm = mic.yMm / 2;
            }
        }
        this.micSeries = RoomConfig.createEmptyBubbleSeries(this.plot, "Mic", Color.LTGRAY, PlotPatch.LINNEAR_Z_0_100, "SERIESTAG_POS_MIC");
        // The point is labelled with the channel id in the mono-speaker layout and "Mic"
        // otherwise, matching the two modes of switchMicMode.
        RoomConfig.addBubblePoint(act, this.plot,mic, this.micSeries, this.layoutMode == RoomConfig.ChannelLayout.speakerMono__micStereo ? "" + mic.micChannelId : "Mic");

        this.micCountButton = (Button) v.findViewById(R.id.buttonFragmentGMRoomDlg2_micCount);
        // The button is shown only in the mono-speaker layout. It always starts in one-mic mode,
        // and its listener receives the same objects switchMicMode takes.
        this.micCountButton.setVisibility(this.layoutMode == RoomConfig.ChannelLayout.speakerMono__micStereo ? View.VISIBLE : View.GONE);
        this.micCountButton.setText(this.micOneLabel);
        this.micCountButton.setOnClickListener(new CalibrationClickListener(this, act, mic, mic2, rc1, rc2, spinner, pleaseMoveTxt));


        RoomConfig.SpatialPosition speakerLeft = rc1.getSpeaker(left, false);
        RoomConfig.SpatialPosition speakerRight = rc1.getSpeaker(right, false);
        this.speakerSeries = RoomConfig.createEmptyBubbleSeries(this.plot, "Speaker", Color.WHITE, PlotPatch.LINNEAR_Z_0_100, "SERIESTAG_POS_SPEAKER");
        // The left speaker is always point 0 of speakerSeries.
        RoomConfig.addBubblePoint(act, this.plot, speakerLeft, this.speakerSeries, "" + left);
        speakerLeft.moveBy(0, 0, 0, 0, this.speakerSeries, 0);
        // The right speaker is added as point 1 only in the stereo layout, matching the index 1 in
        // the R spinner entries.
        if (this.layoutMode == RoomConfig.ChannelLayout.speakerStereo__micMono) {
            RoomConfig.addBubblePoint(act, this.plot, speakerRight, this.speakerSeries, "" + right);
            speakerRight.moveBy(0, 0, 0, 0, this.speakerSeries, 1);
        }

        this.subwooferSeries = RoomConfig.createEmptyBubbleSeries(this.plot, "Subwoofer", Color.GRAY, PlotPatch.LINNEAR_Z_0_100, "SERIESTAG_POS_SUBWOOFER");
        BubblePlotHelper.drawBubbles(act, this.subwooferSeries, rc1, this.plot);

        // plot an animated microphone ..
        BubbleSeries animSeries;
        // animateSeries moves point 0 only. When moving speakers, the left speaker animates while
        // the microphone point stays still; otherwise the single microphone point animates.
        if (this.moveSpeakers) {
            animSeries = new BubbleSeries(
                    new ArrayList<Number>(Arrays.asList(new Double[]{speakerLeft.xMeters(), mic.xMeters()})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{speakerLeft.bubbleY(), mic.bubbleY()})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{0.501, 0.501})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{0.5, 0.5})),
                    new ArrayList<Number>(Arrays.asList(new Integer[]{0, 0})),
                    "", "ANIMATION"
            );
        } else {
            animSeries = new BubbleSeries(
                    new ArrayList<Number>(Arrays.asList(new Double[]{mic.xMeters()})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{mic.bubbleY()})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{0.501})),
                    new ArrayList<Number>(Arrays.asList(new Double[]{0.5})),
                    new ArrayList<Number>(Arrays.asList(new Integer[]{0})),
                    "", "ANIMATION"
            );
        }
        BubbleFormatter formatter = new BubbleFormatter(getActivity(), com.calvirio.lt_delay.R.xml.bubble_formatter1);
        formatter.getStrokePaint().setStrokeWidth(12);
        formatter.getStrokePaint().setColor(Color.RED);
        formatter.setPointLabelFormatter(new PointLabelFormatter(Color.RED));
        formatter.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
        formatter.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
        formatter.getPointLabelFormatter().getTextPaint().setTextSize(14);
        formatter.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.RIGHT);
        // This series is added on top of the other series and carries the "ANIMATION" tag that
        // animateSeries removes.
        this.plot.addSeries(animSeries, formatter);
        // the animation series is removed again when the thread ends
        new Thread(() -> animateSeries(animSeries)).start();

        Object tag = rc1.tag;
        // A non-null tag is cast to SpatialPosition and marked with a cross.
        if (tag != null) {
            RoomConfig.SpatialPosition sposMouseTouchPosition = (RoomConfig.SpatialPosition) tag;
            RoomConfig.plotCross(this.plot, sposMouseTouchPosition);
        }

        // One listener instance receives all six button ids and is attached to each of the six
        // buttons below.
        BubblePlotHelper.NudgeClickListener magicHandler = new BubblePlotHelper.NudgeClickListener(
                act,
                this.plot,
                spinner,
                this.doneButton,
                R.id.imageButtonFragmentGMRoomDlg2_Left_xy,
                R.id.imageButtonFragmentGMRoomDlg2_Right_xy,
                R.id.imageButtonFragmentGMRoomDlg2_Up_xy,
                R.id.imageButtonFragmentGMRoomDlg2_Down_xy,
                R.id.imageButtonFragmentGMRoomDlg2_RotateR,
                R.id.imageButtonFragmentGMRoomDlg2_RotateL
        );

        // The room size is divided by 1000 to give fixed axes, so a maxX of 5000 yields an x axis
        // from 0 to 5.
        this.plot.setDomainBoundaries(0, rc1.maxX/1000, BoundaryMode.FIXED);
        this.plot.setRangeBoundaries(0, rc1.maxY/1000, BoundaryMode.FIXED);

        imageButtonLeftXY.setOnClickListener(magicHandler);
        imageButtonRightXY.setOnClickListener(magicHandler);
        imageButtonUpXY.setOnClickListener(magicHandler);
        imageButtonDownXY.setOnClickListener(magicHandler);
        imageButtonRotateR.setOnClickListener(magicHandler);
        imageButtonRotateL.setOnClickListener(magicHandler);

        if (this.layoutMode == RoomConfig.ChannelLayout.speakerMono__micStereo) {
            // The height plot receives rc2's microphone together with the left speaker, then rc1's
            // microphone.
            RoomConfig.plotPositions(this.heightPlot, rc1.getSpeaker('L', false), rc2.getCurrentMicrophone(act));
            RoomConfig.plotPositions(this.heightPlot, rc1.getCurrentMicrophone(act), rc1.getSpeaker('L', false));

            // In the mono-speaker layout the spinner starts with combined L+R microphone entries,
            // the same list switchMicMode builds for one-mic mode.
            BubblePlotHelper.populateSpinner(act, spinner, new BubblePlotHelper.BubbleItem[]{
                    new BubblePlotHelper.BubbleItem("L+R Mic 1 cm", this.micSeries, 0, mic, rc1),
                    new BubblePlotHelper.BubbleItem("L+R Mic 10 cm", this.micSeries, 0, mic, rc1),
                    new BubblePlotHelper.BubbleItem("Spkr 1 cm", this.speakerSeries, 0, rc1.getSpeaker('L', false), rc1),
                    new BubblePlotHelper.BubbleItem("Spkr 10 cm", this.speakerSeries, 0, rc1.getSpeaker('L', false), rc1)
            });
            RoomConfig.plotTriangle(this.plot, rc1.getSpeaker('L', false), rc1.getCurrentMicrophone(act), null);
        } else if (this.layoutMode == RoomConfig.ChannelLayout.speakerStereo__micMono) {
            RoomConfig.plotPositions(this.heightPlot, rc1.getSpeaker('L', false), rc1.getCurrentMicrophone(act), rc1.getSpeaker('R', false));

            // Index 1 on the R speaker entries points to the right speaker added earlier as point
            // 1.
            BubblePlotHelper.populateSpinner(act, spinner, new BubblePlotHelper.BubbleItem[]{
                    new BubblePlotHelper.BubbleItem("Mic 1 cm", this.micSeries, 0, mic, rc1),
                    new BubblePlotHelper.BubbleItem("Mic 10 cm", this.micSeries, 0, mic, rc1),
                    new BubblePlotHelper.BubbleItem("L Spkr 1 cm", this.speakerSeries, 0, rc1.getSpeaker('L', false), rc1),
                    new BubblePlotHelper.BubbleItem("L Spkr 10 cm", this.speakerSeries, 0, rc1.getSpeaker('L', false), rc1),
                    new BubblePlotHelper.BubbleItem("R Spkr 1 cm", this.speakerSeries, 1, rc1.getSpeaker('R', false), rc1),
                    new BubblePlotHelper.BubbleItem("R Spkr 10 cm", this.speakerSeries, 1, rc1.getSpeaker('R', false), rc1)
            });

            RoomConfig.plotTriangle(this.plot, rc1.getSpeaker('L', false), rc1.getSpeaker('R', false), rc1.getCurrentMicrophone(act));
        }

        // This is the same view id as warnText, so both touch listeners write to the same text
        // view.
        TextView warnTxt = (TextView) v.findViewById(R.id.textViewFragmentGMRoomDlg2_warn);
        BubblePlotHelper.PlotTouchListener plotTouchListener = new BubblePlotHelper.PlotTouchListener(act, spinner, this.doneButton, warnTxt, this.plot, pleaseMoveTxt);

        BubblePlotHelper.adjustAxisRange(spinner);

        this.plot.setOnTouchListener(plotTouchListener);

        // The height plot keeps no legend, no bottom margin and no x markers.
        this.heightPlot.getLegend().setHeight(0F);
        this.heightPlot.getGraph().setMarginBottom(0F);
        this.heightPlot.removeXMarkers();

        // Each marker label keeps only the digits of the measurement's name. For example, "Pos
        // 12b" becomes "12", and a name without digits gives an empty label.
        if (this.otherMeasurements != null && this.otherMeasurements.size() > 0) {
            for (Measurement m : this.otherMeasurements) {
                String name = m.getName();
                char[] chars = name.toCharArray();
                // marker label: the digits of the other measurement's name
                String nameOther = "";
                for (char ch : chars) {
                    nameOther += (ch >= '0' && ch <= '9') ? ch : "";
                }
                RoomConfig.Microphone otherMicrophone = m.roomConfig.getCurrentMicrophone(getActivity());
                RoomConfig.plotMarker(plot, otherMicrophone, nameOther);
            }
        }
        this.plot.redraw();

        // rc1, rc2 and act are captured here, so confirmPlacement works on the configurations
        // chosen in this method.
        this.doneButton.setOnClickListener((view) -> confirmPlacement(rc1, act, rc2, view));

        return v;
    }

    /**
     * Public static entry point that forwards to the private switchMicMode, so code outside this
     * class, such as the mic-count button's click listener, can trigger the toggle.
     */
    public static void toggleMicMode(RoomPositionFragment roomPositionFragment, Activity act, RoomConfig.Microphone mic, RoomConfig.Microphone mic2, RoomConfig rc, RoomConfig rc2, Spinner spinner, TextView pleaseMoveTxt, View clickedView) {
        roomPositionFragment.switchMicMode(act, mic, mic2, rc, rc2, spinner, pleaseMoveTxt, clickedView);
    }
}
