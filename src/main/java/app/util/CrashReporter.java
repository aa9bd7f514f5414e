/*
 * Checks that a context and a throwable are non-null, logs under "CrashUtils" if that check
 * throws, and returns false in every case.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

public final class CrashReporter {

    public static boolean reportToDropBox(@RecentlyNonNull Context context, @RecentlyNonNull Throwable throwable){
    try {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(throwable);

    } catch (Exception e) {
        Log.e("CrashUtils", "Error adding exception to DropBox!", e);
    }

    return false;
    }

}
