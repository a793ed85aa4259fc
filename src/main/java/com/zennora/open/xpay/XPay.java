/*
 * Singleton entry point that starts a payment and forwards each outcome to one app callback. pay
 * shows a loading dialog and asks PayApiClient for a payment request. A reply whose
 * payBizResponseData.result_code is "SUCCESS" opens PayActivity with the raw reply; every other
 * outcome goes to notifyPayResult. The result page also calls notifyPayResult, so setPayCallback
 * must run before pay or results are dropped.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;

import com.zennora.open.xpay.record.PayRecorder;
import com.zennora.open.xpay.server.ErrorInfo;
import com.zennora.open.xpay.server.PayApiClient;
import com.zennora.open.xpay.ui.LoadingUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class XPay {

    /**
     * Receives one of the PAY_ constants below with a message, from pay or from the result page.
     */
    public interface Callback {
        void onPayResult(int status, String msg);
    }

    /**
     * 支付取消
     */
    public static final int PAY_CANCEL = 0;
    /**
     * 支付成功
     */
    public static final int PAY_SUCCESS = 1;
    /**
     * 生命周期
     */
    public static final int PAY_LIFE_CYCLE = 2;

    /**
     * 支付失败
     */
    public static final int PAY_ERROR = -2;
    /**
     * 无效的支付结果状态
     */
    public static final int PAY_INVALID = -1;
    /**
     * 服务器返回结果JSON解析错误
     */
    public static final int PAY_JSON_ERROR = -3;

    private static final XPay instance = new XPay();
    /**
     * Only one callback is kept; a later setPayCallback replaces it for results still to come.
     */
    private Callback payCallback;

    public static XPay getInstance() {
        return instance;
    }

    private XPay() {
    }

    /**
     * Only prepares PayRecorder with the application.
     */
    public void init(Application app) {
        PayRecorder.getInstance().init(app);
    }

    /**
     * 返回sdk版本：Major.Minor.Patch(-Prerelease+Metadata)
     */
    public static String getVersion() {
        return "0.5.7-SNAPSHOT";
    }

    public void pay(final Activity activity, String payParam) {
        XPayLog.d("Start ay with payParam: " + payParam);
        final ProgressDialog progressDialog = LoadingUtil.showLoading(activity);
        PayApiClient.getInstance().startPaymentRequest(payParam, new PayApiClient.ResultCallback<String>() {

            @Override
            public void onResult(ErrorInfo info, String result) {
                // If the calling activity is already finishing, the reply is ignored and
                // PAY_CANCEL is sent, whatever the server said.
                if (activity.isFinishing()) {
                    progressDialog.dismiss();
                    XPay.this.notifyPayResult(XPay.PAY_CANCEL, "支付取消");
                } else {
                    progressDialog.dismiss();
                    if (info != null) {
                        XPay.this.notifyPayResult(XPay.PAY_INVALID, info.errorMsg);
                    } else {
                        // The reply must hold payBizResponseData.result_code; a missing key or
                        // malformed text throws JSONException and yields PAY_JSON_ERROR with an
                        // empty message.
                        try {
                            JSONObject json = new JSONObject(result);
                            json = json.getJSONObject("payBizResponseData");
                            String resultCode = json.getString("result_code");
                            if (!"SUCCESS".equals(resultCode)) {
                                XPayLog.d("post get error: " + resultCode);
                                XPay.this.notifyPayResult(XPay.PAY_INVALID, resultCode);
                                return;
                            }
                        } catch (JSONException e) {
                            notifyPayResult(PAY_JSON_ERROR, "");
                            e.printStackTrace();
                            return;
                        }

                        // The full reply string, not the parsed object, is handed to PayActivity
                        // under payPageResp.
                        Intent intent = new Intent(activity, PayActivity.class);
                        intent.putExtra("payPageResp", result);
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Without a callback the result is only logged as an error and lost.
     */
    void notifyPayResult(int status, String msg) {
        if (payCallback == null) {
            XPayLog.e("To get pay result you must set pay callback, use XPay.getInstance().setPayCallback(callback) !!!");
        }
        if (payCallback != null) {
            XPayLog.i("Pay end payStatus:" + status + "; msg:" + msg);
            payCallback.onPayResult(status, msg);
        }
    }

    public void setPayCallback(Callback callback) {
        this.payCallback = callback;
    }
}
