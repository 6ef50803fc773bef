/*
 * Connects the game's native purchase layer to two payment paths: the Google Play in-app billing
 * service, which is bound when the activity is created, and a Wrapper SDK, which receives the
 * purchases and redemptions from makePayment. Product IDs gathered with addShopID are fetched in
 * batches by a background loader, parsed into mInAppsData and pushed to native code, and owned
 * items are then restored. Play purchase results arriving through onActivityResult and SDK results
 * arriving through the listener field both become makePaymentCallback calls. Native notifications
 * are wrapped in runnables and posted to the shared event bus instead of being called directly,
 * and the service connection callbacks set and clear the billing service reference that every
 * query uses.
 */
package org.cocos2dx.cpp.inapps;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.east2west.east2westsdk.Callback;
import com.east2west.east2westsdk.Const;
import com.east2west.east2westsdk.Wrapper;
import com.squareup.otto.Bus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through getInstance, holds the bound service, the loader manager
 * and the product state. It serves as lifecycle listener, service connection and loader callbacks
 * at once, which is why it passes itself to bindService and initLoader.
 */
public class InAppsLifecycleListener extends AppLifecycle implements ServiceConnection, LoaderManager.LoaderCallbacks<ArrayList<Bundle>> {

    /**
     * Per-SKU price cache filled by onLoadFinished. mPrice is in whole currency units derived from
     * micros (990000 micros gives 0.99). The formatted price string is only forwarded to native
     * code and is not kept here.
     */
    public class InAppData {
        public String mSkuID;
        public double mPrice;
        public String mCurrencyCode;
    }

    private static final String IN_APP_BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String IN_APP_BILLING_PACKAGE = "com.android.vending";

    /**
     * Bundle key and codes of the billing API v3 responses: 0 means success and 7 means the item
     * is already owned.
     */
    private static final String RESPONSE_BUNDLE_KEY_RESPONSE = "RESPONSE_CODE";
    private static final int RESPONSE_CODE_OK = 0;
    private static final int RESPONSE_CODE_ALREADY_OWNED = 7;

    /**
     * onActivityResult handles a result as a Play purchase only when its request code equals this
     * value.
     */
    private static final int IN_APP_PURCHASE_REQUEST_CODE = 1001;

    /**
     * Divisor that turns price_amount_micros into currency units, e.g. 4990000 / 1000000 = 4.99.
     */
    private static final int PRICE_MICROS_RATIO = 1000000;

    /*Purchase data start */
    private static final String PURCHASE_DATA_ORDERID = "orderId";
    private static final String PURCHASE_DATA_PURCHASE_STATE = "purchaseState";
    private static final String PURCHASE_DATA_DEV_PAYLOAD = "developerPayload";
    private static final String MAKE_PAYMENTS_KEY_BUNDLE_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA_TOKEN = "purchaseToken";
    private static final String PURCHASE_DATA_PURCHASE_TIME = "purchaseTime";
    private static final String PURCHASE_DATA_SKUID = "productId";
    private static final String MAKE_PURCHASE_RESPONSE_DATA = "INAPP_PURCHASE_DATA";
    private static final String MAKE_PURCHASE_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /*Purchase data end */

    /*Request sku details start */
    private static final String PAYLOAD_CHARLIST = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    /**
     * ITEM_LIST is the request key for getSkuDetails. The two OWNED_ keys name the parallel lists
     * of IDs and purchase JSON returned by getPurchases.
     */
    private static final String ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_BUNDLE_KEY_DETAILS_LIST = "DETAILS_LIST";
    private static final String OWNED_IN_APP_KEY_IDS = "INAPP_PURCHASE_ITEM_LIST";
    private static final String OWNED_IN_APP_KEY_DATA = "INAPP_PURCHASE_DATA_LIST";

    /**
     * initLoader and destroyLoader both use this ID, so they always refer to the same loader.
     */
    private static final int SKU_DETAILS_LOADER_ID = 0;
    private static final int PAYLOAD_LENGTH = 40;
    /**
     * getSkuDetails is called with at most this many IDs per request, so the loader splits the ID
     * set into batches of this size.
     */
    private static final int MAX_INAPPS_IN_ONE_REQUEST = 20;
    /*Request sku details end */

