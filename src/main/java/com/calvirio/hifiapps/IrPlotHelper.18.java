package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.calvirio.lt_delay.R;

import java.io.File;
import dsp.MeasurementSeries;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.dialogs.DialogHelper;
import app.dialogs.MeasurementListAdapter;
import dsp.Measurement;

@SuppressLint("SetTextI18n")
class IrPlotHelper {

    private static final String logTag = "IrPlotHelper";
    private static double firstPlotValue;
    private static double secondPlotValue;
    private static double thirdPlotValue;
    private static double fourthPlotValue;
    private static double fifthPlotValue;
    private static double sixthPlotValue;
    private static double seventhPlotValue;

    static class PlotException extends Exception {};



    public static class ImportFragment extends Fragment {



        ResponseActivity responseActivity;
        ActivityResultLauncher<Intent> pickTreeLauncher;

        /**
         * Static, so the flag is shared by every instance in the process. Only the first onResume
         * after the class loads refreshes the list, and later fragments skip it.
         */
        private static boolean firstResume = true;

        //----------------------------
        public static ImportFragment newInstance(ResponseActivity responseActivity) {
            ImportFragment fragment = new ImportFragment();

            Bundle args = new Bundle();
            fragment.setArguments(args);
            // The list is refreshed on the activity passed in. The responseActivity field is not
            // set here; onCreateView fills it in.
            responseActivity.updateMeasurementList();
            return fragment;
        }
        //--------------------------------------------------------

