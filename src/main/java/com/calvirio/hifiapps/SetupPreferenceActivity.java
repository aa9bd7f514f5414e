/*
 * Hosts the app's settings screens and a set of static getters that other code calls to read
 * measurement parameters from the default shared preferences. Most getters read their key once,
 * check the value against a range, fall back to a default when it is out of range or cannot be
 * parsed, and cache the result in a static field where 0 means "not loaded". The change listeners
 * on the settings screens clear these caches, so the next getter call rereads the stored value.
 * The activity loads its headers from a resource and hosts three fragments (parameters,
 * microphones, about), each allowed by isValidFragment. A lazily built TestConfig supplies the
 * active test mode, which decides which preferences are shown, which features are available and
 * which product keys exist.
 */
package com.calvirio.hifiapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.calvirio.lt_delay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;
import app.dialogs.DialogHelper;
import androidx.appcompat.app.ActionBar;
import app.ui.DelegateActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;

/**
 * Preference activity whose headers open the three fragment screens below. Its static members also
 * serve as the settings store for the rest of the app.
 */
public class SetupPreferenceActivity extends DelegateActivity {

    /**
     * File name under the "microphones" folder used for the fourth microphone entry, "Device
     * Correction". The first three entries use mic1.txt to mic3.txt instead.
     */
    public static String deviceCorrectionFileName = "devicecorrection.txt";
    /**
     * Masks the size bits of screenLayout and compares them with XLARGE, so only extra-large
     * screens count. The result decides multi-pane mode in onIsMultiPane.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    public static boolean useExternalStorageDefault = true;
    /**
     * Shared check behind setRangeValidator. Returning true lets Android store the new value, and
     * returning false keeps the old one. Text that does not parse falls back to min - 111, which
     * is always below min and is therefore rejected; for example, with min 10, "abc" becomes -101.
     */
    private static boolean validateInRange(int min, int max, final Activity context, Preference preference, Object newValue) {

        // The caches are cleared before the check, so even a rejected entry makes the next getter
        // reread the stored preference. cachedIrDurationMs is left as it is.
        cachedSubwooferEndHz = 0;
        cachedDbRange = 0;

        cachedLogsweepEndHz = 0;

        cachedLogsweepStartHz = 0;

        cachedSampleRate = 0;

        cachedLogsweepDuration = 0;

        int intValue = DeviceDiagnostics.parseIntOrDefault(newValue.toString(), min - 111);
        // Both bounds are inclusive, as in the getters.
        if (intValue<min || intValue>max) {
            // The toast is the only feedback on rejection, because the preference keeps its
            // previous value and summary.
            DialogHelper.showLongToast(
                    "Value must be between " + min + " and " + max + ".",
                    context);
            return false;
        }
        // The summary shows the parsed number rather than the raw text, so "050" is displayed as
        // 50.
        preference.setSummary("" + intValue);
        return true;
    }

