/*
 * Start screen with two buttons: one opens DelayLTActivity, the other opens
 * GuidedMeasurementActivity in the mode MainActivity.MODE_PHASE_WITH_INTRO. Both launches use
 * FLAG_ACTIVITY_NO_HISTORY and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, so the opened screen leaves the
 * back stack once the user navigates away and does not appear among recent tasks.
 */
package com.calvirio.hifiapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvirio.lt_delay.R;

import app.ui.ContentActivity;

public class ImgTxtBtnActivity extends ContentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_txt_btn);

		Button measurementButton = (Button) this.findViewById(R.id.buttonDlgImgTxt2);
		measurementButton.setOnClickListener( (View view) -> this.startGuidedMeasurement( view ) );
		final Button ltImgGuessButton = (Button) this.findViewById( R.id.buttonDlgImgTxt1 );
		ltImgGuessButton.setOnClickListener( (View view) -> startDelayListeningTest(view) );
	}



	private void startDelayListeningTest(View view) {
		Intent launchIntent = new Intent(ImgTxtBtnActivity.this, DelayLTActivity.class);
		launchIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
		ImgTxtBtnActivity.this.startActivity( launchIntent );
	}

    private void startGuidedMeasurement(View view) {
        Intent launchIntent;
        launchIntent = new Intent(ImgTxtBtnActivity.this, GuidedMeasurementActivity.class);
        // The measurement activity receives its mode as an extra under KEY_MEASUREMENT_MODE.
        launchIntent.putExtra(MainActivity.KEY_MEASUREMENT_MODE, MainActivity.MODE_PHASE_WITH_INTRO);
        launchIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        this.startActivity(launchIntent);
    }

}
