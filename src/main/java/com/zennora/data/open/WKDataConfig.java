/*
 * Static settings the host app sets and the SDK reads back through getters: the
 * allowGrantLocationPermission flag (true by default) and the alwaysGetImei flag (false by
 * default). High privacy is not held here at all; its setter writes straight into
 * SdkConfig.highPrivacy.
 */
package com.zennora.data.open;

public class WKDataConfig {

    private static boolean allowGrantLocationPermission = true;
    private static boolean alwaysGetImei = false;

    /**
     * 是否允许SDK在运行时动态申请定位权限
     * 
     * @param allow 是否允许，默认为{@code true}
     */
    public static void allowGrantLocationPermission(boolean allow) {
        allowGrantLocationPermission = allow;
    }

    /**
     * SDK是否允许在运行时动态申请定位权限
     * 
     * @return 默认为{@code true}
     */
    public static boolean isAllowGrantLocationPermission() {
        return allowGrantLocationPermission;
    }

    /**
     * 是否坚持要去获取imei
     */
    public static boolean isAlwaysGetImei() {
        return alwaysGetImei;
    }

    /**
     * 设置是否坚持要去获取imei
     * 
     * @param alwaysGetImei 是否坚持获取imei
     */
    public static void setAlwaysGetImei(boolean alwaysGetImei) {
        WKDataConfig.alwaysGetImei = alwaysGetImei;
    }

    /**
     * 是否启动高隐私策略
     * 
     * @param enabled 是否启动，默认为{@code false}
     */
    public static void setHighPrivacy(boolean enabled) {
        SdkConfig.highPrivacy = enabled;
    }

}
