/*
 * Shows recorded measurements in three swipeable tabs (SELECT, RESULT, config) and exports them,
 * all working on the shared state in ApplicationHifiApps.appState. Each resume asks that state to
 * refresh through registerObserver. AppStateObserver then receives the progress and load callbacks
 * and moves them to the UI thread, where showWaitState switches the wait layout and refreshList
 * redraws the measurement list. A series export takes two steps: openExportTree stores the folder
 * name and opens a tree picker with request code 42, and onActivityResult then copies the local
 * files into the picked tree. TextFragment renders the report HTML built by ClickLogger into a
 * WebView and fills its image placeholders for export and mail. ConfigFragment edits the report
 * settings kept in appState.settings.
 */
package com.calvirio.hifiapps;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import app.audio.AudioRecordMgr;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.WavWriter;
import app.dialogs.DialogHelper;
import app.dialogs.MeasurementListAdapter;
import app.ui.ContentActivity;
import dsp.Measurement;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The activity is the listener for the measurement dialogs: when one reports onMeasurementDone,
 * the list is marked as needing an update and refreshed again.
 */
@SuppressWarnings("ConstantConditions")
public class ResponseActivity extends ContentActivity
        implements MeasurementRoomDialog.OnMeasurementRoomDialogListener,
        MeasurementDialogFragment.OnMeasurementDialogListener {

    public static final int DEFAULT_TAB = 0;
    private static final String TAG = ResponseActivity.class.getSimpleName();

    /**
     * refreshList uses this list and returns early while it is still null.
     */
    ListView listView;
    /**
     * onBackPressed reads adapter.currentPath to step back up through measurement folders before
     * it leaves the activity.
     */
    public MeasurementListAdapter adapter;
    AppStateObserver observer;
    /**
     * Cleared by the first onLoaded callback, so the "create a measurement" and "select a
     * measurement" hints appear at most once per activity instance.
     */
    public boolean firstLoad = true;
    private ViewPager2 pager;
    private PagerAdapter pagerAdapter;
    /**
     * Kept in a field because the name has to survive the trip through startActivityForResult:
     * openExportTree sets it, and exportMeasurementSeries reads it when the picker returns.
     */
    private String exportDirName;


    /**
     * Copies the local folder of one measurement series into a new folder of the same name inside
     * the tree the user picked. The copy covers the top-level files and the entries of each direct
     * subdirectory. For example, a local root holding a.wav and a folder s with b.wav produces
     * <tree>/name/a.wav and <tree>/name/s/b.wav. Any exception is logged and not shown to the
     * user.
     */
    private void exportMeasurementSeries(Intent resultData) {
        //assert: exportDirName has the path
        try {
            // The tree URI is turned into a document URI for the tree's root, so that DocumentFile
            // can look up and create children under it.
            String treeDocId = DocumentsContract.getTreeDocumentId(resultData.getData());
            Uri doc_uri = DocumentsContract.buildDocumentUriUsingTree(resultData.getData(), treeDocId);
            DocumentFile dTargetTree = DocumentFile.fromTreeUri(this, doc_uri);

            ContentResolver contentResolver = getContentResolver();

            // With no name stored nothing can be matched or created, so the method only logs and
            // returns before it touches the target tree.
            if (exportDirName == null || exportDirName.length() == 0) {
                FileStorage.logError(this, TAG, "41965 measuerementSeriesDirToExport=" + exportDirName, null);
                return;
            }
            // An existing entry with the same name stops the export, so files are never merged
            // into or overwrite an earlier export.
            if ((dTargetTree.findFile(exportDirName)) != null) {
                DialogHelper.showAlert(
                        this,
                        "Error",
                        exportDirName
                                + DeviceDiagnostics.chooseStringByLocale(
                                " exists yet. No action taken",
                                " existiert bereits. Es wurde nichts exportiert.")
                );
                return;
            }

            // createDirectory returns null when the provider refuses, which is handled as a
            // failure below.
            DocumentFile dTargetZip = dTargetTree.createDirectory(exportDirName);
            if (dTargetZip == null) {
                DialogHelper.showAlert(
                        this,
                        "Error",
                        exportDirName
                                + DeviceDiagnostics.chooseStringByLocale(
                                " could not be created. No action taken",
                                " - Verzeichnis konnt nicht angelegt werden. Es wurde nichts exportiert.")

                );
                return;
            }

            // The local source directory of the series; it has to exist as a directory, or the
            // export ends with an alert.
            File fRoot = WavWriter.resolveMeasurementFile(this, null, exportDirName);
            if (fRoot.exists() && fRoot.isDirectory()) {
                for (File f : fRoot.listFiles()) {
                    if (f.isDirectory()) {
                        DocumentFile dTarget = dTargetZip.createDirectory(f.getName());
                        // A subdirectory that cannot be created is skipped with all its files, and
                        // the loop carries on with the remaining entries.
                        if (dTarget == null) continue;
                        for (File x : f.listFiles()) {
                            FileStorage.copyFileToUri(contentResolver, x, dTarget.getUri(), this);
                        }
                    } else if (f.isFile()) {
                        FileStorage.copyFileToUri(contentResolver, f, dTargetZip.getUri(), this);
                    }

                }
            } else {
                // A missing local folder produces both a user alert and a log entry carrying the
                // resolved path.
                DialogHelper.showAlert(
                        this,
                        "Error",
                        exportDirName + DeviceDiagnostics.chooseStringByLocale(" not exported", " - nicht exportiert")
                );
                FileStorage.logError(this, TAG, "57008 measuerementSeriesDirToExport=" + exportDirName + " fRoot=" + fRoot, null);
                return;
            }

        } catch (Exception e) {
            FileStorage.logError(this, TAG, "47965 ", e);
        }
    }

    /**
     * TabLayoutMediator callback; the title comes from the pager adapter's list by position, so
     * the tab order matches createFragment.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTabTitle(position));
    }

    /**
     * Builds the click handler for the listening-test popup. Each test item was added with its
     * index in keys as item id, so getItemId() selects the key directly.
     */
    private PopupMenu.OnMenuItemClickListener createHtmlTestMenuHandler(
            final String pickerTitle,
            final Vector<String> keys) {

        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The disabled title item was added with the default id 0, the same id as the
                // first key, so it is recognised by its title and ignored.
                if (pickerTitle.equals(item.getTitle().toString())) return true;
                Intent i = new Intent(ResponseActivity.this, GuidedMeasurementActivity.class);
                // The full key, including any "LIST_" prefix, is passed on; only the menu label
                // has the prefix removed.
                i.putExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST, keys.get(item.getItemId()));
                startActivity(i);
                return true;
            }
        };
    }

    /**
     * Offers one popup entry per distinct test key among the selected measurements. With no
     * selection it shows a snackbar instead.
     */
    private void showTestMenu(View v) {
        final Vector<Measurement> selected =
                getSelectedMeasurements();
        if (selected == null || selected.size() == 0) {
            final Snackbar snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.please_select_at_least_1_m),
                    Snackbar.LENGTH_LONG
            ).setAction("Action", null);
            snackbar.show();
        } else {
            // The Hashtable removes duplicates. For example, three selected measurements with keys
            // LIST_A, LIST_A and LIST_B give two entries, labelled "A" and "B". Hashtable key
            // order is not defined, so the menu order can vary.
            Hashtable<String, String> uniqueTests = new Hashtable<String, String>();
            for (Measurement m : selected) {
                uniqueTests.put(m.getKey(true), "");
            }

            final Vector<String> keys = new Vector<String>(uniqueTests.keySet());
            PopupMenu menu = new PopupMenu(this, v);
            final String pickerTitle = DeviceDiagnostics.chooseStringByLocale("Please select the listening test", "Bitte Hörtest auswählen");
            menu.getMenu().add(pickerTitle);
            // Item 0 is the prompt text, disabled so that it acts as a heading.
            menu.getMenu().getItem(0).setEnabled(false);
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i);
                menu.getMenu().add(
                        0, i, 0,
                        k.replace("LIST_", "")
                );
            }
            menu.show();

            // Setting the listener after show() still works, since no item can be clicked before
            // this line runs.
            menu.setOnMenuItemClickListener(createHtmlTestMenuHandler(pickerTitle, keys));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response);

        // Instantiate a ViewPager2 and a PagerAdapter.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager = findViewById(R.id.viewpager2_activityResponse);
        pager.setAdapter(pagerAdapter);

        TabLayout tabsResp = findViewById(R.id.tabsResp_activityResponse);
        final ResponseActivity activity = this;
        new TabLayoutMediator(tabsResp,
                pager,
                (tab, position) -> activity.configureTab(tab, position)).attach();

        FloatingActionButton fab = findViewById(R.id.fab_activityResponseContinueListeningTest);
        fab.setOnClickListener(
                v -> activity.showTestMenu(v)
        );


        // Raise the touch slop of the pager's inner RecyclerView six-fold via reflection.
        try {
            // The fields are private library internals. If they cannot be found or read, the
            // exception is swallowed and the pager keeps its default slop.
            Field mRecyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            mRecyclerViewField.setAccessible(true);
            RecyclerView mRecyclerView = (RecyclerView) mRecyclerViewField.get(pager);

            Field mTouchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            mTouchSlopField.setAccessible(true);

            // For example, a slop of 8 px becomes 48 px. A horizontal drag must then travel six
            // times farther before the pager takes it, which leaves shorter moves to the content
            // inside the page.
            int orgSlop = (int) mTouchSlopField.get(mRecyclerView);
            mTouchSlopField.set(mRecyclerView, orgSlop * 6);
        } catch (Exception e) {
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // This is null when the intent carries no such extra; onLoaded then checks whether
        // anything is selected.
        MeasurementListManager.measurementToShow = getIntent().getStringExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW);
        // The preference is stored as a string, so it is parsed here; the default is the numeric
        // value of VOICE_RECOGNITION.
        AudioRecordMgr.audioSource = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(this).getString("audioSource", Integer.toString(MediaRecorder.AudioSource.VOICE_RECOGNITION))
        );

        // Position 1 is the RESULT tab (TextFragment), chosen on every resume and not only the
        // first.
        pager.setCurrentItem(1, true);
        registerObserver();

        // The storage hint is included only from API level minApiForScopedStorage upward; below
        // that level the text starts with the addon hint alone.
        String t =
                Build.VERSION.SDK_INT < SetupPreferenceActivity.minApiForScopedStorage ? "" :
                        DeviceDiagnostics.chooseStringByLocale(
                        /*en*/"Android 10 has new storage access policies. To restore older measurements: \n - swipe to SELECT \n - click [IMPORT] \n - search in /soundlab/measurements \n - click [Use].\n\n"
                        ,
                        /*de*/"Android 10 hat neue Richtlinien für Speicherzugriff. Um ältere Messungen wieder herzustellen: \n - wischen nach AUSWAHL \n - [IMPORT] klick \n - suchen in /soundlab/measurements \n - [Verwenden] klicken.\n\n"
                );

        t += DeviceDiagnostics.chooseStringByLocale(
                /*en*/"To reactivate already purchased addons please click on ALL / SHOP with an existing internet connection.",
                /*de*/"Um bereits gekaufte Addons wieder zu aktivieren klicken Sie bitte bei bestehender Internet Verbindung auf ALLES / SHOP."
        );
        // "dlg_restore" is the key that DialogHelper receives to identify this dialog.
        DialogHelper.showDontShowAgainDialog(
                this,
                DeviceDiagnostics.chooseStringByLocale(
                        "App already used?",
                        "App bereits verwendet?"
                        ),
                t,
                "dlg_restore");
    }


    /**
     * A non-null msg blocks the screen: the content is hidden and the wait layout with text and
     * progress is shown. A null msg reverses that. For example, ("Loading", 40) shows the wait
     * panel with the bar at 40, and (null, 0) restores the content.
     */
    private void showWaitState(final String msg, int iPercent) {

        boolean bBlock = msg != null;

        final TextView textViewLoadMeasurement = findViewById(R.id.textViewWait_response);
        textViewLoadMeasurement.setText(DeviceDiagnostics.nullToEmpty(msg));
        findViewById(R.id.main_content_activityResponseInner).setVisibility(bBlock ? View.GONE : View.VISIBLE);
        findViewById(R.id.linearLayoutWait_response).setVisibility(bBlock ? View.VISIBLE : View.GONE);

        final ProgressBar progressBarLoading = findViewById(R.id.progressBarLoading_response);
        progressBarLoading.setProgress(iPercent);
    }


    /**
     * Returns the loaded measurements whose shown flag is set, in list order. It first starts a
     * refresh and waits for it on the calling thread, at most 10 × 200 ms = 2 s while refreshState
     * is JUST_UPDATING. After a timeout it shows a toast but still returns whatever is marked
     * shown at that moment.
     */
    public Vector<Measurement> getSelectedMeasurements() {
        Vector<Measurement> result = new Vector<Measurement>();
        registerObserver();
        int iSleep = 0;
        while (iSleep < 10 && ApplicationHifiApps.appState.refreshState == Measurement.MeasurementState.JUST_UPDATING) {
            DeviceDiagnostics.sleepQuietly(200);
            iSleep++;
        }

        if (ApplicationHifiApps.appState.refreshState == Measurement.MeasurementState.JUST_UPDATING) {
            DialogHelper.showLongToast("TIMEOUT " + DeviceDiagnostics.chooseStringByLocale(
                    /*en*/"when reading the measurement data. Tap SELECT for new attempt",
                    /*de*/"beim Lesen der Messdaten. AUSWAHL Antippen für neuen Versuch."
            ), this);
        }
        // The wait panel is hidden here whether or not the refresh finished, so the screen does
        // not stay blocked.
        showWaitState(null, 0);

        try {
            for (int i = 0; i < ApplicationHifiApps.appState.loadedMeasurements.size(); i++) {
                Measurement m = ApplicationHifiApps.appState.loadedMeasurements.get(i);
                if (m.shown) {
                    result.add(m);
                }
            }
        } catch (Exception e) {
            FileStorage.logError(this, TAG, "84119 ", e);
        }

        return result;
    }

    /**
     * Forces the measurement to be read again from storage, with "onCheckedMeasurement" passed as
     * its label.
     */
    public void reloadMeasurement(Measurement m) {
        m.load(this, "onCheckedMeasurement", Measurement.LoadMode.RELOAD_FROM_HD);
    }

    /**
     * A single observer is created on first use and reused afterwards; synchronized keeps two
     * concurrent callers from creating two of them. Each call asks appState to refresh with that
     * observer. Failures are logged only.
     */
    public synchronized void registerObserver() {
        try {
            if (observer == null)
                observer = new AppStateObserver();
            ApplicationHifiApps.appState.refresh(observer, this);
        } catch (Exception e) {
            FileStorage.logError(this, TAG, "78645 ", e);
        }
    }

    @Override
    public void onMeasurementDone() {
        FileStorage.logDebug(this, TAG, "11111 onMeasurementDialogClose ");
        // Marks the list as stale before the refresh, so the new measurement can be picked up.
        ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        registerObserver();
    }

    public void refreshList() {
        if (listView == null) return; // the SELECT tab is not made yet; its list reads the measurements when it is
        listView.invalidate();
        // The adapter's cache is cleared before notifyDataSetChanged so that rows are rebuilt from
        // current data rather than cached values. Toggling visibility afterwards forces the list
        // to lay itself out again.
        adapter.clearCache();
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * The name is stored before the picker opens because the result arrives later in
     * onActivityResult. Request code 42 ties the picker result to exportMeasurementSeries.
     */
    public void openExportTree(String measurementSeriesDirToExport) {
        exportDirName = measurementSeriesDirToExport;
        Intent data = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        data.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(data, 42);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 42 is the export tree picked in openExportTree.
        if (requestCode == 42 && resultData != null) {
            exportMeasurementSeries(resultData);
        }
    }

    @Override
    public void onBackPressed() {

        int pos = adapter == null ? 0 : adapter.currentPath.lastIndexOf(File.separator);
        if (pos > 1) {
            adapter.setCurrentPath(adapter.currentPath.substring(0, pos));
            // Each step switches to tab 0, marks the list stale and refreshes, so the list shows
            // the new folder.
            pager.setCurrentItem(0, true);
            ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
            registerObserver();
            return;
        }
        if (adapter != null && adapter.currentPath.length() > 0) {
            adapter.setCurrentPath("");
            pager.setCurrentItem(0, true);
            ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
            registerObserver();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Inner class so that its callbacks can reach the activity's views and methods. Both callbacks
     * hand their work to the UI thread through runOnUiThread.
     */
    class AppStateObserver implements MeasurementListManager.RefreshListener {

        AppStateObserver() {
        }

        /**
         * Exceptions from showWaitState are swallowed, so a progress update cannot end the
         * refresh.
         */
        private void postProgress(String msg, int iPercent) {
            try {
                showWaitState(msg, iPercent);
            } catch (Exception e) {
            }
        }

        @Override
        public void onProgress(int iPercent, String msg) {
            final AppStateObserver self = this;
            runOnUiThread(() -> self.postProgress(msg, iPercent));
        }

        @Override
        public void onLoaded(Vector<Measurement> loagedMeasurements) {

            final ResponseActivity host = ResponseActivity.this;
            host.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshList();
                                if (firstLoad) {
                                    firstLoad = false;
                                    // A null or empty list after the first load shows an alert
                                    // asking the user to create a measurement first.
                                    if (ApplicationHifiApps.appState.loadedMeasurements == null
                                            || ApplicationHifiApps.appState.loadedMeasurements.size() == 0) {
                                        DialogHelper.showAlert(
                                                host,
                                                DeviceDiagnostics.chooseStringByLocale("Attention", "Achtung"),
                                                DeviceDiagnostics.chooseStringByLocale("Please create at least one measurement to display the results.",
                                                        "Zur Anzeige der Ergebnisse muss mindestens eine Messung fertiggestellt sein!")
                                        );
                                    } else if (MeasurementListManager.measurementToShow == null) {
                                        // Only when no particular measurement was requested
                                        // through the intent, the user is reminded to select at
                                        // least one.
                                        if (ResponseActivity.this.getSelectedMeasurements().size() == 0) {
                                            DialogHelper.showLongToast(host.getString(R.string.please_select_at_least_1_m), host);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // Logged with a null context, since the call is made inside the
                                // anonymous Runnable.
                                FileStorage.logError(null, TAG, "35344 ", e);
                            } finally {
                                showWaitState(null, 0);
                            }
                        }
                    });

        }
    }

    /**
     * Config tab: it shows the floor range, the grade labels and the channel rating, plus four
     * checkboxes that decide which diagrams the report includes. The text values are written back
     * to appState.settings in onPause, while checkbox changes are saved immediately.
     */
    public static class ConfigFragment extends Fragment {
        @Override
        public void onPause() {
            ResponseActivity host = (ResponseActivity) getActivity();
            ClickLogger.logStart(host, this);
            // the report settings as the sp_setup group's editors left them
            ApplicationHifiApps.appState.settings.put(DebugLog.KEY_FLOOR_RANGE, ((TextView) getView().findViewById(R.id.textViewRACONF_floorRange)).getText().toString());
            // The grade text comes from the EditText, so anything typed directly into it is saved
            // as well.
            ApplicationHifiApps.appState.settings.put(DebugLog.gradientLabelsKey, ((TextView) getView().findViewById(R.id.editTextRACONF_grades)).getText().toString());
            ApplicationHifiApps.appState.settings.put(DebugLog.KEY_CHANNEL_RATING, ((TextView) getView().findViewById(R.id.textViewRACONF_channelRating)).getText().toString());
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            ResponseActivity host = (ResponseActivity) getActivity();

            ClickLogger.logResume(getView(), host);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_response_conf, container, false);

            TestConfig tc = SetupPreferenceActivity.getTestConfig(getActivity());

            boolean has_sp_setup_stuff = EnumSet.of(TestMode.sp_setup, TestMode.all_test).contains(tc.testMode);
            boolean is_ra_meter = EnumSet.of(TestMode.ra_meter, TestMode.all_test).contains(tc.testMode);

            root.findViewById(R.id.llRACONF_sp_setup_stuff).setVisibility(has_sp_setup_stuff ?
                    android.view.View.VISIBLE : android.view.View.GONE);
            root.findViewById(R.id.checkboxRACONF_showT60).setVisibility(is_ra_meter ?
                    android.view.View.VISIBLE : android.view.View.GONE);
            root.findViewById(R.id.checkboxRACONF_showWF).setVisibility(is_ra_meter ?
                    android.view.View.VISIBLE : android.view.View.GONE);
            root.findViewById(R.id.checkboxRACONF_showSP).setVisibility(is_ra_meter ?
                    android.view.View.VISIBLE : android.view.View.GONE);
            root.findViewById(R.id.checkboxRACONF_showROOM).setVisibility(is_ra_meter ?
                    android.view.View.VISIBLE : android.view.View.GONE);
            final ResponseActivity host = (ResponseActivity) getActivity();
            final TextView floor = root.findViewById(R.id.textViewRACONF_floorRange), rating = root.findViewById(R.id.textViewRACONF_channelRating);
            final android.widget.EditText grades = root.findViewById(R.id.editTextRACONF_grades);
            // The views are filled from settings, and onPause reads these same views back, so
            // unchanged values are written back as they were.
            floor.setText(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_FLOOR_RANGE));
            grades.setText(ApplicationHifiApps.appState.settings.get(DebugLog.gradientLabelsKey));
            rating.setText(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_CHANNEL_RATING));
            // The dialog edits the floor TextView itself, and onPause then saves that text to
            // settings.
            floor.setOnClickListener(v -> edit(TwoValuesDialogFragment.newInstance(host, floor, 20, 500, 20, 1000, "Floor bounce range", null, "Hz", null)));
            // The grades dialog receives both the rating view and the grades field.
            rating.setOnClickListener(v -> edit(app.ui.GradesDialogFragment.newInstance(host, rating, grades)));
            // each checkbox puts its diagram into the summary and its export, or leaves it out
            String[] keys = {ClickLogger.KEY_T60, ClickLogger.KEY_WF, ClickLogger.KEY_SP, ClickLogger.KEY_ROOM};
            int[] ids = {R.id.checkboxRACONF_showT60, R.id.checkboxRACONF_showWF, R.id.checkboxRACONF_showSP, R.id.checkboxRACONF_showROOM};
            for (int i = 0; i < ids.length; i++) {
                final String key = keys[i];
                android.widget.CheckBox box = root.findViewById(ids[i]);
                // Each box starts from ClickLogger.exported(key). A change is stored at once under
                // "export" + key as the string "true" or "false".
                box.setChecked(ClickLogger.exported(key));
                box.setOnCheckedChangeListener((b, checked) -> ApplicationHifiApps.appState.settings.put("export" + key, "" + checked));
            }

            return root;
        }

        /** Opens an editor over the screen, as the RESULT tab opens its diagrams. */
        private void edit(androidx.fragment.app.DialogFragment editor) {
            // The editor is added over the whole activity content and not to the back stack.
            getParentFragmentManager().beginTransaction().add(android.R.id.content, editor).commit();
        }
    }

    /**
     * RESULT tab: shows the report HTML in a WebView, offers export to a picked folder and sending
     * by mail, and opens the diagram dialogs. host is set in onCreateView and used by all the
     * callbacks.
     */
    public static class TextFragment extends Fragment {

        ResponseActivity host;

        /**
         * Runs when the folder picker for request code 44 returns. It builds the HTML again,
         * checking access to the export addon at this point, and writes it into the picked tree as
         * <measurementName>.html. A null result from buildExportHtml ends it without writing, and
         * exceptions are logged.
         */
        private void handleExportResult(Intent resultData) {
            try {
                FileStorage.setCrashlyticsSetting(host, true, TAG, FileStorage.DiagnosticKey.last_UI_action, ".EXPORT_RESULT_HTML");

                String treeDocId = DocumentsContract.getTreeDocumentId(resultData.getData());
                Uri doc_uri = DocumentsContract.buildDocumentUriUsingTree(resultData.getData(), treeDocId);
                DocumentFile.fromTreeUri(host, doc_uri);

                ContentResolver contentResolver = host.getContentResolver();

                ResponseActivity activity = (ResponseActivity) getActivity();

                String html = buildExportHtml(
                        activity,
                        ApplicationHifiApps.appState.features.checkAccess(activity,
                                true,
                                TestMode.ra_meter,
                                "ra_meter.export")
                );
                if (html == null) {
                    return;
                }

                FileStorage.writeStringToUri(contentResolver, doc_uri, activity, html, ApplicationHifiApps.appState.eventLogger.measurementName + ".html");

            } catch (Exception e) {
                FileStorage.logError(host, TAG, "47965 ", e);
            }
        }


        /**
         * Given to the diagram dialogs and renderers; in ra_meter mode its action renders the
         * report text again.
         */
        class RefreshCallback implements DialogHelper.SimpleCallback {
            @Override
            public void onAction() {
                boolean is_ra = SetupPreferenceActivity.getTestConfig(host).testMode == TestMode.ra_meter;
                if (is_ra) {
                    refreshText(host, true);
                }
            }
        }


        /**
         * The HTML is built first only to check that an export is possible; a null result stops
         * before the picker opens. The file is written later by handleExportResult, which builds
         * it again.
         */
        private void startExport(boolean exportOK, View arg0) {
            FileStorage.setCrashlyticsSetting(host, true, TAG, FileStorage.DiagnosticKey.last_UI_action, ".buttonTXTexport.onClick");
            String html = buildExportHtml(host, exportOK);
            if (html == null) {
                return;
            }


            Intent data = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            data.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(data, 44);
        }

        /**
         * Fills the image placeholders of appState.note and returns the finished HTML.
         * appState.note itself stays unchanged, since replace returns new strings. It returns null
         * when there is nothing to export or when a needed diagram could not be rendered. Any
         * other error returns a short error page instead of null, so callers go on with that page.
         */
        private String buildExportHtml(ResponseActivity activity, boolean exportOK) {
            MeasurementListManager state = ApplicationHifiApps.appState;
            if (state.note == null
                    || state.eventLogger.measurements.size() == 0) {
                DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale("No Document to send: ", "Nichs zum Senden: ") +
                        activity.getString(R.string.please_select_at_least_1_m), activity);
                return null;
            }
            try {

                // keys, placeholders and the renderers below are matched by index: 0 FR, 1 IR, 2
                // T60, 3 WF, 4 SP, 5 ROOM.
                String[] keys = {
                        ClickLogger.KEY_FR,
                        ClickLogger.KEY_IR,
                        ClickLogger.KEY_T60,
                        ClickLogger.KEY_WF,
                        ClickLogger.KEY_SP,
                        ClickLogger.KEY_ROOM};
                String[] placeholders = {
                        "<!--$IMG_FR_BASE64$-->",
                        "<!--$IMG_IR_BASE64$-->",
                        "<!--$IMG_T60_BASE64$-->",
                        "<!--$IMG_WF_BASE64$-->",
                        "<!--$IMG_SP_BASE64$-->",
                        "<!--$IMG_ROOM_BASE64$-->"};

                RefreshCallback cb = new RefreshCallback();

                // Static image renderers, called by index.
                java.util.List<java.util.function.BiFunction<ResponseActivity, DialogHelper.SimpleCallback, String>> plotterFSncs = java.util.Arrays.asList(
                        IrPlotHelper.FrPlotFragment::showFrPlot,
                        IrPlotHelper.IrPlotFragment::showInfo,
                        IrPlotHelper.T60Fragment::requestPlotImage,
                        IrPlotHelper.WaterfallFragment::showWaterfall,
                        IrPlotHelper.SoundPressureFragment::showSpectrogramImage,
                        IrPlotHelper.HeatmapFragment::showFragment);

                TestConfig tc = SetupPreferenceActivity.getTestConfig(host);
                boolean isSpMode = EnumSet.of(TestMode.sp_setup, TestMode.all_test).contains(tc.testMode);
                // In sp_setup and all_test modes only the first two entries (FR and IR) are
                // filled; the other modes fill all six.
                int cntForOuterFor = isSpMode ? 2 : 6;
                String note = ApplicationHifiApps.appState.note;
                boolean errorFound = false;

                for (int i = 0; i < cntForOuterFor; i++) {
                    String html = null;
                    try {
                         // The renderer is called only when the extras entry for this key equals
                         // NO_IMAGE; otherwise the placeholder is replaced with an empty string.
                         if (ClickLogger.NO_IMAGE.equals(state.extras.get(keys[i]))) {
                             html = plotterFSncs.get(i).apply(activity, cb);
                             // A renderer returning null cancels the whole export, not just this
                             // image.
                             if (html == null) {
                                DialogHelper.showLongToast("Please check the following diagram first!", activity);
                                 return null;
                             }
                         } else {
                            html = "";
                        }
                        // FR (index 0) is always filled. Without the export addon, the other
                        // placeholders get a hint only if the note does not yet contain "Export
                        // and Mail". For example, with six entries: i=0 gets the image, i=1 gets
                        // the hint, and i=2 to 5 get "", so the hint appears once.
                        if (exportOK || i == 0) {
                            note = note.replace(placeholders[i], html);
                        } else {
                            // Without the export addon the images are left out.
                            String hint = "";
                            if (note.indexOf("Export and Mail") < 0) {
                                hint = getString(R.string.need_ra_meter_export)
                                        + " Export and Mail";
                            }
                            note = note.replace(placeholders[i], hint);
                        }
                    } catch (Exception e) {
                        // The error for one image is logged, and the loop moves on to the next
                        // image; a single toast after the loop reports that some images failed.
                        FileStorage.logError(activity, TAG, "83044 ", e);
                        errorFound = true;

                    }
                }
                if (errorFound) {
                    DialogHelper.showLongToast(DeviceDiagnostics.chooseStringByLocale(
                            /*en*/"Not all graphics could be imported. Possible reason: memory shortage.",
                            /*de*/"Nicht alle Grafiken konnten übernommen werden. Möglicher Grund: Speichermangel."),
                            activity
                    );
                }
                return note;

            } catch (Exception e) {
                FileStorage.logError(activity, TAG, "83145 ", e);
                return "<html><body> Error 83045: " + e.getMessage() + "</body></html>";
            }

        }

        /**
         * Mails the report as an HTML attachment. Without the export addon the user is warned, but
         * the mail is still prepared with the images left out by buildExportHtml. The file is
         * written to a temporary location and shared through the FileProvider authority, with read
         * permission granted to the receiving app.
         */
        private void sendMail(boolean exportOK, View arg0) {

            try {
                String htmlStatsMailForm = buildExportHtml(host, exportOK);
                if (!exportOK) {
                    DialogHelper.showLongToast(getString(R.string.need_ra_meter_export) +
                            " Export and Mail", host);
                }

                FileStorage.setCrashlyticsSetting(host, true, TAG, FileStorage.DiagnosticKey.last_UI_action, ".buttonTXTmail.onClick Plugin vorhanden=" + exportOK);

                if (htmlStatsMailForm == null) {
                    return;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");

                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "soundlab measurement " + ApplicationHifiApps.appState.eventLogger.measurementName);
                i.putExtra(Intent.EXTRA_TEXT, "See attachment for measurement " + ApplicationHifiApps.appState.eventLogger.measurementName);
                String fileNameForSend = ApplicationHifiApps.appState.eventLogger.measurementName + ".html";
                File fileToSend = FileStorage.writeTempFile(host, htmlStatsMailForm, fileNameForSend);
                FileStorage.logDebug(getActivity(), TAG, "fileToSend =" + fileToSend);
                i.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(host,
                                "com.calvirio.lt_delay.fileprovider",
                                fileToSend));

                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // This second setType replaces the earlier "plain/text".
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Email "));


            } catch (Exception e) {
                FileStorage.logError(host, TAG, "75475 ", e);
            }

        }

        @Override
        public void onResume() {
            super.onResume();
            boolean exportOK = true;
            // The on-screen report is always rendered with exportOK set to true.
            refreshText((ResponseActivity)getActivity(), exportOK);
        }

        /**
         * Rebuilds the report on every call. A new ClickLogger replaces the shared eventLogger,
         * and its HTML, placeholders still in place, becomes appState.note, which buildExportHtml
         * fills later. hostActivity is stored for the JavaScript bridge. trace records how far the
         * method got ("1_", "2_") for the error log.
         */
        public synchronized void refreshText(final ResponseActivity host,
                                             final boolean exportOK) {
            StringBuilder trace = new StringBuilder();
            try {
                trace.append("1_");
                ApplicationHifiApps.appState.eventLogger = new ClickLogger(
                        host
                );
                ApplicationHifiApps.appState.note = ApplicationHifiApps.appState.eventLogger.buildHtml();
                ApplicationHifiApps.appState.eventLogger.hostActivity = host;

                String html = ApplicationHifiApps.appState.note;

                // The shop button is inserted only into the displayed copy; appState.note keeps
                // the placeholder.
                html = html.replace(ClickLogger.SHOP_PLACEHOLDER, "<button type=\"button\" onclick=\"Android.openshop(\'xxx\')\" class=\"bt\"> <H1>SHOP</H1> </button>");
                trace.append("2_");

                final WebView webView = (WebView) host.findViewById(R.id.webViewTXT);
                final String html2 = html;

                // Load again after a short delay, looking the WebView up anew if it was not there yet.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        WebView webView3 = webView == null ? (WebView) host.findViewById(R.id.webViewTXT) : webView;
                        loadHtml(webView3, html2);
                    }
                }, 500);

                loadHtml(webView, html);

            } catch (Exception e) {
                FileStorage.logError(host, TAG, "43675 " + trace, e);
            }
        }

        /**
         * Skips a missing WebView. It clears cache and history before each load so that stale
         * content does not remain, loads the HTML with an empty base URL, enables JavaScript and
         * zoom, and then exposes the "Android" object. An object added with addJavascriptInterface
         * becomes visible to JavaScript only from the next page load.
         */
        synchronized void loadHtml(WebView webView, String html) {

            if (webView == null) return;
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);

            class MyJavaScriptInterface {
                @JavascriptInterface
                @SuppressWarnings("unused")
                public void openshop(String aID) {
                    try {
                        ResponseActivity host = ApplicationHifiApps.appState.eventLogger.hostActivity;
                        boolean unlocked = BillingActivity.debugUnlocked;

                        Intent i = new Intent(
                                host,
                                BillingActivity.class);
                        ApplicationHifiApps.appState.eventLogger.hostActivity.startActivity(i);
                    } catch (Exception e) {
                        FileStorage.logError(ApplicationHifiApps.appState.eventLogger.hostActivity, TAG, "46367 ", e);
                    }
                }
            }
            webView.addJavascriptInterface(new MyJavaScriptInterface(), "Android");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 44 belongs to the picker opened by startExport.
            if (requestCode == 44) {
                handleExportResult(data);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View root;

            root = inflater.inflate(R.layout.fragment_response_txt, container, false);
            final ResponseActivity host = this.host = (ResponseActivity) getActivity();
            TestConfig config = SetupPreferenceActivity.getTestConfig(host);
            final boolean exportOK = ApplicationHifiApps.appState.features.checkAccess(host, true, TestMode.ra_meter, "ra_meter.export");

            root.findViewById(R.id.buttonTXTexport).setOnClickListener(
                    (arg0) -> startExport(exportOK, arg0)
            );
            root.findViewById(R.id.buttonTXTmail).setOnClickListener(
                    (arg0) -> sendMail(exportOK, arg0)
            );

            final GraphClickListener graphListener = new GraphClickListener(host);
            // The room diagram buttons are wired only in ra_meter mode, and hidden in all others,
            // including all_test.
            boolean has_room_mode = EnumSet.of(TestMode.ra_meter).contains(config.testMode);
            if (has_room_mode) {
                root.findViewById(R.id.buttonTXTwaterfall).setOnClickListener(graphListener);
                root.findViewById(R.id.buttonTXTspectro).setOnClickListener(graphListener);
                root.findViewById(R.id.buttonTXTt60).setOnClickListener(graphListener);
                root.findViewById(R.id.buttonTXTroomDist).setOnClickListener(graphListener);
            } else {
                root.findViewById(R.id.buttonTXTwaterfall).setVisibility(View.GONE);
                root.findViewById(R.id.buttonTXTspectro).setVisibility(View.GONE);
                root.findViewById(R.id.buttonTXTt60).setVisibility(View.GONE);
                root.findViewById(R.id.buttonTXTroomDist).setVisibility(View.GONE);
            }
            root.findViewById(R.id.buttonTXTshowFR).setOnClickListener(graphListener);
            root.findViewById(R.id.buttonTXTshowIR).setOnClickListener(graphListener);
            return root;
        }

        /**
         * Maps the clicked button to its diagram dialog and adds it over the activity content,
         * outside the back stack. _pos labels the button for the crash diagnostics.
         */
        class GraphClickListener implements View.OnClickListener {

            ResponseActivity host;

            GraphClickListener(ResponseActivity host) {
                this.host = host;
            }

            @Override
            public void onClick(View view) {
                String _pos = "none";
                FragmentManager fm;
                androidx.fragment.app.DialogFragment dialog = null;

                fm = host.getSupportFragmentManager();
                RefreshCallback cb = new RefreshCallback();
                if (view.getId() == R.id.buttonTXTshowFR) {
                    dialog = IrPlotHelper.FrPlotFragment.newInstance(host, cb);
                    _pos = "FR";
                }
                if (view.getId() == R.id.buttonTXTshowIR) {
                    dialog = IrPlotHelper.IrPlotFragment.newInstance(host, IrPlotHelper.IrPlotFragment.FftMode.NORMAL, cb);
                    _pos = "IR";
                }
                if (view.getId() == R.id.buttonTXTwaterfall) {
                    dialog = IrPlotHelper.WaterfallFragment.newInstance(host, cb);
                    _pos = "WF";
                }
                if (view.getId() == R.id.buttonTXTspectro) {
                    dialog = IrPlotHelper.SoundPressureFragment.newInstance(host, cb);
                    _pos = "SP";
                }
                if (view.getId() == R.id.buttonTXTt60) {
                    dialog = IrPlotHelper.T60Fragment.newInstance(host, cb);
                    _pos = "T60";
                }
                if (view.getId() == R.id.buttonTXTroomDist) {
                    dialog = IrPlotHelper.HeatmapFragment.newInstance(host, cb);
                    _pos = "Z1";
                }

                FileStorage.setCrashlyticsSetting(host, true, TAG, FileStorage.DiagnosticKey.last_UI_action, ".ShowFR_IR_DlgButtonOnClickListener.onClick " + _pos);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                transaction.add(android.R.id.content, dialog).commit();
            }
        }
    }

    /**
     * Pager adapter for the SELECT, RESULT and config tabs.
     */
    public class PagerAdapter extends FragmentStateAdapter {

        /**
         * The list defines both the number of pages and the order of the tab titles, which must
         * match the positions in createFragment.
         */
        private ArrayList<String> tabTitles = new ArrayList<>();


        public PagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);

            tabTitles =
                    new ArrayList<String>();
            tabTitles.add(
                    DeviceDiagnostics.chooseStringByLocale("SELECT", "AUSWAHL"));
            tabTitles.add(
                    DeviceDiagnostics.chooseStringByLocale("RESULT", "ERGEBNIS"));
            tabTitles.add(
                    "config"
            );
        }

        /**
         * An index past the end yields the marker "ERR 94534" instead of an exception.
         */
        public String getTabTitle(int index) {
            if (tabTitles == null || index >= tabTitles.size()) {
                return "ERR 94534";
            }
            return tabTitles.get(index);
        }


        @Override
        public int getItemCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return IrPlotHelper.ImportFragment.newInstance(ResponseActivity.this);
                case 1:
                    return new TextFragment();
                case 2:
                    return new ConfigFragment();
                default:
                    FileStorage.logError(null, TAG, "54864 _pos=" + position, null);
                    return null;
            }
        }
    }
}
