package net.lanreto.layaboxh5;

import android.app.Application;

import com.zennora.open.xpay.XPayConfig;
import com.zennora.openapi.WKConfig;

/**
 * WNYSApplication as an integrator fills it in: the same start, with usable values in place of the
 * YOUR_... placeholders (AES takes a 16-byte key and iv), paying through the pay test server
 * (XPayConfig.IS_TEST), which the stand-in serves. Tests and the start run under it
 * (robolectric.properties); the test of the app's own start names WNYSApplication.
 */
public class IntegratorApplication extends Application {
    public static final String APP_ID = "demo-app";
    public static final String AES_KEY = "0123456789abcdef";
    public static final String AES_IV = "fedcba9876543210";

    @Override
    public void onCreate() {
        super.onCreate();
        XPayConfig.IS_TEST = true;
        WKConfig.build(this, APP_ID, AES_KEY, AES_IV, "demo-md5-key", "wifinormal")
                .setOverSea(false)
                .init();
    }
}