        private void launchTreePicker() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Read permission is requested for the picked tree so its children can be listed
                // and copied.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pickTreeLauncher.launch(intent);
            } catch (Exception e) {
                FileStorage.logError(getActivity(),logTag, "43564 ", e);
            }
        }//launchTreePicker
        //------------------------
        @Override
        public void I0() {
            super.I0();
        }
        //------------------------------------------------------------
        @Override
        public void onResume() {
            super.onResume();
            // The debug message says "erstaufruf", meaning first call.
            FileStorage.logDebug(getActivity(),logTag, "onResume AA erstaufruf="+firstResume);
            ResponseActivity ca = (ResponseActivity) getActivity();
            if(firstResume) {
                firstResume=false;
                ca.updateMeasurementList();

            };//if first
        }//onResume
        //-----------------

        @Override
        public void P0() {
            super.P0();
            ResponseActivity ca = (ResponseActivity) getActivity();
        }//P0
        //-----------------

        @Override
        public void Q0() {
            super.Q0();
        }
        //-----------------




        //----------------------------------------------------------------------------------
        public void importSeries(DocumentFile dflLevel0, ContentResolver resolver, StringBuilder res) {
            try {
                ContentResolver resolverx = responseActivity.getContentResolver();

                // Children are listed once, before any copying starts.
                DocumentFile[] flChilds = dflLevel0.listFiles();
                String series = dflLevel0.e();

                // Every series writes its name into res, even if copying fails later. So a
                // non-empty res means at least one series was found, not that it was imported.
                res.append(series +": ");

                // Local names get a "LIST_" prefix unless they already have one. For example,
                // "Room1" becomes "LIST_Room1", and "LIST_Room1" stays as it is.
                if (!series.startsWith("LIST_")) series= "LIST_"+series;
                FileStorage.ensureMeasurementDir(getActivity(),series,"importOneMeasurementSeries.1");

                for (DocumentFile dflSeries : flChilds) {
                    if (dflSeries.g()) {
                        // Each subfolder becomes one measurement inside the series, for example
                        // "LIST_Room1/Left".
                        String subfolder=series + File.separator+dflSeries.e();
                        res.append(dflSeries.e()+" ");//new meas found
                        FileStorage.ensureMeasurementDir(getActivity(),subfolder,"importOneMeasurementSeries.2");
                        DocumentFile[] flElements = dflSeries.listFiles();

                        for (DocumentFile ep : flElements) {
                            Uri uri = ep.getUri();
                            // A failed copy here is caught by the outer try, so the rest of this
                            // series is skipped.
                            FileStorage.copyUriToFile(resolverx, uri, subfolder, responseActivity);
                        }
                    } else if (dflSeries.h()) {
                        // Loose files go straight into the series folder. A failed copy is logged
                        // and the loop carries on.
                        try {
                            Uri uri = dflSeries.getUri();
                            FileStorage.copyUriToFile(resolverx, uri, series, responseActivity);
                        } catch (Exception e) {
                            FileStorage.logError(getActivity(),logTag, "0000 ", e);
                        }//try
                    }//elseif h()
                }
                res.append(" \n");
            } catch (Exception e) {
                FileStorage.logError(getActivity(),logTag, "57456 ", e);
            }
        }//importSeries
        //-------------------------------------------------------
        public void importRecursive(DocumentFile dflLevel0, ContentResolver resolver,StringBuilder newseries) {
            if (dflLevel0.g()) {
                // A null result marks this folder as a series, so it is imported without going
                // deeper. Anything else is searched one level further down.
                if (MeasurementSeries.checkForAllXml( getActivity(), dflLevel0, resolver) == null) { //check if series or folder
                    importSeries(dflLevel0, resolver,newseries); //it is a series, import it, no recursion
                } else {  // go deeper into recursion
                    DocumentFile[] children = dflLevel0.listFiles();
                    // Recursion follows the folder tree as deep as it goes. Entries that are not
                    // directories are skipped at the top.
                    for (DocumentFile child : children) {
                        importRecursive(child, resolver,newseries);
                    }//for
                }//else
            }//if g()
        }//importRecursive
        //-------------------------------------------------------------

        private void onImportZipClick(View view) {
            launchTreePicker();
        }
        //----------------------------------------------------------------------
        private void handleTreeResult(Intent aintent) {
            try {
                StringBuilder sb = new StringBuilder();
                // The tree URI from the picker is turned into a document URI for its root, so that
                // DocumentFile can walk it.
                String treeUri = DocumentsContract.getTreeDocumentId(aintent.getData());
                Uri flTreeUri = DocumentsContract.buildDocumentUriUsingTree(aintent.getData(), treeUri);
                DocumentFile dflLevel0 = DocumentFile.d(responseActivity, flTreeUri);
                if (dflLevel0 != null) {
                    importRecursive(dflLevel0, responseActivity.getContentResolver(), sb);
                    // An empty builder means no folder in the tree was taken as a series.
                    boolean failed = (sb.length() == 0);
                    String res = failed ? DeviceDiagnostics.chooseStringByLocale("No measurements found", "Keine Messungen gefunden") : "\n";
                    res = sb + res;
                    DialogHelper.showAlert(getActivity(), "Import " + (failed ? DeviceDiagnostics.chooseStringByLocale("Failed", "Fehlgeschlagen") : DeviceDiagnostics.chooseStringByLocale("successfully", " erfolgreich")), res);
                    // The state is set before the list is asked to update.
                    ApplicationHifiApps.appState.measurementState = Measurement.MeasurementState.NEDDS_UPDATE;
                    responseActivity.updateMeasurementList();

                } else {
                    FileStorage.logError(getActivity(),logTag, "43585 ", null);
                }//if dfl !=null

                //refresh the list shortly after the import
                Handler handler = new Handler(Looper.getMainLooper());
                // The delayed call runs even when the root could not be opened. It only
                // invalidates the list view, so it redraws without reloading.
                handler.postDelayed(this::refreshList, 500);

            } catch (Exception e) {
                FileStorage.logError(getActivity(), logTag, "43565 ", e);
            }
        }//handleTreeResult
        //----------------------------------------------------------------------
        private void refreshList() {
            responseActivity.measurementListView.invalidate();
        }//refreshList
        //----------------------------------------------------------------------
        @Override
        public void onActivityResult(int requestCode, int resultCode,Intent aintent) {
            if (resultCode != Activity.RESULT_OK) return;
            // Request code 43 is handled here as well as by the launcher callback in onCreateView.
            // Both lead to handleTreeResult.
            if (requestCode == 43) handleTreeResult(aintent);
        }//onActivityResult

        //----------------------------------------------------------------------
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState
        ) {
            View view = inflater.inflate(R.layout.fragment_response_aa, container, false);

            // The activity is taken from the fragment only if it was not set before. importSeries
            // and handleTreeResult depend on this having run.
            if(responseActivity==null) responseActivity = (ResponseActivity) getActivity();
            // The activity holds onto this fragment's list view and adapter. refreshList later
            // works through that reference.
            responseActivity.measurementListView =  view.findViewById(R.id.listRespAA);
            responseActivity.measurementListAdapter = new MeasurementListAdapter(responseActivity);
            responseActivity.measurementListView.setAdapter(responseActivity.measurementListAdapter);
            responseActivity.updateMeasurementList();

            Button buttonhelp = view.findViewById(R.id.buttonHelpAA);
            buttonhelp.setOnClickListener(this::showHelp);

            ImportFragment importFragment=this;
            //Import ZIP + DocumentsContract
            pickTreeLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Results other than RESULT_OK, such as a cancelled picker, are
                            // ignored.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent aintent = result.getData();
                                handleTreeResult(aintent);
                            }//if ok
                        }//onActivityResult
                    });

            View buttonImport = view.findViewById(R.id.buttonImportZipAA);
            buttonImport.setOnClickListener(view1 -> importFragment.onImportZipClick(view1));



            return view;
        } //onCreateView

        //----------------------------------------------------------------------
        private void showHelp(View view) {

            String title =  W(R.string.short_guide).toString();
            String content = W(R.string.short_guide_content).toString();
            DialogHelper.showAlert(responseActivity, title, content);
        } //showHelp


    }//ImportFragment
}//IrPlotHelper
