/*
 * Starts a WeChat payment through the WeChat open SDK, using one eagerly created shared instance.
 * Each call builds a fresh IWXAPI for the given activity. startPay registers the request's appId
 * and then sends the PayReq, and isWeChatInstalled asks the SDK whether WeChat is installed.
 */
package com.zennora.open.xpay.wechat;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zennora.open.xpay.XPayLog;

/**
 * 微信支付
 */
public class WxPayLauncher {

    private static final WxPayLauncher INSTANCE = new WxPayLauncher();

    public static WxPayLauncher getInstance() {
        return INSTANCE;
    }

    private WxPayLauncher() {
    }

    public void startPay(PayReq req, Activity activity) {
        XPayLog.d("Start wxpay with " + req);
        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
        msgApi.registerApp(req.appId);
        msgApi.sendReq(req);
    }

    public boolean isWeChatInstalled(Activity activity){
        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
        return msgApi.isWXAppInstalled();
    }
}
