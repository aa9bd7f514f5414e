package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The settings' parameter screen, opened as the header list opens it. */
@RunWith(RobolectricTestRunner.class)
public class SetupPreferenceActivityTest {

    @Test
    public void parameterScreenChecksRangesAndGettersReturnTheEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SetupPreferenceActivity.ParamsPreferenceFragment.class.getName());
        SetupPreferenceActivity activity = Robolectric.buildActivity(SetupPreferenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment params = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);

        // lt_delay offers the subwoofer limit, not the dB range of ra_meter
        assertNull(params.findPreference("pref_parms_dbrange_used_for_calc"));

        String[][] cases = { // key, below, lowest, highest, above
                {"pref_logsweep_start_hz", "9", "10", "100", "101"},
                {"pref_logsweep_end_hz", "4999", "5000", "44000", "44001"},
                {"pref_subwoofer_end_hz", "24", "25", "200", "201"}};
        for (String[] c : cases) {
            EditTextPreference p = (EditTextPreference) params.findPreference(c[0]);
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[1]));
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[4]));
            assertFalse(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, "x"));
            assertTrue(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[2]));
            assertTrue(c[0], p.getOnPreferenceChangeListener().onPreferenceChange(p, c[3]));
            p.setText(c[3]);
            assertEquals(c[3], p.getSummary().toString());
        }
        assertEquals(100, SetupPreferenceActivity.getLogsweepStartHz(activity));
        assertEquals(44000, SetupPreferenceActivity.getLogsweepEndHz(activity));
        assertEquals(200, SetupPreferenceActivity.getSubwooferEndHz(activity));

        EditTextPreference irDuration = (EditTextPreference) params.findPreference("pref_ir_duration_in_calculation_ms");
        assertEquals(150, SetupPreferenceActivity.getIrDurationMs(activity));
        assertTrue(irDuration.getOnPreferenceChangeListener().onPreferenceChange(irDuration, "300"));
        irDuration.setText("300");
        assertEquals(300, SetupPreferenceActivity.getIrDurationMs(activity));
    }
}
