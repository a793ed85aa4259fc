/*
 * Wraps the payment server's HTTP endpoints behind one shared client. Every request goes through
 * the single HttpMgr and reports back through ResultCallback. Each public method builds a JSON
 * body, logs it, posts it to a path resolved by XPayConfig.getUrl, then turns the raw reply into
 * an ErrorInfo or a typed result. The coin, wallet, WeChat and submitAliPay orders share
 * buildOrderBody and the payOrderSubmit path; they differ only in the pay_router literal and in
 * how the reply is parsed. Two XPayConfig flags swap in canned data: a built-in start-payment
 * body, and WeChat parameters fetched from a fixed test endpoint.
 */
package com.zennora.open.xpay.server;

import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zennora.open.xpay.XPayConfig;
import com.zennora.open.xpay.XPayLog;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付接口的Api封装.
 */
public class PayApiClient {
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one HttpMgr and
     * its header map.
     */
    private static final PayApiClient sInstance = new PayApiClient();

    /**
     * The headers map on this manager is filled once in the constructor, and every later post from
     * this client goes out through the same instance.
     */
    private final HttpMgr httpMgr = new HttpMgr();

    private PayApiClient() {
        // This runs exactly once, for the singleton, so every JSON body posted below is labelled
        // as JSON without each method setting it again.
        httpMgr.headers.put("Content-Type", "application/json");
    }

    public static PayApiClient getInstance() {
        return sInstance;
    }

    /**
     * 回调接口
     */
    public interface ResultCallback<T> {
        /**
         * 回调
         *
         * @param error  错误信息，null表示正常
         * @param result 结果对象
         */
        void onResult(ErrorInfo error, T result);
    }

