/*
 * Checks under Robolectric that FeatureAccess keeps a feature locked until a listed SKU, or the
 * bundle of the same mode, is set to OWNED or PURCHASED, and that the debug unlock flag doesn't
 * open a release build.
 */
package hifi.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvirio.hifiapps.BillingActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig.TestMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The purchase gate opens only on a purchase the store reported, set here by the test itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureAccessTest {

    /**
     * debugUnlocked is static, so resetting it keeps one test's unlock from leaking into the next.
     */
    @After
    public void lockDebug() {
        BillingActivity.debugUnlocked = false;
    }

    @Test
    public void lockedWithoutPurchaseOpenWithOne() {
        Application ctx = RuntimeEnvironment.getApplication();
        FeatureAccess access = new FeatureAccess();
        assertFalse(access.checkAccess(ctx, true, TestMode.ra_meter, "ra_meter.sp_wf"));
        BillingActivity.debugUnlocked = true; // counts in debug builds only; this one is release
        assertFalse(access.checkAccess(ctx, true, TestMode.ra_meter, "ra_meter.sp_wf"));
        access.setSkuState(ctx, SkuState.IN_HISTORY, "ra_meter.sp_wf");
        // IN_HISTORY alone leaves the feature locked.
        assertFalse(access.checkAccess(ctx, true, TestMode.ra_meter, "ra_meter.sp_wf"));

        access.setSkuState(ctx, SkuState.OWNED, "ra_meter.sp_wf");
        access.setSkuState(ctx, SkuState.IN_HISTORY, "ra_meter.sp_wf"); // history after owning
        // A later IN_HISTORY doesn't undo OWNED, and owning any one of the listed SKUs is enough.
        assertTrue(access.checkAccess(ctx, false, TestMode.ra_meter, "ra_meter.export", "ra_meter.sp_wf"));
        // Without sp_wf in the list, export alone stays locked.
        assertFalse(access.checkAccess(ctx, false, TestMode.ra_meter, "ra_meter.export"));

        access.setSkuState(ctx, SkuState.PURCHASED, "ra_meter.all"); // the mode's bundle
        assertTrue(access.checkAccess(ctx, false, TestMode.ra_meter, "ra_meter.export"));
        // The ra_meter bundle doesn't open a feature of another mode.
        assertFalse(access.checkAccess(ctx, false, TestMode.sp_setup, "sp_setup.bass"));
    }
}
