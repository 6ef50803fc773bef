/*
 * Robolectric check that starting AppActivity binds Play billing with the InAppsLifecycleListener
 * singleton as the service connection and that destroying the activity unbinds it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.inapps.ShadowInAppsLifecycleListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Clears the recorded native calls and the listener singleton so this test's activity gets a
     * new listener.
     */
    @Before
    public void resetNativeSide() {
        ShadowInAppsLifecycleListener.reset();
    }

    @Test
    public void startBindsBillingServiceAndDestroyUnbindsIt() {
        // Confirms the manifest's application class is used, since AppActivity.onCreate reaches
        // the bus through PuzzleCraftApplication.getAppInstance(), which would be null otherwise.
        assertEquals(PuzzleCraftApplication.class, RuntimeEnvironment.getApplication().getClass());
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding an intent equal to this one connects to a service whose three calls answer null
        // or -1.
        application.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub() {
                    public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return null; }
                    public Bundle getPurchases(int v, String p, String t, String c) { return null; }
                    public int consumePurchase(int v, String p, String t) { return -1; }
                });

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the main looper so the connection callback queued by the bind has been delivered
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(application.getBoundServiceConnections().contains(InAppsLifecycleListener.getInstance()));

        controller.destroy();
        assertTrue(application.getUnboundServiceConnections().contains(InAppsLifecycleListener.getInstance()));
    }
}
