package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvirio.lt_delay.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launcher screen, started through the manifest's ApplicationHifiApps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsWelcomeAndAllTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getApplication() instanceof ApplicationHifiApps);
        TabLayout tabs = activity.findViewById(R.id.tabsResp_mainvp);
        assertEquals(2, tabs.getTabCount());
        assertEquals("WELCOME", tabs.getTabAt(0).getText().toString());
        assertEquals("ALL", tabs.getTabAt(1).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonDone_mainwc).isShown());
    }
}
