/*
 * Loads, creates and analyses series of acoustic measurements kept in LIST_ folders under
 * "measurements", with a process-wide cache allSeries that getSeries fills. Loading a series reads
 * its files through Measurement.load and then readUserNotes parses measurement_list.xml into two
 * notes and per-position room-mode evaluations, which writeXml writes back in the same flat
 * START_TAG/END_TAG layout. The static analysis helpers read Measurement data through integer
 * selectors: findPeaks finds level extrema of one selector relative to another, and getRoomModes
 * merges them into RoomMode objects bounded by minima and picks the deepest, strongest or most
 * deviating ones. RoomModeResult, ConformityScorer and EqualityScorer combine these with PairScore
 * comparisons into summary figures. Most methods catch exceptions, log them with a numeric code
 * through FileStorage.logError and return null, NaN or a fallback value.
 */
package dsp;

import android.app.Activity;
import android.content.ContentResolver;

import androidx.documentfile.provider.DocumentFile;

import com.calvirio.hifiapps.ResponseActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.XmlEntry;
import app.dialogs.DialogHelper;

public class MeasurementSeries implements Serializable {
    private static final String TAG = MeasurementSeries.class.getSimpleName();

    // name of the LIST_ folder of this series
    public String folderName;

    /**
     * Filled in load order by the loading constructor, or with one unsaved 'U' measurement per
     * room by createSeries; renameFolder rewrites the path of each entry.
     */
    public java.util.Vector<Measurement> measurements = new Vector<Measurement>();

    // measurement of the list folder itself
    public Measurement listMeasurement;

    // room modes carrying user evaluations
    public Vector<RoomMode> evaluations= new Vector<RoomMode>();;

    /**
     * Searched by exact folderName in getSeries; entries are only added there. renameFolder
     * changes folderName of a cached series in place, so later lookups must use the new name. It
     * is a plain ArrayList with no locking.
     */
    public static ArrayList<MeasurementSeries> allSeries = new ArrayList<MeasurementSeries>();

    public static String statusOk="OK",statusNok="NOK",statusUndef="UNDEF";

    static {
        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * Used by getSeries for an existing folder: builds listMeasurement for the folder itself,
     * loads each file returned by FileStorage.listSortedFiles in SORT_L1R1_L2R2 order, then reads
     * notes and evaluations, so userEvaluations is ready once construction returns.
     */
    MeasurementSeries(String persistedSeriesName, Activity a) {
        new Date();
        new Date();
        folderName = persistedSeriesName;
        listMeasurement = new Measurement(folderName);

        // The folder-relative path handed to Measurement.load starts with folderName; renameFolder
        // relies on the old folder name occurring in each measurement path when it rewrites them.
        for (String wav_FileName : FileStorage.listSortedFiles(a,"measurements"+ File.separator + folderName, FileStorage.SortOrder.SORT_L1R1_L2R2,1)) {
            measurements.add(Measurement.load(folderName+ File.separator +wav_FileName, a));
        }

        // Must run after folderName is set, since it reads folderName/measurement_list.xml; a read
        // failure is logged and leaves both notes null.
        readUserNotes(a);
    }

    /**
     * Used only by createSeries: the folder name is LIST_ plus a timestamp, nothing is read from
     * storage, and measurements stays empty until createSeries fills it. If building the name or
     * listMeasurement throws, the error is logged and the field may stay null.
     */
    private MeasurementSeries(Activity a) {
        new Date();
        new Date();

        try {
            folderName = "LIST_" + DeviceDiagnostics.timestampString();
            listMeasurement = new Measurement(folderName);
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "86703 ", x);
        }
    }

    // fill measurements with interpolated rgb colors
    public static String[] interpolateColors(int n, String fromColor, String toColor){
        // Linear interpolation per channel: r1, g1 and b1 hold start minus end, and step i uses x
        // = i/(n-1), so the first entry equals fromColor and the last equals toColor. Both
        // arguments must be in '#RRGGBB' form; shorter strings make substring throw. n = 0 returns
        // an empty array.
        String[] interpolatedColors = new String[n];
        int r=Integer.parseInt(fromColor.substring(1,3),16);
        int g=Integer.parseInt(fromColor.substring(3,5),16);
        int b=Integer.parseInt(fromColor.substring(5,7),16);
        int r1=r-Integer.parseInt(toColor.substring(1,3),16);
        int g1=g-Integer.parseInt(toColor.substring(3,5),16);
        int b1=b-Integer.parseInt(toColor.substring(5,7),16);
        for(int i=0;i<n;i++){
            // With n = 1 this is 0/0, which is NaN in double arithmetic; casting NaN to int gives
            // 0, so the single entry becomes #000000.
            double x=(i+0d)/(n-1d);
            // Each channel is truncated toward zero, masked to 8 bits and packed as 0xRRGGBB.
            // Example from #000000 to #FF0000 with n = 3: red runs 0, 127.5 and 255, giving 0x0,
            // 0x7f0000 and 0xff0000, which the padding loop turns into six digits.
            interpolatedColors[i]=Integer.toHexString(((int)(b-b1*x)&0xff)<<0|((int)(r-r1*x)&0xff)<<16|((int)(g-g1*x)&0xff)<<8);
            while(interpolatedColors[i].length()<6)interpolatedColors[i]="0"+interpolatedColors[i];
            // The result keeps the '#rrggbb' form of the inputs, in lowercase hex because
            // Integer.toHexString writes lowercase.
            interpolatedColors[i]="#"+interpolatedColors[i];
        }
        return interpolatedColors;
    }

    /**
     * Shows the text as a long toast through DialogHelper; nothing is logged.
     */
    public static void showMessage(Activity a, String _errMsg )
        {
            DialogHelper.showLongToast(_errMsg, a);
        }

    /**
     * Returns the cached series whose folderName matches exactly, otherwise loads it from
     * measurements/folderName and caches it. Returns null, without caching anything, when the
     * folder does not exist, so a later call checks storage again.
     */
    public static MeasurementSeries getSeries(String folderName, Activity a) {
        // get series from cache
        for (MeasurementSeries mss : allSeries) {
            if (mss.folderName.equals(folderName)) return mss;
        }

        // create series
        if (!FileStorage.fileExists(a, "measurements", folderName)) return null; // not existing
        MeasurementSeries mss = new MeasurementSeries(folderName, a);
        allSeries.add(mss);
        return mss;
    }

    /**
     * For each measurement, finds local extrema of the difference between selector-2 and
     * selector-9 values inside [_fStartHz, _fEndHz]. An extremum of the same kind within one index
     * of an existing RoomPeak is merged into that peak's samples, else it starts a new peak. Each
     * new peak stores vm.size() as sourceCount so getRoomModes can demand presence in more than a
     * quarter of the measurements. A failure in one measurement is logged and the loop continues
     * with the next.
     */
    public static Vector<RoomPeak> findPeaks(Activity a, Vector<Measurement> vm, int _fStartHz, int _fEndHz) {
        Vector<RoomPeak> vExtrema= new Vector<RoomPeak>();

        for (Measurement m : vm) {
            try {
            // iStart ends as the last index whose frequency is below _fStartHz, and iEnd as the
            // first index above _fEndHz or length if none is. Example: frequencies 20, 25, 31, 40,
            // 50 with range 30..45 give iStart 1 and iEnd 4; after the increment below, indices 2
            // and 3 are analysed.
            int iStart = 0;
            int iEnd;
            int length = m.getLength(a, 2);
            for (iEnd = 0; iEnd < length; iEnd++) {
                double fIs = m.getFreq(iEnd, 2);
                if (fIs < _fStartHz) {
                    iStart = iEnd;
                } else if ( fIs > _fEndHz) {
                    break;
                }
            }
                // Moves iStart to the first in-range point; when no frequency lies below
                // _fStartHz, iStart stayed 0 and index 0 is skipped as well.
                iStart++;

                double[] dbValues = new double [iEnd-iStart];
                double[] freqValues = new double[iEnd - iStart];
                double[] bassFreq = new double[iEnd - iStart];
                // Ends as the largest selector-9 value in range, whatever its name says, and is
                // the reference for the 30 dB window below.
                double lowestFreq=-99999;
                for (int i=0; i<iEnd-iStart; i++) {
                    dbValues[i]   = m.getValue(i+iStart, 2);
                    freqValues[i] = m.getFreq (i+iStart, 2);
                    bassFreq[i] =   m.getValue(i+iStart, 9);
                    if (bassFreq[i]>lowestFreq)lowestFreq=bassFreq[i];
                }

                // The first and last analysed points are skipped because each test reads both
                // neighbours.
                for (int i=1; i<iEnd-iStart-1; i++) {
                    // extremum of the level difference against both neighbours
                    double diffA = dbValues[i-1] - bassFreq[i-1];
                    double diffM = dbValues[i  ] - bassFreq[i  ];
                    double diffB = dbValues[i+1] - bassFreq[i+1];
                    final double deltaLfrom30Db = 30.0;
                    // A point qualifies only if its selector-9 or its selector-2 value lies within
                    // 30 dB of the largest selector-9 value. Example: with a largest value of 80,
                    // a point with values 45 and 52 passes because 52 + 30 > 80.
                    boolean isLwithin30 = (bassFreq[i]+deltaLfrom30Db>lowestFreq || dbValues[i]+deltaLfrom30Db>lowestFreq);
                    boolean isMax = (diffA < diffM && diffB < diffM && isLwithin30);
                    boolean isMin = (diffA > diffM && diffB > diffM && isLwithin30);
                    int kind=0;

                    // Points that are neither maximum nor minimum also get KIND_MIN here, but the
                    // following test discards them.
                    if (isMax) kind = RoomPeak.KIND_MAX;
                    else       kind = RoomPeak.KIND_MIN;

                    if (isMax || isMin) {
                        // fStart and fEnd stay 0 as a 'not found' marker when the search reaches
                        // no point 3 dB below the extremum before the level rises again; the
                        // upward search stops at the first rise.
                        double fStart=0, fEnd=0;
                        for (int iF = i + 1; iF < iEnd - iStart - 1; iF++) {
                            if (dbValues[iF] > dbValues[iF - 1]) break;
                            if (dbValues[iF]<dbValues[i]-3.0) {
                                // freq. below -3 dB treated as start frequ.
                                fStart = freqValues[iF];
                                break;
                            }
                        }
                        // Runs only when the upward search found a point, so a non-zero fEnd
                        // implies a non-zero fStart.
                        for (int iF=i-1; fStart!=0 && iF>-1; iF--) {
                            if (dbValues[iF] > dbValues[iF+1]) break;
                            if (dbValues[iF]<dbValues[i]-3.0) {
                                // freq. below -3 dB on the other side
                                fEnd = freqValues[iF];
                                break;
                            }
                        }

                        // X is the inverse of the -3 dB width in Hz and stays 0 if either side was
                        // not found. Example: fEnd 95 Hz and fStart 105 Hz give X = 1/10 = 0.1.
                        double X=0;
                        if (fEnd!=0 && fStart!=0 && fEnd<fStart) X=1/(fStart-fEnd);
                        boolean ruleIsApplied=false;
                        // The comparison uses the absolute index i + iStart. A matching peak keeps
                        // its first frequency and index and only gains a sample; if several
                        // existing peaks lie within one index, each of them receives the sample.
                        for (RoomPeak ex : vExtrema) {
                            if (ex.index>=i+iStart-1 && ex.index<=i+iStart+1 && kind==ex.kind) {
                                ex.samples.add(new RoomPeak.PeakSample(m, diffM, freqValues[i], X));
                                ruleIsApplied=true;
                            }
                        }
                        if ( !ruleIsApplied ) {
                            // sourceCount is the number of measurements passed in. getRoomModes
                            // compares the sample count against a quarter of it.
                            vExtrema.add(new RoomPeak(freqValues[i], vm.size(),
                                    i + iStart, kind, m, diffM, freqValues[i], X));
                        }
                    }
                } // for i..1
            } catch (Exception x) {
                // The logged length is that of the first measurement in vm, whichever measurement
                // failed.
                FileStorage.logError(a, TAG, "36777 len=" + vm.get(0).getLength(a, 2), x);
            }
        } // for m..1
        return vExtrema;
    } // findPeaks

