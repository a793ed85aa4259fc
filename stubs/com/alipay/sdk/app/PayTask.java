/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (com.alipay.sdk:alipaysdk-android).
 * The real payV2 opens the Alipay app or Alipay's own pages and waits, without a time limit, for
 * them to finish, which never happens in a test run. This stand-in pays nothing: an order string
 * without biz_content fails (4000), any other order is cancelled by the user (6001), unless a
 * test's own call to setResultStatus sets another Alipay result code.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus every later valid order answers with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        String status = resultStatus;
        String memo = "用户中途取消";
        if (orderInfo == null || !orderInfo.contains("biz_content=")) {
            status = "4000";
            memo = "订单参数错误";
        } else if (!"6001".equals(status)) {
            memo = "";
        }
        result.put("resultStatus", status);
        result.put("memo", memo);
        return result;
    }
}
