/*
 * Stand-in for the sign-in SDK's reply: decode reads the fields a sign-in answer carries (what it
 * answers and its data; a refusal carries none) from the intent the stand-in WkLogin sends back.
 */
package com.lantern.auth.stub;

import android.content.Intent;

public class WkSDKResp {
    public static final String EXTRA_WHAT = "what";
    public static final String EXTRA_DATA = "data";

    public String mWhat;
    public String mData;

    public static WkSDKResp decode(Intent intent) {
        WkSDKResp resp = new WkSDKResp();
        if (intent != null) {
            resp.mWhat = intent.getStringExtra(EXTRA_WHAT);
            resp.mData = intent.getStringExtra(EXTRA_DATA);
        }
        return resp;
    }
}
