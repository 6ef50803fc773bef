// Stand-in for the publisher's SDK (com.east2west.east2westsdk), a billing service: it answers unpaid.
// A purchase fails and a redeem is cancelled, unless a test's own call says that the next one is paid or
// redeems a code.
package com.east2west.east2westsdk;

import android.app.Activity;

public class Wrapper {

    private static Wrapper sInstance = null;

    private Callback.CallbackListener mListener;
    private boolean mPayNextPurchase = false;
    private String[] mNextRedeemedCode = null;

    public static Wrapper getInstance() {
        if (null == sInstance) {
            sInstance = new Wrapper();
        }
        return sInstance;
    }

    public void Initialise(Activity activity, Callback.CallbackListener listener) {
        mListener = listener;
    }

    public void purchase(String itemIndex) {
        Const.GameItem item = new Const.GameItem();
        item.index = itemIndex;
        if (mPayNextPurchase) {
            mPayNextPurchase = false;
            mListener.onPurchaseSuccessCallBack(item);
        } else {
            mListener.onPurchaseFailedCallBack(item);
        }
    }

    public void redeem() {
        String[] code = mNextRedeemedCode;
        mNextRedeemedCode = null;
        if (code != null) {
            mListener.onExchangeSuccessCallBack(code[0], code[1]);
        } else {
            mListener.onExchangeCancelCallBack();
        }
    }

    /** For tests only: the next purchase is paid. */
    public void payNextPurchase() {
        mPayNextPurchase = true;
    }

    /** For tests only: the next redeem gives this code's type and amount. */
    public void redeemNextCode(String type, String num) {
        mNextRedeemedCode = new String[] {type, num};
    }
}