    private static final String SKU_DETAIL_JSON_KEY_SKU_ID = "productId";
    private static final String SKU_DETAIL_JSON_KEY_PRICE = "price";
    private static final String SKU_DETAIL_JSON_KEY_PRICE_MICROS = "price_amount_micros";
    private static final String SKU_DETAIL_JSON_KEY_CURRENCY_CODE = "price_currency_code";

    private static final int BILLING_API_VERSION = 3;
    private static final String TYPE_INAPP = "inapp";

    /**
     * Product IDs to query. Because this is a set, repeated addShopID calls with one ID yield a
     * single query entry. It is emptied whenever product initialization fails.
     */
    private Set<String> mUniqueBundleID = new HashSet<String>();
    private LoaderManager mLoaderManager;
    /**
     * Stays null until onServiceConnected runs and again after a disconnect. Every billing call
     * checks it and, when it is null, returns null, -1 or a failure.
     */
    private IInAppBillingService mInAppBillingService;

    private Bus mBus;

    /**
     * handleActivityResult accepts a purchase only when the developerPayload in the purchase JSON
     * equals this value, compared with TextUtils.equals.
     */
    private String mCurrentPayload;
    private static InAppsLifecycleListener sInstance = null;
    /**
     * Keyed by SKU ID. Entries are created or updated only in onLoadFinished and are never removed
     * here.
     */
    Map<String, InAppData> mInAppsData = new HashMap<String, InAppData>();

    /**
     * Bodies live in the loaded native library. In this class, exchangeSuccess, exchangeFailed,
     * initializeProductCallback, fillInProductDetails and makePaymentCallback are invoked from
     * queued runnables.
     */
    public native void playSkip();
    public native void playAwardSuccess();
    public native void playAwardFail();
    public native void playSuccess();
    public native void playFailed();
    public native void exchangeSuccess(String type, String num);
    public native void exchangeFailed(String errorCode, String errorMsg);
    public native void initializeProductCallback(boolean success);
    public native void fillInProductDetails(String skuID, String price, String currencyCode);
    public native void makePaymentCallback(boolean success, boolean isRestored, boolean isRestoredFromBoard, String skuID, String errorDescription);
    /**
     * Called synchronously from restorePurchases and handleActivityResult, on whatever thread
     * those run, to decide whether a purchase must be consumed.
     */
    public native boolean isSkuIDConsumable(String skuID);
    private Activity act;

    /**
     * Private so instances come only from getInstance. It needs the application object to exist
     * already, because it fetches the event bus from it.
     */
    private InAppsLifecycleListener() {
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
    }

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static InAppsLifecycleListener getInstance() {
        if (null == sInstance) {
            sInstance = new InAppsLifecycleListener();
        }
        return sInstance;
    }

