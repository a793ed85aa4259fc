package com.selbezo.ads.gdtunion;

import android.app.Activity;

/**
 * Static settings shared by Banner and RewardVideo. Set them before constructing either one.
 */
public class Config {
    public static Activity MAIN_ACTIVITY;
    
    public static String APPID = "YOUR_GDT_APP_ID";
    public static String BANNERID = "YOUR_GDT_BANNER_ID";
    public static String RVID = "YOUR_GDT_REWARD_VIDEO_ID";

    public static void setAPPID(String appId) {
        APPID = appId;
    }

    public static void setBANNERID(String bannerId) {
        BANNERID = bannerId;
    }
    
    public static void setRVID(String rvId) {
        RVID = rvId;
    }
}
