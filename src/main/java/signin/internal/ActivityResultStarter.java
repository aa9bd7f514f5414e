/*
 * Holds an intent, an activity and a request code; when zaa runs, it starts the intent from that
 * activity for a result under that request code, and with a null intent it does nothing.
 */
package signin.internal;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.zag;

final class ActivityResultStarter extends zag {

    final Intent intent;
    final Activity activity;
    final int requestCode;

    @Override
    public final void zaa() {
        if (this.intent != null) {
            activity.startActivityForResult(this.intent, this.requestCode);
        }
    }

    ActivityResultStarter(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }
}
