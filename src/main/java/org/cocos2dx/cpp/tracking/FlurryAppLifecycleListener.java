/*
 * Lazily created singleton that keeps the base class's empty lifecycle hooks and sends Flurry an
 * InAppPurchase event whose one parameter, skuID, carries the item's id.
 */
package org.cocos2dx.cpp.tracking;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.utils.AppLifecycle;

public class FlurryAppLifecycleListener extends AppLifecycle {

    private static final String EVENT_IN_APP_PURCHASE = "InAppPurchase";
    private static final String PARAM_SKU_ID = "skuID";

    private static FlurryAppLifecycleListener sInstance = null;

    public static FlurryAppLifecycleListener getInstance() {
        if (null == sInstance) {
            sInstance = new FlurryAppLifecycleListener();
        }
        return sInstance;
    }

    /**
     * A fresh map per call, so each event carries only its own id.
     */
    public void logInAppPurchase(String skuID) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SKU_ID, skuID);
        FlurryAgent.logEvent(EVENT_IN_APP_PURCHASE, params);
    }
}
