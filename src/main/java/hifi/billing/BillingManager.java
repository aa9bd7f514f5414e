/*
 * Wraps Google Play Billing for one-time ("inapp") products. startConnection builds the client,
 * and a successful setup queries owned purchases; that listener then queries purchase history, and
 * each step writes product states into the app-wide feature store. querySkuDetails loads product
 * details, and buyNow2 starts a purchase flow, reconnecting first if needed. Purchase updates are
 * matched against the product in the static pendingSkuDetails, signature-checked, acknowledged and
 * reported as a PurchaseStatus. Every callback appends a timestamped line to the static log, and
 * results reach the caller's listeners through runOnUiThread. startConnection must run before any
 * other call that uses billingClient.
 */
package hifi.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.BillingActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.FileStorage;
import app.core.PurchaseVerifier;

public class BillingManager {

    /**
     * Needed for UI-thread dispatch and for launching the billing flow; only the five-argument
     * constructor sets it.
     */
    Activity activity;
    /**
     * Created anew by every startConnection call and null until then, so querySkuDetails,
     * queryPurchases and buyNow2 need startConnection to have run first.
     */
    public BillingClient billingClient;
    Context context;
    /**
     * These four are the caller's listeners. Any of them may be null, and each dispatch checks for
     * that before posting to the UI thread.
     */
    BillingClientStateListener billingSetupListener;
    PurchasesResponseListener purchasesCallback;
    SkuDetailsResponseListener skuDetailsCallback;
    BillingActivity.PurchaseUpdateListener purchaseCallback;

    /**
     * Static, so it outlives this instance within the process. initiatePurchase sets it, and
     * onPurchasesUpdated and the acknowledge listener read its SKU to tell which product the
     * current flow is about.
     */
    static SkuDetails pendingSkuDetails;

    /**
     * Uses BillingActivity's simple name, not this class's, as the tag for FileStorage error
     * entries.
     */
    static final String TAG = BillingActivity.class.getSimpleName();

    /**
     * verifySignature picks one of these two keys according to the test mode in the test
     * configuration.
     */
    static String setupPublicKey = "YOUR_SETUP_LICENSE_PUBLIC_KEY";
    static String meterPublicKey = "YOUR_METER_LICENSE_PUBLIC_KEY";

    /**
     * Outcome passed to purchaseCallback alongside the raw BillingResult. ACK_RESPONSE comes from
     * the acknowledge listener; all the others come from onPurchasesUpdated.
     */
    public enum PurchaseStatus {OK_PURCHASED, ERROR_AND_CLOSE, SIGNATURE_VERIFICATION_NOK, ALREADY_OWNED, PENDING, ACK_RESPONSE, USER_CANCELED}

    // diagnostic log of all billing events
    public static StringBuffer log = new StringBuffer();
    /**
     * Prefixes each log line with the wall-clock time, for example 14:03:07.215.
     */
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Maps BillingClient.BillingResponseCode values to their constant names for the log. Any code
     * outside -3 to 8 becomes "unknown:" plus the number, so 12 gives "unknown:12".
     */
    public static String responseCodeName(int responseCode) {
        if (responseCode == -3) return "SERVICE_TIMEOUT";
        else if (responseCode == -2) return "FEATURE_NOT_SUPPORTED";
        else if (responseCode == -1) return "SERVICE_DISCONNECTED";
        else if (responseCode == 0) return "OK";
        else if (responseCode == 1) return "USER_CANCELED";
        else if (responseCode == 2) return "SERVICE_UNAVAILABLE";
        else if (responseCode == 3) return "BILLING_UNAVAILABLE";
        else if (responseCode == 4) return "ITEM_UNAVAILABLE";
        else if (responseCode == 5) return "DEVELOPER_ERROR";
        else if (responseCode == 6) return "ERROR";
        else if (responseCode == 7) return "ITEM_ALREADY_OWNED";
        else if (responseCode == 8) return "ITEM_NOT_OWNED";
        else return "unknown:" + responseCode;
    }