    /**
     * Binding is asynchronous: mInAppBillingService stays null until onServiceConnected, so an
     * updateSKUInfo call made before then reports failure. setPackage restricts the implicit
     * intent to the Play Store package, since bindService rejects implicit intents on Android 5.0
     * and later.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        Intent intentBillingService = new Intent(IN_APP_BILLING_BIND_ACTION);
        intentBillingService.setPackage(IN_APP_BILLING_PACKAGE);
        activity.bindService(intentBillingService, this, Context.BIND_AUTO_CREATE);

        mLoaderManager = activity.getLoaderManager();

        act = activity;
        // Passes the callback field declared below, so SDK purchase and exchange results come back
        // through it.
        Wrapper.getInstance().Initialise(activity, callback);

    }

    /**
     * Unbinding is skipped while no service is connected, because mInAppBillingService is null
     * both before the connection and after a disconnect.
     */
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (mInAppBillingService != null) {
            activity.unbindService(this);
        }
    }

    /**
     * IDs added here take effect at the next updateSKUInfo load. Adding them after a failed
     * initialization is required, because a failure empties the set.
     */
    public void addShopID(String shopID) {
        mUniqueBundleID.add(shopID);
    }

    /**
     * When either the loader manager or the service is missing, no query is made and native code
     * receives initializeProductCallback(false).
     */
    public void updateSKUInfo() {
        if (mLoaderManager != null && mInAppBillingService != null) {
            // initLoader returns the existing loader for this ID if one exists. forceLoad then
            // runs loadInBackground again, so a repeated call re-queries instead of reusing old
            // data.
            mLoaderManager.initLoader(SKU_DETAILS_LOADER_ID, null, this).forceLoad();
        } else {
            productInitializationCallback(false);
        }
    }

    /**
     * Destroying the loader means the next updateSKUInfo creates a new one through onCreateLoader.
     * The ID set is cleared as well, so addShopID must be called again.
     */
    public void deinitializeProducts() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(SKU_DETAILS_LOADER_ID);
        }
        mUniqueBundleID.clear();
    }

    /**
     * Reports each owned item to native code as restored. Consumables are reported only after they
     * are successfully consumed, and non-consumables are reported on every call. This runs after a
     * successful product initialization.
     */
    public void restorePurchases() {
        Bundle responseOwnedBundle = null;
        try {
            responseOwnedBundle = getOwnedSkuBundle();

            // Returns silently when the service is not bound. A remote failure below is only
            // printed, and neither case notifies native code.
            if (responseOwnedBundle == null) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        int responseCode = responseOwnedBundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE);

        if (responseCode == RESPONSE_CODE_OK) {
            ArrayList<String> ownedSkus =
                    responseOwnedBundle.getStringArrayList(OWNED_IN_APP_KEY_IDS);

            ArrayList<String> purchaseDataList =
                    responseOwnedBundle.getStringArrayList(OWNED_IN_APP_KEY_DATA);

            // ownedSkus and purchaseDataList are parallel: index i in one matches index i in the
            // other.
            for (int i = 0; i < ownedSkus.size(); ++i) {
                String skuID = ownedSkus.get(i);

                // A consumable still owned counts as a purchase that was never delivered.
                // Consuming it first means it is reported once and then drops out of later
                // getPurchases results.
                if (isSkuIDConsumable(skuID)) {
                    String purchaseToken = null;

                    try {
                        JSONObject purchaseJsonData = new JSONObject(purchaseDataList.get(i));
                        purchaseToken = purchaseJsonData.getString(PURCHASE_DATA_TOKEN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An unreadable JSON or a missing token leaves purchaseToken null, and the
                    // item is skipped with no callback.
                    if (!TextUtils.isEmpty(purchaseToken)) {
                        int consumeResponse = consumePurchase(purchaseToken);

                        if (consumeResponse == RESPONSE_CODE_OK) {
                            paymentCallback(true, true, false, skuID, null);
                        }
                    }
                } else {
                    // Non-consumables stay owned, so they produce a restored callback on every
                    // call.
                    paymentCallback(true, true, false, skuID, null);
                }
            }
        }
    }

    /**
     * skuID must not be null, because compareTo is called on it.
     */
    public void makePayment(final String skuID) {
        Log.e("InAppsLifecycleListener", "id：[" + skuID + "]");
        // Only the exact string "NULL" is treated as a redeem request. The redeem call runs on the
        // calling thread, while purchases are queued.
        if (skuID.compareTo("NULL") == 0) {
            Wrapper.getInstance().redeem();
        } else {
            // GLSurfaceView.queueEvent runs the runnable on the renderer thread, so the SDK
            // purchase call starts there.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Wrapper.getInstance().purchase(skuID);
                }
            });
        }
    }

    /**
     * Returns the token of the first owned entry whose ID equals skuID. It returns null when the
     * item is not owned, the service is not bound, the response code is not OK, the remote call
     * fails, or the JSON has no readable token.
     */
    private String retrievePurchaseToken(String skuID) {
        Bundle responseOwnedBundle = null;

        try {
            responseOwnedBundle = getOwnedSkuBundle();

            if (responseOwnedBundle == null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

        int responseCode = responseOwnedBundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE);

        if (responseCode == RESPONSE_CODE_OK) {
            ArrayList<String> ownedSkus =
                    responseOwnedBundle.getStringArrayList(OWNED_IN_APP_KEY_IDS);

            ArrayList<String> purchaseDataList =
                    responseOwnedBundle.getStringArrayList(OWNED_IN_APP_KEY_DATA);

            for (int i = 0; i < ownedSkus.size(); ++i) {
                String ownedSkuID = ownedSkus.get(i);

                if (TextUtils.equals(ownedSkuID, skuID)) {
                    String purchaseToken = null;

                    try {
                        JSONObject purchaseJsonData = new JSONObject(purchaseDataList.get(i));
                        purchaseToken = purchaseJsonData.getString(PURCHASE_DATA_TOKEN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return purchaseToken;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when no service is bound. The null continuation token requests only the first
     * page of owned items.
     */
    private Bundle getOwnedSkuBundle() throws RemoteException {
        Bundle ownedItemsBundle = null;

        if (mInAppBillingService != null) {
            ownedItemsBundle = mInAppBillingService.getPurchases(
                    BILLING_API_VERSION,
                    PuzzleCraftApplication.getAppInstance().getPackageName(),
                    TYPE_INAPP,
                    null);
        }

        return ownedItemsBundle;
    }


    /**
     * Builds a string of length characters, each picked independently by SecureRandom from
     * characterSet. With the 62-character PAYLOAD_CHARLIST and length 40, each position has 62
     * equally likely values.
     */
    private String randomString(final char[] characterSet, final int length) {
        Random random = new SecureRandom();
        char[] result = new char[length];

        for (int i = 0; i < result.length; i++) {
            int randomCharIndex = random.nextInt(characterSet.length);
            result[i] = characterSet[randomCharIndex];
        }

        return new String(result);
    }

    /**
     * Only results carrying the purchase request code are handled here. The handling is posted to
     * the bus wrapped in an EventRunWithGLSurfaceView rather than run inline, and all other
     * results go to the base class.
     */
    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == IN_APP_PURCHASE_REQUEST_CODE) {
            mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                    new Runnable() {
                        @Override
                        public void run() {
                            handleActivityResult(resultCode, data);
                        }
                    }
            ));
        } else {
            super.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Turns a Play purchase result into one makePaymentCallback. Success requires RESULT_OK,
     * response 0, all six JSON fields present, and a payload equal to mCurrentPayload.
     */
    private void handleActivityResult(final int resultCode, final Intent data) {
        int responseCode;
        String purchaseData;

        String purchaseDeveloperPayload = null;
        String purchaseOrderID = null;
        String purchaseSkuID = null;
        String purchaseToken = null;
        // -1 is a sentinel for a field that has not been read. If a JSON key is missing, parsing
        // stops there and the later fields keep their defaults, so the completeness check below
        // fails.
        long purchaseTime = -1;
        int purchaseState = -1;

        // With a null intent no callback at all is sent, so native code gets neither success nor
        // failure.
        if (data != null) {
            // A missing RESPONSE_CODE extra counts as 0 (OK), so the result code and purchase data
            // alone decide the outcome.
            responseCode = data.getIntExtra(RESPONSE_BUNDLE_KEY_RESPONSE, RESPONSE_CODE_OK);
            purchaseData = data.getStringExtra(MAKE_PURCHASE_RESPONSE_DATA);
            String purchaseSignature = data.getStringExtra(MAKE_PURCHASE_RESPONSE_SIGNATURE);

            if (resultCode == Activity.RESULT_OK && responseCode == RESPONSE_CODE_OK) {
                try {
                    JSONObject message = new JSONObject(purchaseData);
                    purchaseDeveloperPayload = message.getString(PURCHASE_DATA_DEV_PAYLOAD);
                    purchaseSkuID = message.getString(PURCHASE_DATA_SKUID);
                    purchaseToken = message.getString(PURCHASE_DATA_TOKEN);
                    purchaseOrderID = message.getString(PURCHASE_DATA_ORDERID);
                    purchaseTime = message.getLong(PURCHASE_DATA_PURCHASE_TIME);
                    purchaseState = message.getInt(PURCHASE_DATA_PURCHASE_STATE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(purchaseSkuID) &&
                        !TextUtils.isEmpty(purchaseDeveloperPayload) &&
                        !TextUtils.isEmpty(purchaseToken) &&
                        !TextUtils.isEmpty(purchaseOrderID) &&
                        (purchaseTime != -1) &&
                        (purchaseState != -1)) {

                    // A mismatch reports a failure even though the JSON is complete, and the
                    // purchase is not consumed.
                    if (TextUtils.equals(mCurrentPayload, purchaseDeveloperPayload)) {
                        //success payment
                        paymentCallback(true, false, false, purchaseSkuID, null);
                        // Success is reported before consumption. A non-OK consume response is
                        // only logged to Crashlytics, and the purchase stays owned, so a later
                        // restorePurchases will try to consume it again.
                        if (isSkuIDConsumable(purchaseSkuID)) {
                            int consumeResponse = consumePurchase(purchaseToken);
                            if (consumeResponse != RESPONSE_CODE_OK) {
                                CrashlyticsUtils.logException(new Exception("In app not consumed error response: " + consumeResponse));
                            }
                        }
                        // Analytics logging happens only when the Flurry listener instance exists.
                        if (null != FlurryAppLifecycleListener.getInstance()) {
                            FlurryAppLifecycleListener.getInstance().logInAppPurchase(purchaseSkuID);
                        }
                    } else {
                        //developer payload mismatch: fail payment
                        paymentCallback(false, false, false, null, null);
                    }
                } else {
                    //incomplete purchase data: fail payment
                    paymentCallback(false, false, false, null, null);
                }
            } else {
                //fail payment
                paymentCallback(false, false, false, null, null);
            }
        }
    }

    /**
     * Returns the service's response code, or -1 when no service is bound or the remote call
     * throws.
     */
    private int consumePurchase(String purchaseToken) {
        int responseCode = -1;

        if (mInAppBillingService != null) {
            try {
                responseCode = mInAppBillingService.consumePurchase(
                        BILLING_API_VERSION,
                        PuzzleCraftApplication.getAppInstance().getPackageName(),
                        purchaseToken);

            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure also sends a failed payment callback with no SKU, on top of
                // returning -1 to the caller.
                paymentCallback(false, false, false, null, null);
            }
        }

        return responseCode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mInAppBillingService = null;
    }

    /**
     * The ID and args arguments are ignored, because only one loader kind exists. The loader runs
     * loadInBackground off the main thread.
     */
    @Override
    public Loader<ArrayList<Bundle>> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<ArrayList<Bundle>>(PuzzleCraftApplication.getAppInstance().getAppContext()) {
            @Override
            public ArrayList<Bundle> loadInBackground() {
                // Copies the set into a queue so the batches are taken from a snapshot rather than
                // from mUniqueBundleID itself.
                LinkedList<String> skuList = new LinkedList<String>(mUniqueBundleID);
                ArrayList<String> arrayToSend = new ArrayList<String>();
                ArrayList<Bundle> skuDetailsBundles = new ArrayList<Bundle>();

                // Each pass either sends a full batch or moves one ID into it. For 45 IDs this
                // sends 20 and 20 inside the loop, then leaves 5 for the block below. For exactly
                // 20 IDs the loop ends before the batch is sent, so the block below sends it.
                while (skuList.size() > 0) {
                    if (arrayToSend.size() == MAX_INAPPS_IN_ONE_REQUEST) {
                        Bundle skuBundle = requestSkuDetailsBundle(arrayToSend);

                        if (skuBundle != null) {
                            skuDetailsBundles.add(skuBundle);
                        }
                        arrayToSend.clear();
                    } else {
                        arrayToSend.add(skuList.pop());
                    }
                }

                // Sends the last partial or full batch. An empty ID set sends nothing and returns
                // an empty list, which onLoadFinished treats as failure.
                if (arrayToSend.size() != 0) {
                    Bundle skuBundle = requestSkuDetailsBundle(arrayToSend);

                    if (skuBundle != null) {
                        skuDetailsBundles.add(skuBundle);
                    }
                }

                return skuDetailsBundles;
            }
        };
    }

    /**
     * Returns the raw getSkuDetails bundle, or null when no service is bound or the remote call
     * fails. A null result is dropped by the loader, so that batch is missing from the list.
     */
    private Bundle requestSkuDetailsBundle(ArrayList<String> skuList) {
        Bundle querySKU = new Bundle();
        querySKU.putStringArrayList(ITEM_LIST, skuList);

        if (mInAppBillingService != null) {
            try {
                return mInAppBillingService.getSkuDetails(
                        BILLING_API_VERSION,
                        PuzzleCraftApplication.getAppInstance().getPackageName(),
                        TYPE_INAPP,
                        querySKU
                );
            } catch (RemoteException e) {
                e.printStackTrace();
                CrashlyticsUtils.logException(e);
            }
        }

        return null;
    }

    /**
     * Runs on the main thread with the loader's bundles. It delivers each parsed product to native
     * code and finishes with one initializeProductCallback.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Bundle>> loader, ArrayList<Bundle> responsesBundle) {
        // An empty list means no batch succeeded or no IDs were queued, and both are reported as
        // failure.
        if (null == responsesBundle || responsesBundle.size() == 0) {
            productInitializationCallback(false);
            return;
        }

        for (Bundle skuBundle : responsesBundle) {
            int response = skuBundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE, -1);
            // A non-OK batch aborts with failure. Products from earlier batches have already been
            // sent to native code, and later batches are not parsed.
            if (response != RESPONSE_CODE_OK) {
                productInitializationCallback(false);
                return;
            }

            ArrayList<String> detailsList =
                    skuBundle.getStringArrayList(RESPONSE_BUNDLE_KEY_DETAILS_LIST);

            // A batch with an OK code but no details is skipped and does not count as failure.
            if (null == detailsList || detailsList.size() == 0) {
                continue;
            }

            for (String detailJson : detailsList) {
                String skuID = null;
                String price = null;
                String currencyCode = null;
                double priceWithoutCurrencyCode = 0;

                try {
                    JSONObject skuJsonDetail = new JSONObject(detailJson);
                    skuID = skuJsonDetail.getString(SKU_DETAIL_JSON_KEY_SKU_ID);
                    price = skuJsonDetail.getString(SKU_DETAIL_JSON_KEY_PRICE);
                    currencyCode = skuJsonDetail.getString(SKU_DETAIL_JSON_KEY_CURRENCY_CODE);

                    // e.g. "price_amount_micros":"990000" gives 0.99.
                    priceWithoutCurrencyCode = Double.parseDouble(skuJsonDetail.getString(SKU_DETAIL_JSON_KEY_PRICE_MICROS)) / PRICE_MICROS_RATIO;
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashlyticsUtils.logException(e);
                }

                // If only the micros key is missing, the other three strings are already set, so
                // the entry is still stored and sent, with mPrice left at 0.
                if (!TextUtils.isEmpty(skuID) && !TextUtils.isEmpty(price) && !TextUtils.isEmpty(currencyCode)) {

                    // An existing entry is updated in place, so a reload changes the price without
                    // replacing the object.
                    InAppData inAppData = mInAppsData.get(skuID);

                    if (null != inAppData) {
                        inAppData.mPrice = priceWithoutCurrencyCode;
                        inAppData.mCurrencyCode = currencyCode;
                    } else {
                        InAppData newInAppData = new InAppData();
                        newInAppData.mSkuID = skuID;
                        newInAppData.mPrice = priceWithoutCurrencyCode;
                        newInAppData.mCurrencyCode = currencyCode;

                        mInAppsData.put(skuID, newInAppData);
                    }

                    fillInProductDetailsCallback(skuID, price, currencyCode);
                }
            }
        }

        // Reached only when every batch had response code OK.
        productInitializationCallback(true);
    }

    /**
     * No cleanup is needed, because results are copied into mInAppsData and native code rather
     * than kept from the loader.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Bundle>> loader) {

    }

    /**
     * Captures the values in a runnable and posts it as an EventRunWithGLSurfaceView, so the
     * native call runs wherever the bus handler runs that event.
     */
    private void fillInProductDetailsCallback(final String skuID, final String price, final String currencyCode) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                fillInProductDetails(skuID, price, currencyCode);
            }
        }));
    }

    /**
     * On failure, the ID set is cleared before native code is told. On success, native code is
     * told first, and only then is restorePurchases posted to run with an activity.
     */
    private void productInitializationCallback(final boolean success) {
        if (!success) {
            mUniqueBundleID.clear();
        }

        mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        initializeProductCallback(success);
                        if (success) {
                            mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                                @Override
                                public void run(Activity activity) {
                                    restorePurchases();
                                }
                            }));
                        }
                    }
                }
        ));
    }

    /**
     * Every payment outcome, whether from Play results, restores or the SDK, reaches native code
     * through this single bus hop.
     */
    private void paymentCallback(final boolean success, final boolean isRestored, final boolean isRestoredFromBoard, final String skuID, final String errorDescription) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        makePaymentCallback(success, isRestored, isRestoredFromBoard, skuID, errorDescription);
                    }
                }
        ));
    }

    /**
     * Receives Wrapper SDK events. Purchase and exchange results are queued on the GL renderer
     * thread, while login, license, ads, item state and supplement events are ignored.
     */
    Callback.CallbackListener callback = new Callback.CallbackListener() {

        @Override
        public void onLoginSuccessCallBack(Const.GameUser user) {

        }

        @Override
        public void onPurchaseSuccessCallBack(final Const.GameItem item) {
            Log.e("0", "Success" + item.index);

            // item.index is reported as the SKU ID. The result then takes two hops: queueEvent
            // onto the renderer thread, then paymentCallback posting to the bus.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    paymentCallback(true, false, false, item.index, null);
                }
            });
        }

        @Override
        public void onPurchaseFailedCallBack(final Const.GameItem item) {
            Log.e("0", "Failed" + item.index);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    paymentCallback(false, false, false, item.index, null);
                }
            });
        }

        @Override
        public void onPurchaseCancelCallBack(final Const.GameItem item) {
            // A cancel is reported as a failed payment, the same as onPurchaseFailedCallBack.
            Log.e("0", "Cancel" + item.index);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    paymentCallback(false, false, false, item.index, null);
                }
            });
        }

        @Override
        public void onGameItemState(ArrayList<Const.GameItem> list) {
        }

        @Override
        public void onGameItemPackage(ArrayList<Const.PackageGameItem> list) {
        }

        @Override
        public void onIsShowAds(boolean b) {
        }

        @Override
        public void onLoginCancelCallBack() {
        }

        @Override
        public void onLoginFailedCallBack() {
        }

        @Override
        public void onLoginInvalidCallBack() {
        }

        // Forwards the exchange type and amount unchanged to native exchangeSuccess.
        @Override
        public void onExchangeSuccessCallBack(final String type, final String num) {
            Log.e("InAppsLifecycleListener", "type:" + type + "\n" + "num:" + num);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    exchangeSuccess(type, num);
                }
            });
        }

        @Override
        public void onExchangeFailedCallBack(final String errorCode, final String errorMessage) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    exchangeFailed(errorCode, errorMessage);
                }
            });
        }

        @Override
        public void onExchangeCancelCallBack() {
            // A cancelled exchange goes through exchangeFailed with fixed placeholder code and
            // message strings, so native code cannot tell it apart from a failure by reason.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    exchangeFailed("errorCode", "errorMsg");
                }
            });
        }

        @Override
        public void onLicenseSuccess() {
        }

        @Override
        public void onLicenseFailed() {
        }

        @Override
        public void onSupplementPurchaseSuccessCallBack(Const.GameItem item) {
        }

        @Override
        public void onSupplementPurchaseFailedCallBack(Const.GameItem item, String errorCode, String errorMsg) {
        }
    };

}
