/*
 * Shows a checkout screen built from the order JSON passed in the launching intent. It lets the
 * user pick a payment channel and optionally spend X币, then submits the order to the server and
 * hands off to the chosen channel. onCreate parses the "payPageResp" extra into payModel, builds
 * the channel rows and wires every click handler. Selection state lives in payChannel, the two
 * parallel view lists and xcoinCheckBox; getPayType, getCoinAmount and getPayAmount turn that
 * state into request parameters when the pay button is pressed. Outcomes are logged through
 * PayRecorder and routed to a WXPayEntryActivity in the host package, lifecycle events go to XPay,
 * and onDestroy calls unlockCoins for coin and mixed orders.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zennora.data.open.WKDataExt;
import com.zennora.open.xpay.alipay.AlipayManager;
import com.zennora.open.xpay.record.PayRecorder;
import com.zennora.open.xpay.wechat.WxPayLauncher;
import com.zennora.open.xpay.model.PayBaseInfo;
import com.zennora.open.xpay.model.PayResponse;
import com.zennora.open.xpay.server.ErrorInfo;
import com.zennora.open.xpay.server.PayApiClient;
import com.zennora.open.xpay.ui.LoadingUtil;
import com.zennora.open.xpay.wallet.WalletPayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the list of payment channels and the X币 option, tracks which are selected, and keeps
 * the derived amount label up to date as the user clicks.
 */
