// Stand-in: androidx.annotation.RecentlyNonNull comes with the Android SDK's android.jar, which no Maven artifact serves.
// A nullness marker without behaviour, for the library internals in app/util.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
