package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calvirio.lt_delay.R;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher screen, started through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void showTab(MainActivity activity, int index) {
        ViewPager2 pager = activity.findViewById(R.id.viewpager2_amain);
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherShowsWelcomeAndAllTabs() {
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof ApplicationHifiApps);
        TabLayout tabs = activity.findViewById(R.id.tabsResp_mainvp);
        assertEquals(2, tabs.getTabCount());
        assertEquals("WELCOME", tabs.getTabAt(0).getText().toString());
        assertEquals("ALL", tabs.getTabAt(1).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonDone_mainwc).isShown());
    }

    @Test
    public void welcomeStartOfDelayModeOpensImgTxtBtnActivity() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgTxtBtnActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void expertButtonsOfDelayModeStartTheirScreens() {
        Map<Integer, Class<?>> expected = new HashMap<>();
        expected.put(R.id.buttonExpertSetup, SetupPreferenceActivity.class);
        expected.put(R.id.buttonExpertGuidedM, GuidedMeasurementActivity.class);
        expected.put(R.id.buttonExpertProgrTG, DelayLTActivity.class);
        MainActivity activity = launch();
        showTab(activity, 1);
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonExpertSetup).getParent();
        int shown = 0;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (!button.isShown() || !button.isClickable()) continue;
            shown++;
            button.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(button.getResources().getResourceEntryName(button.getId()),
                    expected.get(button.getId()).getName(), started.getComponent().getClassName());
        }
        assertEquals(expected.size(), shown);
        activity.findViewById(R.id.buttonExpertGuidedM).performClick();
        Intent guided = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.MODE_PHASE_WITH_INTRO, guided.getStringExtra(MainActivity.KEY_MEASUREMENT_MODE));
    }

    @Test
    public void relaunchReturnsToTheTabOfTheLastStartedScreen() {
        MainActivity activity = launch();
        showTab(activity, 1);
        activity.findViewById(R.id.buttonExpertSetup).performClick();
        activity = launch();
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewpager2_amain)).getCurrentItem());

        showTab(activity, 0);
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        assertEquals(0, ((ViewPager2) launch().findViewById(R.id.viewpager2_amain)).getCurrentItem());
    }

    @Test
    public void recordAudioResultWarnsOnDenialAndQuitsAfterTheSecond() {
        MainActivity activity = launch();
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(1234, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());

        for (int denial = 1; denial <= 2; denial++) {
            activity.onRequestPermissionsResult(1234, audio, new int[]{PackageManager.PERMISSION_DENIED});
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("record audio"));
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(denial == 2, activity.isFinishing());
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }
}
