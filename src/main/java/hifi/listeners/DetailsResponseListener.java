/*
 * Forwards the Billing library's product-details callback, with its result and list unchanged, to
 * onDetailsResponse, so a subclass implements that method instead of onSkuDetailsResponse.
 */
package hifi.listeners;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/** The shop's view of SkuDetailsResponseListener. */
public abstract class DetailsResponseListener implements SkuDetailsResponseListener {
    public abstract void onDetailsResponse(BillingResult billingResult, List<SkuDetails> details);

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
        onDetailsResponse(billingResult, details);
    }
}
