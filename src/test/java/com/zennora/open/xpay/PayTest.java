/*
 * Runs each pay flow end to end from WKXPay.pay: the cashier page, WeChat, Alipay, the wallet,
 * coins, a repeated pay and the analytics funnel. Each test opens a cashier through PayTestBase
 * and drives its buttons. When needed it has PayServer report the order paid, then opens the
 * started result page and checks its text and the result the callback received. Alipay and wallet
 * outcomes are set through PayTask and PayTool before a click and reset after every test. WeChat
 * replies are sent to the app's entry activity the way its SDK delivers them.
 */
package com.zennora.open.xpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sdpopen.wallet.pay.wallet.utils.PayTool;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zennora.data.open.WKData;

import net.lanreto.layaboxh5.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.CollectionServer;
import standin.PayServer;

/** The pay flows, each tested from WKXPay.pay. */
public class PayTest extends PayTestBase {

    @After
    public void payersBackToRefusing() {
        // Reset after each test so an outcome one flow sets does not carry into the next.
        PayTask.setResultStatus("6001");
        PayTool.setRetcode(-3, "用户取消");
    }

    /** Pays on the result page once the server knows the order is paid, and closes it. */
    private void paidOnResultPage(String outTradeId, String channelLabel) throws Exception {
        // Takes the started result intent before marking the order paid, then launches it, so the
        // page's first query already finds it paid.
        Intent toResult = nextStarted();
        PayServer.markPaid(outTradeId);
        Activity result = launch(toResult);
        assertEquals("支付成功", awaitResult(result));
        // The label names the channel that paid.
        assertEquals(channelLabel, text(result, R.id.use_pay_tv));
        assertEquals(View.VISIBLE, result.findViewById(R.id.wkxpay__success_iv).getVisibility());
        click(result, R.id.wkxpay__confirm_btn);
        assertTrue(result.isFinishing());
        assertEquals("1 支付成功", results.get(results.size() - 1));
    }

    @Test
    public void payOpensTheCashierOrAnswersTheError() throws Exception {
        // A cash total of 0 opens no cashier; the callback answers with the error instead, and not
        // at once, hence the wait.
        new WKXPay().pay(game, payParam("p-bad", 0, ""), callback);
        waitFor(() -> !results.isEmpty());
        assertEquals("-1 PARAM_ERROR", results.get(0));

        new WKXPay().pay(game, payParam("p-open", 1234, ""), callback);
        Intent cashier = nextStarted();
        assertEquals(PayActivity.class.getName(), cashier.getComponent().getClassName());
        // The cashier receives the server's page as the payPageResp extra, carrying the order's
        // 1234 cash total.
        JSONObject page = new JSONObject(cashier.getStringExtra("payPageResp")).getJSONObject("payBizResponseData");
        assertEquals("SUCCESS", page.getString("result_code"));
        assertEquals(1234, page.getInt("cash_charge_total"));
    }

