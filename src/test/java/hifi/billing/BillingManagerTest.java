package hifi.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.BillingActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Only a purchase whose signature the mode's key verifies unlocks its product. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @After
    public void restore() {
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.lt_delay;
        BillingManager.setupPublicKey = "YOUR_SETUP_LICENSE_PUBLIC_KEY";
    }

    @Test
    public void onlyAVerifiedPurchaseUnlocks() throws Exception {
        SetupPreferenceActivity.getTestConfig(null).testMode = TestMode.sp_setup;
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingManager.setupPublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        BillingActivity shop = Robolectric.buildActivity(BillingActivity.class).setup().get();
        BillingManager billing = new BillingManager(shop, null, null, null, shop.new PurchaseUpdateListener());
        String json = "{\"orderId\":\"1\",\"productId\":\"sp_setup.bass\",\"purchaseToken\":\"t\",\"acknowledged\":true}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // the app's own manager hears a purchase that no flow of this process started
        BillingManager.pendingSkuDetails = null;
        new BillingManager(shop.getApplication()).purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "Zm9yZ2Vk")));
        BillingManager.pendingSkuDetails = new SkuDetails("{\"productId\":\"sp_setup.bass\",\"type\":\"inapp\"}");

        // the test's own call stands for the store's answer
        billing.purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "Zm9yZ2Vk")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApplicationHifiApps.appState.features.checkAccess(shop, false, TestMode.sp_setup, "sp_setup.bass"));

        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // another product's pending purchase in the same answer neither unlocks it nor closes the shop with an error
        Purchase other = new Purchase("{\"orderId\":\"2\",\"productId\":\"sp_setup.eq_lev_prec\",\"purchaseToken\":\"u\",\"purchaseState\":4}", "x");
        int dialogs = ShadowDialog.getShownDialogs().size();
        billing.purchasesUpdatedListener.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json, signature), other));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(ApplicationHifiApps.appState.features.checkAccess(shop, false, TestMode.sp_setup, "sp_setup.bass"));
        assertFalse(ApplicationHifiApps.appState.features.checkAccess(shop, false, TestMode.sp_setup, "sp_setup.eq_lev_prec"));
        assertEquals("Purchased.", ShadowToast.getTextOfLatestToast());
    }
}
