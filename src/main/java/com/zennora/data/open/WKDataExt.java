/*
 * Turns account, currency, item and payment calls into internal events with fixed $-prefixed names
 * through WKData.recordEvent, adding the current user id from SessionManager when one is set.
 * Sign-in and sign-off also update the session user. Payment calls share a static map keyed by
 * order id. onPayStart stores its parameter map there, and the first onPaySuccess, onPayCancel or
 * onPayError for that order merges the stored values into its own event and removes the entry. A
 * later call for the same order then sends only its own fields.
 */
package com.zennora.data.open;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WKDataExt {

    /**
     * Payment channel codes for the source argument of onPayStart; the value is sent as its
     * decimal string, so Paypal goes out as "8". onPayStart does not check that a value is one of
     * these.
     */
    public final static class PaySource {
        /**
         * Google Play
         */
        public final static int GooglePlay = 1;
        
        /**
         * Alipay
         */
        public final static int Alipay = 2;
        
        /**
         * Unipay
         */
        public final static int Unipay = 3;
        
        /**
         * Tenpay
         */
        public final static int Tenpay = 4;
        
        /**
         * ChinaMobile
         */
        public final static int ChinaMobile = 5;
        
        /**
         * ChinaUnicom
         */
        public final static int ChinaUnicom = 6;
        
        /**
         * ChinaTelecom
         */
        public final static int ChinaTelecom = 7;
        
        /**
         * Paypal
         */
        public final static int Paypal = 8;
        
        /**
         * Shengpay
         */
        public final static int Shengpay = 9;
        
    }

    /**
     * Pending payment parameters by order id, filled by onPayStart and emptied by the success,
     * cancel or error call. Reusing an order id in onPayStart replaces the earlier entry.
     */
    private static Map<String, Map<String, String>> payParamsContainer = new HashMap<String, Map<String, String>>();

    /**
     * 注册事件
     * 
     * @param identityType 用户身份类型
     * @param identity 用户身份标识
     */
    public static void onRegister(String identityType, String identity) {
        if (TextUtils.isEmpty(identity)) {
            Log.w("WKData", "onRegisterUser userId is empty");
            return;
        }

        // provider is added only when a type is given. $uid is always present, because an empty
        // identity has already returned above.
        Map<String, String> paras = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(identityType)) {
            paras.put("provider", identityType);
        }

        paras.put("$uid", identity);
        WKData.recordEvent("$register", paras);
    }

    /**
     * 登录事件
     * 
     * @param identityType 用户身份类型
     * @param identity 用户身份标识
     */
    public static void onProfileSignIn(String identityType, String identity) {
        if (TextUtils.isEmpty(identity)) {
            Log.w("WKData", "onProfileSignIn userId is empty");
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(identityType)) {
            paras.put("provider", identityType);
        }

        paras.put("$uid", identity);
        WKData.recordEvent("$login", paras);

        // The session user is set after the $login event is queued; that event carries the id in
        // its own parameters.
        SessionManager.getInstance().setUserId(identity);
    }

    /**
     * 注销事件
     * 
     */
    public static void onProfileSignOff() {
        Map<String, String> paras = new HashMap<String, String>(1);
        // The event is built before logout so that $uid is still the signed-in user. With nobody
        // signed in, whatever getUserId returns is stored as is, null included.
        paras.put("$uid", SessionManager.getInstance().getUserId());
        WKData.recordEvent("$logout", paras);

        SessionManager.getInstance().logout();
    }

    /**
     * 充值事件
     * 
     * @param amount 金额
     */
    public static void onCharge(double amount) {
        // Only negative amounts are dropped, so zero is recorded; 12.5 is sent as "12.5".
        if (amount < 0) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(2);
        paras.put("amount", Double.toString(amount));
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        WKData.recordEvent("$charge", paras);
    }

    /**
     * 赠送事件
     * 
     * @param amount 金额
     * @param reason 原因
     */
    public static void onReward(double amount, String reason) {
        if (amount < 0) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(3);
        // reason is put even when it is null or empty.
        paras.put("reason", reason);
        paras.put("amount", Double.toString(amount));
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        WKData.recordEvent("$reward", paras);
    }

    /**
     * 购买事件
     * 
     * @param item 物品名称
     * @param amount 数量
     * @param price 单价
     */
    public static void onPurchase(String item, int amount, double price) {
        // The count is not checked here, so zero or negative counts are recorded.
        if (TextUtils.isEmpty(item) || price < 0) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(4);
        paras.put("item", item);
        // The keys differ from the parameter names: the count goes under number and the unit price
        // under amount. For example, ("gem", 3, 0.99) gives number "3" and amount "0.99".
        paras.put("number", "" + amount);
        paras.put("amount", Double.toString(price));
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        WKData.recordEvent("$purchase", paras);
    }

    /**
     * 使用事件
     * 
     * @param item 物品名称
     * @param amount 数量
     */
    public static void onUse(String item, int amount) {
        if (TextUtils.isEmpty(item)) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(3);
        paras.put("item", item);
        paras.put("number", "" + amount);
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        WKData.recordEvent("$use", paras);
    }

    /**
     * 支付开始事件
     * 
     * @param payOrderID 订单号，不能为空
     * @param amount 总价，不能小于0
     * @param item 物品
     * @param count 物品数量
     * @param source 充值渠道，取值参考{@link PaySource}
     */
    public static void onPayStart(String payOrderID, double amount, String item, int count,
            int source) {
        // The amount is checked before the order id, and either check failing drops the call
        // without a log.
        if (amount < 0) {
            return;
        }

        if (TextUtils.isEmpty(payOrderID)) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(6);
        paras.put("cash", Double.toString(amount));
        paras.put("item", item);
        paras.put("number", "" + count);
        paras.put("source", "" + source);
        paras.put("orderId", payOrderID);
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        // The same map object is both kept for the order and sent with $paystart.
        payParamsContainer.put(payOrderID, paras);
        WKData.recordEvent("$paystart", paras);
    }

    /**
     * 支付成功
     * 
     * @param payOrderID 订单号
     */
    public static void onPaySuccess(String payOrderID) {
        if (TextUtils.isEmpty(payOrderID)) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(2);
        paras.put("orderId", payOrderID);
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        // putAll runs after this call's own fields, so stored values win on shared keys. If user A
        // starts an order and user B is signed in at success, the event carries A's $uid. A
        // missing or null entry leaves only orderId and the current $uid.
        if (payParamsContainer.containsKey(payOrderID)) {
            if (payParamsContainer.get(payOrderID) != null) {
                paras.putAll(payParamsContainer.get(payOrderID));
            }

            payParamsContainer.remove(payOrderID);
        }

        WKData.recordEvent("$paysuccess", paras);
    }

    /**
     * 支付取消
     * 
     * @param payOrderID 订单号
     */
    public static void onPayCancel(String payOrderID) {
        if (TextUtils.isEmpty(payOrderID)) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(2);
        paras.put("orderId", payOrderID);
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        // This is the same merge-and-remove as in onPaySuccess, so an order closed here no longer
        // has stored parameters for a later success or error call.
        if (payParamsContainer.containsKey(payOrderID)) {
            if (payParamsContainer.get(payOrderID) != null) {
                paras.putAll(payParamsContainer.get(payOrderID));
            }

            payParamsContainer.remove(payOrderID);
        }

        WKData.recordEvent("$paycancel", paras);
    }

    /**
     * 支付出错
     * 
     * @param payOrderID 订单号
     * @param error 错误信息
     */
    public static void onPayError(String payOrderID, String error) {
        if (TextUtils.isEmpty(payOrderID)) {
            return;
        }

        Map<String, String> paras = new HashMap<String, String>(3);
        paras.put("orderId", payOrderID);
        // label is not among the stored keys, so the error text survives the merge below.
        paras.put("label", error);
        String userId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            paras.put("$uid", userId);
        }

        if (payParamsContainer.containsKey(payOrderID)) {
            if (payParamsContainer.get(payOrderID) != null) {
                paras.putAll(payParamsContainer.get(payOrderID));
            }

            payParamsContainer.remove(payOrderID);
        }

        WKData.recordEvent("$payerror", paras);
    }
}
