/*
 * Hosts the start screen, a two-tab pager with a welcome page and an expert page. The expert
 * buttons launch measurement, listening-test, analyzer, setup, results, shop, console and
 * log-export screens. Which buttons show, and their labels, come from the test mode returned by
 * SetupPreferenceActivity.getTestConfig. onCreate builds the pager, attaches the tab titles and
 * asks for storage and microphone permissions; a denial shows a warning whose callback either asks
 * again or closes the activity. Before another screen starts, the tab index is saved in default
 * shared preferences, and onResume reads it back so the user returns to that tab.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;
import app.dialogs.DialogHelper;
import app.dialogs.ScreenOrientationHelper;
import app.ui.ContentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * Main screen activity. It also acts as the listener of the HtmlDialogFragment that the welcome
 * button opens, and continues from that dialog into the guided speaker measurement.
 */
public class MainActivity extends ContentActivity
        implements HtmlDialogFragment.OnHtmlDialogListener {

    private static final String TAG = "MainActivity";

    public static String KEY_MEASUREMENT_MODE = "MEASUREMENT_MODE";                   // This key is used to pass the selected measurement mode.
    public static String MODE_SPEAKER_WITH_INTRO = "MM_SPEAKER_WITH_INTRO";           // Speaker measurement (with intro)
    public static String MODE_SPEAKER_NO_INTRO = "MM_SPEAKER_NO_INTRO";               // Speaker measurement (without intro)
    public static String MODE_SUBWOOFER = "MM_SUBWOOFER";                             // Subwoofer measurement
    public static String MODE_PHASE_WITH_INTRO = "MM_PHASE_WITH_INTRO";               // Phase measurement (with intro)
    public static String MODE_RA_METER = "MM_RA_METER";                               // Room acoustic meter
    public static String MODE_CAR_SETUP = "MM_CAR_SETUP";                             // Car setup
    public static String MODE_CAR_SETUP_WITH_INTRO = "MM_CAR_SETUP_WITH_INTRO";       // Car setup with intro
    // The accept dialog gets the measurement mode as its measurement type.
    public static final String MEASUREMENT_TYPE_FREQUENCY = MODE_SPEAKER_WITH_INTRO;
    /**
     * Each MEASUREMENT_TYPE_ constant holds the same string as a MODE_ constant, so a type and its
     * mode compare equal. For example, MEASUREMENT_TYPE_DELAY equals MODE_PHASE_WITH_INTRO.
     */
    public static final String MEASUREMENT_TYPE_LEVEL = MODE_RA_METER;
    public static final String MEASUREMENT_TYPE_SPECTRUM = MODE_CAR_SETUP;
    public static final String MEASUREMENT_TYPE_DELAY = MODE_PHASE_WITH_INTRO;

    /**
     * The denial counters are static, so they outlive recreations of this activity within the
     * process and are shared by all its instances. storageDenials decides whether a storage denial
     * shows a warning. When audioDenials reaches 2, WarningCallback closes the activity.
     */
    private static int storageDenials = 0;
    private static int audioDenials = 0;
    /**
     * Created in onCreate only when SetupPreferenceActivity.useExternalStorageDefault is true;
     * otherwise it stays null.
     */
    private FirebaseAnalytics analytics; // Get the FirebaseAnalytics instance

    /**
     * Assigned in onCreate. onResume moves it to the saved tab, so it has to exist before the
     * first resume.
     */
    private ViewPager2 viewPager;
    private MainPagerAdapter pagerAdapter;

    /**
     * Welcome tab. It has one start button whose action depends on the test mode, an optional
     * special-offer line, and delay-specific picture and texts in lt_delay mode.
     */
    public static class WelcomeFragment extends Fragment {
        @Override
        public void onResume() {
            super.onResume();

            // Setup happens in onResume rather than onCreateView, so the test mode is read again
            // each time the tab comes back to the foreground. Setting the click listener again
            // replaces the previous one.
            final MainActivity activity = (MainActivity) getActivity();
            final View v = getView();


            Button buttonDone_mainwc = (Button) v.findViewById(R.id.buttonDone_mainwc);
            buttonDone_mainwc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(activity);
                    // Branches are tested in order. all_test appears in both the first and the
                    // last set, so it always takes this first branch and opens the intro dialog;
                    // the last branch is only reached by lt_delay. A mode in none of the sets,
                    // such as sw_setup, leaves the button with no action.
                    if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sp_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode)) {
                        activity.saveTabIndex(0); // after returning from dialog, select the Welcome view
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // The dialog fragment is added over android.R.id.content through a
                        // transaction. MainActivity implements the dialog's listener, and its
                        // onTextResult starts the guided speaker measurement.
                        HtmlDialogFragment htmlDialogFragment = HtmlDialogFragment.newInstance(MODE_SPEAKER_WITH_INTRO, 0, activity);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.add(android.R.id.content, htmlDialogFragment).commit();
                    } else if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.ra_meter).contains(testConfig.testMode)) {
                        Intent intent = new Intent(activity, GuidedMeasurementActivity.class);
                        intent.putExtra(KEY_MEASUREMENT_MODE, MODE_RA_METER);
                        // NO_HISTORY drops the started activity once the user leaves it, and
                        // EXCLUDE_FROM_RECENTS keeps it out of the recents list. Leaving it
                        // therefore comes back to this activity.
                        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                        intent.addFlags(flags);
                        activity.saveTabIndex(0); // after returning from the measurement, select the Welcome view
                        startActivity(intent); // Start the measurement dialog
                    } else if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.car_setup).contains(testConfig.testMode)) {
                        Intent intent = new Intent(activity, GuidedMeasurementActivity.class);
                        intent.putExtra(KEY_MEASUREMENT_MODE, MODE_CAR_SETUP);
                        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                        intent.addFlags(flags);
                        activity.saveTabIndex(0); // after returning from the measurement, select the Welcome view
                        startActivity(intent); // Start the measurement dialog
                    } else if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.lt_delay, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode)) {
                        // In lt_delay mode the button starts ImgTxtBtnActivity rather than the
                        // guided measurement, still passing MODE_SPEAKER_WITH_INTRO.
                        Intent intent = new Intent(activity, ImgTxtBtnActivity.class);
                        intent.putExtra(KEY_MEASUREMENT_MODE, MODE_SPEAKER_WITH_INTRO);
                        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                        intent.addFlags(flags);
                        activity.saveTabIndex(0); // after returning from the measurement, select the Welcome view
                        startActivity(intent); // Start the measurement dialog
                    }
                }
            });

            SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig(getActivity());
            TextView textView_mainwcBeta = (TextView) v.findViewById(R.id.textView_mainwcBeta);
            // The offer line shows only for premium configs while daysUntilDeadline() is positive.
            // The text is the two strings joined by a space, with every XXX replaced by the day
            // count; with 5 days left, each XXX becomes 5. In every other case the line is removed
            // from the layout.
            if (testConfig.isPremium() && SetupPreferenceActivity.TestConfig.daysUntilDeadline() > 0) {
                textView_mainwcBeta.setVisibility(View.VISIBLE);
                String text = getString(R.string.early_adopters_version_) + " " + getString(R.string.special_offer);
                text = text.replace("XXX", "" + SetupPreferenceActivity.TestConfig.daysUntilDeadline());
                textView_mainwcBeta.setText(text);
            } else {
                textView_mainwcBeta.setVisibility(View.GONE);
            }

            ImageView imageViewmainwTop = (ImageView) v.findViewById(R.id.ImageView_mainwTop);
            TextView textViewmainwcBtm = (TextView) v.findViewById(R.id.textView_mainwcBtm);
            // Only lt_delay swaps in the delay picture, welcome text and button label. Other modes
            // keep what the layout supplies.
            if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.lt_delay) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_delay, activity.getApplicationContext().getTheme());
                imageViewmainwTop.setImageDrawable(drawable);
                textViewmainwcBtm.setText(R.string.phase_delay_welcome);
                buttonDone_mainwc.setText(R.string.measurement_lt);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_welcome, container, false);
        }
    }

    /**
     * Expert tab. It holds one row of button and label per feature, each shown or hidden according
     * to whether the current test mode is in that feature's set.
     * MainActivity.onButtonExpertXXXClick handles these buttons by their view id.
     */
    public static class ExpertFragment extends Fragment {
        /**
         * Called from onResume so the rows follow the current test mode. Each label copies its
         * button's visibility afterwards, which keeps the pair in step. The listening test,
         * analyzer, results and notebook sets are the same ones onButtonExpertXXXClick checks
         * before it starts anything.
         */
        private synchronized void updateExpertButtons() {
            final SetupPreferenceActivity.TestConfig testConfig = SetupPreferenceActivity.getTestConfig((MainActivity) getActivity());
            final View v = getView();
            // button for the setup
            v.findViewById(R.id.buttonExpertSetup).setVisibility(View.VISIBLE);
            v.findViewById(R.id.textViewExpertSetup).setVisibility(View.VISIBLE);

            // text and button for the room setup measurement
            v.findViewById(R.id.buttonExpertRoomSetup).setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.textViewExpertRoomSetup).setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);

            // text and button for the guided measurement
            Button buttonExpertGuidedM = (Button) v.findViewById(R.id.buttonExpertGuidedM);
            TextView textViewExpertGuidedM = (TextView) v.findViewById(R.id.textViewExpertGuidedM);
            buttonExpertGuidedM.setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sp_setup, SetupPreferenceActivity.TestConfig.TestMode.sw_setup, SetupPreferenceActivity.TestConfig.TestMode.rr_finder, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, SetupPreferenceActivity.TestConfig.TestMode.lt_delay, SetupPreferenceActivity.TestConfig.TestMode.car_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            textViewExpertGuidedM.setVisibility(buttonExpertGuidedM.getVisibility());
            // The label defaults to delay_measurement. sp_setup and sw_setup share
            // start_measurements_lt, and a mode with no branch, such as rr_finder or all_test,
            // keeps the default.
            int enhancedSWM_StrId = R.string.delay_measurement;
            if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.sp_setup
                    || testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.sw_setup)
                enhancedSWM_StrId = R.string.start_measurements_lt;
            else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.lt_delay)
                enhancedSWM_StrId = R.string.delay_measurement;
            else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.ra_meter)
                enhancedSWM_StrId = R.string.ra_meter_measurement;
            else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.car_setup)
                enhancedSWM_StrId = R.string.start_measurements_car_setup;
            textViewExpertGuidedM.setText(enhancedSWM_StrId);

            // text and button for the listening test
            Button buttonExpertProgrTG = (Button) v.findViewById(R.id.buttonExpertProgrTG);
            TextView textViewExpertProgrTG = (TextView) v.findViewById(R.id.textViewExpertProgrTG);
            buttonExpertProgrTG.setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sw_listeningtest, SetupPreferenceActivity.TestConfig.TestMode.lt_delay, SetupPreferenceActivity.TestConfig.TestMode.lt_trainer, SetupPreferenceActivity.TestConfig.TestMode.ch_tester, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            textViewExpertProgrTG.setVisibility(buttonExpertProgrTG.getVisibility());
            // Whatever the mode, the button ends up with listening_test and its label with
            // delay_listening_test.
            int enhancedPPTStrId = R.string.listening_test;
            if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.sw_listeningtest)
                enhancedPPTStrId = R.string.listening_test;
            buttonExpertProgrTG.setText(enhancedPPTStrId);
            enhancedPPTStrId = R.string.delay_listening_test;
            textViewExpertProgrTG.setText(enhancedPPTStrId);

            // text and button for the analyzer
            Button buttonExpertAnalyzerOsci = (Button) v.findViewById(R.id.buttonExpertAnalyzerOsci);
            TextView textViewExpertAnalyzerOsci = (TextView) v.findViewById(R.id.textViewExpertAnalyzerOsci);
            buttonExpertAnalyzerOsci.setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.fg_o_scope, SetupPreferenceActivity.TestConfig.TestMode.car_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            textViewExpertAnalyzerOsci.setVisibility(buttonExpertAnalyzerOsci.getVisibility());
            // fg_o_scope and all_test keep spa_osc, car_setup gets its own text, and the row is
            // hidden in every other mode.
            int enhancedASAStrId = R.string.spa_osc;
            if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.fg_o_scope)
                enhancedASAStrId = R.string.spa_osc;
            else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.car_setup)
                enhancedASAStrId = R.string.spa_osc_car_setup;
            textViewExpertAnalyzerOsci.setText(enhancedASAStrId);

            // text and button for the results
            Button buttonExpertResult = (Button) v.findViewById(R.id.buttonExpertResult);
            buttonExpertResult.setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sp_setup, SetupPreferenceActivity.TestConfig.TestMode.sw_setup, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, SetupPreferenceActivity.TestConfig.TestMode.car_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            TextView textViewExpertResult = (TextView) v.findViewById(R.id.textViewExpertResult);
            // The result label defaults to delay_listening_test, which is what sp_setup, sw_setup
            // and all_test show because they have no branch below.
            int textViewExpertResultStrId = R.string.delay_listening_test;
            if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.sw_listeningtest || testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.lt_delay) {
                textViewExpertResultStrId = R.string.ratings_suggestions;
            } else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.car_setup) {
                textViewExpertResultStrId = R.string.measurement_results;
            } else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.lt_trainer) {
                textViewExpertResultStrId = R.string.ratings_suggestions;
            } else if (testConfig.testMode == SetupPreferenceActivity.TestConfig.TestMode.ra_meter) {
                textViewExpertResultStrId = R.string.measurement_results;
            }

            textViewExpertResult.setText(textViewExpertResultStrId);
            textViewExpertResult.setVisibility(buttonExpertResult.getVisibility());

            // button for the notebook
            v.findViewById(R.id.buttonExpertNoteBook).setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.textViewExpertNoteBook).setVisibility(v.findViewById(R.id.buttonExpertNoteBook).getVisibility());

            // button for the shop
            v.findViewById(R.id.buttonExpertShop).setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sp_setup, SetupPreferenceActivity.TestConfig.TestMode.sw_setup, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.textViewExpertShop).setVisibility(v.findViewById(R.id.buttonExpertShop).getVisibility());
            // button for the console
            v.findViewById(R.id.buttonExpertConsole).setVisibility(EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.textViewExpertConsole).setVisibility(v.findViewById(R.id.buttonExpertConsole).getVisibility());

            // button for the log file export
            v.findViewById(R.id.buttonExpertLogExport).setVisibility(testConfig.buildType == SetupPreferenceActivity.TestConfig.BuildType.debug || EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testConfig.testMode) ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.textViewExpertLogExport).setVisibility(v.findViewById(R.id.buttonExpertLogExport).getVisibility());
        }

        @Override
        public void onResume() {
            super.onResume();
            updateExpertButtons();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_knowing, container, false);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.setOrientationFromRotation(this);
        setContentView(R.layout.activity_main_viewpager);

        // Analytics is set up, and one select_content event with a fixed item id, name and content
        // type is logged, only when SetupPreferenceActivity.useExternalStorageDefault is true.
        if (SetupPreferenceActivity.useExternalStorageDefault) {
            analytics = FirebaseAnalytics.getInstance(this);
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, "com.calvirio.lt_delay");
            param.putString(FirebaseAnalytics.Param.ITEM_NAME, "1.52");
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            analytics.logEvent("select_content", param);
        }

        // Set up ViewPager and TabLayout
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager = findViewById(R.id.viewpager2_amain);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabTab = (TabLayout) findViewById(R.id.tabsResp_mainvp);

        // mRecyclerView and mTouchSlop are private, so they are reached by reflection. Tripling
        // the touch slop means a finger must move three times as far before a drag becomes a page
        // swipe; a slop of 8 px becomes 24 px. If either field is missing or inaccessible, the
        // exception is swallowed and the pager keeps its default.
        try {
            // Triple an internal int value of the pager's RecyclerView (fields looked up by name)
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);

            Field layoutManagerField = RecyclerView.class.getDeclaredField("mTouchSlop");
            layoutManagerField.setAccessible(true);
            int currentLimit = (int) layoutManagerField.get(recyclerView);
            layoutManagerField.set(recyclerView, currentLimit * 3);
        } catch (Exception e) {
        }

        // attach() links the tabs to the pages. configureTab reads pagerAdapter, so the adapter
        // must be created before this line.
        new TabLayoutMediator(tabTab, viewPager,
                (tab, position) -> configureTab(tab, position)
        ).attach();

        // Runs on every creation, so a recreated activity asks again for whatever is still
        // missing.
        MainActivity.requestRequiredPermissions(this);

    }

    /**
     * Asks only for permissions that are still missing, combining both in one prompt when both are
     * needed. The request code tells onRequestPermissionsResult which case applies: 1235 for both,
     * 1233 for storage and 1234 for audio. Storage counts as needed only when
     * isFeatureAvailable(theActivity, 200) is true and write access is not yet granted. When
     * nothing is missing, no prompt appears.
     */
    private static void requestRequiredPermissions(Activity theActivity) {
        boolean permStorageNeeded = SetupPreferenceActivity.isFeatureAvailable(theActivity, 200) && ContextCompat.checkSelfPermission(theActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean permAudioNeeded = ContextCompat.checkSelfPermission(theActivity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;

        if (permStorageNeeded && permAudioNeeded) {
            // Requesting for permission of external storage & audio recording in the same prompt
            ActivityCompat.requestPermissions(theActivity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO},
                    1235);
        } else if (permStorageNeeded) {
            // Requesting for permission of external storage
            ActivityCompat.requestPermissions(theActivity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1233);
        } else if (permAudioNeeded) {
            // Requesting for permission of audio recording
            ActivityCompat.requestPermissions(theActivity,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    1234);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both warning texts are chosen by locale first, so every case below can use or join them.
        String permStoActivate = DeviceDiagnostics.chooseStringByLocale(
                "Permission for the external storage is needed, if you want to have access to the stored data of the app. Otherwise the app will use the internal memory.",
                /* GERMAN */   "Wenn KEIN Zugriff auf den externen Speicher erlaubt wurde, verwendet die App den internen Speicher. Die Daten m\u00fcssen dann exportiert werden, damit sie bei der Deinstallation nicht gel\u00f6scht werden.");
        String permAudioActivate = DeviceDiagnostics.chooseStringByLocale(
                "Permission to record audio is needed to use the microphone. Otherwise no audio measurement can be performed.",
                /* GERMAN */   "Die App ben\u00f6tigt den Zugriff auf das Mikrofon. Andernfalls kann keine Messung durchgef\u00fchrt werden.");
        switch (requestCode) {
            case 1235:
                // A result of any length other than 2, such as an empty array, shows both warnings
                // in one dialog and leaves both counters unchanged. The dialog's callback then
                // asks again.
                if (grantResults.length != 2) {
                    DialogHelper.showConfirm(this, "Warning", permStoActivate + " " + permAudioActivate, new WarningCallback());
                    break;
                }
                // Index 0 is storage and index 1 is audio, matching the order of the request
                // array.
                boolean permStoDenied = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                boolean permAudioDenied = grantResults[1] != PackageManager.PERMISSION_GRANTED;

                // Storage alone denied gives the storage warning; an audio denial, with or without
                // storage, counts and gives the audio warning.
                if (permStoDenied || permAudioDenied) {
                    if (!permAudioDenied) {
                        // The first storage-only denial warns, and the callback then asks again. A
                        // later one calls SetupPreferenceActivity.getStorageDir with no dialog, so
                        // no callback runs and no new prompt follows.
                        if (storageDenials == 0) {
                            storageDenials++;
                            DialogHelper.showConfirm(this, "Warning", permStoActivate, new WarningCallback());
                        } else {
                            SetupPreferenceActivity.getStorageDir(this);
                        }
                    } else {
                        // Every audio denial counts. On the first denial, audioDenials becomes 1
                        // and the callback asks again. On the second, it becomes 2 and the
                        // callback closes the activity.
                        audioDenials++;
                        DialogHelper.showConfirm(this, "Warning", permAudioActivate, new WarningCallback());
                    }
                }
                break;
            case 1233:
                //If permission is not granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    // Permission Denied
                    if (storageDenials == 0) {
                        storageDenials++;
                        DialogHelper.showConfirm(this, "Warning", permStoActivate, new WarningCallback());
                    } else {
                        SetupPreferenceActivity.getStorageDir(this);
                    }
                }
                break;
            case 1234:
                // An audio-only denial counts toward audioDenials in the same way as in 1235.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    audioDenials++;
                    DialogHelper.showConfirm(this, "Warning", permAudioActivate, new WarningCallback());
                }
                break;
        }
    }

    /**
     * Callback of the permission warnings: quits after repeated denials of the microphone, otherwise asks again.
     */
    class WarningCallback implements DeviceDiagnostics.Callback {
        @Override
        public void onResult(Hashtable<String, String> analysisResult) {
            // After finish() nothing more is requested.
            if (audioDenials >= 2) {
                finish();
                return;
            }
            MainActivity.requestRequiredPermissions(MainActivity.this);
        } // onResult
        @Override
        public void onFinished() { }
    } // WarningCallback


    /**
     * Pager adapter with one page per entry of tabTitles: position 0 is WelcomeFragment and
     * position 1 is ExpertFragment. The title list sets the page count, so a new tab needs both a
     * title and a createFragment case.
     */
    public class MainPagerAdapter extends FragmentStateAdapter {
        private ArrayList<String> tabTitles;

        public MainPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
            tabTitles = new ArrayList<String>();
            tabTitles.add(DeviceDiagnostics.chooseStringByLocale("WELCOME", "WILLKOMMEN"));
            tabTitles.add(DeviceDiagnostics.chooseStringByLocale("ALL", "ALLES"));
        }

        public String getTabTitle(int position) {
            // A position past the list gets a fixed error title instead of throwing.
            if (tabTitles == null || position >= tabTitles.size()) return "ERR 94534";
            return tabTitles.get(position);
        }

        @Override
        public int getItemCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment createFragment(int position) {
            // Any other position returns null. getItemCount is 2, so the pager does not ask for
            // one.
            switch(position) {
                case 0:
                    return new WelcomeFragment();
                case 1:
                    return new ExpertFragment();
                default:
                    return null;
            }
        }
    }

    /**
     * The index is stored and read as a string under SHOW_MAIN_FRAME. Switching only one side to
     * putInt or getInt would make the other side throw a ClassCastException. A saved "1" gives 1
     * and selects the Expert tab; otherwise parseIntOrDefault is asked for a fallback of 0.
     */
    private int getSavedTabIndex() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String savedTabIndex = sharedPref.getString("SHOW_MAIN_FRAME", "");
        int tabIndex = DeviceDiagnostics.parseIntOrDefault(savedTabIndex, 0);
        return tabIndex;
    }

    /** Helper to configure the tab text */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTabTitle(position));
    }

    /**
     * apply() writes in the background. Callers save before calling startActivity, so onResume
     * finds the index on return.
     */
    public void saveTabIndex(int tabIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor e = sharedPref.edit();
        e.putString("SHOW_MAIN_FRAME", "" + tabIndex);
        e.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only request code 442, issued by the log-export button, is handled. exportLogFiles
        // receives the returned intent whatever the result code.
        switch (requestCode) {
            case 442: {
                exportLogFiles(resultIntent);
                break;
            }
        }
    }

    /**
     * Shared click handler for the expert buttons; it picks the activity to start by view id. A
     * mode check for a button can leave the intent null, in which case nothing starts. Any
     * exception, for example from Class.forName, is logged with code 34636 instead of propagating.
     */
    public void onButtonExpertXXXClick(final View view) {
        try { // exceptions are caught and logged

            SetupPreferenceActivity.TestConfig.TestMode testMode = SetupPreferenceActivity.getTestConfig(this).testMode;
            // debugMode gates the log-export branch below. In a release build that view id matches
            // no branch.
            boolean debugMode = SetupPreferenceActivity.getTestConfig(this).buildType == SetupPreferenceActivity.TestConfig.BuildType.debug;

            Intent intent2bLaunched = null; // the activity to start is chosen by the button pressed

            if (view.getId() == R.id.buttonExpertSetup) {
                Class<?> c = Class.forName("com.calvirio.hifiapps.SetupPreferenceActivity");
                intent2bLaunched = new Intent(this, c);
            } else if (view.getId() == R.id.buttonExpertRoomSetup) {
                // nothing is started for the room setup
            } else if (view.getId() == R.id.buttonExpertConsole) {
                intent2bLaunched = new Intent(this, ConsoleActivity.class);
            } else if (view.getId() == R.id.buttonExpertGuidedM) {  // Guided measurement
                intent2bLaunched = new Intent(this, GuidedMeasurementActivity.class);
                // lt_delay maps to MODE_PHASE_WITH_INTRO, ra_meter to MODE_RA_METER and car_setup
                // to MODE_CAR_SETUP. Any other mode, such as sp_setup or all_test, maps to
                // MODE_SPEAKER_NO_INTRO.
                intent2bLaunched.putExtra(MainActivity.KEY_MEASUREMENT_MODE,
                        (testMode == SetupPreferenceActivity.TestConfig.TestMode.lt_delay) ? MainActivity.MODE_PHASE_WITH_INTRO :
                                (testMode == SetupPreferenceActivity.TestConfig.TestMode.ra_meter) ? MainActivity.MODE_RA_METER :
                                        (testMode == SetupPreferenceActivity.TestConfig.TestMode.car_setup) ? MainActivity.MODE_CAR_SETUP :
                                                MainActivity.MODE_SPEAKER_NO_INTRO);
                int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                intent2bLaunched.addFlags(flags);
            } else if (view.getId() == R.id.buttonExpertProgrTG) {  // Listening test for comparison of speaker-delay compensations

                if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sw_listeningtest, SetupPreferenceActivity.TestConfig.TestMode.lt_delay, SetupPreferenceActivity.TestConfig.TestMode.lt_trainer, SetupPreferenceActivity.TestConfig.TestMode.ch_tester, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testMode)) {
                    intent2bLaunched = new Intent(this, DelayLTActivity.class);
                    int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                    intent2bLaunched.addFlags(flags);
                }
            } else if (view.getId() == R.id.buttonExpertAnalyzerOsci) {  // analyzer
                if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.fg_o_scope, SetupPreferenceActivity.TestConfig.TestMode.car_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testMode)) {
                    intent2bLaunched = new Intent(this, RealtimeActivity.class);
                }
            } else if (view.getId() == R.id.buttonExpertResult) { // results
                if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.sp_setup, SetupPreferenceActivity.TestConfig.TestMode.sw_setup, SetupPreferenceActivity.TestConfig.TestMode.ra_meter, SetupPreferenceActivity.TestConfig.TestMode.car_setup, SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testMode)) {
                    intent2bLaunched = new Intent(this, ResponseActivity.class);
                }
            } else if (view.getId() == R.id.buttonExpertNoteBook) {
                if (EnumSet.of(SetupPreferenceActivity.TestConfig.TestMode.all_test).contains(testMode)) {
                    Class<?> c = Class.forName("TODO");
                    intent2bLaunched = new Intent(this, c);
                }
            } else if (view.getId() == R.id.buttonExpertShop) {
                boolean debugUnlocked = BillingActivity.debugUnlocked;
                intent2bLaunched = new Intent(this, BillingActivity.class);
            } else if (view.getId() == R.id.buttonExpertLogExport && debugMode) {
                // let the user pick the target folder; the export runs in onActivityResult
                intent2bLaunched = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent2bLaunched.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent2bLaunched, 442);
                // Clearing the intent stops the startActivity call below from launching the picker
                // a second time.
                intent2bLaunched = null; // already started for a result
            }

            // Index 1 is saved for every button, including those that end up starting nothing.
            saveTabIndex(1); // after returning from the started activity, select the Expert view
            if (intent2bLaunched != null) this.startActivity(intent2bLaunched);
        } catch (Exception e) {
            FileStorage.logError(this, TAG, "34636 " , e);
        }
    }

    /**
     * All files of the app directory are copied to the folder picked by the user
     * @param resultIntent the intent describing the folder selected by the user
     */
    private void exportLogFiles(Intent resultIntent) {
        try {
            // The picked tree URI is turned into a document URI for the tree's root, so
            // DocumentFile can look up and create children there. A null resultIntent throws at
            // getData and ends in the catch at the bottom.
            String docId = DocumentsContract.getTreeDocumentId(resultIntent.getData());  // e.g. "2BB0-1EFC:"
            Uri uriTree = DocumentsContract.buildDocumentUriUsingTree(resultIntent.getData(), docId);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uriTree);
            ContentResolver resolver = getContentResolver();

            // Get the root directory for the export inside the picked folder
            DocumentFile f_rootDirFirst = pickedDir.findFile("HifiApps_ROOT");
            // An existing HifiApps_ROOT folder is reused, and one is created only when none is
            // found. If creation also fails, the user gets an alert and nothing is copied.
            DocumentFile f_rootDir = f_rootDirFirst != null ? f_rootDirFirst : pickedDir.createDirectory("HifiApps_ROOT");
            if (f_rootDirFirst == null && f_rootDir == null) {
                DialogHelper.showAlert(this, "Error", "HifiApps_ROOT" + DeviceDiagnostics.chooseStringByLocale(
                        " could not be created. No action taken",
                        " - Verzeichnis konnt nicht angelegt werden. Es wurde nichts exportiert.") );
                return;
            }
            // Walks only the top level of the app directory. The log folder is copied into a
            // subfolder of the same name. measurements is split into m_logsweeps, for the files of
            // its logsweeps subfolder, and m_root, for its own files. Plain files go straight into
            // HifiApps_ROOT, other folders are skipped, and only files, not subfolders, are copied
            // from inside these.
            File internalRoot = WavWriter.getHifiAppsDir(this);
            if (internalRoot.exists() && internalRoot.isDirectory()) {
                for (File child : internalRoot.listFiles()) {
                    if (child.isDirectory() && child.getName().equals(ClickLogger.LOG_DIR_NAME)) { // copy log files
                        DocumentFile f_logDir = f_rootDir.createDirectory(child.getName());
                        // If the log subfolder cannot be created, the log files are skipped and
                        // the loop continues with the next entry.
                        if (f_logDir != null) {
                            File[] logFiles = child.listFiles();
                            for (File logFile : logFiles) {
                                if (logFile.isFile())
                                    FileStorage.copyFileToUri(resolver, logFile, f_logDir.getUri(), this );
                            }
                        }
                    } else if (child.isDirectory() && child.getName().equals("measurements")) {
                        DocumentFile f_logSweepDir = f_rootDir.createDirectory("m_logsweeps");
                        File differentRoot = new File(child, "logsweeps");
                        // Sweep files are copied only when logsweeps exists and m_logsweeps was
                        // created. m_logsweeps itself is created even when there is no logsweeps
                        // folder.
                        if (differentRoot.exists() && f_logSweepDir != null) {
                            File[] logSweeps = differentRoot.listFiles();
                            for (File logSweep : logSweeps) {
                                if (logSweep.isFile())
                                    FileStorage.copyFileToUri(resolver, logSweep, f_logSweepDir.getUri(), this );
                            }
                        }

                        // If m_root cannot be created, getUri is called on null and throws, which
                        // ends the whole export in the catch. Files copied before that point stay
                        // in place.
                        DocumentFile f_measurementsDir = f_rootDir.createDirectory("m_root");
                        File[] measrFiles = child.listFiles();
                        for (File logFile : measrFiles) {
                            if (logFile.isFile())
                                FileStorage.copyFileToUri(resolver, logFile, f_measurementsDir.getUri(), this );
                        }
                    } else if (child.isFile()) {
                        FileStorage.copyFileToUri(resolver, child, f_rootDir.getUri(), this);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged under code 42365, and the user sees no message for them.
            FileStorage.logError(this, TAG, "42365 ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selects the saved tab without animation every time the activity resumes. For example,
        // after an expert button saved index 1, the Expert tab shows on return.
        viewPager.setCurrentItem(getSavedTabIndex(), false);
    }


    @Override
    public void onTextResult(String distance) {
        // Reached through the listener of the dialog the welcome button opens. It starts the
        // guided measurement in the speaker-with-intro mode, using the same no-history flags as
        // the other launches.
        Intent intent2bLaunched = new Intent(this, GuidedMeasurementActivity.class);
        intent2bLaunched.putExtra(MainActivity.KEY_MEASUREMENT_MODE, MainActivity.MODE_SPEAKER_WITH_INTRO);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent2bLaunched.addFlags(flags);
        this.startActivity(intent2bLaunched);
    }
}
