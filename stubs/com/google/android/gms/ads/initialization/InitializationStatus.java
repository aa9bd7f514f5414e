// Stand-in (stubs/, see README) for AdMob's InitializationStatus: the stand-in MobileAds hands an empty one on.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
