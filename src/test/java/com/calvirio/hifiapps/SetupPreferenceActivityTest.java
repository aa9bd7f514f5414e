/*
 * Opens each settings screen of SetupPreferenceActivity the way its header list does, by passing
 * the fragment class name in EXTRA_SHOW_FRAGMENT, then takes that fragment. Tests call each
 * preference's change listener directly to see which inputs it accepts, store a value as the
 * preference would, and read it back through the activity's static getters. The click helper taps
 * list entries by title and collects the intent each tap started, which is null where a dialog
 * opened instead. One test installs a shadow AudioManager that reports a 48000 Hz output rate, and
 * the dB-range test switches the shared test config to ra_meter and restores lt_delay in a finally
 * block.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import app.core.WavWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings' screens, each opened as the header list opens it. */
@RunWith(RobolectricTestRunner.class)
public class SetupPreferenceActivityTest {

    /** A device whose audio output runs at 48000 Hz (Robolectric reports no output rate). */
    @Implements(AudioManager.class)
    public static class OutputAt48k extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            // Only the output sample rate key gets an answer; every other property reads as null,
            // as if the device did not report it.
            return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
        }
    }

    private static PreferenceFragment open(Class<? extends PreferenceFragment> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        // setup() takes the activity through its lifecycle, and the idle that follows lets the
        // fragment transaction attach the screen.
        SetupPreferenceActivity activity = Robolectric.buildActivity(SetupPreferenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen named in the extra is the only fragment shown, so index 0 is it.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Clicks each listed entry whose title starts with one of the given texts, as a tap on the list does; returns what each started. */
    private static List<Intent> click(PreferenceFragment screen, String... titles) {
        // android.R.id.list is the ListView in which a PreferenceFragment lays out its entries.
        ListView list = screen.getView().findViewById(android.R.id.list);
        List<Intent> started = new ArrayList<>();
        for (String title : titles) {
            // Every entry is scanned, so a title prefix that matches several entries clicks each
            // of them and adds one intent per match.
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Preference && String.valueOf(((Preference) item).getTitle()).startsWith(title)) {
                    // Passing position and id as i is the call a tap on row i makes; no row view
                    // is needed.
                    list.performItemClick(null, i, i);
                    ShadowLooper.idleMainLooper();
                    // getNextStartedActivity takes the oldest started intent, or null if the tap
                    // started none, which keeps the list aligned with the clicks.
                    started.add(shadowOf(screen.getActivity()).getNextStartedActivity());
                }
            }
        }
        return started;
    }

    @Test
    public void parameterScreenChecksRangesAndGettersReturnTheEntry() {
        PreferenceFragment params = open(SetupPreferenceActivity.ParamsPreferenceFragment.class);
        Activity activity = params.getActivity();

        // lt_delay offers the subwoofer limit, not the dB range of ra_meter
        assertNull(params.findPreference("pref_parms_dbrange_used_for_calc"));

        // Each row is key, a value just below the range, the lowest value, the highest value and a
        // value just above; both bounds are accepted, so the range is inclusive.
        String[][] cases = { // key, below, lowest, highest, above
                {"pref_logsweep_start_hz", "9", "10", "100", "101"},
                {"pref_logsweep_end_hz", "4999", "5000", "44000", "44001"},
                {"pref_subwoofer_end_hz", "24", "25", "200", "201"}};
        for (String[] c : cases) {
            EditTextPreference p = (EditTextPreference) params.findPreference(c[0]);
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[1]));
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[4]));
            // A value that is not a number is rejected rather than throwing.
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, "x"));
            assertTrue(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[2]));
            assertTrue(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[3]));
            p.setText(c[3]);
            // After setText the summary shows the stored value.
            assertEquals(c[3], p.getSummary().toString());
        }
        // The getters return the highest values stored in the loop above, parsed as numbers.
        assertEquals(100, SetupPreferenceActivity.getLogsweepStartHz(activity));
        assertEquals(44000, SetupPreferenceActivity.getLogsweepEndHz(activity));
        assertEquals(200, SetupPreferenceActivity.getSubwooferEndHz(activity));

        EditTextPreference irDuration = (EditTextPreference) params.findPreference("pref_ir_duration_in_calculation_ms");
        // 150 ms is what the getter returns before anything has been stored.
        assertEquals(150, SetupPreferenceActivity.getIrDurationMs(activity));
        assertTrue(irDuration.getOnPreferenceChangeListener().onPreferenceChange(irDuration, "300"));
        irDuration.setText("300");
        assertEquals(300, SetupPreferenceActivity.getIrDurationMs(activity));
    }

    @Test
    @Config(shadows = OutputAt48k.class)
    public void sampleRateListMarksTheNativeRateAndTheChoiceReachesTheGetter() {
        PreferenceFragment params = open(SetupPreferenceActivity.ParamsPreferenceFragment.class);
        ListPreference rates = (ListPreference) params.findPreference("pref_parms_sample_rate");
        // The list's values are exactly ConsoleActivity's supported rates, and the 48000 entry is
        // marked native because the shadow reports 48000.
        assertArrayEquals(ConsoleActivity.getSupportedSampleRates(params.getActivity()), rates.getEntryValues());
        assertTrue(Arrays.asList(rates.getEntries()).contains("48000 (native. probably best.)"));
        // A rate other than the native one is still accepted.
        assertTrue(rates.getOnPreferenceChangeListener().onPreferenceChange(rates, "96000"));
        rates.setValue("96000");
        assertEquals("96000", rates.getSummary().toString());
        assertEquals(96000, SetupPreferenceActivity.getSampleRate(params.getActivity()));
    }

    @Test
    public void dbRangeOfTheRoomMeterIsCheckedAndReachesTheGetterAtOnce() {
        // The config is shared static state, so it is set back in finally; otherwise a failure
        // here would leave later tests in ra_meter.
        SetupPreferenceActivity.TestConfig config = SetupPreferenceActivity.getTestConfig(null);
        config.testMode = TestMode.ra_meter;
        try {
            PreferenceFragment params = open(SetupPreferenceActivity.ParamsPreferenceFragment.class);
            EditTextPreference range = (EditTextPreference) params.findPreference("pref_parms_dbrange_used_for_calc");
            // 60 is the default; then 91 is rejected and 40 accepted.
            assertEquals(60, SetupPreferenceActivity.getDbRangeForCalc(params.getActivity()));
            assertFalse(range.getOnPreferenceChangeListener().onPreferenceChange(range, "91"));
            assertTrue(range.getOnPreferenceChangeListener().onPreferenceChange(range, "40"));
            range.setText("40");
            assertEquals(40, SetupPreferenceActivity.getDbRangeForCalc(params.getActivity()));
        } finally {
            config.testMode = TestMode.lt_delay;
        }
    }

    @Test
    public void microphoneScreenNamesMicrophonesAndStartsTheCalibrationOf1To3AndTheDeviceCorrection() throws Exception {
        PreferenceFragment mics = open(SetupPreferenceActivity.MicrophonePreferenceFragment.class);
        EditTextPreference mic2 = (EditTextPreference) mics.findPreference("mic2_name");
        assertTrue(mic2.getOnPreferenceChangeListener().onPreferenceChange(mic2, "Umik"));
        mic2.setText("Umik");
        File calibration = WavWriter.resolveWavFile(mics.getActivity(), "microphones", "mic2.txt");
        // mkdirs returns false when the folder already exists, so this relies on each test having
        // a fresh data folder.
        assertTrue(calibration.getParentFile().mkdirs() && calibration.createNewFile());
        assertEquals("Umik", mic2.getSummary().toString());
        // The map is keyed by the name the user gave, and its value is the calibration file of
        // that microphone number.
        assertEquals("mic2.txt", SetupPreferenceActivity.getMicrophoneMap(mics.getActivity()).get("Umik"));

        // Calibration entries 1 to 3 and Device Correction each match one title, giving four
        // intents in this order.
        List<Intent> started = click(mics, "Calibration Microphone 1", "Calibration Microphone 2", "Calibration Microphone 3",
                "Device Correction");
        assertEquals(4, started.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(MicrophoneCalibration.class.getName(), started.get(i).getComponent().getClassName());
            // The microphone number extra runs "1" to "4" in click order, so Device Correction is
            // started as number 4.
            assertEquals("" + (i + 1), started.get(i).getStringExtra(MicrophoneCalibration.extraMicNr));
        }
    }

    @Test
    public void aboutScreenShowsTheLicenceAndPrivacyPagesAndMailsTheAuthor() {
        PreferenceFragment about = open(SetupPreferenceActivity.AboutPreferenceFragment.class);
        assertEquals("Version 1.52", about.findPreference("pref_about_1").getTitle());
        String[][] pages = {{"Licences", "Apache License 2.0"}, {"Privacy", "microphone"}};
        for (String[] page : pages) {
            // These entries open a dialog rather than an activity, so the started intent is null.
            assertNull(click(about, page[0]).get(0));
            Dialog dialog = ShadowDialog.getLatestDialog();
            String text = ((TextView) dialog.findViewById(R.id.textViewDlgHUT)).getText().toString();
            // Besides the title and a keyword, the shown text must contain no "<", so the page's
            // markup must not appear as raw text.
            assertTrue(text, dialog.isShowing() && text.startsWith(page[0]) && text.contains(page[1]) && !text.contains("<"));
            dialog.dismiss();
        }
        // The mail entry starts an ACTION_SEND intent whose recipient array holds the single
        // address checked below.
        Intent mail = click(about, "Mail author").get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@soundlab.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