    /**
     * Names Purchase.PurchaseState values for the log. Anything other than 0, 1 or 2 gives
     * "ps.unknown:" plus the number, for example "ps.unknown:5".
     */
    public static String purchaseStateName(int purchaseState) {
        if (purchaseState == 0) return "UNSPECIFIED_STATE";
        else if (purchaseState == 1) return "PURCHASED";
        else if (purchaseState == 2) return "PENDING";
        else return "ps.unknown:" + purchaseState;
    }

    /**
     * Keeps the application context for building the BillingClient, and the activity for UI-thread
     * dispatch and the purchase flow. Null listeners are allowed.
     */
    public BillingManager(Activity activity, BillingClientStateListener billingSetupListener, SkuDetailsResponseListener skuDetailsCallback, PurchasesResponseListener purchasesCallback, BillingActivity.PurchaseUpdateListener purchaseCallback) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.billingSetupListener = billingSetupListener;
        this.skuDetailsCallback = skuDetailsCallback;
        this.purchasesCallback = purchasesCallback;
        this.purchaseCallback = purchaseCallback;
    }

    /**
     * Leaves activity and every listener null, so the notify paths of setupListener,
     * purchasesListener, skuDetailsListener and dispatchResult post nothing.
     */
    public BillingManager(Context context) {
        this.context = context;
    }

    /**
     * Connection listener passed to startConnection. On OK it queries purchases at once, so every
     * successful connection restarts the purchases-then-history chain. The setup result is
     * forwarded whatever its code.
     */
    BillingClientStateListener setupListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            log.append(timeFormat.format(new Date()) + " onBillingSetupFinished " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            if (billingResult.getResponseCode() == 0) {
                queryPurchases();
            }
            if (billingSetupListener != null) {
                // The caller's listener is invoked through runOnUiThread, so it sees the result on
                // the main thread.
                activity.runOnUiThread(() -> notifySetupFinished(billingResult));
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            log.append(timeFormat.format(new Date()) + " onBillingServiceDisconnected\n");
            if (billingSetupListener != null) {
                activity.runOnUiThread(() -> notifyDisconnected());
            }
        }

        private void notifySetupFinished(BillingResult billingResult) {
            billingSetupListener.onBillingSetupFinished(billingResult);
        }

        private void notifyDisconnected() {
            billingSetupListener.onBillingServiceDisconnected();
        }
    };

    /**
     * Handles the answer to queryPurchases. Every purchase is stored in features.purchases under
     * each of its SKUs whatever its state, but only state 1 (purchased) marks a SKU OWNED. A
     * pending purchase (state 2) is stored without that mark. A null or empty list is only logged.
     */
    PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            log.append(timeFormat.format(new Date()) + " onQueryPurchasesResponse " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            if (list == null) {
                log.append(" - Purchase-list = null\n");
            } else if (list.size() == 0) {
                log.append(" - Purchase-list empty\n");
            } else {
                for (Purchase purchase : list) {
                    log.append(" - " + purchase.getOrderId() + " " + purchaseStateName(purchase.getPurchaseState()) + " " + (purchase.isAcknowledged() ? "ACK" : "NOT ack"));
                    for (String suk : purchase.getSkus()) {
                        // Keyed by SKU, so a later purchase listing the same SKU replaces the
                        // earlier entry.
                        ApplicationHifiApps.appState.features.purchases.put(suk, purchase);
                        if (purchase.getPurchaseState() == 1) // 2 = pending: not paid yet
                            ApplicationHifiApps.appState.features.setSkuState(context, SkuState.OWNED, suk);
                        log.append(" " + suk);
                    }
                    log.append("\n");
                }
            }
            // The caller hears the purchases result before the history query is issued.
            if (purchasesCallback != null) {
                activity.runOnUiThread(() -> notifyPurchasesResponse(billingResult, list));
            }
            log.append("\n" + timeFormat.format(new Date()) + " queryPurchaseHistoryAsync\n");
            // Issued after every purchases response, including failed ones, so the history states
            // are written after the purchase states on each connection.
            billingClient.queryPurchaseHistoryAsync("inapp", purchaseHistoryListener);
        }

        private void notifyPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            purchasesCallback.onQueryPurchasesResponse(billingResult, list);
        }
    };

    /**
     * Builds a new client on each call and registers purchasesUpdatedListener for purchase-flow
     * results. enablePendingPurchases lets purchases arrive in state 2, which the listeners treat
     * separately. The setup result arrives in setupListener.
     */
    public void startConnection() {
        this.billingClient = BillingClient
            .newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(setupListener);
        log.append("- - - - -\n" + timeFormat.format(new Date()) + " startConnection\n");
    }

    /**
     * Marks every SKU found in any history record as IN_HISTORY. The response code is only logged,
     * and a null or empty list changes nothing.
     */
    PurchaseHistoryResponseListener purchaseHistoryListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
            log.append(timeFormat.format(new Date()) + " onPurchaseHistoryResponse " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            if (list == null) {
                log.append(" - History-list = null\n");
            } else if (list.size() == 0) {
                log.append(" - History-list empty\n");
            } else {
                for (PurchaseHistoryRecord purchase : list) {
                    // getPurchaseTime is in epoch milliseconds, so Date renders it directly in the
                    // log.
                    log.append(" - " + new Date(purchase.getPurchaseTime()));
                    for (String suk : purchase.getSkus()) {
                        ApplicationHifiApps.appState.features.setSkuState(context, SkuState.IN_HISTORY, suk);
                        log.append(" " + suk);
                    }
                    log.append("\n");
                }
            }
        }
    };

    /**
     * On OK, stores each returned SkuDetails in features.skuDetails keyed by its SKU. The caller's
     * listener is notified for every response, so it may receive a failure code and a null list.
     */
    SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            log.append(timeFormat.format(new Date()) + " onSkuDetailsResponse " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            if (billingResult.getResponseCode() == 0) {
                if (skuDetailsList != null)
                    for (SkuDetails skuDetail : skuDetailsList) {
                        ApplicationHifiApps.appState.features.skuDetails.put(skuDetail.getSku(), skuDetail);
                        log.append(" - " + skuDetail.getSku() + "\n");
                    }
            }
            if (skuDetailsCallback != null) {
                activity.runOnUiThread(() -> notifySkuDetailsResponse(billingResult, skuDetailsList));
            }
        }

        private void notifySkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            skuDetailsCallback.onSkuDetailsResponse(billingResult, skuDetailsList);
        }
    };

    /**
     * Requests details for every product id that the test configuration lists as an available
     * test; the results go to skuDetailsListener.
     */
    public void querySkuDetails() {
        ArrayList<String> suks = SetupPreferenceActivity.getTestConfig(context).getAvailableTests();

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params
            .setSkusList(suks)
            .setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
        log.append("\n" + timeFormat.format(new Date()) + " querySkuDetailsAsync\n");
    }

    /**
     * Starts the chain of purchasesListener followed by purchaseHistoryListener; it also runs
     * automatically after each successful setup.
     */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync("inapp", purchasesListener);
        log.append("\n" + timeFormat.format(new Date()) + " queryPurchasesAsync\n");
    }

    /**
     * Receives the results of purchase flows. Only SKUs equal to the product in pendingSkuDetails
     * produce a status; other SKUs in the list are only logged. An OK code with a null list, and
     * any code other than 0, 1 and 7, end as ERROR_AND_CLOSE.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            log.append(timeFormat.format(new Date()) + " onPurchasesUpdated " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            SetupPreferenceActivity.getTestConfig(activity);
            if (billingResult.getResponseCode() == 0 && list != null) {
                log.append(" - OK \n");
                for (Purchase purchase : list) {
                    for (String suk : purchase.getSkus()) {
                        String skuSubmitted = BillingManager.pendingSkuDetails == null ? "" : BillingManager.pendingSkuDetails.getSku(); // no flow started in this process
                        // purchase state 1 = purchased, 2 = pending
                        if (skuSubmitted.equals(suk) && purchase.getPurchaseState() == 1) {
                            // A failed check dispatches SIGNATURE_VERIFICATION_NOK, and the
                            // continue skips acknowledgement and all state updates for this SKU.
                            if (!verifySignature(activity, purchase.getOriginalJson(), purchase.getSignature())) {
                                dispatchResult(billingResult, list, PurchaseStatus.SIGNATURE_VERIFICATION_NOK);
                                // Both outcomes are written through FileStorage.logError with a
                                // SecurityException attached, so both appear in the same error
                                // log.
                                FileStorage.logError(activity, BillingManager.TAG, "35461 NOT OK!", new SecurityException("NOT OK"));
                                log.append(" - - PURCHASED !verifyValidSignature \n");
                                continue;
                            } else {
                                FileStorage.logError(activity, BillingManager.TAG, "35462 OK!", new SecurityException("ALL OK"));
                                log.append(" - - PURCHASED verifyValidSignature \n");
                            }
                            // Acknowledgement is asynchronous. Its result comes back through
                            // acknowledgeListener as a separate ACK_RESPONSE, while OK_PURCHASED
                            // is dispatched below without waiting for it.
                            if (purchase.isAcknowledged() == false) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                                log.append(" - - !isAcknowledged => acknowledgePurchase\n");
                            } else {
                                log.append(" - - isAcknowledged \n");
                            }
                            // The SKU is marked PURCHASED and the purchase is stored whether or
                            // not it had been acknowledged before.
                            ApplicationHifiApps.appState.features.setSkuState(context, SkuState.PURCHASED, suk);
                            ApplicationHifiApps.appState.features.purchases.put(suk, purchase);
                            dispatchResult(billingResult, list, PurchaseStatus.OK_PURCHASED);
                        } else if (skuSubmitted.equals(suk) && purchase.getPurchaseState() == 2) {
                            log.append(" - - PENDING\n");
                            dispatchResult(billingResult, list, PurchaseStatus.PENDING);
                        } else {
                            // A matching SKU in any other state, such as 0, gets ERROR_AND_CLOSE;
                            // non-matching SKUs are only logged.
                            log.append(" - - skuSubmitted=" + skuSubmitted + " suk=" + suk + " PurchaseState=" + purchase.getPurchaseState() + "\n");
                            if (skuSubmitted.equals(suk)) // another product in the list is no answer to this flow
                                dispatchResult(billingResult, list, PurchaseStatus.ERROR_AND_CLOSE);
                        }
                    }
                }
            } else if (billingResult.getResponseCode() == 1) {
                dispatchResult(billingResult, list, PurchaseStatus.USER_CANCELED);
                log.append(" - USER_CANCELED\n");
            } else if (billingResult.getResponseCode() == 7) {
                // The status is dispatched before the owned SKUs are marked. The list may be null
                // here, in which case no SKU is marked.
                dispatchResult(billingResult, list, PurchaseStatus.ALREADY_OWNED);
                log.append(" - ITEM_ALREADY_OWNED ");
                if (list != null) {
                    for (Purchase purchase : list) {
                        for (String suk : purchase.getSkus()) {
                            log.append(suk);
                            ApplicationHifiApps.appState.features.setSkuState(context, SkuState.ALREADY_OWNED, suk);
                        }
                    }
                }
                log.append("\n");
            } else {
                dispatchResult(billingResult, list, PurchaseStatus.ERROR_AND_CLOSE);
                log.append(" - ERROR_AND_CLOSE\n");
            }
        }
    };

    /**
     * Posts the status to purchaseCallback on the UI thread, or drops it when no callback was
     * given. The whole purchase list is passed, not just the matching purchase.
     */
    private void dispatchResult(BillingResult billingResult, List<Purchase> list, PurchaseStatus purchaseStatus) {
        if (purchaseCallback != null) {
            activity.runOnUiThread(() -> forwardResult(billingResult, list, purchaseStatus));
        }
    }

    private void forwardResult(BillingResult billingResult, List<Purchase> list, PurchaseStatus purchaseStatus) {
        purchaseCallback.onPurchasesUpdated(billingResult, list, purchaseStatus);
    }

    /**
     * Launches the flow at once when the client is ready. Otherwise it reconnects the existing
     * client with a one-off listener that launches only after an OK setup. That listener forwards
     * setup and disconnect events as setupListener does, but it does not query purchases.
     * billingClient must already exist from startConnection.
     */
    public void buyNow2(SkuDetails skuDetails) {
        log.append("\n" + timeFormat.format(new Date()) + " buyNow(" + (skuDetails == null ? "null" : skuDetails.getSku()) + ") \n");
        if (billingClient.isReady()) {
            log.append("(billingClient.isReady) \n");
            initiatePurchase(skuDetails);
        } else {
            log.append("(must reconnect) \n");

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    log.append(timeFormat.format(new Date()) + " buyNow onBillingSetupFinished " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + " \n");
                    if (billingResult.getResponseCode() == 0) {
                        initiatePurchase(skuDetails);
                    }
                    if (billingSetupListener != null) {
                        activity.runOnUiThread(() -> notifySetupFinished(billingResult));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    log.append(timeFormat.format(new Date()) + " buyNow onBillingServiceDisconnected\n");
                    if (billingSetupListener != null) {
                        activity.runOnUiThread(() -> notifyDisconnected());
                    }
                }

                private void notifySetupFinished(BillingResult billingResult) {
                    billingSetupListener.onBillingSetupFinished(billingResult);
                }

                private void notifyDisconnected() {
                    billingSetupListener.onBillingServiceDisconnected();
                }
            });
        }
    }

    /**
     * Records skuDetails in pendingSkuDetails before launching, so onPurchasesUpdated can match
     * the answer to this flow. skuDetails must be non-null, because its SKU is read for the log.
     */
    private void initiatePurchase(SkuDetails skuDetails) {
        BillingManager.pendingSkuDetails = skuDetails;
        BillingFlowParams billingFlowParams =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult billingResult =
            billingClient.launchBillingFlow(activity, billingFlowParams);
        billingResult.getResponseCode();

        log.append(timeFormat.format(new Date()) + " initiatePurchase " + skuDetails.getSku() + "\n");
    }

    /**
     * Whatever the response code, marks the product in pendingSkuDetails as ACKNOWLEDGED and sends
     * ACK_RESPONSE with a null list. pendingSkuDetails must still hold the details of the
     * acknowledged product.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            log.append(timeFormat.format(new Date()) + " onAcknowledgePurchaseResponse " + responseCodeName(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage() + "\n");
            ApplicationHifiApps.appState.features.setSkuState(context, SkuState.ACKNOWLEDGED, BillingManager.pendingSkuDetails.getSku());
            dispatchResult(billingResult, null, PurchaseStatus.ACK_RESPONSE);
        }
    };

    /**
     * Chooses the key by test mode: ra_meter uses the meter key and sp_setup uses the setup key,
     * while any other mode passes a null key on. The test mode is read through the context
     * argument, but the verifier is given this.context. Any exception during lookup or
     * verification yields false, which onPurchasesUpdated treats as a failed signature.
     */
    public boolean verifySignature(Context context, String signedData, String signature) {
        try {
            SetupPreferenceActivity.TestConfig.TestMode testMode = SetupPreferenceActivity.getTestConfig(context).testMode;
            String key = null;
            if (testMode == SetupPreferenceActivity.TestConfig.TestMode.ra_meter) {
                key = BillingManager.meterPublicKey;
            } else if (testMode == SetupPreferenceActivity.TestConfig.TestMode.sp_setup) {
                key = BillingManager.setupPublicKey;
            }
            return PurchaseVerifier.verifyPurchase(this.context, key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }
}
