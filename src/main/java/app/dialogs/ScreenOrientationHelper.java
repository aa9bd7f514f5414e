/*
 * Requests the orientation the activity currently has, so it stops following later rotation. The
 * configuration's portrait or landscape value is combined with the display rotation to pick a
 * normal or a reverse variant.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenOrientationHelper {

	public static void setOrientationFromRotation(Activity activity) {
		// Holds the configuration's orientation constant, not a width.
		int width = activity.getResources().getConfiguration().orientation;

		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int rotation =windowManager.getDefaultDisplay().getRotation();

		int reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		int reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

		// Up to SDK 8, the reverse values are replaced by the plain ones. Rotations of 180 and 270
		// then request normal portrait or landscape.
		if(Build.VERSION.SDK_INT <= 8) {
			reversePortrait =ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			reverseLandscape =ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		// Rotations 0 and 90 request the normal variants, and 180 and 270 request the reverse
		// ones. If the orientation is neither portrait nor landscape, nothing is requested.
		if( rotation == Surface.ROTATION_0 ||  rotation == Surface.ROTATION_90) {

			if (width == Configuration.ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (width == Configuration.ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}

		else if (rotation == Surface.ROTATION_180 ||  rotation == Surface.ROTATION_270) {

			if (width == Configuration.ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(reversePortrait);
			else if (width == Configuration.ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(reverseLandscape);
		}
	}

	/**
	 * Requests SCREEN_ORIENTATION_USER, which follows the user's rotation setting rather than
	 * fixing landscape.
	 */
	public static void lockLandscape(Activity a) {
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
}
