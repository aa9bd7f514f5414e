package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;
import dsp.Measurement;

/**
 * The UI-click log (one file a day in hifiapps/LOG_DIR_NAME, exported by MainActivity), and the
 * results summary that ResponseActivity shows, mails and exports: the selected measurements,
 * ReportBuilder's advice and, per diagram, its image placeholder and settings table.
 */
public class ClickLogger {
    private static final String TAG = "ClickLogger";
    public static final String LOG_DIR_NAME = "clicklogs";
    public static final String KEY_FR = "FR", KEY_IR = "IR", KEY_T60 = "T60", KEY_WF = "WF", KEY_SP = "SP", KEY_ROOM = "ROOM";
    /** appState.extras holds this under a diagram's key while its image is still to be made. */
    public static final String NO_IMAGE = "NO_IMAGE";
    /** Where the shown copy of the summary gets its SHOP button. */
    public static final String SHOP_PLACEHOLDER = "<!--$SHOP$-->";

    public ResponseActivity hostActivity;
    public final Vector<Measurement> measurements;
    public final String measurementName;

    public ClickLogger(ResponseActivity host) {
        hostActivity = host;
        measurements = host.getSelectedMeasurements();
        measurementName = measurements.isEmpty() ? "measurement" : measurements.get(0).getSeriesDir(false);
        ClickLogger last = ApplicationHifiApps.appState.eventLogger;
        // the diagrams' stored images show the earlier selection: the export makes them anew
        if (last == null || !last.measurements.equals(measurements))
            IrPlotHelper.FrPlotFragment.cachedHtml = IrPlotHelper.IrPlotFragment.cachedTitle
                    = IrPlotHelper.T60Fragment.plotImageBase64 = IrPlotHelper.WaterfallFragment.imageBase64
                    = IrPlotHelper.SoundPressureFragment.pendingPlotState = IrPlotHelper.HeatmapFragment.cachedValue = null;
    }

    /** The config tab's checkbox of a diagram (settings key "export" + its key); unset is checked. */
    public static boolean exported(String key) {
        return !"false".equals(ApplicationHifiApps.appState.settings.get("export" + key));
    }

    public static void logClick(Activity activity, View view, String what) {
        String id = "";
        try {
            if (view != null && view.getId() != View.NO_ID)
                id = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            id = "" + view.getId();
        }
        append(activity, activity.getClass().getSimpleName() + " " + id + " " + what);
    }

    public static void logStart(Activity activity, Fragment fragment) {
        append(activity, activity.getClass().getSimpleName() + " start " + fragment.getClass().getSimpleName());
    }

    public static void logResume(View view, Activity activity) {
        logClick(activity, view, "resume");
    }

    private static synchronized void append(Context context, String line) {
        try {
            FileStorage.ensureDirectories(context, LOG_DIR_NAME, TAG);
            Date now = new Date();
            File file = WavWriter.resolveWavFile(context, LOG_DIR_NAME,
                    "clicks" + new SimpleDateFormat("MM-dd", Locale.ENGLISH).format(now) + ".log");
            FileWriter w = new FileWriter(file, true);
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(now) + " " + line + "\n");
            w.close();
        } catch (Exception e) {
            FileStorage.logError(context, TAG, "clicklog", e);
        }
    }

    /**
     * FR and IR are always part of the summary; T60, waterfall, spectrogram and the room map only
     * in ra_meter mode, where the RESULT tab offers them, and while their config tab checkbox is
     * checked. Each diagram in the summary is marked
     * NO_IMAGE in appState.extras, so the export makes its image; the others are cleared.
     */
    public String buildHtml() {
        boolean raMeter = SetupPreferenceActivity.getTestConfig(hostActivity).testMode == TestMode.ra_meter;
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>"
                + "table{border-collapse:collapse;margin:4px 0}td,th{border:1px solid #999;padding:2px 6px;text-align:left}"
                + "</style></head><body>\n");
        b.append("<h2>").append(measurementName).append("</h2>\n");
        b.append("<p>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date())).append("</p>\n");
        b.append("<table><tbody>\n");
        for (Measurement m : measurements)
            b.append("<tr><td>").append(m.getTitle(false)).append("</td><td>").append(m.getSubtitle()).append("</td></tr>\n");
        if (measurements.isEmpty())
            b.append("<tr><td>").append(hostActivity.getString(R.string.please_select_at_least_1_m)).append("</td></tr>\n");
        b.append("</tbody></table>\n");
        DebugLog log = new DebugLog(hostActivity, measurements);
        b.append(new ReportBuilder().buildReport(log));
        b.append("<p>").append(ReportBuilder.buildResponseAdvice(log)).append("</p>\n<p>").append(ReportBuilder.buildChannelEquality(log))
                .append("</p>\n<p>").append(ReportBuilder.buildFloorBounce(log)).append("</p>\n").append(ReportBuilder.buildSpeakerDistance(log));
        section(b, KEY_FR, true, "Frequency Response", "Frequenzgang", IrPlotHelper.FrPlotFragment.buildSummaryHtml());
        section(b, KEY_IR, true, "Impulse Response", "Impulsantwort", IrPlotHelper.IrPlotFragment.buildInfoHtml());
        section(b, KEY_T60, raMeter && exported(KEY_T60), "Reverberation Time T60", "Nachhallzeit T60", IrPlotHelper.T60Fragment.buildDetailsTable());
        section(b, KEY_WF, raMeter && exported(KEY_WF), "Waterfall", "Wasserfall", IrPlotHelper.WaterfallFragment.buildWaterfallHtml());
        section(b, KEY_SP, raMeter && exported(KEY_SP), "Spectrogram", "Spektrogramm", IrPlotHelper.SoundPressureFragment.buildReportHtml());
        section(b, KEY_ROOM, raMeter && exported(KEY_ROOM), "Sound Pressure Map", "Schalldruckkarte", IrPlotHelper.HeatmapFragment.buildTableHtml());
        b.append(SHOP_PLACEHOLDER).append("\n</body></html>\n");
        return b.toString();
    }

    private void section(StringBuilder b, String key, boolean shown, String en, String de, StringBuilder table) {
        ApplicationHifiApps.appState.extras.put(key, shown ? NO_IMAGE : "");
        if (!shown)
            return;
        b.append("<h3>").append(DeviceDiagnostics.chooseStringByLocale(en, de)).append("</h3>\n");
        b.append("<!--$IMG_").append(key).append("_BASE64$-->\n").append(table);
    }
}
