/*
 * Asks the user to confirm deleting one list row, which is either a measurement or a folder. YES
 * hands this listener to ConfirmDeleteListener, which reads its adapter, measurement and folder
 * fields to do the deletion. NO closes the dialog and changes nothing.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core.DeviceDiagnostics;

import dsp.Measurement;

class DeleteClickListener implements View.OnClickListener {
    final MeasurementListAdapter adapter;
    /**
     * Null for folder rows; ConfirmDeleteListener uses this to choose between its two branches.
     */
    final Measurement measurement;
    final MeasurementListAdapter.FolderGroup folder;

    DeleteClickListener(MeasurementListAdapter adapter, Measurement m, MeasurementListAdapter.FolderGroup folder) {
        this.adapter = adapter;
        this.measurement = m;
        this.folder = folder;
    }

    @Override
    public void onClick(View view) {
        final StringBuilder dbg = new StringBuilder();
        // Drops a leading five-character "LIST_" prefix from the shown name, so "LIST_Kitchen"
        // appears as "Kitchen". Names without the prefix are shown unchanged.
        String name = measurement != null ? (measurement.path.startsWith("LIST_") ? measurement.path.substring(5) : measurement.path)
                : (folder.folderName.startsWith("LIST_") ? folder.folderName.substring(5) : folder.folderName);
        String s = dbg + name
                + DeviceDiagnostics.chooseStringByLocale(" really delete it forever?", " wirklich endgültig löschen?");

        AlertDialog.Builder all = new AlertDialog.Builder(adapter.activity);
        all.setTitle("");
        all.setMessage(s);
        // Not cancelable, so back or an outside tap cannot close it; only YES or NO can.
        all.setCancelable(false)
                .setPositiveButton("YES", new ConfirmDeleteListener(this))
                .setNegativeButton("NO", (dialog, id) -> doNothing(dialog, id));
        all.show();
    }

    private static void doNothing(DialogInterface dialog, int id) {
    }
}
