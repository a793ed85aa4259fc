/*
 * Stand-in for the sign-in SDK's reply: decode reads the fields a sign-in answer carries (what it
 * answers, its code, its data) from the intent the stand-in WkLogin sends back.
 */
package com.lantern.auth.stub;

import android.content.Intent;

public class WkSDKResp {
    public static final String EXTRA_WHAT = "what";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";

    /** 0 signed in; any other value refused. */
    public static final int CODE_OK = 0;
    public static final int CODE_REFUSED = -1;

    public String mWhat;
    public int mCode = CODE_REFUSED;
    public String mData;

    public static WkSDKResp decode(Intent intent) {
        WkSDKResp resp = new WkSDKResp();
        if (intent != null) {
            resp.mWhat = intent.getStringExtra(EXTRA_WHAT);
            resp.mCode = intent.getIntExtra(EXTRA_CODE, CODE_REFUSED);
            resp.mData = intent.getStringExtra(EXTRA_DATA);
        }
        return resp;
    }
}
