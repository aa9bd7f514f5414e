/*
 * Shop screen that lists the purchasable plugins from appState.features and starts purchases
 * through a BillingManager. Each onResume ends any previous billing client, builds a new
 * BillingManager wired to this activity's four listeners, sets up the list and debug controls, and
 * only then calls startConnection. Connection results go to connectionListener. A purchase change
 * triggers querySkuDetails, whose answer reaches detailsListener, which refreshes ShopAdapter.
 * Purchase outcomes arrive in PurchaseUpdateListener, which hides the wait view and reports the
 * status. Error dialogs close the activity through DialogCloseListener, whose onResult keeps debug
 * builds open.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.BuildType;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.FileStorage.DiagnosticKey;
import app.dialogs.DialogHelper;
import hifi.billing.BillingManager;
import hifi.billing.BillingManager.PurchaseStatus;
import hifi.billing.FeatureAccess;
import hifi.listeners.ConnectionStateListener;
import hifi.listeners.DetailsResponseListener;
import hifi.listeners.PurchasesChangedListener;

import java.util.Hashtable;
import java.util.List;

/**
 * Shop screen.
 */
public class BillingActivity extends app.ui.ContentActivity {
    /**
     * Tag for Log and FileStorage.logError, taken from the class name, so it reads
     * "BillingActivity".
     */
    static final String logTag = BillingActivity.class.getSimpleName();

    /**
     * set by the debug checkbox (debug builds only).
     */
    public static boolean debugUnlocked = false;

    /**
     * Recreated on every onResume and null until the first one, which is why onDestroy and
     * onResume check it before ending the connection.
     */
    BillingManager billing;
    /**
     * Assigned in onResume before startConnection, so the listener callbacks below find the list
     * and adapter set.
     */
    ListView shopList;
    ShopAdapter shopAdapter;

    /*
    ------------- connection listener
    (shows an error and closes the shop if the connection to the Play Store fails)
    */
    ConnectionStateListener connectionListener = new ConnectionStateListener() {
        @Override
        public void onSetupFinished(BillingResult _billingResult) {

            // Any nonzero getResponseCode() shows an error whose dismissal goes through DialogCloseListener,
            // which closes the shop.
            if (_billingResult.getResponseCode() != 0)
                DialogHelper.showConfirm(
                        BillingActivity.this, "Error", "Error 35923 " + _billingResult.getDebugMessage(),
                        new DialogCloseListener());
        }

        @Override
        public void onDisconnected() {
            // A lost connection is treated like a failed setup: dismissing the dialog goes through
            // DialogCloseListener, which finishes the activity.
            if (BillingActivity.this != null)
                DialogHelper.showConfirm(BillingActivity.this, "Error",
                        getString(R.string.playstore_error_disconnected), new DialogCloseListener());
        }
    };

    /*
    ------------- purchase listener
    (called when the purchases changed)
    */
    PurchasesChangedListener purchaseListener = new PurchasesChangedListener() {
        @Override
        public void onPurchasesChanged(BillingResult _responseCode, List<Purchase> _purchases) {
            // A null list carries nothing to refresh, so no query is made; otherwise
            // querySkuDetails asks for the product details again, and the answer arrives in
            // detailsListener.
            if (_purchases == null)
                return;

            // query the details again
            billing.querySkuDetails();
        }
    };

    /*
    ------------- details listener
    (called after querying the in-app-products, to update the UI)
    */
    DetailsResponseListener detailsListener = new DetailsResponseListener() {
        @Override
        public void onDetailsResponse(BillingResult _billingResult, List<SkuDetails> _details) {
            // Only a zero getResponseCode() refreshes the list; getView rereads appState.features on each bind,
            // so notifying is enough.
            if (_billingResult.getResponseCode() == 0)
            {
                // Forces a redraw of the list in addition to the adapter notification below.
                shopList.invalidate();
                shopAdapter.notifyDataSetChanged();
            }
            else
            {
                // On failure the list is left as it was; the alert shows the store's debug message
                // followed by the numeric code, e.g. a response code of 2 ends the text with
                // "(code 2) ".
                DialogHelper.showAlert(BillingActivity.this
                        , "ERROR"
                        , DeviceDiagnostics.chooseStringByLocale("Google - Error message when querying the plugins: "
                                , "Google - Fehlermeldung bei Abfrage der Plugins: ")
                                + "\"" + _billingResult.getDebugMessage() + "\" (code " + _billingResult.getResponseCode() + ") ");
            }
        }
    };

