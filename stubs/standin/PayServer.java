/*
 * Stand-in: the pay server (XPayConfig's base URLs, reached through StandInServer). It keeps the
 * orders it is asked for in memory and serves the /pai/... paths as PayApiClient calls them:
 *   startPaymentRequest      the cashier page, built from the request's payBaseData and payBizData
 *                            (payBizData.cash_charge_total in hundredths is required; pay_type,
 *                            coin_balance_total, coin_exchange_cash, router_list, ads_location,
 *                            svr_content, pay_style, pay_expire, need_xcoin, channel_goods_list
 *                            are taken when given)
 *   payOrderSubmit           each channel's pay params (WeChat PayReq fields, the Alipay order
 *                            string, the wallet's request/response data); coin pay and a paid
 *                            order's resubmit as below
 *   pollingPaymentResultInfo the order's state: unpaid, or closed once pay_expire minutes passed
 *   coinUnLock               SUCCESS, and the coins unlocked are kept per order
 *   adsImage                 a PNG (URL-safe Base64, as PayActivity decodes it)
 * Nothing is ever paid here: polling and coin pay answer unpaid unless a test's own call
 * (markPaid / setOrderStatus) sets the order's state. A cash submit of a paid order answers
 * PAI_REPEAT_REQUEST.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PayServer {

    public static final String UNPAID = "UNPAID";
    public static final String PAID = "PAID";
    public static final String FAILED = "FAILED";
    public static final String CLOSED = "CLOSED";
    public static final String PAYING = "PAYING";

    private static class Order {
        String outTradeId;
        String wkTradeId;
        String appId;
        String merchantId;
        int cashChargeTotal;
        long expireAt;
        JSONObject lastSubmit;
        int unlockedCoins;
    }

    /** Orders by wk_trade_id; states by out_trade_id, so a test may set one before the order exists. */
    private static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static final Map<String, String> states = new ConcurrentHashMap<>();

    /** For tests: the order is paid from now on. */
    public static void markPaid(String outTradeId) {
        setOrderStatus(outTradeId, PAID);
    }

    /** For tests: UNPAID, PAID, FAILED, CLOSED or PAYING. */
    public static void setOrderStatus(String outTradeId, String status) {
        states.put(outTradeId, status);
    }

    /** The last body submitted for the order (payOrderSubmit), or null. */
    public static JSONObject lastSubmit(String outTradeId) {
        Order order = orders.get(wkTradeId(outTradeId));
        return order == null ? null : order.lastSubmit;
    }

    /** The coins coinUnLock has unlocked for the order. */
    public static int unlockedCoins(String outTradeId) {
        Order order = orders.get(wkTradeId(outTradeId));
        return order == null ? 0 : order.unlockedCoins;
    }

    public static StandInServer.Reply handle(String method, String path, String rawQuery, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println("[pay server] " + method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + " " + text);
        try {
            if (path.endsWith("/pai/adsImage")) {
                return adsImage();
            }
            JSONObject req = new JSONObject(text);
            JSONObject resp;
            if (path.endsWith("/pai/startPaymentRequest")) {
                resp = startPaymentRequest(req, path.substring(0, path.indexOf("/pai/")));
            } else if (path.endsWith("/pai/payOrderSubmit")) {
                resp = payOrderSubmit(req);
            } else if (path.endsWith("/pai/pollingPaymentResultInfo")) {
                resp = polling(req);
            } else if (path.endsWith("/pai/coinUnLock")) {
                resp = coinUnlock(req);
            } else {
                return text(404, "no such path: " + path);
            }
            System.out.println("[pay server] -> " + resp);
            return new StandInServer.Reply(200, "application/json;charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return text(400, "bad request: " + e.getMessage());
        }
    }

    private static JSONObject startPaymentRequest(JSONObject req, String basePath) throws JSONException {
        JSONObject base = req.optJSONObject("payBaseData");
        JSONObject biz = req.optJSONObject("payBizData");
        JSONObject page = new JSONObject();
        JSONObject bizResp = new JSONObject();
        page.put("payBizResponseData", bizResp);
        if (base == null || biz == null || base.optString("appid").isEmpty()
                || biz.optString("out_trade_id").isEmpty() || biz.optInt("cash_charge_total") <= 0) {
            bizResp.put("result_code", "PARAM_ERROR");
            return page;
        }
        String outTradeId = biz.getString("out_trade_id");
        String wkTradeId = wkTradeId(outTradeId);
        Order order = orders.get(wkTradeId);
        if (order == null) {
            order = new Order();
            order.outTradeId = outTradeId;
            order.wkTradeId = wkTradeId;
            orders.put(wkTradeId, order);
        }
        order.appId = base.getString("appid");
        order.merchantId = base.optString("merchantid");
        order.cashChargeTotal = biz.getInt("cash_charge_total");
        int payExpire = biz.optInt("pay_expire", 30);
        order.expireAt = System.currentTimeMillis() + payExpire * 60_000L;

        String payType = biz.optString("pay_type", "cash");
        String ratio = biz.optString("coin_exchange_cash", "10:1");
        int coins = Integer.parseInt(ratio.split(":")[0]);
        int cash = Integer.parseInt(ratio.split(":")[1]);
        int balance = biz.optInt("coin_balance_total", 0);
        // Coins worth the whole amount, and the part the balance covers with the cash left over.
        int coinCostTotal = (int) Math.ceil(order.cashChargeTotal * (double) coins / (100d * cash));
        int coinCostPart = Math.min(balance, coinCostTotal);
        int cashChargePart = (int) (order.cashChargeTotal - (100d * coinCostPart * cash) / coins);

        bizResp.put("result_code", "SUCCESS");
        bizResp.put("id", biz.optString("transaction_id"));
        bizResp.put("wk_trade_id", wkTradeId);
        bizResp.put("out_trade_id", outTradeId);
        bizResp.put("pay_currency", "CNY");
        bizResp.put("pay_expire", payExpire);
        bizResp.put("pay_type", payType);
        bizResp.put("cash_charge_total", order.cashChargeTotal);
        bizResp.put("coin_exchange_cash", ratio);
        bizResp.put("coin_balance_total", String.valueOf(balance));
        bizResp.put("coin_cost_total", String.valueOf(coinCostTotal));
        bizResp.put("mixed_cost_list", new JSONObject()
                .put("coin_cost_part", String.valueOf(coinCostPart))
                .put("cash_charge_part", String.valueOf(cashChargePart)));
        bizResp.put("need_xcoin", biz.has("need_xcoin") ? biz.optInt("need_xcoin")
                : (payType.contains("coin") || payType.contains("mixed") ? 1 : 0));
        String adsLocation = biz.optString("ads_location");
        bizResp.put("need_ads", adsLocation.isEmpty() ? 0 : 1);
        if (!adsLocation.isEmpty()) {
            bizResp.put("ads_location", adsLocation);
            bizResp.put("ads_url", "http://pai.pay-server.example" + basePath + "/pai/adsImage");
        }
        String svrContent = biz.optString("svr_content");
        bizResp.put("need_svr", svrContent.isEmpty() ? 0 : 1);
        bizResp.put("svr_content", svrContent);
        bizResp.put("pay_style", biz.optInt("pay_style", 0));
        JSONArray routers = biz.optJSONArray("router_list");
        if (routers == null) {
            routers = new JSONArray().put(new JSONObject().put("wechat_pay", "WechatScanCode")
                    .put("ali_pay", "Alipay").put("lianshang_pay", "lswallet"));
        }
        bizResp.put("router_list", routers);
        JSONArray goods = biz.optJSONArray("channel_goods_list");
        if (goods == null) {
            goods = new JSONArray().put(new JSONObject().put("channel_goods_desc", biz.optString("product_name", "商品")));
        }
        bizResp.put("channel_goods_list", goods);
        bizResp.put("user_account_type", "wk");
        bizResp.put("user_account_id", base.optString("clientuserid"));

        page.put("payBaseResponseData", new JSONObject()
                .put("appid", order.appId)
                .put("merchant_id", order.merchantId)
                .put("request_id", base.optString("requestid"))
                .put("client_user_id", base.optString("clientuserid"))
                .put("service_name", base.optString("service_name"))
                .put("out_user_id", biz.optString("out_user_id", base.optString("clientuserid"))));
        return page;
    }

    private static JSONObject payOrderSubmit(JSONObject req) throws JSONException {
        Order order = orders.get(req.optString("wk_trade_id"));
        if (order == null) {
            return new JSONObject().put("respCode", 0).put("result_code", "ORDER_NOT_EXIST")
                    .put("respMsg", "订单不存在");
        }
        order.lastSubmit = req;
        JSONObject router = req.optJSONObject("pay_router");
        String state = state(order);
        if (router != null && router.has("coin")) {
            JSONObject msg = PAID.equals(state)
                    ? new JSONObject().put("status", "SUCCESS").put("msg", "代币支付成功")
                    : new JSONObject().put("status", "NOTPAY").put("msg", "代币支付未完成");
            return new JSONObject().put("respCode", 1).put("respMsg", msg.toString());
        }
        if (PAID.equals(state)) {
            return new JSONObject().put("respCode", 0).put("result_code", "PAI_REPEAT_REQUEST")
                    .put("respMsg", "订单已支付");
        }
        String cash = req.optString("cash_charge_total");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String prepayId = "prepay" + order.wkTradeId;
        String params;
        if (router != null && router.has("wechat_pay")) {
            TreeMap<String, String> p = new TreeMap<>();
            p.put("appid", order.appId);
            p.put("partnerid", order.merchantId);
            p.put("prepayid", prepayId);
            p.put("noncestr", nonce);
            p.put("timestamp", timestamp);
            p.put("package", "Sign=WXPay");
            // Unlike WeChat Pay's MD5 signature, which appends the merchant's API key ("&key=...")
            // to the sorted pairs before hashing, this sign hashes the sorted pairs alone, with no
            // key.
            p.put("sign", sign(p));
            params = new JSONObject(p).toString();
        } else if (router != null && router.has("ali_pay")) {
            String yuan = String.format("%d.%02d", Integer.parseInt(cash) / 100, Integer.parseInt(cash) % 100);
            TreeMap<String, String> p = new TreeMap<>();
            p.put("app_id", order.appId);
            p.put("biz_content", new JSONObject().put("out_trade_no", order.wkTradeId)
                    .put("total_amount", yuan).put("subject", order.outTradeId).toString());
            p.put("charset", "utf-8");
            p.put("method", "alipay.trade.app.pay");
            p.put("sign_type", "MD5");
            p.put("timestamp", timestamp);
            p.put("version", "1.0");
            p.put("sign", sign(p));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : p.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
            }
            params = sb.toString();
        } else if (router != null && router.has("lianshang_pay")) {
            TreeMap<String, String> r = new TreeMap<>();
            r.put("appId", order.appId);
            r.put("mchId", order.merchantId);
            r.put("nonceStr", nonce);
            r.put("prepayId", prepayId);
            r.put("signType", "MD5");
            r.put("timestamp", timestamp);
            r.put("sign", sign(r));
            JSONObject responseData = new JSONObject().put("appId", order.appId).put("mchId", order.merchantId)
                    .put("prepayId", prepayId).put("tradeType", "APP").put("sign", r.get("sign"))
                    .put("signType", "MD5").put("nonceStr", nonce);
            params = new JSONObject().put("requestData", new JSONObject(r)).put("responseData", responseData).toString();
        } else {
            return new JSONObject().put("respCode", 0).put("result_code", "ROUTER_ERROR")
                    .put("respMsg", "不支持的支付方式");
        }
        return new JSONObject().put("respCode", 1).put("respParam", new JSONObject()
                .put("return_code", "SUCCESS").put("params_router", params));
    }

    private static JSONObject polling(JSONObject req) throws JSONException {
        Order order = orders.get(req.optString("wk_trade_id"));
        if (order == null) {
            return new JSONObject().put("result_code", 4);
        }
        String state = state(order);
        if (PAID.equals(state)) {
            return new JSONObject().put("result_code", 1).put("result_msg",
                    new JSONObject().put("resultCode", "SUCCESS").put("resultMsg", "支付成功"));
        } else if (FAILED.equals(state)) {
            return new JSONObject().put("result_code", 0);
        } else if (CLOSED.equals(state)) {
            return new JSONObject().put("result_code", 2);
        } else if (PAYING.equals(state)) {
            return new JSONObject().put("result_code", 3);
        }
        return new JSONObject().put("result_code", 1).put("result_msg",
                new JSONObject().put("resultCode", "NOTPAY").put("resultMsg", "订单未支付"));
    }

    private static JSONObject coinUnlock(JSONObject req) throws JSONException {
        Order order = orders.get(req.optString("wk_trade_id"));
        if (order == null) {
            return new JSONObject().put("respCode", 1).put("respDesc", new JSONObject()
                    .put("coin_unlock_status", "FAIL").put("resultMsg", "订单不存在"));
        }
        order.unlockedCoins += req.optInt("coin_unlock_sum");
        return new JSONObject().put("respCode", 1).put("respDesc", new JSONObject()
                .put("coin_unlock_status", "SUCCESS").put("resultMsg", ""));
    }

    /** A test's state wins; otherwise an order past its pay_expire is closed, any other unpaid. */
    private static String state(Order order) {
        String state = states.get(order.outTradeId);
        if (state != null) {
            return state;
        }
        return System.currentTimeMillis() >= order.expireAt ? CLOSED : UNPAID;
    }

    private static String wkTradeId(String outTradeId) {
        return "WK" + outTradeId;
    }

    /** MD5 over the sorted "k=v&..." pairs, upper-case hex. */
    private static String sign(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInServer.Reply adsImage() {
        byte[] png = png(64, 16, 0xFF1677FF);
        byte[] body = java.util.Base64.getUrlEncoder().encode(png);
        return new StandInServer.Reply(200, "text/plain", body);
    }

    /** A w x h PNG of one colour (0xAARRGGBB, alpha dropped). */
    private static byte[] png(int w, int h, int argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(argb >> 16 & 0xFF);
                    raw.write(argb >> 8 & 0xFF);
                    raw.write(argb & 0xFF);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInServer.Reply text(int code, String message) {
        return new StandInServer.Reply(code, "text/plain;charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
