/*
 * Static entry points called from the game's JS side, each replying through
 * ExportJavaFunction.CallBackToJS under a method name. _initSDK replies at once with null and
 * ignores its arguments. Login has two steps: _loginSDK starts WkLogin, and the result comes back
 * later through _loginSDK_callback.
 */
package net.lanreto.layaboxh5;

import com.lantern.auth.openapi.WkLogin;

import demo.MainActivity;

import layaair.game.browser.ExportJavaFunction;

public class EightWrapper {
    public static void _initSDK(String version, String channel, String sdkID) {
        ExportJavaFunction.CallBackToJS(EightWrapper.class, "_initSDK", null);
    }

    public static void _loginSDK(final String data) {
        // WkLogin.login is posted to the UI thread rather than run on the calling thread.
        MainActivity.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WkLogin.login(MainActivity.MAIN_ACTIVITY);
            }
        });
    }

    public static void _logoutSDK() {
    }

    public static void _loginSDK_callback(String data) {
        // The reply goes out under "_loginSDK" so that JS sees it as the answer to its login call.
        ExportJavaFunction.CallBackToJS(EightWrapper.class, "_loginSDK", data);
    }

    public static void _viewAD() {
    }

    public static void _share(final String platform, final String imageURL, final String data) {
    }
}
