/*
 * Gathers what a payment result page shows: the channel label, formatted amount, trade ids,
 * product name and host app name. Both constructors store the status fields and then call
 * initFields. initFields picks the label from usePay and parses the raw response JSON again for
 * payBizResponseData. Values read there replace any taken from the Bundle, such as outTradeId.
 */
package com.zennora.open.xpay.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.zennora.open.xpay.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPageInfo {
    public CharSequence payTypeLabel;
    public CharSequence formattedAmount;
    public int cashChargeTotal;
    public String wkTradeId;
    public String outTradeId;

    public String productName;
    public String appName;
    public boolean isSuccess;
    public String msg;
    public int usePay;

    public String errorText;
    public boolean hasPayError;
    public JSONObject rawJson;

    /**
     * Keys absent from the Bundle fall back to the given defaults: success true, usePay 0, and
     * empty strings for the text fields.
     */
    public PayPageInfo(Context context, Bundle args) {
        String payPageResp = args.getString("payPageResp", null);
        productName = args.getString("productName", "");
        isSuccess = args.getBoolean("isSuccess", true);
        usePay = args.getInt("usePay");
        msg = args.getString("msg", "");
        outTradeId = args.getString("outTradeId", "");

        initFields(context, payPageResp, productName, isSuccess, msg, usePay);
    }

    /**
     * The PayResponse's rawJson is turned back into text and parsed again, and productName is the
     * joined goods description string that PayResponse built.
     */
    public PayPageInfo(Context context, PayResponse payResponse, boolean isSuccess, String msg, int usePay) {
        this.isSuccess = isSuccess;
        this.msg = msg;
        this.usePay = usePay;
        initFields(context, payResponse.rawJson.toString(), payResponse.productName, isSuccess, msg, usePay);
    }

    /**
     * The label is set before any parsing, so it survives malformed JSON; any usePay other than
     * Constant.USE_ALIPAY or Constant.USE_WIFIPAY yields the WeChat label.
     */
    private void initFields(Context context, String payPageResp, String productName, boolean isSuccess, String msg, int usePay) {

        // 支付渠道
        if (usePay == Constant.USE_ALIPAY) {
            payTypeLabel = "支付宝支付";
        }else if (usePay == Constant.USE_WIFIPAY){
            payTypeLabel = "连尚钱包支付";
        } else {
            payTypeLabel = "微信支付";
        }

        try {
            rawJson = new JSONObject(payPageResp);
            JSONObject payBizResponse = rawJson.optJSONObject("payBizResponseData");

            cashChargeTotal = payBizResponse.optInt("cash_charge_total");
            wkTradeId = payBizResponse.optString("wk_trade_id");
            outTradeId = payBizResponse.optString("out_trade_id");

            // 总价
            int fenPart = cashChargeTotal % 10;
            // cash_charge_total is in fen: 1234 gives yuan 12, jiao 3 and fen 4, so "¥12.34"; 5
            // gives "¥0.05"; a negative total shows "¥0.00".
            int jiaoPart = (cashChargeTotal % 100) / 10;
            int yuanPart = cashChargeTotal / 100;
            formattedAmount = (cashChargeTotal < 0) ? "\u00A5" + "0.00" : "\u00A5" + yuanPart + "." + jiaoPart + fenPart;

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes is 0 when the app label is a literal string rather than a resource, so
            // nonLocalizedLabel is used instead of a resource lookup.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);

            this.productName = productName;

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
