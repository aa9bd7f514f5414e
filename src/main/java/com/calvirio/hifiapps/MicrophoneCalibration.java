/*
 * Lets the user edit a microphone calibration curve as plain-text lines of frequency and dB.
 * onResume reads micNr from the intent, which picks the file in the "microphones" folder, and
 * loads that file when the text box is empty; onPause writes the text back, or deletes the file
 * when the text is empty. Edits only set dataChanged. A background thread checks that flag every 2
 * s, parses the text into a RoomConfig.CalibrationCurve, and redraws a log-frequency plot. micNr
 * stays null until onResume runs, so the file name and example text depend on onResume having run
 * first.
 */
package com.calvirio.hifiapps;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidplot.Plot;
import com.androidplot.PlotPatch;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.lt_delay.R;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import app.ui.ContentActivity;
import app.core.WavWriter;
import app.core.FileStorage;
import app.dialogs.DialogHelper;
import dsp.RoomConfig;
import app.ui.MicCalibrationDialogFragment;

import static app.core.DeviceDiagnostics.chooseStringByLocale;
import static app.core.DeviceDiagnostics.nullToEmpty;
import static app.core.DeviceDiagnostics.sleepQuietly;

// activity which is used to generate the calibration files for microphones

public class MicrophoneCalibration extends ContentActivity {

	// set when the text changes, so that the plot gets refreshed
	private boolean dataChanged = false;

	/**
	 * Read from the intent extra on every onResume. The extra must be present, because equals is
	 * called on the value directly.
	 */
	public String micNr;

    private static final String LOG_TAG = "MicrophoneCalibration";

	/**
	 * Intent key that callers use to pass the microphone number.
	 */
	public static String extraMicNr = "EXTRA_MIC_NR";
	/**
	 * The microphone number that maps to the device correction file instead of a per-microphone
	 * file.
	 */
	public static String defaultMicNr = "4";

	// views
	XYPlot plot;
    EditText dataEditText;
    Button createFromTwoButton;
    Button wwwButton;
    TextView messageView;

	// name of the calibration file for the selected microphone
    private String getCalibrationFileName() {
		// Example: micNr "2" gives "mic2.txt", while "4", the default, gives
		// SetupPreferenceActivity.deviceCorrectionFileName.
		if (!micNr.equals( defaultMicNr ))
			return "mic" + micNr + ".txt";
		return SetupPreferenceActivity.deviceCorrectionFileName;
	}

    /**
     * Rebuilds the plot for one curve: fixed axes from 20 to 20000 Hz, a log10 frequency scale,
     * and a gain range padded by 5 dB on each side. The redraw itself is left to the caller.
     */
    private void drawPlot(RoomConfig.CalibrationCurve pair) {
        FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "resetPlot");

        plot.getGraph().setLinesPerRangeLabel( 2 );
		plot.getGraph().setLinesPerDomainLabel( 2 );
		plot.getGraph().getBackgroundPaint().setColor( Color.TRANSPARENT );
		plot.getGraph().getLineLabelStyle( XYGraphWidget.Edge.LEFT).setFormat( new DecimalFormat("#####") );
		plot.getGraph().getLineLabelStyle( XYGraphWidget.Edge.BOTTOM).setFormat( new DecimalFormat("#####.#") );
		plot.setBorderStyle( Plot.BorderStyle.NONE, null, null );

		// Example: minGain -15 and maxGain 0 give a fixed range of -20 to 5 dB.
		Double minVal= pair.minGain - 5, maxVal = pair.maxGain+5;
		plot.setUserDomainOrigin( 20 );
		plot.setUserRangeOrigin( minVal );
		plot.setDomainStep( StepMode.INCREMENT_BY_VAL, 5000 );
		plot.setDomainBoundaries( 20, 20000,  BoundaryMode.FIXED);
		plot.setRangeBoundaries( minVal, maxVal,  BoundaryMode.FIXED);
        plot.getOuterLimits().set(  20, 20000, minVal, maxVal );
		plot.setRangeLabel( "dB" );
		plot.setDomainLabel( "Hz" );
		PlotPatch.setLog10Scale(plot.getGraph(), true);

