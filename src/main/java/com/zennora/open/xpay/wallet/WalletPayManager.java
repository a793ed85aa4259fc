/*
 * Starts a wallet payment from an order JSON string and relays the outcome to an XPay.Callback,
 * reaching every wallet SDK class by reflection so none of them is a compile-time dependency.
 * startWifiPay stores the callback, parseOrder fills requestData and a pre-order object,
 * initWalletSdk configures the SDK from that pre-order, and launchPay builds a cashier request and
 * calls startPay on one of two PayTool classes. The single shared instance keeps this state until
 * WalletPayResultActivity calls notifyResult, so a payment started before the previous one reports
 * replaces its callback and order.
 */
package com.zennora.open.xpay.wallet;

import android.app.Activity;
import android.content.Context;

import com.zennora.open.xpay.XPay;
import com.zennora.open.xpay.XPayLog;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WalletPayManager {

    private static final WalletPayManager instance = new WalletPayManager();
    /**
     * Receives every result from notifyResult; it is not cleared afterwards, so later results
     * reach the same callback.
     */
    private XPay.Callback callback;
    private JSONObject requestData;
    /**
     * A reflectively created PreOrderRespone filled from responseData, read by initWalletSdk and
     * passed to startPay.
     */
    private Object preOrderResponse;

    public static WalletPayManager getInstance() {
        return instance;
    }

    private WalletPayManager() {
    }

    /**
     * The order must be a JSON object with object members requestData and responseData; if either
     * is missing, or the text is not JSON, the callback gets status -1 and nothing is launched.
     */
    public void startWifiPay(String order, Activity activity, XPay.Callback callback) {
        XPayLog.d("Start wifiPay with " + order);
        this.callback = callback;
        if (!parseOrder(order, activity)) {
            notifyResult(-1, "订单参数错误");
            return;
        }
        // Runs after parseOrder because it reads appId and mchId from the pre-order built there;
        // its failures are only printed, and the launch still proceeds.
        initWalletSdk(activity);
        launchPay(activity);
    }

    private void initWalletSdk(Activity context) {
        try {
            Class<?> walletParamsClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.WalletParams");
            Object bizParams = walletParamsClass.newInstance();
            Field platformNameField = walletParamsClass.getField("platformName");
            platformNameField.set(bizParams, "OPENSDK");
            Field environmentBranch = walletParamsClass.getField("environmentBranch");
            environmentBranch.setInt(bizParams, 0);

            Class<?> preOrderClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone");

            Field appId = walletParamsClass.getField("appId");
            appId.set(bizParams, preOrderClass.getMethod("getAppId").invoke(preOrderResponse));

            Field mchId = walletParamsClass.getField("merchantId");
            mchId.set(bizParams, preOrderClass.getMethod("getMchId").invoke(preOrderResponse));

            Class<?> walletApiClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance.WalletApi");
            Constructor<?> constructor = walletApiClass.getDeclaredConstructor();
            // setAccessible lets newInstance succeed even when this no-argument constructor is not
            // public.
            constructor.setAccessible(true);
            Object walletApi = constructor.newInstance();
            Method method = walletApiClass.getMethod("init", Context.class, walletParamsClass);
            method.invoke(walletApi, context, bizParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean parseOrder(String order, Activity activity) {
        try {
            JSONObject object = new JSONObject(order);
            requestData = object.getJSONObject("requestData");
            JSONObject responseData = object.getJSONObject("responseData");
            Class<?> preOrderClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone");
            preOrderResponse = preOrderClass.newInstance();
            Method method;
            // Each responseData key is optional: isNull is true both for a missing key and for a
            // JSON null, and either case leaves the matching setter uncalled.
            if (!responseData.isNull("appId")) {
                method = preOrderClass.getMethod("setAppId", String.class);
                method.invoke(preOrderResponse, responseData.getString("appId"));
            }

            if (!responseData.isNull("mchId")) {
                method = preOrderClass.getMethod("setMchId", String.class);
                method.invoke(preOrderResponse, responseData.getString("mchId"));
            }

            if (!responseData.isNull("prepayId")) {
                method = preOrderClass.getMethod("setPrepayId", String.class);
                method.invoke(preOrderResponse, responseData.getString("prepayId"));
            }

            if (!responseData.isNull("tradeType")) {
                method = preOrderClass.getMethod("setTradeType", String.class);
                method.invoke(preOrderResponse, responseData.getString("tradeType"));
            }

            if (!responseData.isNull("sign")) {
                method = preOrderClass.getMethod("setSign", String.class);
                method.invoke(preOrderResponse, responseData.getString("sign"));
            }

            if (!responseData.isNull("signType")) {
                method = preOrderClass.getMethod("setSignType", String.class);
                method.invoke(preOrderResponse, responseData.getString("signType"));
            }

            if (!responseData.isNull("nonceStr")) {
                method = preOrderClass.getMethod("setNonceStr", String.class);
                method.invoke(preOrderResponse, responseData.getString("nonceStr"));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private void launchPay(Activity activity) {
        // When requestData lacks a key, buildCashierRequest yields null, and startPay receives
        // that null.
        Object cashierRequest = buildCashierRequest(requestData, activity);
        try {
            Class<?> payToolClass;
            // Uses the alternate PayTool when isWifiInstalled reports support and the SDK's own
            // PayTool otherwise; a missing class or any reflective failure reports status -1.
            if (isWifiInstalled(activity)) {
                payToolClass = Class.forName("callwifi.PayTool");
            } else {
                payToolClass = Class.forName("com.sdpopen.wallet.pay.wallet.utils.PayTool");
            }
            Method getInstance = payToolClass.getMethod("getInstance");
            Object paytool = getInstance.invoke(null);
            // startPay is looked up by its exact parameter types, so the PreOrderRespone and
            // CashierRequest classes must both load here.
            Method method = payToolClass.getMethod("startPay", Context.class,
                    Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone"),
                    Class.forName("com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest"));
            method.invoke(paytool, activity, preOrderResponse, cashierRequest);
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(-1, "钱包支付启动失败");
        }
    }

    /**
     * Every listed requestData key is required: the first missing one throws JSONException, which
     * is caught, and the method returns null. A null req also yields null.
     */
    private Object buildCashierRequest(JSONObject req, Activity activity) {
        try {
            Class<?> cashierClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest");
            Object cashier = cashierClass.newInstance();
            if (req != null) {
                Method method = cashierClass.getDeclaredMethod("setAppId", String.class);
                method.invoke(cashier, req.getString("appId"));

                method = cashierClass.getDeclaredMethod("setMchId", String.class);
                method.invoke(cashier, req.getString("mchId"));

                method = cashierClass.getDeclaredMethod("setNonceStr", String.class);
                method.invoke(cashier, req.getString("nonceStr"));

                method = cashierClass.getDeclaredMethod("setPrepayId", String.class);
                method.invoke(cashier, req.getString("prepayId"));

                method = cashierClass.getDeclaredMethod("setSignType", String.class);
                method.invoke(cashier, req.getString("signType"));

                method = cashierClass.getDeclaredMethod("setTimestamp", String.class);
                method.invoke(cashier, req.getString("timestamp"));

                method = cashierClass.getDeclaredMethod("setSign", String.class);
                method.invoke(cashier, req.getString("sign"));

                // These two values do not come from the order: mPackage is this app's package
                // name, and the scheme addresses WalletPayResultActivity, which reads the wallet's
                // result extras.
                method = cashierClass.getDeclaredMethod("setmPackage", String.class);
                method.invoke(cashier, activity.getPackageName());

                method = cashierClass.getDeclaredMethod("setScheme", String.class);
                method.invoke(cashier, "xpay://wallet/WalletPayResultActivity");

                return cashier;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callers pass status 1, 0, -1 or -2; with no callback registered, the result is only logged
     * and then dropped.
     */
    public void notifyResult(final int payStatus, final String msg) {
        if (callback == null) {
            XPayLog.e("wxpay callback NO ONE handle it");
            return;
        }
        XPayLog.d("End wxpay payStatus:" + payStatus + "; msg:" + msg);
        callback.onPayResult(payStatus, msg);
    }

    /**
     * Returns true as soon as the SDK PayTool class loads; only when that class is absent does the
     * answer depend on isWifiInstalled.
     */
    public boolean canPay(Activity activity) {
        boolean isWalletSupported = false;
        try {
            Class<?> payToolClass = Class.forName("com.sdpopen.wallet.pay.wallet.utils.PayTool");
            if (payToolClass != null) {
                isWalletSupported = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (!isWalletSupported) {
            return isWifiInstalled(activity);
        }
        return isWalletSupported;
    }

    /**
     * Asks the alternate PayTool whether the supporting app is installed; a missing class, a
     * missing method or any exception from the call yields false.
     */
    private boolean isWifiInstalled(Activity activity) {
        try {
            Class<?> payToolClass = Class.forName("callwifi.PayTool");
            if (payToolClass != null) {
                Method getInstance = payToolClass.getMethod("getInstance");
                Object paytool = getInstance.invoke(null);
                Method method = payToolClass.getMethod("isInstallWifiAndSupportWalletAPI", Context.class);
                return (Boolean) method.invoke(paytool, activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
