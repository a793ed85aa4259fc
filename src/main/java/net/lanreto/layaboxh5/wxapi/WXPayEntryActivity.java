package net.lanreto.layaboxh5.wxapi;

import com.zennora.open.xpay.PayResultActivity;

/**
 * WeChat answers a payment at "<package>.wxapi.WXPayEntryActivity"; the pay SDK's result page
 * handles it, and PayActivity opens it the same way for the other channels.
 */
public class WXPayEntryActivity extends PayResultActivity {
}
