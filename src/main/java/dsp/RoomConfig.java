/*
 * Holds one measurement room: its size in millimetres, a list of microphone positions with a
 * running index, a list of speakers, a measurement recipe and an optional calibration curve. It
 * also draws these on androidplot XY plots. Rooms are read from XML entries in the rooms directory
 * by readRoomFromFile and parseRoomXml, written back by writeXml, and cached in static lists by
 * ensureLoaded and defaultRooms, so listRooms hands out shared instances. During a measurement
 * series, buildMeasurementMessage and advancePositions step runningIndex through the microphone
 * positions, and getCurrentMicrophone reads that index. Calibration is loaded lazily through
 * isCalibrated and used by applyCalibrationGain, which needs the arrays loadCalibration fills.
 * Plot helpers tag their series so that redrawing an element replaces its earlier series, and
 * PositionDragListener edits heights in place and redraws them.
 */
package dsp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.PlotPatch;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import app.core.FileStorage;
import app.core.WavWriter;
import app.core.XmlEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import static app.core.FileStorage.logError;
import static app.core.DeviceDiagnostics.chooseStringByLocale;
import static app.core.DeviceDiagnostics.nullToEmpty;
import static app.core.DeviceDiagnostics.parseDoubleSafe;
import static app.core.DeviceDiagnostics.parseIntOrDefault;
import static app.core.DeviceDiagnostics.square;

/**
 * Implements Serializable together with its nested position, recipe and curve types, so a room
 * with its speakers, microphones and recipe serializes as one object graph; the static caches
 * below are class state and are not part of it.
 */
public class RoomConfig implements Serializable {
    private static final String TAG = RoomConfig.class.getSimpleName();
    public static String DIRECTORY_ROOMS = "rooms";
    /**
     * A file in DIRECTORY_ROOMS whose name starts with this prefix makes the constructor fill in a
     * 4000 x 4000 x 3000 mm room with default L and R speakers before anything is read from the
     * file.
     */
    public static String NEW_ROOM_PREFIX = "NEW_ROOM";
    /**
     * Loaded once by ensureLoaded; null means not loaded yet. The map holds the same rooms, keyed
     * by their typeId as a string.
     */
    private static List<RoomConfig> _llRooms = null;
    private static Map<String, RoomConfig> _llMap = null;
    /**
     * Starts empty so that the first defaultRooms call builds the six default rooms; after that
     * the same vector and instances are returned.
     */
    private static Vector<RoomConfig> _vStaticLLDefaultRooms = new Vector<>();
    /**
     * Shared by every plot and never reset here; each addBubblePoint call raises it by one, which
     * makes later non-speaker bubbles larger.
     */
    private static int _nBubbleCount = 0;

    /**
     * Room extent in mm. Maxima start at -24680; initDefaultSpeakers and initSubwooferDefaults
     * replace a maximum still at that value, and recomputeBounds sets all three maxima from the
     * positions.
     */
    public int maxX = -24680;
    public int maxY = -24680;
    public int maxH = -24680;
    /**
     * Minima start at 36900; recomputeBounds lowers them from the positions and turns any that are
     * still 36900 into 0.
     */
    public int minX = 36900;
    public int minY = 36900;
    public int minH = 36900;

    /**
     * Set to the list position by ensureLoaded (which also uses it as the map key), to 1 to 6 by
     * defaultRooms, and to 10001 and up by the MeasurementType constructor.
     */
    public int typeId;
    /**
     * Replaced with a new vector by parseRoomXml; getCurrentMicrophone adds one microphone when it
     * is empty, so it is not empty after that call.
     */
    public Vector<Microphone> microphones = new Vector<Microphone>();
    public int runningIndex; // index of the microphone position currently measured
    /**
     * Persisted under the key "sortorder" by writeXml and applyRoomAttribute.
     */
    public int sortOrder;
    public String roomName;
    public String microphoneName;
    public String calibrationFilename;
    public String deviceCorrectionFilename;
    /**
     * File name inside DIRECTORY_ROOMS that readRoomFromFile reads; set only by the constructor
     * when the directory is DIRECTORY_ROOMS.
     */
    public String roomKey;
    public Vector<Speaker> speakers = new Vector<Speaker>();
    /**
     * Null unless set by the MeasurementType constructor or by a recipe_position_mode block in
     * parseRoomXml; buildMeasurementMessage and advancePositions dereference it.
     */
    public MeasurementRecipe recipe;

    public Object tag;
    /**
     * When set, getCurrentPosition returns it instead of the current microphone.
     */
    public RoomConfig.SpatialPosition cachedPosition;
    /**
     * Frequencies in strictly increasing order and their gains relative to the highest gain;
     * loadCalibration sets both together or clears both, and isCalibrated requires equal lengths
     * of at least 2.
     */
    private double[] fCalibration;
    private double[] fGainCalibration;

    /**
     * Any directory other than DIRECTORY_ROOMS leaves every field at its default, roomKey
     * included. For NEW_ROOM names the defaults are set here, so a later readRoomFromFile
     * overrides them with what the file holds.
     */
    public RoomConfig(String directory, String fileName) {
        if (directory.equals(DIRECTORY_ROOMS)) {
            this.roomKey = fileName;
            if (fileName.startsWith(NEW_ROOM_PREFIX)) {
                this.roomName = "NEW";
                maxX = 4000;
                maxY = 4000;
                maxH = 3000;
                initDefaultSpeakers(this);
                getSpeaker('L', false);
                getSpeaker('R', false);
            }
        }
    }

    /**
     * largest distance between the speakers of the given channel, or between the microphones,
     * of any two measurements
     *
     * @param isForSpeaker true to compare the speakers of the given channel, false to compare the microphones
     * @param audioChannel the speaker channel to compare
     * @return the largest distance in mm, -1 if none was found
     */
    public static double maxDistance(boolean isForSpeaker, char audioChannel, Activity activity, Vector<Measurement> measurements) {
        // Stays -1 when there are fewer than two measurements or no pair qualifies.
        double dist = -1.0d;
        for (int indexFirst = 0; indexFirst < measurements.size(); indexFirst++) {
            // indexSecond runs only below indexFirst, so each unordered pair is visited once; with
            // three measurements the pairs are (1,0), (2,0) and (2,1).
            for (int indexSecond = 0; indexSecond < indexFirst; indexSecond++) {
                RoomConfig psFirst = measurements.get(indexFirst).roomConfig;
                RoomConfig psSecond = measurements.get(indexSecond).roomConfig;
                if (isForSpeaker) {

                    // A pair counts only when both rooms have a speaker on the channel and both
                    // measurements were taken on that channel; getSpeaker with false never adds a
                    // speaker here.
                    if (psFirst.getSpeaker(audioChannel, false) != null &&
                            psSecond.getSpeaker(audioChannel, false) != null &&
                            measurements.get(indexFirst).channel == audioChannel &&
                            measurements.get(indexSecond).channel == audioChannel) {
                        // distanceTo truncates to whole millimetres, so the maximum is a whole
                        // number of mm.
                        dist = Math.max(dist, psFirst.getSpeaker(audioChannel, false).distanceTo(psSecond.getSpeaker(audioChannel, false)));
                    }
                } else {
                    // getCurrentMicrophone adds a 1200 mm microphone to a room that has none, so
                    // this branch can change the measurements' rooms.
                    dist = Math.max(dist, psFirst.getCurrentMicrophone(activity).distanceTo(psSecond.getCurrentMicrophone(activity)));
                }
            }
        }
        return dist;
    }

    public static Vector<RoomConfig> defaultRooms() {
        // Once filled, the same vector and room objects go to every caller, so changes made by one
        // caller (such as listRooms rebuilding speakers) are seen by all.
        if (_vStaticLLDefaultRooms != null && _vStaticLLDefaultRooms.size() > 0)
            return _vStaticLLDefaultRooms;

        _vStaticLLDefaultRooms = new Vector<RoomConfig>();
        // Builds rooms NEW_ROOM1 to NEW_ROOM6; the constructor gives each the default size and L
        // and R speakers, and typeId becomes 1 to 6.
        for (int index = 1; index <= 6; index++) {
            RoomConfig pd = new RoomConfig(DIRECTORY_ROOMS, NEW_ROOM_PREFIX + index);
            pd.roomName = index + chooseStringByLocale(" microphone positions ", " Mikrofon Positionen ");
            pd.typeId = index;
            _vStaticLLDefaultRooms.add(pd);

        }

        return _vStaticLLDefaultRooms;
    }


    /**
     * lists the stored rooms, optionally preceded by one entry per measurement type
     * and followed by the default rooms
     */
    public static synchronized List<RoomConfig> listRooms(Activity activity, boolean bAddCirculationPoints, boolean bAddDefaultRooms, RoomConfig.MeasurementType pr) {
        // With neither flag set the cached list itself is returned, so a caller that changes it
        // changes the cache.
        ensureLoaded(activity);
        if (!bAddCirculationPoints && !bAddDefaultRooms)
            return _llRooms;

        List<RoomConfig> llRooms = new ArrayList<RoomConfig>();
        // Adds one new room per MeasurementType value, six in all, each built by the type
        // constructor with its recipe and typeId.
        if (bAddCirculationPoints) {
            for (MeasurementType prElement : MeasurementType.values())
                llRooms.add(new RoomConfig(activity, prElement));
        }

        for (RoomConfig pd : _llRooms)
            llRooms.add(pd);

        // The default rooms are the shared cached instances; their speakers are cleared and
        // rebuilt on every call, so each holder sees the layout for the pr of the latest call.
        if (bAddDefaultRooms)
            for (RoomConfig pd : defaultRooms()) {
                pd.speakers.clear();
                if (pr == MeasurementType.SubwooferPos2D)
                    initSubwooferDefaults(pd);
                else
                    initDefaultSpeakers(pd);
                llRooms.add(pd);
            }

        return llRooms;
    }

