/*
 * Receives the wallet's result in intent extras, maps its retcode to a status for
 * WalletPayManager.notifyResult and finishes at once. It does this both on creation and when a new
 * intent arrives.
 */
package com.zennora.open.xpay.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zennora.open.xpay.XPayLog;

public class WalletPayResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResult();
    }

    private void handleResult() {
        // Without extras no result is reported, but the activity still finishes.
        if (getIntent() != null && getIntent().getExtras() != null) {
            final WalletPayManager manager = WalletPayManager.getInstance();
            String what = (String) getIntent().getExtras().get("what");
            Object code = getIntent().getExtras().get("retcode");
            // retcode arrives either as a String, which is parsed as a decimal, or as an Integer;
            // for example, the string "-3" becomes -3.
            int retcode = 0;
            if (code instanceof String) {
                retcode = Integer.parseInt((String) code);
            } else {
                retcode = (Integer) code;
            }
            String remsg = (String) getIntent().getExtras().get("retmsg");
            String data = (String) getIntent().getExtras().get("data");

            XPayLog.d("wifipay onResp   what:" + what + "; retcode:" + retcode + "; remsg:" + remsg + "; data:" + data);
            // Codes 0 and -1 both give status 1, -3 gives status 0 with an empty message, -5 gives
            // -2, and every other code gives -1. Codes not listed here carry retcode and retmsg in
            // the message.
            if (retcode == 0) {
                manager.notifyResult(1, "订单支付成功");
            } else if (-1 == retcode) {
                manager.notifyResult(1, "支付中");
            } else if (-2 == retcode) {
                manager.notifyResult(-1, "支付失败 " + retcode);
            } else if (-3 == retcode) {
                manager.notifyResult(0, "");
            } else if (-4 == retcode) {
                manager.notifyResult(-1, "支付不支持 " + retcode);
            } else if (-5 == retcode) {
                manager.notifyResult(-2, "支付结果未知 " + retcode);
            } else if (-6 == retcode) {
                manager.notifyResult(-1, "登陆失败");
            } else if (-7 == retcode) {
                manager.notifyResult(-1, "查询用户信息失败");
            } else if (-8 == retcode) {
                manager.notifyResult(-1, "查询收银台接口失败");
            } else if (-9 == retcode) {
                manager.notifyResult(-1, "查询零钱或者绑卡信息失败");
            } else {
                manager.notifyResult(-1, "订单支付错误:  retcode= " + retcode + " msg:" + remsg);
            }

        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleResult, which reads getIntent(), sees the new
        // extras instead of the ones from onCreate.
        setIntent(intent);
        handleResult();
    }

}