    /**
     * Builds an unsaved series in a new timestamped folder with one 'U' measurement per room: five
     * fresh Polardiag30 rooms when recipe.extra is non-zero and the behaviour is Polardiag30, no
     * rooms (only a logged error) for other behaviours with extra set, otherwise one copy of
     * roomConfig. The series is not added to allSeries, so getSeries cannot find it by name.
     */
    public static MeasurementSeries createSeries(Activity a, RoomConfig roomConfig, String folderName, int minMs) {
        MeasurementSeries mss = new MeasurementSeries(a);
        Vector<RoomConfig> rooms = new Vector<RoomConfig>();
        if (roomConfig.recipe.extra != 0) {
            if (roomConfig.recipe.behaviour==RoomConfig.MeasurementType.Polardiag30) {
                for (int i3 = 0; i3 < 5; i3++) {
                    // Each of the five rooms is a new Polardiag30 configuration; roomConfig itself
                    // is not copied in this branch.
                    RoomConfig t9 = new RoomConfig(a, RoomConfig.MeasurementType.Polardiag30);
                    rooms.add(t9);
                }
            } else {
                FileStorage.logError(a, TAG, "43563 getMSTemplate() nicht implementiert f\u00fcr " + roomConfig.recipe.behaviour, null);
            }
        } else {
            RoomConfig t8 = new RoomConfig(a,roomConfig.recipe.behaviour);
            t8.copyRoom(a, roomConfig);
            rooms.add(t8);
        }
        // Both colour arrays have one entry per room, so index i2 in the loop below always has a
        // colour; with a single room interpolateColors returns #000000.
        String colors[]=interpolateColors(rooms.size(), "#00FF00", "#E7F3FE");
        String transparent[]=interpolateColors(rooms.size(), "#FF0000", "#FF2D00");
        // Sweep duration and frequency range are read once from the preferences and shared by
        // every measurement.
        double durationSec=SetupPreferenceActivity.getLogsweepDuration(a);
        double startHz=      SetupPreferenceActivity.getLogsweepStartHz(a);
        double endHz=       SetupPreferenceActivity.getLogsweepEndHz(a);
        for (int i2 = 0; i2 < rooms.size(); i2++) {
            RoomConfig rc = (RoomConfig) rooms.get(i2);
            // Every measurement gets the same path folderName/U_; minMs is passed through to the
            // Measurement constructor.
            Measurement m = new Measurement(mss.folderName + File.separator+"U_",
                'U',null,durationSec, startHz, endHz, minMs);
            m.secondaryColor=transparent[i2];
            m.primaryColor=colors[i2];
            m.label = "34234";
            m.roomConfig = rc;
            mss.measurements.add(m);
        }
        return mss;
    }

