/*
 * Picks the pay server base URL. getUrl appends path to the test or production base according to
 * IS_TEST, read at each call, so changing the flag affects later requests.
 */
package com.zennora.open.xpay;

public class XPayConfig {

    public static final String TEST_PAY_SERVER_BASE_URL = "http://finance-pai-test.pay-server.example";
    public static final String PRODUCT_PAY_SERVER_BASE_URL = "https://pai.pay-server.example/xpay-pai-show-1.0.1-prod";

    public static boolean IS_TEST = false;
    public static boolean IS_PAY_PAGE_PARAM_MOCK = false;
    public static boolean IS_WXPAY_MOCK = false;

    public static String getUrl(String path) {
        if (IS_TEST) {
            return TEST_PAY_SERVER_BASE_URL + path;
        } else {
            return PRODUCT_PAY_SERVER_BASE_URL + path;
        }
    }


}
