/*
 * Keeps the app's list of stored measurements and refreshes it on a background thread. refresh
 * starts a RefreshTask, which calls loadMeasurements to scan the measurements storage folder. The
 * task then reloads from storage any measurement whose uid contains the static measurementToShow
 * request, refills loadedMeasurements and hands the list to a RefreshListener. loadedMeasurements
 * links these steps, because loadMeasurements reuses its instances by uid. init must run first: it
 * starts the first refresh and the billing connection, and, when the test config enables ads, the
 * banner that attachAdView later places into a ContentActivity.
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import app.core.FileStorage;
import app.core.WavWriter;
import app.ui.ContentActivity;
import dsp.Measurement;
import hifi.billing.BillingManager;
import hifi.billing.FeatureAccess;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MeasurementListManager
{
	  private static final String TAG = "a";

	/**
	 * Instances from the last completed refresh. loadMeasurements hands these back instead of
	 * fresh ones when uids match, so state already loaded into them survives a rescan.
	 */
	public ArrayList<Measurement> loadedMeasurements = new ArrayList<Measurement>();
	 

    /**
     * Stays NEW until the first refresh. refresh sets JUST_UPDATING, and the task ends with
     * UPDATE_DONE. refresh starts a new task only while the state is neither of those two.
     */
    public Measurement.MeasurementState refreshState = Measurement.MeasurementState.NEW;
    /**
     * The most recent task, kept so that later refresh calls can send its remaining progress and
     * result to a new listener.
     */
    private RefreshTask refreshTask;	
    /** Plot and report settings, by key. */
    public Hashtable<String, String> settings = new Hashtable<String, String>();
    /** The purchase gate; BillingManager fills it from app start on. */
    public final FeatureAccess    features = new FeatureAccess();
    public ClickLogger            eventLogger;
    public Hashtable<String, String> extras = new Hashtable<String, String>();
    public String                 note;
    /**
     * Created only by initAds, so it stays null unless ads were enabled when init ran.
     */
    AdView                           adView;

    /**
     * Opens the billing connection; the manager object is not kept after the call.
     */
    private void initStorage( Context context ) {
        BillingManager billingManager = new BillingManager(context);
        billingManager.startConnection();
    }
    
    /**
     * Initialises the ads SDK with an empty completion callback and starts loading the banner at
     * once, before attachAdView shows it.
     */
    private void initAds( Context context ) {
        // for AdMob
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
       
        adView = new AdView( context );
	    adView.setAdSize( AdSize.SMART_BANNER );
	    adView.setAdUnitId( "ca-app-pub-0000000000000000/0000000000" );
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd( adRequest );
    }
    /**
     * Adds the banner to the activity's content layout. It relies on init having created adView
     * under the same ads setting.
     */
    public void attachAdView( ContentActivity activity ) {
    	
            if( ! SetupPreferenceActivity.getTestConfig( activity ).isAdsEnabled() )
                return;
        
        LinearLayout lrLayout = activity.getContentLayout();
        // An Android view can have only one parent, so the banner is first detached from any
        // earlier layout; addView would throw otherwise.
        if( adView.getParent() != null )
            ((ViewGroup)adView.getParent()).removeView( adView );
        Button sampleContent = new Button( activity );
        sampleContent.setText( "XXX" );
        adView.setBackgroundColor( Color.WHITE );
        lrLayout.addView( adView );
        adView.setVisibility( View.VISIBLE );
    }

    /**
     * Returns one Measurement for each measurements/<dir>/<subdir> that holds both all.xml and
     * mic.wav, in the order of the two sorted listings. It is synchronized, so two scans never run
     * at once on the same manager. A failing directory is logged and skipped while the others are
     * still scanned, so the result may be partial but is never null.
     */
    public synchronized Vector<Measurement> loadMeasurements( boolean useCache, 
    												          Context context ) {
        Vector<Measurement> measurementList = new Vector<Measurement>();
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add( Calendar.HOUR, -24 );
            long yesterday = calendar.getTimeInMillis();
            Vector<String> sortedDirs = FileStorage.listSortedFiles( context, "measurements", FileStorage.SortOrder.SORT_ABCD, 1 );
            Vector<File> temporaryWavFiles = new Vector<File>();
            String testserverRoot = SetupPreferenceActivity.getStorageDir( context ) + File.separator;
            for( String numMinUid : sortedDirs ) {
                try {
                    // Directories whose names end in microphones or logsweeps are skipped together
                    // with their subfolders.
                    if( ! numMinUid.endsWith( "microphones" ) && ! numMinUid.endsWith( "logsweeps" ) ){
                        final String cacheUid    = "measurements" + File.separator + numMinUid;
                        Vector<String> cacheSubfolders = FileStorage.listSortedFiles( context, cacheUid, FileStorage.SortOrder.SORT_L1R1_L2R2, 1 );
                        for( String cacheSubDir : cacheSubfolders ) {
                            // wavIdentifier is relative to the measurements folder, so dir A and
                            // subfolder L1R1 give A/L1R1. subFolder keeps the measurements prefix
                            // that the storage calls need.
                            final String wavIdentifier = numMinUid + File.separator + cacheSubDir;
                            final String subFolder     = cacheUid    + File.separator + cacheSubDir;
                            boolean hasXml  = FileStorage.fileExists( context, subFolder, "all.xml" );
                            boolean hasWav  = FileStorage.fileExists( context, subFolder, "mic.wav" );
                            if( hasXml && hasWav ) {
                                // A fresh instance is always built first. With useCache it is
                                // swapped for the loaded instance with the same uid; if several
                                // match, the last one wins.
                                Measurement newMeasurement  = new Measurement( wavIdentifier, context );
                                // reuse an already loaded instance of the same measurement
                                if( loadedMeasurements != null ) {
                                    if( useCache ) {
                                        for( Measurement savedMeasurement : loadedMeasurements ) {
                                            if( newMeasurement.uid.equals( savedMeasurement.uid ) ) {
                                                    newMeasurement = savedMeasurement;
                                            }
                                        }
                                    }
                                }
                                measurementList.add( newMeasurement );
                                continue;
                            }
                            // incomplete measurement: collect its files for deletion
                            Vector<String> temporaryFileNums = FileStorage.listSortedFiles( context, subFolder, FileStorage.SortOrder.SORT_ABCD, 2 );
                            for( String tempNum : temporaryFileNums ) {
                                temporaryWavFiles.add( WavWriter.resolveWavFile( context, subFolder, tempNum ) );
                            }
                            // The subfolder itself is resolved through the same WavWriter call and
                            // queued for deletion too.
                            temporaryWavFiles.add( WavWriter.resolveWavFile( context, cacheUid, cacheSubDir ) );
                        }
                    }
                }
                catch( Exception e ) {
                    FileStorage.logError( context, TAG, "34514 ", e );
                }
            }
            // The results of delete are not checked.
            for( int i = 0; i < temporaryWavFiles.size(); i++ )
            	temporaryWavFiles.get( i ).delete();
        }
        catch( Exception e ) {
            FileStorage.logError( context, TAG, "34510 ", e );
        }
        return measurementList;
    }

    /**
     * Must run before attachAdView. The first refresh starts with no listener; a later refresh
     * call attaches one to the running task.
     */
    public void init( Context context ) {
        DebugLog.putReportSettings( settings );
        refresh( null, context );
		initStorage( context );
        if( SetupPreferenceActivity.getTestConfig( context ).isAdsEnabled() )
            initAds( context );
    }
  
	/**
	 * Runs one full refresh. attach can swap listener and context while it runs. reportProgress
	 * and attach share the task's lock, so neither runs in the middle of the other.
	 */
	private class RefreshTask implements Runnable
	{
		RefreshListener 	listener;
		Context 			context;
		RefreshTask( RefreshListener listener, Context context )
		{
			this.listener  = listener;
			this.context   = context;
		}
		
		/**
		 * Exceptions thrown by the listener are swallowed, so a failing UI callback does not abort
		 * the refresh.
		 */
		private synchronized void reportProgress(int progressValue, String messageText ) 
		{
			try 
			{
				if( listener != null )
					listener.onProgress( progressValue, messageText );
			}
			catch( Exception e ){ }
		}
		
		synchronized void attach( RefreshListener listener, Context context )
		{
			this.listener = listener;
			this.context  = context;
		}
		
		@Override
		public void run() 
		{
			Vector<Measurement> measurementList = null;
			// Records how far run got, so the error log shows it if an exception escapes.
			StringBuilder tempText = new StringBuilder();
			try 
			{
                refreshState = Measurement.MeasurementState.JUST_UPDATING;
                reportProgress( 10, "Please wait: Reading measurements" );

                measurementList = loadMeasurements( true, context );
                tempText.append( measurementList == null ? "vm==NULL"  : "vm[" + measurementList.size() + "]" + " measurementToShow" + ( measurementToShow == null ? "==NULL " : "!=NULL " ) );
                reportProgress( 20, "Please wait: Preparing measurements" );

                // take over the requested measurement and clear the request
                String loadMeasUid = null;
                if( measurementToShow != null ) {
                	loadMeasUid = measurementToShow;
                    measurementToShow = null;
                }
                for( int ii = 0; ii < measurementList.size(); ii++ ) {
                	tempText.append( "|" + ii );
                    Measurement measurement = measurementList.get( ii );
                    // Matching uses a substring test, so a request for A/L1 also matches the uid
                    // A/L1R1. The |= keeps flags that were already set.
                    measurement.needsReload |= ( loadMeasUid == null ? false : measurement.uid.indexOf( loadMeasUid ) >= 0 );  // reload if uid matches
                    // Maps ii onto 20..100. With 4 measurements, ii = 2 gives 80 * 2 / 4 + 20 =
                    // 60. An empty list skips the loop, so there is no division by zero.
                    reportProgress( ( 100 - 20 ) * ii / measurementList.size() + 20, "Please wait: Preparing " + measurement.getDisplayName( ( false ) ) + " " + measurement.getDescription() );
                    
                    tempText.append( "." );

                    if( measurement.needsReload ) {
                    	tempText.append( "c" );
                        try {
                            // A failed reload is logged, and the measurement stays in the list.
                            measurement.load( context, "AAListRefresherThread.doInBackground", Measurement.LoadMode.RELOAD_FROM_HD );
                        }
                        catch( Exception e ) {
                            FileStorage.logError( context, TAG, "46711 ", e );
                        }
                    }
                }
                // Refilled only after all reloads, so an exception earlier in run leaves the
                // previous list in place.
                loadedMeasurements.clear();
                tempText.append( " | measurementList" );
                for( Measurement measurement : measurementList ) {
                    loadedMeasurements.add( measurement );
                }
                // Progress 0 with no text follows the last step, and onLoaded comes after it.
                reportProgress( 0, null );
                tempText.append( " | pp" );

                if( listener != null )
                	listener.onLoaded( measurementList);

			} 
			catch (Exception e) 
			{
				FileStorage.logError( null, TAG, "45637 " + tempText, e );
			}
			finally
			{
                // Set even after a failure; refresh starts no further task once this state is set.
                refreshState = Measurement.MeasurementState.UPDATE_DONE;
			}
		}
	}

	/**
	 * Uid fragment of a measurement to reload on the next refresh. It is static, and run clears it
	 * once read.
	 */
	public static String measurementToShow;
	
	public interface RefreshListener
	{
		void onProgress( int progressValue, String messageText );
		void onLoaded  ( Vector<Measurement> measurementList);
	}
    
	/**
	 * The listener is reattached first, so any callbacks the running task has not yet made go to
	 * the newest caller. The state is set before the thread starts, so a second call that arrives
	 * meanwhile returns early.
	 */
	public void refresh( RefreshListener listener, Context context )
	{
		try 
		{
			if( refreshTask != null )  // update the listener of the existing task
				refreshTask.attach( listener, context ); 
			if( refreshState == Measurement.MeasurementState.JUST_UPDATING
					|| refreshState == Measurement.MeasurementState.UPDATE_DONE ) return;
	
			refreshState = Measurement.MeasurementState.JUST_UPDATING;
			refreshTask = new RefreshTask( listener, context );
			(new Thread( refreshTask, "AAListRefresherThread" )).start();
		} 
		catch ( Exception e ) 
		{
			FileStorage.logError( context, TAG, "78645 ", e );
		}
	}
	
}