    /**
     * Runs PairScore.compareMeasurements with traces aligned over the given range and copies mean
     * difference, maximum difference and the widened band around the maximum into a
     * PairComparison; its score field is left at 0. Returns null after logging when the comparison
     * throws.
     */
    public static PairComparison comparePair(Activity a, Measurement m1, Measurement m2, double startFreq, double endFreq) {
        try {
            PairScore score = PairScore.compareMeasurements(a, m1, m2, true, startFreq, endFreq);
            return new PairComparison(m1, m2, score.meanDiff, score.maxDiff, score.minFreq, score.maxFreq);
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "54605 ", x);
            return null;
        }
    }

    /**
     * Averages the absolute level jump of selector-1 values between the pairs (i, i+1), (i+2, i+3)
     * and so on, over the indices that selector 2 maps fStartHz..fEndHz to. Example: levels 60,
     * 64, 62, 61 give jumps 4 and 1, mean 2.5. The returned SpectrumLevel keeps that mean as
     * level; null is returned after a logged failure.
     */
    public static SpectrumLevel getSpectrumLevel(Activity a, Measurement m, int fStartHz, int fEndHz, int tStartMs, int tEndMs) {
        double startFreq = fStartHz;
        SpectrumLevel result;
        try {
            int startIndex = m.indexAt(a, startFreq, 2);
            // n is an index count; when fEndHz maps at or below the start index, n is at most 1,
            // the loop does not run and the mean is 0.
            int n = m.indexAt(a, fEndHz, 2) - startIndex;
            Math.max(tStartMs, 1);
            int pairs = 0;
            double maxDiff = 0.0;
            double maxDiffFreq = 0.0;
            double diffSum = 0.0;
            // level jumps between neighbouring points
            for (int i = 0; i < n - 1; i += 2) {
                int iPoint = i + startIndex;
                double v1 = m.getValue(iPoint, 1);
                double v2 = m.getValue(iPoint + 1, 1);
                double diff = Math.abs(v2 - v1);
                // maxDiffFreq is the frequency of the first point of the pair with the largest
                // jump; a later pair with an equal jump does not replace it.
                if (diff > maxDiff) {
                    maxDiffFreq = m.getFreq(iPoint, 1);
                    maxDiff = diff;
                }
                pairs++;
                diffSum += Math.abs(v1 - v2);
            }
            double meanDiff = pairs == 0 ? 0.0 : diffSum / pairs;
            result = new SpectrumLevel(m, meanDiff, maxDiff, maxDiffFreq);
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "54695 _tStartMs=" + tStartMs + " _tEndMs=" + tEndMs + " _fStartHz=" + fStartHz + " _fEndHz=" + fEndHz, x);
            result = null;
        }
        return result;
    }

    /**
     * Splits the selector-2 points between fStartHz and fEndHz at fSplitHz, averages each side and
     * classifies: lower mean more than 10 dB above the upper one is refined by getSpectrumLevel
     * over fLowHz..fSplitHz into modeFocused (level below 15) or modeSpread; more than 10 dB below
     * gives modeBroad; otherwise modeFlat. Example: means 75 and 62 are 13 apart, so the spectrum
     * level decides.
     */
    public static LevelDifference getLevelDifference(Activity a, Measurement m, int fStartHz, int fEndHz, int fLowHz, int fSplitHz, int tStartMs, int tEndMs) {
        double startFreq = fStartHz;
        try {
            int startIndex = m.indexAt(a, startFreq, 2);
            int n = m.indexAt(a, fEndHz, 2) - startIndex;
            int nLower = 0;
            int nUpper = 0;
            double lowerSum = 0.0;
            double upperSum = 0.0;
            for (int i = 0; i < n; i++) {
                int iPoint = i + startIndex;
                double freq = m.getFreq(iPoint, 2);
                double level = m.getValue(iPoint, 2);
                if (freq < fSplitHz) {
                    nLower++;
                    lowerSum += level;
                } else {
                    nUpper++;
                    upperSum += level;
                }
            }
            // A side with no points divides its zero sum by Double.MAX_VALUE, so its mean is 0
            // instead of NaN.
            double lowerMean = lowerSum / (nLower == 0 ? Double.MAX_VALUE : nLower);
            double upperMean = upperSum / (nUpper != 0 ? nUpper : Double.MAX_VALUE);
            int mode = lowerMean > upperMean + 10.0 ? LevelDifference.modeAuto
                    : lowerMean < upperMean - 10.0 ? LevelDifference.modeBroad : LevelDifference.modeFlat;
            // Computed for every mode; if getSpectrumLevel fails it returns null, and in the
            // modeAuto case the resulting exception is logged below and null is returned.
            SpectrumLevel spectrum = getSpectrumLevel(a, m, fLowHz, fSplitHz, tStartMs, tEndMs);
            int finalMode = mode == LevelDifference.modeAuto
                    ? spectrum.level < 15.0 ? LevelDifference.modeFocused : LevelDifference.modeSpread
                    : mode;
            return new LevelDifference(finalMode, lowerMean, upperMean);
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "54625 ", x);
            return null;
        }
    }

    // searches the floor reflection notch of speaker and microphone position
    public static PlacementResult getPlacement(Activity a, Measurement m) {
        // Status-only results are returned before any computation when the speaker is missing, a
        // coordinate holds the marker value, or either height is 0.
        RoomConfig.SpatialPosition speaker = m.roomConfig.getSpeaker(m.channel, false);
        if (speaker == null) // the room holds no speaker of this channel: no floor path to work out
            return new PlacementResult(m, PlacementResult.PlacementStatus.ERR_SPKRK_FLOOR_0);
        RoomConfig.SpatialPosition mic = m.roomConfig.getCurrentMicrophone(a);
        if (mic.xMm == -24680 || mic.yMm == -24680 || speaker.xMm == -24680 || speaker.yMm == -24680) // a position never set: no distance
            return new PlacementResult(m, PlacementResult.PlacementStatus.ERR_OUT_OF_RANGE);
        int speakerX = speaker.xMm;
        int micX = mic.xMm;
        int speakerY = speaker.yMm;
        int micY = mic.yMm;
        // Horizontal distance in millimetres between speaker and microphone, from x and y only;
        // heights enter the path lengths below.
        double horizontalDistance = Math.sqrt((speakerX - micX) * (speakerX - micX) + (speakerY - micY) * (speakerY - micY));
        int speakerH = speaker.hMm;
        if (speakerH == 0) {
            return new PlacementResult(m, PlacementResult.PlacementStatus.ERR_SPKRK_FLOOR_0);
        }
        int micH = mic.hMm;
        if (micH == 0) {
            return new PlacementResult(m, PlacementResult.PlacementStatus.ERR_MIC_FLOOR_0);
        }
        double horizontal2 = horizontalDistance * horizontalDistance;
        // direct and floor reflected path in m
        double directPath = Math.sqrt((speakerH - micH) * (speakerH - micH) + horizontal2) / 1000.0;
        // The floor acts as a mirror, so the reflected path's vertical leg is speaker height plus
        // microphone height. Example: heights 1000 and 1200 mm at 2000 mm horizontal give about
        // 2.010 m direct and 2.973 m reflected, a difference of 0.963 m.
        double reflectedPath = Math.sqrt((speaker.hMm + mic.hMm) * (speaker.hMm + mic.hMm) + horizontal2) / 1000.0;
        // First notch where the reflection arrives half a wavelength late: f = c / (2 × path
        // difference). With the 0.963 m difference above and a speedOfSound of 343 this is about
        // 178 Hz.
        double notchFreq = SetupPreferenceActivity.speedOfSound / ((reflectedPath - directPath) * 2.0);
        PlacementResult result = null;
        float weightedLevel = -1E08F;
        // Scans 21 candidate frequencies from 0.9 up to just below 1.1 times the notch in 1 %
        // steps, each with a PlacementResult window of up to 82 points starting 24 points below
        // the candidate's table index; only the result built for the last candidate is returned.
        for (double factor = 0.9; factor < 1.1; factor *= 1.01) {
            double freq = factor * notchFreq;
            int index = FreqTable.findIndex(freq, 0, FreqTable.table.length, 0);
            int startIndex = Math.max(0, index - 24);
            result = new PlacementResult(m, freq, directPath, reflectedPath, startIndex, 82, 0.0, 0.0, 0.0);
            // The curve is mapped linearly so its minimum becomes 0 and its maximum 1.
            float[] curve = result.computeRippleCurve(a, 0.0, 1.0);
            for (int i = 0; i < curve.length; i++) {
                int iPoint = index + i;
                if (iPoint >= 82) {
                    break;
                }
                weightedLevel = (float) (weightedLevel + m.getValue(iPoint, 2) * curve[i]);
            }
            int upperIndex = index + 24;
            if (upperIndex < 82 && 0.0F > weightedLevel) {
                m.getValue(index, 2);
                m.getValue(upperIndex, 2);
                weightedLevel = 0.0F;
            }
        }
        return result;
    }

    /**
     * Averages selector-16 time values strictly inside (directSoundStartMs, inDirectSoundStartMs)
     * and (inDirectSoundStartMs, inDirectSoundEndMs) and returns the late mean divided by the
     * early mean; samples exactly on a boundary fall into neither window, and the scan stops at
     * the first sample after inDirectSoundEndMs. Example: early values 4 and 6, late values 1 and
     * 2 give 1.5 / 5 = 0.3. An empty window makes the double division give NaN rather than throw.
     */
    public static LevelRatio getLevelRatio(Activity a, Measurement m, int directSoundStartMs, int inDirectSoundStartMs, int inDirectSoundEndMs) {
        try {
            int length = m.getTimeLength(a, 16, 1.0);
            double directSum = 0.0;
            double inDirectSum = 0.0;
            int nDirect = 0;
            int nInDirect = 0;
            for (int i = 0; i < length; i++) {
                double timeMs = m.getTimeMs(a, i, 16);
                double level = m.getTimeValue(a, i, 16);
                if (timeMs > directSoundStartMs && timeMs < inDirectSoundStartMs) {
                    nDirect++;
                    directSum += level;
                } else if (timeMs > inDirectSoundStartMs && timeMs < inDirectSoundEndMs) {
                    nInDirect++;
                    inDirectSum += level;
                } else if (timeMs > inDirectSoundEndMs) {
                    break;
                }
            }
            return new LevelRatio(inDirectSum / nInDirect / (directSum / nDirect));
        } catch (Exception x) {
            FileStorage.logError(a, TAG,
                    "59305 innerGetLEV _m=" + m + "_directSoundStartMs=" + directSoundStartMs + " _inDirectSoundStartMs=" + inDirectSoundStartMs
                    + " _inDirectSoundEndMs=" + inDirectSoundEndMs, x);
            return null;
        }
    }

    public static Vector<EmptyExtrema> findPeakList(Activity a, Measurement m, int fMinHz, int fMaxHz) {

        Vector<Measurement> vm = new Vector<Measurement>();
        vm.add(m);

        Vector<RoomPeak> lFreq=findPeaks(a, vm,  fMinHz, fMaxHz);
        Vector<EmptyExtrema> vMatches=new Vector<EmptyExtrema>();
        for (RoomPeak em:lFreq) {
            double Hz = em.freq;

            if (Hz < fMinHz  ||  Hz > fMaxHz) continue;

            int minOrMax = RoomPeak.KIND_MIN;
        }

        for (int i=0; i<vMatches.size(); i++) {
        }

        return vMatches;
    }

    // returns null if a subfolder contains an all.xml file
    public static String checkAllXml(Activity a, DocumentFile dir, ContentResolver resolver) {
        // Only direct children of each first-level subfolder are checked; files at the top level
        // take no part. When listing throws, found keeps what was seen so far and the error is
        // logged.
        boolean found = false;
        try {
            DocumentFile[] files = dir.listFiles();
            found = false;
            for (DocumentFile file : files) {
                if (file.isDirectory()) {
                    for (DocumentFile child : file.listFiles()) {
                        found |= child.getUri().getPath().endsWith("all.xml");
                        found |= child.getName().equals("all.xml");
                    }
                } else if (file.isFile()) {
                    file.getUri();
                }
            }
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "47466 ", x);
        }
        return found ? null : "has */all.xml=" + found;
    }

    /**
     * Writes the two notes and the user evaluations to folderName/measurement_list.xml as a flat
     * XmlEntry list in which START_TAG and END_TAG entries mark nesting, the layout readUserNotes
     * and parseUserEvaluation read back. Speakers come from the roomConfig of vMeasurements and
     * evaluations from the speakerParams of the evaluations field, joined by the same position
     * text. Any failure is logged and the file is not written.
     */
    public void writeXml(Activity a, Vector<Measurement> vMeasurements) {
        try {
            FileStorage.ensureMeasurementDir(a, folderName, "writeXml");
            Vector<XmlEntry> vAttributes = new Vector<XmlEntry>();
            vAttributes.add(new XmlEntry("CDATA_delay_user_note", delayUserNote));
            vAttributes.add(new XmlEntry("CDATA_room_property_user_note", roomPropertyUserNote));

            // group speakers by speaker position: sposText, speakers
            LinkedHashMap<String, Vector<RoomConfig.Speaker>> sposSpeakers = new LinkedHashMap<String, Vector<RoomConfig.Speaker>>();
            for (Measurement m : vMeasurements) {
                String sposText = m.roomConfig.buildPositionText(a, RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA);
                // When several measurements share a position text, the speaker list of the last
                // one is kept.
                sposSpeakers.put(sposText, m.roomConfig.speakers);
            }

            // group evaluated frequencies by speaker position
            LinkedHashMap<String, Vector<XmlEntry>> sposEvaluated = new LinkedHashMap<String, Vector<XmlEntry>>();
            for (RoomMode rm : evaluations) {
                if (rm.speakerParams == null) {
                    continue;
                }
                for (String sposText : rm.speakerParams.keySet()) {
                    String eval = rm.speakerParams.get(sposText);
                    // f_hz => eval kv pair
                    Vector<XmlEntry> eValues = (Vector<XmlEntry>) sposEvaluated.get(sposText);
                    if (eValues == null) {
                        eValues = new Vector<XmlEntry>();
                        sposEvaluated.put(sposText, eValues);
                    }
                    eValues.add(new XmlEntry(rm.freqText(), eval));
                }
            }

            // list speaker per eval step
            for (String sposText : sposEvaluated.keySet()) {
                // Every position found in evaluations must also occur among vMeasurements;
                // otherwise vSpeakers is null, the loop below throws and nothing is written.
                Vector<RoomConfig.Speaker> vSpeakers = (Vector<RoomConfig.Speaker>) sposSpeakers.get(sposText);

                // Each position becomes one room_modes_user_evaluation block holding its speakers
                // first and then one room_mode element with f_hz and user_evaluation per evaluated
                // frequency.
                vAttributes.add(new XmlEntry("START_TAG", "room_modes_user_evaluation"));
                for (RoomConfig.Speaker spkr : vSpeakers) {
                    vAttributes.add(new XmlEntry("START_TAG", "speaker"));
                    spkr.writeSpeakerXml(vAttributes, false);
                    vAttributes.add(new XmlEntry("END_TAG", "speaker"));
                }
                for (XmlEntry kv2 : (Vector<XmlEntry>) sposEvaluated.get(sposText)) {
                    vAttributes.add(new XmlEntry("START_TAG", "room_mode"));
                    vAttributes.add(new XmlEntry("f_hz", kv2.key));
                    vAttributes.add(new XmlEntry("user_evaluation", kv2.value));
                    vAttributes.add(new XmlEntry("END_TAG", "room_mode"));
                }
                vAttributes.add(new XmlEntry("END_TAG", "room_modes_user_evaluation"));
            }
            FileStorage.writeMeasurementXmlFile(a, folderName, "measurement_list.xml", "measurementseries", vAttributes);
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "87057 " + "write folder xml...", x);
        }
    }

    /**
     * Reads measurement_list.xml back as a flat list: entries inside a room_modes_user_evaluation
     * block are buffered and handed to parseUserEvaluation block by block, and every other entry
     * goes into a map from which the two notes are taken. state is only ever set to 0 or 2 here.
     */
    public void readUserNotes(Activity a) {
        try {
            Vector<XmlEntry> vGlobalMeasurementXml = new Vector<XmlEntry>();
            LinkedHashMap<String,String> measureAttributes = new LinkedHashMap<String,String>();
            FileStorage.readMeasurementXmlFile(a, folderName, "measurement_list.xml", vGlobalMeasurementXml, false);

            int nAttributes = vGlobalMeasurementXml.size();
            int state=0;
            Vector<XmlEntry> vXmlUserEvaluation = new Vector<XmlEntry>();
            for (int i= 0; i< nAttributes; i++) {
                XmlEntry kv =vGlobalMeasurementXml.get(i);
                // The block's START_TAG entry itself is skipped by continue, so the buffer holds
                // only the block's contents.
                if (kv.key.equals("START_TAG")) {
                    if (kv.value.equals("room_modes_user_evaluation")) {
                        state = 2;
                        continue;
                    }
                } else if (kv.key.equals("END_TAG") && kv.value.equals("room_modes_user_evaluation")) {
                    // The buffered block is parsed before state resets; the END_TAG entry then
                    // falls through into measureAttributes under the key END_TAG, which the note
                    // lookups below do not read.
                    parseUserEvaluation(a, vXmlUserEvaluation);
                    vXmlUserEvaluation.clear();
                    state = 0;
                }
                if (state != 1) {
                    if (state == 2) {
                        vXmlUserEvaluation.add(kv);
                    } else {
                        // Later entries with the same key overwrite earlier ones.
                        measureAttributes.put(kv.key, kv.value);
                    }
                }
            } // parse loop
            // A missing key leaves the note null.
            delayUserNote = (String)measureAttributes.get("delay_user_note");
            roomPropertyUserNote = (String)measureAttributes.get("room_property_user_note");
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "24185 ", x);
        }
    }

    /**
     * Replaces each character outside letters, digits and _ - + # . , with '_', prefixes LIST_
     * unless the input already starts with it, and rewrites the paths of listMeasurement and every
     * measurement. Returns null when no character was replaced, otherwise the sanitised name
     * without added prefix. Example: 'Room 1' becomes folder LIST_Room_1 and returns 'Room_1'.
     * Only in-memory fields change; no storage call is made.
     */
    public String renameFolder(String inputValue) {
        char[] inputChars = inputValue.toCharArray();
        String legalRoomName = "";
        for (char c : inputChars) {
            //  !,"'{¿€|@´`\=}[]   &<>
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-+#.,".indexOf(c) < 0) {
                legalRoomName += '_';
            } else {
                legalRoomName += c;
            }
        }
        // The LIST_ check uses the raw input; since its characters are all allowed, a LIST_ input
        // keeps the prefix after sanitising.
        String newFolderName = inputValue.startsWith("LIST_") ? "" : "LIST_";
        newFolderName += legalRoomName;
        // update listMeasurement
        listMeasurement.path = listMeasurement.path.replace(folderName, newFolderName);
        // update vMeasurements
        for(Measurement m : measurements) {
            m.path = m.path.replace(this.folderName, newFolderName);
        }
        // Must come after the path updates, because both replace calls search for the old folder
        // name.
        this.folderName = newFolderName;

        if (inputValue.equals(legalRoomName)) return null;
        return legalRoomName;
    }

    /**
     * Maps a frequency text, as produced by RoomPeak.freqText, to the evaluation text read from
     * one room_modes_user_evaluation block.
     */
    static class UserEvaluation  {
        LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();

        /**
         * Equal when both maps have the same size and each key of this map has the same value in
         * the other, with both values passed through DeviceDiagnostics.nullToEmpty first. A null
         * argument throws.
         */
        public boolean sameAs(UserEvaluation evaluation) {
            if (values.size() != evaluation.values.size()) {
                return false;
            }
            for(String spos : values.keySet()) {
                if (
                    !DeviceDiagnostics.nullToEmpty(values.get(spos)).equals(
                    DeviceDiagnostics.nullToEmpty(evaluation.values.get(spos)))) {
                            return false;
                        }
            }
            return true;
        }

        @Override
        public String toString() {
            String s = "";
            for (String spos : values.keySet()) {
                s+=" ["+spos+"|"+values.get(spos)+"]";
            }
            return s;
        }
    }

    /**
     * Position text to evaluation, filled by parseUserEvaluation while the series loads and read
     * by RoomMode.assignEvaluations; a second block for the same position replaces the first.
     */
    private LinkedHashMap<String,UserEvaluation> userEvaluations=new LinkedHashMap<String,UserEvaluation>();

    /**
     * Turns one buffered block into a UserEvaluation keyed by the position text of a temporary
     * RoomConfig built from the block's speakers. attrState 1 collects speaker attributes until
     * END_TAG speaker creates a Speaker from the one-character channelid; attrState 2 collects
     * f_hz and user_evaluation until END_TAG room_mode stores the pair if both are present. A
     * failure is logged and nothing is stored for the block.
     */
    private void parseUserEvaluation(Activity a, Vector<XmlEntry> vXmlUserEvaluation) {
        try {
            int attrState=0;
            UserEvaluation userEvaluation = new UserEvaluation();
            RoomConfig config = new RoomConfig(a);
            LinkedHashMap<String,String> measureAttributes = new LinkedHashMap<String,String>();
            String freqText=null, evaluationType = null;

            for (int i = 0; i< vXmlUserEvaluation.size(); i++) {
                XmlEntry kv = vXmlUserEvaluation.get(i);
                // <room_modes_user_evaluation>
                if (kv.key.equals("START_TAG")) {
                    if (kv.value.equals("speaker")) {
                        attrState = 1;
                    } else if (kv.value.equals("room_mode")) {
                        attrState = 2;
                    } else {
                        FileStorage.logError(a, TAG, "54001 readXmlData " + kv.key + " " + kv.value, null);
                    }
                } else if (kv.key.equals("END_TAG")) {
                    if (kv.value.equals("speaker")) {
                        String channelId = measureAttributes.get("channelid");
                        if (channelId == null
                                || channelId.length() != 1) {
                            measureAttributes.clear();
                            FileStorage.logError(a, TAG, "34011 speakerParams channelid=" + channelId, null);
                        } else {
                            RoomConfig.Speaker spkr = new RoomConfig.Speaker(channelId.charAt(0));
                            for (String key : measureAttributes.keySet()) {
                                spkr.readSpeakerAttr(key, measureAttributes.get(key));
                            }
                            config.speakers.add(spkr);
                            measureAttributes.clear();
                            attrState = 0;
                        }
                    } else if (kv.value.equals("room_mode")) {
                            if (freqText != null && evaluationType != null) {
                                userEvaluation.values.put(freqText, evaluationType);
                            }
                            // Both values are reset after each room_mode so a pair never carries
                            // over; attrState stays 2 until the next START_TAG.
                            freqText=null;
                            evaluationType=null;
                    } else {
                        FileStorage.logError(a, TAG, "54852 readXmlData " + kv.key + " " + kv.value, null);
                    }
                } else if (attrState != 0) {
                    switch (attrState) {
                        case 1:
                            measureAttributes.put(kv.key, kv.value);
                        break;
                        case 2:
                            if ("f_hz".equals(kv.key)) {
                                freqText= kv.value;
                            } else if ("user_evaluation".equals(kv.key)) {
                                evaluationType = kv.value;
                            }
                        break;
                        default:
                        break;
                    }
                } else {
                    // Plain entries outside any speaker or room_mode land in measureAttributes and
                    // are read as attributes of the next speaker, since the map is cleared only
                    // when a speaker ends.
                    measureAttributes.put(kv.key, kv.value);
                }
            } // .. read attr loop

            // The key must match the position text that writeXml and assignEvaluations build with
            // SP_POS_VALUE_XYZ_ALPHA, or stored evaluations are never found.
            String roomPosText = config.buildPositionText(a, RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA);
            userEvaluations.put(roomPosText, userEvaluation);
        } catch (Exception x) {
                FileStorage.logError(a, TAG, "54096 ", x);
            }
    }

    /**
     * Free-text notes read by readUserNotes and written by writeXml; null until a file provides
     * them.
     */
    public String delayUserNote;
    public String roomPropertyUserNote;

    public static class SpectrumLevel {
        public double level;
        /**
         * level holds the first numeric argument, the mean jump from getSpectrumLevel, which
         * getLevelDifference compares with 15.
         */
        public SpectrumLevel(Measurement m, double yRef, double yMaxDiff, double xk) {
            level=yRef;
        };
    };

    public static class LevelRatio {
        public double ratio=0d;
        /**
         * Average of the given ratios, 0 for an empty vector.
         */
        public LevelRatio(Vector<LevelRatio> vlevelRatio) {
            for (LevelRatio l : vlevelRatio) {
                ratio += l.ratio;
            }
            ratio = vlevelRatio.size()==0 ? 0d : ratio / vlevelRatio.size();
        }
        /**
         * The ratio is the level as passed in.
         */
        public LevelRatio(double level) {
            ratio = level;
            DeviceDiagnostics.normalize(-level, -0.2d, 0.0d);
        }
    }

    public static class LevelDifference {
        /**
         * modeAuto is only an intermediate value in getLevelDifference; the averaging constructor
         * does not count it because its histogram covers 0..3.
         */
        public static int modeAuto=-1, modeFlat=0, modeSpread=1, modeFocused=2, modeBroad=3;
        public int mode=modeAuto;
        public double meanLevel=0;
        public double meanOffset=0;
        LevelDifference(int mode, double level, double offset) {
            this.mode=mode;
            meanLevel=level;
            meanOffset=offset;
        }
        /**
         * Averages meanLevel and meanOffset over all entries, modeAuto ones included, and takes
         * the highest mode number that occurs. Example: flat, spread, spread give modeSpread, and
         * adding one broad entry gives modeBroad. If no entry has a mode in 0..3, mode stays
         * modeAuto; an empty vector gives means of 0.
         */
        public LevelDifference(Vector<LevelDifference> vd) {
            int histogram[]=new int[4];
            double meanLevel=0d;
            double meanOffset=0d;
            int diffAyOffset=0;
            for (LevelDifference d : vd) {
                meanLevel+=d.meanLevel;
                meanOffset+=d.meanOffset;
                if (d.mode>=0 && d.mode<histogram.length) {
                    histogram[d.mode]++;
                }
                diffAyOffset++;
            }
            // "election": highest mode that occurs

            for (int i=0; i<histogram.length; i++) {
                if (histogram[i]>0) {
                    mode=i;
                }
            }

            this.meanLevel=diffAyOffset==0 ? 0.0 : meanLevel/diffAyOffset;
            this.meanOffset=diffAyOffset==0? 0.0 : meanOffset/diffAyOffset;
        }
    };

    public static class ComparisonResult {
        public ComparisonResult(PairComparison comparison, LevelDifference difference) {}
    }

    /**
     * Result of comparing selector-5 values of two measurements: meanDiff and maxDiff in dB, score
     * for ranking, and minFreq..maxFreq the band around the largest difference.
     */
    public static class PairScore {
        public double meanDiff=0;
        public double maxDiff=0;
        public double score=0;
        public double minFreq;
        public double maxFreq;
        public Measurement firstMeasurement, secondMeasurement;

        /**
         * Both measurements must map startFreq and endFreq to the same indices, else score is NaN.
         * Only points where both levels lie within getDbRangeForCalc of their own maximum count;
         * each trace is shifted by its mean over those points and meanDiff is the mean absolute
         * difference of the shifted traces. score is meanDiff when tracesAlignedForBestScore is
         * set, else half the offset gap is added: offsets 75 and 71 add 2 dB.
         */
        public static PairScore compareMeasurements(Activity a, Measurement m1, Measurement m2, boolean tracesAlignedForBestScore, double startFreq, double endFreq) {
            int startIndexM1=m1.indexAt(a, startFreq, 5);
            int endIndexM1=m1.indexAt(a, endFreq, 5);
            int startIndexM2=m2.indexAt(a, startFreq, 5);
            int endIndexM2=m2.indexAt(a, endFreq, 5);

            PairScore result = new PairScore();
            if (startIndexM1 != startIndexM2 || endIndexM1 != endIndexM2) {
                result.score=Double.NaN;
            } else {
                // maximum levels of both traces in the range
                double originMaxLevel1=-99999,originMaxLevel2=-9999;
                // After this loop each maximum is the highest level of its trace in [startIndex,
                // endIndex).
                for (int i2=startIndexM1; i2<endIndexM1; i2++) {
                    double v1=m1.getValue(i2,5);
                    double v2=m2.getValue(i2,5);
                    if (!(originMaxLevel1>v1)) originMaxLevel1=v1;
                    if (!(originMaxLevel2>v2)) originMaxLevel2=v2;
                }

                int n=0;
                double step2 = SetupPreferenceActivity.getDbRangeForCalc(a);
                double offset1 =0, offset2 =0;
                for (int i=startIndexM1; i<endIndexM1; i++) {
                    double levelChannel1 =m1.getValue(i, 5);
                    double levelChannel2 =m2.getValue(i, 5);
                    // Only points within getDbRangeForCalc dB of each trace's own maximum count. With
                    // a range of 15, levels 80, 78, 60 and 70, 69, 50 keep the first two points,
                    // since 60 < 65.
                    if (levelChannel1 <originMaxLevel1 -step2 || levelChannel2 <originMaxLevel2 -step2) {
                        continue;
                    }
                    offset1+=levelChannel1;
                    offset2+=levelChannel2;
                    n++;
                }
                // An empty range or a range with every point filtered out gives NaN instead of a
                // division by zero.
                if (n==0) {
                    result.score=Double.NaN;
                    return result;
                }
                offset1/=n;
                offset2/=n;
                int imthm=-1;
                for (int i=startIndexM1; i<endIndexM1; i++) {
                    double l1 =m1.getValue(i, 5);
                    double l2 =m2.getValue(i, 5);
                    if (l1 <originMaxLevel1 -step2 || l2 <originMaxLevel2 -step2)
                        continue;
                    // Example: l1 = 80 and l2 = 74 with offsets 78 and 71 give |(74 − 71) − (80 −
                    // 78)| = 1 dB.
                    double levelDiff = Math.abs((l2-offset2)-(l1-offset1));
                    result.meanDiff+=levelDiff;
                    if (levelDiff>result.maxDiff) {
                        result.maxDiff=levelDiff;
                        // Both band ends start at the frequency of the largest difference; a later
                        // equal difference does not move them.
                        result.minFreq =m1.getFreq(i, 5);
                        result.maxFreq =m1.getFreq(i, 5);
                        imthm =i;
                    }
                }
                result.meanDiff/=n;

                result.score=tracesAlignedForBestScore ? result.meanDiff : result.meanDiff+ Math.abs((offset1-offset2)*0.5);

                // widen the range around the maximum difference while above threshold
                double threshold=(result.maxDiff+result.meanDiff)/2d;
                // Walks outward one index at a time using unshifted differences, e.g. threshold 4
                // when maxDiff is 6 and meanDiff 2. The whole walk ends at the first neighbour on
                // either side below the threshold, so one side can stop the widening of the other;
                // indices outside the range are skipped, the lower side never reaches startIndexM1
                // itself, and the 999999 bound ends the walk if neither side drops.
                for (int i = 1; i<999999; i++) {
                    if (imthm+i<endIndexM1) {
                        if (Math.abs(m1.getValue(imthm+i,5)
                                -    m2.getValue(imthm+i,5)) < threshold) {
                            break;
                        } else {
                            result.maxFreq =m1.getFreq(imthm+i,5);
                        }
                    }
                    if (imthm-i>startIndexM1) {
                        if (Math.abs(m1.getValue(imthm-i,5)
                                -    m2.getValue(imthm-i,5)) < threshold) {
                            break;
                        } else {
                            result.minFreq =m1.getFreq(imthm-i,5);
                        }
                    }
                }
            }
            return result;
        }
    }

    public static class PairComparison extends PairScore {
        public double minDeviation = Double.NaN;
        /**
         * Copies the figures of one comparison; score keeps its default 0.
         */
        PairComparison(Measurement m1, Measurement m2, double meanDiff, double maxDiff, double minFreq, double maxFreq) {
            this.meanDiff = meanDiff;
            this.maxDiff = maxDiff;
            this.minFreq = minFreq;
            this.maxFreq = maxFreq;
            this.firstMeasurement = m1;
            this.secondMeasurement = m2;
        }

        /**
         * Summarises several comparisons: meanDiff becomes their average and minDeviation the
         * smallest meanDiff, e.g. 1.5 and 3.0 give 2.25 and 1.5. An empty vector leaves meanDiff
         * NaN and minDeviation NaN; maxDiff and the band keep their defaults.
         */
        public PairComparison(Vector<PairComparison> vPairComparison) {
            if (vPairComparison.size()==0) {
                this.meanDiff=Double.NaN;
                return;
            }
            minDeviation = 99999d;
            for (PairComparison c : vPairComparison) {
                minDeviation = Math.min(minDeviation, c.meanDiff);
                meanDiff += c.meanDiff;
            }
            meanDiff /= vPairComparison.size();
        }
    }

    public static class RoomModeResult {
        public Vector<Measurement> measurements;
        public RoomMode deepest;
        public Vector<RoomMode> threeMost;
        public double ripple;
        public double conformity, equality;
        public String peakFreqText="",peakDbText="";

        public String errorMessage;
        public int lowFreq, highFreq;

        /**
         * Stops with an error text and NaN ripple and conformity when isBassTooLow holds below two
         * thirds of endFreq (300 Hz gives a 199 Hz limit after int truncation). Otherwise fills
         * deepest, ripple, threeMost with its text lists, conformity and, if requested, equality.
         * A failed deepest-mode search only sets errorMessage; the other figures are still
         * computed.
         */
        public RoomModeResult(Vector<Measurement> vm, ResponseActivity roomDiagramActivity, int startFreq, int endFreq, int millis, int diagrammSizeY, boolean doEqualityResult) {
            lowFreq =startFreq;
            highFreq=endFreq;

            boolean lowerMinusThirtyDb = isBassTooLow(vm, (int)(endFreq*0.666), roomDiagramActivity);
            if ( lowerMinusThirtyDb ) {
                errorMessage = DeviceDiagnostics.chooseStringByLocale("The bass level is too low.",
                                                                      "Basslevel zu niedrig.") ;
                conformity =Double.NaN;
                ripple     =Double.NaN;
            } else {
                //calculate bass ripple and deepest mode
                measurements=vm;
                Vector<RoomMode> vDeepest = MeasurementSeries.getRoomModes(roomDiagramActivity, vm, startFreq, endFreq, RoomMode.ModeSelection.DEEPEST);

                if (vDeepest == null || vDeepest.size()== 0 || vDeepest.get(0) == null) { errorMessage =DeviceDiagnostics.chooseStringByLocale("Deepest mode not found.",
                                                                                                               "Tiefste Mode nicht gefunden."); }
                else { deepest =vDeepest.get(0); }

                ripple =computeRipple(vm, startFreq, endFreq, roomDiagramActivity);
                threeMost=MeasurementSeries.getRoomModes(roomDiagramActivity, vm, startFreq, endFreq, RoomMode.ModeSelection.THREE_MOST_SIGNIFICANT);
                if (threeMost != null) for (RoomMode rm:threeMost) {
                    // peakFreqText collects the rounded frequencies and peakDbText the rounded
                    // mean levels. maxPeakHz parses peakFreqText.
                    peakFreqText+=(peakFreqText.length()>0?", ":"")+String.format(Locale.ENGLISH,"%.0f",rm.freq);
                    peakDbText  +=(peakDbText  .length()>0?", ":"")+String.format(Locale.ENGLISH,"%.0f",rm.avgDb());
                }

                // Both scorers run with traces aligned, so a plain level offset between
                // measurements does not raise their scores.
                conformity=ConformityScorer.scoreConformity(roomDiagramActivity, true, vm);

                if (doEqualityResult) {
                    equality=EqualityScorer.scoreEqualPositions(roomDiagramActivity,true,vm);
                }
            }
        }

        /**
         * For each measurement takes the loudest selector-7 point at or below limit Hz and the
         * loudest above it; the bass counts as too low only if, for every measurement, the first
         * is more than 30 dB below the second. Example: maxima 50 and 85 dB give −35, too low
         * unless another measurement reaches −30 or more. An empty vector leaves the maximum at
         * −99999 and reports too low.
         */
        public static boolean isBassTooLow(Vector<Measurement> _vm, int limit, Activity a) {
            boolean result=false;
            double maxLDiff=-99999d;
            for (Measurement m : _vm ) {
                int length = m.getLength(a, 7);
                double u0_30L=-99999;
                double u30L_99=-99999;
                for (int i=0; i<length; i++) {
                    if (m.getFreq(i, 7) <= limit/*Hz*/) {
                        u0_30L=Math.max(u0_30L,m.getValue(i,7));
                    } else {
                        u30L_99=Math.max(u30L_99,m.getValue(i,7));
                    }
                }
                maxLDiff=Math.max(maxLDiff, u0_30L-u30L_99);
            }

            final int u0dBMax_Min30DbIsToLow=-30;
            if (maxLDiff<u0dBMax_Min30DbIsToLow) {
                result=true;
            }
            return result;
        }

        // mean level difference between trace 1 and trace 8, averaged over all measurements
        public static double computeRipple(Vector<Measurement> _vm, int startFreq, int endFreq, Activity a) {
            // Per measurement, sums |selector 1 − selector 8| over points in [startFreq, endFreq]
            // and adds twice the mean to the running total; the result divides by the number of
            // measurements. Example: differences 1, 2 and 3 contribute 2 × 2 = 4. The point count
            // comes from the first measurement's selector-2 length, and a differing start
            // frequency is only logged. On an exception, such as an empty vector, the undivided
            // total so far is returned after logging.
            double l=0.0;
            double sum=0.0;
            try {
                double fOfM1=_vm.get(0).getFreq(0,2);
                for (Measurement m : _vm) {
                    if (m.getFreq(0,2)!=fOfM1) { FileStorage.logError(a, TAG, "Error 23773: cant calculate ripple: measurements have different startfreq. f0("+ _vm.get(0).path+")="+fOfM1+" f0("+m.path+")" + m.getFreq(0,2), null); }
                    int length = _vm.get(0).getLength(a, 2);
                    int N=0;
                    double lStdDiffToAvg=0;
                    for (int i=0; i<length; i++) {
                        double F=m.getFreq(i,1);
                        if (F<startFreq) continue;
                        if (F>endFreq) break;
                        double fMA=m.getFreq(i,8);
                        double X=fMA/F;
                        if (X>2.0 || X<0.5) {
                            FileStorage.logDebug(a, TAG, "BassRipple ERROR fMA="+fMA+" f="+F+"Hz  i="+i);
                        }
                        lStdDiffToAvg+=Math.abs(m.getValue(i,1) - m.getValue(i,8));
                        N++;
                    }
                    // l holds the running total including this measurement; sum takes it over at
                    // the end of the iteration.
                    l = sum + lStdDiffToAvg * 2.0 / (N==0?1:N);

                    // consistency checks of the frequency axes, logging only
                    int avg = _vm.get(0).getLength(a, 7);
                    for (int i=0; i<avg; i++) {
                        double F=m.getFreq(i,7);
                        if (F<startFreq) continue;
                        if (F>endFreq) break;
                        double raw =m.getValue(i,7);
                        for (int k=0; k<24; k++) {
                            int iPoint=Math.max(k-12+i*24,0);
                            double fMA2=m.getFreq(iPoint,8);
                            double X2=fMA2/F;
                            if (X2>2.0 || X2<0.5) {
                                FileStorage.logDebug(a, TAG, "BassRipple ERROR f8="+fMA2+" f="+F+"Hz iPoint="+iPoint+" i="+i);
                            }
                            Math.abs(raw - m.getValue(iPoint,8));
                        }
                    }
                    for (int i=0; i<avg; i++) {
                        double F=m.getFreq(i,7);
                        if (F<startFreq) continue;
                        if (F>endFreq) break;
                        double raw =m.getValue(i,7);
                        for (int k=0; k<8; k++) {
                            int iPoint=Math.max(k-12+i*24,0);
                            double X2=m.getFreq(iPoint,2)/F;
                            if (X2>2.0 || X2<0.5) {
                                FileStorage.logDebug(a, TAG, "BassRipple ERROR f8=24 f="+F+"Hz iPoint="+iPoint+" i="+i);
                            }
                            Math.abs(raw - m.getValue(iPoint,2));
                        }
                    }
                    sum = l;
                }
                return sum / (_vm.size() == 0 ? 1 : _vm.size());
            } catch (Exception x) {
                FileStorage.logError(a, TAG, "54065 ", x);
            }
            return l;
        }

        /**
         * Parses the comma-separated peakFreqText and returns its largest value, each token going
         * through parseDoubleSafe with 0.0 as fallback; text with no tokens gives NaN. Example:
         * '45, 80, 62' gives 80 when the tokens parse.
         */
        public double maxPeakHz() {
            double l=Double.NaN;
            try {
                StringTokenizer T=new StringTokenizer(peakFreqText,",");
                while (T.hasMoreTokens()) {
                    if (Double.isNaN(l)) l=0.0;
                    l = Math.max(DeviceDiagnostics.parseDoubleSafe(T.nextToken(), 0.0), l);
                }
            } catch (Exception gError) { /*nop*/ }
            return l;
        }
    };

    /**
     * Builds room modes from findPeaks: maxima present in more than a quarter of the measurements
     * become RoomMode objects, qualifying minima narrow their bounds, user evaluations are
     * attached, and mode picks the result: the lowest-frequency mode, the best three or five, or
     * all by descending mean level. FAKE_THREE_FOR_TEST returns fixed modes at 200, 400 and 800 Hz
     * without reading data. Any exception is logged and null returned.
     */
    public static Vector<RoomMode> getRoomModes(Activity a, Vector<Measurement> vm, int _lowHz, int _highHz, RoomMode.ModeSelection mode) {
        Vector<RoomMode> vResult;

        try {
            vResult = new Vector<RoomMode>();
            if (mode == RoomMode.ModeSelection.FAKE_THREE_FOR_TEST) {
                vResult.add(new RoomMode(200, vm));
                vResult.add(new RoomMode(400, vm));
                vResult.add(new RoomMode(800, vm));
                return vResult;
            }

            FileStorage.logDebug(a, TAG, "getRoomModes(_vm[" + vm.size() + "]" + ", " + _lowHz + " Hz..." + _highHz + " Hz)");
            Vector<RoomPeak> vPeaksBass= MeasurementSeries.findPeaks(a, vm, _lowHz, _highHz);

            // maxima found in more than a quarter of the measurements
            for (RoomPeak e : vPeaksBass) {
                // With 8 measurements a peak needs at least 3 samples, since 8 / 4 is 2 in integer
                // division and the test is strictly greater.
                if (e.kind == RoomPeak.KIND_MAX
                    && e.samples.size() > e.sourceCount / 4) {
                    vResult.add(new RoomMode(e.freq, e.sourceCount, e.index, RoomPeak.KIND_MAX, null, 0.0, 0.0, 0.0, e.samples, vm));
                }
            }

            // neighbouring minima limit the range of each mode
            for (RoomPeak e : vPeaksBass) {
                if (e.kind == RoomPeak.KIND_MIN
                    && e.samples.size() > e.sourceCount / 4) {
                    for (RoomMode rm: vResult) {
                        // A minimum more than 5 % below the mode raises lowerBound to the highest
                        // such minimum, one more than 5 % above lowers upperBound to the lowest.
                        // Example for a 100 Hz mode: minima at 80, 93 and 120 Hz give bounds 93
                        // and 120, while 98 Hz lies within 5 % and is ignored.
                        if (                  e.freq              <rm.freq/1.05
                                && (rm.lowerBound==0 || rm.lowerBound<e.freq)) {
                            rm.lowerBound= e.freq;
                            continue;
                        }
                        if (                  e.freq              >rm.freq*1.05
                                && (rm.upperBound==0 || rm.upperBound>e.freq)) {
                            rm.upperBound=e.freq;
                        }
                    }
                }
            }

            // default bounds where no minimum limits the range
            for (RoomMode m: vResult) {
                // Bounds more than a factor of two away are also replaced: a 40 Hz lower bound for
                // a 100 Hz mode becomes 90 Hz, a 250 Hz upper bound becomes 110 Hz.
                if (m.lowerBound==0 || m.lowerBound < 0.5*m.freq) m.lowerBound=0.9*m.freq;
                if (m.upperBound==0 || m.upperBound > 2.0*m.freq) m.upperBound=1.1*m.freq;
            }

            // compare neighbouring modes; the result is not used
            for (RoomMode newRoomMode : vResult) {
                if (newRoomMode.meanFreq() < 5.0) {
                    continue;
                }
                for (RoomMode m : vResult) {
                    if (!(m.freq < newRoomMode.freq / 1.41d)
                            && !(m.freq < 1.41d * newRoomMode.freq)
                            && m.freq != newRoomMode.freq
                            && (m.avgDb()/m.sourceCount + 3.0 >= newRoomMode.avgDb()/newRoomMode.sourceCount)) {
                        break;
                    }
                }
            }

            // assignEvaluations only fills speakerParams, so vResult stays sorted by ascending
            // frequency.
            RoomMode.sortByFreq(vResult);
            RoomMode.assignEvaluations(vm, vResult, a);
            switch (mode) {
                case DEEPEST: {
                    // bottom mode only, no evaluation needed
                    RoomMode deepestMode=null;
                    Iterator it1=vResult.iterator();
                    while (it1.hasNext()) {
                        RoomMode m = (RoomMode)it1.next();
                        // An empty list leaves deepestMode null, so the result is a one-element
                        // vector holding null; RoomModeResult checks for that.
                        if (deepestMode==null||m.freq<deepestMode.freq) {
                            deepestMode=m;
                        }
                    }
                    vResult = new Vector<RoomMode>();
                    vResult.add(deepestMode);
                    return vResult;
                }
                case THREE_MOST_SIGNIFICANT:
                    case FIVE_HIGHEST_DEVIATION: {
                    Vector<RoomMode> best=new Vector<RoomMode>();
                    best = new Vector<RoomMode>();
                    boolean false_Three_Of_Five=mode== RoomMode.ModeSelection.THREE_MOST_SIGNIFICANT;
                    // Placeholder modes at i × (low + high) / 5 Hz fill the slots first, e.g. 0,
                    // 44 and 88 Hz for a 20..200 Hz range; each has avgDb 1 and meanDeviation 0,
                    // and slots not taken by a real mode stay in the result.
                    for (int i=0; i<(false_Three_Of_Five ? 3 : 5); i++) {
                        RoomMode fakeTemplate = new RoomMode((_lowHz+_highHz)*i/5d, vm);
                        best.add(fakeTemplate);
                    }
                    // replace the weakest entry by a stronger real mode
                    for (RoomMode replaceFakeWithRealValue : vResult) {
                        // Each real mode replaces the slot with the smallest avgDb (three) or
                        // meanDeviation (five) if its own value is larger. Example: modes at 12, 8
                        // and 15 dB fill the three slots in turn, and a fourth at 10 dB then
                        // replaces the 8.
                        double minDiff=9.99999E104;
                        int k=-1;
                        for (int i=0; i<best.size(); i++) {
                            double newDiff =false_Three_Of_Five ? best.get(i).avgDb():best.get(i).meanDeviation();
                            if (newDiff<minDiff) {
                                minDiff=newDiff;
                                k=i;
                            }
                        }
                        double replaceFakeTemplate =false_Three_Of_Five ? replaceFakeWithRealValue.avgDb():replaceFakeWithRealValue.meanDeviation();
                        if (minDiff<replaceFakeTemplate) {
                            best.set(k, replaceFakeWithRealValue);
                        }
                    }

                    // Bubble sort of the chosen entries by ascending frequency.
                    for (int i0=0; i0<best.size()-1; i0++) {
                        for (int i1=0; i1<best.size()-1; i1++) {
                            if (best.get(i1).freq > best.get(i1+1).freq) {
                                RoomMode h=best.get(i1);
                                best.set(i1, best.get(i1+1));
                                best.set(i1+1,h);
                            }
                        }
                    }
                    StringBuilder X = new StringBuilder();
                    for (RoomMode m : best) {
                                        X.append(m + " ");
                    }
                    FileStorage.logDebug(a, TAG, " of "+vResult.size()+" RoomModes: "+X);
                    return best;
                } // best3,5
                case DESCENDING_DB: {
                    // bubble sort by mean level
                    for (int i0=0; i0<vResult.size(); i0++) {
                        for (int i1=1; i1<vResult.size(); i1++) {
                            if (vResult.get(i1-1).avgDb()< vResult.get(i1).avgDb()) {
                                RoomMode h=vResult.get(i1-1);
                                vResult.set(i1-1, vResult.get(i1));
                                vResult.set(i1,h);
                            }
                        }
                    }
                    return vResult;
                }
                default: {
                    FileStorage.logError(a, TAG, "34523 getRoomModes returns NULL",null);
                    return null;
                }
            }
        } catch (Exception x) {
            FileStorage.logError(a, TAG, "40654 _mode="+mode, x);
        }
        return null;
    } // getRoomMode..2

    public static class RoomMode extends RoomPeak {
        public enum ModeSelection {THREE_MOST_SIGNIFICANT, DEEPEST, DESCENDING_DB, FAKE_THREE_FOR_TEST, FIVE_HIGHEST_DEVIATION};

        public Vector<Measurement> measurements;
        public double lowerBound, upperBound; // border of mode range evaluation, some of the measuremnts peak may lie outside that values
        /**
         * Attaches stored evaluations: loads the series of the first measurement's series
         * directory through getSeries, logs measurements from other series and positions whose
         * evaluations disagree, then copies each stored evaluation whose frequency text equals
         * rm.freqText() into rm.speakerParams keyed by position text. Matching uses whole hertz,
         * so a mode at 99.6 Hz matches an entry '100'. An empty vector or a series without
         * evaluations returns at once.
         */
        static void assignEvaluations(Vector<Measurement> vm, Vector<RoomMode> _vEvaluated, Activity a) {
            if(vm.size() == 0) return;

            String listedSeries=vm.get(0).getSeriesDir(true);
            MeasurementSeries mss = MeasurementSeries.getSeries(listedSeries, a);
            if (mss == null || mss.userEvaluations == null ||  mss.userEvaluations.size() == 0) return;

            LinkedHashMap<String, UserEvaluation> vRmue2 = new LinkedHashMap<String, UserEvaluation>();
            for (Measurement m : vm) {
                String roomPosText = m.roomConfig.buildPositionText(null, RoomConfig.PositionLabelMode.SP_POS_VALUE_XYZ_ALPHA);
                UserEvaluation rmue = (UserEvaluation)mss.userEvaluations.get(roomPosText);
                if (!m.getSeriesDir(true).equals(listedSeries)) {
                    FileStorage.logError(a, TAG, "46734 seriesDir=" + listedSeries + " m.sd=" + m.getSeriesDir(true), null);
                    continue;
                }
                UserEvaluation uer = (UserEvaluation)vRmue2.get(roomPosText);
                if (uer != null && !uer.sameAs(rmue)) {
                    FileStorage.logError(a, TAG, "46735 seriesDir=" + listedSeries + " rmue=" + rmue + " != " + uer, null);
                }
                vRmue2.put(roomPosText, rmue);
            }
            // Only logs when the measurements cover a different number of positions than the file
            // holds; the assignment below still runs.
            if (vRmue2.size()!=mss.userEvaluations.size()) {
                FileStorage.logError(a, TAG, "46765 vRmue.size()="+vRmue2.size() + " != "+mss.userEvaluations.size(), null);
            }

            // for each room modes
            for (RoomMode rm:_vEvaluated) {
                for (String speakerParams : mss.userEvaluations.keySet()) {
                    UserEvaluation rmue= (UserEvaluation)mss.userEvaluations.get(speakerParams);
                    String eval = (String)rmue.values.get(rm.freqText());
                    if (eval != null) {
                        // evaluation of this freq!
                        rm.speakerParams.put(speakerParams, eval);
                    }
                }
            }
        }

        /**
         * In-place bubble sort by ascending freq; equal frequencies keep their order because only
         * strictly greater neighbours are swapped.
         */
        static void sortByFreq(Vector<RoomMode> _vEvaluated) {
            for (int i0=0; i0<_vEvaluated.size(); i0++) {
                for (int i1=0; i1<_vEvaluated.size()-1; i1++) {
                    if ( _vEvaluated.get(i1).freq> _vEvaluated.get(i1+1).freq) {
                        RoomMode h= _vEvaluated.get(i1);
                        _vEvaluated.setElementAt(_vEvaluated.get(i1+1), i1);
                        _vEvaluated.setElementAt(h, i1+1);
                    }
                }
            }
        }

        /**
         * Position text to evaluation text for this mode, filled by assignEvaluations and written
         * by writeXml through the evaluations field.
         */
        public LinkedHashMap<String,String> speakerParams=new LinkedHashMap<String,String>();

        RoomMode(double freq,              int sourceCount,     int index, int kind, Measurement m, double b, double mfc, double c, java.util.Vector<PeakSample> vsexm, java.util.Vector<Measurement> vm) {
            // The given samples vector itself replaces the one-sample list the RoomPeak
            // constructor builds, so every merged sample counts toward avgDb.
            super(freq, sourceCount, index, kind, m, b, mfc, c);
            samples = vsexm;
            measurements = vm;
        }
        //generate and init fake mModes
        RoomMode(double top, java.util.Vector<Measurement> _measurements) {
            // Placeholder with sourceCount 1, index 111, one sample of deviation 1 and bounds of
            // ±10 %; its avgDb is 1 and meanDeviation 0, so any real mode with a higher value
            // replaces it in getRoomModes.
            super(top, 1, 111, KIND_MAX, null, 1d, top, 1d);
            samples= new Vector<PeakSample>();
            samples.add(new RoomPeak.PeakSample(null,1,top,1));
            lowerBound=0.9d*top;
            upperBound=1.1d*top;
            measurements=_measurements;
        }
    };

    public static class RoomPeak {
        /**
         * Values of kind; findPeaks, getRoomModes and toString compare against them.
         */
        static int KIND_MAX=1, KIND_MIN=0;

        // peak frequency in Hz
        public double freq;

        // index of the peak in the measurement data
        public int index;

        /**
         * Number of measurements searched when the peak was found; getRoomModes requires
         * samples.size() above a quarter of it.
         */
        int sourceCount=0;

        /**
         * One entry per measurement occurrence merged into this peak by findPeaks.
         */
        public Vector<PeakSample> samples;

        /** cached mean level */
        public double cachedAvgDb=Double.NaN;
        /**
         * Mean deviationDb over samples whose deviation is non-zero, e.g. 6, 0 and 9 give 7.5. The
         * value is cached after the first non-zero-count result, so samples added later are not
         * reflected; when every sample is zero, 0 is returned and nothing is cached.
         */
        public double avgDb() {
            if (!Double.isNaN(cachedAvgDb)) return cachedAvgDb;
            double mDb=0d;
            int n=0;
            for (PeakSample s:samples) {
                if (s.deviationDb != 0d) {
                    n++;
                    mDb+=s.deviationDb;
                }
            }
            if (n==0) return 0d;
            cachedAvgDb =(mDb/n);
            return mDb/n;
        }
        /**
         * Population variance of the non-zero deviations around avgDb, not its square root: 6 and
         * 9 give (1.5² + 1.5²) / 2 = 2.25.
         */
        public double meanDeviation() {
            double mAvg=avgDb();
            double mVar=0d;
            int n=0;
            for (PeakSample s:samples) {
                if (s.deviationDb != 0d) {
                    n++;
                    mVar+=DeviceDiagnostics.square(mAvg-s.deviationDb);
                }
            }
            if (n==0) return 0d;
            return (mVar/n);
        }
        /**
         * Mean of the non-zero freqHz values of the samples, 0 if none; getRoomModes skips modes
         * for which this is below 5.
         */
        public double meanFreq() {
            double mFreq=0d;
            int n=0;
            for (PeakSample s : samples) {
                if (s.freqHz != 0d) {
                    n++;
                    mFreq+=s.freqHz;
                }
            }
            if (n==0) return 0d;
            return mFreq/n;
        }

        int kind;

        RoomPeak(double freq, int sourceCount, int index2, int kind, Measurement m, double b, double freq2, double c) {
            // samples starts with one PeakSample built from m, b, freq2 and c.
            samples= new Vector<PeakSample>();
            this.freq=freq;
            index=index2;
            this.sourceCount=sourceCount;
            this.kind=kind;
            samples.add(new PeakSample(m, b, freq2, c));
        }

        /**
         * Rounds to whole hertz with an English locale; this text is the key shared by writeXml,
         * parseUserEvaluation and assignEvaluations.
         */
        public String freqText() {
            return String.format(Locale.ENGLISH,"%.0f", freq);
        }

        public static class PeakSample {
            public Measurement measurements;
            public double deviationDb;
            public double freqHz;

            /**
             * deviationDb comes from d and freqHz from the fourth argument; in findPeaks that
             * argument is the inverse width X.
             */
            PeakSample(Measurement _m, double d, double freq, double _c) {
                measurements=_m;
                deviationDb=d;
                freqHz=_c;
            }
        }

        @Override
        public String toString() {
            String result="";
            result += (kind==KIND_MAX) ? "MAX " : "min ";
            result += String.format(Locale.ENGLISH, "%.1f", this.freq) + " Hz ";
            double dev = this.avgDb();
            result += String.format(Locale.ENGLISH, "%.0f", dev) + " dB ";
            result += " in " + samples.size() + "/" + sourceCount;
            return result;
        }
    } // RoomPeak

    /**
     * Window of a floor-reflection model: startIndex and count select points, directPathM and
     * reflectedPathM hold the two path lengths in metres.
     */
    public static class Extrema {
        public Measurement measurement;
        public double freq;
        public int startIndex;
        public int count;

        public double score;

        public double directPathM;
        public double reflectedPathM;
        public double offset;
        public double deviation;

        /**
         * Models direct sound plus one reflection, each with amplitude inverse to its path length,
         * takes ten times the natural log of the summed magnitude per point, then maps the curve's
         * minimum to zeroMinusTwentyDb and its maximum to zeroPlusTwentyDb. Frequencies come from
         * the measurement's selector-4 data, or from FreqTable.table when there is none. On an
         * exception the error is logged and the array built so far, or a one-element array, is
         * returned.
         */
        public float[] computeRippleCurve(Activity a, double zeroMinusTwentyDb, double zeroPlusTwentyDb) {
            float[] W = new float[1];
            try {
                if (measurement != null) {
                    int length = measurement.getLength(a, 4);
                    // count is clipped in place to the points left after startIndex: count 82,
                    // startIndex 60 and length 100 give 40.
                    this.count = count > length - startIndex ? length - startIndex : count;
                }
                W = new float[count];
                double min = 9999d, max = -99999d, freq;
                for (int i = 0; i < count; i++) {

                    if (measurement == null) {
                        freq = FreqTable.table[startIndex + i * 1];
                    } else {
                        freq = measurement.getFreq(startIndex + i, 4);
                    }

                    // phase of the reflected wave relative to the direct sound
                    double radiant = (reflectedPathM - directPathM) / (SetupPreferenceActivity.speedOfSound / freq) % 1.0 * 2.0 * Math.PI;
                    // reflectedPathM - directPathM holds the path difference in metres here. Dividing it by
                    // the wavelength c/freq and keeping the fraction gives the phase of the
                    // reflection. At 240 Hz with 0.713 m: wavelength 1.427 m, fraction 0.5, phase
                    // π.
                    double nRipple = 1.0 / reflectedPathM;
                    // weight and nRipple·sin(radiant) are the real and imaginary parts of 1/direct
                    // + e^(iφ)/reflected, so value is its magnitude, largest when the phases agree
                    // and smallest at φ = π.
                    double weight = 1.0 / directPathM + Math.cos(radiant) * nRipple;

                    double value = Math.sqrt(DeviceDiagnostics.square(weight) + DeviceDiagnostics.square(nRipple * Math.sin(radiant)));
                    double value2 = Math.log(value);

                    value2 *= 10d;
                    max = Math.max(max, value2);
                    min = Math.min(min, value2);
                    W[i] = (float) value2;
                }
                // Example: values from −6 to 2 mapped to 0..1 give QQ = 0.125, so −2 becomes 0.5.
                float QQ = (float) ((zeroPlusTwentyDb - zeroMinusTwentyDb) / (max - min));
                for (int i = 0; i < count; i++) {
                    W[i] = (W[i] - (float) min) * QQ + (float) zeroMinusTwentyDb;
                }
            } catch (Exception x) {
                FileStorage.logError(a, TAG, "54854 ", x);
            }
            return W;
        }

        public String deltaLevelText() {
            // Path difference in metres with two decimals, e.g. '0.96 m'.
            return String.format(Locale.ENGLISH,"%.2f", reflectedPathM - directPathM) + " m";
        }

        @Override
        public String toString() {
            String result = "deltaL_m=" + String.format(Locale.ENGLISH, "%.2f", reflectedPathM - directPathM) + " m ";
            result += " f=" + String.format(Locale.ENGLISH, "%.1f", freq) + " Hz ";
            result += " matching Extrema:NULL score=" + score;
            result += " a=" + deviation;
            return result;
        }

        /**
         * c1 becomes startIndex, and the path lengths come before the window arguments, unlike the
         * field order.
         */
        Extrema(Measurement measurement, double freq, double directPathM, double reflectedPathM, int c1, int count, double score, double deviation, double offset) {
            this.freq = freq;
            startIndex = c1;
            this.count= count;
            this.score = score;
            this.deviation = deviation;
            this.directPathM=directPathM;
            this.reflectedPathM=reflectedPathM;
            this.offset=offset;
            this.measurement = measurement;
        }
    };

    public static class EmptyExtrema extends Extrema {
        protected EmptyExtrema() {
            // Holds no measurement and zero for every value.
            super(null,0d,0,0,0,0,0,0,0);
        }
    };

    public static class PlacementResult extends Extrema {
        public enum PlacementStatus {ERR_SPKRK_FLOOR_0, ERR_MIC_FLOOR_0, ERR_OUT_OF_RANGE, OK};
        public PlacementStatus status;
        PlacementResult(Measurement m, PlacementStatus x) {
            // Status-only result: NaN frequency, score, deviation and offset, a one-point window
            // and zero path lengths.
            super(m, Double.NaN, 0, 0, 0, 1, Double.NaN, Double.NaN, Double.NaN);
            measurement = m;
            status = x;
        }
        public PlacementResult(Measurement m, double _freq, double _deltaLevelDirectSound, double _deltaLevelInDirectSound, int c9, int count2, double score, double deviation, double offset) {
            // A computed window; status is always OK here.
            super(m, _freq, _deltaLevelDirectSound, _deltaLevelInDirectSound, c9, count2, score, deviation, offset);
            measurement = m;
            status = PlacementStatus.OK;
        }
    };

    public static class ConformityScorer extends PairScore {
        /**
         * Averages PairScore.compareMeasurements scores over 200–4000 Hz for every pair of
         * measurements of one channel whose room configuration has a speaker for that channel,
         * channel by channel. Returns NaN for no input, one measurement, or two of different
         * channels, and 1.0 after a logged exception.
         */
        public static double scoreConformity(Activity a, boolean tracesAlignedForBestScore, Vector<Measurement> vm2) {
            double result=Double.NaN;
            try {
                if (vm2 == null || vm2.size() == 0) {
                    FileStorage.logError(a, TAG, "24309 scoreListeningPlaceConformitiy", null);
                    return result;
                }
                if (vm2.size() == 1
                    || (vm2.size() == 2 && vm2.get(0).channel != vm2.get(1).channel)) {
                    // conformity is undefined here
                    return result;
                }

                double ttScorex = 0d;
                String doneSpkrPosNotes = "";
                Vector<Measurement> vmCurrentChannel = new Vector<Measurement>();
                int n2 = 0;
                do {

                    vmCurrentChannel.clear();
                    char currentChannel = 0;
                    // Scanning from the end, the first measurement whose channel is not yet in
                    // doneSpkrPosNotes fixes currentChannel, and only that channel is collected
                    // afterwards. A pass with an empty collection ends the do-while, including
                    // when a channel's measurements all lack a matching speaker.
                    for (int i=vm2.size() - 1; i >= 0; i--) {
                        // collect all measurements of the first channel not yet done
                        Measurement t = vm2.get(i);

                        if ((currentChannel != 0 || doneSpkrPosNotes.indexOf(t.channel) < 0)
                                && (currentChannel == 0 || t.channel == currentChannel)) {
                            currentChannel = t.channel;
                            //avoid a crash with mic r/l speaker list
                            if (t.roomConfig.getSpeaker(currentChannel, false) != null) {
                                vmCurrentChannel.add(t);
                            }
                        }
                    }

                    doneSpkrPosNotes += currentChannel;

                    // cross correlate all with all..
                    for (int i = 0; i < vmCurrentChannel.size(); i++) {
                        Measurement mi = vmCurrentChannel.get(i);
                        for (int j = i + 1; j < vmCurrentChannel.size(); j++) {
                            Measurement mj = vmCurrentChannel.get(j);
                            PairScore xc = PairScore.compareMeasurements(a, mi, mj, tracesAlignedForBestScore, 200, 4000);
                            ttScorex += xc.score;
                            n2++;
                        }
                    }
                } while (vmCurrentChannel.size() > 0); // next spositon
                // With no pair scored, n2 is 0 and the double division gives NaN; a NaN score from
                // compareMeasurements also makes the sum NaN.
                result = ttScorex / n2;
            } catch (Exception x) {
                FileStorage.logError(a, TAG, "34845 ", x);
                result=1.0d;
            }
            return result;
        }
    }

    public static class EqualityScorer extends PairScore {
        /**
         * Compares measurements of the same channel taken at the same microphone position (x, y, h
         * and alpha) and averages their PairScore over 200–4000 Hz. Returns NaN for empty input, 1
         * when groupBySpeakers yields one group, 1.0 when no pair matched and 1.0 after a logged
         * exception.
         */
        public static double scoreEqualPositions(Activity a, boolean tracesAlignedForBestScore, Vector<Measurement> vMeasurements) {
            try {
                if (vMeasurements == null || vMeasurements.size() == 0) {
                    FileStorage.logError(a, TAG, "24344 scorePosToPosOfSameSpkrEquality", null);
                    return Double.NaN;
                }

                if  (RoomConfig.groupBySpeakers(a,vMeasurements).size()==1){
                    // there is only one speaker group, so there is nothing to compare
                    return 1;
                } else {
                    // Used as sets; only their sizes bound the loops below.
                    Hashtable<String, String> vAllSpkrs = new Hashtable<String, String>();
                    Hashtable<String, String> vAllPosns = new Hashtable<String, String>();
                    for (Measurement mx : vMeasurements) {
                        vAllSpkrs.put("" + mx.channel, "");
                        RoomConfig.SpatialPosition newmic = mx.roomConfig.getCurrentMicrophone(a);
                        String micPosn = "x" + newmic.xMm + "y" + newmic.yMm + "h" + newmic.hMm + "a" + newmic.alpha;
                        vAllPosns.put(micPosn, "");
                    }

                    double ttScore2 = 0;
                    String spksDone = "";

                    //for each Speker do..
                    int nPositionEquality_testedPairs = 0;
                    for (int iSp = 0; iSp < vAllSpkrs.size(); iSp++) {

                        String donePosns = "";
                        // for each mic pos of this speaker do..
                        for (int iPos = 0; iPos < vAllPosns.size(); iPos++) {
                            // Each pass picks the next channel not yet in spksDone, so with at
                            // least one position every channel is handled once; later passes find
                            // none and spk stays 0.
                            char spk = 0;
                            for (int i2 = 0; i2 < vMeasurements.size(); i2++) {
                                Measurement mi = vMeasurements.get(i2);

                                if (spk == 0 && spksDone.indexOf(mi.channel) < 0) {
                                    spk = mi.channel;
                                }

                                String micPosn = null;
                                if (spk == mi.channel) {
                                    RoomConfig.SpatialPosition newmic = mi.roomConfig.getCurrentMicrophone(a);
                                    String micPos = "x" + newmic.xMm + "y" + newmic.yMm + "h" + newmic.hMm + "a" + newmic.alpha;
                                    if (donePosns.indexOf(micPos) < 0) {
                                        micPosn = micPos;
                                    }

                                    for (int j = i2 + 1; j < vMeasurements.size(); j++) {
                                        Measurement mj = vMeasurements.get(j);
                                        RoomConfig.SpatialPosition newmic2 = mj.roomConfig.getCurrentMicrophone(a);
                                        String micPosn2 = "x" + newmic2.xMm + "y" + newmic2.yMm + "h" + newmic2.hMm + "a" + newmic2.alpha;

                                        // Each unordered pair of same-channel, same-position
                                        // measurements is scored once per channel pass, because j
                                        // starts after i2.
                                        if (spk == mj.channel && micPosn2.equals(micPos)) {
                                            PairScore xc = PairScore.compareMeasurements(a, mi, mj, tracesAlignedForBestScore, 200, 4000);
                                            FileStorage.logDebug(a, TAG, "compare spkr pos me.score=" + xc.score + " \nm["+i2+"]="+mi+" \nm["+j+"]="+mj+" \n micPos="+micPos+ " ch="+spk+" micPosDone="+donePosns+" channelsDone="+spksDone);
                                            ttScore2 += xc.score;
                                            nPositionEquality_testedPairs++;
                                        }
                                    }
                                }

                                donePosns += micPosn + " ";
                            } //..with each measurement

                            spksDone += spk;

                        } // iPosn..

                    } // for each spkr

                    if (nPositionEquality_testedPairs == 0) {
                        // none yet to be compared
                        return 1.0;
                    } else {
                        return ttScore2 / nPositionEquality_testedPairs;
                    }
                }
            } catch (Exception x) {
                FileStorage.logError(a, TAG, "34845 ", x);
                return 1.0d;
            }
        }
    }
}
