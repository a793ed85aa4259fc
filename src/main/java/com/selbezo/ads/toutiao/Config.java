package com.selbezo.ads.toutiao;

import android.app.Activity;

/**
 * Settings read by AdNative. MAIN_ACTIVITY, APPID and APPNAME must be set before it is
 * constructed, while the code IDs are read at each load.
 */
public class Config {
    public static Activity MAIN_ACTIVITY;
    
    public static String APPID = "YOUR_TOUTIAO_APP_ID";
    public static String APPNAME = "APP测试媒体";
    public static String BANNERCODEID = "YOUR_TOUTIAO_BANNER_CODE_ID";
    public static String RVCODEID = "YOUR_TOUTIAO_REWARD_VIDEO_CODE_ID";

    public static void setAPPID(String appId) {
        APPID = appId;
    }

    public static void setAPPNAME(String appName) {
        APPNAME = appName;
    }

    public static void setBANNERCODEID(String bannerCodeId) {
        BANNERCODEID = bannerCodeId;
    }
    
    public static void setRVCODEID(String rvCodeId) {
        RVCODEID = rvCodeId;
    }
}
