/*
 * Drives one Alipay payment per startAlipay call. A new thread calls PayTask.payV2 and reads
 * resultStatus and memo from the returned map. It then posts notifyResult to the main looper,
 * where the callback gets its code and message. Apart from the singleton itself, only the
 * main-thread Handler is shared between calls.
 */
package com.zennora.open.xpay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.zennora.open.xpay.XPay;
import com.zennora.open.xpay.XPayLog;

import java.util.Map;

/**
 * 支付宝支付：PayTask runs on a worker thread, and its resultStatus is mapped to the codes the
 * cashier reads (1 paid or paying, 0 cancelled, -1 failed, -2 result unknown), answered on the UI
 * thread.
 */
public class AlipayManager {

    private static final AlipayManager instance = new AlipayManager();
    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever thread called
     * startAlipay.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AlipayManager getInstance() {
        return instance;
    }

    private AlipayManager() {
    }

    public void startAlipay(final String payUrl, final Activity activity, final XPay.Callback callback) {
        XPayLog.d("Start alipay with " + payUrl);
        // payV2 blocks until the payment ends, so it runs on its own thread. Each call starts a
        // new thread, so two payments can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(payUrl, true);
                // A missing key gives null, which matches no case and ends in the final branch.
                final String resultStatus = result.get("resultStatus");
                final String memo = result.get("memo");
                XPayLog.d("alipay resultStatus:" + resultStatus + "; memo:" + memo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(callback, resultStatus, memo);
                    }
                });
            }
        }).start();
    }

    private void notifyResult(XPay.Callback callback, String resultStatus, String memo) {
        if ("9000".equals(resultStatus)) {
            callback.onPayResult(1, "订单支付成功");
        } else if ("8000".equals(resultStatus)) {
            // "8000" shares code 1 with "9000", so the code alone does not tell paid from still
            // paying; only the message does.
            callback.onPayResult(1, "支付中");
        } else if ("4000".equals(resultStatus)) {
            callback.onPayResult(-1, "支付失败 " + resultStatus);
        } else if ("5000".equals(resultStatus)) {
            callback.onPayResult(-1, "重复请求");
        } else if ("6001".equals(resultStatus)) {
            callback.onPayResult(0, "");
        } else if ("6002".equals(resultStatus)) {
            callback.onPayResult(-1, "网络连接出错");
        } else if ("6004".equals(resultStatus)) {
            callback.onPayResult(-2, "支付结果未知 " + resultStatus);
        } else {
            // Any other status, e.g. "7000" with memo "busy", gives -1 with a message naming both;
            // an empty memo adds nothing.
            callback.onPayResult(-1, "订单支付错误:  resultStatus= " + resultStatus
                    + (TextUtils.isEmpty(memo) ? "" : " msg:" + memo));
        }
    }
}
