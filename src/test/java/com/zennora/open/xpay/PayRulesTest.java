/*
 * Tests the cashier's pricing and protocol rules, each against the local pay server through the
 * PayTestBase helpers. The coin box and the remaining amount are checked for the cash, "cash,coin"
 * and "mixed" pay types, and the submit test presses pay and reads the body the server recorded.
 * The parser test reaches the private parse methods of PayApiClient by reflection. The polling
 * test opens result pages for five order states and runs the looper past the timeout. The wallet
 * tests feed WalletPayManager answers and orders and read the callback's results list.
 */
package com.zennora.open.xpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.zennora.open.xpay.server.ErrorInfo;
import com.zennora.open.xpay.server.PayApiClient;
import com.zennora.open.xpay.wallet.WalletPayManager;

import net.lanreto.layaboxh5.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import standin.PayServer;

/** The rules the pay flows rest on: coin box, amounts, submit bodies, parsers, polling, wallet codes. */
public class PayRulesTest extends PayTestBase {

    /**
     * True when the channel row's radio, its second child, is checked.
     */
    private static boolean radio(Activity cashier, int row) {
        return ((RadioButton) channels(cashier).get(row).getChildAt(1)).isChecked();
    }

    /**
     * The remaining-amount label and value joined into one string, so one assertion checks both.
     */
    private static String remain(Activity cashier) {
        return text(cashier, R.id.wkxpay__pay_remain_tv) + text(cashier, R.id.wkxpay__pay_remain_value_tv);
    }

    @Test
    public void coinBoxAndRemainingAmountFollowThePayType() throws Exception {
        PayActivity cash = openCashier("r-cash", 1234, ",\"coin_balance_total\":50");
        CheckBox box = cash.findViewById(R.id.wkxpay__pay_x_coin_rb);
        // With the plain cash pay type the coin box is neither enabled nor checked, even with a
        // balance of 50, its layout is hidden and the first channel is chosen.
        assertFalse(box.isEnabled() || box.isChecked());
        assertEquals(View.GONE, cash.findViewById(R.id.wkxpay__pay_x_coin_layout).getVisibility());
        assertTrue(radio(cash, 0));
        assertEquals("现金支付：¥12.34", remain(cash));

        // 300 at 10 coins a yuan is 30 coins, within the balance: coins alone pay it.
        PayActivity cashCoin = openCashier("r-cashcoin", 300, ",\"pay_type\":\"cash,coin\",\"coin_balance_total\":100");
        CheckBox coinBox = cashCoin.findViewById(R.id.wkxpay__pay_x_coin_rb);
        assertTrue(coinBox.isEnabled() && coinBox.isChecked());
        // When coins alone cover the order, no channel radio among rows 0 to 2 is checked.
        assertFalse(radio(cashCoin, 0) || radio(cashCoin, 1) || radio(cashCoin, 2));
        assertEquals("还需支付：¥0.00", remain(cashCoin));
        // Picking a channel gives up the coins: the box clears and the whole 300, shown as ¥3.00,
        // is left to pay.
        channels(cashCoin).get(1).performClick();
        assertFalse(coinBox.isChecked());
        assertTrue(radio(cashCoin, 1));
        assertEquals("还需支付：¥3.00", remain(cashCoin));
        // Clicking the rate text turns the box back on, which clears the chosen channel again.
        click(cashCoin, R.id.wkxpay__pay_x_coin_rate_tv);
        assertTrue(coinBox.isChecked());
        assertFalse(radio(cashCoin, 1));

        // 50 coins are 5.00 of 12.34; the box toggles and the channel stays chosen.
        PayActivity mixed = openCashier("r-mixed", 1234, ",\"pay_type\":\"mixed\",\"coin_balance_total\":50");
        CheckBox mixedBox = mixed.findViewById(R.id.wkxpay__pay_x_coin_rb);
        // In mixed mode the coins and the first channel are chosen together: 1234 minus the 500
        // the coins cover leaves 734, shown as ¥7.34.
        assertTrue(mixedBox.isChecked() && radio(mixed, 0));
        assertEquals("还需支付：¥7.34", remain(mixed));
        click(mixed, R.id.wkxpay__pay_x_coin_rate_tv);
        assertFalse(mixedBox.isChecked());
        assertTrue(radio(mixed, 0));
        assertEquals("还需支付：¥12.34", remain(mixed));
    }

