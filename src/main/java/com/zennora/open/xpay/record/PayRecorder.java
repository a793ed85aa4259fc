/*
 * Holds the Application from init only as an on switch: each record method does nothing while it
 * is null. Pay states go to WKDataExt's pay methods. Page and ad steps go through recordStep,
 * which builds an attribute map and calls WKData.onEvent. The recordPay* methods used by the
 * WeChat callback forward to recordPaid, recordFailure and recordCancel, so both paths record the
 * same events.
 */
package com.zennora.open.xpay.record;

import android.app.Application;

import com.zennora.data.open.WKData;
import com.zennora.data.open.WKDataExt;

import java.util.HashMap;
import java.util.Map;

/**
 * Records each step of the pay funnel through the analytics SDK: the pay events (start, paid,
 * cancel, error) through WKDataExt, the other steps as WKData events keyed by the order id.
 * Nothing is recorded before init.
 */
public class PayRecorder {

    private static final PayRecorder instance = new PayRecorder();
    private Application app;

    public static PayRecorder getInstance() {
        return instance;
    }

    private PayRecorder() {
    }

    /**
     * Passing null turns recording off again; nothing else reads the application.
     */
    public void init(Application app) {
        this.app = app;
    }

    /** 收银台打开 */
    public void recordOpen(String outTradeId) {
        // recordOpen("A1") sends "xpay_open" with {orderId=A1}.
        recordStep("xpay_open", outTradeId, null, null);
    }

    /** 发起支付，参数同 WKDataExt.onPayStart，source 取值见 WKDataExt.PaySource */
    public void recordStart(String outTradeId, double amount, String item, int count, int source) {
        if (app != null) {
            WKDataExt.onPayStart(outTradeId, amount, item, count, source);
        }
    }

    /** 支付渠道返回 */
    public void recordSuccess(String outTradeId) {
        recordStep("xpay_success", outTradeId, null, null);
    }

    /** 订单已支付 */
    public void recordPaid(String outTradeId) {
        if (app != null) {
            WKDataExt.onPaySuccess(outTradeId);
        }
    }

    public void recordFailure(String outTradeId, String error) {
        if (app != null) {
            WKDataExt.onPayError(outTradeId, error);
        }
    }

    /** 关闭收银台 */
    public void recordCancel(String outTradeId) {
        if (app != null) {
            WKDataExt.onPayCancel(outTradeId);
        }
    }

    /** 广告点击 */
    public void recordClick(String outTradeId, String adsLocation) {
        // A null adsLocation is still put, giving location=null, since HashMap takes null values.
        recordStep("xpay_ad_click", outTradeId, "location", adsLocation);
    }

    public void recordResultShown(String outTradeId) {
        recordStep("xpay_result_show", outTradeId, null, null);
    }

    public void recordResultClosed(String outTradeId) {
        recordStep("xpay_result_close", outTradeId, null, null);
    }

    /** 微信支付回调：成功 */
    public void recordPaySuccess(String outTradeId) {
        recordPaid(outTradeId);
    }

    /** 微信支付回调：失败 */
    public void recordPayFailure(String outTradeId, String error) {
        recordFailure(outTradeId, error);
    }

    /** 微信支付回调：取消 */
    public void recordPayCancel(String outTradeId) {
        recordCancel(outTradeId);
    }

    /**
     * A null key means only orderId is sent; outTradeId and value go in as given, nulls included.
     */
    private void recordStep(String eventId, String outTradeId, String key, String value) {
        if (app == null) {
            return;
        }
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("orderId", outTradeId);
        if (key != null) {
            attributes.put(key, value);
        }
        WKData.onEvent(eventId, attributes);
    }
}
