// Stand-in for the game's native (C++) side: the listener's native methods that the jobs reach record each
// call with its arguments, in order, and isSkuIDConsumable answers from the ids that a test names.
package org.cocos2dx.cpp.inapps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(InAppsLifecycleListener.class)
public class ShadowInAppsLifecycleListener {

    /**
     * Static and shared by all tests, so reset must clear it before each one.
     */
    public static final List<String> sNativeCalls = new ArrayList<String>();
    /**
     * Any id that a test does not add counts as not consumable.
     */
    public static final Set<String> sConsumableSkuIDs = new HashSet<String>();

    @Implementation
    protected void exchangeSuccess(String type, String num) {
        sNativeCalls.add("exchangeSuccess(" + type + ", " + num + ")");
    }

    @Implementation
    protected void exchangeFailed(String errorCode, String errorMsg) {
        sNativeCalls.add("exchangeFailed(" + errorCode + ", " + errorMsg + ")");
    }

    @Implementation
    protected void initializeProductCallback(boolean success) {
        sNativeCalls.add("initializeProductCallback(" + success + ")");
    }

    @Implementation
    protected void fillInProductDetails(String skuID, String price, String currencyCode) {
        sNativeCalls.add("fillInProductDetails(" + skuID + ", " + price + ", " + currencyCode + ")");
    }

    @Implementation
    protected void makePaymentCallback(boolean success, boolean isRestored, boolean isRestoredFromBoard,
                                       String skuID, String errorDescription) {
        sNativeCalls.add("makePaymentCallback(" + success + ", " + isRestored + ", " + isRestoredFromBoard
                + ", " + skuID + ", " + errorDescription + ")");
    }

    @Implementation
    protected boolean isSkuIDConsumable(String skuID) {
        return sConsumableSkuIDs.contains(skuID);
    }

    /**
     * The listener is a singleton that would outlive each test's application and bus. Robolectric calls
     * the resetters of its own shadows only, so each test calls this first.
     */
    public static void reset() {
        sNativeCalls.clear();
        sConsumableSkuIDs.clear();
        // The name must match the listener's static field. ReflectionHelpers throws if no such
        // field exists.
        ReflectionHelpers.setStaticField(InAppsLifecycleListener.class, "sInstance", null);
    }
}