    @Test
    public void cashierOpensOnAPageWithoutCostsOrRouters() throws Exception {
        // One-slot array so the callback lambda can hand back the page body.
        String[] page = new String[1];
        PayApiClient.getInstance().startPaymentRequest(payParam("r-bare", 600, ",\"router_list\":[]"), (error, body) -> page[0] = body);
        waitFor(() -> page[0] != null);
        JSONObject json = new JSONObject(page[0]);
        // The cashier must still open when the page lacks "mixed_cost_list", and an empty
        // router_list gives no channel rows.
        json.getJSONObject("payBizResponseData").remove("mixed_cost_list");
        Activity cashier = launch(new Intent(app, PayActivity.class).putExtra("payPageResp", json.toString()));
        assertEquals("¥6.00", text(cashier, R.id.wkxpay__price_tv));
        assertEquals(0, channels(cashier).size());
    }

    /**
     * Opens a cashier whose only route is Alipay, presses pay and returns the submit body the
     * server recorded for the order; the wait fails after 10 s if nothing was submitted.
     */
    private JSONObject submitted(String outTradeId, int cash, String bizExtra) throws Exception {
        PayActivity cashier = openCashier(outTradeId, cash, ",\"router_list\":[{\"ali_pay\":\"Alipay\"}]" + bizExtra);
        click(cashier, R.id.wkxpay__start_pay_btn);
        waitFor(() -> PayServer.lastSubmit(outTradeId) != null);
        return PayServer.lastSubmit(outTradeId);
    }

    @Test
    public void submitBodyCarriesTheSplitOfCoinsAndCash() throws Exception {
        // Amounts travel as strings; a cash order puts all 1234 on cash and leaves out
        // mixed_cost_list.
        JSONObject cash = submitted("s-cash", 1234, "");
        assertEquals("cash", cash.getString("pay_type"));
        assertEquals("0", cash.getString("coin_cost_total"));
        assertEquals("1234", cash.getString("cash_charge_total"));
        assertEquals("Alipay", cash.getJSONObject("pay_router").getString("ali_pay"));
        assertFalse(cash.has("mixed_cost_list"));

        JSONObject coin = submitted("s-coin", 300, ",\"pay_type\":\"cash,coin\",\"coin_balance_total\":100");
        // The 300 order paid by coins: 30 coins, 0 cash, and the router names the coin route
        // instead of Alipay.
        assertEquals("coin", coin.getString("pay_type"));
        assertEquals("30", coin.getString("coin_cost_total"));
        assertEquals("0", coin.getString("cash_charge_total"));
        assertEquals("coin", coin.getJSONObject("pay_router").getString("coin"));

        JSONObject mixed = submitted("s-mixed", 1234, ",\"pay_type\":\"mixed\",\"coin_balance_total\":50");
        // Mixed: 50 coins and 1234 - 500 = 734 cash, the split repeated in mixed_cost_list, with
        // Alipay as the route.
        assertEquals("mixed", mixed.getString("pay_type"));
        assertEquals("50", mixed.getString("coin_cost_total"));
        assertEquals("734", mixed.getString("cash_charge_total"));
        assertEquals("734", mixed.getJSONObject("mixed_cost_list").getString("cash_charge_part"));
        assertEquals("50", mixed.getJSONObject("mixed_cost_list").getString("coin_cost_part"));
        assertEquals("Alipay", mixed.getJSONObject("pay_router").getString("ali_pay"));
    }