    /**
     * 支付开放API：获取支付Token和支付页面参数
     *
     * @param paramJson 参数，Json格式，符合规范定义
     * @param callback  获取结果回调
     */
    public void startPaymentRequest(String paramJson, ResultCallback<String> callback) {
        // With the mock flag on, the caller's paramJson is discarded and a fixed sample body is
        // posted instead; logging, posting and reply handling stay exactly as in the real path.
        if (XPayConfig.IS_PAY_PAGE_PARAM_MOCK) {
            XPayLog.d("Using PayPageParam MOCK");
            paramJson = "{\"payBaseData\":{\"version\":\"1\",\"platform\":\"Native\",\"requestid\":\"2018090510584657424\",\"guestid\":\"ff8080816523103d016589cce7e45234\",\"clientuserid\":\"63935704\",\"service_name\":\"paymentAccessRequest\",\"language\":0,\"merchantid\":\"656848\",\"appid\":\"G0005\",\"time_stamp\":1536149499163,\"compress_type\":\"0\"},\"payBizData\":{\"transaction_id\":\"PaiPay234670723069775872MIN\",\"out_trade_id\":\"090510584535528\",\"pay_token\":\"wifi234670723069775872iNH\",\"security_type\":\"RSA\",\"sign\":\"DMS9NyBXfzdfCbdpbCEgIFey67WjCdNDgAz6zYTw64HgK/pWSOndxReErdXJr9Ht/RYprYv9PCiDqjvabtmat1UKmTzdlxenOBPxc3Zwkr9/ok35vCYJrnMyAnGDqL41KyPOvJs/CD0gB1kTR+2+tS5vCZwvFoknHXsOOEBQvX4=\"}}";
        }
        // Every endpoint in this class is resolved through XPayConfig.getUrl with its own path, so
        // the base address is configured in one place.
        String url = XPayConfig.getUrl("/pai/startPaymentRequest");
        XPayLog.d("POST: " + url + "\n " + paramJson);
        // getBytes uses the platform default charset, which is UTF-8 on Android. The reply string
        // is passed to the caller unparsed, so the caller must interpret it.
        httpMgr.post(url, paramJson.getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                // A transport error is forwarded unchanged with a null result. Otherwise the reply
                // is delivered as-is, with a null error, even if it is empty.
                if (error != null) {
                    XPayLog.d("post get error: " + error, error.error);
                    callback.onResult(error, null);
                    return;
                }
                XPayLog.d("post get resp: " + data);
                callback.onResult(null, data);
            }
        });
    }

    /**
     * 支付开放API：代币支付
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数
     * @param callback           获取结果回调
     */
    public void submitCoinPayOrder(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                                   JSONObject payPageParamResult, ResultCallback<String> callback) {
        String url = XPayConfig.getUrl("/pai/payOrderSubmit");
        // The payRouter literal is the only part of the body that distinguishes a coin order from
        // the other orders posted to the same payOrderSubmit path.
        JSONObject coinJsonOrder = buildOrderBody(payType, wifiCoinCostTotal, cashChargeTotal, payPageParamResult,
                "{\"coin\":\"coin\"}");
        XPayLog.d("POST: " + url + "\n " + coinJsonOrder.toString());
        httpMgr.post(url, coinJsonOrder.toString().getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("post get error: " + error, error.error);
                    callback.onResult(error, null);
                    return;
                }
                XPayLog.d("POST resp: " + data);
                try {
                    // A body that is not JSON, or that lacks respMsg, throws here and ends in the
                    // catch below with a fixed coin-payment error.
                    JSONObject resp = new JSONObject(data);
                    // optInt yields 0 when respCode is absent or not numeric, so such replies take
                    // the non-1 branch further down.
                    Integer respCode = resp.optInt("respCode");
                    // respMsg arrives as a string that itself holds JSON, so it is parsed a second
                    // time into its own object before msg and status are read.
                    JSONObject respMsg = new JSONObject(resp.getString("respMsg"));
                    // With code 1, only status SUCCESS counts as success, and the server's msg is
                    // then delivered as the result rather than as an error. Any other status turns
                    // msg into an error, using a default text when msg is empty.
                    if (respCode == 1) {
                        String msg = respMsg.getString("msg");
                        String status = respMsg.getString("status");
                        if ("SUCCESS".equals(status)) {
                            callback.onResult(null, msg);
                        } else {
                            if (TextUtils.isEmpty(msg)) {
                                msg = "代币支付返回未知异常";
                            }
                            callback.onResult(new ErrorInfo(msg), null);
                        }
                    } else {
                        // For any code other than 1, msg must still be present (getString throws
                        // otherwise). An empty msg is replaced by a generic service-error text.
                        String msg = respMsg.getString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            callback.onResult(new ErrorInfo("支付服务异常"), null);
                            return;
                        }
                        callback.onResult(new ErrorInfo(msg), null);
                    }
                } catch (Throwable e) {
                    // Any parse or key failure collapses into one fixed error. Unlike the private
                    // parsers, the exception is not logged here.
                    callback.onResult(new ErrorInfo("代币支付接口异常"), null);
                }
            }
        });
    }

    /**
     * 支付开放API：微信支付
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数
     * @param callback           获取结果回调
     */
    public void submitWechatPay(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                                JSONObject payPageParamResult, ResultCallback<PayReq> callback) {
        // Both branches end in the same callback with a PayReq. The flag only decides whether the
        // parameters come from the fixed test endpoint or from a real order submitted to the
        // server.
        if (XPayConfig.IS_WXPAY_MOCK) {
            XPayLog.d("Using WxPayParam MOCK");
            fetchMockWxPayParams(callback);
        } else {
            submitWechatOrder(payType, wifiCoinCostTotal, cashChargeTotal, payPageParamResult, callback);
        }
    }

    /**
     * 支付开放API：支付宝支付
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数
     * @param callback           获取结果回调
     */
    public void submitAliPay(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                             JSONObject payPageParamResult, ResultCallback<String> callback) {
        String url = XPayConfig.getUrl("/pai/payOrderSubmit");
        // Same body as the other order types except for this pay_router literal. buildOrderBody
        // parses it into a nested JSON object.
        JSONObject aliJsonOrder = buildOrderBody(payType, wifiCoinCostTotal, cashChargeTotal, payPageParamResult,
                "{\"ali_pay\":\"Alipay\"}");
        XPayLog.d("POST: " + url + "\n " + aliJsonOrder.toString());
        httpMgr.post(url, aliJsonOrder.toString().getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("post get error: " + error, error.error);
                    callback.onResult(error, null);
                    return;
                }
                XPayLog.d("POST resp: " + data);
                // parseAliResponse always returns exactly one non-null side: an error, or the
                // params_router string. Both sides are handed straight to the callback.
                Pair<ErrorInfo, String> result = parseAliResponse(data);
                callback.onResult(result.first, result.second);
            }
        });
    }

    /**
     * 支付开放API：钱包支付
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数
     * @param callback           获取结果回调
     */
    public void submitWalletPay(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                                JSONObject payPageParamResult, ResultCallback<String> callback) {
        String url = XPayConfig.getUrl("/pai/payOrderSubmit");
        // The wallet order differs from the coin, WeChat and submitAliPay orders only in this
        // pay_router literal.
        JSONObject walletJsonOrder = buildOrderBody(payType, wifiCoinCostTotal, cashChargeTotal, payPageParamResult,
                "{\"lianshang_pay\":\"lswallet\"}");
        XPayLog.d("POST: " + url + "\n " + walletJsonOrder.toString());
        httpMgr.post(url, walletJsonOrder.toString().getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("post getWifiPayParam error: " + error, error.error);
                    callback.onResult(error, null);
                    return;
                }
                XPayLog.d("POST resp: " + data);
                // As with submitAliPay, one side of the pair is null. The success value is the raw
                // params_router string, not a parsed object.
                Pair<ErrorInfo, String> result = parseWalletResponse(data);
                callback.onResult(result.first, result.second);
            }
        });
    }

    /**
     * 解析钱包支付响应
     *
     * @param body 钱包支付响应
     * @return 错误和参数
     */
    private Pair<ErrorInfo, String> parseWalletResponse(String body) {
        // Checks run in a fixed order: respCode, then result_code, then respMsg, then
        // respParam.return_code, then params_router. Each failure returns early with an error and
        // a null value. For example, {"respCode":0,"result_code":"X","respMsg":""} yields the
        // generic service error, while
        // {"respCode":1,"respParam":{"return_code":"SUCCESS","params_router":"abc"}} yields (null,
        // "abc").
        ErrorInfo error;
        try {
            JSONObject respJson = new JSONObject(body);
            if (respJson.optInt("respCode") != 1) {
                // A non-1 reply without result_code throws here and ends in the catch with the
                // wallet service message, not with respMsg.
                String result_code = respJson.getString("result_code");
                if ("PAI_REPEAT_REQUEST".equals(result_code)) {
                    // The repeat-request case keeps result_code as the ErrorInfo's second
                    // argument, so a caller can tell a duplicate order apart from other failures.
                    error = new ErrorInfo("支付订单重复，请至结果页查询", result_code);
                    return Pair.create(error, null);
                }
                if (TextUtils.isEmpty(respJson.getString("respMsg"))) {
                    error = new ErrorInfo("支付服务异常");
                } else {
                    error = new ErrorInfo(respJson.getString("respMsg"));
                }
                return Pair.create(error, null);
            }

            // A missing respParam object or return_code throws and falls through to the catch
            // message.
            JSONObject respParam = respJson.getJSONObject("respParam");
            if (!"SUCCESS".equals(respParam.getString("return_code"))) {
                if (TextUtils.isEmpty(respParam.getString("return_msg"))) {
                    error = new ErrorInfo("服务返回未知错误");
                } else {
                    error = new ErrorInfo(respParam.getString("return_msg"));
                }
                return Pair.create(error, null);
            }

            return Pair.create(null, respParam.getString("params_router"));
        } catch (Throwable e) {
            XPayLog.e("Error json from server", e);
            error = new ErrorInfo("连尚支付服务异常，请稍后再试");
        }
        // Reached only from the catch block; every successful or server-reported path has already
        // returned.
        return Pair.create(error, null);
    }

    /**
     * 支付开放API：请求支付结果轮询
     *
     * @param wk_trade_id 交易号
     * @param callback    前后台回调
     */
    public void queryPaymentResult(String wk_trade_id, ResultCallback<Pair<Boolean, String>> callback) {
        String url = XPayConfig.getUrl("/pai/pollingPaymentResultInfo");
        // The trade id is JSON-quoted, so quotes or backslashes in it are escaped rather than
        // ending the string early.
        String postStr = "{\"wk_trade_id\": " + JSONObject.quote(wk_trade_id) + "}";
        XPayLog.d("POST: " + url + "\n " + postStr);
        httpMgr.post(url, postStr.getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("POST has error: " + error.errorMsg, error.error);
                    callback.onResult(error, null);
                    return;
                }
                // An empty reply is rejected before parsing, with its own error text rather than
                // the catch-block text.
                if (TextUtils.isEmpty(data)) {
                    XPayLog.d("POST resp empty");
                    callback.onResult(new ErrorInfo("订单查询返回异常"), null);
                    return;
                }
                XPayLog.d("POST resp: " + data);
                try {
                    JSONObject respParam = new JSONObject(data);
                    // optInt yields 0 when result_code is absent or not numeric, so such a reply
                    // is reported through the code-0 branch.
                    Integer result_code = respParam.optInt("result_code");
                    if (result_code == null) {
                        callback.onResult(null, Pair.create(false, "无此订单"));
                    } else if (result_code == 1) {
                        JSONObject result_msg = respParam.getJSONObject("result_msg");
                        if ("SUCCESS".equals(result_msg.getString("resultCode"))) {
                            callback.onResult(null, Pair.create(true, "支付成功"));
                        } else {
                            String msg = result_msg.getString("resultMsg");
                            if (TextUtils.isEmpty(msg)) {
                                msg = "订单查询返回未知异常";
                            }
                            callback.onResult(null, Pair.create(false, msg));
                        }
                    } else if (result_code == 0) {
                        callback.onResult(null, Pair.create(true, "支付失败"));
                    } else if (result_code == 2) {
                        callback.onResult(null, Pair.create(true, "支付已关闭"));
                    } else if (result_code == 3) {
                        callback.onResult(null, Pair.create(false, "支付中"));
                    } else {
                        callback.onResult(null, Pair.create(false, "订单异常"));
                    }
                } catch (Throwable e) {
                    // Only malformed JSON or missing keys inside the code-1 branch reach here.
                    // They are reported as an error with a null pair.
                    callback.onResult(new ErrorInfo("订单查询接口异常"), null);
                }
            }
        });
    }

    /**
     * Posts a coin-unlock request carrying the given ids, the amount and a fixed action value. The
     * callback receives true only when respDesc.coin_unlock_status is SUCCESS.
     */
    public void unlockCoins(int coin_unlock_sum, String out_user_id, String client_user_id, String merchant_id,
                            String wk_trade_id, String out_trade_id, String appid, String guestid,
                            ResultCallback<Pair<Boolean, String>> callback) {
        String url = XPayConfig.getUrl("/pai/coinUnLock");
        // Values are JSON-quoted so they cannot break out of the request body
        String postStr = "{\"coin_unlock_sum\": " + coin_unlock_sum +
                ",\"out_user_id\":" + JSONObject.quote(out_user_id) +
                ",\"client_user_id\":" + JSONObject.quote(client_user_id) +
                ",\"merchant_id\":" + JSONObject.quote(merchant_id) +
                ",\"wk_trade_id\":" + JSONObject.quote(wk_trade_id) +
                ",\"out_trade_id\":" + JSONObject.quote(out_trade_id) +
                ",\"appid\":" + JSONObject.quote(appid) + ",\"action\":\"coinUnLock\",\"guest_id\":"
                + JSONObject.quote(guestid) + "}";
        // coin_unlock_sum is appended as a bare int, which is always a valid JSON number, so
        // unlike the string fields it needs no quoting.
        XPayLog.d("POST: " + url + "\n " + postStr);
        httpMgr.post(url, postStr.getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("POST has error: " + error.errorMsg, error.error);
                    callback.onResult(error, null);
                    return;
                }
                // An empty reply is rejected before parsing, with its own message.
                if (TextUtils.isEmpty(data)) {
                    XPayLog.d("POST resp empty");
                    callback.onResult(new ErrorInfo("代币解锁返回异常"), null);
                    return;
                }
                XPayLog.d("POST resp: " + data);
                try {
                    JSONObject respJson = new JSONObject(data);
                    // optInt yields 0 when respCode is absent or not numeric, which lands in the
                    // final else as an interface error with a null error object.
                    Integer code = respJson.optInt("respCode");
                    if (code == null) {
                        callback.onResult(null, Pair.create(false, "接口异常"));
                    } else if (code == 1) {
                        // respDesc must be a JSON object. If it is missing, getJSONObject throws
                        // and the catch reports the unlock-interface error.
                        JSONObject resp = respJson.getJSONObject("respDesc");
                        if ("SUCCESS".equals(resp.getString("coin_unlock_status"))) {
                            callback.onResult(null, Pair.create(true, "解锁成功"));
                        } else {
                            String msg = resp.getString("resultMsg");
                            if (TextUtils.isEmpty(msg)) {
                                msg = "代币解锁返回未知异常";
                            }
                            callback.onResult(null, Pair.create(false, msg));
                        }
                    } else {
                        callback.onResult(null, Pair.create(false, "接口异常"));
                    }
                } catch (Throwable e) {
                    // Parse failures are reported through the error argument. Server-side outcomes
                    // are reported through the Pair with a null error.
                    callback.onResult(new ErrorInfo("代币解锁接口异常"), null);
                }
            }
        });
    }

    /**
     * 构造订单结构
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数，获得baseData
     * @param payRouter          支付路由
     * @return 构造后的订单
     */
    private JSONObject buildOrderBody(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                                      JSONObject payPageParamResult, String payRouter) {
        // Precondition: payPageParamResult must hold payBizResponseData and payBaseResponseData
        // objects. Every field below is copied from one of those two objects.
        JSONObject jsonOrder = new JSONObject();

        // Business fields such as wk_trade_id, out_trade_id and the cost data come from
        // payBizResponseData. merchant_id and appid come from payBaseResponseData.
        JSONObject orderInfo = payPageParamResult.optJSONObject("payBizResponseData");
        JSONObject baseOrderInfo = payPageParamResult.optJSONObject("payBaseResponseData");
        try {
            jsonOrder.put("pay_currency", orderInfo.optString("pay_currency"));
            jsonOrder.put("pay_expire", orderInfo.optInt("pay_expire"));
            // payRouter is parsed into a nested object rather than stored as a string, so each
            // caller's literal must be valid JSON or this throws a JSONException.
            jsonOrder.put("pay_router", new JSONObject(payRouter));
            // optString returns an empty string when the key is absent, so both a missing and a
            // blank pay_router_type fall back to "dp".
            if (TextUtils.isEmpty(orderInfo.optString("pay_router_type"))) {
                jsonOrder.put("pay_router_type", "dp");
            } else {
                jsonOrder.put("pay_router_type", orderInfo.optString("pay_router_type"));
            }
            jsonOrder.put("wk_trade_id", orderInfo.optString("wk_trade_id"));
            jsonOrder.put("user_account_type", orderInfo.optString("user_account_type"));
            jsonOrder.put("merchant_id", baseOrderInfo.optString("merchant_id"));
            jsonOrder.put("appid", baseOrderInfo.optString("appid"));

            // The two exchange fields are copied only when the server sent them, and they are
            // written under different key names than they are read from.
            if (orderInfo.has("pay_router_exchange_status")) {
                jsonOrder.put("payRouterExchangeStatus", orderInfo.optInt("pay_router_exchange_status"));
            }

            if (orderInfo.has("pay_router_exchange_desc")) {
                jsonOrder.put("payRouterExchangeEesc", orderInfo.optString("pay_router_exchange_desc"));
            }

            // For coin or cash, the totals go only at the top level. For any other payType, the
            // server's mixed_cost_list is filled in place with both parts and attached, and the
            // top-level totals are set as well.
            if ("coin".equals(payType) || "cash".equals(payType)) {
                jsonOrder.put("coin_cost_total", wifiCoinCostTotal);
                jsonOrder.put("cash_charge_total", cashChargeTotal);
            } else {
                // 混合支付：补充各部分费用
                JSONObject mixed_cost_list = orderInfo.optJSONObject("mixed_cost_list");
                // This precondition holds only for mixed orders: payBizResponseData must carry a
                // mixed_cost_list object.
                mixed_cost_list.put("cash_charge_part", cashChargeTotal);
                mixed_cost_list.put("coin_cost_part", wifiCoinCostTotal);
                jsonOrder.put("mixed_cost_list", mixed_cost_list);
                jsonOrder.put("coin_cost_total", wifiCoinCostTotal);
                jsonOrder.put("cash_charge_total", cashChargeTotal);
            }
            jsonOrder.put("user_account_id", orderInfo.optString("user_account_id"));
            jsonOrder.put("out_trade_id", orderInfo.optString("out_trade_id"));
            jsonOrder.put("pay_type", payType);
            jsonOrder.put("id", orderInfo.optString("id"));
            JSONArray channelGoodsListJson = orderInfo.optJSONArray("channel_goods_list");
            // optJSONArray returns null when channel_goods_list is absent, and put with a null
            // value leaves the key out of the order.
            jsonOrder.put("channel_goods_list", channelGoodsListJson);

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the partly filled object is still
            // returned and posted by the caller.
            e.printStackTrace();
        }
        return jsonOrder;
    }

    /**
     * 解析支付宝接口服务器返回参数
     *
     * @param body 服务器返回参数
     * @return 错误信息和服务器返回的支付参数
     */
    private Pair<ErrorInfo, String> parseAliResponse(String body) {
        // Has the same check order and messages as parseWalletResponse, except for the
        // service-error text in the catch.
        ErrorInfo error;
        try {
            JSONObject respJson = new JSONObject(body);
            if (respJson.optInt("respCode") != 1) {
                String result_code = respJson.getString("result_code");
                if ("PAI_REPEAT_REQUEST".equals(result_code)) {
                    error = new ErrorInfo("支付订单重复，请至结果页查询", result_code);
                    return Pair.create(error, null);
                }
                if (TextUtils.isEmpty(respJson.getString("respMsg"))) {
                    error = new ErrorInfo("支付服务异常");
                } else {
                    error = new ErrorInfo(respJson.getString("respMsg"));
                }
                return Pair.create(error, null);
            }

            // On success the params_router string is returned raw for the caller to interpret.
            JSONObject respParam = respJson.getJSONObject("respParam");
            if (!"SUCCESS".equals(respParam.getString("return_code"))) {
                if (TextUtils.isEmpty(respParam.getString("return_msg"))) {
                    error = new ErrorInfo("服务返回未知错误");
                } else {
                    error = new ErrorInfo(respParam.getString("return_msg"));
                }
                return Pair.create(error, null);
            }

            return Pair.create(null, respParam.getString("params_router"));
        } catch (Throwable e) {
            XPayLog.e("Error json from server", e);
            error = new ErrorInfo("支付宝服务异常，请稍后再试");
        }
        return Pair.create(error, null);
    }

    /**
     * 支付开放API：提交微信订单到服务器
     *
     * @param payType            支付类型
     * @param wifiCoinCostTotal  代币费用总和
     * @param cashChargeTotal    用户现金费用数额
     * @param payPageParamResult 支付页面参数
     * @param callback           回调函数
     */
    private void submitWechatOrder(String payType, String wifiCoinCostTotal, String cashChargeTotal,
                                   JSONObject payPageParamResult, ResultCallback<PayReq> callback) {
        String url = XPayConfig.getUrl("/pai/payOrderSubmit");
        // Uses the same body builder and endpoint as the other orders, with the WeChat pay_router
        // literal.
        JSONObject wechatJsonOrder = buildOrderBody(payType, wifiCoinCostTotal, cashChargeTotal,
                payPageParamResult, "{\"wechat_pay\":\"WechatScanCode\"}");
        XPayLog.d("POST: " + url + "\n " + wechatJsonOrder.toString());
        httpMgr.post(url, wechatJsonOrder.toString().getBytes(), new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("POST has error: " + error.errorMsg, error.error);
                    callback.onResult(error, null);
                    return;
                }
                XPayLog.d("POST resp:" + data);
                // parseWechatResponse returns either an error or a filled PayReq, never both.
                Pair<ErrorInfo, PayReq> result = parseWechatResponse(data);
                callback.onResult(result.first, result.second);
            }
        });
    }

    /**
     * GET请求指定地址.
     *
     * @param url      请求地址
     * @param callback 回调
     */
    public void fetchUrl(String url, ResultCallback<String> callback) {
        // Issues a GET to an arbitrary URL and returns the raw body without parsing. It goes
        // through the same HttpMgr as the posts.
        XPayLog.d("GET: " + url + "\n");
        httpMgr.get(url, new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("GET has error: " + error.errorMsg, error.error);
                    callback.onResult(error, null);
                    return;
                }
                callback.onResult(null, data);
            }
        });
    }

    /**
     * 解析微信响应
     *
     * @param body 微信响应
     * @return 微信请求任务
     */
    private Pair<ErrorInfo, PayReq> parseWechatResponse(String body) {
        // The same respCode, result_code, respMsg and return_code checks as the other parsers run
        // first. Only after all of them pass is params_router converted.
        ErrorInfo error;
        try {
            JSONObject respJson = new JSONObject(body);
            if (respJson.optInt("respCode") != 1) {
                String result_code = respJson.getString("result_code");
                if ("PAI_REPEAT_REQUEST".equals(result_code)) {
                    error = new ErrorInfo("支付订单重复，请至结果页查询", result_code);
                    return Pair.create(error, null);
                }
                if (TextUtils.isEmpty(respJson.getString("respMsg"))) {
                    error = new ErrorInfo("支付服务异常");
                } else {
                    error = new ErrorInfo(respJson.getString("respMsg"));
                }
                return Pair.create(error, null);
            }

            JSONObject respParam = respJson.getJSONObject("respParam");
            if (!"SUCCESS".equals(respParam.getString("return_code"))) {
                if (TextUtils.isEmpty(respParam.getString("return_msg"))) {
                    error = new ErrorInfo("服务返回未知错误");
                } else {
                    error = new ErrorInfo(respParam.getString("return_msg"));
                }
                return Pair.create(error, null);
            }

            // params_router is a string holding JSON, so it is parsed again. All seven keys must
            // be present, or getString throws and the catch returns the WeChat service error.
            JSONObject wechatParams = new JSONObject(respParam.getString("params_router"));
            PayReq req = new PayReq();
            req.appId = wechatParams.getString("appid");
            req.partnerId = wechatParams.getString("partnerid");
            req.prepayId = wechatParams.getString("prepayid");
            req.nonceStr = wechatParams.getString("noncestr");
            req.timeStamp = wechatParams.getString("timestamp");
            req.packageValue = wechatParams.getString("package");
            req.sign = wechatParams.getString("sign");

            // extData is left unset here, unlike the mock path, which fills it with a constant.
            return Pair.create(null, req);
        } catch (Throwable e) {
            XPayLog.e("Error json from server", e);
            error = new ErrorInfo("微信服务异常，请稍后再试");
        }
        return Pair.create(error, null);
    }

    /**
     * 从线上获取Mock微信支付参数的真实数据.
     *
     * @param callback 回调
     */
    private void fetchMockWxPayParams(ResultCallback<PayReq> callback) {
        // The mock path bypasses the payment server entirely and reads WeChat parameters from this
        // fixed address with a GET.
        String url = "https://wxpay.wxutil.com/pub_v2/app/app_pay.php";
        XPayLog.d("GET: " + url);
        httpMgr.get(url, new HttpMgr.Callback() {
            @Override
            public void onResult(ErrorInfo error, String data, Map<String, List<String>> headers) {
                if (error != null) {
                    XPayLog.d("GET has error：" + error.errorMsg, error.error);
                    callback.onResult(error, null);
                    return;
                }
                // An empty body is rejected before JSON parsing, so the parser never sees it.
                if (TextUtils.isEmpty(data)) {
                    XPayLog.d("wxpay response empty");
                    callback.onResult(new ErrorInfo("wxpay response empty"), null);
                    return;
                }
                XPayLog.d("Get mock pay params:" + data);
                try {
                    JSONObject json = new JSONObject(data);
                    // Any reply carrying a retcode key is treated as a failure, whatever its
                    // value, and no PayReq fields are read.
                    if (json.has("retcode")) {
                        callback.onResult(new ErrorInfo("wxpay response has retcode"), null);
                        return;
                    }
                    PayReq req = new PayReq();
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");
                    // Only the mock request sets extData, to a constant string.
                    req.extData = "app data";
                    callback.onResult(null, req);
                } catch (Throwable e) {
                    XPayLog.e("wxpay return json error", e);
                    // Non-JSON bodies and missing keys both end here and are logged before being
                    // reported.
                    callback.onResult(new ErrorInfo("wxpay return json error"), null);
                }
            }
        });
    }
}
