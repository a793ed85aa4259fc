package com.zennora.data.open;

import android.content.Context;

/**
 * SDK配置
 */
public class SdkConfig {

    // 海外版标识
    public static boolean overSea = false;
    // 高隐私模式
    public static boolean highPrivacy = false;
    // 应用设备id
    public static String appDeviceId = null;

    public static boolean initialized = false;

    /**
     * -1 matches no mode, so the first applyMode call always runs.
     */
    static int currentMode = -1;
    // 影响各种间隔的设置
    private static boolean highFrequency;
    // 报警日志开关
    public static boolean reportEnabled = true;
    // 快速缓存开关
    public static boolean cacheEnabled = true;
    // 调试开关
    public static boolean debugEnabled = false;
    // 批量发送开关
    static boolean batchEnabled = false;
    // 实时发送开关
    static boolean realtimeEnabled = false;
    // 重试开关
    static boolean retryEnabled = false;
    // 数据等级
    public static int dataLevel = 0;
    // 自定义发送间隔，-1未启用
    private static long customInterval = -1;

    static void applyMode(int mode, Context context) {
        // Repeating the current mode is skipped, so loggers are not reset and registered again.
        if (currentMode == mode) {
            return;
        }

        // 重置日志策略
        Logger.reset();

        // Modes 2 and 3 set highFrequency, which shortens every interval below. Mode 3 differs from
        // 2 by data level 2 and no batching. An unknown mode leaves the flags untouched but still
        // gets the ErrorReporter and becomes currentMode.
        switch (mode) {
            // 正常模式
            case 0:
                dataLevel = 0;
                highFrequency = false;
                debugEnabled = false;
                batchEnabled = true;
                realtimeEnabled = true;
                retryEnabled = true;
                SdkSettings.batchInterval = 10000;
                Logger.register(new DefaultStrategy());
                break;
            // 调试模式
            case 1:
                dataLevel = 1;
                highFrequency = false;
                debugEnabled = true;
                batchEnabled = false;
                realtimeEnabled = false;
                retryEnabled = false;
                SdkSettings.batchInterval = 1000;
                Logger.register(new DebugStrategy());
                break;
            case 2:
                dataLevel = 1;
                highFrequency = true;
                debugEnabled = false;
                batchEnabled = true;
                realtimeEnabled = true;
                retryEnabled = true;
                SdkSettings.batchInterval = 1000;
                Logger.register(new BatchStrategy());
                break;
            case 3:
                dataLevel = 2;
                highFrequency = true;
                debugEnabled = false;
                batchEnabled = false;
                realtimeEnabled = true;
                retryEnabled = true;
                SdkSettings.batchInterval = 1000;
                Logger.register(new BatchStrategy());
                break;
            default:
                break;
        }

        // 注册错误报告
        Logger.register(new ErrorReporter(context));

        // This is set last, so an unknown mode is also recorded and will not be applied again.
        currentMode = mode;
    }

    /**
     * 获取消息发送间隔，单位：毫秒
     */
    public static long getSendInterval() {
        // highFrequency is true only in modes 2 and 3. In those modes sending happens every 2 s
        // instead of every 60 s.
        if (highFrequency) {
            return 2000;
        }

        return 60000;
    }

    /**
     * 获取消息flush间隔，单位：毫秒
     */
    public static long getFlushInterval() {
        if (highFrequency) {
            return 60000;
        }

        return 1000 * 60 * 30; // 30 minutes
    }

    /**
     * 获取数据过期间隔，单位：毫秒
     */
    public static long getExpireInterval() {
        if (highFrequency) {
            return 1000 * 60 * 15; // 15 minutes
        }

        // 1000*60*60*24*7 = 604,800,000 ms. That stays within int range, so the int multiplication
        // does not overflow before widening to long.
        return 1000 * 60 * 60 * 24 * 7; // 7 days
    }

    /**
     * 获取消息重试间隔，单位：毫秒
     */
    public static long getRetryInterval() {
        if (highFrequency) {
            return 120 * 1000;
        }

        return 1000 * 60 * 60 * 24 * 7; // 7 days
    }

    /**
     * 获取自定义发送间隔<br>
     * 未自定义时按highFrequency返回默认值
     */
    public static long getCustomInterval() {
        // -1 means no custom interval is set. The fallback is then 5 s in high-frequency modes and
        // 30 s otherwise.
        if (customInterval == -1) {
            if (highFrequency) {
                return 5 * 1000;
            } else {
                return 30 * 1000;
            }
        } else {
            return customInterval;
        }
    }
}