public class PayActivity extends Activity {
    /**
     * Code of the selected third-party channel, compared against the Constant codes by the pay
     * button. addPayChannels overwrites the default with the first listed code, and the
     * "cash,coin" coin-only selection sets it to 0.
     */
    private int payChannel = Constant.USE_WXPAY;
    /**
     * Index-aligned with channelLayouts and with payModel.payTypeCodes; selectChannel and
     * getPayType rely on index i meaning the same channel in all three lists.
     */
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
    /**
     * Row views that receive the clicks; selectChannel finds the clicked row by identity in this
     * list.
     */
    private List<RelativeLayout> channelLayouts = new ArrayList<RelativeLayout>();
    /**
     * Parsed order; it is set to null once a payment is handed to the result page, and onDestroy
     * then skips the coin unlock.
     */
    private PayResponse payModel;
    /**
     * Read from the "needTip" extra; when true, closing the screen first asks for confirmation.
     */
    private boolean needTip = false;
    private CheckBox xcoinCheckBox;
    /**
     * Kept so onDestroy can cancel it; otherwise onFinish could still fire and call finish after
     * the screen is gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name at run time through ResourceUtil instead of
        // generated R fields.
        setContentView(ResourceUtil.getResIdentifier(this, "layout", "wkxpay__pay_activity"));
        XPay.getInstance().notifyPayResult(XPay.PAY_LIFE_CYCLE,"onCreate");
        // Semi-transparent dark window background, so the checkout panel appears over a dimmed
        // backdrop.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Defaults to false, so a caller that omits the extra gets a cancel without a confirmation
        // prompt.
        this.needTip = getIntent().getBooleanExtra("needTip", false);
        String pageResp = getIntent().getStringExtra("payPageResp");
        // Every later step dereferences payModel, so a missing payload reports PAY_INVALID and
        // leaves before anything is built.
        if (pageResp == null) {
            showToast("支付参数不能为空");
            XPay.getInstance().notifyPayResult(XPay.PAY_INVALID,"支付参数不能为空");
            finish();
            return;
        }
        payModel = new PayResponse(pageResp);
        // Adjusts the root panel's margins and alpha before the first layout pass, so the chosen
        // style is what first appears on screen.
        applyPayLayout(payModel.getPayStyle());
        PayRecorder.getInstance().recordOpen(payModel.getOutTradeId());
        // payExpire is taken as minutes; startCountdown converts it to milliseconds.
        startCountdown(payModel.payExpire);
        // Must run before onChannelClick and refreshRemainText below: it fills channelLayouts and
        // radioButtons and sets the default payChannel that they read.
        addPayChannels();
        // 广告位1
        loadAdImage(findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_ad_iv")), "top");
        //商品描述显示
        TextView descTv = findViewById(ResourceUtil.getResIdentifier(this, "id","wkxpay__desc_tv"));
        descTv.setText(payModel.productName);
        //商品价格显示
        ((TextView) findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__price_tv"))).setText(payModel.formattedAmount);
        // This is the server-side pay type string, not the user's selection; getPayType derives
        // the latter from the widgets.
        final String payType = payModel.getPayType();
        xcoinCheckBox = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_x_coin_rb"));
        final TextView coinRate = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_x_coin_rate_tv"));
        // X币选项是否显示
        final View xCoinLayout = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_x_coin_layout"));
        // Only the visibility depends on isNeedXcoin; whether the checkbox can be used is decided
        // separately from payType below.
        xCoinLayout.setVisibility(payModel.isNeedXcoin()?View.VISIBLE:View.GONE);

        // 广告位2
        loadAdImage(findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_ad_xcoin_iv")), "xcoin");
        // 广告位3
        loadAdImage(findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_ad_bottom_iv")), "bottom");
        // 反馈信息
        TextView servicePhoneTv = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_feedback_tv"));
        // The service text is shown only when it is both enabled and non-empty; each "||" becomes
        // a line break, so "a||b" shows as two lines.
        if(payModel.isNeedSvr()) {
            if (TextUtils.isEmpty(payModel.getSvrContent())) {
                servicePhoneTv.setVisibility(View.INVISIBLE);
            } else {
                servicePhoneTv.setText(payModel.getSvrContent().trim().replace("||", "\n"));
            }
        } else {
            servicePhoneTv.setVisibility(View.INVISIBLE);
        }

        // For any payType containing "coin" or "mixed", the coin option starts selected by routing
        // a synthetic click through onChannelClick. For "mixed" this toggles the checkbox. For
        // "cash,coin" it checks the box and clears every channel radio.
        if(!payType.contains("coin") && !payType.contains("mixed")) {
            coinRate.setEnabled(false);
            xcoinCheckBox.setEnabled(false);
        } else {
            coinRate.setEnabled(true);
            xcoinCheckBox.setEnabled(true);
            onChannelClick(xcoinCheckBox);
        }
        // The balance line is followed by an exchange note when coinExchangeCash has the form
        // "coins:cash"; "10:1" gives "(10X币=1人民币)".
        String coinCount = "可用" + payModel.getCoinBalanceTotal() + "个";
        String cashText = "";
        if(payModel.getCoinExchangeCash() != null && payModel.getCoinExchangeCash().contains(":")){
               cashText = "(" + payModel.getCoinExchangeCash().split(":")[0] + "X币=" +
                    payModel.getCoinExchangeCash().split(":")[1] + "人民币)";
        }
        // If no exchange note applies, the text still ends with a newline, so the styled span
        // below covers only that newline.
        SpannableString coinText = new SpannableString(coinCount + "\n" + cashText );
        // Both spans start at coinCount.length(), so only the second line, the newline plus the
        // exchange note, is shown grey at 12dp.
        coinText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), coinCount.length(), coinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        coinText.setSpan(new AbsoluteSizeSpan(dipToPx(12)), coinCount.length(), coinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        coinRate.setText(coinText);
        // Tapping the rate text acts exactly like tapping the checkbox.
        coinRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChannelClick(xcoinCheckBox);
            }
        });

        // Sets the initial amount label from the selection made above; every later change to the
        // selection calls it again through onChannelClick.
        refreshRemainText();
        //X币帮助说明
        View xCoinHelp = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_x_coin_help_tv"));
        // Opens a dialog with static HTML help about X币 and a close image below it.
        xCoinHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(PayActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                LinearLayout lLayout = new LinearLayout(PayActivity.this);
                lLayout.setOrientation(LinearLayout.VERTICAL);
                WebView webView = new WebView(PayActivity.this);
                WebSettings webSettings = webView.getSettings();
                // The help page is a fixed string, so JavaScript and file access are switched off
                // in the WebView.
                webSettings.setJavaScriptEnabled(false);
                webSettings.setAllowFileAccess(false);
                String data = "<html><head> " +
                        "<meta charset=\"utf-8\"> " +
                        "<style type=\"text/css\"> " +
                        "div{line-height: 25px; margin-left: 25px;}" +
                        ".itemtitle{color:#46ADF8;}" +
                        "</style> " +
                        "</head>" +
                        "<body>" +
                        "<div class=\"itemtitle\">X币：</div>" +
                        "<div>支付中代替现金使用的一种</div>" +
                        "<div>支付方式；</div>" +
                        "<hr>" +
                        "<div class=\"itemtitle\">使用条件：</div>" +
                        "<div>1.订单金额大于0元；</div>" +
                        "<div>2.X币数量大于1个；</div>" +
                        "<div>3.X币支付，可用于订单全部</div>" +
                        "<div>支付金额，或者与现金一起，</div>" +
                        "<div>做混合支付；</div>" +
                        "<hr>" +
                        "<div class=\"itemtitle\">使用数量：</div>" +
                        "<div>1.使用数量不做限制；</div>" +
                        "<div>2.X币使用次数不限；</div>" +
                        "</body></html>";
                // The charset is given in the MIME type, so the Chinese text decodes as UTF-8.
                webView.loadData(data, "text/html; charset=UTF-8", null);
                lLayout.addView(webView);
                ImageView imageView = new ImageView(PayActivity.this);
                imageView.setImageDrawable(PayActivity.this.getResources().getDrawable(ResourceUtil.getResIdentifier(PayActivity.this, "drawable", "wkxpay__close")));
                imageView.setPadding(0,dipToPx(20),0,0);
                lLayout.addView(imageView);
                aBuilder.setView(lLayout);
                // show() returns the dialog instance that the close image dismisses.
                final Dialog dialog = aBuilder.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The dialog frame that wraps the custom layout exists only after show(), so this
                // must stay after that call; it clears the frame's background.
                View outerParent = (View) lLayout.getParent().getParent();
                outerParent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        });
        // 返回
        View backBtn = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__back_btn"));
        // The on-screen back button uses the same cancel path as the hardware back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closePay();
            }
        });

        //立即支付按钮
        View payBtn = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__start_pay_btn"));
        // Each branch records a start through PayRecorder, shows a loading dialog and submits
        // through PayApiClient. Every callback first checks isFinishing so it does not touch a
        // closing screen. Amounts are passed as fen strings from getPayAmount.
        payBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (payChannel == Constant.USE_WXPAY) {
                    // The WeChat client is checked before any server call, so a device without it
                    // logs the failure and never creates a server order.
                    if (!WxPayLauncher.getInstance().isWeChatInstalled(PayActivity.this)) {
                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), "未安装微信客户端");
                        showToast("设备没有安装微信，请选择其他支付方式");
                        return;
                    }
                    // Amount, pay type and coin amount are re-read from the current selection at
                    // click time rather than cached.
                    PayRecorder.getInstance().recordStart(payModel.getOutTradeId(),
                            Double.parseDouble(getPayAmount()), payModel.productName, 1, WKDataExt.PaySource.Tenpay);
                    final ProgressDialog loadingDialog = LoadingUtil.showLoading(PayActivity.this);
                    PayApiClient.getInstance().submitWechatPay(getPayType(), getCoinAmount(), getPayAmount(),
                            payModel.rawJson, new PayApiClient.ResultCallback<PayReq>() {
                                @Override
                                public void onResult(ErrorInfo errorInfo, PayReq data) {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        if (errorInfo != null) {
                                            PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), errorInfo.errorMsg);
                                            // The server answers a duplicate submission with
                                            // "PAI_REPEAT_REQUEST". Instead of a toast, the user
                                            // can then confirm and go straight to the success page
                                            // through showConfirmDialog.
                                            if("PAI_REPEAT_REQUEST".equals(errorInfo.errorCode)){
                                                showConfirmDialog(errorInfo.errorMsg, payChannel);
                                            } else {
                                                showToast(errorInfo.errorMsg);
                                            }
                                            return;
                                        }
                                        // 保证回调回来能触发回调方法
                                        PayResultActivity.staticPayPageModel = payModel;
                                        PayResultActivity.payActivity = PayActivity.this;
                                        // No result callback is passed here; the only links back
                                        // to this screen are the two static fields set just above.
                                        WxPayLauncher.getInstance().startPay(data, PayActivity.this);
                                    }
                                }
                            });
                } else if (payChannel == Constant.USE_ALIPAY) {
                    // Same flow as WeChat, but the server returns a payment URL that AlipayManager
                    // opens, and the result comes back through the callback below.
                    PayRecorder.getInstance().recordStart(payModel.getOutTradeId(), Double.parseDouble(getPayAmount()),
                            payModel.productName, 1, WKDataExt.PaySource.Alipay);
                    final ProgressDialog loadingDialog = LoadingUtil.showLoading(PayActivity.this);
                    PayApiClient.getInstance().submitAliPay(getPayType(), getCoinAmount(), getPayAmount(),
                            payModel.rawJson,
                            new PayApiClient.ResultCallback<String>() {
                                @Override
                                public void onResult(ErrorInfo errorInfo, String payUrl) {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        if (errorInfo != null) {
                                            PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), errorInfo.errorMsg);
                                            if("PAI_REPEAT_REQUEST".equals(errorInfo.errorCode)){
                                                showConfirmDialog(errorInfo.errorMsg, payChannel);
                                            } else {
                                                showToast(errorInfo.errorMsg);
                                            }
                                            return;
                                        }
                                        // 开启支付
                                        AlipayManager.getInstance().startAlipay(payUrl, PayActivity.this, new XPay.Callback(){
                                            @Override
                                            public void onPayResult(int resultCode, String resultMsg ){
                                                if(!isFinishing()){
                                                    if (resultCode == 0){
                                                        PayRecorder.getInstance().recordSuccess(payModel.getOutTradeId());
                                                        return;
                                                    }
                                                    if (resultCode == -1){
                                                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), resultMsg);
                                                        showToast(resultMsg);
                                                        return;
                                                    }

                                                    if (resultCode == -2){
                                                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), resultMsg);
                                                        launchWxPayEntry(false, resultMsg, 2);
                                                        return;
                                                    }

                                                    if (resultCode == 1){
                                                        // 跳转到下一个界面
                                                        PayRecorder.getInstance().recordPaid(payModel.getOutTradeId());
                                                        launchWxPayEntry(true, "OK", 2);
                                                        // Must come after launchWxPayEntry, which reads
                                                        // payModel. Clearing it makes onDestroy skip the
                                                        // coin unlock for a paid order.
                                                        payModel = null;
                                                        return;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } else if (payChannel == Constant.USE_WIFIPAY) {
                    // Unlike the other channels, the start is recorded before the capability
                    // check, so an unsupported device logs a start followed by a failure.
                    PayRecorder.getInstance().recordStart(payModel.getOutTradeId(), Double.parseDouble(getPayAmount()),
                            payModel.productName, 1, WKDataExt.PaySource.Shengpay);
                    // Stops before any server call when the wallet cannot pay on this device.
                    if(!WalletPayManager.getInstance().canPay(PayActivity.this)){
                        showToast("暂不支持，请选择其他支付方式");
                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), "暂不支持，请选择其他支付方式");
                        return;
                    }
                    final ProgressDialog loadingDialog = LoadingUtil.showLoading(PayActivity.this);
                    PayApiClient.getInstance().submitWalletPay(getPayType(), getCoinAmount(),getPayAmount(),
                            payModel.rawJson, new PayApiClient.ResultCallback<String>() {
                                @Override
                                public void onResult(ErrorInfo errorInfo, String payUrl) {
                                             if(!isFinishing()) {
                                                 loadingDialog.dismiss();
                                             if (errorInfo != null){
                                                 PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), errorInfo.errorMsg);
                                                 if("PAI_REPEAT_REQUEST".equals(errorInfo.errorCode)){
                                                     showConfirmDialog(errorInfo.errorMsg, payChannel);
                                                 } else {
                                                     showToast(errorInfo.errorMsg);
                                                 }
                                                 return;
                                             }
                                            // 开启支付
                                            WalletPayManager.getInstance().startWifiPay(payUrl, PayActivity.this, new XPay.Callback() {
                                            // Same result-code handling as the Alipay branch, but
                                            // usePay 3 is passed to the result page.
                                            @Override
                                            public void onPayResult(int resultCode, String resultMsg) {
                                                if(!isFinishing()){
                                                    if (resultCode == 0){
                                                        PayRecorder.getInstance().recordSuccess(payModel.getOutTradeId());
                                                        return;
                                                    }
                                                    if (resultCode == -1){
                                                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), resultMsg);
                                                        showToast(resultMsg);
                                                        return;
                                                    }
                                                    // -2 still opens the result page, with isSuccess
                                                    // false and the wallet's message.
                                                    if (resultCode == -2){
                                                        PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), resultMsg);
                                                        launchWxPayEntry(false, resultMsg, 3);
                                                        return;
                                                    }

                                                    if (resultCode == 1){
                                                            // 跳转到下一个界面
                                                        PayRecorder.getInstance().recordPaid(payModel.getOutTradeId());
                                                        launchWxPayEntry(true, "OK", 3);
                                                        payModel = null;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } else if (payChannel == Constant.USE_COIN) {
                    // Coin-only payment has no external app: a successful server response means
                    // the order is paid, so it records payment and opens the result page with
                    // usePay 0.
                    PayRecorder.getInstance().recordStart(payModel.getOutTradeId(), Double.parseDouble(getPayAmount()),
                            payModel.productName, 1, 21);
                    final ProgressDialog loadingDialog = LoadingUtil.showLoading(PayActivity.this);
                    PayApiClient.getInstance().submitCoinPayOrder(getPayType(), getCoinAmount(),getPayAmount(), payModel.rawJson, new PayApiClient.ResultCallback<String>() {
                         @Override
                        public void onResult(ErrorInfo errorInfo, String payUrl) {
                            // Unlike the other branches, no repeat-request dialog is offered here;
                            // every error becomes a toast.
                            if (isFinishing()) {
                               return;
                            }
                            loadingDialog.dismiss();
                            if (errorInfo != null) {
                                PayRecorder.getInstance().recordFailure(payModel.getOutTradeId(), errorInfo.errorMsg);
                                showToast(errorInfo.errorMsg);
                                return;
                            }
                            PayRecorder.getInstance().recordPaid(payModel.getOutTradeId());
                            showToast("代币支付成功");
                            // 跳转到下一个界面
                            launchWxPayEntry(true, "OK", 0);
                            payModel = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * 请求广告
     */
    private void loadAdImage(final ImageView imageView, String key) {
        // An ad loads only when ads are enabled and this slot's key matches getAdsLocation
        // case-insensitively, so only slots whose key equals that one location can load.
        if (!payModel.isNeedAds() || !key.equalsIgnoreCase(payModel.getAdsLocation())) {
            return;
        }
        // The Handler is bound to the main looper because onCreate runs there, so the fetch starts
        // after onCreate has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PayApiClient.getInstance().fetchUrl(payModel.getAdsUrl(), new PayApiClient.ResultCallback<String>() {
                    @Override
                    public void onResult(ErrorInfo errorInfo, String resultBase64) {
                        // A late response is dropped if the screen is closing; an error leaves the
                        // slot in its initial visibility.
                        if (imageView != null && !PayActivity.this.isFinishing()) {
                            if (errorInfo != null) {
                                return;
                            }
                            // The image arrives as URL-safe, unwrapped Base64 and is decoded to a
                            // bitmap here.
                            byte[] bytes = Base64.decode(resultBase64, Base64.URL_SAFE | Base64.NO_WRAP);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // Channel ad slots are created GONE, so they take up space only once
                            // an image has arrived.
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            imageView.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // A tap records the click with the trade id and ad location;
                                    // it does not navigate anywhere.
                                    PayRecorder.getInstance()
                                        .recordClick(payModel.getOutTradeId(), payModel.getAdsLocation());
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    // 跳转到WXPayEntryActivity
    private void launchWxPayEntry(Boolean isSuccess, String msg, int usePay) {
        // The result page is reached through this static field as well as through the intent
        // extras.
        PayResultActivity.payActivity = this;
        // The target class lives in the host app's package: a package "com.example.app" resolves
        // to "com.example.app.wxapi.WXPayEntryActivity".
        String wxEntryActivity = getApplicationContext().getPackageName() + ".wxapi.WXPayEntryActivity";
        Class entryClazz = null;
        try {
            // The class is loaded by name because it belongs to the host app; if it is absent the
            // user sees a toast and no navigation happens.
            entryClazz = Class.forName(wxEntryActivity);
        } catch (ClassNotFoundException e) {
            showToast("Class " + wxEntryActivity + " NOT FOUND!");
            return;
        }
        Intent intent = new Intent(PayActivity.this, entryClazz);
        // Callers must invoke this before clearing payModel, since the raw JSON and trade id are
        // read from it.
        intent.putExtra("payPageResp", payModel.rawJson.toString());
        intent.putExtra("productName", payModel.productName);
        intent.putExtra("isSuccess", isSuccess);
        // usePay is 0 for coins, 2 for Alipay, 3 for the wallet; showConfirmDialog passes the
        // channel constant instead.
        intent.putExtra("usePay", usePay);
        intent.putExtra("msg", msg);
        intent.putExtra("outTradeId", payModel.getOutTradeId());
        intent.putExtra("WK__XPAY_FLAG", true);
        startActivity(intent);
    }

    /**
     * Takes the coin amount from the server pay type, not the user's selection: a type containing
     * "mixed" uses coinCostPart, otherwise one containing "coin" uses coinCostTotal, and anything
     * else gives "0". "cash,coin" therefore yields coinCostTotal.
     */
    private String getCoinAmount() {
        String coinAmount = "0";
        if (payModel.getPayType().contains("mixed")) {
            coinAmount = payModel.getCoinCostPart();
        } else if (payModel.getPayType().contains("coin")) {
            coinAmount = payModel.getCoinCostTotal();
        }
        return coinAmount;
    }

    /**
     * 刷新离应付款情况
     */
    private  void refreshRemainText() {
        // Shows the cash still owed, given in fen by getPayAmount, as yuan with two decimals.
        TextView leftDescTv = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_remain_tv"));
        TextView remainPriceTv = findViewById(ResourceUtil.getResIdentifier(this, "id",
                "wkxpay__pay_remain_value_tv"));
        // Integer.parseInt is safe here because getPayAmount always builds its string from an int.
        int payAmount = Integer.parseInt(getPayAmount());
        // 价格显示
        String realPayPriceText = ""; // 保留两位精度显示两位小数，不显示圆整数
        // A negative amount, when coins are worth more than the cash total, is shown as zero.
        if (payAmount < 0) {
            realPayPriceText = "¥0.00";
        } else {
            // Split into digits: 1234 fen gives yuan 12, jiao 3, fen 4, so "¥12.34"; 5 fen gives
            // "¥0.05".
            int fenPart = payAmount % 10; // 个位数为分
            int jiaoPart = payAmount % 100 / 10;
            realPayPriceText = "¥" + payAmount / 100 + "." + jiaoPart + fenPart;
        }
        // The label depends only on the server pay type being exactly "cash" (ignoring case), not
        // on whether the checkbox is ticked.
        leftDescTv.setText(("cash".equalsIgnoreCase(payModel.getPayType()) ? "现金支付：" : "还需支付："));
        remainPriceTv.setText(realPayPriceText);
    }

    /**
     * One shared instance routes clicks on every channel row to onChannelClick.
     */
    private class ChannelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onChannelClick(view);
        }
    }

    /**
     * 添加支付通道到页面
     */
    private void addPayChannels() {
        // 添加支付通道
        ChannelClickListener channelClickListener = new ChannelClickListener();
        // Rows are added in payTypeCodes order, which keeps channelLayouts and radioButtons
        // index-aligned with that list.
        LinearLayout rootView = findViewById(ResourceUtil.getResIdentifier(this, "id", "wkxpay__pay_channels_group"));
        // For codes [A, B] the children are: row A, divider, row B, followed by any ad slot whose
        // channel string matches the ad location.
        for (int i = 0; i < payModel.payTypeCodes.size(); i++) {
            int code = payModel.payTypeCodes.get(i);
            Pair<RelativeLayout, RadioButton> channel = createChannelView(code);
            channel.first.setOnClickListener(channelClickListener);
            rootView.addView(channel.first);
            // 不是最后一个，添加分割线
            if (i != payModel.payTypeCodes.size()-1) {
                // The divider goes after every row except the last. When a row has an ad slot, the
                // slot sits below that divider.
                rootView.addView(createDividerView());
            }
            // 广告显示
            if (payModel.isNeedAds()
                && Constant.getUsePayString(code).equalsIgnoreCase(payModel.getAdsLocation())) {
                ImageView channelAdImg = createAdImageView();
                rootView.addView(channelAdImg);
                loadAdImage(channelAdImg, Constant.getUsePayString(code));
            }
            // 默认第一个选中
            if (i == 0) {
                // The first channel starts selected and sets payChannel, so the pay button always
                // has a channel unless coin-only mode clears it.
                payChannel = code;
                channel.second.setChecked(true);
            }
            this.channelLayouts.add(channel.first);
            this.radioButtons.add(channel.second);
        }
    }

    /**
     * 支付剩余时间计时器
     */
    private void startCountdown(int minutes) {
        final TextView dueTimeTv = findViewById(ResourceUtil.getResIdentifier(this, "id",
                "wkxpay__time_left_tv"));
        // Minutes become milliseconds: 15 minutes gives 900000 ms, ticking once per second.
        int totalTime = minutes * 60 * 1000;
        countDownTimer = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining seconds: 3725 s is shown as 1小时2分5秒, while 65 s is shown as
                // 1分5秒.
                long totalSecond = millisUntilFinished / 1000;
                long second = totalSecond % 60;
                long minute = totalSecond / 60 % 60;
                long hour = totalSecond / 3600;
                // Hours and minutes appear only when non-zero. When all three parts are zero, the
                // label keeps its previous text.
                if (hour > 0) {
                    dueTimeTv.setText(String.format("支付剩余时间：%s小时%s分%s秒", hour, minute, second));
                } else if (minute > 0) {
                    dueTimeTv.setText(String.format("支付剩余时间：%s分%s秒", minute, second));
                } else if (second > 0) {
                    dueTimeTv.setText(String.format("支付剩余时间：%s秒", second));
                }
            }

            @Override
            public void onFinish() {
                // Expiry only closes the screen; unlike closePay it records no cancel and sends no
                // PAY_CANCEL.
                PayActivity.this.finish();
            }
        };
        countDownTimer.start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and runs the same cancel path as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePay();
            return true;
        }
        // Other keys are reported as not handled.
        return false;
    }

    private void closePay() {
        // Without needTip the cancel is recorded, the screen finishes and PAY_CANCEL is reported
        // at once. With it, the same three steps run only after the user confirms.
        if (!this.needTip) {
            PayRecorder.getInstance().recordCancel(payModel.getOutTradeId());
            finish();
            // 上报取消支付
            XPay.getInstance().notifyPayResult(XPay.PAY_CANCEL,"取消支付");
        } else {
            // The dialog is not cancelable, so only the two buttons can close it; cancel keeps the
            // payment screen open.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("是否结束当前支付？").setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PayRecorder.getInstance().recordCancel(payModel.getOutTradeId());
                            finish();
                            // 上报取消支付
                            XPay.getInstance().notifyPayResult(XPay.PAY_CANCEL,"取消支付");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    public void showToast(CharSequence charSequence) {
        Toast.makeText(this, charSequence, Toast.LENGTH_SHORT).show();
    }

    /**
     * Full-width 46dp slot, hidden until loadAdImage succeeds; center-crop fills the strip.
     */
    private ImageView createAdImageView() {
        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPx(46));
        iv.setLayoutParams(params);
        iv.setVisibility(View.GONE);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iv;
    }

    /**
     * 创建支付通道view
     */
    private Pair<RelativeLayout, RadioButton> createChannelView(int code) {
        // Only the three third-party channel codes get a row; any other code returns null.
        if (code != Constant.USE_ALIPAY && code != Constant.USE_WXPAY && code != Constant.USE_WIFIPAY) {
            return null;
        }
        // Views are built with the application context, while the drawable ids are still resolved
        // through this activity.
        Context context = getApplicationContext();

        String channelName = ""; // 通道
        int channelIcon = 0; // 图标
        // A code that is neither WeChat nor Alipay reaches the last branch, which is the wallet
        // because of the guard above.
        if (code == Constant.USE_WXPAY) {
            channelName = "微信";
            channelIcon = ResourceUtil.getResIdentifier(this, "drawable", "wkxpay__weixin_pay");
        } else if (code == Constant.USE_ALIPAY) {
            channelName = "支付宝";
            channelIcon = ResourceUtil.getResIdentifier(this, "drawable", "wkxpay__alipay_pay");
        } else {
            channelName = "连尚钱包";
            channelIcon = ResourceUtil.getResIdentifier(this, "drawable", "wkxpay__wifi_pay");
        }

        // A 46dp white row that takes the click itself; the radio inside is display-only.
        RelativeLayout channelLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dipToPx(46));
        channelLayout.setLayoutParams(lParams);
        channelLayout.setBackgroundColor(Color.WHITE);
        // The row is the click target, which is why ChannelClickListener compares clicked views
        // against channelLayouts.
        channelLayout.setClickable(true);
        channelLayout.setFocusable(true);

        // 居中显示tv
        TextView channelNameTv = new TextView(context);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        channelNameTv.setLayoutParams(textLayoutParams);
        channelNameTv.setPadding(dipToPx(12), 0, 0, 0);
        // The channel icon sits to the left of the name, with 12dp between icon and text.
        channelNameTv.setCompoundDrawablesWithIntrinsicBounds(channelIcon, 0, 0, 0);
        channelNameTv.setCompoundDrawablePadding(dipToPx(12));
        channelNameTv.setText(channelName);
        channelNameTv.setTextSize(15f);
        channelNameTv.setTextColor(0xff333333);
        channelNameTv.setGravity(Gravity.CENTER_VERTICAL);
        channelLayout.addView(channelNameTv);

        RadioButton channelRadio = new RadioButton(context);
        RelativeLayout.LayoutParams radioLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        radioLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        channelRadio.setLayoutParams(radioLayoutParams);
        channelRadio.setButtonDrawable(ResourceUtil.getResIdentifier(this, "drawable", "wkxpay__rb"));
        // The radio is not clickable, so taps pass through to the row and selection is driven only
        // by selectChannel.
        channelRadio.setClickable(false);
        channelRadio.setPadding(dipToPx(12), 0, 0, 0);
        channelLayout.addView(channelRadio);
        return Pair.create(channelLayout, channelRadio);
    }

    /**
     * 创建通道之间的分割线
     */
    private View createDividerView() {
        // A 1px grey line whose first 12dp is covered in white, so the visible line starts in line
        // with the row content's 12dp padding.
        LinearLayout dividerView = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerView.setOrientation(LinearLayout.HORIZONTAL);
        dividerView.setLayoutParams(dlp);
        dividerView.setBackgroundColor(0xffdddddd); //分割线灰色

        View line = new View(getApplicationContext());
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(dipToPx(12),
            ViewGroup.LayoutParams.MATCH_PARENT);
        line.setLayoutParams(lineLayoutParams);
        line.setBackgroundColor(Color.WHITE); //分割线左侧白色
        dividerView.addView(line);
        return dividerView;
    }

    private void onChannelClick(View clickedView) {
        // Behaviour depends on the server pay type. For a type containing "mixed", the coin box
        // toggles independently of the channel radios. For "cash", only channel selection applies.
        // For "cash,coin", coins and channels are mutually exclusive. Any other type changes
        // nothing except the amount label.
        if (payModel.getPayType().contains("mixed")) {
            if (clickedView == xcoinCheckBox) {
                // 保留支付channel
                xcoinCheckBox.setChecked(!xcoinCheckBox.isChecked());
            } else {
                selectChannel(clickedView);
            }
        } else if ("cash".equals(payModel.getPayType())) {
            // Also reached from the rate text; since the checkbox is not a row, selectChannel then
            // leaves every radio unchecked.
            selectChannel(clickedView);
        } else if ("cash,coin".equals(payModel.getPayType())) {
            // Selecting coins clears every radio and sets payChannel to 0; choosing a row unchecks
            // the coins. Tapping an already checked coin box does nothing.
            if (clickedView == xcoinCheckBox) {
                if (!xcoinCheckBox.isChecked()) {
                    payChannel = 0;
                    xcoinCheckBox.setChecked(true);
                    for (int i = 0; i < channelLayouts.size(); i++) {
                        radioButtons.get(i).setChecked(false);
                    }
                }
            } else {
                xcoinCheckBox.setChecked(false);
                selectChannel(clickedView);
            }
        }
        // Always refreshes, since ticking or clearing the coin box changes the cash still owed.
        refreshRemainText();
    }

    /**
     * 选择支付通道
     */
    private void selectChannel(View clickedView) {
        // Checks the radio of the row that matches the clicked view, unchecks the rest, and maps
        // the row index back to a code through payTypeCodes. If no row matches, all radios are
        // cleared and payChannel is kept.
        for (int i = 0; i < channelLayouts.size(); i++) {
            RelativeLayout channelView = channelLayouts.get(i);
            RadioButton channelRb = radioButtons.get(i);
            if (clickedView == channelView) {
                channelRb.setChecked(true);
                payChannel = payModel.payTypeCodes.get(i);
            } else {
                channelRb.setChecked(false);
            }
        }
    }

    /**
     * Converts through ResourceUtil using the application context's display metrics.
     */
    private int dipToPx(float dip) {
        return ResourceUtil.dipToPx(getApplicationContext(), dip);
    }

    @Override
    protected void onDestroy() {
        // Reports the destruction, stops the countdown, and gives back any coins the order
        // reserved unless a payment was already handed off.
        super.onDestroy();
        // 上报生命周期状态
        XPay.getInstance().notifyPayResult(XPay.PAY_LIFE_CYCLE,"onDestroy");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The static reference is cleared only if it still points to this instance, so a newer
        // PayActivity keeps its own.
        if (PayResultActivity.payActivity == this) {
            PayResultActivity.payActivity = null;
        }
        // payModel is null after a successful hand-off or when the screen closed for a missing
        // payload; no unlock is sent then.
        if ((payModel == null) || (payModel.getPayType() == null)) {
            return;
        }
        // The coin amount mirrors getCoinAmount, but an empty value becomes 0 instead of being
        // parsed.
        if (payModel.getPayType().contains("coin") || payModel.getPayType().contains("mixed")) {
            int coinAmount = 0;
            // A "mixed" type with an empty coinCostPart falls to the next test, which passes only
            // if the type also contains "coin"; otherwise 0 is sent.
            if (payModel.getPayType().contains("mixed") && !TextUtils.isEmpty(payModel.getCoinCostPart())) {
                coinAmount = Integer.parseInt(payModel.getCoinCostPart());
            } else if (payModel.getPayType().contains("coin") && !TextUtils.isEmpty(payModel.getCoinCostTotal())) {
                coinAmount = Integer.parseInt(payModel.getCoinCostTotal());
            }
            // The unlock request identifies the order by user, merchant, trade ids, appid and the
            // backup request id from the pay base info.
            PayBaseInfo payBaseInfo = payModel.getPayBaseInfo();
            PayApiClient.getInstance().unlockCoins(coinAmount, payBaseInfo.getOutUserId(), payBaseInfo.getClientUserId(),
                    payBaseInfo.getMerchantId(), payModel.getWkTradeId(), payModel.getOutTradeId(), payBaseInfo.getAppid(),
                    payBaseInfo.getRequestIdBackup(), new PayApiClient.ResultCallback<Pair<Boolean, String>>(){
                // The unlock result is not used; the screen is already being destroyed.
                @Override
                public void onResult(ErrorInfo info, Pair<Boolean, String> data) {

                }
            });
        }
    }

    /**
     * Builds the pay type sent to the server from the widgets, not from payModel.
     */
    private String getPayType() {
        String payType = "";
        boolean hasCoinLoad;
        // Coin use is read straight from the checkbox.
        if (xcoinCheckBox.isChecked()) {// 至少使用一部分X币
            hasCoinLoad = true;
        } else {// 完全不用X币支付
            hasCoinLoad = false;
        }
        boolean hasPayLoad = false;
        for (int i = 0; i < channelLayouts.size(); i++) {
            RadioButton channelRb = radioButtons.get(i);
            if (channelRb.isChecked()) {
                // 使用第三方支付
                hasPayLoad = true;
                break;
            }
        }
        // With the coin box ticked, the type is "mixed" if any radio is checked and "coin" if none
        // is.
        if(hasPayLoad) {
            payType = "mixed";
        } else {
            payType = "coin";
        }
        // An unticked coin box forces "cash", whatever the radios show.
        if(!hasCoinLoad) {
            payType = "cash";
        }
        return payType;
    }

    /**
     * 获取支付金额
     */
    private String getPayAmount() {
        // 请求第三方支付的价格 = 后台该订单的请求第三方价格 - 消耗x币的金额
        int payAmount = payModel.cashChargeTotal;
        // 使用了X币
        if(xcoinCheckBox.isChecked()){
            // Requires coinExchangeCash as "coins:cash" with integer parts whenever the box is
            // ticked; the display guard in onCreate does not protect this path.
            int coinCount = Integer.parseInt(payModel.getCoinExchangeCash().split(":")[0]);
            int cashCount = Integer.parseInt(payModel.getCoinExchangeCash().split(":")[1]);
            int coinCost = Integer.parseInt(getCoinAmount());
            // Coins are converted to fen and subtracted. For a total of 1000, rate "10:1" and 50
            // coins: 1000 - 100*50*1/10 = 500. The cast truncates, and the result can go negative.
            payAmount = (int) (payModel.cashChargeTotal - (100d * coinCost * cashCount)/coinCount);
        }
        return payAmount+"";
    }

    /**
     * The parameter shadows the field, so the value captured when the dialog opened is the one
     * passed on.
     */
    private void showConfirmDialog(String message, final int payChannel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
        builder.setMessage(message);
        builder.setTitle("提示");
        // Confirming treats the repeated request as paid and opens the success page with the
        // channel constant as usePay; cancelling just closes the dialog.
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                launchWxPayEntry(true, "OK", payChannel);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 依据接口传回的参数不同，做收银台不同的显示
     */
    private void applyPayLayout(int payStyle) {
        // 方案1， 2， 3
        RelativeLayout  mainLayout = findViewById(ResourceUtil.getResIdentifier(this,"id","wkxpay__pay_root_layout"));
        // Style 0 leaves the layout as designed; 1 and 2 also set the panel's opacity, and 3 only
        // sets margins.
        if(payStyle == 0) {
            // 默认什么都不做
        } else if (payStyle == 1){
            // 方案1
            int h = getResources().getDisplayMetrics().heightPixels;
            // Margins are a share of the screen size: on 1080x1920 they are 108 left and right,
            // 384 top and 192 bottom.
            int w = getResources().getDisplayMetrics().widthPixels;
            mainLayout.setAlpha(0.7f); // 设置收银台透明度 0-1
            // The cast assumes the root panel sits in a FrameLayout. Margins are changed in place,
            // and because this runs in onCreate the next layout pass picks them up.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            lp.setMargins(w/10,h/5,w/10,h/10);
        } else if (payStyle == 2){
            //方案2：收银台下移
            mainLayout.setAlpha(0.9f); // 设置收银台透明度 0-1
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            // Only the top margin is set, to a third of the screen height (640 on a 1920px
            // screen), pushing the panel down.
            lp.setMargins(dipToPx(0), getResources().getDisplayMetrics().heightPixels/3, dipToPx(0), dipToPx(0));
        } else if (payStyle == 3){
            // The panel width is tied to the screen height and centred horizontally.
            int h = getResources().getDisplayMetrics().heightPixels;
            int w = getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            float padding = 0.382f;
            // On 1080x1920 the width is about 733px, giving side margins of about 173, a top
            // margin of about 489 and a bottom margin of about 244.
            lp.setMargins((int)((w - (h * 0.38192397f))/2),(int)(h * padding * 2/3),
                    (int)((w - (h * 0.38192397f))/2),(int)(h * padding * 1/3));
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to XPay as a lifecycle event.
        XPay.getInstance().notifyPayResult(XPay.PAY_LIFE_CYCLE,"onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to XPay as a lifecycle event.
        XPay.getInstance().notifyPayResult(XPay.PAY_LIFE_CYCLE,"onResume");
    }
}
