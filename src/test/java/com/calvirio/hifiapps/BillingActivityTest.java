/*
 * Runs the shop activity with the real Billing library under Robolectric, where no store answers,
 * and checks the resulting error dialogs, the reconnect on each resume, the error row in the
 * product list and that no feature unlocks. It also checks which product ids each test mode
 * offers. Tests change the shared test config, and restoreMode puts it back after each one.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;
import com.calvirio.lt_delay.R;

import hifi.billing.BillingManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The shop with the real Billing library and no Play Store on the device. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @After
    public void restoreMode() {
        // The test config is shared between tests, so the mode changed by a test is reset to
        // lt_delay here.
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.lt_delay;
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message text of the most recent dialog, which the tests use to see how billing
        // failed.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutStoreTheProductsAreRequestedAndNothingIsUnlocked() {
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.sp_setup;
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
        BillingActivity shop = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a store, setting up the connection fails and the shop shows its error dialog.
        assertTrue(latestDialogText(), latestDialogText().startsWith("Error 35923 "));
        // each resume connects anew and closes the last resume's client
        BillingClient first = shop.billing.billingClient;
        // Pausing and resuming must close the first client, since the resume opens a new one.
        controller.pause().resume();
        assertEquals(BillingClient.ConnectionState.CLOSED, first.getConnectionState());

        // as the purchases listener does once the store has listed the purchases
        shop.purchaseListener.onPurchasesChanged(BillingResult.newBuilder().setResponseCode(0).build(), new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.log.toString().contains("querySkuDetailsAsync"));
        // The details query then fails and reports code -1.
        assertTrue(latestDialogText(), latestDialogText().endsWith("(code -1) "));

        ListView list = shop.findViewById(R.id.listViewShop);
        View row = list.getAdapter().getView(0, null, list);
        // With no product details, the first row reads ERROR and offers no buy button.
        assertEquals("ERROR", ((TextView) row.findViewById(R.id.title_listrs)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.button_buy_listrs).getVisibility());
        // No purchase was ever reported, so access stays closed even with debug unlock allowed.
        assertFalse(ApplicationHifiApps.appState.features.checkAccess(shop, true, TestMode.sp_setup, "sp_setup.eq_lev_prec"));
    }

    @Test
    public void modesWithoutProductsListNone() {
        SetupPreferenceActivity.TestConfig config = SetupPreferenceActivity.getTestConfig(null);
        config.testMode = TestMode.sw_setup;
        assertTrue(config.getAvailableTests().isEmpty());
        config.testMode = TestMode.sp_setup;
        // Each mode lists its own add-ons followed by the mode's ".all" bundle, the key
        // checkAccess also looks up for the mode.
        assertEquals("[sp_setup.bass, sp_setup.eq_lev_prec, sp_setup.all]", config.getAvailableTests().toString());
    }
}