    private void enableHomeButton() {
        // getActionBarCompat can return null, for example with a theme that has no action bar, so
        // the Up button is enabled only when one exists.
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    // ------------------- Feature availability
    public static boolean isFeatureAvailable(Context context, int threshold) {

        // Maps a feature code to a yes/no answer. Code 100 is true only in the all_test or
        // sp_setup modes, and code 200 additionally needs an API level below
        // minApiForScopedStorage. Any other code returns false. With the lt_delay config built by
        // getTestConfig, both codes give false.
        TestMode tm = getTestConfig(context).testMode;
        boolean flag = TestMode.all_test==tm || TestMode.sp_setup==tm;

        if (threshold==100) {
            return flag;
        } else if (threshold==200) {
            // Storage permission
            flag = flag && (Build.VERSION.SDK_INT < minApiForScopedStorage);
            return flag;
        }
        return false;
    }
    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindSummaryListener(Preference preference, Activity context) {
        // One listener instance is shared by every preference on every screen, and it is created
        // on first use. Its constructor does not keep the activity passed to it.
        if (changeListener==null) {
            changeListener = new SummaryChangeListener(context);
        }

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(changeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        changeListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Replaces any listener already set on the preference, so it must not be combined with
     * bindSummaryListener on the same key. The summary changes only after the first accepted edit.
     */
    private static void setRangeValidator(final Activity context, Preference preference, int min, int max) {
        preference.setOnPreferenceChangeListener((preference1, newValue) -> validateInRange(min, max, context, preference1, newValue));
    }

    /**
     * externalStorageMode is 0 while unknown, 1 for external storage and -1 for internal storage.
     * The two caches use 0 for "not loaded".
     */
    private static int cachedSampleRate, cachedDbRange, externalStorageMode;
    /**
     * Allowed range is 30 to 90, both inclusive, with 60 as the default. For example, a stored
     * "95" or unparsable text yields 60, and that 60 is cached so later calls skip the preference
     * read.
     */
    public static int getDbRangeForCalc(Activity context) {
        // A value of 0 means not loaded yet. validateInRange clears this cache.
        if (cachedDbRange==0) {
            int dbr;
            {
                String dbrange = "60";
                final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                dbrange = sharedPreferences.getString(
                        "pref_parms_dbrange_used_for_calc"
                        , dbrange);
                dbr = DeviceDiagnostics.parseIntOrDefault(dbrange, 60);
            }
            if ((dbr<30) || (dbr>90)) {
                cachedDbRange = 60;
                return 60;
            }
            cachedDbRange = dbr;
        }
        return cachedDbRange;
    }
    public static boolean isLoggingEnabled = true;
    // API level from which the app-specific external directories are used.
    public static int minApiForScopedStorage = 29;
    /**
     * Like the other caches, these hold 0 until their getter first runs. cachedIrDurationMs is
     * cleared only by SummaryChangeListener, not by validateInRange.
     */
    private static int cachedLogsweepDuration;
    private static int cachedLogsweepStartHz;
    private static int cachedLogsweepEndHz;
    private static int cachedSubwooferEndHz;
    private static int cachedIrDurationMs;
    /**
     * Decides where data files go. The decision combines feature code 100, the cached storage
     * mode, the API level, the runtime permission and the media state. When the feature is
     * unavailable, the mode is forced to internal storage on every call, whatever the stored
     * switch says.
     */
    public static File getStorageDir(Context context) {
        boolean isGranted = isFeatureAvailable(context, 100);

        if (!isGranted) externalStorageMode = -1;
        else if (externalStorageMode==0) {
            // The stored switch defaults to true and is read only while the mode is still unknown.
            // After that, SummaryChangeListener or the fallback below keeps the mode up to date.
            externalStorageMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_use_external_storage", true) ? 1 : -1;
        }

        if (externalStorageMode==-1) return context.getFilesDir();

        if (externalStorageMode==1) {
            // From API 29, the first entry of getExternalFilesDirs is used. An empty array falls
            // back to internal storage.
            if (Build.VERSION.SDK_INT >= minApiForScopedStorage) {
                // Use the app-specific external directory.
                File externalFilesDirs[] = context.getExternalFilesDirs("");

                if (externalFilesDirs !=null & externalFilesDirs.length>=1) {
                    return externalFilesDirs[0];
                }

                return context.getFilesDir();
            } else {
                // Below API 29, the shared external root is used only when WRITE_EXTERNAL_STORAGE
                // is granted and the media state is MEDIA_MOUNTED.
                String externalStorageState = Environment.getExternalStorageState();
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                    return Environment.getExternalStorageDirectory();
                } else {
                    // External storage not usable: fall back to internal storage and
                    // switch the preference off.
                    externalStorageMode = -1;
                    // apply writes the false value in the background. Because the cached mode is
                    // already -1, later calls in this process return the internal directory
                    // without waiting for the write.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.putBoolean("pref_use_external_storage", false);
                    edit.apply();
                    return context.getFilesDir();
                }
            }
        } else return context.getFilesDir();
    }

    public static int speedOfSound = 343;
    private static Preference.OnPreferenceChangeListener changeListener;
    public static RegressionMode regressionMode = RegressionMode.LINEAR_REGRESSION_100_MS;
    /**
     * Shared by all callers and built lazily by getTestConfig.
     */
    private static TestConfig testConfig;

    public enum RegressionMode {
        LINEAR_REGRESSION_100_MS
    }

    /**
     * Parameters screen. Which items it keeps depends on the test mode, and each numeric item gets
     * either a summary listener or a range validator.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ParamsPreferenceFragment extends PreferenceFragment {

        /**
         * Up starts a fresh SetupPreferenceActivity, which shows the header list, instead of going
         * back through the back stack.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SetupPreferenceActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The mode is read before the XML is inflated because it decides which items are
            // removed from the "miscellaneous" category below.
            TestMode tm = getTestConfig(getActivity()).testMode;
            addPreferencesFromResource(R.xml.pref_sub_parms);
            setHasOptionsMenu(true);

            // Nominal samplerates
            try {
                // Only the visible labels change. The entry values stay the plain numbers, so the
                // stored value still parses in getSampleRate. For example, supported rates
                // {"44100","48000"} with native output 48000 give the labels "44100" and "48000
                // (native. probably best.)". If any step throws, the lists from the XML are kept.
                String[] supportedSampleRates = ConsoleActivity.getSupportedSampleRates(getActivity());
                int outputSampleRate = ConsoleActivity.getOutputSampleRate(getActivity());
                String[] entries = new String[supportedSampleRates.length];
                for (int ii = 0; ii<supportedSampleRates.length; ii++) {
                    String tmp = supportedSampleRates[ii];
                    int parseInt = Integer.parseInt(tmp);
                    if (parseInt==outputSampleRate) {
                        tmp += " (native. probably best.)";
                    }
                    entries[ii] = tmp;
                }
                ListPreference verlauf = ( ListPreference) findPreference("pref_parms_sample_rate");
                verlauf.setEntries(entries);
                verlauf.setEntryValues(supportedSampleRates);
            } catch (Exception ex) {
                ;
            }
            // Subwoofer end hz
            try {
                // The subwoofer item stays only in lt_delay mode, and its 25 to 200 bounds match
                // getSubwooferEndHz. In every other mode it is removed from the category.
                if (tm == TestMode.lt_delay) {
                    Preference preference2 = findPreference("pref_subwoofer_end_hz");
                    setRangeValidator(getActivity(), preference2, 25, 200);
                } else {
                    Preference preference2 = findPreference("pref_subwoofer_end_hz");
                    ((PreferenceCategory) findPreference(
                        "miscellaneous")).removePreference(preference2);
                }
            } catch (Exception ex) {}

            // Db Range used for calc
            try {
                // The dB range item stays only in ra_meter mode, with the same 30 to 90 bounds
                // that getDbRangeForCalc enforces.
                if (TestMode.ra_meter==tm) {
                    Preference preference2 = findPreference(
                        "pref_parms_dbrange_used_for_calc");
                    setRangeValidator(getActivity(), preference2, 30, 90);
                } else {
                    Preference preference2 = findPreference(
                        "pref_parms_dbrange_used_for_calc");
                    ((PreferenceCategory) findPreference("miscellaneous")).removePreference(preference2);
                }
            } catch (Exception ex) {
            }
            // Setup listeners for all parameter choices.
            Preference preference = findPreference("pref_parms_sample_rate");
            // These three keys get the summary listener, which also fires at once to fill in the
            // current value. The two sweep limits below get range validators instead, so their
            // summaries appear only after an edit.
            bindSummaryListener(preference, getActivity());
            bindSummaryListener(findPreference("pref_logsweep_duration"), getActivity());
            bindSummaryListener(findPreference("pref_ir_duration_in_calculation_ms"), getActivity());
            // These bounds equal the ranges in getLogsweepStartHz and getLogsweepEndHz, so an
            // accepted value is never replaced by the getter's default.
            setRangeValidator(getActivity(), findPreference("pref_logsweep_start_hz"), 10, 100);
            setRangeValidator(getActivity(), findPreference("pref_logsweep_end_hz"), 5000, 44000);
            // Without feature code 100, getStorageDir ignores the storage switch, so the switch is
            // hidden to match.
            if (!isFeatureAvailable(getActivity(), 100)) {
                Preference preference2 = findPreference("pref_use_external_storage");
                ((PreferenceCategory) findPreference("miscellaneous")).removePreference(preference2);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // getResources().getColor with one argument is the older, theme-less form of the color
            // lookup.
            v.setBackgroundColor( getResources().getColor(android.R.color.white) );
            return v;
        }

    }

    /**
     * Microphone screen. It adds one extra entry for each calibration slot, and each entry opens
     * MicrophoneCalibration for that slot.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MicrophonePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sub_micro);
            setHasOptionsMenu(true);

            // Setup listeners for all parameter choices.
            bindSummaryListener(findPreference("mic1_name"), getActivity());
            // The three name fields feed getMicrophoneMap, which pairs each non-empty name with
            // its calibration file.
            bindSummaryListener(findPreference("mic2_name"), getActivity());
            bindSummaryListener(findPreference("mic3_name"), getActivity());

            // ---------- Microphones.
            PreferenceScreen prefs = getPreferenceScreen();
            try {
                String tag = MicrophoneCalibration.extraMicNr;
                // Slots 1 to 3 are calibration microphones and slot 4 is device correction. The
                // slot number is passed as a string extra, "1" to "4", under
                // MicrophoneCalibration.extraMicNr.
                for (int imic = 1; imic<=4; imic++) {

                    PreferenceScreen top = getPreferenceManager().createPreferenceScreen(getActivity());
                    // create an Intent
                    Intent intent = new Intent(getActivity(), MicrophoneCalibration.class);
                    intent.putExtra(tag, ("" + imic));
                    top.setIntent(intent);
                    String title = (4==imic) ? "Device Correction" : ("Calibration Microphone " + imic);
                    top.setTitle(title);
                    String xMic = (imic<4)?("mic" + imic + ".txt"):(deviceCorrectionFileName);
                    File file = WavWriter.resolveWavFile( this.getActivity(), "microphones", xMic);
                    prefs.addPreference(top);
                }
            } catch (Exception ex) {
                // Any failure while building the entries is logged and stops further entries.
                // Entries added before the failure stay on the screen.
                FileStorage.logError(getActivity(), "SetupPreferenceAct.", "54846 ", ex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            v.setBackgroundColor( getResources().getColor(android.R.color.white) );
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SetupPreferenceActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment {


        /**
         * Shows the bundled licence HTML in a dialog. Returning true marks the click as handled.
         */
        private boolean openLicenses(Activity context, Preference preference) {
            String html = FileStorage.readRawResource(R.raw.htmllicences, context);
            DialogHelper.showHtmlDialog(getActivity(), html);
            return true;
        }

        /**
         * Same flow as openLicenses, but with the privacy HTML resource.
         */
        private boolean openPrivacy(Activity context, Preference preference) {
            String html = FileStorage.readRawResource(R.raw.htmlprivacy, context);
            DialogHelper.showHtmlDialog(getActivity(), html);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_sub_about);
            PreferenceCategory preferenceCategory = (PreferenceCategory)
                findPreference("prefCAbout");
            // The category title comes from the app name resource, replacing the title set in the
            // XML.
            preferenceCategory.setTitle(getString(R.string.app_name));

            Preference p = findPreference("pref_about_1");
            p.setTitle("Version 1.52");

            final Activity activity = getActivity();

            setHasOptionsMenu(true);

            PreferenceScreen prefs2 = getPreferenceScreen();
            try {

                {
                    // The lambdas capture the activity from onCreate, so the dialogs use the
                    // activity the fragment was attached to at creation time.
                    findPreference("KeyLicenses").setOnPreferenceClickListener(
                        preference -> openLicenses(activity, preference));
                    findPreference("KeyDataProtection").setOnPreferenceClickListener(
                        preference -> openPrivacy(activity, preference)
                    );
                }
                try {
                    String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                    String hash = Math.abs(android_id.hashCode()) + "";
                } catch (Exception ex) {
                    FileStorage.logError(getActivity(), "SetupPreferenceAct.", "24624 ", ex);
                }
                TestMode sp_setup = TestMode.sp_setup;

                // If building the config throws, the error is logged without a context and the
                // sp_setup default set above stays in place.
                try {
                    sp_setup = getTestConfig(getActivity()).testMode;
                } catch (Exception e) {
                    FileStorage.logError(null, "SetupPreferenceAct.", "43654 ", e);
                }

                if (sp_setup != TestMode.sp_setup) {
                    TestMode lt_delay = TestMode.lt_delay;
                }

                // These build fields are joined into the body text of the mail below, in the form
                // "brand model (product, device), Android release codename".
                final String model = Build.MODEL;


                final String brand = Build.BRAND;

                final String device = Build.PRODUCT;

                final String mdeviceype = Build.DEVICE;

                final String name = Build.VERSION.CODENAME;
                
                final String version_string = Build.VERSION.RELEASE;

                // The title is chosen between an English and a German string according to the
                // device locale.
                String title = DeviceDiagnostics.chooseStringByLocale("Mail author", "Mail an Autor");
                title = title + " (info@soundlab.example)";
                {

                    PreferenceScreen top = getPreferenceManager().createPreferenceScreen(getActivity());

                    // An ACTION_SEND intent attached to a preference screen is started when the
                    // entry is tapped. The preset recipient and body let the user send device
                    // details.
                    android.content.Intent intent2 = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    intent2.setType("plain/text");
                    intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@soundlab.example"});
                    intent2.putExtra(Intent.EXTRA_TEXT, brand + " " + model + " (" + device + ", " + mdeviceype + "), Android " + version_string + " " + name);
                    top.setIntent(intent2);
                    top.setTitle(title);
                    prefs2.addPreference(top);
                }
            } catch (Exception ex) {
                // Any failure in this block is logged once here. Entries added before the failure
                // stay on the screen.
                FileStorage.logError(getActivity(), "SetupPreferenceAct.", "14841 ", ex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            v.setBackgroundColor(getResources().getColor(android.R.color.white));
            return v;
        }
    }

    /**
     * Returns the stored warnOverrun switch, which is false when the key has never been set.
     */
    public static boolean isOverrunWarningEnabled(Activity appCont) {
        boolean warnOverrun = false;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appCont);
        if (defaultSharedPreferences.getBoolean("warnOverrun", warnOverrun)) {
            return true;
        }
        return false;
    }
    /**
     * Default is 500 ms in ra_meter mode and 150 ms otherwise. An empty stored value is replaced
     * by the default and written with commit, so the key is filled before the screen reads it.
     * Values outside 100 to 5000 return the default without storing it; for example, "50" yields
     * 150 in lt_delay mode.
     */
    public static int getIrDurationMs(Context context) {
        int defaultDuration = TestMode.ra_meter==getTestConfig(context).testMode?500:150;
        if (cachedIrDurationMs==0) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultDurationString = "";
            defaultDurationString = defaultSharedPreferences.getString("pref_ir_duration_in_calculation_ms", defaultDurationString);
            if ("".equals(defaultDurationString)) {
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putString("pref_ir_duration_in_calculation_ms", defaultDuration + "");
                edit.commit();
                defaultDurationString = "" + defaultDuration;
            }
            int parseIntOrDefault = DeviceDiagnostics.parseIntOrDefault(defaultDurationString, defaultDuration);
            if ((parseIntOrDefault<100) || (parseIntOrDefault>5000)) {
                cachedIrDurationMs = defaultDuration;
                return defaultDuration;
            }
            cachedIrDurationMs = parseIntOrDefault;
        }
        return cachedIrDurationMs;
    }
    /**
     * Allowed range is 1 to 10, with 2 as the default. A missing key reads as "0", which parses to
     * 0, falls out of range and yields 2. The result is cached until a listener clears it.
     */
    public static int getLogsweepDuration(Context context) {
        int logsweepDuration = 0;
        if (cachedLogsweepDuration==0) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultDuration = "0";
            defaultDuration = defaultSharedPreferences.getString("pref_logsweep_duration", defaultDuration);
            final int defLogsweepDur = 2;
            logsweepDuration = DeviceDiagnostics.parseIntOrDefault(defaultDuration, 0);
            if ((logsweepDuration < 1) || (logsweepDuration > 10)) {
                cachedLogsweepDuration = (defLogsweepDur);
                return defLogsweepDur;
            }
            cachedLogsweepDuration = logsweepDuration;
        }
        return cachedLogsweepDuration;
    }
    /**
     * Allowed range is 5000 to 44000, with 20000 as the default. For example, a stored "48000" is
     * out of range and yields 20000.
     */
    public static int getLogsweepEndHz(Context context) {
        int logsweepDuration = 0;
        if (cachedLogsweepEndHz==0) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultRate = "0";
            defaultRate = defaultSharedPreferences.getString("pref_logsweep_end_hz", defaultRate);
            logsweepDuration = DeviceDiagnostics.parseIntOrDefault(defaultRate, 0);
            if ((logsweepDuration<5000) || (logsweepDuration>44000)) {
                cachedLogsweepEndHz = (20000);
                return 20000;
            }
            cachedLogsweepEndHz = logsweepDuration;
        }
        return cachedLogsweepEndHz;
    }
    /**
     * Allowed range is 10 to 100, with 20 as the default. A missing key reads as "0" and so yields
     * 20.
     */
    public static int getLogsweepStartHz(Context context) {
        int logsweepDuration = 0;
        if (cachedLogsweepStartHz==0) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultRate = "0";
            defaultRate = defaultSharedPreferences.getString("pref_logsweep_start_hz", defaultRate);
            logsweepDuration = DeviceDiagnostics.parseIntOrDefault(defaultRate, 0);
            if ((logsweepDuration<10) || (logsweepDuration>100)) {
                cachedLogsweepStartHz = (20);
                return 20;
            }
            cachedLogsweepStartHz = logsweepDuration;
        }
        return cachedLogsweepStartHz;
    }
    /**
     * Builds an ordered map. First come entries keyed by each non-empty microphone name, with the
     * value "micN.txt" when that calibration file exists and "" otherwise. Then come four fixed
     * selection keys. Two microphones with the same name share one key, and the later slot's file
     * value wins while the first position is kept. A name equal to one of the selection keys is
     * overwritten by that key's value.
     */
    public static LinkedHashMap<String, String> getMicrophoneMap(Context context) {
        final String[] arr = {"mic1_name", "mic2_name", "mic3_name"};
        final LinkedHashMap<String, String> retval = new LinkedHashMap<>();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int ii = 1; ii<=3; ii++) {
            String mic = prefs.getString(arr[ii - 1], "");
            if ((mic!=null) && (mic.length()>0)) {
                File file = WavWriter.resolveWavFile(context, "microphones", "mic" + ii + ".txt");
                retval.put(mic, (file.exists()) ? ("mic" + ii + ".txt") : "");
            }
        }
        retval.put("mic_selected_mono", prefs.getString("mic_selected_mono", ""));
        retval.put("mic_selected_L", prefs.getString("mic_selected_L", ""));
        retval.put("mic_selected_R", prefs.getString("mic_selected_R", ""));
        retval.put("mic_selected_isStereo", prefs.getString("mic_selected_isStereo", "0"));
        return retval;
    }
    /**
     * The stored value "0", which is also the value used when the key is missing, means "use the
     * device's native output rate". A native rate below 8000 shows a warning and is replaced by
     * 48000. Any other stored value is parsed with 48000 as the fallback and is not range-checked.
     * The chosen rate is cached but never written back.
     */
    public static int getSampleRate(Context context) {
        if (cachedSampleRate==0) {
            String defaultRate = "0";

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            defaultRate = prefs.getString("pref_parms_sample_rate", defaultRate);


            if ("0".equals(defaultRate)) {
                int defaultSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                cachedSampleRate = defaultSampleRate;// min value => 8000 hz see getNativeOutputSampleRate
                if (cachedSampleRate<8000) {
                    DialogHelper.showAlert(context, "Warning 49456",
                            "Samplerate set to 48000. Android device getNativeOutputSampleRate returned unplausible value: " + cachedSampleRate);
                    cachedSampleRate = 48000;
                }
            } else {
                int dflt = 48000;
                cachedSampleRate = DeviceDiagnostics.parseIntOrDefault(defaultRate, dflt);
            }
        }
        return cachedSampleRate;
    }

    /**
     * Allowed range is 25 to 200, with 70 used both for a missing key and for out-of-range values.
     * For example, a stored "300" yields 70.
     */
    public static int getSubwooferEndHz(Context context) {
        if (cachedSubwooferEndHz==0) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultMin = "70";
            defaultMin = defaultSharedPreferences.getString("pref_subwoofer_end_hz", defaultMin);
            final int dflt = 70;
            int retval = DeviceDiagnostics.parseIntOrDefault(defaultMin, dflt);
            if ((retval<25) || (retval>200)) {
                cachedSubwooferEndHz = dflt;
                return dflt;
            }
            cachedSubwooferEndHz = retval;
        }
        return cachedSubwooferEndHz;
    }

    /**
     * PreferenceActivity calls this before it instantiates a fragment named in a header. Only
     * these four class names are accepted, and any other name is refused.
     */
    @Override
    protected boolean isValidFragment(String aName) {
        return PreferenceFragment.class.getName().equals(aName)
                || ParamsPreferenceFragment.class.getName().equals(aName)
                || AboutPreferenceFragment.class.getName().equals(aName)
                || MicrophonePreferenceFragment.class.getName().equals(aName)
                ;
    }

    /**
     * Created once, and the context is not used. The strings are looked up with valueOf, so each
     * must exactly match a constant name in BuildType, ConfigVariant or TestMode, or construction
     * throws IllegalArgumentException.
     */
    public static TestConfig getTestConfig(Context libContext) {
        if (testConfig==null) {
            testConfig =  new TestConfig("release", "none", "lt_delay");
        }
         return testConfig;
    }

    /**
     * Headers come from the pref_headers XML. Each header names one of the fragments that
     * isValidFragment allows.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeButton();
    }

    /**
     * Headers and content are shown side by side only on extra-large screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    /**
     * At the header level, Up leaves the settings and starts MainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the UI action for diagnostics, then calls getIrDurationMs so that an empty IR
     * duration key gets its mode-dependent default written.
     */
    @Override
    public void onResume() {
        super.onResume();
        FileStorage.setCrashlyticsSetting(this, true, "SetupPreferenceAct.", FileStorage.DiagnosticKey.last_UI_action, "onResume");
        getIrDurationMs(this);
    }


    /**
     * A preference value change listener that updates the preference's summary to reflect its new
     * value.
     */
    static class SummaryChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * The activity argument is accepted but not stored.
         */
        SummaryChangeListener(Activity context) {
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Every change clears the caches read by the getters, except cachedDbRange, which
            // validateInRange clears. This happens even when the changed key is unrelated.
            String stringValue = value.toString();

            cachedSubwooferEndHz = 0;

            cachedLogsweepEndHz = 0;

            cachedLogsweepStartHz = 0;

            cachedSampleRate = 0;
            cachedIrDurationMs = 0;
            cachedLogsweepDuration = 0;
            // For list preferences, the summary shows the entry label for the value. For example,
            // "48000" shows "48000 (native. probably best.)". A value that is not in the list
            // clears the summary.
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof SwitchPreference) {
                // Only the external storage switch is handled. Its new state goes straight into
                // externalStorageMode, so getStorageDir uses it without rereading the preference.
                // The cast requires a Boolean value.
                if (preference.getKey().equals("pref_use_external_storage")) {
                    boolean booleanValue = (boolean) value;
                    preference.setSummary("Data are saved in " + (booleanValue ? "external storage (e.g. SD Card)" : " internal storage."));
                    externalStorageMode = booleanValue ? 1 : -1;
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Always accepting lets Android store every value that reaches this listener.
            return true;
        }
    }
    /**
     * Holds the build type and test mode chosen in getTestConfig. Its methods derive the feature
     * flags and product keys from them.
     */
    public static class TestConfig {
        public BuildType buildType;
        public TestMode testMode;

        TestConfig(String _buildType, String _config, String _testMode) {
            this.buildType = BuildType.valueOf(_buildType);
            // The looked-up constant is discarded. The call only makes an unknown variant name
            // throw.
            ConfigVariant.valueOf(_config);
            this.testMode = TestMode.valueOf(_testMode);
        }

        /**
         * Ads (MeasurementListManager.initAds) are off: no config variant, setting or purchase of the app turns them on.
         */
        public boolean isAdsEnabled() {
            return false;
        }

        /**
         * Subtracts the current time from a fixed calendar day that keeps the current time of day,
         * then divides by the milliseconds in a day (86,400,000). Integer division drops any part
         * day, and the result turns negative once that day has passed.
         */
        public static long daysUntilDeadline() {
            Calendar today = Calendar.getInstance();
            Calendar deadline = Calendar.getInstance();

            deadline.set(2021, Calendar.DECEMBER, 31);

            long diff = deadline.getTime().getTime() - today.getTime().getTime();

            return diff / (1000 * 60 * 60 * 24);
        }
        /**
         * Keys for full (professional) version.
         */
        public ArrayList<String> getAvailableTests() {
            // Collects the product keys for the current mode: five for ra_meter, three for
            // sp_setup, and all eight for all_test. A debug build also gets four android.test ids
            // and the keys sp_setup.test.1 to sp_setup.test.5.
            String test = "test.";
            String sp_setup = "sp_setup" + ".";
            String ra_meter = "ra_meter" + ".";

            ArrayList<String> file_archive_list = new ArrayList<>();
            // Keys are the mode name plus "." plus a suffix, e.g. "ra_meter.sp_wf". Modes other
            // than ra_meter, sp_setup and all_test have no products.
            switch (testMode) {
                case ra_meter:
                    file_archive_list.add(ra_meter + "multiple_m");
                    file_archive_list.add(ra_meter + "sp_wf");
                    file_archive_list.add(ra_meter + "export");
                    file_archive_list.add(ra_meter + "eq_t60");
                    file_archive_list.add(ra_meter + "all");
                    break;
                case sp_setup:
                    file_archive_list.add(sp_setup + "bass");
                    file_archive_list.add(sp_setup + "eq_lev_prec");
                    file_archive_list.add(sp_setup + "all");
                    break;
                case all_test:
                    file_archive_list.add(sp_setup + "bass");
                    file_archive_list.add(sp_setup + "eq_lev_prec");
                    file_archive_list.add(sp_setup + "all");
                    file_archive_list.add(ra_meter + "multiple_m");
                    file_archive_list.add(ra_meter + "sp_wf");
                    file_archive_list.add(ra_meter + "export");
                    file_archive_list.add(ra_meter + "eq_t60");
                    file_archive_list.add(ra_meter + "all");

                    break;
                default:
                    break;
            }
            // These extra keys are added only in debug builds, on top of any mode keys.
            if (buildType == BuildType.debug) {
                file_archive_list.add("android.test.purchased");
                file_archive_list.add("android.test.canceled");
                file_archive_list.add("android.test.refunded");
                file_archive_list.add("android.test.item_unavailable");
                file_archive_list.add("sp_setup" + "." + test + "1");
                file_archive_list.add("sp_setup" + "." + test + "2");
                file_archive_list.add("sp_setup" + "." + test + "3");
                file_archive_list.add("sp_setup" + "." + test + "4");
                file_archive_list.add("sp_setup" + "." + test + "5");
            }
            return file_archive_list;
        }

        /**
         * Returns the "all" key for the mode: "sp_setup.all" for sp_setup, and "ra_meter.all" for
         * both ra_meter and all_test. Any other mode, including the default lt_delay, returns
         * null.
         */
        public String getSummaryKey() {
            ArrayList<String> subkeys = new ArrayList<String>();
            String sp_setup = "sp_setup";
            String ra_meter = "ra_meter";

            {
                switch (testMode) {
                    case sp_setup:
                        sp_setup = sp_setup + "." + "all";
                        return sp_setup;
                    case ra_meter:
                        ra_meter = ra_meter + "." + "all";
                        return ra_meter;
                    case all_test:
                        ra_meter = ra_meter + "." + "all";
                        return ra_meter;
                    }
            }

            return null;
        }

        /**
         * Returns false unconditionally, whatever the mode or build type.
         */
        public boolean isPremium() {
            return false;
        }

        /**
         * True only for lt_delay and ra_meter.
         */
        public boolean isDelayMode() {
            return EnumSet.of(TestMode.lt_delay, TestMode.ra_meter).contains(testMode);
        }

        /**
         * Constant names double as the strings passed to getTestConfig, so renaming one breaks the
         * valueOf lookup there.
         */
        public enum TestMode {
            sp_setup,
            sw_setup,
            sw_listeningtest,
            bar_setup,
            car_setup,
            all_test,
            sp_eval,
            sw_eval,
            sp_funtionallity,
            sp_nearfield,
            realtime_roomresonance,
            ra_meter,
            rr_finder,
            realtime_bestplace,
            realtime_spectrum_analyzer,
            neighbor_peace_maker,
            realtime_mode_o_scope,
            thd_finder,
            fir_player,
            stereo_panorama_test,
            stereo_hrtf_test,
            lt_trainer,
            lt_delay,
            courious_mind_test,
            absolute_hearing_ability,
            fg_o_scope,
            ch_tester,
            tone_generator,
            logsweep_data
        }

        public enum ConfigVariant {
            none
        }

        public enum BuildType {
            debug, release
        }
    }
}
