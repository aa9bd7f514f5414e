/*
 * Feeds a ListView with the measurements in appState.loadedMeasurements, grouped by folder.
 * Position 0 is a header row with the current path and the edit-folder and back-to-root buttons.
 * The rows below it are the subfolders at currentPath and then the measurements lying directly in
 * it. buildEntries fills the cached folders and looseMeasurements lists; clearCache and
 * setCurrentPath reset them, and getCount clears them on every call, so each redraw reflects the
 * shared list. Row buttons toggle visibility, open a folder or an edit dialog, export a folder, or
 * start a delete through DeleteClickListener.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.MeasurementDialogFragment;
import com.calvirio.hifiapps.ResponseActivity;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import dsp.Measurement;
import dsp.MeasurementSeries;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

public class MeasurementListAdapter extends BaseAdapter {

    /**
     * Also used as the log tag by ConfirmDeleteListener.
     */
    static final String TAG = MeasurementListAdapter.class.getSimpleName();

    private LayoutInflater inflater = null;
    /**
     * Together with folders, a cache of the current level; a null folders tells buildEntries to
     * rebuild both lists.
     */
    private ArrayList<Measurement> looseMeasurements;
    private ArrayList<FolderGroup> folders;
    /**
     * Path of the shown folder relative to the root, joined with File.separator; "" is the root.
     * Its segments carry the "LIST_" prefix, e.g. "LIST_A/LIST_B".
     */
    public String currentPath = "";
    /**
     * Package-visible so the delete listeners can reach the activity and its adapter.
     */
    ResponseActivity activity;
    private TextView topPathView;

    public MeasurementListAdapter(Activity a) {
        activity = (ResponseActivity) a;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // The cache is dropped on every count, so the list always reflects appState.loadedMeasurements.
        // After clearCache, buildEntries sets both lists, so the count is 1 + folders + loose. For
        // example, 2 folders and 3 loose give 6.
        clearCache();
        buildEntries();
        return 1 + (looseMeasurements != null ? looseMeasurements.size() + folders.size() : 0);
    }

    /**
     * The position itself serves as the item; getView builds each row from the position alone.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 is always the header; every other position is a folder or measurement row.
        if (position == 0) return buildTopRow(convertView, parent);
        return buildRow(position, convertView, parent);
    }

    public View buildTopRow(View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_measurement_top, null);
        topPathView = convertView.findViewById(R.id.textViewMlTopPath);
        try {
            // A recycled view may come from an ordinary row and lack the header text view, so the
            // header layout is inflated again.
            if (topPathView == null) {
                convertView = inflater.inflate(R.layout.list_row_measurement_top, null);
                topPathView = convertView.findViewById(R.id.textViewMlTopPath);
            }
            // Strips the "LIST_" prefix that follows a separator. "LIST_Living" shows as "Living",
            // "LIST_A/LIST_B" as "A/B", and the root shows as "/".
            topPathView.setText((File.separator + currentPath.replace(File.separator + "LIST_", File.separator)).replace(File.separator + "LIST_", ""));
            Button editBtn = convertView.findViewById(R.id.buttonMlEditFolder);
            // Both buttons show only inside a folder. Edit becomes INVISIBLE at the root and keeps
            // its space, while back-to-root becomes GONE.
            editBtn.setVisibility(currentPath.length() > 1 ? View.VISIBLE : View.INVISIBLE);
            editBtn.setOnClickListener(this::onEditFolder);
            Button backtoroot = convertView.findViewById(R.id.buttonMlBackToRoot);
            backtoroot.setVisibility(currentPath.length() > 1 ? View.VISIBLE : View.GONE);
            backtoroot.setOnClickListener(this::onBackToRoot);
        } catch (Exception e) {
            // Failures are only logged; the header view is returned as far as it got.
            FileStorage.logError(activity, TAG, "54796" + " textViewMlTopPath=" + topPathView, e);
        }
        return convertView;
    }

    @SuppressLint("SetTextI18n")
    public View buildRow(int position, View convertView, ViewGroup parent) {
        StringBuffer dbg = new StringBuffer();
        try {
            // A fresh row is inflated every time and convertView is ignored, so no listeners from
            // an earlier row are carried over.
            convertView = inflater.inflate(R.layout.list_row_measurement, null);
            // Skips the header, so list position 1 becomes entry 0.
            position--;
            dbg.append("mList.size()=" + ApplicationHifiApps.appState.loadedMeasurements.size());
            buildEntries();
            // Entries below folders.size() are folders and the rest are loose measurements. With 2
            // folders, list position 3 becomes entry 2, which is looseMeasurements.get(0).
            FolderGroup folder = position < folders.size() ? folders.get(position) : null;
            Measurement m = position >= folders.size() ? looseMeasurements.get(position - folders.size()) : null;
            TextView thumb = convertView.findViewById(R.id.textViewMlThumbnail);
            TextView title = convertView.findViewById(R.id.textViewlrrhMlTitle);
            TextView detail = convertView.findViewById(R.id.textViewMlDetail);
            TextView date = convertView.findViewById(R.id.textViewMlDt);
            MaterialButtonToggleGroup showHideGroup = convertView.findViewById(R.id.materialButtonToggleGroupMlShowHide);
            Button showHideBtn = convertView.findViewById(R.id.buttonMlShowHide);
            // Registered on every row; for folder rows m is null, but the group is hidden below.
            showHideGroup.addOnButtonCheckedListener((g, id, check) -> updateVisibility(showHideBtn, m, g, id, check));
            if (m != null) {
                showHideGroup.setVisibility(View.VISIBLE);
                showHideBtn.setText("" + (m.shown ? DeviceDiagnostics.chooseStringByLocale("SHOWN", "SICHTB.") : DeviceDiagnostics.chooseStringByLocale("HIDDEN", "UNSB.")));
                DialogHelper.setButtonChecked(showHideGroup, R.id.buttonMlShowHide, m.shown);
                thumb.setWidth(15);
                int color = Color.RED;
                try {
                    // Any failure while parsing the stored color, including a missing one, leaves
                    // the thumbnail red.
                    color = Color.parseColor(m.color);
                } catch (Exception e) {
                }
                thumb.setTextColor(color);
                thumb.setText("/");
            } else {
                showHideGroup.setVisibility(View.GONE);
                thumb.setWidth(40);
                // The folder thumbnail shows the number of measurements counted in the group, in
                // red when at least one of them is shown.
                thumb.setTextColor(folder.marks.indexOf(FolderGroup.DISPLAY_MARK) > -1 ? Color.RED : Color.BLACK);
                thumb.setText("" + folder.marks.length());
                // Tapping a folder row toggles the visibility of the measurements lying directly
                // in that folder.
                convertView.setOnClickListener(v -> onFolderClick(folder, v));
            }
            Button detailsBtn = convertView.findViewById(R.id.buttonMlDetailsEdt);
            detailsBtn.setOnClickListener(v -> onDetailsClick(folder, m, v));
            Button delBtn = convertView.findViewById(R.id.buttonMlDelete);
            delBtn.setOnClickListener(new DeleteClickListener(this, m, folder));
            // Export is offered only for folder rows, and onExportClick assumes that folder is not
            // null.
            convertView.findViewById(R.id.buttonMlExport).setVisibility(folder != null ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.buttonMlExport).setOnClickListener(v -> onExportClick(folder, v));
            DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
            if (m != null) {
                // The title is the last path segment, so "LIST_A/m1" shows as "m1".
                int indexOf = m.path.lastIndexOf(File.separator);
                title.setText(indexOf >= 0 ? m.path.substring(indexOf + 1) : m.path);
                detail.setText(DeviceDiagnostics.nullToEmpty(m.memo));
                date.setText(m.date != null ? df.format(m.date) : "");
                detailsBtn.setText(R.string.edit);
            } else {
                title.setText(folder.folderName.startsWith("LIST_") ? folder.folderName.substring(5) : folder.folderName);
                detailsBtn.setText(R.string.details);
                date.setText(folder.earliestDate == null ? "no date" : df.format(folder.earliestDate));
                // Counts come from marks: each "x" is a hidden measurement. For marks "IxI" the
                // text is "3 measurements - 2 displayed."
                if (folder.marks.length() == 0) detail.setText("No measurements");
                else if (folder.marks.indexOf(FolderGroup.DISPLAY_MARK) == -1)
                    detail.setText(folder.marks.length() + " measurements - none displayed.");
                else
                    detail.setText(folder.marks.length() + " measurements - " + folder.marks.replace("x", "").length() + " displayed.");
            }
        } catch (Exception e) {
            // On failure the error is logged with the list size and the row is returned as far as
            // it was filled.
            FileStorage.logError(activity, TAG, "30513" + " dbg=" + dbg + " mList=" + ApplicationHifiApps.appState.loadedMeasurements, e);
        }
        return convertView;
    }

    /**
     * The button label follows the new check state. The measurement is saved only when its shown
     * flag really changes, but the activity is asked to reload on every check event.
     */
    private void updateVisibility(Button showHideBtn, Measurement m, MaterialButtonToggleGroup g, int id, boolean check) {
        try {
            showHideBtn.setText("" + (check ? DeviceDiagnostics.chooseStringByLocale("SHOWN", "SICHTB.")
                    : DeviceDiagnostics.chooseStringByLocale("HIDDEN", "UNSB.")));
            if (m != null && m.shown != check) {
                m.shown = check;
                m.saveVisibility(activity);
            }
            activity.reloadMeasurement(m);
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "45309" + " ", e);
        }
    }

    private void onFolderClick(FolderGroup folder, View v) {
        toggleFolderVisibility(folder);
    }

    /**
     * For a folder, the view moves one level down; for a measurement, an edit dialog opens.
     */
    private void onDetailsClick(FolderGroup folder, Measurement m, View v) {
        try {
            if (folder != null) {
                // Adds a separator only below the root: "" plus "LIST_A" gives "LIST_A", then
                // "LIST_A/LIST_B". setCurrentPath clears the cache, so the next draw lists the new
                // level.
                setCurrentPath(currentPath + (currentPath.length() > 0 ? "" + File.separator : "") + folder.folderName);
                activity.refreshList();
                activity.adapter.notifyDataSetChanged();
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                MeasurementDialogFragment editNameDialog = MeasurementDialogFragment.newInstance("", "", m, activity);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The dialog fragment is added over the activity content and put on the back
                // stack, so back closes it.
                fragmentTransaction.add(android.R.id.content, editNameDialog).addToBackStack(null).commit();
            }
        } catch (Exception e) {
            FileStorage.logError(activity, TAG, "50061" + " ", e);
        }
    }

    private void onEditFolder(View view) {
        try {
            // The current folder is the last segment of currentPath. Its "LIST_" prefix is
            // checked, then stripped for the prefilled name. RenameCallback receives the result.
            String lastDir = DeviceDiagnostics.lastToken(currentPath, File.separator);
            DeviceDiagnostics.check(lastDir.startsWith("LIST_"), "45365 lastDir=" + lastDir);
            String currentName = lastDir.substring(5);
            DialogHelper.showInputDialog(activity, "", "Enter new Name", currentName, "MD_MEASUREMENT_NAME", new RenameCallback());
        } catch (Exception e) {
            FileStorage.logError(null, TAG, "45366" + " ", e);
        }
    }

    private void onBackToRoot(View view) {
        try {
            // Going to the root clears the cache through setCurrentPath, unless the view is
            // already at the root.
            setCurrentPath("");
            activity.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            FileStorage.logError(null, TAG, "45368" + " ", e);
        }
    }

    private void onExportClick(FolderGroup folder, View v) {
        // Passes only the folder's own name, the single segment at the current level.
        activity.openExportTree(folder.folderName);
    }

    // Splits the measurements below currentPath into direct entries and subfolders, then sorts both lists.
    private void buildEntries() {
        // Reuses the cached lists until clearCache or setCurrentPath resets folders to null.
        if (folders != null) return;
        looseMeasurements = new ArrayList<>();
        Hashtable<String, FolderGroup> map = new Hashtable<>();
        if(currentPath.length()==0)
        for (Measurement m : ApplicationHifiApps.appState.loadedMeasurements) {
            // Counts separators by the length lost when they are removed. A count of zero means
            // the measurement lies at this level; "LIST_A/m1" has one and goes into folder
            // "LIST_A".
            if (m.path.length() - m.path.replace(File.separator, "").length() == 0)
                looseMeasurements.add(m);
            else {
                // The first segment names the group, so measurements in deeper subfolders are
                // counted in their top folder's marks too.
                String mainFolder = m.path.substring(0, m.path.indexOf(File.separator));
                if (map.get(mainFolder) == null) {
                    map.put(mainFolder, new FolderGroup(mainFolder, m));
                } else {
                    map.get(mainFolder).addMeasurement(m);
                }
            }
        }
        else
        for (Measurement m : ApplicationHifiApps.appState.loadedMeasurements) {
            // Below the root, only measurements under currentPath plus a separator belong to this
            // level.
            if(m.path.startsWith(currentPath+File.separator) && m.path.length()>currentPath.length()) {
                // Strips currentPath and its separator, so the same separator count decides
                // between a loose entry and a folder.
                String relPath = m.path.substring(currentPath.length()+1);
                if (relPath.length() - relPath.replace(File.separator, "").length() == 0)
                    looseMeasurements.add(m);
                else {
                    String mainFolder = relPath.substring(0, relPath.indexOf(File.separator));
                    if (map.get(mainFolder) == null) {
                        map.put(mainFolder, new FolderGroup(mainFolder, m));
                    } else {
                        map.get(mainFolder).addMeasurement(m);
                    }
                }
            }
        }
        // Hashtable order is arbitrary, so both lists are sorted next.
        Set<String> keys = map.keySet();
        folders = new ArrayList<>();
        for (String k : keys)
            folders.add(map.get(k));
        // Bubble sort of adjacent pairs, swapping whenever isNameGreaterNumeric returns true; size
        // minus one passes put every folder in place.
        for (int i = 0; i < folders.size() - 1; i++)
            for (int j = 0; j < folders.size() - 1; j++)
                if (FileStorage.isNameGreaterNumeric(folders.get(j).folderName, folders.get(j + 1).folderName)) {
                    FolderGroup s1 = folders.get(j);
                    folders.set(j, folders.get(j + 1));
                    folders.set(j + 1, s1);
                }
        for (int i = 0; i < looseMeasurements.size() - 1; i++)
            for (int j = 0; j < looseMeasurements.size() - 1; j++)
                if (FileStorage.isNameGreaterNumeric(looseMeasurements.get(j).path.replace(currentPath, ""), looseMeasurements.get(j + 1).path.replace(currentPath, ""))) {
                    Measurement s1 = looseMeasurements.get(j);
                    looseMeasurements.set(j, looseMeasurements.get(j + 1));
                    looseMeasurements.set(j + 1, s1);
                }
    }

    private void toggleFolderVisibility(FolderGroup folder) {
        // If none of the folder's measurements are shown, all are shown; otherwise all are hidden.
        boolean newState = folder.marks.indexOf(FolderGroup.DISPLAY_MARK) == -1 ? true : false;
        for (Measurement m : ApplicationHifiApps.appState.loadedMeasurements) {
            String folderPath = (currentPath.length() > 0 ? currentPath + File.separator : "") + folder.folderName;
            if (!m.path.startsWith(folderPath + File.separator)
                    || m.path.length() <= folderPath.length())
                continue;
            // relPath is relative to currentPath, so exactly one separator marks a direct child of
            // the folder. With currentPath "LIST_A" and folder "LIST_B", "LIST_A/LIST_B/m1" gives
            // "LIST_B/m1" and is changed, while "LIST_A/LIST_B/LIST_C/m2" has two separators and
            // is skipped.
            String relPath = m.path.substring(currentPath.length() + 1);
            int n = relPath.length() - relPath.replace(File.separator, "").length();
            if (n != 1) continue;// dont change anything, next level is folder.
            if (m.shown == newState) continue;
            m.shown = newState;
            m.saveVisibility(activity);
            activity.reloadMeasurement(m);
        }
        // Flags the state for an update before the activity refreshes its list.
        ApplicationHifiApps.appState.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        activity.refreshList();
    }

    /**
     * Synchronized with setCurrentPath, so a path change and its cache reset happen together.
     */
    public synchronized void clearCache() {
        looseMeasurements = null;
        folders = null;
    }

    public synchronized void setCurrentPath(String p) {
        // Null or an unchanged path keeps the cache and the current level.
        if (p == null) return;
        if (p.equals(currentPath)) return;
        clearCache();
        currentPath = p;
    }

    /**
     * Collects the measurements found under one folder name: a mark per measurement and the
     * earliest date.
     */
    static class FolderGroup {
        public Date earliestDate = new Date();
        String folderName;
        // one mark per measurement: DISPLAY_MARK if shown, "x" if hidden
        String marks = "";
        public static String DISPLAY_MARK = "I";

        FolderGroup(String folderName, Measurement m) {
            this.folderName = folderName;
            marks = marks + (m.shown ? DISPLAY_MARK : "x");
            // Replaces the initial date with the first measurement's date, which may be null; the
            // row then shows "no date".
            earliestDate = m.date;
        }

        public void addMeasurement(Measurement m) {
            marks = marks + (m.shown ? DISPLAY_MARK : "x");
            // Keeps the earliest non-null date and ignores null dates.
            if (m.date != null && (earliestDate == null || m.date.before(earliestDate))) earliestDate = m.date;
        }
    }

    /**
     * Receives the new name from the rename dialog and renames the current folder on disk, in its
     * series and in every loaded measurement path.
     */
    class RenameCallback implements DeviceDiagnostics.Callback {

        public void onResult(Hashtable<String, String> dVars) {
            String newName = "LIST_" + dVars.get("TEXT_1");
            // A length of 5 means the input was empty, so nothing is renamed.
            if (newName.length() == 5) return;
            String currentName = DeviceDiagnostics.lastToken(currentPath, File.separator);
            if (newName.equals(currentName)) return;
            // Refuses a name that already exists in "measurements" and shows an error toast
            // instead.
            String listName = FileStorage.fileExists(activity, "measurements", "" + newName) ? newName : null;
            if (listName != null) {
                DialogHelper.showLongToast("Error, The new name already exists!", activity);
                return;
            }
            // The series is looked up by the old path, before the folder is renamed.
            MeasurementSeries mSeries = MeasurementSeries.getSeries(currentPath, activity);
            FileStorage.renameFile(activity, currentName, newName);
            mSeries.renameFolder(newName);
            // Replaces the last segment: "LIST_A/LIST_B" renamed to "LIST_C" gives
            // "LIST_A/LIST_C".
            String newPath = currentPath.substring(0, currentPath.length() - currentName.length()) + newName;
            for (Measurement m : ApplicationHifiApps.appState.loadedMeasurements) // the listed ones, too
                if (m.path.startsWith(currentPath + File.separator)) m.path = newPath + m.path.substring(currentPath.length());
            // Only the last segment of currentPath is replaced.
            currentPath = newPath;
            // currentPath is set directly rather than through setCurrentPath, so the cache is not
            // cleared here; getCount rebuilds it on the next redraw.
            activity.refreshList();
        }

        public void onFinished() {
        }
    }
}
