/*
 * Public entry point for behaviour statistics. Page and event calls check their ids, capture the
 * time on the calling thread and queue a task through TaskExecutor that forwards the data to the
 * shared EventTracker. Mode changes go straight to SdkConfig.applyMode once an application context
 * is known. Before that they are parked in pendingMode, which init applies along with the overseas
 * and privacy defaults from WKCommon before starting the tracker. The device id and version
 * getters read SdkConfig, WKID or a fixed string.
 */
package com.zennora.data.open;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.wkid.WKID;

import java.util.Map;

/**
 * 行为统计入口类
 */
public class WKData {

    private static Context appContext;
    /**
     * The single tracker shared by every call here and, through getTracker, by the multiprocess
     * service.
     */
    private static EventTracker tracker = new EventTracker();
    /**
     * The mode to apply in init. setModeInternal writes it while appContext is still null, and it
     * starts as 0, the normal mode.
     */
    private static int pendingMode = 0;

    /**
     * 初始化sdk，仅限内部调用
     */
    private static synchronized void init() {
        // 初始化参数
        WKCommon common = WKCommon.getInstance();
        appContext = common.getApplication().getApplicationContext();

        // Applies the mode chosen before init, so an early setDebugMode(true) still takes effect
        // here. applyMode returns at once if that mode is already current.
        SdkConfig.applyMode(pendingMode, appContext);
        SdkConfig.overSea = common.isOverSea();
        // 海外版默认高隐私策略
        if (common.isOverSea()) {
            // Only when WKCommon reports overseas is high privacy forced on; otherwise highPrivacy
            // keeps whatever was set before.
            WKDataConfig.setHighPrivacy(true);
        }

        // 初始化调度器
        WKData.tracker.init(common.getApplication());
    }

    /**
     * 事件统计
     * 
     * @param encryptId 是否加密事件id
     * @param funId 事件id
     * @param attributes 事件参数
     * @param duration 持续时间
     */
    private static void dispatchEvent(final boolean encryptId, final String funId,
            final Map<String, String> attributes, final long duration) {
        if (TextUtils.isEmpty(funId)) {
            Log.w("WKData", "onEvent funId is null");
            return;
        }

        // The time is taken now, on the caller's thread, so the queued task records when the event
        // happened rather than when it ran.
        final long occurTime = System.currentTimeMillis();
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                tracker.onEvent(encryptId, funId, attributes, occurTime, duration);
            }
        });
    }

    /**
     * 配置debug模式，默认为{@code false}
     * 
     * @param isDebugMode 设置是否调试模式
     */
    public static void setDebugMode(boolean isDebugMode) {
        if (isDebugMode) {
            setModeInternal(1, WKData.appContext);
        } else {
            setModeInternal(0, WKData.appContext);
        }
    }

    /**
     * Without a context the mode is only stored; with one it is applied at once. Example:
     * setDebugMode(true) before init sets pendingMode to 1, and init later applies mode 1.
     */
    private static void setModeInternal(int mode, Context context) {
        if (context == null) {
            pendingMode = mode;
        } else {
            SdkConfig.applyMode(mode, context);
        }
    }

    static EventTracker getTracker() {
        return tracker;
    }

    /**
     * 记录页面起始状态，每个页面创建时调用此方法记录页面进入状态
     * 
     * @param pageId 页面id
     */
    public static void onPageStart(final String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            Logger.warn("WKData", "onPageStart page is null");
            return;
        }

        final long occurTime = System.currentTimeMillis();
        TaskExecutor.execute(new Task() {
            public void execute() {
                WKData.getTracker().trackPageStart(pageId, occurTime);
            }
        });
    }

    /**
     * 记录页面终结状态，在每个页面的离开事件方法中调用此方法
     * 
     * @param pageId 页面id
     */
    public static void onPageEnd(final String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            Log.w("WKData", "onPageEnd page is null");
            return;
        }

        final long occurTime = System.currentTimeMillis();
        TaskExecutor.execute(new Task() {
            public void execute() {
                WKData.getTracker().trackPageEnd(pageId, occurTime);
            }
        });
    }

    /**
     * 统计用户事件
     * 
     * @param funId 事件id
     */
    public static void onEvent(String funId) {
        onEvent(funId, null);
    }

    /**
     * 统计用户事件
     * 
     * @param funId 事件id
     * @param attributes 事件参数
     */
    public static void onEvent(String funId, Map<String, String> attributes) {
        onEvent(funId, attributes, -1);
    }

    /**
     * 统计用户事件
     * 
     * @param funId 事件id
     * @param attributes 事件参数
     * @param duration 事件持续时间
     */
    public static void onEvent(final String funId, final Map<String, String> attributes,
            final long duration) {
        // Public events are sent with encryptId true. Internal ones from recordEvent use false.
        dispatchEvent(true, funId, attributes, duration);
    }

    /**
     * 内部事件统计
     * 
     * @param funId 事件id
     * @param attributes 事件参数
     */
    static void recordEvent(String funId, Map<String, String> attributes) {
        // Internal events use encryptId false and a duration of -1, the same value the shorter
        // public overloads pass when no duration is given.
        dispatchEvent(false, funId, attributes, -1);
    }

    /**
     * 设置应用设备id
     * 
     * @param deviceId 设备id
     */
    public static void setAppDeviceId(String deviceId) {
        // Null or empty clears the stored id. A string of only spaces passes this check but trims
        // to empty, so it leaves the previous id unchanged.
        if (TextUtils.isEmpty(deviceId)) {
            SdkConfig.appDeviceId = null;
        }

        if (!TextUtils.isEmpty(deviceId)) {
            String id = deviceId.trim();
            if (!TextUtils.isEmpty(id)) {
                SdkConfig.appDeviceId = id;
            }
        }
    }

    /**
     * 获取SDK内部deviceId
     * 
     * @return deviceId
     */
    public static String getSDKDeviceId(Context context) {
        if (context == null) {
            Logger.error("WKData", "getSDKDeviceId context is null");
            return null;
        }

        // Returns whatever WKID produces for this context; a null context is logged above and
        // gives null instead.
        return WKID.getInstance().get(context);
    }

    /**
     * 获取SDK版本
     * 
     * @return SDK版本号
     */
    public static String getSDKVersion() {
        return "3.0.2";
    }


}
