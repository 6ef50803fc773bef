package org.cocos2dx.cpp.inapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.east2west.east2westsdk.Wrapper;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppsLifecycleListenerTest {

    private static final String FAILED_PAYMENT = "makePaymentCallback(false, false, false, null, null)";

    private ActivityController<AppActivity> mController;

    @Before
    public void resetNativeSide() {
        ShadowInAppsLifecycleListener.reset();
    }

    private InAppsLifecycleListener start() {
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        return InAppsLifecycleListener.getInstance();
    }

    /** What reached the native side once the main looper (the GL thread here) is idle. */
    private static List<String> nativeCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowInAppsLifecycleListener.sNativeCalls;
    }

    @Test
    public void buyReportsTheSdksAnswer() {
        InAppsLifecycleListener listener = start();
        listener.makePayment("gems");
        assertEquals(List.of("makePaymentCallback(false, false, false, gems, null)"), nativeCalls());

        Wrapper.getInstance().payNextPurchase();
        listener.makePayment("gems");
        assertEquals("makePaymentCallback(true, false, false, gems, null)", nativeCalls().get(1));
    }

    @Test
    public void redeemReportsTheSdksAnswer() {
        InAppsLifecycleListener listener = start();
        listener.makePayment("NULL");
        assertEquals(List.of("exchangeFailed(errorCode, errorMsg)"), nativeCalls());

        Wrapper.getInstance().redeemNextCode("coins", "500");
        listener.makePayment("NULL");
        assertEquals("exchangeSuccess(coins, 500)", nativeCalls().get(1));
    }

    @Test
    public void purchaseScreenResultFailsOnceUnlessThisListenerIssuedIt() {
        start();
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{productId:gems,developerPayload:other,purchaseToken:t,orderId:o,purchaseTime:1,purchaseState:0}"));
        shadowOf(mController.get()).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId:gems}"));
        shadowOf(mController.get()).callOnActivityResult(1002, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of(FAILED_PAYMENT, FAILED_PAYMENT, FAILED_PAYMENT), nativeCalls());
    }
}
