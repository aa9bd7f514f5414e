/*
 * Forwards the Billing library's two connection callbacks, unchanged, to onSetupFinished and
 * onDisconnected, so a subclass implements those instead of the library's interface methods.
 */
package hifi.listeners;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/** The shop's view of BillingClientStateListener. */
public abstract class ConnectionStateListener implements BillingClientStateListener {
    public abstract void onSetupFinished(BillingResult billingResult);

    public abstract void onDisconnected();

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        onSetupFinished(billingResult);
    }

    @Override
    public void onBillingServiceDisconnected() {
        onDisconnected();
    }
}
