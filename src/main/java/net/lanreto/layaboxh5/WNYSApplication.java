/*
 * Sets up WKConfig once in Application.onCreate, before any activity starts, so the login SDK used
 * by EightWrapper is ready.
 */
package net.lanreto.layaboxh5;

import android.app.Application;

import com.zennora.openapi.WKConfig;

public class WNYSApplication extends Application {
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String AES_KEY = "YOUR_AES_KEY";
    private static final String AES_IV = "YOUR_AES_IV";
    private static final String MD5_KEY = "YOUR_MD5_KEY";
    private static final String CHANNEL = "wifinormal";

    @Override
    public void onCreate() {
        // The base call must come first so the Application is fully created before the SDK uses it
        // as a context.
        super.onCreate();
        WKConfig.build(this, APP_ID, AES_KEY, AES_IV, MD5_KEY, CHANNEL)
                .setOverSea(false)
                .init();
    }
}
