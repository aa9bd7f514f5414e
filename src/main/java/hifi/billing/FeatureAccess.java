package hifi.billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.BillingActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The purchase gate: what BillingManager learned from the Play Store about the add-ons, and
 * whether one of them is owned. Nothing here is stored, so only the store's answers open it.
 */
public class FeatureAccess {
    /** The shop's products in the order the store listed them. */
    public final Map<String, SkuDetails> skuDetails = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private final Map<String, SkuState> states = new ConcurrentHashMap<>();

    public SkuDetails skuAt(int index) {
        synchronized (skuDetails) {
            return new ArrayList<>(skuDetails.values()).get(index);
        }
    }

    /** IN_HISTORY (an old purchase, perhaps refunded) never replaces a state that owns the product. */
    public void setSkuState(Context context, SkuState state, String sku) {
        if (state == SkuState.IN_HISTORY)
            states.putIfAbsent(sku, state);
        else
            states.put(sku, state);
    }

    /**
     * True if one of the keys, or the mode's ".all" bundle, is owned. With allowDebugUnlock the
     * shop's debug checkbox counts too, in debug builds only.
     */
    public boolean checkAccess(Context context, boolean allowDebugUnlock, TestMode mode, String... keys) {
        if (allowDebugUnlock && BillingActivity.debugUnlocked
                && SetupPreferenceActivity.getTestConfig(context).buildType == SetupPreferenceActivity.TestConfig.BuildType.debug)
            return true;
        EnumSet<SkuState> owning = EnumSet.of(SkuState.OWNED, SkuState.PURCHASED, SkuState.ALREADY_OWNED, SkuState.ACKNOWLEDGED);
        if (mode != null && owning.contains(states.get(mode.name() + ".all")))
            return true;
        for (String key : keys)
            if (key != null && owning.contains(states.get(key)))
                return true;
        return false;
    }
}