		// clear all series
		plot.getRegistry().clear();

        // One point per frequency; the gains list is read at the same indices, so it must be at
        // least as long as freqs.
        FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("Calibration", pair.freqs.size() );
        series.setTag("MICCAL");
		for (int i = 0; i < pair.freqs.size(); i++) {
			series.setX( pair.freqs.get( i ), i );
			series.setY( pair.gains.get( i ), i );
		}
		LineAndPointFormatter lineFormat = new LineAndPointFormatter( Color.RED, null, null, null);
		lineFormat.setLegendIconEnabled( false );
		plot.addSeries( series, lineFormat );
	}

    /**
     * Builds help text followed by sample data. The default microphone's sample starts with a
     * low-frequency roll-off from 30 to 100 Hz; other microphones start flat at 0 dB from 20 Hz.
     * Both share a flat tail up to 20000 Hz.
     */
    public  StringBuilder buildExampleText() {
		// Beispieltext zum Erzeugen erzeugen
		StringBuilder sb = new StringBuilder(
				chooseStringByLocale("Each line beginning with 2 Numbers is taken as calibration data. The first one is read as frequency, the second as sensitivity in dB. Decimal separator can be \".\" or \",\" . " +
						"Numbers can be separated by <tab> or <space> with or without \",\" or \";\". The values must be sorted by increasing frequency. Example:\n",
						"Jede Zeile, die mit zwei Zahlen beginnt, wird zu den Kalibrierungsdaten genommen. Die erste Zahl wird als Frequenz in Hz, die zweite als Empfindlichkeit in dB gelesen. Dezimal Trenner kann \".\" oder \",\" sein.\n" +
								"Die beiden Zahlen müssen durch <Tab> oder <Leerzeichen> getrennt sein - ein zusätzliches \",\" oder \";\" kann aber muss nicht verwendet werden. Die Werte müssen nach aufsteigender Frequenz sortiert sein. Beispiel:\n"
                ));

		if (micNr.equals(defaultMicNr))
			sb.append("30 -15\n35 -7\n40 -2.5\n45 -1\n55 0\n100 0.0\n");
		else
			sb.append("20 0.0\n50 0.0\n100 0.0\n");
		sb  .append("200 0.0\n500 0.0\r\n1000 0.0\n")
			.append("2000 0.0\n5000 0.0\n10000 0.0\n")
			.append("20000 0.0\n")
			.append( chooseStringByLocale(
					"Attention: Crash risk with too large data volumes (typically above several 100 kB.) ",
					"Achtung: Absturzgefahr bei zu großen Datenmengen (typischerweise ab mehreren 100 kB.) \n") );
		return sb;
	}

    /**
     * Posts the update to the UI thread, so it can be called from any thread. Setting the text
     * fires the TextWatcher, which schedules a plot refresh.
     */
    public void showData(final String text, final String plotMessage) {
		// show data in the text field and the message view
		runOnUiThread(new Runnable() {
			public void run() {
				getApplicationContext();
				dataEditText.setText( text );
                messageView.setText( plotMessage );
			}
		});
	}

    @Override
    protected void onActivityResult( final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "onActivityResult "+requestCode+" "+resultCode);

            // Request code 123 belongs to the open-file button's chooser. A cancelled pick gives a
            // result other than RESULT_OK and is ignored.
            if (requestCode == 123 && resultCode == RESULT_OK) {
                data.getData();
                Uri uri = data.getData();

                //transfer to an input stream and read
                InputStream inputStream = getContentResolver().openInputStream(uri);
                InputStreamReader isr = new InputStreamReader(inputStream);
                java.util.Scanner scanner = new java.util.Scanner(isr).useDelimiter("\\A"); // the whole stream: available() may be a part
                // An empty stream yields "", which clears the text box.
                String data2 = scanner.hasNext() ? scanner.next() : "";
                isr.close();
                inputStream.close();
                showData( data2, "" );
            }

        } catch (Exception e) {
            // Any failure opening or reading the chosen file is logged, and the text stays as it
            // was.
            FileStorage.logError(this, LOG_TAG, "15645 ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Create mic calibration GUI
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microphone_calibration);

        ((Button)findViewById(R.id.buttonMicCalGenerateExample)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Replaces whatever is in the text box with the help text and sample data.
                StringBuilder sb = buildExampleText();
				showData( sb.toString(), "" );
                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalGenerateExample");
			}
		});

		Button deleteButton = (Button) findViewById(R.id.buttonMicCalOpenDel);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text makes onPause delete the calibration file, if one exists.
				showData( "", "" );
                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalOpenDel");
			}
		});

        Button openExtLocalFileButton = (Button) findViewById(R.id.buttonMicCalOpenFile);
        openExtLocalFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalOpenFile_step_1");

                // Any MIME type may be picked; the result comes back to onActivityResult under
                // request code 123.
                Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);

                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalOpenFile_step_2");
            }
        });

		Button helpButton = (Button) findViewById(R.id.buttonMicCalHelp);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalHelp");

				String hintHinzu1 =  chooseStringByLocale("The calibration data for the selected microphone ", "Die Kalibrierdaten für das ausgewählte Mikrofon ");
				String hintHinzuSatz2 = chooseStringByLocale("\n\nIf no calibration data is available, it can be generated by comparing 2 measurements with useful accuracy.\n\nNote: In any case, the calibration curve must be visible on the diagram at the end.",
						"\n\nWenn keine Kalibrierdaten verfügbar sind, können sie durch den Vergleich von 2 Messungen mit einer brauchbaren Genauigkeit erzeugt werden.\n\n\n\nHinweis: In jedem Fall muss die Kalibrierkurve auf dem Diagramm sichtbar sein.");
				// The default microphone gets a note about device filters below 50 Hz and no
				// second paragraph.
				if (micNr.equals( defaultMicNr )) {
					hintHinzu1 = chooseStringByLocale("Some Android devices have a filter for the range below 50 Hz (independently of the microphone), which can be corrected here. The corresponding data ",
							"Einige Android-Geräte haben einen Filter für den Bereich unter 50 Hz (unabhängig vom Mikrofon), der hier korrigiert werden kann. Die entsprechenden Daten ");
                    hintHinzuSatz2 = "";
				}

				// Gives the user the path where the file can be supplied directly.
				File f = WavWriter.resolveWavFile( MicrophoneCalibration.this, "microphones", getCalibrationFileName() );
                DialogHelper.showAlert( MicrophoneCalibration.this, "", hintHinzu1 + chooseStringByLocale( "can be copied to the text box. They will be saved automatically. Alternatively, they can be supplied  directly as file ",
								" können in das Textfeld kopiert werden. Sie werden automatisch gespeichert. Alternativ können sie auch direkt als Datei bereitgestellt werden in: ") + f.getAbsolutePath() + hintHinzuSatz2  );

			}
		});
		createFromTwoButton = (Button) findViewById(R.id.buttonMicCalCreateFrom2);

        dataEditText = (EditText) findViewById(R.id.editTextMicCal);
		plot = (XYPlot) findViewById(R.id.xYPlotMicCal);
        messageView = (TextView) findViewById( R.id.textViewMicCalMessage );

		// mark the data as changed; the polling thread below refreshes the plot
		dataEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		// Polls every 2 s until destroyed. Parsing and drawing run on the UI thread. Empty text leaves the last
		// plot unchanged. The flag is cleared right after the redraw is posted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isDestroyed()) {
					sleepQuietly( 2000 );
					if (dataChanged)
					{	// show changed data in the plot
						runOnUiThread(new Runnable() {
							public void run() {
								Editable editableText = dataEditText.getText();
								// Empty text leaves the previous plot in place.
								if (editableText != null && editableText.length() != 0) {
									RoomConfig.CalibrationCurve pair = new RoomConfig.CalibrationCurve();
									pair.parseCurve(editableText.toString());

									drawPlot(pair);

									plot.redraw();
								}
							}
						});
						dataChanged = false;
					}
				}
			}
		}).start();

        dataEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                try {
                    // Both branches redraw, so any change of focus repaints the plot; errors are
                    // only logged.
                    if (focused)
                        plot.redraw();
                    else
                        plot.redraw();
                } catch (Exception e) {
                    FileStorage.logError(MicrophoneCalibration.this, LOG_TAG, "43865 ", e);
                }
                }
        });

		// open the dialog for creating the calibration from two measurements
		createFromTwoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "buttonMicCalCreateFrom2");

                FragmentManager fm = getSupportFragmentManager();
                // Retained across configuration changes and added without a back-stack entry.
                Fragment fragment = new MicCalibrationDialogFragment(MicrophoneCalibration.this);
                fragment.setRetainInstance(true);
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
                ft.add( android.R.id.content, fragment).commit();
			}
		});

		// close the activity
		((Button) findViewById(R.id.buttonDoneMicCal)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish leads to onPause, which saves the text.
				finish();
			}
		});
	}

	/**
	 * Saves or deletes even when the activity is only paused, for example while the file chooser
	 * is open.
	 */
	@Override
	public void onPause() {
		// save data in text field to file - or delete the file if the text area is empty
		try {
            FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "onPause");

            File f = WavWriter.resolveWavFile( this, "microphones", getCalibrationFileName() );
			String data = nullToEmpty( dataEditText.getText().toString() );
			// Non-empty text is written. Empty text with an existing file deletes the file, and
			// empty text with no file does nothing. Errors are logged, and super.onPause still
			// runs.
			if (data.length()>0)
				FileStorage.writeTextFile( this, "microphones", getCalibrationFileName(), data );
			else
				if (f.exists())
                    FileStorage.deleteFile( this, "microphones", getCalibrationFileName() );
		} catch (Exception e) {
            FileStorage.logError(this, LOG_TAG, "29555 ", e);
        }
		super.onPause();
	}

	@Override
	public void onResume() {
		// load data from saved file
		super.onResume();
        FileStorage.setCrashlyticsSetting(MicrophoneCalibration.this, true, LOG_TAG, FileStorage.DiagnosticKey.last_UI_action, "onPause");

		micNr = getIntent().getStringExtra( extraMicNr );
		// Creating a curve from two measurements is offered only for microphones other than the
		// default.
		createFromTwoButton.setVisibility(micNr.equals(defaultMicNr) ? View.GONE : View.VISIBLE);
        File f = WavWriter.resolveWavFile( this, "microphones", getCalibrationFileName() );
        wwwButton = (Button) findViewById( R.id.buttonMicCalWWW );

        // The listener is set again on each resume, replacing the previous one. Any failure to
        // start the viewer is caught and ignored.
        wwwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				try {
					Intent h = new Intent(Intent.ACTION_VIEW);
					h.setData(Uri.parse( "https://vendor.example/mic_calibration.htm" ));
					startActivity( h );
				} catch (Exception ex) {
				}
			}
		});

		nullToEmpty( dataEditText.getText().toString() );
		// The file is loaded only into an empty text box, so text kept across a pause, such as
		// after the file chooser returns, is not overwritten. In every other case the plot shows
		// the default curve until the polling thread sees a change.
		if (f.exists() && dataEditText.getText().length()==0)
			showData( FileStorage.readFile( this, "microphones", getCalibrationFileName() ), "Data in "+f.getAbsolutePath() );
        else
		{
			RoomConfig.CalibrationCurve pair = new RoomConfig.CalibrationCurve();
			pair.initDefaultCurve();
            drawPlot(pair);
		}
	}
}
