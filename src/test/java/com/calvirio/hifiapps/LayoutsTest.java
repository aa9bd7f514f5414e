package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.androidplot.xy.BubbleFormatter;
import com.calvirio.lt_delay.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's own resources: every layout inflates, the settings screens load with their defaults, the plot formatter config loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void layoutsSettingsAndFormatterConfigLoad() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            int id = context.getResources().getIdentifier(file.replace(".xml", ""), "layout", context.getPackageName());
            assertNotNull(file, inflater.inflate(id, new FrameLayout(context), false));
        }
        for (int xml : new int[] {R.xml.pref_sub_parms, R.xml.pref_sub_micro, R.xml.pref_sub_about}) {
            PreferenceManager.setDefaultValues(context, xml, true);
        }
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_logsweep_duration", null));
        BubbleFormatter formatter = new BubbleFormatter(context, R.xml.bubble_formatter1);
        assertEquals(80, formatter.getFillPaint().getAlpha());
    }
}
