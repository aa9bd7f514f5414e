/*
 * Forwards the Billing library's purchases-query callback, with its result and list unchanged, to
 * onPurchasesChanged, so a subclass implements that method instead of onQueryPurchasesResponse.
 */
package hifi.listeners;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/** The shop's view of PurchasesResponseListener. */
public abstract class PurchasesChangedListener implements PurchasesResponseListener {
    public abstract void onPurchasesChanged(BillingResult billingResult, List<Purchase> purchases);

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        onPurchasesChanged(billingResult, purchases);
    }
}
