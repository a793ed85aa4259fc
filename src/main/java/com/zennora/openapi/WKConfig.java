package com.zennora.openapi;

import android.app.Application;

import com.zennora.openapi.common.WKCommon;

import java.lang.reflect.Method;

/**
 * Configures the SDK core and starts the modules present in the app:
 * {@code WKConfig.build(app, appId, aesKey, aesIv, md5Key, channel).setOverSea(false).init()}.
 */
public class WKConfig {

    private final Application application;
    private final String appId;
    private final String aesKey;
    private final String aesIv;
    private final String md5Key;
    private final String channel;
    private boolean overSea = false;

    private WKConfig(Application application, String appId, String aesKey, String aesIv,
            String md5Key, String channel) {
        this.application = application;
        this.appId = appId;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.md5Key = md5Key;
        this.channel = channel;
    }

    public static WKConfig build(Application application, String appId, String aesKey,
            String aesIv, String md5Key, String channel) {
        return new WKConfig(application, appId, aesKey, aesIv, md5Key, channel);
    }

    public WKConfig setOverSea(boolean overSea) {
        this.overSea = overSea;
        return this;
    }

    /**
     * Makes the configuration readable through WKCommon, then starts the analytics and pay
     * modules through their internal init().
     */
    public void init() {
        WKCommon.getInstance().set(application, appId, aesKey, aesIv, md5Key, channel, overSea);
        startModule("com.zennora.data.open.WKData");
        startModule("com.zennora.open.xpay.WKXPay");
    }

    // Modules are optional classes reached by name, like the wallet in WalletPayManager; a module
    // that is missing or fails to start is skipped.
    private static void startModule(String className) {
        try {
            Method init = Class.forName(className).getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
