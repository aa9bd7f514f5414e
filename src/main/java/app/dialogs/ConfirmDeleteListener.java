/*
 * Runs when the user confirms a delete. It removes either one measurement or a whole folder from
 * storage and from the shared appState.loadedMeasurements list, shows a toast, and redraws the
 * list. It reads the adapter, measurement and folder from the DeleteClickListener that created it.
 * For each row, buildRow sets exactly one of measurement and folder.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvirio.hifiapps.ApplicationHifiApps;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import dsp.MeasurementSeries;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    /**
     * Source of the adapter, activity and the target row; only read here.
     */
    final DeleteClickListener ref;

    ConfirmDeleteListener(DeleteClickListener ref) {
        this.ref = ref;
    }

    public void onClick(DialogInterface dialog, int id) {
        // A non-null measurement means a measurement row was deleted; otherwise the row was a
        // folder.
        if (ref.measurement != null) {
            ref.measurement.deleteFiles(ref.adapter.activity);
            // The adapter builds its entries from this shared list, so the measurement must leave
            // it to vanish from the view.
            ApplicationHifiApps.appState.loadedMeasurements.remove(ref.measurement);
            FileStorage.logDebug(ref.adapter.activity, MeasurementListAdapter.TAG, "ConfirmDelMeasurementListener Toast: \"Measurement deleted\"");
            Toast.makeText(ref.adapter.activity, "Measurement deleted", Toast.LENGTH_LONG).show();
        } else {
            // Folder branch: the directory is removed first, then its measurements are dropped
            // from memory.
            FileStorage.deleteDirectory(ref.adapter.activity, ref.folder.folderName);
            // Iterates backwards so that removing by index does not skip the next element. Any
            // path inside the folder is removed.
            for (int i = ApplicationHifiApps.appState.loadedMeasurements.size() - 1; i >= 0; i--)
                if (ApplicationHifiApps.appState.loadedMeasurements.get(i).path.startsWith(ref.folder.folderName + "/"))
                    ApplicationHifiApps.appState.loadedMeasurements.remove(i);
            FileStorage.logDebug(ref.adapter.activity, MeasurementListAdapter.TAG, "Toast: \"Deleted\"");
            Toast.makeText(ref.adapter.activity, DeviceDiagnostics.chooseStringByLocale("Deleted", "Gelöscht"), Toast.LENGTH_LONG).show();
        }
        FileStorage.logDebug(ref.adapter.activity, MeasurementListAdapter.TAG, "nach remove: Measurement.measurementList.size()" + ApplicationHifiApps.appState.loadedMeasurements.size());
        // Drops the cache so the list is rebuilt from appState.loadedMeasurements.
        ref.adapter.activity.adapter.clearCache();
        // Redrawing calls getCount, which rebuilds the entries from the shrunken list.
        ref.adapter.activity.adapter.notifyDataSetChanged();
    }


}