    /**
     * Build a formated text block for the current measurement status.
     *
     * @param paired true if the measurements are counted in pairs.
     */
    public static SpannableString buildMeasurementMessage(Activity activity, boolean paired,
                                                          Vector<Measurement> all, Measurement current, Measurement nextOneIfImmediate) {
        // Text collected here survives an exception, and the catch path returns it without the
        // bold span.
        StringBuffer sb = new StringBuffer();

        try {
            // current state in listening places
            RoomConfig roomConfig = current.roomConfig;
            // recipe.extra 0 means free positioning. The place count and place index are then set
            // to 8888888, which never equals 1, so the completion text below is skipped and the
            // free branch numbers the measurements instead of the places.
            boolean freePositioning = roomConfig.recipe.extra == 0;
            int numberListeningPlaces = freePositioning ? 8888888 : Math.max(1, roomConfig.microphones.size());
            // In paired mode two measurements count as one: 5 measurements give numberToTest 2.
            int numberToTest = paired ? all.size() / 2 : all.size();
            // One-based place index that wraps around: with 3 places and runningIndex 3, (3 % 3) +
            // 1 = 1, back at the first place.
            int indexOfCurrentPlace = freePositioning ? 8888888 : (current.roomConfig.runningIndex % numberListeningPlaces) + 1;

            RoomConfig.MeasurementType type = current.roomConfig.recipe.behaviour;

            // Back at the first place after at least one counted measurement means a full round of
            // places is done.
            if (indexOfCurrentPlace == 1 && numberToTest >= 1) {
                sb.append(chooseStringByLocale(
                        "Okay, this series of measurements is complete. You can now \n\n\t\u2022 " +
                                "either start another series of measurements with newly positioned " +
                                "loudspeakers or listening places \n \t\u2022 or view the results.\n\n",

                        "Okay, diese Messreihe ist abgeschlossen. Sie k\u00f6nnen jetzt \n\n\t\u2022 " +
                                "entweder eine weitere Messreihe mit neu positionierten Lautsprechern " +
                                "oder H\u00f6rpl\u00e4tzen starten\n\t\u2022 " +
                                "oder die Ergebnisse ansehen.\n\n"));
            }

            // End of the bold prefix; 0 means nothing is bold. The span starts at 0, so it also
            // covers any completion text appended before the heading.
            int nBoldTextIni = 0;
            if (type == MeasurementType.Polardiag30) {
                sb.append(chooseStringByLocale(
                        "Microphone Positioning for this Measurement", "Mikrofon Position f\u00fcr diese Messung"
                ) + "\n\n");
                nBoldTextIni = sb.length();
                sb.append(
                        "  Hold the microphone in a XXX degree angle in front of " +
                                "the speaker and start the measurement.");
            } else if (type == MeasurementType.PhaseSubwoofer) {
                sb.append(chooseStringByLocale(
                        "Microphone Positioning", "Mikrofon Position"
                ) + "\n\n");
                nBoldTextIni = sb.length();
                sb.append(
                        chooseStringByLocale(
                                "Go to the listening place, hold the microphone where the listener's ears are normally and klick MEASURE.\n\nFor optimizing multiple listening positions there is no magic formula. If in doubt, optimize a central place and check afterwards if the other places are ok.",
                                "Gehen Sie zum H\u00f6rplatz, halten Sie das Mikrofon dorthin, wo normalerweise die Ohren sind und klicken dann auf MESSEN.\n\nF\u00fcr die Optimierung mehrerer H\u00f6rpl\u00e4tze gibt es kein Patentrezept. Optimieren Sie im Zweifel einem mittigen Platz und pr\u00fcfen Sie danach, ob die anderen Pl\u00e4tze auch ok sind.\n"
                        ));
            } else {
                // Ordinal of the next measurement: numberToTest 0 gives "first", 2 gives "3rd", 3
                // gives "4th". The results option is offered only once a measurement exists.
                if (freePositioning) {
                    String numberChar;
                    if (numberToTest == 0) numberChar = "first";
                    else if (numberToTest == 1) numberChar = "2nd";
                    else if (numberToTest == 2) numberChar = "3rd";
                    else numberChar = (numberToTest + 1) + "th";
                    String numberCharDe;
                    if (numberToTest == 0) numberCharDe = "erste";
                    else if (numberToTest == 1) numberCharDe = "zweite";
                    else if (numberToTest == 2) numberCharDe = "dritte";
                    else numberCharDe = (numberToTest + 1) + ".";

                    sb.append(chooseStringByLocale(

                            "Okay, you can now \n\n" +
                                    "\t\u2022 start the " + numberChar + " measurement \n " +
                                    "" + (numberToTest == 0 ? "" : "\t\u2022 or view the results.\n") + "\n",

                            "Okay, sie k\u00f6nnen jetzt \n\n" +
                                    "\t\u2022 die " + numberCharDe + " Messung starten\n" +
                                    "" + (numberToTest == 0 ? "" : "\t\u2022 oder die Ergebnisse ansehen.\n") + "\n"));
                } else {
                    sb.append(chooseStringByLocale(
                            "Microphone Positioning for this Measurement", "Mikrofon Position f\u00fcr diese Messung"
                    ) + "\n\n");
                    nBoldTextIni = sb.length();

                    String numberChar;
                    // Ordinal of the place: 2 gives "2nd", 5 gives "5th"; the German text uses
                    // "5." for places above three.
                    if (indexOfCurrentPlace == 1) numberChar = "first";
                    else if (indexOfCurrentPlace == 2) numberChar = "2nd";
                    else if (indexOfCurrentPlace == 3) numberChar = "3rd";
                    else numberChar = indexOfCurrentPlace + "th";
                    String numberCharDe;
                    if (indexOfCurrentPlace == 1) numberCharDe = "ersten";
                    else if (indexOfCurrentPlace == 2) numberCharDe = "zweiten";
                    else if (indexOfCurrentPlace == 3) numberCharDe = "dritten";
                    else numberCharDe = indexOfCurrentPlace + ".";
                    sb.append(chooseStringByLocale(
                            "Go to the " + numberChar + " listening place, hold the microphone where the listener's ears are normally and klick MEASURE.",
                            "Gehen Sie zum " + numberCharDe + " H\u00f6rplatz, halten Sie das Mikrofon dorthin, wo normalerweise die Ohren sind und klicken dann auf MESSEN."
                    ));
                }
            }

            SpannableString ret = new SpannableString(sb);
            if (nBoldTextIni != 0)
                ret.setSpan(new StyleSpan(Typeface.BOLD), 0, nBoldTextIni, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ret;
        } catch (Exception ex) {
            // The error is logged and the text collected so far is returned below without
            // formatting.
            logError(activity, TAG, "54306 ", ex);
        }
        return new SpannableString(sb);
    }

    public static void redrawPlot(Activity activity, XYPlot plot, int maxX, int maxY) {
        // Recomputes bounds with equal x and y scale from the plot's own data, without bubbles,
        // before redrawing.
        autoScalePlot(activity, plot, true, true, null);
        plot.redraw();
    }

    /**
     * Label text for createCrossSeries points. Index 2 is the cross centre, so only the centre
     * shows "x, y" in metres; a position at 1250, 3000 mm gives "1.25, 3.00". Locale.ENGLISH keeps
     * the decimal point.
     */
    private static String formatPointLabel(SpatialPosition _sp, FixedSizeEditableXYSeries xySeries, int index) {
        String ret = "";
        String fns = String.format(Locale.ENGLISH, "%.2f", _sp.xMeters()) + ", " + String.format(Locale.ENGLISH, "%.2f", _sp.yMeters());
        if (index == 2)
            ret = fns;
        return ret;
    }

    /**
     * Loads once: typeId is overwritten with the list position, so the map keys are "0", "1" and
     * so on. Nothing here sets _llRooms back to null, so files added later are not listed by this
     * cache.
     */
    private static void ensureLoaded(Activity activity) {
        if (_llRooms == null) {
            _llRooms = new ArrayList<RoomConfig>();
            _llMap = new LinkedHashMap<String, RoomConfig>();
            Vector<RoomConfig> vRoomPresets = readRoomList(activity);

            for (int index = 0; index < vRoomPresets.size(); index++) {
                RoomConfig pd = vRoomPresets.get(index);
                pd.typeId = index;
                _llRooms.add(pd);
                _llMap.put("" + pd.typeId, pd);
            }
        }
    }

    /**
     * Reads every room file in name order. An exception stops the loop, and the rooms read before
     * it are still returned.
     */
    public static Vector<RoomConfig> readRoomList(Activity activity) {
        Vector<RoomConfig> vRoomPresets = new Vector<RoomConfig>();

        try {
            Vector<String> vsNames = FileStorage.listSortedFiles(activity, RoomConfig.DIRECTORY_ROOMS, FileStorage.SortOrder.SORT_ABCD, 2);
            for (int index = 0; index < vsNames.size(); index++) {
                // The constructor sets roomKey to the file name, and NEW_ROOM names get default
                // size and speakers before the file is read over them.
                RoomConfig pd = new RoomConfig(RoomConfig.DIRECTORY_ROOMS, vsNames.get(index));
                pd.readRoomFromFile(activity);
                vRoomPresets.add(pd);
            }
        } catch (Exception ex) {
            logError(activity, TAG, "46674 ", ex);
        }
        return vRoomPresets;
    }

    /**
     * Keys match the ones writeXml emits; unknown keys are ignored. A non-numeric size or sort
     * order throws NumberFormatException, which reaches the catch in readRoomFromFile.
     */
    private void applyRoomAttribute(String s, String s1) {
        if (s.equals("microphone_name")) {
            this.microphoneName = s1;
        } else if (s.equals("calibration_filename")) {
            this.calibrationFilename = s1;
        } else if (s.equals("device_correction_filename")) {
            this.deviceCorrectionFilename = s1;
        } else if (s.equals("xmax")) {
            this.maxX = Integer.parseInt(s1);
        } else if (s.equals("ymax")) {
            this.maxY = Integer.parseInt(s1);
        } else if (s.equals("hmax")) {
            this.maxH = Integer.parseInt(s1);
        } else if (s.equals("sortorder")) {
            this.sortOrder = Integer.parseInt(s1);
        } else if (s.equals("name")) {
            this.roomName = s1;
        }
    }

    /**
     * groups the measurements by their microphone position
     *
     * @return an ordered map with the different configuration names as keys, and the list of measurements as values
     */
    public static LinkedHashMap<String, Vector<Measurement>> groupByMicConfig(Activity activity, Vector<Measurement> vMeasurements) {
        // Key per measurement is the current microphone position, such as "_x1000y2000h1200"; the
        // LinkedHashMap keeps groups in order of first appearance.
        LinkedHashMap<String, Vector<Measurement>> hMicrophonePositions = new LinkedHashMap<String, Vector<Measurement>>();

        for (Measurement measurement : vMeasurements) {
            StringBuffer sb = new StringBuffer();

            // May add a 1200 mm microphone to a room without one, so the key then carries h1200
            // and unset x and y.
            RoomConfig.SpatialPosition mic = measurement.roomConfig.getCurrentMicrophone(activity);
            sb.append("_x" + mic.xMm + "y" + mic.yMm + "h" + mic.hMm);
            String micConfiguration = sb.toString();
            Vector<Measurement> vMeasurementsThisMicConfig = hMicrophonePositions.get(sb.toString());
            if (vMeasurementsThisMicConfig == null) {
                FileStorage.logDebug(activity, TAG, "micConfiguration NEUER KEY: " + micConfiguration);
                vMeasurementsThisMicConfig = new Vector<Measurement>();
                hMicrophonePositions.put(sb.toString(), vMeasurementsThisMicConfig);
            }
            vMeasurementsThisMicConfig.add(measurement);
        }
        return hMicrophonePositions;
    }

    /**
     * Key joins every speaker in list order, such as "_L:x400y3600h1000_R:x3600y3600h1000", so the
     * same positions in a different speaker order form a different group, and a room without
     * speakers gets the key "".
     */
    public static LinkedHashMap<String, Vector<Measurement>> groupBySpeakers(Activity activity, Vector<Measurement> vMeasurements) {
        LinkedHashMap<String, Vector<Measurement>> hMicrophonePositions = new LinkedHashMap<String, Vector<Measurement>>();

        for (Measurement measurement : vMeasurements) {
            StringBuffer sb = new StringBuffer();

            for (Speaker s : measurement.roomConfig.speakers) {
                sb.append("_" + s.channelId + ":x" + s.xMm + "y" + s.yMm + "h" + s.hMm);
            }
            Vector<Measurement> vMeasurementsThisMicConfig = hMicrophonePositions.get(sb.toString());
            if (vMeasurementsThisMicConfig == null) {
                vMeasurementsThisMicConfig = new Vector<Measurement>();
                hMicrophonePositions.put(sb.toString(), vMeasurementsThisMicConfig);
            }
            vMeasurementsThisMicConfig.add(measurement);
        }
        return hMicrophonePositions;
    }

    /**
     * draws the heights of the given speakers and microphones side by side.
     *
     * @param positions two to four speakers or microphones
     */
    public static void plotPositions(XYPlot plot, SpatialPosition... positions) {
        // Clears every series on the plot, then draws one column per position on fixed axes in
        // metres.
        plot.clear();
        XYGraphWidget xyGraphWidget = plot.getGraph();
        PlotPatch.setXySameScale(xyGraphWidget, false);
        plot.setDomainBoundaries(0, 5, BoundaryMode.FIXED);
        plot.setRangeBoundaries(0, 3, BoundaryMode.FIXED);
        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5d);
        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1d);
        // Column x positions depend on the count: two at 1.5 and 3.5, three at 1.0, 2.5 and 4.0,
        // else four at 1 to 4. More than four positions would index past this array.
        float[] yValues;
        if (positions.length == 2)
            yValues = new float[]{1.50f, 3.50f};
        else if (positions.length == 3)
            yValues = new float[]{1.00f, 2.50f, 4.00f};
        else
            yValues = new float[]{1.00f, 2.00f, 3.0f, 4f};
        for (int nc = 0; nc < positions.length; nc++) {
            SpatialPosition sp = positions[nc];
            // Exact class match, so subclasses of Speaker or Microphone are not drawn.
            if (sp.getClass().equals(Speaker.class)) {
                plotSpeaker(plot, (Speaker) sp, yValues[nc]);
            } else if (sp.getClass().equals(Microphone.class)) {
                plotMicrophone(plot, (Microphone) sp, yValues[nc]);
            }
        }

        // Grid lines get a fully transparent colour so only the columns and labels show.
        xyGraphWidget.getDomainGridLinePaint().setColor(0x00000000);
        xyGraphWidget.getRangeGridLinePaint().setColor(0x00000000);

        plotTextLabel(plot, chooseStringByLocale("speaker + mic. height[m] - use mid",
                "H\u00f6he[m] von Lautsprecher und Mic."), 2.50d, 2.50d, "TEXT_H1");
        plotTextLabel(plot, chooseStringByLocale("range chassis as reference point",
                "Referenzpunkt: Mittelt\u00f6ner."), 2.50d, 2.30d, "TEXT_H2");

