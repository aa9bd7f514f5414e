/*
 * Checks that the app's resources load under Robolectric and that the first screens work on a
 * phone sized 360 x 740 dp. The first test inflates each file found in the layout source folder,
 * applies the defaults of three preference screens and builds a bubble formatter from XML. The
 * second test first sets up the guided measurement's state. walkFromTheStart then moves from
 * screen to screen through two helpers. tap checks every visible clickable control of a screen
 * before it touches one. started builds the next activity from the intent that the previous one
 * queued.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidplot.xy.BubbleFormatter;
import com.calvirio.lt_delay.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's own resources: every layout inflates, the settings screens load with their defaults, the plot formatter
 * config loads, and the screens within three touches of the start fit a phone of 360 x 740 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void layoutsSettingsAndFormatterConfigLoad() {
        // Wrapping the application in AppTheme lets layouts that refer to theme attributes resolve
        // them during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, so the module's source folder is read. If
        // the folder is absent, File.list returns null and the loop throws a NullPointerException.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            // A file named x.xml is looked up as the resource R.layout.x of the app's package.
            int id = context.getResources().getIdentifier(file.replace(".xml", ""), "layout", context.getPackageName());
            // Inflating against a throwaway FrameLayout without attaching lets the root's layout
            // params resolve. The file name is the failure message.
            assertNotNull(file, inflater.inflate(id, new FrameLayout(context), false));
        }
        for (int xml : new int[] {R.xml.pref_sub_parms, R.xml.pref_sub_micro, R.xml.pref_sub_about}) {
            // With readAgain set to true, the defaults are applied even if an earlier test in the
            // same process already applied them.
            PreferenceManager.setDefaultValues(context, xml, true);
        }
        // One default from these screens is checked to confirm that the values reached the shared
        // preferences.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_logsweep_duration", null));
        BubbleFormatter formatter = new BubbleFormatter(context, R.xml.bubble_formatter1);
        // The alpha comes from the formatter's XML config.
        assertEquals(80, formatter.getFillPaint().getAlpha());
    }

    /**
     * Touches the centre of a control as a user does, after scrolling it into view: it must be larger than 0 px, lie
     * on the screen and receive the touch (not a view laid over it). Every other control of its screen must be
     * larger than 0 px and lie within the screen's width.
     */
    private static void tap(View control) {
        View root = control.getRootView();
        // The whole screen is checked before scrolling, so controls are judged at their laid-out
        // positions.
        assertControlsFit(root, root);
        Rect rect = new Rect(0, 0, control.getWidth(), control.getHeight());
        // With immediate set to true, the control scrolls without animation. Idling the looper
        // lets the scroll and the layout pass finish before the position is read.
        control.requestRectangleOnScreen(rect, true);
        ShadowLooper.idleMainLooper();
        // Controls without an id are named by toString, so failure messages still identify them.
        String name = control.getId() == View.NO_ID ? control.toString() : control.getResources().getResourceEntryName(control.getId());
        int[] at = new int[2];
        // Window coordinates match the coordinates the root view takes in dispatchTouchEvent,
        // because the root fills the window.
        control.getLocationInWindow(at);
        assertTrue(name + " is 0 px", control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        assertTrue(name + " is off the screen", new Rect(0, 0, root.getWidth(), root.getHeight())
                .contains(new Rect(at[0], at[1], at[0] + control.getWidth(), at[1] + control.getHeight())));
        // A one-element array lets the lambda record the hit.
        boolean[] reached = {false};
        control.setOnTouchListener((v, event) -> {
            reached[0] = true;
            // Returning false leaves the event to the control's own handling, so the tap still
            // clicks it.
            return false;
        });
        long now = SystemClock.uptimeMillis();
        // For example, a 200 x 48 px control at (20, 100) is touched at (120, 124).
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        // A down and an up at the same point, 50 ms apart, form a click. A view laid over the
        // control would take the down instead, and reached would stay false.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // View posts its click on ACTION_UP, so idling runs the click handler and any activity
        // start it makes.
        ShadowLooper.idleMainLooper();
        assertTrue(name + " is not reached by a touch", reached[0]);
    }

    /**
     * Hidden views are skipped along with their whole subtree. Only clickable views with an id are
     * checked, and only against the horizontal bounds. The vertical position is left to tap, which
     * scrolls first.
     */
    private static void assertControlsFit(View view, View root) {
        if (!view.isShown()) return;
        if (view.isClickable() && view.getId() != View.NO_ID) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String name = view.getResources().getResourceEntryName(view.getId());
            assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name + " is off the screen", at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertControlsFit(((ViewGroup) view).getChildAt(i), root);
        }
    }

    /**
     * Reading the next started intent removes it from the shadow's queue. The target is built from
     * that same intent, so its extras reach the new activity.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(application = ApplicationHifiApps.class, qualifiers = "w360dp-h740dp", shadows = SyntheticAudio.class)
    public void screensWithinThreeTouchesOfTheStartFitAPhone() throws Exception {
        // the guided measurement's settings and synthetic room, as its own tests set them up and clear them
        GuidedMeasurementActivityTest measuring = new GuidedMeasurementActivityTest();
        // setUp and tearDown are called by hand because JUnit does not run them for this class.
        // The finally block restores the state even when the walk fails.
        measuring.setUp();
        try {
            walkFromTheStart();
        } finally {
            measuring.tearDown();
        }
    }

    private static void walkFromTheStart() throws InterruptedException {
        // two main speakers and a subwoofer, as the delay measurement expects
        for (int channel = 0; channel < 2; channel++) {
            SyntheticAudio.path(channel, 0, 60, 1, -300);
            SyntheticAudio.path(channel, 0, 348, 1, 300);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        tap(main.findViewById(R.id.buttonDone_mainwc));
        ImgTxtBtnActivity entry = started(main, ImgTxtBtnActivity.class);
        // Taps on the delay screen that follow without a started check open a dialog and then
        // press its button, all on the same activity.
        tap(entry.findViewById(R.id.buttonDlgImgTxt1));
        DelayLTActivity delay = started(entry, DelayLTActivity.class);
        tap(delay.findViewById(R.id.buttonADLTset));
        tap(delay.findViewById(R.id.buttonDoneDlgXODelay));
        tap(delay.findViewById(R.id.buttonADLThelp));
        tap(delay.findViewById(R.id.buttonHtmlDlg));
        // The entry activity is still alive here, so its second button can start the guided
        // measurement.
        tap(entry.findViewById(R.id.buttonDlgImgTxt2));
        GuidedMeasurementActivity guided = started(entry, GuidedMeasurementActivity.class);
        tap(guided.findViewById(R.id.buttonGM_2_connectionTestDone));
        tap(guided.findViewById(R.id.buttonGM_4_2_measure));
        // Polls up to 600 times at 50 ms each, about 30 s, for the accept dialog. The sleep gives
        // background work real time to run, while the looper advances 50 ms of simulated time. If
        // the button never appears, tap receives null and fails.
        for (int i = 0; i < 600 && guided.findViewById(R.id.buttonFragmentGMAcceptDlgOK) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        tap(guided.findViewById(R.id.buttonFragmentGMAcceptDlgOK));

        // The first child of the TabLayout is the strip that holds the tab views, so child 1 is
        // the second tab.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabsResp_mainvp)).getChildAt(0);
        tap(tabs.getChildAt(1));
        tap(main.findViewById(R.id.buttonExpertSetup));
        // Only the intent and the start of the settings screen are checked. Nothing on that screen
        // is tapped.
        started(main, SetupPreferenceActivity.class);
    }
}