    @Test
    public void cashierShowsTheServersPage() throws Exception {
        PayActivity cashier = openCashier("p-page", 1234, ",\"pay_type\":\"mixed\",\"coin_balance_total\":50"
                + ",\"coin_exchange_cash\":\"10:1\",\"svr_content\":\"客服 400-000||9:00-18:00\",\"ads_location\":\"top\""
                + ",\"pay_style\":2,\"pay_expire\":2,\"router_list\":[{\"ali_pay\":\"Alipay\",\"lianshang_pay\":\"lswallet\"}]");
        // The product_name from payParam is the description, and 1234 shows as ¥12.34.
        assertEquals("60 gems", text(cashier, R.id.wkxpay__desc_tv));
        assertEquals("¥12.34", text(cashier, R.id.wkxpay__price_tv));
        List<RelativeLayout> rows = channels(cashier);
        // Only the two routes in router_list become rows, Alipay first and checked.
        assertEquals(2, rows.size());
        assertEquals("支付宝", ((TextView) rows.get(0).getChildAt(0)).getText().toString());
        assertEquals("连尚钱包", ((TextView) rows.get(1).getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) rows.get(0).getChildAt(1)).isChecked());
        // The "||" in svr_content becomes a line break.
        assertEquals("客服 400-000\n9:00-18:00", text(cashier, R.id.wkxpay__pay_feedback_tv));
        // The rate text shows the 50 coin balance and the "10:1" exchange.
        assertEquals("可用50个\n(10X币=1人民币)", text(cashier, R.id.wkxpay__pay_x_coin_rate_tv));
        // With these page fields the layout's top margin is a third of the screen height.
        int screenH = cashier.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenH / 3, ((FrameLayout.LayoutParams) cashier.findViewById(R.id.wkxpay__pay_root_layout)
                .getLayoutParams()).topMargin);
        // After one second of looper time the countdown reads one minute and fifty-odd seconds.
        shadowOf(cashier.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(cashier, R.id.wkxpay__time_left_tv).startsWith("支付剩余时间：1分5"));
        View topAd = cashier.findViewById(R.id.wkxpay__pay_ad_iv);
        // The top ad becomes visible only after some looper work, so this waits.
        waitFor(() -> topAd.getVisibility() == View.VISIBLE);

        click(cashier, R.id.wkxpay__pay_x_coin_help_tv);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back cancels with status 0; after the finished cashier is destroyed, the server reports
        // the order's 50 coins unlocked.
        click(cashier, R.id.wkxpay__back_btn);
        assertTrue(cashier.isFinishing());
        assertEquals("0 取消支付", results.get(results.size() - 1));
        destroy(cashier);
        waitFor(() -> PayServer.unlockedCoins("p-page") == 50);
    }

    @Test
    public void weChatPaysAndAnswersTheEntryActivity() throws Exception {
        PayActivity cashier = openCashier("p-wechat", 990, "");
        click(cashier, R.id.wkxpay__start_pay_btn);
        // Without WeChat installed, the first click shows this toast.
        assertEquals("设备没有安装微信，请选择其他支付方式", ShadowToast.getTextOfLatestToast());

        installWeChat();
        click(cashier, R.id.wkxpay__start_pay_btn);
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The server's prepay id is "prepayWK" followed by the order id.
        assertEquals("prepayWKp-wechat", toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
        weChatAnswers(0, "prepayWKp-wechat");
        paidOnResultPage("p-wechat", "微信支付：");
        // The cashier has finished once the pay went through.
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void weChatAnswerBeforeThePayIsKnownOrAfterTheOrderIsLost() throws Exception {
        PayActivity cashier = openCashier("p-wechat-late", 990, "");
        installWeChat();
        click(cashier, R.id.wkxpay__start_pay_btn);
        nextStarted();
        // A success answer opens the result page, but the server never marks the order paid, so
        // backing out reports no result.
        weChatAnswers(0, "prepayWKp-wechat-late");
        click(launch(nextStarted()), R.id.wkxpay__back_btn);
        assertEquals("-1 未获得支付结果", results.get(results.size() - 1));

        // The process came back without the cashier's order.
        PayResultActivity.staticPayPageModel = null;
        // A failed answer with no order to check it against closes its page at once with status
        // -2.
        weChatAnswers(-1, "prepayWKp-wechat-late");
        assertTrue(launch(nextStarted()).isFinishing());
        assertEquals("-2 微信签名不匹配", results.get(results.size() - 1));
    }

    /** WeChat answers, the way its SDK sends a reply to the app's entry activity. */
    private void weChatAnswers(int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        MMessageActV2.Args reply = new MMessageActV2.Args();
        reply.targetPkgName = app.getPackageName();
        // The reply is addressed to the app's wxapi.WXPayEntryActivity.
        reply.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        reply.bundle = new Bundle();
        resp.toBundle(reply.bundle);
        reply.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The wrapper reports WeChat's package name, so the reply is sent as if from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, reply));
    }

    @Test
    public void alipayPaysThenTheResultPage() throws Exception {
        PayActivity cashier = openCashier("p-alipay", 500, ",\"router_list\":[{\"ali_pay\":\"Alipay\"}]");
        // Set before the click so the Alipay call returns this status.
        PayTask.setResultStatus("9000");
        click(cashier, R.id.wkxpay__start_pay_btn);
        paidOnResultPage("p-alipay", "支付宝支付：");
    }

    @Test
    public void walletPaysThroughWalletPayResultActivity() throws Exception {
        PayActivity cashier = openCashier("p-wallet", 500, "");
        // Row 2 is the wallet row, chosen in place of the first.
        channels(cashier).get(2).performClick();
        PayTool.setRetcode(0, "");
        click(cashier, R.id.wkxpay__start_pay_btn);
        Intent toResult = nextStarted();
        assertEquals("xpay://wallet/WalletPayResultActivity", toResult.getDataString());
        assertEquals("0", toResult.getStringExtra("retcode"));
        assertTrue(launch(toResult).isFinishing());
        paidOnResultPage("p-wallet", "连尚钱包支付：");
    }

    @Test
    public void coinsPayTheWholeOrder() throws Exception {
        PayActivity cashier = openCashier("p-coins", 300, ",\"pay_type\":\"cash,coin\",\"coin_balance_total\":100");
        click(cashier, R.id.wkxpay__start_pay_btn);
        // Before the server has the order paid, a coin pay toasts that it did not complete.
        waitFor(() -> "代币支付未完成".equals(ShadowToast.getTextOfLatestToast()));

        PayServer.markPaid("p-coins");
        click(cashier, R.id.wkxpay__start_pay_btn);
        waitFor(() -> "代币支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // The submit was a coin pay, and after the flow the server reports no coins unlocked when
        // the cashier is destroyed.
        assertEquals("coin", PayServer.lastSubmit("p-coins").getString("pay_type"));
        Activity result = launch(nextStarted());
        assertEquals("支付成功", awaitResult(result));
        click(result, R.id.wkxpay__confirm_btn);
        assertEquals("1 支付成功", results.get(results.size() - 1));
        destroy(cashier);
        assertEquals(0, PayServer.unlockedCoins("p-coins"));
    }

    @Test
    public void resultPageAfterARepeatedPay() throws Exception {
        PayActivity cashier = openCashier("p-repeat", 800, ",\"router_list\":[{\"ali_pay\":\"Alipay\"}]");
        // Marked paid before the first click, so the server treats the submit as a repeat.
        PayServer.markPaid("p-repeat");
        click(cashier, R.id.wkxpay__start_pay_btn);
        // The loading dialog shows first; the server's answer brings the repeat dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付订单重复，请至结果页查询", shadowOf(repeat).getMessage().toString());
        // The positive button leads on to the result page, which then shows the paid order.
        repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        paidOnResultPage("p-repeat", "支付宝支付：");
    }

    @Test
    public void payFunnelReachesTheAnalyticsServer() throws Exception {
        // Debug mode is on for this test only and is switched off again in finally, even on
        // failure.
        WKData.setDebugMode(true);
        try {
            PayActivity cashier = openCashier("p-funnel", 700, ",\"router_list\":[{\"ali_pay\":\"Alipay\"}]");
            click(cashier, R.id.wkxpay__start_pay_btn);
            // Public events (xpay_open, and xpay_success when Alipay returns) travel with encrypted ids.
            waitFor(() -> funIds().contains("$paystart ") && funIds().replaceAll("\\$\\S+ ", "").split(" ").length == 2);
            // Backing out sends the cancel event for the same order.
            click(cashier, R.id.wkxpay__back_btn);
            waitFor(() -> funIds().contains("$paycancel"));
        } finally {
            WKData.setDebugMode(false);
        }
    }

    /**
     * Lists the funId of each event that mentions the order, each followed by a space; the
     * trailing space lets "$paystart " match a whole id and the regex strip whole tokens.
     */
    private static String funIds() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (CollectionServer.Event event : CollectionServer.events()) {
            if (event.json.toString().contains("p-funnel")) {
                ids.append(event.funId).append(' ');
            }
        }
        return ids.toString();
    }
}
