// Stand-in for the publisher's SDK (com.east2west.east2westsdk): the listener that hears its results.
package com.east2west.east2westsdk;

import java.util.ArrayList;

public class Callback {

    public interface CallbackListener {
        void onLoginSuccessCallBack(Const.GameUser user);

        void onPurchaseSuccessCallBack(Const.GameItem item);

        void onPurchaseFailedCallBack(Const.GameItem item);

        void onPurchaseCancelCallBack(Const.GameItem item);

        void onGameItemState(ArrayList<Const.GameItem> list);

        void onGameItemPackage(ArrayList<Const.PackageGameItem> list);

        void onIsShowAds(boolean b);

        void onLoginCancelCallBack();

        void onLoginFailedCallBack();

        void onLoginInvalidCallBack();

        void onExchangeSuccessCallBack(String type, String num);

        void onExchangeFailedCallBack(String errorCode, String errorMessage);

        void onExchangeCancelCallBack();

        void onLicenseSuccess();

        void onLicenseFailed();

        void onSupplementPurchaseSuccessCallBack(Const.GameItem item);

        void onSupplementPurchaseFailedCallBack(Const.GameItem item, String errorCode, String errorMsg);
    }
}