    @Test
    public void submitParsersTellTheirErrors() throws Exception {
        // Each row is a server body, the expected errorMsg and the expected errorCode. Only the
        // repeat-request code keeps its code and gets a fixed message, and an empty respMsg or
        // return_msg falls back to a generic one.
        String[][] cases = {
                {"{\"respCode\":0,\"result_code\":\"PAI_REPEAT_REQUEST\",\"respMsg\":\"订单已支付\"}",
                        "支付订单重复，请至结果页查询", "PAI_REPEAT_REQUEST"},
                {"{\"respCode\":0,\"result_code\":\"ORDER_NOT_EXIST\",\"respMsg\":\"订单不存在\"}", "订单不存在", null},
                {"{\"respCode\":0,\"result_code\":\"ERR\",\"respMsg\":\"\"}", "支付服务异常", null},
                {"{\"respCode\":1,\"respParam\":{\"return_code\":\"FAIL\",\"return_msg\":\"签名错误\"}}", "签名错误", null},
                {"{\"respCode\":1,\"respParam\":{\"return_code\":\"FAIL\",\"return_msg\":\"\"}}", "服务返回未知错误", null},
        };
        // Each parser's name with the message it gives for a body that is not JSON.
        String[][] parsers = {{"parseAliResponse", "支付宝服务异常，请稍后再试"},
                {"parseWalletResponse", "连尚支付服务异常，请稍后再试"}, {"parseWechatResponse", "微信服务异常，请稍后再试"}};
        for (String[] parser : parsers) {
            // The parsers are private, so they are reached by reflection and called on the
            // singleton.
            Method parse = PayApiClient.class.getDeclaredMethod(parser[0], String.class);
            parse.setAccessible(true);
            for (String[] c : cases) {
                Pair<?, ?> result = (Pair<?, ?>) parse.invoke(PayApiClient.getInstance(), c[0]);
                // A failing body yields no second part of the pair.
                assertNull(result.second);
                // The parser's name is the assertion message, so a failure says which parser
                // differed.
                assertEquals(parser[0], c[1], ((ErrorInfo) result.first).errorMsg);
                assertEquals(parser[0], c[2], ((ErrorInfo) result.first).errorCode);
            }
            Pair<?, ?> broken = (Pair<?, ?>) parse.invoke(PayApiClient.getInstance(), "<html>502</html>");
            assertEquals(parser[1], ((ErrorInfo) broken.first).errorMsg);
        }
    }

