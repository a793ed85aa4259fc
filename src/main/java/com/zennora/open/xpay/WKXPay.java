/*
 * Public facade over XPay: pay stores the callback and delegates, but only after init has set
 * isInit; before that it logs an error and returns without calling the callback.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.util.Log;

import com.zennora.openapi.common.WKCommon;

public class WKXPay {

    private static boolean isInit = false;

    private synchronized static void init() {
        isInit = true;
        XPay.getInstance().init(WKCommon.getInstance().getApplication());
    }


    public void pay(final Activity activity, String payParam, final XPay.Callback callback) {
        if (!isInit) {
            Log.e("WKXPay", "please init sdk !!!!");
            return;
        }
        XPay.getInstance().setPayCallback(callback);
        XPay.getInstance().pay(activity, payParam);
    }

}