        // The listener gets the same column positions, so touch regions line up with the drawn
        // columns.
        plot.setOnTouchListener(new PositionDragListener(plot, positions, yValues));
    }

    private static void initSubwooferDefaults(RoomConfig pd) {
        // A maximum still at -24680 or at most 500 mm becomes 4000, and a height at or below 0
        // becomes 3000.
        pd.maxX = pd.maxX == -24680 || pd.maxX <= 500 ? 4000 : pd.maxX;
        pd.maxY = pd.maxY == -24680 || pd.maxY <= 500 ? 4000 : pd.maxY;
        pd.maxH = pd.maxH == -24680 || pd.maxH <= 0 ? 3000 : pd.maxH;

        // Both subwoofers share x = maxY / 2 and sit 500 mm from each end in y: with maxY 4000
        // they land at (2000, 500) and (2000, 3500), 1200 mm high.
        int CENTER_X = pd.maxY / 2, y = 500;
        RoomConfig.Speaker s1 = new RoomConfig.Speaker('1');
        s1.spreadMm = 500;
        s1.volume = 1d;
        s1.xMm = CENTER_X;
        s1.yMm = y;
        s1.hMm = 1200;
        s1.channelName = "Sub1";

        RoomConfig.Speaker s2 = new RoomConfig.Speaker('2');
        s2.spreadMm = 500;
        s2.volume = 1d;
        s2.xMm = CENTER_X;
        s2.yMm = pd.maxY - y;
        s2.hMm = 1200;
        s2.channelName = "Sub2";
        pd.speakers.add(s1);
        pd.speakers.add(s2);
    }

    /**
     * Adds one bubble for the position and redraws the plot; any exception is logged and the
     * series is left as it was at that point.
     */
    public static void addBubblePoint(Activity activity, XYPlot plot, RoomConfig.SpatialPosition sp, BubbleSeries bubbleSeries, String strBsTxt) {
        try {
            boolean speaker = sp.getClass().equals(RoomConfig.Speaker.class);
            // Speakers get the fixed speaker size and a z2 of 0.5. Other positions use the shared
            // counter for both: the first such bubble is 10, the next 11, and speakers also raise
            // the counter.
            float z = speaker ? BubbleSeries.SPEAKER_WITH_WAVES : (_nBubbleCount + 10);
            float z2 = speaker ? 0.5f : (_nBubbleCount + 10);

            BubbleSeries.XYZT xyzt = new BubbleSeries.XYZT(sp.xMeters(), sp.bubbleY(), z2, z, 0, nullToEmpty(strBsTxt));

            bubbleSeries.getVals().add(xyzt);
            _nBubbleCount++;

            plot.redraw();

        } catch (Exception ex) {
            logError(activity, TAG, "54034 ", ex);
        }
    }

    /**
     * Empty bubble series with a blue formatter; the legend icon shows only when name is
     * non-empty, and sizeMode is set on the renderer that the formatter returns for this plot.
     */
    public static BubbleSeries createEmptyBubbleSeries(XYPlot plot, String name, int nCircleDiameterPixel, BubbleRenderer.BubbleScaleMode sizeMode, String asTag) {
        List<Number> xVals = new ArrayList<Number>(Collections.emptyList());
        List<Number> yMinVals = new ArrayList<Number>(Collections.emptyList());
        List<Number> zVals = new ArrayList<Number>(Collections.emptyList());

        BubbleSeries bubbleSeries = new BubbleSeries(xVals, yMinVals, zVals, nullToEmpty(name), asTag);

        BubbleFormatter formatter = new BubbleFormatter(nCircleDiameterPixel, Color.BLUE);
        formatter.setLegendIconEnabled(name != null && name.length() > 0);
        formatter.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
        ((BubbleFormatter) formatter).doGetRendererInstance(plot).setBubbleScaleMode(sizeMode);

        plot.addSeries(bubbleSeries, formatter);

        return bubbleSeries;
    }

    /**
     * One yellow bubble at the position in metres with z 2, named after positionName (empty when
     * null).
     */
    public static BubbleSeries createBubbleSeriesFor(XYPlot plot, RoomConfig.SpatialPosition sp, int nCircleDiameterPixel, BubbleRenderer.BubbleScaleMode sizeMode,
                                                     String asTag) {
        List<Number> xVals = new ArrayList<Number>(Collections.singletonList(Double.valueOf(sp.xMm / 1000d)));
        List<Number> yMinVals = new ArrayList<Number>(Collections.singletonList(Double.valueOf(sp.yMm / 1000d)));
        List<Number> zVals = new ArrayList<Number>(Collections.singletonList(Integer.valueOf(2)));

        BubbleSeries bubbleSeries = new BubbleSeries(xVals, yMinVals, zVals, nullToEmpty(sp.positionName), asTag);

        BubbleFormatter formatter = new BubbleFormatter(nCircleDiameterPixel, Color.YELLOW);
        formatter.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
        ((BubbleFormatter) formatter).doGetRendererInstance(plot).setBubbleScaleMode(sizeMode);

        plot.addSeries(bubbleSeries, formatter);

        return bubbleSeries;
    }

    public static void plotCross(XYPlot plot, SpatialPosition sp) {
        // Removes the previous "CROSS" series first, so the plot holds at most one such cross.
        PlotPatch.removeSeries(plot, "CROSS");

        FixedSizeEditableXYSeries xySeries = createCrossSeries(sp, 0.30d);
        xySeries.setTag("CROSS");
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(70f);
        plf.getTextPaint().setColor(Color.LTGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.LTGRAY, null, null, plf);
        formatter.setPointLabeler(new PointLabeler() {
            // Label text for each point comes from formatPointLabel, so only the centre point is
            // labelled.
            @Override
            public String getLabel(XYSeries samplesSeries, int i) {
                String label = formatPointLabel(sp, (FixedSizeEditableXYSeries) samplesSeries, i);
                return label;
            }
        });
        formatter.setLegendIconEnabled(false);
        plot.addSeries(xySeries, formatter);
    }

    /**
     * Draws a dashed path through the given positions and labels each side with its length in
     * metres at the side's midpoint.
     */
    public static void plotTriangle(XYPlot plot, SpatialPosition spFirst, SpatialPosition spSecond, SpatialPosition spThird) {
        PlotPatch.removeSeries(plot, "123123123");

        // Three points (A, midpoint AB, B) without a third position, else seven (A, mid AB, B, mid
        // BC, C, mid CA, A) so the path closes back at A.
        FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries((String) null, (spThird == null) ? 3 : 7);
        xySeries.setTag("123123123");


        xySeries.setX(spFirst.xMeters(), 0);
        xySeries.setY(spFirst.yMeters(), 0);
        xySeries.setX((spFirst.xMeters() + spSecond.xMeters()) / 2.0d, 1);
        xySeries.setY((spFirst.yMeters() + spSecond.yMeters()) / 2.0d, 1);
        xySeries.setX(spSecond.xMeters(), 2);
        xySeries.setY(spSecond.yMeters(), 2);

        // Side lengths in metres; BC and CA stay 0 without a third position. A at (0, 0) and B at
        // (3000, 4000) mm give 5.00.
        double lenAB = Math.sqrt(square(spFirst.xMeters() - spSecond.xMeters()) + square(spFirst.yMeters() - spSecond.yMeters()));
        double lenBC = 0.0d;
        double lenCA = 0.0d;

        if (spThird != null) {
            xySeries.setX((spSecond.xMeters() + spThird.xMeters()) / 2.0d, 3);
            xySeries.setY((spSecond.yMeters() + spThird.yMeters()) / 2.0d, 3);
            xySeries.setX(spThird.xMeters(), 4);
            xySeries.setY(spThird.yMeters(), 4);
            xySeries.setX((spThird.xMeters() + spFirst.xMeters()) / 2.0d, 5);
            xySeries.setY((spThird.yMeters() + spFirst.yMeters()) / 2.0d, 5);
            xySeries.setX(spFirst.xMeters(), 6);
            xySeries.setY(spFirst.yMeters(), 6);

            lenBC = Math.sqrt(square(spSecond.xMeters() - spThird.xMeters()) + square(spSecond.yMeters() - spThird.yMeters()));
            lenCA = Math.sqrt(square(spFirst.xMeters() - spThird.xMeters()) + square(spFirst.yMeters() - spThird.yMeters()));
        }

        // Labels go to the midpoint indices: 1 shows AB, 3 shows BC, 5 shows CA; every other index
        // gets an empty label.
        final String l1 = String.format(Locale.ENGLISH, "%.2f", lenAB);
        final String l2 = String.format(Locale.ENGLISH, "%.2f", lenCA);
        final String l3 = String.format(Locale.ENGLISH, "%.2f", lenBC);

        PointLabeler pl = new PointLabeler() {
            @Override
            public String getLabel(XYSeries xySeries, int i) {
                String l4 = "";
                switch (i) {
                    case 1:
                        l4 = l1;
                        break;
                    case 3:
                        l4 = l3;
                        break;
                    case 5:
                        l4 = l2;
                        break;
                }
                return l4;
            }
        };
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(70f);
        plf.getTextPaint().setColor(Color.DKGRAY);

        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.LTGRAY, null, null, plf);
        formatter.setLegendIconEnabled(false);
        Paint linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6.0F);
        // Dash intervals in pixels for the dashed line style.
        linePaint.setPathEffect(new DashPathEffect(new float[]{88, 40, 5}, 0));
        formatter.setLinePaint(linePaint);
        formatter.setPointLabeler(pl);
        plot.addSeries(xySeries, formatter);
    }

    /**
     * Like plotCross with a 0.15 m arm, but untagged, so each call adds another marker that is
     * never removed by tag.
     */
    public static void plotMarker(XYPlot plot, SpatialPosition sp, String strLabel) {
        FixedSizeEditableXYSeries xySeries = createCrossSeries(sp, 0.15d);
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(70f);
        plf.getTextPaint().setColor(Color.LTGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.LTGRAY, null, null, plf);
        final String label = strLabel;
        formatter.setPointLabeler(new PointLabeler() {
            @Override
            public String getLabel(XYSeries samplesSeries, int i) {
                // Index 2 is the cross centre, so only the centre carries the label.
                return i == 2 ? label : "";
            }
        });
        formatter.setLegendIconEnabled(false);
        plot.addSeries(xySeries, formatter);
    }

    private static void initDefaultSpeakers(RoomConfig pd) {
        // A maximum still at -24680 or at most 400 mm becomes 4000, and a height at or below 0
        // becomes 3000.
        pd.maxX = pd.maxX == -24680 || pd.maxX <= 400 ? 4000 : pd.maxX;
        pd.maxY = pd.maxY == -24680 || pd.maxY <= 400 ? 4000 : pd.maxY;
        pd.maxH = pd.maxH == -24680 || pd.maxH <= 0 ? 3000 : pd.maxH;

        // Speakers sit 400 mm in from the side walls and from the far y wall: with 4000 x 4000
        // they land at (400, 3600) and (3600, 3600), both 1000 mm high.
        int y = pd.maxY - 400, x = 400;
        RoomConfig.Speaker sLeft = new RoomConfig.Speaker('L');
        sLeft.spreadMm = 500;
        sLeft.volume = 1d;
        sLeft.hMm = 1000;
        sLeft.setPosition(x, y, sLeft.hMm);
        sLeft.channelName = "Left";

        RoomConfig.Speaker sRight = new RoomConfig.Speaker('R');
        sRight.spreadMm = 500;
        // Right starts at volume 0 while Left starts at 1.
        sRight.volume = 0d;
        sRight.setPosition(pd.maxX - x, y, sLeft.hMm);
        sRight.channelName = "Right";
        pd.speakers.add(sLeft);
        pd.speakers.add(sRight);
    }

    /**
     * compute the plot range and the scales of the domain and range axis
     * assumption: the range values start at zero.
     */
    public static void autoScalePlot(Activity activity, XYPlot plot, boolean sameScale, boolean autoScalePlot, BubbleSeries bubbleSeries) {
        // Switches both axes to AUTO so calculateMinMaxVals reports the extent of the plotted
        // data.
        plot.setDomainBoundaries(0, 0, BoundaryMode.AUTO);
        plot.setRangeBoundaries(0, 0, BoundaryMode.AUTO);
        plot.calculateMinMaxVals();
        // Rounds up past the largest value: a maximum of 3.2 gives round(3.7) = 4, and exactly 3.0
        // gives round(3.5) = 4. maxZ takes the y maximum the same way; with autoScalePlot false
        // both are 1 and maxY is 3.0.
        int maxX = autoScalePlot ? (int) Math.round(plot.getBounds().getMaxX().doubleValue() + 0.5) : 1;
        int maxZ = autoScalePlot ? (int) Math.round(plot.getBounds().getMaxY().doubleValue() + 0.5) : 1;
        double maxY = autoScalePlot ? plot.getBounds().getMaxY().doubleValue() : 3.0;
        double maxDimension = Math.max(maxX, maxZ);
        // Each bubble can extend past its centre; its reach is z and z2 rotated by its alpha, so
        // the plot grows to show whole bubbles.
        for (int index = 0; bubbleSeries != null && index < bubbleSeries.size(); index++) {
            double x = bubbleSeries.getX(index).doubleValue();
            double y = bubbleSeries.getY(index).doubleValue();
            double z = bubbleSeries.getZ(index).doubleValue();
            double z2 = bubbleSeries.getZ2(index).doubleValue();
            // Alpha is stored in degrees; sin and cos need radians.
            final double alpha = bubbleSeries.getAlpha(index).doubleValue() * Math.PI / 180d;

            double xMax = x + Math.max(Math.abs(Math.sin(alpha) * z), Math.abs(Math.cos(alpha) * z2));
            double yMax = y + Math.max(Math.abs(z * Math.cos(alpha)), Math.abs(z2 * Math.sin(alpha)));
            maxDimension = Math.max(maxDimension, Math.max(xMax, yMax));
        }

        // Example: data up to x 3.2 and y 2.1 give maxX 4 and maxZ 3, so maxDimension 4 becomes
        // round(4.5) = 5.
        maxDimension = Math.round(maxDimension + 0.5d);
        // Grid step by size: up to 1 gives 0.2, up to 5 gives 0.5, larger gives 1, so 5 gets a 0.5
        // step.
        double range = maxDimension <= 1 ? 0.2d : (maxDimension <= 5) ? 0.5d : 1d;
        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, range);
        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, range);
        // Equal scale makes both axes 0 to maxDimension; otherwise the range axis ends at the
        // unrounded data maximum maxY.
        if (sameScale) {
            PlotPatch.setXySameScale(plot.getGraph(), true);
            plot.setDomainBoundaries(0, maxDimension, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0, maxDimension, BoundaryMode.FIXED);
        } else {
            plot.setDomainBoundaries(0, maxDimension, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0, maxY, BoundaryMode.FIXED);
        }
    }

    /**
     * Draws the microphone as a vertical line from 0 to its height at column x, with a bubble at
     * the top. Both series are tagged per channel, so a redraw replaces them.
     */
    private static void plotMicrophone(XYPlot plot, Microphone mic, double xMasterSpeaker) {
        String tag = "MIC_V_" + mic.micChannelId;
        String tagBs = "MIC_BS" + mic.micChannelId;

        PlotPatch.removeSeries(plot, tag);
        FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries((String) null, 3);
        xySeries.setTag(tag);
        xySeries.setX(xMasterSpeaker, 0);
        xySeries.setY(0, 0);
        xySeries.setX(xMasterSpeaker, 1);
        // The middle point sits at half the height; its label shows the full height, so 1200 mm
        // puts "1.20" at y 0.6.
        xySeries.setY(mic.hMm / 2000.0d, 1);
        xySeries.setX(xMasterSpeaker, 2);
        xySeries.setY((mic.hMm / 1000.0D), 2);

        final String strLabel = String.format(Locale.ENGLISH, "%.2f", mic.hMm / 1000.0D);
        PointLabeler o = new PointLabeler() {
            @Override
            public String getLabel(XYSeries xySeries, int i) {
                String ret = "";
                if (i == 1) ret = strLabel;
                return ret;
            }
        };
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(70f);
        plf.getTextPaint().setColor(Color.DKGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.DKGRAY, null, null, plf);
        formatter.setLegendIconEnabled(false);
        formatter.setPointLabeler(o);
        plot.addSeries(xySeries, formatter);


        PlotPatch.removeSeries(plot, tagBs);
        // Only the L and R channels get a letter inside the bubble; other channels get an empty
        // label.
        String strLabelBs = (mic.micChannelId == 'L' || mic.micChannelId == 'R') ? "" + mic.micChannelId : "";
        XYSeries bubbleSeries = new BubbleSeries(new ArrayList<Number>(Collections.singletonList(xMasterSpeaker)), new ArrayList<Number>(Collections.singletonList((mic.hMm / 1000d))),
                new ArrayList<Number>(Collections.singletonList(15)), new ArrayList<String>(Collections.singletonList(strLabelBs)), nullToEmpty("Mic"), tagBs);


        BubbleFormatter formatter2 = new BubbleFormatter(Color.LTGRAY, Color.BLUE);
        formatter2.setLegendIconEnabled(false);
        formatter2.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
        ((BubbleFormatter) formatter2).doGetRendererInstance(plot).setBubbleScaleMode(PlotPatch.LINNEAR_Z_0_100);
        plot.addSeries(bubbleSeries, formatter2);
    }

    /**
     * Draws a speaker as a stem from 0 to the bottom of its spread plus a 0.4 m wide box for the
     * spread. The tag per channel lets a redraw replace the previous drawing.
     */
    private static void plotSpeaker(XYPlot plot, Speaker speaker, double xMasterSpeaker) {
        PlotPatch.removeSeries(plot, "SPEAKER_V_" + speaker.channelId);
        FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries((String) null, 8);
        xySeries.setTag("SPEAKER_V_" + speaker.channelId);
        // With hMm 1000 and spreadMm 500 the box runs from 750 to 1250 mm; the cast truncates odd
        // half spreads.
        int heightHigh = (int) (speaker.hMm + (speaker.spreadMm / 2.00D));
        int heightLow = (int) (speaker.hMm - (speaker.spreadMm / 2.00D));
        xySeries.setX(xMasterSpeaker, 0);
        xySeries.setY(0, 0);
        xySeries.setX(xMasterSpeaker, 1);
        xySeries.setY(heightLow / 2000.0d, 1);

        // Points 2 to 7 trace the box: up the left side at x - 0.2, across the top, down the right
        // side at x + 0.2, and back to the stem top.
        xySeries.setX(xMasterSpeaker, 2);
        xySeries.setY(heightLow / 1000.0d, 2);
        xySeries.setX(xMasterSpeaker - 0.20d, 3);
        xySeries.setY(heightLow / 1000.0d, 3);
        xySeries.setX(xMasterSpeaker - 0.20d, 4);
        xySeries.setY(heightHigh / 1000.0d, 4);
        xySeries.setX(xMasterSpeaker + 0.20d, 5);
        xySeries.setY(heightHigh / 1000.0d, 5);
        xySeries.setX(xMasterSpeaker + 0.20d, 6);
        xySeries.setY(heightLow / 1000.0d, 6);
        xySeries.setX(xMasterSpeaker, 7);
        xySeries.setY(heightLow / 1000.0d, 7);

        // Label at point 1, half way up the stem, showing the centre height rather than the box
        // edges.
        final String strLabel = String.format(Locale.ENGLISH, "%.2f", speaker.hMm / 1000.0D);
        PointLabeler o = new PointLabeler() {
            @Override
            public String getLabel(XYSeries xySeries, int i) {
                return i == 1 ? strLabel : "";
            }
        };
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(70f);
        plf.getTextPaint().setColor(Color.DKGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.DKGRAY, null, null, plf);
        formatter.setLegendIconEnabled(false);

        Paint linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(6.0F);
        formatter.setLinePaint(linePaint);
        formatter.setPointLabeler(o);
        plot.addSeries(xySeries, formatter);
    }

    /**
     * Places text at (d, e) by drawing one point with a transparent line and labelling it; the tag
     * lets the text be replaced later.
     */
    private static void plotTextLabel(XYPlot plot, final String strSpeakerDescription, double d, double e, String sTag) {
        PlotPatch.removeSeries(plot, sTag);
        FixedSizeEditableXYSeries xyS = new FixedSizeEditableXYSeries((String) null, 1);
        xyS.setTag(sTag);
        xyS.setX(d, 0);
        xyS.setY(e, 0);

        PointLabeler o = new PointLabeler() {
            @Override
            public String getLabel(XYSeries xySeries, int i) {
                return i == 0 ? strSpeakerDescription : "";
            }
        };
        PointLabelFormatter plf = new PointLabelFormatter();
        plf.getTextPaint().setTextSize(40f);
        plf.getTextPaint().setColor(Color.DKGRAY);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.TRANSPARENT, null, null, plf);
        formatter.setLegendIconEnabled(false);
        formatter.setPointLabeler(o);
        plot.addSeries(xyS, formatter);
    }

    /**
     * Five points: left, right, centre, top, bottom. The line runs across through the centre and
     * then up and down, drawing a plus; index 2 is the centre.
     */
    private static FixedSizeEditableXYSeries createCrossSeries(SpatialPosition sp, double r) {
        FixedSizeEditableXYSeries xySeries = new FixedSizeEditableXYSeries((String) null, 5);
        xySeries.setX(sp.xMeters() - r, 0);
        xySeries.setY(sp.yMeters(), 0);
        xySeries.setX(sp.xMeters() + r, 1);
        xySeries.setY(sp.yMeters(), 1);
        xySeries.setX(sp.xMeters(), 2);
        xySeries.setY(sp.yMeters(), 2);
        xySeries.setX(sp.xMeters(), 3);
        xySeries.setY(sp.yMeters() + r, 3);
        xySeries.setX(sp.xMeters(), 4);
        xySeries.setY(sp.yMeters() - r, 4);
        return xySeries;
    }

    /**
     * provides the microphone of the running measurement.
     * <br/>If the room has no microphone yet, one with a height of 1200 mm is created.
     *
     * @return the microphone of the running measurement
     */
    public Microphone getCurrentMicrophone(Context context) {
        // With no microphones a 1200 mm one is added and runningIndex reset to 0, so the get below
        // succeeds.
        if (microphones.size() == 0) {
            Microphone mic = new Microphone();
            mic.hMm = 1200;
            this.microphones.add(mic);
            runningIndex = 0;
        } else if (runningIndex >= microphones.size()) {
            logError(context, TAG, "34934", null);
        }

        return microphones.get(runningIndex);
    }

    public Speaker getSpeaker(char cChannel, boolean bCreateIfNeeded) {
        // Returns the first speaker with the channel. With bCreateIfNeeded a new speaker with
        // unset coordinates is appended; without it the result may be null.
        for (int n = 0; n < speakers.size(); n++)
            if (cChannel == speakers.get(n).channelId)
                return speakers.get(n);

        if (!bCreateIfNeeded)
            return null;
        Speaker s = new Speaker(cChannel);
        speakers.add(s);
        return s;
    }

    public String buildPositionText(Activity context, PositionLabelMode prText) {
        // Output is HTML (&#160; and <br/>) with coordinates and distances in cm, so 1234 mm shows
        // as 123. A position with any unset coordinate counts as absent.
        StringBuffer sb = new StringBuffer();
        try {
            // May add a default microphone to this room; the microphone is then dropped from the
            // output because its x and y are unset.
            Microphone mic = getCurrentMicrophone(context);
            if (mic.xMm == -24680 || mic.yMm == -24680 || mic.hMm == -24680)
                mic = null;
            if (prText == PositionLabelMode.POS_TITLE_XYZ_ALPHA)
                sb.append(chooseStringByLocale("Positions", "Positionen") + " (x,&#160;y,&#160;h)");
            else if (prText == PositionLabelMode.MIC_POS_VALUE_XYZ && mic != null) {
                sb.append(String.format(Locale.ENGLISH, "Mic: (%.0f,&#160;%.0f,&#160;%.0f)<br/>", mic.xMm / 10.0d, mic.yMm / 10.0d, mic.hMm / 10.0d));
            }
            for (int ns1 = 0; ns1 < speakers.size(); ns1++) {
                Speaker sp1 = speakers.get(ns1);

                if (sp1.xMm == -24680 || sp1.yMm == -24680 || sp1.hMm == -24680)
                    sp1 = null;
                // Title modes emit labels such as "Mic - L"; value modes emit the same pairs as
                // distances rounded to whole cm.
                if (prText == PositionLabelMode.SP_POS_TITLE_SPKR_MIC && sp1 != null && mic != null) {
                    sb.append((sb.length() > 0 ? " | " : "") + "Mic - " + sp1.channelId);
                } else if (prText == PositionLabelMode.SP_POS_VALUE_SPKR_MIC && sp1 != null && mic != null) {
                    // Straight 3-D distance in mm, shown in cm: L at (400, 3600, 1000) and a
                    // microphone at (400, 600, 1000) give 3000 mm, shown as 300.
                    double dist = Math.sqrt(square(sp1.xMm - mic.xMm) + square(sp1.yMm - mic.yMm) + square(sp1.hMm - mic.hMm));
                    dist /= 10.0D;
                    sb.append((sb.length() > 0 ? " | " : "") + String.format(Locale.ENGLISH, "%.0f", dist));
                } else if (prText == PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA && sp1 != null) {
                    sb.append(" " + sp1.channelId + ": ");

                    // The angle suffix appears only for a non-zero alpha.
                    String strAlpha = sp1.alpha == 0 ? "" : String.format(Locale.ENGLISH, "&#160;&alpha;=%.0f ", sp1.alpha * 1.d);
                    sb.append(String.format(Locale.ENGLISH, "(%.0f,&#160;%.0f,&#160;%.0f)" + strAlpha + "<br/>",
                            sp1.xMm / 10.0d, sp1.yMm / 10.0d, sp1.hMm / 10.0d));
                }


                // Pairs each speaker with every later one once; pairs with an unset speaker are
                // skipped.
                for (int ns2 = ns1 + 1; ns2 < speakers.size(); ns2++) {
                    Speaker sp2 = speakers.get(ns2);
                    if (sp2.xMm == -24680 || sp2.yMm == -24680 || sp2.hMm == -24680)
                        sp2 = null;
                    if (prText == PositionLabelMode.SP_POS_TITLE_SPKR_SPKR && sp1 != null && sp2 != null) {
                        // The separator comes only before the second and later partners of the
                        // same first speaker, so with L, R and C the pairs L-R and L-C are
                        // separated by " | " and R-C follows with a space only.
                        sb.append((ns2 > (1 + ns1) ? " | " : "") + sp1.channelId + " - " + sp2.channelId + " ");
                    } else if (prText == PositionLabelMode.SP_POS_VALUE_SPKR_SPKR && sp1 != null && sp2 != null) {

                        double dist = Math.sqrt(square(sp1.xMm - sp2.xMm) + square(sp1.yMm - sp2.yMm) + square(sp1.hMm - sp2.hMm));
                        dist /= 10.0D;
                        sb.append((ns2 > (1 + ns1) ? " | " : "") + String.format(Locale.ENGLISH, "%.0f", dist));
                    }
                }
            }
        } catch (Exception ex) {
            logError(context, TAG, "40512 ", ex);
        }
        return sb.toString();
    }

    public boolean isCalibrated(Context context) {
        // Valid means both arrays exist, hold at least 2 entries and have equal length.
        boolean fCalibrationOK = fCalibration != null && fGainCalibration != null && fCalibration.length >= 2 && fGainCalibration.length == fCalibration.length;
        // Loads lazily on the first call that finds a file name set but no valid arrays; after a
        // failed load every later call tries again.
        if ((deviceCorrectionFilename != null || calibrationFilename != null) && !fCalibrationOK) {
            loadCalibration(context, calibrationFilename, deviceCorrectionFilename);
        }
        fCalibrationOK = fCalibration != null && fGainCalibration != null && fCalibration.length >= 2 && fGainCalibration.length == fCalibration.length;
        return fCalibrationOK;
    }

    /**
     * Compares the current microphone positions and the speaker lists of two rooms; both
     * getCurrentMicrophone calls may add a default microphone.
     */
    public boolean isSameLayout(Activity activity, RoomConfig pd, boolean checkMic, boolean checkSpeaker) {
        if (checkMic) {
            Microphone myMic = getCurrentMicrophone(activity);
            Microphone otherMic = pd.getCurrentMicrophone(activity);
            boolean sameMicrophonePosition = otherMic.samePositionAs(myMic);
            // A microphone of this room at exactly (0, 0, 0) passes the check whatever the other
            // microphone's position.
            boolean micPositionsUnused = myMic.xMm == 0 && myMic.yMm == 0 && myMic.hMm == 0;
            if (!sameMicrophonePosition && !micPositionsUnused)
                return false;
        }
        if (checkSpeaker) {
            // Speakers are compared index by index, so order matters; position and alpha count,
            // spread and volume do not.
            if (this.speakers.size() != pd.speakers.size())
                return false;
            for (int nc = 0; nc < this.speakers.size(); nc++) {
                if (this.speakers.get(nc).xMm != pd.speakers.get(nc).xMm || this.speakers.get(nc).yMm != pd.speakers.get(nc).yMm || this.speakers.get(nc).hMm != pd.speakers.get(nc).hMm
                        || this.speakers.get(nc).alpha != pd.speakers.get(nc).alpha)
                    return false;
            }
        }
        return true;
    }

    /**
     * Reads up to two curves from the microphones directory and combines them into fCalibration
     * and fGainCalibration. A missing or unreadable file leaves that curve empty, so it fails
     * isValid.
     */
    public void loadCalibration(Context context, String microphoneFileName, String microphoneCorrectionFilename) {
        try {
            CalibrationCurve calibrationDevice = new CalibrationCurve();
            CalibrationCurve calibrationMicrophone = new CalibrationCurve();

            if (microphoneFileName != null) {
                if (WavWriter.resolveWavFile(context, "microphones", microphoneFileName).exists()) {
                    String csv = FileStorage.readFile(context, "microphones", microphoneFileName);
                    calibrationMicrophone.parseCurve(csv);
                }
            }
            if (microphoneCorrectionFilename != null) {
                if (WavWriter.resolveWavFile(context, "microphones", microphoneCorrectionFilename).exists()) {
                    String csv = FileStorage.readFile(context, "microphones", microphoneCorrectionFilename);
                    calibrationDevice.parseCurve(csv);
                }
            }

            double fCalibrationGainMax = -999.0d;
            Vector<Double> vCalibration = new Vector<Double>();
            Vector<Double> vCalibrationGain = new Vector<Double>();
            // Both curves valid: the gain at each merged frequency is the sum of both curves'
            // interpolated gains, tracking the largest sum.
            if (calibrationDevice.isValid() && calibrationMicrophone.isValid()) {
                vCalibration = CalibrationCurve.mergeFrequencies(calibrationMicrophone.freqs, calibrationDevice.freqs);
                for (Double fT : vCalibration) {
                    double gain = 0.0d;
                    gain += calibrationDevice.interpolateGain(context, fT.doubleValue());
                    gain += calibrationMicrophone.interpolateGain(context, fT.doubleValue());
                    fCalibrationGainMax = Math.max(gain, fCalibrationGainMax);
                    vCalibrationGain.add(Double.valueOf(gain));
                }
            } else if (calibrationDevice.isValid()) {
                fCalibrationGainMax = calibrationDevice.maxGain;
                vCalibration = calibrationDevice.freqs;
                vCalibrationGain = calibrationDevice.gains;
            } else if (calibrationMicrophone.isValid()) {
                fCalibrationGainMax = calibrationMicrophone.maxGain;
                vCalibration = calibrationMicrophone.freqs;
                vCalibrationGain = calibrationMicrophone.gains;
            }
            if (vCalibration.size() > 0) {
                this.fCalibration = new double[vCalibration.size()];
                this.fGainCalibration = new double[vCalibration.size()];
                for (int nc = 0; nc < this.fGainCalibration.length; nc++) {
                    this.fCalibration[nc] = vCalibration.get(nc).doubleValue();
                    // Gains are shifted so the highest becomes 0: gains 2, 5 and 3 become -3, 0
                    // and -2, so every stored gain is at or below 0.
                    this.fGainCalibration[nc] = vCalibrationGain.get(nc).doubleValue() - fCalibrationGainMax;
                    // A frequency not above its predecessor clears both arrays and stops, so
                    // isCalibrated then reports false.
                    if (nc > 0 && this.fCalibration[nc] <= this.fCalibration[nc - 1]) {
                        double[] frequencies = this.fCalibration;
                        this.fGainCalibration = null;
                        this.fCalibration = null;
                        logError(context, TAG, "48358 wrong order in calibration file fCalibration[" + (nc - 1) + "]=" + frequencies[nc - 1] + " fCalibration[" + nc + "]=" + frequencies[nc], null);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            logError(context, TAG, "38743 ", ex);
        }
    }

    /**
     * reads this room from its file in the rooms directory
     */
    public void readRoomFromFile(Activity activity) {
        // Parses each room block: entries from a START_TAG room to the matching END_TAG room are
        // collected and passed to parseRoomXml.
        StringBuffer sb = new StringBuffer("readFromDIRECTORY_ROOMS...");
        try {
            Vector<XmlEntry> xmlContent = new Vector<XmlEntry>();
            FileStorage.readXmlFile(activity, DIRECTORY_ROOMS, roomKey, xmlContent, true);
            sb.append(" content.size=" + xmlContent.size());
            Vector<XmlEntry> xmlBlock = new Vector<XmlEntry>();
            int xmlParseState = 0;
            for (int index = 0; index < xmlContent.size(); index++) {
                XmlEntry xmlEntry = xmlContent.get(index);
                if (xmlEntry.key.equals("START_TAG")) {
                    // The state becomes 1 here, so the check at the loop end adds this start tag
                    // to the block.
                    if (xmlEntry.value.equals("room")) {
                        xmlParseState = 1;
                    }
                } else if (xmlEntry.key.equals("END_TAG")) {
                    if (xmlEntry.value.equals("room")) {
                        // The end tag is added before the state returns to 0, so the block holds
                        // both room tags and the end tag is not added twice.
                        xmlBlock.add(xmlEntry);
                        parseRoomXml(activity, xmlBlock);
                        xmlParseState = 0;
                    }
                }

                if (xmlParseState == 1) {
                    xmlBlock.add(xmlEntry);
                }
            }
        } catch (Exception ex) {
            // The log line carries the entry count when reading got that far.
            logError(activity, TAG, "46636 " + sb, ex);
        }
    }

    /**
     * Parses one room block with a small state machine: 1 room attributes, 2 microphone
     * attributes, 3 speaker attributes, 4 recipe attributes.
     */
    public void parseRoomXml(Context activity, Vector<XmlEntry> vContent) {
        // Speakers and microphones are cleared first, so parsing replaces the layout rather than
        // adding to it.
        speakers.clear();
        microphones = new Vector<Microphone>();

        LinkedHashMap<String, String> hm = new LinkedHashMap<String, String>();
        int xmlParseState = 0;
        Microphone microphone = null;

        for (int index = 0; index < vContent.size(); index++) {
            XmlEntry xmlEntry = vContent.get(index);
            if (xmlEntry.key.equals("START_TAG")) {
                if (xmlEntry.value.equals("room"))
                    xmlParseState = 1;
                else {
                    if (xmlEntry.value.equals("microphone")) {
                        microphone = new Microphone();
                        this.microphones.add(microphone);
                        xmlParseState = 2;
                        // continue skips the attribute handling for the tag entry itself.
                        continue;
                    } else if (xmlEntry.value.equals("speaker")) {
                        xmlParseState = 3;
                        continue;
                    } else if (xmlEntry.value.equals("recipe_position_mode")) {
                        // A recipe block starts from all-free defaults, and the attributes that
                        // follow override single fields; missing attributes keep the defaults.
                        recipe = new MeasurementRecipe(MeasurementType.PosFree, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                        xmlParseState = 4;
                        continue;
                    } else
                        logError(activity, TAG, "54851 readXmlData " + xmlEntry.key + " " + xmlEntry.value, null);
                }
            } else if (xmlEntry.key.equals("END_TAG")) {

                if (xmlEntry.value.equals("room"))
                    xmlParseState = 0;
                else if (xmlEntry.value.equals("microphone"))
                    microphone = null;
                else if (xmlEntry.value.equals("recipe_position_mode")) ;
                else {
                    // Speaker attributes are collected in hm and the speaker is built only at its
                    // end tag, because its channel id must be known before it is constructed.
                    if (xmlEntry.value.equals("speaker")) {
                        String speakerChannelId = hm.get("channelid");
                        // The channel id must be exactly one character; otherwise the attributes
                        // are dropped and the error is logged. hm is cleared either way.
                        if (speakerChannelId != null && speakerChannelId.length() == 1) {
                            Speaker s = new Speaker(speakerChannelId.charAt(0));
                            for (Map.Entry<String, String> e : hm.entrySet()) {
                                s.readSpeakerAttr(e.getKey(), e.getValue());
                            }
                            speakers.add(s);

                            hm.clear();
                        } else {
                            hm.clear();
                            logError(activity, TAG, "34011 speakerParams channelid=" + speakerChannelId, null);
                        }
                        continue;
                    } else
                        logError(activity, TAG, "54852 readXmlData " + xmlEntry.key + " " + xmlEntry.value, null);
                }
            } else {
                // Plain entries go to whatever element is open according to the state.
                if (xmlParseState == 1) {
                    applyRoomAttribute(xmlEntry.key, xmlEntry.value);
                } else if (xmlParseState == 2) {
                    // Microphone attributes can also set this room's runningIndex, so the last
                    // microphone parsed decides it.
                    microphone.readMicAttr(xmlEntry.key, xmlEntry.value);
                } else if (xmlParseState == 3) {
                    hm.put(xmlEntry.key, xmlEntry.value);
                } else if (xmlParseState == 4) {
                    recipe.readRecipeAttr(xmlEntry.key, xmlEntry.value);
                }
            }
        }

    }

    public void refreshPlot(XYPlot plot) {
        plot.redraw();
    }

    /**
     * moves on to the next listening place or, when all places are done,
     * marks the speakers so that they have to be moved
     */
    public void advancePositions(Activity activity, Vector<Measurement> vm, final boolean defaultSpeakerLayout) {
        // Runs after a measurement: moves to the next fixed listening place or, when all places
        // are done, marks the speakers for moving.
        String sLogLine = "setNextPositions _vm[" + vm.size() + "]";
        FileStorage.logDebug(activity, TAG, sLogLine);
        // Polar diagram series and empty lists change nothing.
        if (recipe.behaviour == MeasurementType.Polardiag30) {
            return;
        }
        if (vm.size() == 0) {
            return;
        }

        groupBySpeakers(activity, vm);

        // The progress comes from the last measurement's room, while the place count is taken from
        // this room's microphones (at least 1).
        RoomConfig psLast = vm.get(vm.size() - 1).roomConfig;
        boolean fixedListeningPlaces = psLast.recipe.extra != 0;
        int nListeningPlaces = Math.max(1, microphones.size());

        // With 3 places and the last measurement at runningIndex 1, runningIndex becomes 2 and the
        // method returns.
        if (fixedListeningPlaces && psLast.runningIndex + 1 < nListeningPlaces) {
            runningIndex = psLast.runningIndex + 1;
            FileStorage.logDebug(activity, TAG, "setNextPositions RETURN - Bitte Microphon pos " + (runningIndex + 1) + "/" + nListeningPlaces);
            return;
        }
        if (!fixedListeningPlaces) {
            FileStorage.logDebug(activity, TAG, "setNextPositions RETURN - freie Positionierung idxMicParamsJustMeasuring=" + runningIndex + " nListeningPlaces=" + nListeningPlaces);
            return;
        }

        char[] chSpeakerChannelsSpeakerStereo = new char[]{'R', 'L'};
        char[] chSpeakerChannelsSpeakerMono = new char[]{'1', '2', '3', '4'};
        // Subwoofer series use channels 1 to 4, others R and L; absent channels are skipped.
        char[] cChannelsToUse = psLast.recipe.behaviour == MeasurementType.SubwooferPos2D ? chSpeakerChannelsSpeakerMono : chSpeakerChannelsSpeakerStereo;

        // speakers with a defined position have to be moved to another position
        for (char cChannelToClear : cChannelsToUse) {
            SpatialPosition s = getSpeaker(cChannelToClear, false);
            if (s != null)
                s.positionMode = PositionMode.PM_FORCE_MOVE;
        }
    }

    /**
     * Recomputes the room extent from every microphone and speaker whose three coordinates are all
     * set; the maxima restart at 0, so with no set position they stay 0.
     */
    public void recomputeBounds(Activity activity) {
        this.maxY = this.maxX = this.maxH = 0;

        for (SpatialPosition sp : microphones) {
            if (sp.xMm != -24680 && sp.yMm != -24680 && sp.hMm != -24680) {
                this.maxX = Math.max(this.maxX, sp.xMm);
                this.maxY = Math.max(this.maxY, sp.yMm);
                this.maxH = Math.max(this.maxH, sp.hMm);

                this.minX = Math.min(this.minX, sp.xMm);
                this.minY = Math.min(this.minY, sp.yMm);
                this.minH = Math.min(this.minH, sp.hMm);
            }
        }
        for (Speaker sp : speakers) {
            if (sp.xMm != -24680 && sp.yMm != -24680 && sp.hMm != -24680) {
                this.maxX = Math.max(this.maxX, sp.xMm);
                this.maxY = Math.max(this.maxY, sp.yMm);
                this.maxH = Math.max(this.maxH, sp.hMm);

                this.minX = Math.min(this.minX, sp.xMm);
                this.minY = Math.min(this.minY, sp.yMm);
                this.minH = Math.min(this.minH, sp.hMm);
            }
        }
        // A minimum still at 36900 means no position lowered it, so it becomes 0.
        minX = minX == 36900 ? 0 : minX;
        minY = minY == 36900 ? 0 : minY;
        minH = minH == 36900 ? 0 : minH;


    }

    /**
     * One-line summary for logs; getCurrentMicrophone receives a null context and may add a
     * default microphone.
     */
    public String describe() {
        StringBuffer sb = new StringBuffer(roomName + " (x, y, h)[mm]: max=(" + this.maxX + ", " + this.maxY + ", " + this.maxH + ") ");
        sb.append(" mp: " + getCurrentMicrophone(null).toString());
        for (RoomConfig.Speaker s : this.speakers)
            sb.append(" sp: " + s.channelId + "=" + s.toString());
        return sb.toString();
    }

    /**
     * Emits the room as XML entries in the order room attributes, microphones, speakers, recipe;
     * the keys match applyRoomAttribute and parseRoomXml. With nSection other than 1 the room
     * start and end tags are left for the caller to add.
     */
    public void writeXml(Vector<XmlEntry> vNewContent, int nSection) {
        if (nSection == 1)
            vNewContent.add(new XmlEntry("START_TAG", "room"));

        vNewContent.add(new XmlEntry("xmax", "" + maxX));
        vNewContent.add(new XmlEntry("ymax", "" + maxY));
        vNewContent.add(new XmlEntry("hmax", "" + maxH));
        vNewContent.add(new XmlEntry("sortorder", "" + sortOrder));
        // A null roomName is written as the text "null".
        vNewContent.add(new XmlEntry("name", "" + roomName));

        // Optional file names are written only when non-empty, so reading back leaves them null.
        if (microphoneName != null && microphoneName.length() > 0) {
            vNewContent.add(new XmlEntry("microphone_name", microphoneName));
        }
        if (calibrationFilename != null && calibrationFilename.length() > 0) {
            vNewContent.add(new XmlEntry("calibration_filename", calibrationFilename));
        }
        if (deviceCorrectionFilename != null && deviceCorrectionFilename.length() > 0) {
            vNewContent.add(new XmlEntry("device_correction_filename", deviceCorrectionFilename));
        }

        for (int i = 0; microphones != null && i < microphones.size(); i++) {
            vNewContent.add(new XmlEntry("START_TAG", "microphone"));
            Microphone mic = microphones.get(i);
            mic.writeMicXml(vNewContent);
            vNewContent.add(new XmlEntry("END_TAG", "microphone"));
        }
        for (int i = 0; speakers != null && i < speakers.size(); i++) {
            vNewContent.add(new XmlEntry("START_TAG", "speaker"));
            Speaker s = speakers.get(i);
            s.writeSpeakerXml(vNewContent, true);
            vNewContent.add(new XmlEntry("END_TAG", "speaker"));

        }
        // The recipe's extra field is not among the entries, so it reads back as 0.
        if (recipe != null) {
            vNewContent.add(new XmlEntry("START_TAG", "recipe_position_mode"));
            recipe.writeRecipeXml(vNewContent);
            vNewContent.add(new XmlEntry("END_TAG", "recipe_position_mode"));
        }

        if (nSection == 1)
            vNewContent.add(new XmlEntry("END_TAG", "room"));
    }

    public void copyRoom(Activity activity, RoomConfig source) {
        // A copy through the XML form, so only what writeXml emits is copied. typeId, roomKey,
        // tag, cachedPosition and loaded calibration keep this room's values.
        Vector<XmlEntry> vContent = new Vector<XmlEntry>();
        source.writeXml(vContent, 1);
        // parseRoomXml builds new speaker and microphone objects from the entries, so later edits
        // to source do not reach this room.
        parseRoomXml(activity, vContent);
    }

    /**
     * compute the speaker position by an equation of a triangle
     *
     * @param microphone      the reference position
     * @param speakerOther    the other known position
     * @param voltageL        distance in mm between the reference position and the speaker to adjust
     * @param voltageR        distance in mm between the other known position and the speaker to adjust
     * @param speakerToAdjust receives the computed x and y position
     * @return an error message, if the position is not fitting to the room size, else null
     */
    public String computeSpeakerPosition(SpatialPosition microphone, SpatialPosition speakerOther, double voltageL, double voltageR, SpatialPosition speakerToAdjust) {
        // law of cosines: alpha = acos((a^2 + c^2 - b^2) / (2ac))
        double dy = speakerOther.yMm - microphone.yMm;
        double dx = speakerOther.xMm - microphone.xMm;
        double c = Math.sqrt(dy * dy + dx * dx);
        double a = voltageL;
        double b = voltageR;
        double cosAlpha = (a * a + c * c - b * b) / (2 * a * c);
        final double alphaMicrophoneSpeakerLeft2 = Math.acos(cosAlpha);


        // acos yields NaN when the cosine falls outside -1..1, meaning no triangle fits the three
        // distances. Coincident known positions (c = 0) or a = 0 also end here through the
        // division.
        if (Double.isNaN(alphaMicrophoneSpeakerLeft2)) {
            String err = "The distances between speaker and microphon can't build a triangle: \r\nspeaker---speaker: " + c + " mm.\r\nspeaker(L)---mic: " + a + " mm.\r\nspeaker(R)---mic: " + b + " mm.";
            return err;
        }

        double alphaMicrophoneSpeakerLeft = alphaMicrophoneSpeakerLeft2;

        double alphaRad = alphaMicrophoneSpeakerLeft;

        // The negative angle turns the direction clockwise in x-y coordinates, so of the two
        // mirror solutions the one on that side is always chosen.
        double alphaRadCulc = -Math.abs(alphaRad);

        // rotate the direction to the other position by alpha and scale it to the distance a
        double rdx = dx * Math.cos(alphaRadCulc) - dy * Math.sin(alphaRadCulc);
        double rdy = dx * Math.sin(alphaRadCulc) + dy * Math.cos(alphaRadCulc);
        double a1 = a / c;

        // Example: reference at (1000, 3000), other at (4000, 3000), a = b = 3000. Then c is 3000,
        // the cosine is 0.5, the angle is 60 degrees, (3000, 0) rotates to (1500, -2598), and the
        // speaker lands at (2500, 401) after truncation.
        int xSpeaker = (int) (microphone.xMm + rdx * a1);
        speakerToAdjust.xMm = xSpeaker;
        int ySpeaker = (int) (microphone.yMm + a1 * rdy);
        speakerToAdjust.yMm = ySpeaker;
        // A result outside 0..maxX or 0..maxY moves the speaker to the room centre, keeps its
        // height, and returns the error text.
        if (xSpeaker < 0 || xSpeaker > maxX || ySpeaker < 0 || ySpeaker > maxY) {
            speakerToAdjust.setPosition(maxX / 2, maxY / 2, speakerToAdjust.hMm);
            return "The distances between speaker and microphon doesn't fit in the given measurement area.";
        }
        return null;
    }


    /**
     * Needs loaded calibration arrays; if they are null, the first bin throws, the catch logs it,
     * and no sample is changed.
     */
    public void applyCalibrationGain(Context context, Signal signal, int frequency) {
        try {
            // Each frequency bin takes two consecutive entries of samples, and both get the same
            // factor. Bin nc sits at nc * frequency / bins: with 8192 entries there are 4096
            // bins, and with frequency 48000 bin 1024 sits at 12000. The bins above 2048 are the
            // negative frequencies and mirror the lower half: bin 3072 takes the gain of 12000.
            int nMaxFrequency = signal.samples.length / 2;
            double fInterpolationRangeStart = 100000.0d;
            double fInterpolationRangeStop = 0.0d;
            double fInterpolationGainToReachRangeStop = 0.0d;
            double fInterpolationGainToReachRangeStart = 0.0d;
            for (int nc = 0; nc < nMaxFrequency; nc++) {
                double fT = (double) Math.min(nc, nMaxFrequency - nc) / nMaxFrequency;
                fT *= frequency;
                double fGain2 = 0.0d;

                if (fT >= fInterpolationRangeStart && fT <= fInterpolationRangeStop) {
                    // Reuses the segment found for an earlier bin. Bins rise, then fall, so
                    // consecutive bins usually fall in the same calibration segment and skip the
                    // search. Start 100000 and stop 0 make this test fail until a segment has been
                    // found. The division is safe because loadCalibration keeps only strictly
                    // increasing frequencies.
                    fGain2 = ((fInterpolationRangeStop - fT) / (fInterpolationRangeStop - fInterpolationRangeStart)) * fInterpolationGainToReachRangeStart + ((fT - fInterpolationRangeStart) / (fInterpolationRangeStop - fInterpolationRangeStart)) * fInterpolationGainToReachRangeStop;
                } else if (fT <= fCalibration[0]) {
                    fGain2 = fGainCalibration[0];
                } else if (fT >= fCalibration[fCalibration.length - 1]) {
                    fGain2 = fGainCalibration[fCalibration.length - 1];
                } else {
                    for (int nc2 = 0; nc2 < fCalibration.length - 1; nc2++) {
                        if (fCalibration[nc2] <= fT && fCalibration[nc2 + 1] >= fT) {
                            fInterpolationRangeStart = fCalibration[nc2];
                            fInterpolationRangeStop = fCalibration[nc2 + 1];
                            fInterpolationGainToReachRangeStart = fGainCalibration[nc2];
                            fInterpolationGainToReachRangeStop = fGainCalibration[nc2 + 1];
                            fGain2 = fGainCalibration[nc2] + (fT - fCalibration[nc2]) / (fCalibration[nc2 + 1] - fCalibration[nc2]) * (fGainCalibration[nc2 + 1] - fGainCalibration[nc2]);
                            break;
                        }
                        fInterpolationGainToReachRangeStart = 0.0d;
                        fInterpolationGainToReachRangeStop = 0.0d;
                    }
                }

                // Gains are in dB and are turned into a linear factor with the sign inverted, so
                // the curve is cancelled: -6 dB gives 10^0.3, about 2.0. Since stored gains are at
                // or below 0, every factor is at least 1.
                fGain2 = Math.pow(10d, fGain2 / -20d);
                // Both entries of the bin get the same factor.
                signal.samples[nc * 2] *= fGain2;
                signal.samples[nc * 2 + 1] *= fGain2;
            }
        } catch (Exception ex) {
            logError(context, TAG, "56357 ", ex);
        }
    }


    /**
     * provide the room name.
     */
    @Override
    public String toString() {
        return roomName;
    }

    /**
     * replaces the speakers by subwoofers whose positions are given in percent of the room size,
     * e.g. "subwoofer_x10_y20_x90_y20".
     */
    public void restoreSubwoofers(String s) {
        // Percentages scale with the current maxX and maxY: "subwoofer_x10_y20_x90_y20" in a 4000
        // x 4000 room gives (400, 800) and (3600, 800). Heights stay unset.
        if (s != null && s.startsWith("subwoofer_")) {
            speakers.clear();
            StringTokenizer st = new StringTokenizer(s, "_");
            // Skips the "subwoofer" token itself.
            st.nextToken();
            final char[] chSpeakerChannelsSubwoofer = new char[]{'1', '2', '3', '4'};
            int nIdx = 0;
            while (st.hasMoreTokens()) {
                // substring(1) drops the leading x or y letter. Each x token needs a following y
                // token, or nextToken throws NoSuchElementException.
                String strX = st.nextToken().substring(1);
                String strY = st.nextToken().substring(1);
                // Channels are handed out in order 1 to 4, so a fifth pair would index past the
                // array.
                Speaker sp = new Speaker(chSpeakerChannelsSubwoofer[nIdx++]);
                sp.xMm = Integer.parseInt(strX) * maxX / 100;
                sp.yMm = Integer.parseInt(strY) * maxY / 100;
                speakers.add(sp);
            }
        }
    }

    public SpatialPosition getCurrentPosition(Activity activity) {
        // A cached position takes precedence; otherwise the current microphone is returned, which
        // may add one.
        return cachedPosition == null ? getCurrentMicrophone(activity) : cachedPosition;
    }

    /**
     * Builds a room that stands for a measurement type, as listed by listRooms. The recipe's extra
     * stays 0, which buildMeasurementMessage and advancePositions treat as free positioning.
     * SpeakerPos2D and SpeakerRot share typeId 10004.
     */
    public RoomConfig(Activity activity, MeasurementType type) {
        roomName = type.label;
        switch (type) {
            case PosFree:
                recipe = new MeasurementRecipe(type, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                typeId = 10001;
                break;
            case Polardiag30:
                recipe = new MeasurementRecipe(type, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX);
                typeId = 10002;
                break;
            case SpeakerPos2D:
                recipe = new MeasurementRecipe(type, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                typeId = 10004;
                break;
            case SpeakerRot:
                recipe = new MeasurementRecipe(type, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                typeId = 10004;
                break;
            case SubwooferPos2D:
                recipe = new MeasurementRecipe(type, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                typeId = 10006;
                break;
            case PhaseSubwoofer:
                recipe = new MeasurementRecipe(type, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                typeId = 10007;
                break;
            default:
                logError(activity, TAG, "33463 _pr=" + type, null);
                break;
        }
    }

    /**
     * Leaves every field at its default, with recipe null and no speakers or microphones.
     */
    public RoomConfig(Activity activity) {
    }

    /**
     * lets the user drag the heights of the plotted speakers and microphones.
     */
    public static class PositionDragListener implements View.OnTouchListener, Serializable {
        /**
         * selected is the target picked at touch down (null when the touch hit no column),
         * lastPoint the last screen position, and touchMode 1 while a single-finger drag is
         * active.
         */
        DragTarget selected;
        PointF lastPoint;
        float pinchDistance;
        int touchMode;
        XYPlot plot;
        DragTarget[] targets;

        PositionDragListener(XYPlot plot, SpatialPosition[] positions, float[] xValues) {
            touchMode = 0;
            this.plot = plot;
            // Only as many targets as there are both positions and x values.
            targets = new DragTarget[Math.min(positions.length, xValues.length)];
            for (int index = 0; index < positions.length && index < xValues.length; index++) {
                // each target owns the domain between the midpoints to its neighbours
                float left = index == 0 ? 0.0F : (xValues[index - 1] + xValues[index]) / 2.0F;
                // Touch regions meet half way between columns: columns at 1.5 and 3.5 own 0 to 2.5
                // and 2.5 to 5.
                float right = index == xValues.length - 1 ? 5.0F : (xValues[index + 1] + xValues[index]) / 2.0F;
                targets[index] = new DragTarget(positions[index], left, right, xValues[index]);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Masking removes the pointer index bits, so secondary-finger events compare equal to
            // the POINTER constants.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                this.lastPoint = new PointF(event.getX(), event.getY());
                this.selected = null;
                for (DragTarget target : targets) {
                    // Column bounds are converted to screen pixels and compared with the touch x;
                    // the first containing target wins.
                    if (event.getX() > plot.seriesToScreenX(target.left) && event.getX() < plot.seriesToScreenX(target.right)) {
                        this.selected = target;
                        target.startDrag();
                        break;
                    }
                }
                touchMode = 1;
                return true;
            }
            // UP ends the drag by falling through to the reset below, and POINTER_UP does the
            // same; every other action is consumed and leaves the mode unchanged.
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    if (touchMode == 1) {
                        PointF previous = this.lastPoint;
                        // The drag is applied in increments between consecutive move events, so
                        // the previous point is kept before lastPoint is replaced.
                        PointF current = this.lastPoint = new PointF(event.getX(), event.getY());
                        if (selected != null) {
                            selected.dragBy(previous.y, current.y);
                        }
                        plot.redraw();
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Records the distance between the first two fingers when a second finger
                    // touches.
                    pinchDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    return true;
                }
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    return true;
                }
            }
            touchMode = 0;
            return true;
        }

        /**
         * Inner class: it reads the listener's plot, selected and lastPoint. dragMode 0 changes
         * the height; 1 and 2 change a speaker's spread.
         */
        class DragTarget implements Serializable {
            int dragMode = 0;
            SpatialPosition position;
            float left;
            float right;
            float xValue;

            DragTarget(SpatialPosition position, float left, float right, float xValue) {
                this.position = position;
                this.left = left;
                this.right = right;
                this.xValue = xValue;
            }

            /**
             * Every path leaves dragMode at 0, so a drag changes the height.
             */
            void startDrag() {
                dragMode = 0;
                plot.screenToSeriesY(lastPoint.y).floatValue();
                if (selected.position.getClass().equals(Speaker.class)) {
                    int spreadMm = ((Speaker) position).spreadMm;
                    dragMode = 0;
                }
            }

            /**
             * The screen movement is converted to plot units, then to mm, and one fifth is
             * applied: a move of 0.5 m on the plot raises the height by 100 mm. Integer division
             * drops moves under 5 mm per event.
             */
            void dragBy(float fromY, float toY) {
                int deltaMm = (int) ((plot.screenToSeriesY(toY).floatValue()
                        - plot.screenToSeriesY(fromY).floatValue()) * 1000.0);
                if (dragMode == 0) {
                    // Heights are clamped at 0 so a drag cannot push a position below the floor.
                    position.hMm = Math.max(0, position.hMm + deltaMm / 5);
                } else if (dragMode == 1) {
                    Speaker speaker = (Speaker) position;
                    speaker.spreadMm += deltaMm / 5;
                    // Spread is kept at 100 mm or more.
                    speaker.spreadMm = speaker.spreadMm >= 100 ? speaker.spreadMm : 100;
                } else if (dragMode == 2) {
                    Speaker speaker = (Speaker) position;
                    speaker.spreadMm += deltaMm / 5;
                    speaker.spreadMm = speaker.spreadMm >= 100 ? speaker.spreadMm : 100;
                }
                // Redraws only the dragged column; plotSpeaker and plotMicrophone replace their
                // earlier series by tag.
                if (selected.position.getClass().equals(Speaker.class)) {
                    plotSpeaker(plot, (Speaker) this.position, xValue);
                } else if (selected.position.getClass().equals(Microphone.class)) {
                    plotMicrophone(plot, (Microphone) this.position, xValue);
                }
            }
        }
    }

    /**
     * Selects what buildPositionText emits: TITLE modes give headings or pair names, VALUE modes
     * give coordinates or distances in cm.
     */
    public static enum PositionLabelMode {
        SP_POS_TITLE_SPKR_SPKR, SP_POS_VALUE_SPKR_SPKR,
        SP_POS_TITLE_SPKR_MIC, SP_POS_VALUE_SPKR_MIC,
        POS_TITLE_XYZ_ALPHA, SP_POS_VALUE_XYZ_ALPHA, MIC_POS_VALUE_XYZ
    }

    public static enum ChannelLayout {
        speakerStereo__micMono, speakerMono__micStereo
    }

    /**
     * The label is what toString returns, writeRecipeXml stores and readRecipeAttr matches, so a
     * changed label no longer matches entries written with the old one.
     */
    public static enum MeasurementType {
        SpeakerPos2D("Speaker pos. on an Area"),
        SpeakerRot("Speaker Rotation Angle"),
        Polardiag30("polardiagram 30 degree"),
        SubwooferPos2D("Subwoofer  pos. on an Area"),
        PosFree("free positioning"),
        PhaseSubwoofer("Subwoofer Phase");

        private final String label;

        MeasurementType(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * A speaker position with a one-character channel id, such as L, R or 1 to 4; spread is the
     * vertical extent drawn by plotSpeaker.
     */
    public static class Speaker extends SpatialPosition {
        public int spreadMm = 400;
        public double volume;
        public int xo;
        public char channelId;
        String channelName;

        Speaker(char channelId) {
            this.channelId = channelId;
        }

        /**
         * Base position entries come first, then channel data; volume can be omitted, in which
         * case reading back leaves it at 0.
         */
        public void writeSpeakerXml(Vector<XmlEntry> vResult, boolean setVolume) {
            super.writeBaseXml(vResult);
            vResult.add(new XmlEntry("channelid", "" + channelId));
            vResult.add(new XmlEntry("channel", channelName));
            if (setVolume)
                vResult.add(new XmlEntry("volume", "" + volume));
            vResult.add(new XmlEntry("XO", "" + xo));
        }

        public void readSpeakerAttr(String s1, String s2) {
            // Base keys are handled by readBaseAttr; unknown keys are ignored, and a non-numeric
            // XO throws NumberFormatException.
            if (super.readBaseAttr(s1, s2))
                ;
            else if (s1.equals("volume"))
                this.volume = parseDoubleSafe(s2, 0.0);
            else if (s1.equals("channelid"))
                this.channelId = s2.charAt(0);
            else if (s1.equals("channel"))
                this.channelName = s2;
            else if (s1.equals("XO"))
                this.xo = Integer.parseInt(s2);
        }

        @Override
        public String toString() {
            return channelId + " (" + xMm + ", " + yMm + ") alpha=" + alpha + " volume=" + volume;

        }
    }

    /**
     * A frequency and gain curve read from text, with its highest and lowest gains tracked during
     * parsing; freqs and gains stay index-aligned.
     */
    public static class CalibrationCurve implements Serializable {
        public Vector<Double> freqs = new Vector<Double>();
        public Vector<Double> gains = new Vector<Double>();
        public double maxGain = -9999999;
        public double minGain = 9999999;

        public CalibrationCurve() {
        }

        /**
         * Merges device frequencies into the microphone's list: device values below the first
         * microphone value come first, then each microphone value followed by the device values
         * strictly between it and the next. The microphone list must not be empty.
         */
        public static Vector<Double> mergeFrequencies(Vector<Double> vCalibrationCurveMicrophone, Vector<Double> vCalibrationCurveAll) {
            Vector<Double> v = new Vector<Double>();
            int index = 0;
            final double fStartingIndex = ((Double) vCalibrationCurveMicrophone.get(0)).doubleValue();

            // Example: microphone [100, 1000] and device [20, 50, 200, 500, 2000] give 20 and 50
            // here, then 100, 200, 500, 1000 and 2000 below.
            for (int nc = 0; nc < vCalibrationCurveAll.size() && ((Double) vCalibrationCurveAll.get(nc)).doubleValue() < fStartingIndex; nc++) {
                v.add(vCalibrationCurveAll.get(nc));
                index = nc;
            }

            for (int nc = 0; nc < vCalibrationCurveMicrophone.size(); nc++) {
                double fH = ((Double) vCalibrationCurveMicrophone.get(nc)).doubleValue();
                // After the last microphone value the upper limit is 99999, so larger device
                // values are not merged.
                double fHi = nc + 1 < vCalibrationCurveMicrophone.size() ? ((Double) vCalibrationCurveMicrophone.get(nc + 1)).doubleValue() : 99999d;
                v.add(Double.valueOf(fH));

                // The scan resumes at the last device index taken, and values equal to a
                // microphone value are skipped because the test is strict.
                for (int nca = index; nca < vCalibrationCurveAll.size(); nca++) {
                    double fHa = ((Double) vCalibrationCurveAll.get(nca)).doubleValue();
                    if (fHa > fH && fHa < fHi) {
                        v.add(Double.valueOf(fHa));
                        index = nca;
                    } else if (fHa > fHi)
                        break;
                }
            }
            return v;
        }

        /**
         * Flat 0 dB at four points, enough to pass isValid.
         */
        public void initDefaultCurve() {
            double fGain = 0.0D;
            this.maxGain = this.minGain = fGain;

            this.freqs.add(Double.valueOf(20.0D));
            this.gains.add(Double.valueOf(fGain));
            this.freqs.add(Double.valueOf(200.0D));
            this.gains.add(Double.valueOf(fGain));
            this.freqs.add(Double.valueOf(2000.0D));
            this.gains.add(Double.valueOf(fGain));
            this.freqs.add(Double.valueOf(20000.0D));
            this.gains.add(Double.valueOf(fGain));

        }

        /**
         * Linear interpolation between neighbouring points, clamped to the first and last gain
         * outside the covered range; an invalid curve throws.
         */
        public double interpolateGain(Context context, double freq) {
            if (!isValid())
                throw new IndexOutOfBoundsException("Error 39724 ");
            int nMaxStart = 0;
            int nMax = this.freqs.size();
            if (freq <= ((Double) this.freqs.get(0)).doubleValue())
                return ((Double) this.gains.get(0)).doubleValue();
            if (freq >= ((Double) this.freqs.get(nMax - 1)).doubleValue())
                return ((Double) this.gains.get(nMax - 1)).doubleValue();

            // coarse search in steps of 10, then linear search
            for (int c = 0; c < nMax - 1 && ((Double) this.freqs.get(c)).doubleValue() < freq; c += 10)
                nMaxStart = c;

            for (int nc = nMaxStart; nc < nMax - 1; nc++) {
                if (((Double) this.freqs.get(nc)).doubleValue() <= freq && ((Double) this.freqs.get(nc + 1)).doubleValue() >= freq) {
                    int nA = nc;
                    int nB = nc + 1;
                    double ratio = (freq - ((Double) this.freqs.get(nA)).doubleValue()) / (((Double) this.freqs.get(nB)).doubleValue() - ((Double) this.freqs.get(nA)).doubleValue());
                    // A frequency a quarter of the way between two points takes three quarters of
                    // the lower gain plus a quarter of the upper.
                    double value = ((Double) this.gains.get(nB)).doubleValue() * ratio + (1.0D - ratio) * ((Double) this.gains.get(nA)).doubleValue();
                    return value;
                }
            }
            // Reached only when no segment brackets freq, for example with frequencies out of
            // order; 0 is returned after logging.
            logError(context, TAG, "29453 ", null);
            return 0.0;

        }

        public boolean isValid() {
            // At least three points with matching list lengths.
            return this.freqs.size() > 2 && this.gains.size() > 2 && this.freqs.size() == this.gains.size();

        }

        /**
         * Each non-empty line holds a frequency and a gain separated by whitespace, optionally
         * with ; or , next to or between them: "100 -1.5", "100; -1.5" and "100 ; -1.5" all work.
         * "100;-1.5" is one token, so the second nextToken throws and the line is skipped.
         */
        public void parseCurve(String csv) {
            StringTokenizer st = new StringTokenizer(csv, "\r\n");
            while (st.hasMoreTokens()) {
                String strLine = st.nextToken();
                double freq = Double.NaN;
                double gain = Double.NaN;

                try {
                    StringTokenizer stLine = new StringTokenizer(strLine);
                    String sFreq = stLine.nextToken();
                    String sGain = stLine.nextToken();
                    if (sGain.equals(";") || sGain.equals(","))
                        sGain = stLine.nextToken();
                    if (sFreq.endsWith(";") || sFreq.endsWith(","))
                        sFreq = sFreq.substring(0, sFreq.length() - 1);
                    if (sGain.startsWith(";") || sGain.startsWith(","))
                        sGain = sGain.substring(1);

                    freq = parseDoubleSafe(sFreq, Double.NaN);
                    gain = parseDoubleSafe(sGain, Double.NaN);
                    // Extremes are tracked only for lines with a numeric frequency, so header
                    // lines do not affect them.
                    if (gain > maxGain && !Double.isNaN(freq))
                        maxGain = gain;
                    if (gain < minGain && !Double.isNaN(freq))
                        minGain = gain;
                } catch (Exception ex) {
                    // lines that cannot be parsed are skipped
                }

                // A point is added only when both values are numbers, keeping freqs and gains the
                // same length.
                if (!Double.isNaN(freq) && !Double.isNaN(gain)) {
                    this.freqs.add(freq);
                    this.gains.add(gain);
                }
            }
        }
    }

    /**
     * Non-static inner class, so runningIndex in its methods is the enclosing room's field.
     */
    public class Microphone extends RoomConfig.SpatialPosition {
        public int index;
        public String micChannel;
        public char micChannelId = 'M';
        public String placeName;


        public Microphone() {
        }

        public void writeMicXml(Vector<XmlEntry> vResult) {

            super.writeBaseXml(vResult);

            if (placeName != null && placeName.length() > 0)
                vResult.add(new XmlEntry("measurement_place_name", placeName));
            vResult.add(new XmlEntry("micchannelid", "" + micChannelId));
            vResult.add(new XmlEntry("micchannel", micChannel));
            vResult.add(new XmlEntry("index_of_this_measurement", "" + index));
            vResult.add(new XmlEntry("index_of_running_measurement", "" + runningIndex));

            String strStatus = index < runningIndex ? "done" : (index == runningIndex ? "running" : "todo");
            vResult.add(new XmlEntry("measurement_status", strStatus));


        }

        public void readMicAttr(String s1, String s2) {
            if (super.readBaseAttr(s1, s2))
                ;
            else if (s1.equals("measurement_place_name"))
                this.placeName = s2;
            else if (s1.equals("index_of_this_measurement"))
                this.index = parseIntOrDefault(s2, 1);
            else if (s1.equals("index_of_running_measurement"))
                runningIndex = parseIntOrDefault(s2, 1);
            else if (s1.equals("micchannelid"))
                this.micChannelId = s2.charAt(0);
            else if (s1.equals("micchannel"))
                this.micChannel = s2;
        }
    }

    /**
     * Coordinates start at -24680, which the code treats as unset: writeBaseXml omits them and
     * several methods skip such positions.
     */
    public static class SpatialPosition implements Serializable {
        public int xMm = -24680;
        public int yMm = -24680;
        public int hMm = -24680;
        public int alpha;
        public String positionName;
        public PositionMode positionMode = PositionMode.PM_FREE;


        public void writeBaseXml(Vector<XmlEntry> vResult) {
            if (xMm != -24680)
                vResult.add(new XmlEntry("x_mm", "" + xMm));
            if (yMm != -24680)
                vResult.add(new XmlEntry("y_mm", "" + yMm));
            if (hMm != -24680)
                vResult.add(new XmlEntry("h_mm", "" + hMm));
            // alpha starts at 0, not -24680, so it is written unless explicitly set to -24680.
            if (alpha != -24680)
                vResult.add(new XmlEntry("alpha", "" + alpha));

            if (positionName != null) {
                vResult.add(new XmlEntry("position_name", positionName));
            }

            if (positionMode != null)
                vResult.add(new XmlEntry("position_mode", positionMode.label));
        }

        /**
         * Plain 3-D distance in mm truncated to an integer: points 1 mm apart in x and in y give
         * 1.414, which becomes 1. Unset coordinates enter the sum as -24680.
         */
        public double distanceTo(SpatialPosition sp) {
            double dy = this.yMm - sp.yMm;
            double dx = this.xMm - sp.xMm;
            double dh = this.hMm - sp.hMm;
            return (int) Math.sqrt(dx * dx + dy * dy + dh * dh);
        }

        public boolean samePositionAs(SpatialPosition myMic) {
            // Compares x, y and h only; alpha is ignored.
            boolean ret = (this.xMm == myMic.xMm && this.yMm == myMic.yMm && this.hMm == myMic.hMm);
            return ret;
        }


        public double xMeters() {
            return xMm / 1000d;
        }

        public double yMeters() {
            return yMm / 1000d;
        }

        /**
         * y used for bubble placement by addBubblePoint; here it is the y position in metres.
         */
        public double bubbleY() {
            return yMeters();
        }

        public void moveBy(int dx, int dy, int dh, int dalpha, BubbleSeries bubbleSeries, int nSeriesIndex) {
            // Each coordinate is clamped to 0..20000 mm.
            int xNext = Math.max(0, Math.min(xMm + dx, 20000));
            int yNext = Math.max(0, Math.min(yMm + dy, 20000));
            int hNext = Math.max(0, Math.min(hMm + dh, 20000));
            alpha = alpha + dalpha;
            // Wraps the angle: 350 + 20 becomes 10, and 5 - 20 becomes 345.
            alpha = alpha < 0 ? alpha + 360 : alpha;
            alpha = alpha % 360;
            this.xMm = xNext;
            this.yMm = yNext;
            this.hMm = hNext;

            // Keeps the bubble at nSeriesIndex in step with the new position in metres and clears
            // its text.
            if (bubbleSeries != null) {
                BubbleSeries.XYZT val = (BubbleSeries.XYZT) bubbleSeries.getVals().get(nSeriesIndex);
                val.x = xMm / 1000d;
                val.y = yMm / 1000d;
                val.txt = "";
                val.alpha = alpha;
            }
        }


        /**
         * Returns true when the key belongs to the base position, so subclasses try their own keys
         * only after it returns false. Non-numeric coordinates throw NumberFormatException.
         */
        public boolean readBaseAttr(String s1, String s2) {
            if (s1.equals("x_mm"))
                this.xMm = Integer.parseInt(s2);
            else if (s1.equals("y_mm"))
                this.yMm = Integer.parseInt(s2);
            else if (s1.equals("h_mm"))
                this.hMm = Integer.parseInt(s2);
            else if (s1.equals("alpha"))
                this.alpha = Integer.parseInt(s2);
            else if (s1.equals("position_name"))
                this.positionName = s2;
            else if (s1.equals("position_mode"))
                this.positionMode = PositionMode.fromLabel(s2);

            else
                return false;
            return true;
        }

        public void setPosition(int x, int y, int h) {
            this.xMm = x;
            this.yMm = y;
            this.hMm = h;
        }

        @Override
        public String toString() {
            return "xMm=" + xMm + " yMm=" + yMm + " hMm=" + hMm + " alpha=" + alpha + " positionName=" + positionName + " positionMode=" + positionMode + " classname=" + getClass().getSimpleName();

        }
    }

    /**
     * Position modes for each element kind plus the measurement type; extra is not persisted and
     * selects fixed listening places when non-zero.
     */
    public static class MeasurementRecipe implements Serializable {
        public int extra;
        public MeasurementType behaviour;
        public PositionMode subwooferMode;
        public PositionMode speakerMode;
        public PositionMode micMode;
        public PositionMode absorberMode;
        public PositionMode wallMode;

        MeasurementRecipe(RoomConfig.MeasurementType behaviour, PositionMode subwooferMode, PositionMode speakerMode, PositionMode micMode, PositionMode absorberMode, PositionMode wallMode) {
            this.behaviour = behaviour;
            this.subwooferMode = subwooferMode;
            this.speakerMode = speakerMode;
            this.micMode = micMode;
            this.absorberMode = absorberMode;
            this.wallMode = wallMode;

        }

        /**
         * Stores each mode by label and the type by its label; every mode must be non-null here.
         */
        public void writeRecipeXml(Vector<XmlEntry> vResult) {
            vResult.add(new XmlEntry("speaker", speakerMode.label));
            vResult.add(new XmlEntry("subwoofer", subwooferMode.label));
            vResult.add(new XmlEntry("mic", micMode.label));
            vResult.add(new XmlEntry("absorber", absorberMode.label));
            vResult.add(new XmlEntry("wall", wallMode.label));
            vResult.add(new XmlEntry("behaviour", behaviour.toString()));
        }

        /**
         * Unknown attributes and unmatched labels leave the current values unchanged.
         */
        public void readRecipeAttr(String attribute, String value) {
            if (attribute.equals("speaker"))
                this.speakerMode = PositionMode.fromLabel(value);
            else if (attribute.equals("subwoofer"))
                this.subwooferMode = PositionMode.fromLabel(value);
            else if (attribute.equals("mic"))
                this.micMode = PositionMode.fromLabel(value);
            else if (attribute.equals("absorber"))
                this.absorberMode = PositionMode.fromLabel(value);
            else if (attribute.equals("wall"))
                this.wallMode = PositionMode.fromLabel(value);
            else if (attribute.equals("behaviour")) {
                // Matches the stored label against each type's toString, so the label written by
                // writeRecipeXml reads back as the same type.
                for (RoomConfig.MeasurementType prE : RoomConfig.MeasurementType.values()) {
                    if (prE.toString().equals(value))
                        this.behaviour = prE;
                }
            }
        }

        @Override
        public String toString() {
            return behaviour + " sp=(" + speakerMode.name() + ") " + speakerMode.label + " sw=" + subwooferMode.label + " mic=" + micMode.label + " abs=" + absorberMode.label + " wall=(" + wallMode.name() + ") " + wallMode.label;
        }
    }
}