    @Test
    public void resultPagePollsEachStateThenTimesOut() throws Exception {
        // One order per state; each page polls the server for its own order.
        String[] states = {PayServer.PAID, PayServer.FAILED, PayServer.CLOSED, PayServer.PAYING, PayServer.UNPAID};
        Activity[] pages = new Activity[states.length];
        XPay.getInstance().setPayCallback(callback);
        for (int i = 0; i < states.length; i++) {
            String outTradeId = "poll-" + states[i];
            String[] page = new String[1];
            // The payment request creates the order on the server before its state is set, and the
            // returned body becomes the result page's payPageResp.
            PayApiClient.getInstance().startPaymentRequest(payParam(outTradeId, 100, ""), (error, body) -> page[0] = body);
            waitFor(() -> page[0] != null);
            PayServer.setOrderStatus(outTradeId, states[i]);
            // All five pages are launched before any wait, so their polling runs side by side in
            // the loops below.
            pages[i] = launch(new Intent(app, PayResultActivity.class).putExtra(PayResultActivity.XPAY_FLAG, true)
                    .putExtra("payPageResp", page[0]).putExtra("usePay", 2));
        }
        assertEquals("支付成功", awaitResult(pages[0]));
        assertEquals("支付失败", awaitResult(pages[1]));
        assertEquals("支付已关闭", awaitResult(pages[2]));
        assertEquals(View.VISIBLE, pages[2].findViewById(R.id.wkxpay__failure_iv).getVisibility());
        // A paying order shows its waiting text while polling goes on.
        waitFor(() -> "支付中".equals(text(pages[3], R.id.wkxpay__wait_tv)));
        // An unpaid order keeps the confirm button hidden while it has no answer.
        assertEquals(View.GONE, pages[4].findViewById(R.id.wkxpay__confirm_btn).getVisibility());

        // Unanswered orders poll once a second until 10 s have passed on the wall clock.
        for (long end = System.currentTimeMillis() + 11000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // After the limit a paying order ends on its waiting text with the in-progress icon; an
        // unpaid one ends on the timeout text and a query-failed toast.
        assertEquals("支付中", awaitResult(pages[3]));
        assertEquals(View.VISIBLE, pages[3].findViewById(R.id.wkxpay__doing_iv).getVisibility());
        assertEquals("获取订单信息超时，请稍后再试", awaitResult(pages[4]));
        assertEquals("订单查询失败", ShadowToast.getTextOfLatestToast());

        // Confirm closes each page, which reports to the callback in this order.
        for (Activity page : pages) {
            click(page, R.id.wkxpay__confirm_btn);
        }
        // Only the paid order reports 1; the paying and unpaid orders report -1 messages different
        // from the texts their pages showed.
        assertEquals("[1 支付成功, -1 支付失败, -1 支付已关闭, -1 未获得支付结果, -1 订单超时]", results.toString());
    }

    @Test
    public void walletRetcodesMapToTheCashiersCodes() throws Exception {
        // The callback is handed to the wallet manager before any answer arrives; each check reads
        // only the last result, so whatever this call reports is not asserted.
        WalletPayManager.getInstance().startWifiPay("{}", game, callback);
        // Retcode to expected "status msg". "-3" reports status 0 with an empty message, and -2,
        // -4 and -5 append the code. The other negatives down to -9 have fixed messages, and -10
        // reports the retcode and retmsg.
        Object[][] cases = {{"0", "1 订单支付成功"}, {"-1", "1 支付中"}, {"-2", "-1 支付失败 -2"}, {"-3", "0 "},
                {"-4", "-1 支付不支持 -4"}, {"-5", "-2 支付结果未知 -5"}, {"-6", "-1 登陆失败"}, {"-7", "-1 查询用户信息失败"},
                {"-8", "-1 查询收银台接口失败"}, {"-9", "-1 查询零钱或者绑卡信息失败"},
                {-10, "-1 订单支付错误:  retcode= -10 msg:签名错误"}};
        for (Object[] c : cases) {
            Intent answer = new Intent(Intent.ACTION_VIEW, Uri.parse("xpay://wallet/WalletPayResultActivity"))
                    .putExtra("what", "pay").putExtra("retmsg", "签名错误").putExtra("data", "prepay1");
            // Each answer is an implicit intent that launch resolves through the manifest; the
            // retcode goes as a String or, for -10, as an int, so both extra types are covered.
            if (c[0] instanceof String) {
                answer.putExtra("retcode", (String) c[0]);
            } else {
                answer.putExtra("retcode", (Integer) c[0]);
            }
            // The answer activity finishes at once after reporting.
            assertTrue(launch(answer).isFinishing());
            assertEquals(c[1], results.get(results.size() - 1));
        }
    }

    @Test
    public void walletAnswersOrdersItCannotStart() throws Exception {
        // The order JSON is built in parts so the same request can be sent with and without its
        // "timestamp".
        String request = "{\"requestData\":{\"appId\":\"G0005\",\"mchId\":\"656848\",\"nonceStr\":\"n\",\"prepayId\":\"prepay1\","
                + "\"signType\":\"MD5\",\"sign\":\"s\"";
        String response = "},\"responseData\":{\"appId\":\"G0005\",\"mchId\":\"656848\",\"prepayId\":\"prepay1\"}}";
        WalletPayManager.getInstance().startWifiPay(request + ",\"timestamp\":\"1\"" + response, game, callback);
        // A complete order starts the wallet with the prepay id as its "data" extra.
        assertEquals("prepay1", nextStarted().getStringExtra("data"));
        // An order that does not parse does not pay the one before it.
        WalletPayManager.getInstance().startWifiPay("<html>502</html>", game, callback);
        // Nothing is started for the broken order, and the callback hears a parameter error.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("-1 订单参数错误", results.get(results.size() - 1));
        // The wallet cannot take an order without its timestamp.
        WalletPayManager.getInstance().startWifiPay(request + response, game, callback);
        assertEquals("-1 钱包支付启动失败", results.get(results.size() - 1));
    }
}
