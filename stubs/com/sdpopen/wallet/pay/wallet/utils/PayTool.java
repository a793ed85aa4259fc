/*
 * Stand-in for the wallet SDK's PayTool (com.sdpopen wallet, not served). It pays nothing: it
 * answers through the cashier request's scheme (xpay://wallet/WalletPayResultActivity) with the
 * extras the wallet sends back (what, retcode, retmsg, data). The answer is -3, cancelled by the
 * user, unless a test's own call to setRetcode sets another; a wallet not initialised or an order
 * without a prepay id answers -2, failed.
 */
package com.sdpopen.wallet.pay.wallet.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone;
import com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest;
import com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance.WalletApi;

public class PayTool {

    private static final PayTool instance = new PayTool();
    private static volatile int retcode = -3;
    private static volatile String retmsg = "用户取消";

    public static PayTool getInstance() {
        return instance;
    }

    /** For tests: the retcode and retmsg every later valid order answers with. */
    public static void setRetcode(int code, String msg) {
        retcode = code;
        retmsg = msg;
    }

    public void startPay(Context context, PreOrderRespone preOrder, CashierRequest request) {
        int code = retcode;
        String msg = retmsg;
        if (WalletApi.getParams() == null || preOrder == null || TextUtils.isEmpty(request.getPrepayId())) {
            code = -2;
            msg = "订单参数错误";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getScheme()));
        intent.setPackage(request.getmPackage());
        intent.putExtra("what", "pay");
        intent.putExtra("retcode", String.valueOf(code));
        intent.putExtra("retmsg", msg);
        intent.putExtra("data", request.getPrepayId());
        context.startActivity(intent);
    }
}
