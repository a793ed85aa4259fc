/*
 * Holds one shared set of app settings: the application, an app id, an AES key and IV, an MD5 key,
 * a channel and an over-sea flag. A single set call fills them all, and any code reads them back
 * through the getters on the one instance.
 */
package com.zennora.openapi.common;

import android.app.Application;

/**
 * The configuration WKConfig.init() was given, for every module to read.
 */
public class WKCommon {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * object.
     */
    private static final WKCommon INSTANCE = new WKCommon();

    private Application application;
    private String appId;
    private String aesKey;
    private String aesIv;
    private String md5Key;
    private String channel;
    private boolean overSea;

    public static WKCommon getInstance() {
        return INSTANCE;
    }

    /**
     * Overwrites all seven values together, so a second call replaces every earlier value. Until
     * the first call, the strings read null and isOverSea reads false.
     */
    public void set(Application application, String appId, String aesKey, String aesIv,
            String md5Key, String channel, boolean overSea) {
        this.application = application;
        this.appId = appId;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.md5Key = md5Key;
        this.channel = channel;
        this.overSea = overSea;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isOverSea() {
        return overSea;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getAesIv() {
        return aesIv;
    }

    public String getMd5Key() {
        return md5Key;
    }
}
