// Stand-in (stubs/, see README) for AdMob's AdSize: only the banner size the app uses.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
