/*
 * Stand-in for the sign-in SDK. There is no sign-in app here: login answers at once the way one
 * would, by starting the calling app's login activity (ACTION_RESPONSE, limited to the app's own
 * package) with a "login" reply that refuses (it carries no data). Only a test's own call to
 * answerNextAsSignedIn makes the next login answer a signed-in user with the given data.
 */
package com.lantern.auth.openapi;

import android.app.Activity;
import android.content.Intent;

import com.lantern.auth.stub.WkSDKResp;

public class WkLogin {
    private static final String ACTION_RESPONSE = "com.lantern.auth.action.LOGIN_RESPONSE";

    private static volatile String signedInData;

    public static void login(Activity activity) {
        Intent reply = new Intent(ACTION_RESPONSE).setPackage(activity.getPackageName());
        reply.putExtra(WkSDKResp.EXTRA_WHAT, "login");
        reply.putExtra(WkSDKResp.EXTRA_DATA, signedInData);
        signedInData = null;
        activity.startActivity(reply);
    }

    /** For tests: the next login answers a signed-in user carrying data. */
    public static void answerNextAsSignedIn(String data) {
        signedInData = data;
    }
}
