/*
 * Parses the pay-page response JSON into the fields the payment screens read. The constructor
 * takes amounts, coin figures, flags, ad and svr details and pay style from payBizResponseData,
 * and formats the total in yuan. It turns the first router object into routerList and
 * payTypeCodes, joins the channel goods descriptions into productName, and copies
 * payBaseResponseData into a PayBaseInfo. A JSONException stops parsing where it occurs, and later
 * fields keep their defaults. PayPageInfo can be built from rawJson and productName.
 */
package com.zennora.open.xpay.model;

import com.zennora.open.xpay.Constant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayResponse {

    /**
     * Holds each of Constant.USE_ALIPAY, USE_WXPAY and USE_WIFIPAY at most once, in the router's
     * key order, since each code is tied to a single router key.
     */
    public final List<Integer> payTypeCodes = new ArrayList<>();
    /**
     * One single-key object per router key, including keys that map to no pay type code.
     */
    public final List<JSONObject> routerList = new ArrayList<>();
    public JSONObject rawJson = null;

    public int payExpire;
    public int cashChargeTotal;
    public CharSequence formattedAmount;

    private String payType;
    private String coinExchangeCash;
    private String coinCostTotal;
    private String coinBalanceTotal;
    private String wkTradeId;
    private String outTradeId;
    private String coinCostPart;
    private String cashChargePart;
    /**
     * These flags are true only when the field is exactly 1; a missing field or any other value
     * gives false.
     */
    private boolean needXcoin;
    private boolean needAds;
    private String adsUrl;
    private String adsLocation;
    private boolean needSvr;
    private String svrContent;

    private int payStyle;

    public String productName;
    public final List<String> goodsDescs = new ArrayList<>();

    private PayBaseInfo payBaseInfo;

    public PayResponse(String payPageResp) {
        try {
            rawJson = new JSONObject(payPageResp);
            JSONObject payBizResponse = rawJson.optJSONObject("payBizResponseData");
            // 支付剩余时间
            payExpire = payBizResponse.optInt("pay_expire");
            cashChargeTotal = payBizResponse.optInt("cash_charge_total");
            payType = payBizResponse.optString("pay_type");
            coinExchangeCash = payBizResponse.optString("coin_exchange_cash");
            coinCostTotal = payBizResponse.optString("coin_cost_total");
            coinBalanceTotal = payBizResponse.optString("coin_balance_total");
            wkTradeId = payBizResponse.optString("wk_trade_id");
            outTradeId = payBizResponse.optString("out_trade_id");
            JSONObject costObj = payBizResponse.optJSONObject("mixed_cost_list");
            // Without mixed_cost_list, coinCostPart and cashChargePart stay null, while the other
            // string fields, read with optString, become empty strings.
            if (costObj != null) {
                coinCostPart = costObj.optString("coin_cost_part");
                cashChargePart = costObj.optString("cash_charge_part");
            }
            needXcoin = payBizResponse.optInt("need_xcoin") == 1;
            needAds = payBizResponse.optInt("need_ads") == 1;
            adsUrl = payBizResponse.optString("ads_url");
            adsLocation = payBizResponse.optString("ads_location");
            needSvr = payBizResponse.optInt("need_svr") == 1;
            svrContent = payBizResponse.optString("svr_content");
            payStyle = payBizResponse.optInt("pay_style");

            // 总价
            int fenPart = cashChargeTotal % 10;
            int jiaoPart = (cashChargeTotal % 100) / 10;
            int yuanPart = cashChargeTotal / 100;
            formattedAmount = (cashChargeTotal < 0) ? "\u00A5" + "0.00" : "\u00A5" + yuanPart + "." + jiaoPart + fenPart;

            // 渠道支付方式
            JSONArray routers;
            // When "pay_router_type" is present the routers are read from "pay_router_list",
            // otherwise from "router_list". Only the first element is used either way; without
            // one no pay type is added.
            if (payBizResponse.has("pay_router_type")) {
                routers = payBizResponse.optJSONArray("pay_router_list");
            } else {
                routers = payBizResponse.optJSONArray("router_list");
            }
            // An empty or missing array, or a first element that is not an object, gives an empty
            // router, so the loop below adds nothing.
            JSONObject router = routers == null ? null : routers.optJSONObject(0);
            if (router == null) {
                router = new JSONObject();
            }
            for (Iterator<String> it = router.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject temp = new JSONObject();
                temp.put(k, router.optString(k));
                routerList.add(temp);

                // Key and value must both match exactly and case-sensitively; for example, ali_pay
                // set to "alipay" adds no code but still goes into routerList.
                if ("ali_pay".equals(k) && "Alipay".equals(router.optString(k))) {
                    payTypeCodes.add(Constant.USE_ALIPAY);
                } else if ("wechat_pay".equals(k) && "WechatScanCode".equals(router.optString(k))) {
                    payTypeCodes.add(Constant.USE_WXPAY);
                } else if ("lianshang_pay".equals(k) && "lswallet".equals(router.optString(k))){
                    payTypeCodes.add(Constant.USE_WIFIPAY);
                }
            }

            StringBuilder sb = new StringBuilder("");
            // 充值渠道信息
            try {
                String sep = "";
                // getJSONArray and getString throw when a key is missing, and the catch keeps the
                // descriptions gathered so far. So ["A","B"] gives productName "A,B", and a
                // missing list gives "".
                JSONArray goodsList = payBizResponse.getJSONArray("channel_goods_list");
                for (int i = 0; i < goodsList.length(); i++) {
                    String desc = goodsList.getJSONObject(i).getString("channel_goods_desc");
                    goodsDescs.add(desc);
                    sb.append(sep).append(desc);
                    sep = ",";
                }
            } catch (Throwable e) {
                // ignore
            }
            productName = sb.toString();

            payBaseInfo = new PayBaseInfo();
            // payBaseInfo is created before this lookup, so a missing payBaseResponseData leaves
            // an empty PayBaseInfo rather than null.
            JSONObject baseInfo = rawJson.getJSONObject("payBaseResponseData");

            payBaseInfo.setAppid(baseInfo.optString("appid"));
            payBaseInfo.setRequestId(baseInfo.optString("request_id"));
            payBaseInfo.setClientUserId(baseInfo.optString("client_user_id"));
            payBaseInfo.setMerchantId(baseInfo.optString("merchant_id"));
            payBaseInfo.setServiceName(baseInfo.optString("service_name"));
            payBaseInfo.setOutUserId(baseInfo.optString("out_user_id"));
        } catch (JSONException e) {
            // If the text itself fails to parse, rawJson stays null and both lists stay empty.
            e.printStackTrace();
        }
    }

    public String getPayType() {
        return payType;
    }

    public String getCoinExchangeCash() {
        return coinExchangeCash;
    }

    public String getCoinCostTotal() {
        return coinCostTotal;
    }

    public String getCoinBalanceTotal() {
        return coinBalanceTotal;
    }


    public String getCoinCostPart() {
        return coinCostPart;
    }



    public String getWkTradeId() {
        return wkTradeId;
    }

    public String getOutTradeId() {
        return outTradeId;
    }

    /**
     * Null when parsing failed before the PayBaseInfo was created.
     */
    public PayBaseInfo getPayBaseInfo() {
        return payBaseInfo;
    }

    public boolean isNeedXcoin() {
        return needXcoin;
    }

    public boolean isNeedAds() {
        return needAds;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public String getAdsLocation() {
        return adsLocation;
    }

    public boolean isNeedSvr() {
        return needSvr;
    }

    public String getSvrContent() {
        return svrContent;
    }

    public int getPayStyle() {
        return payStyle;
    }
}