    /*
    ------------- purchase update listener (reports the result of a purchase)
    */
    PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener();

    /**
     * purchase update listener: shows the result of a purchase
     */
    public class PurchaseUpdateListener {
        /**
         * Receives a purchase outcome with a PurchaseStatus already assigned by BillingManager.
         * Purchased, already owned and pending give toasts, an acknowledgement gives an alert, and
         * errors or cancellation give dialogs that close the shop via DialogCloseListener.
         */
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases
                , PurchaseStatus _status) {
            try {
                // The wait view shown by startPurchase is hidden first, for every status, so the
                // list comes back even for a status that no branch below handles.
                showWaiting(false);

                if (_status == PurchaseStatus.SIGNATURE_VERIFICATION_NOK) {
                    // signature not verified: nothing to show
                } else if (_status == PurchaseStatus.OK_PURCHASED) {
                    DialogHelper.postToast(getApplicationContext()
                            , DeviceDiagnostics.chooseStringByLocale("Purchased.", "Gekauft"));
                    // Only the purchased case rebinds the list, so getView runs checkAccess again
                    // and the bought row shows "installed" instead of a buy button.
                    shopAdapter.notifyDataSetChanged();
                } else if (_status == PurchaseStatus.ALREADY_OWNED) {
                    DialogHelper.postToast(getApplicationContext()
                            , DeviceDiagnostics.chooseStringByLocale("Purchase already owned."
                                    , "Kauf bereits in Besitz"));
                } else if (_status == PurchaseStatus.PENDING) {
                    DialogHelper.postToast(getApplicationContext()
                            , DeviceDiagnostics.chooseStringByLocale("Purchase is Pending. Please complete Transaction"
                                    , "Der Kauf ist noch nicht abgeschlossen. Bitte Transaktion abschließen"));
                } else if (_status == PurchaseStatus.ACK_RESPONSE) {
                    DialogHelper.showAlert(BillingActivity.this, "OK", "Response acknowledged " + billingResult.getDebugMessage());
                } else if (_status == PurchaseStatus.ERROR_AND_CLOSE) {
                    DialogHelper.showConfirm(BillingActivity.this
                            , "Error"
                            , "Google Play response: " + BillingManager.responseCodeName(billingResult.getResponseCode())
                                    + billingResult.getDebugMessage(), new DialogCloseListener());
                } else if (_status == PurchaseStatus.USER_CANCELED) {
                    DialogHelper.showConfirm(BillingActivity.this
                            , "Error"
                            , "USER CANCELED " + billingResult.getDebugMessage(), new DialogCloseListener());
                }
            } catch (Exception e) {
                // Any exception while showing the feedback is logged together with the response
                // code, and the shop is closed.
                FileStorage.logError(BillingActivity.this, logTag, "41346 _billingResult=" + billingResult.getResponseCode(), e);
                BillingActivity.this.finish();
            }

        }

    }



    /**
     * show alert with the billing log.
     */
    private void showDebugInfo(View _v) {
        // log is read through the class, so the alert shows the text gathered in BillingManager's
        // static log rather than a per-instance one.
        DialogHelper.showAlert(this, "debug", BillingManager.log.toString());
    }

    /**
     * set new state in the preferences
     */
    private void onDebugToggled(SetupPreferenceActivity.TestConfig settings, CompoundButton _v, boolean _b) {
        // Only debug builds store the toggle; in other build types the checkbox change has no
        // effect, and release builds hide the checkbox in onResume.
        if (settings.buildType == TestConfig.BuildType.debug)
        {
            BillingActivity.debugUnlocked = _b;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = prefs.edit();
            // Stored as the string "1" or "0"; onResume reads it back with "0" as the default, so
            // a missing key means locked.
            ed.putString("GAUS_PLUGINS_UNLOCKED", _b ? "1" : "0");
            ed.apply();
        }
    }

    // start purchase flow from Activity
    public void startPurchase(SkuDetails details) {
        Log.d(logTag, "Upgrade button clicked; launching purchase flow for upgrade.");
        // Swaps the list for the wait view; PurchaseUpdateListener swaps back once a result
        // arrives, and the catch below does so when launching fails.
        showWaiting(true);
        try
        {
            billing.buyNow2(details);
        } catch (Exception e) {
            DialogHelper.showAlert(this
                    , ""
                    , "Error launching purchase flow. Another async operation in progress.");
            showWaiting(false); // show the shop again
        }
    }

    /**
     * hide content, wait dialog
     */
    void showWaiting(boolean enable) {
        // The two layouts are always set to opposite visibilities, so exactly one of shop and wait
        // view is shown.
        findViewById(R.id.linearLayout_showShop).setVisibility(enable ?
                View.GONE : View.VISIBLE);
        findViewById(R.id.linearLayoutWait_shop).setVisibility(enable ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Close handler passed to the error dialogs: onFinished always ends the activity, while
     * onResult ends it only outside debug builds.
     */
    class DialogCloseListener implements DeviceDiagnostics.Callback {
        @Override
        public void onFinished() {
            BillingActivity.this.finish();
        }

        /**
         * closes the activity, except in debug builds
         */
        @Override
        public void onResult(Hashtable<String, String> _result) {
            if (SetupPreferenceActivity.getTestConfig(BillingActivity.this).buildType != BuildType.debug)
                BillingActivity.this.finish();
        }
    }

    // -------------------------------------------------------------------------------------------------
    //--- main
    // -------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        try {
            Log.d(logTag, "Starting setup.");
        } catch (Exception e) {
            FileStorage.logError(this, logTag, "43009 ", e);
        }
    }

    /**
     * Ends the client of the latest BillingManager; billing stays null if onResume never ran,
     * hence the check.
     */
    public void onDestroy() {
        super.onDestroy();
        if (billing != null && billing.billingClient != null) {
            billing.billingClient.endConnection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // have final copy for onclick-listener internal class
        SetupPreferenceActivity.TestConfig settings = SetupPreferenceActivity.getTestConfig(this);
        // Records "onResume" under DiagnosticKey.last_UI_action for crash diagnostics.
        FileStorage.setCrashlyticsSetting(this
                , true
                , logTag, DiagnosticKey.last_UI_action, "onResume");
        SetupPreferenceActivity.getTestConfig(this);

        if (billing != null && billing.billingClient != null)
            billing.billingClient.endConnection(); // else the last resume's client stays connected and reports each purchase again
        // A fresh manager per resume, created only after the previous client was ended just above.
        billing = new BillingManager(this, connectionListener, detailsListener, purchaseListener, purchaseUpdateListener);

        shopList = (ListView) findViewById(R.id.listViewShop);
        // A new adapter each resume; getCount and getView read appState.features on every call, so
        // the adapter keeps no copy of the products.
        shopAdapter = new ShopAdapter(this);
        shopList.setAdapter(shopAdapter);

        Button debugButton = (Button) findViewById(R.id.buttonShopDebug);
        final BillingActivity that = this;

        debugButton.setOnClickListener(view -> that.showDebugInfo(view));
        // The debug button and the checkbox below are visible in every build type except release.
        debugButton.setVisibility(settings.buildType == TestConfig.BuildType.release ?
                View.GONE : View.VISIBLE);
        //------- debug checkbox
        CheckBox debugCheckbox = (CheckBox) findViewById(R.id.checkBoxShopDebug);

        // handle the debug checkbox
        debugCheckbox.setOnCheckedChangeListener((button, b) -> that.onDebugToggled(settings, button, b));
        // In debug builds the stored unlock flag is restored into debugUnlocked and the checkbox;
        // if setChecked changes the box, the listener set just above fires and stores the same
        // value again.
        if (settings.buildType == TestConfig.BuildType.debug)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            debugUnlocked = "1".equals(prefs
                    .getString("GAUS_PLUGINS_UNLOCKED", "0"));
            debugCheckbox.setChecked(debugUnlocked);
        }
        debugCheckbox.setVisibility(settings.buildType == TestConfig.BuildType.release ?
                View.GONE : View.VISIBLE);

        // Connecting comes last, after the list, adapter and listeners exist, so the first
        // callbacks can update them.
        billing.startConnection();
    } // onResume

    /**
     * fill in update-info into each row (list-element)
     */
    class ShopAdapter extends BaseAdapter {
        private final Activity activity;
        private LayoutInflater inflater = null;

        public ShopAdapter(Activity _activity) {
            activity = _activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With no features or an empty product list the count is 1, not 0, so the list shows
            // the single error row built in getView instead of staying blank.
            if (ApplicationHifiApps.appState.features == null ||
                    ApplicationHifiApps.appState.features.skuDetails.size() == 0)
                return 1;
            return ApplicationHifiApps.appState.features.skuDetails.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are addressed by position only; getView fetches the product itself through
            // skuAt.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * each row = a plugin; shows an error row if no sku details are available
         *
         * @param _position = listitem-index of the sku
         */
        @Override
        public View getView(int _position, View _convertView, ViewGroup parent) {
            View vi = _convertView;
            // Rows are recycled, so a reused view still carries the texts, button visibility and
            // click listener of its last product; each branch below therefore sets the visibility
            // and texts again.
            if (vi == null)
                vi = inflater.inflate(R.layout.list_row_shop, null);

            Button buyButton = vi.findViewById(R.id.button_buy_listrs);
            TextView title = vi.findViewById(R.id.title_listrs);
            TextView description = vi.findViewById(R.id.detail_listrs);
            TextView price = vi.findViewById(R.id.price_listrs);
            FeatureAccess set = ApplicationHifiApps.appState.features;
            // Must use the same test as getCount, so that in the empty case the one row at
            // position 0 becomes the error row and skuAt is never reached.
            if (set == null || set.skuDetails.size() == 0)
            {
                title.setText("ERROR");
                price.setText("-");
                description.setText(DeviceDiagnostics.chooseStringByLocale(
                        "Playstore query failed. Internet connection ok? Playstore app logged in?"
                        , "Verbindung zum Playstore fehlgeschlagen. Internet Verbindung ok? Playstore App eingeloggt?"));
                buyButton.setVisibility(View.INVISIBLE);
                return vi;
            }

            final SkuDetails details = set.skuAt(_position);
            SetupPreferenceActivity.getTestConfig(BillingActivity.this);
            // Ownership is decided per SKU by checkAccess, using the testMode of the current test
            // config.
            final boolean installed = set.checkAccess(activity, false,
                    SetupPreferenceActivity.getTestConfig(activity).testMode, details.getSku());

            title.setText(details.getTitle());
            description.setText(details.getDescription());

            if (installed)
            {
                price.setText("installed");
                buyButton.setVisibility(View.INVISIBLE);
            } else
            {
                buyButton.setVisibility(View.VISIBLE);
                // Price text and currency code are joined with a space, e.g. "1.99" and "EUR"
                // become "1.99 EUR".
                price.setText(details.getPrice() + " " + details.getPriceCurrencyCode());
                // The listener captures this row's details and is set again on each bind, so a
                // recycled row buys the product it now shows.
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg) {
                        startPurchase(details);
                    }
                });
            }
            return vi;
        }
    }
}
