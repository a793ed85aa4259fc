/*
 * Maps payment-method codes to the labels exchanged with the pay server and holds related fixed
 * strings. The int codes 0 to 3 become labels through getUsePayString. Each ROUTER string is a
 * one-entry JSON object whose value matches a label, and the PAY_TYPE values name coin, mixed and
 * cash payment.
 */
package com.zennora.open.xpay;

public class Constant {

    public static final int USE_COIN = 0;
    public static final int USE_WXPAY = 1;
    public static final int USE_ALIPAY = 2;
    public static final int USE_WIFIPAY = 3;

    public static final String USE_WXPAY_STRING = "WechatScanCode";
    public static final String USE_ALIPAY_STRING = "Alipay";
    public static final String USE_WIFIPAY_STRING = "lswallet";


    public static final String WIFIPAY_ROUTER = "{\"lianshang_pay\":\"lswallet\"}";
    public static final String WXPAY_ROUTER = "{\"wechat_pay\":\"WechatScanCode\"}";
    public static final String ALIPAY_ROUTER = "{\"ali_pay\":\"Alipay\"}";
    public static final String COIN_ROUTER = "{\"coin\":\"coin\"}";

    public static final String PAI_REPEAT_REQUEST = "PAI_REPEAT_REQUEST";

    public static final String PAY_TYPE_COIN = "coin";
    public static final String PAY_TYPE_MIXED = "mixed";
    public static final String PAY_TYPE_CASH = "cash";

    /**
     * Any code other than 1, 2 or 3, including USE_COIN, yields an empty string; for example 2
     * gives "Alipay".
     */
    public static String getUsePayString(int pay_type){
        switch (pay_type){
            case USE_WXPAY:
                return USE_WXPAY_STRING;
            case USE_ALIPAY:
                return USE_ALIPAY_STRING;
            case USE_WIFIPAY:
                return USE_WIFIPAY_STRING;
            default:
                return "";
        }
    }
}
