/*
 * Robolectric tests that drive InAppsLifecycleListener through a running AppActivity and compare,
 * in order, the native calls the shadow records. Those calls go through the GL view's queue,
 * posted here to the main looper, so nativeCalls() idles it first. Wrapper answers purchases and
 * redeems unpaid unless told otherwise; TestBillingService answers prices, owned items and
 * consumes once bound. Each test resets the calls and the listener singleton first.
 */
package org.cocos2dx.cpp.inapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.east2west.east2westsdk.Wrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InAppsLifecycleListenerTest {

    /**
     * The failure report with no sku id and no error text, expected from each purchase-screen
     * result that fails.
     */
    private static final String FAILED_PAYMENT = "makePaymentCallback(false, false, false, null, null)";

    /** Google Play's billing service as a test hands it to the bind: it answers from the test's data. */
    private static class TestBillingService extends IInAppBillingService.Stub {
        /**
         * Each ITEM_ID_LIST asked for, in call order, so a test can see how the ids were split
         * into batches.
         */
        final List<List<String>> mAskedSkuIDs = new ArrayList<List<String>>();
        /**
         * Insertion-ordered, so owned items come back in the order a test added them, which the
         * restore test's expected order relies on.
         */
        final Set<String> mOwnedSkuIDs = new LinkedHashSet<String>();
        final List<String> mConsumedTokens = new ArrayList<String>();
        /**
         * 0 answers OK; a test sets a non-zero code such as 5 to make every details batch fail.
         */
        int mDetailsResponse = 0;
        /**
         * The one token whose consume answers 8; while null, every consume answers 0.
         */
        String mUnconsumableToken;

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skuIDs = skusBundle.getStringArrayList("ITEM_ID_LIST");
            mAskedSkuIDs.add(new ArrayList<String>(skuIDs));
            ArrayList<String> details = new ArrayList<String>();
            for (String skuID : skuIDs) {
                // Every sku gets the same details: 1990000 micros is 1.99 in PLN, the price and
                // currency the pricing test expects.
                details.add("{productId:" + skuID + ",price:'1,99 zł',price_amount_micros:1990000,price_currency_code:PLN}");
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", mDetailsResponse);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> purchaseData = new ArrayList<String>();
            for (String skuID : mOwnedSkuIDs) {
                // Each token is token- plus the sku id, so owning coins gives token-coins.
                purchaseData.add("{productId:" + skuID + ",purchaseToken:token-" + skuID + "}");
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkuIDs));
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
            return response;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            mConsumedTokens.add(purchaseToken);
            return purchaseToken.equals(mUnconsumableToken) ? 8 : 0;
        }
    }

    private final TestBillingService mBillingService = new TestBillingService();
    private ActivityController<AppActivity> mController;

    @Before
    public void resetNativeSideAndRunLoadersInline() {
        ShadowInAppsLifecycleListener.reset();
        // AsyncTask background work runs at once on the calling thread, so only results posted to
        // the main looper wait for an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private InAppsLifecycleListener startWithBillingService() {
        // Any bind goes to mBillingService whatever the intent; it is set before start because
        // starting the activity is what binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), mBillingService);
        InAppsLifecycleListener listener = start();
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    private InAppsLifecycleListener start() {
        // setup() runs the activity to resumed, and its onCreate hands the listener its create
        // call; after reset() this is a new singleton.
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        return InAppsLifecycleListener.getInstance();
    }

    /** What reached the native side once the main looper (the GL thread here) is idle. */
    private static List<String> nativeCalls() {
        // Returns the live list, so calls keep accumulating across checks within a test.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowInAppsLifecycleListener.sNativeCalls;
    }

    @Test
    public void buyReportsTheSdksAnswer() {
        InAppsLifecycleListener listener = start();
        listener.makePayment("gems");
        assertEquals(List.of("makePaymentCallback(false, false, false, gems, null)"), nativeCalls());

        // Only the next purchase is paid; the second report sits at index 1 because the list
        // accumulates.
        Wrapper.getInstance().payNextPurchase();
        listener.makePayment("gems");
        assertEquals("makePaymentCallback(true, false, false, gems, null)", nativeCalls().get(1));
    }

    @Test
    public void redeemReportsTheSdksAnswer() {
        InAppsLifecycleListener listener = start();
        // The id NULL is answered through the redeem callbacks; a cancelled redeem is expected to
        // reach native code as exchangeFailed.
        listener.makePayment("NULL");
        assertEquals(List.of("exchangeFailed(errorCode, errorMsg)"), nativeCalls());

        Wrapper.getInstance().redeemNextCode("coins", "500");
        listener.makePayment("NULL");
        assertEquals("exchangeSuccess(coins, 500)", nativeCalls().get(1));
    }

    @Test
    public void purchaseScreenResultFailsOnceUnlessThisListenerIssuedIt() {
        start();
        // Four results, including one under request code 1002, go in, and only three failure
        // reports, none with a sku id, are expected.
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{productId:gems,developerPayload:other,purchaseToken:t,orderId:o,purchaseTime:1,purchaseState:0}"));
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId:gems}"));
        shadowOf(mController.get()).callOnActivityResult(1002, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of(FAILED_PAYMENT, FAILED_PAYMENT, FAILED_PAYMENT), nativeCalls());
    }

    @Test
    public void pricesReachTheNativeSideInBatchesThenOwnedItemsAreRestored() {
        InAppsLifecycleListener listener = startWithBillingService();
        mBillingService.mOwnedSkuIDs.add("noads");
        List<String> expected = new ArrayList<String>();
        // 21 ids, so the asserted split is one getSkuDetails call of 20 and one of 1.
        for (int i = 0; i < 21; i++) {
            listener.addShopID("sku" + i);
        }
        listener.updateSKUInfo();

        assertEquals(List.of(20, 1), List.of(mBillingService.mAskedSkuIDs.get(0).size(), mBillingService.mAskedSkuIDs.get(1).size()));
        for (String skuID : mBillingService.mAskedSkuIDs.get(0)) {
            expected.add("fillInProductDetails(" + skuID + ", 1,99 zł, PLN)");
        }
        expected.add("fillInProductDetails(" + mBillingService.mAskedSkuIDs.get(1).get(0) + ", 1,99 zł, PLN)");
        // All details come first, then success, then the restore of the owned item.
        expected.add("initializeProductCallback(true)");
        expected.add("makePaymentCallback(true, true, false, noads, null)");
        assertEquals(expected, nativeCalls());
        assertEquals(1.99, listener.mInAppsData.get("sku20").mPrice, 0);
        assertEquals("PLN", listener.mInAppsData.get("sku20").mCurrencyCode);
    }

    @Test
    public void pricesFailWithoutABillingServiceOrWhenABatchFails() {
        start().updateSKUInfo();
        mController.destroy();
        assertEquals(List.of("initializeProductCallback(false)"), nativeCalls());

        // Set before starting; the expected list holds two failures because recorded calls are not
        // cleared between the halves.
        mBillingService.mDetailsResponse = 5;
        InAppsLifecycleListener listener = startWithBillingService();
        listener.addShopID("gems");
        listener.updateSKUInfo();
        assertEquals(List.of("initializeProductCallback(false)", "initializeProductCallback(false)"), nativeCalls());
    }

    @Test
    public void deinitializeProductsClearsTheIDs() {
        InAppsLifecycleListener listener = startWithBillingService();
        listener.addShopID("gems");
        // After clearing, updateSKUInfo reports failure without asking the service for any ids.
        listener.deinitializeProducts();
        listener.updateSKUInfo();
        assertEquals(List.of("initializeProductCallback(false)"), nativeCalls());
        assertEquals(List.of(), mBillingService.mAskedSkuIDs);
    }

    @Test
    public void restoreConsumesConsumablesAndReportsWhatWasConsumedOrKept() {
        InAppsLifecycleListener listener = startWithBillingService();
        mBillingService.mOwnedSkuIDs.addAll(List.of("coins", "noads", "gems"));
        ShadowInAppsLifecycleListener.sConsumableSkuIDs.addAll(List.of("coins", "gems"));
        mBillingService.mUnconsumableToken = "token-gems";
        listener.restorePurchases();

        // Only consumable items are consumed, in ownership order.
        assertEquals(List.of("token-coins", "token-gems"), mBillingService.mConsumedTokens);
        // coins, consumed, and noads, kept, are reported; gems, whose consume failed, is not.
        assertEquals(List.of("makePaymentCallback(true, true, false, coins, null)",
                "makePaymentCallback(true, true, false, noads, null)"), nativeCalls());
    }
}
