/*
 * Shows the outcome of one payment and reports it to the app through XPay. An intent carrying the
 * XPAY_FLAG extra builds the page model from its extras and starts polling at once; any other
 * intent is handed to the WeChat SDK, and polling starts only when onResp reports success. Polling
 * runs on a Handler that calls queryOrder, whose callback posts the next step a second later until
 * a final answer arrives or 10 seconds pass. closePay reads the shared model and isLoading to
 * choose the status sent to XPay.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zennora.open.xpay.record.PayRecorder;
import com.zennora.open.xpay.model.PayPageInfo;
import com.zennora.open.xpay.model.PayResponse;
import com.zennora.open.xpay.server.ErrorInfo;
import com.zennora.open.xpay.server.PayApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

public class PayResultActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {

    public static final String XPAY_FLAG = "WK__XPAY_FLAG";

    private View backBtn;
    private TextView app_name_tv;
    private TextView product_name_tv;
    private TextView wait_tv;
    private TextView order_tv;
    private TextView total_price_tv, total_price_tv2, total_price_tv3, use_pay_tv;
    private View success_iv, failure_iv;
    private ImageView doing_iv;
    private View confirm_btn;
    private AnimationDrawable animationDrawable;
    private Handler handler;// 用于循环查询是否支付成功
    /**
     * Polling window in milliseconds; each handler step compares startTime plus this against the
     * clock, so no query starts after 10 s.
     */
    private static final long MAX_DELAY = 10 * 1000L;// 最大延迟间隔
    private long startTime;
    private PayPageInfo model;
    /**
     * True when the launching intent lacks XPAY_FLAG, in which case onCreate treats it as a WeChat
     * SDK result.
     */
    private boolean isWxpayCallback;
    /**
     * True while no final result is known; closePay uses it to choose between PAY_INVALID and the
     * outcome held in model.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private IWXAPI api;

    /**
     * When set, closePay finishes it together with this activity.
     */
    public static PayActivity payActivity;

    /**
     * Order data onResp uses to build the model after a WeChat payment; while null, records get a
     * null order id and no polling starts.
     */
    public static PayResponse staticPayPageModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle getBundle = getIntent().getExtras();
        // Extras must be present here; an intent without the XPAY_FLAG key is handled as a WeChat
        // SDK result.
        isWxpayCallback = !getBundle.containsKey(XPAY_FLAG);
        // Layout, view and drawable ids are looked up by name at run time through ResourceUtil.
        int resId = ResourceUtil.getResIdentifier(this, "layout", "wkxpay__pay_result_activity");
        setContentView(resId);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f0efef")));
        int btnId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__back_btn");
        backBtn = findViewById(btnId);
        backBtn.setOnClickListener(this);

        int viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__order_tv");
        order_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__app_name_tv");
        app_name_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__product_name_tv");
        product_name_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__wait_tv");
        wait_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__total_price_tv");
        total_price_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "total_price_tv2");
        total_price_tv2 = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "total_price_tv3");
        total_price_tv3 = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "use_pay_tv");
        use_pay_tv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__success_iv");
        success_iv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__failure_iv");
        failure_iv = findViewById(viewId);

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__doing_iv");
        doing_iv = findViewById(viewId);

        resId = ResourceUtil.getResIdentifier(this, "drawable", "wkxpay__doing__anim");
        doing_iv.setImageResource(resId);
        // The drawable set just above is cast to AnimationDrawable, so the named resource must be
        // an animation list.
        animationDrawable = (AnimationDrawable) doing_iv.getDrawable();

        viewId = ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__confirm_btn");
        confirm_btn = findViewById(viewId);
        confirm_btn.setOnClickListener(this);

        // All three status icons start hidden; startQuery and the query results reveal the right
        // one.
        success_iv.setVisibility(View.INVISIBLE);
        failure_iv.setVisibility(View.INVISIBLE);
        doing_iv.setVisibility(View.INVISIBLE);

        // On the WeChat path model stays null until onResp succeeds, so closing before that
        // reports nothing to XPay.
        if (isWxpayCallback) {
            api = WXAPIFactory.createWXAPI(this, null);
            api.handleIntent(getIntent(), this);
        } else {
            model = new PayPageInfo(getApplicationContext(), getBundle);
            bind(model);
            startQuery();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name again on every click; back and confirm both end the flow
        // through closePay.
        if (v.getId() == ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__back_btn")
                || v.getId() == ResourceUtil.getResIdentifier(PayResultActivity.this, "id", "wkxpay__confirm_btn")) {
            closePay();
        }
    }

    /**
     * Fills the order, app, product and payment-type views, shows the same formatted amount in
     * three places, then records that the result page was shown for this order.
     */
    private void bind(PayPageInfo model) {
        order_tv.setText(String.format("订单号：%s", model.outTradeId));
        app_name_tv.setText(model.appName);
        product_name_tv.setText(model.productName);
        total_price_tv.setText(model.formattedAmount);
        total_price_tv2.setText(model.formattedAmount);
        total_price_tv3.setText(model.formattedAmount);
        use_pay_tv.setText(String.format("%s：", model.payTypeLabel));
        if (model != null) {
            PayRecorder.getInstance().recordResultShown(model.outTradeId);
        }
    }

    private void startQuery() {
        doing_iv.setVisibility(View.VISIBLE);
        // Bound to the calling thread's looper, so every step and every re-posted message runs on
        // the UI thread; each message runs one step whatever its what value.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ends the loop once the activity is finishing, so no step touches views after
                // close.
                if (isFinishing()) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Example: with startTime 0 and a step at 10,500 ms, 10,000 < 10,500, so this
                // branch runs instead of another query.
                if ((startTime + MAX_DELAY) < now) {
                    // 时间结束，订单仍未支付成功
                    if (!model.hasPayError && "支付中".equals(model.errorText)) {
                        // The last state was still "支付中" (in progress): the spinner stays and
                        // isLoading stays true, so closePay reports no result yet; nothing is
                        // posted, so polling ends here.
                        isLoading.set(true);
                        wait_tv.setText(model.errorText);
                        confirm_btn.setVisibility(View.VISIBLE);
                        failure_iv.setVisibility(View.INVISIBLE);
                        success_iv.setVisibility(View.INVISIBLE);
                        doing_iv.setVisibility(View.VISIBLE);
                        animationDrawable.start();
                    } else {
                        // Any other state at timeout becomes a failure; errorText takes the
                        // timeout text that closePay passes to XPay with PAY_INVALID.
                        isLoading.set(false);
                        model.hasPayError = false;
                        model.errorText = "订单超时";
                        wait_tv.setText("获取订单信息超时，请稍后再试");
                        confirm_btn.setVisibility(View.VISIBLE);
                        failure_iv.setVisibility(View.VISIBLE);
                        success_iv.setVisibility(View.INVISIBLE);
                        doing_iv.setVisibility(View.INVISIBLE);
                        animationDrawable.stop();
                        showConfirm();
                    }
                } else {
                    queryOrder();
                }
            }
        };

        // Set before the first message so closePay sees the flow as pending; the first step runs
        // on a later loop pass, not inside this call.
        isLoading.set(true);
        startTime = System.currentTimeMillis();
        handler.sendEmptyMessage(0);
    }


    private void showConfirm() {
        Toast.makeText(this, "订单查询失败", Toast.LENGTH_LONG).show();
    }


    /**
     * 查询订单的支付状态
     */
    private void queryOrder() {
        // Each reply either schedules the next step after 1000 ms or ends polling; a final answer
        // posts nothing, and that is what stops the loop.
        PayApiClient.getInstance().queryPaymentResult(model.wkTradeId,
                new PayApiClient.ResultCallback<Pair<Boolean, String>>() {
                    @Override
                    public void onResult(ErrorInfo errorInfo, final Pair<Boolean, String> result) {
                        if (isFinishing()) {
                            return; // 退出即不再进行回调
                        }
                        // Request errors are not shown; the step is retried a second later until
                        // the time limit.
                        if (errorInfo != null) {
                            handler.sendEmptyMessageDelayed(0, 1000);
                        } else if (!result.first) {
                            model.hasPayError = false;
                            model.errorText = result.second;
                            success_iv.setVisibility(View.INVISIBLE);
                            failure_iv.setVisibility(View.INVISIBLE);
                            doing_iv.setVisibility(View.VISIBLE);
                            // Only the exact in-progress text is shown; any other pending text is
                            // replaced by a generic querying message.
                            if ("支付中".equals(result.second)) {
                                wait_tv.setText(result.second);
                                animationDrawable.start();
                            } else {
                                wait_tv.setText("订单查询中...");
                                animationDrawable.start();
                            }
                            handler.sendEmptyMessageDelayed(0, 1000);
                        } else if (result.first) {
                            isLoading.set(false);
                            // hasPayError becomes true only for "支付成功" (paid), and closePay maps
                            // true to PAY_SUCCESS; every other final text leads to PAY_INVALID.
                            model.hasPayError = "支付成功".equals(result.second);
                            model.errorText = result.second;
                            wait_tv.setText(result.second);
                            doing_iv.setVisibility(View.INVISIBLE);
                            confirm_btn.setVisibility(View.VISIBLE);
                            // Final texts other than success, failure and closed leave both result
                            // icons hidden while the spinner is already hidden.
                            if ("支付成功".equals(result.second)) {
                                success_iv.setVisibility(View.VISIBLE);
                                failure_iv.setVisibility(View.INVISIBLE);
                                animationDrawable.stop();
                            } else if ("支付失败".equals(result.second)) {
                                success_iv.setVisibility(View.INVISIBLE);
                                failure_iv.setVisibility(View.VISIBLE);
                                animationDrawable.stop();
                            } else if ("支付已关闭".equals(result.second)) {
                                success_iv.setVisibility(View.INVISIBLE);
                                failure_iv.setVisibility(View.VISIBLE);
                                animationDrawable.stop();
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to closePay so the app gets a result for a loaded order;
        // other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePay();
            return true;
        }
        return false;
    }

    /**
     * Records the close, finishes this activity and the stored payActivity, then sends one status
     * to XPay. Example: closing mid-poll with model.isSuccess false sends PAY_INVALID with
     * model.msg; closing after a "支付成功" reply sends PAY_SUCCESS with that text.
     */
    private void closePay() {

        if (model != null) {
            PayRecorder.getInstance().recordResultClosed(model.outTradeId);
        }
        finish();

        if (payActivity != null) {
            payActivity.finish();
        }

        // No model means no order was loaded, as on the WeChat path before success, so nothing is
        // reported.
        if (model == null) {
            return;
        }

        if (isLoading.get()) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            if (model.isSuccess) {
                XPay.getInstance().notifyPayResult(XPay.PAY_INVALID, "未获得支付结果");
            } else {
                XPay.getInstance().notifyPayResult(XPay.PAY_INVALID, model.msg);
            }
        } else {
            if (model.hasPayError) {
                XPay.getInstance().notifyPayResult(XPay.PAY_SUCCESS, model.errorText);
            } else {
                XPay.getInstance().notifyPayResult(XPay.PAY_INVALID, model.errorText);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery; api exists only when
        // onCreate took the WeChat branch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
    }

    /**
     * Only pay responses are handled. Success rebuilds the model from staticPayPageModel and polls
     * the server to confirm; a signature error or any other code finishes with PAY_ERROR; a user
     * cancel is recorded and finishes without sending any status to XPay.
     */
    public void onResp(BaseResp resp) {
        XPayLog.d("wxpay " + "onResp errCode:" + resp.errCode + "; " + "errStr:" + resp.errStr + "; " + "openId:" + resp.openId + "; " + "transaction:" + resp.transaction);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String outTradeId = staticPayPageModel == null ? null : staticPayPageModel.getOutTradeId();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) { //发起支付查询结果接口。
                XPayLog.d("wxpay success");
                PayRecorder.getInstance().recordPaySuccess(outTradeId);
                if (staticPayPageModel != null) {
                    model = new PayPageInfo(getApplicationContext(), staticPayPageModel, true, "微信支付成功", 1);
                    bind(model);
                    startQuery();
                }

            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                XPayLog.d("wxpay ERR_COMM");
                PayRecorder.getInstance().recordPayFailure(outTradeId, "签名错误");
                finish();
                XPay.getInstance().notifyPayResult(XPay.PAY_ERROR, "微信签名不匹配");

            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                XPayLog.d("wxpay cancel");
                PayRecorder.getInstance().recordPayCancel(outTradeId);
                finish();
            } else {
                XPayLog.d("wxpay error");
                PayRecorder.getInstance().recordPayFailure(outTradeId, resp.errCode + " " + resp.errStr);
                finish();
                XPay.getInstance().notifyPayResult(XPay.PAY_ERROR, "微信支付失败");
            }
        }
    }

}
