/*
 * Records analytics events for the app. In the main process, init starts the sequence store and
 * online status, registers EventRecorder and optional collectors with TriggerManager under named
 * triggers, and then listens to activity lifecycle. In other processes init hands over to
 * MultiProcessAgent if the multi-process service is declared. Automatic page events, manual page
 * events and custom events all pass through onEvent. onEvent either forwards from a sub-process or
 * calls saveEvent, which passes the event to EventRecorder with the current session id and nudges
 * the MAX_COUNT trigger. Every recording path does nothing until init has set initialized.
 */
package com.zennora.data.open;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

class EventTracker {

    private Context appContext;
    private boolean initialized = false;
    private SessionManager sessionManager = SessionManager.getInstance();
    private TriggerManager triggerManager;
    /**
     * Last activity reported by onPageStart, sent as "pre" on the next one. It is only touched
     * inside synchronized methods.
     */
    private String lastPage;
    /**
     * Start times of manually tracked pages, keyed by trimmed name and read by trackPageEnd to
     * compute "dur". The concurrent map and atomic reference are used because trackPageStart and
     * trackPageEnd are not synchronized.
     */
    private Map<String, Long> pageStartTimes = new ConcurrentHashMap<>();
    private AtomicReference<String> previousPage = new AtomicReference<>("");


    /**
     * Synchronized and guarded by initialized, so a repeated call only logs a warning. In a
     * non-main process, initialized becomes true only when the multi-process service is declared;
     * otherwise it stays false and later calls keep warning.
     */
    synchronized void init(Application application) {
        if (initialized) {
            Log.w("WKData", "already initialized");
            return;
        }
        this.appContext = application.getApplicationContext();
        if(!NetworkUtils.isMainProcess(appContext)){
            if(NetworkUtils.isMultiProcessServiceDeclared(appContext)){
                MultiProcessAgent.init(application);
                initialized = true;
            }else{
                warnNotConfigured();
            }
            return;
        }
        triggerManager = TriggerManager.getInstance();
        ConfigManager.getInstance().setContext(appContext);
        if (NetworkUtils.isMainProcess(appContext)) {
            NetworkUtils.initMainProcess(appContext);
        }
        SequenceStore.getInstance().start(appContext);
        OnlineStatus.getInstance().init(application, SdkConfig.overSea);
        // EventRecorder is registered under two lists of trigger names. TriggerManager itself is
        // started only at the end of init, after every registration.
        triggerManager.register(EventRecorder.getInstance(appContext), "MAX_COUNT", "USER_PRESENT", "SCREEN_OFF", "SCREEN_ON", "PROCESS_START", "START_DELAY_3_SECONDS", "SCREEN_ON_3_SECONDS", "APP_BACKGROUND", "NETWORK_CONNECT", "ACTIVITY_DESTROY");
        triggerManager.register(EventRecorder.getInstance(appContext), "MAX_DELAY", "MAX_COUNT", "SCREEN_OFF", "START_DELAY_3_SECONDS", "SCREEN_ON_3_SECONDS", "APP_BACKGROUND", "NETWORK_CONNECT", "ACTIVITY_DESTROY");
        sessionManager.init(appContext);
        // App-list collection runs only when batching is enabled and high-privacy mode is off.
        if (SdkConfig.batchEnabled && !SdkConfig.highPrivacy) {
            AppListManager appListManager = AppListManager.getInstance();
            appListManager.init(appContext);
            triggerManager.register(appListManager, "MAX_DELAY");
            triggerManager.register(appListManager.getUploader(), "MAX_COUNT");
        }
        if (SdkConfig.realtimeEnabled) {
            ConnectivityUploader connectivityUploader = ConnectivityUploader.getInstance();
            connectivityUploader.register(appContext);
            triggerManager.register(connectivityUploader, "MAX_DELAY");
        }
        if (SdkConfig.retryEnabled) {
            DcdauRecorder dcdauRecorder = DcdauRecorder.getInstance();
            dcdauRecorder.init(appContext);
            triggerManager.register(dcdauRecorder, "PROCESS_START", "MAX_DELAY", "USER_PRESENT", "NETWORK_CONNECT", "SCREEN_ON", "SCREEN_OFF", "APP_BACKGROUND", "ACTIVITY_DESTROY");
        }

        triggerManager.register(new AppVersionTracker(appContext), "PROCESS_START");
        AppStateMonitor.init(application);

        TestEventSender.getInstance().checkProvider(application);

        // Set before the lifecycle listener is added and triggerManager.init runs, so callbacks
        // those cause pass the initialized checks.
        initialized = true;
        AppStateMonitor.getInstance().addListener(new ActivityCallback());
        triggerManager.init(application);
    }

    private void warnNotInitialized(){
        if(!initialized){
            Log.e("WKData","WkAnalyticsAgent or MultiProcessAgent has not initialized!!！\n Main process should initialize with WkAnalyticsAgent.startWithConfigure, non-main process should initialize with MultiProcessAgent.startWithContext. ");
        }
    }
    private void warnNotConfigured(){
        Log.w("WKData","WKDataMultiprocessService not config in manifest for non-main process!!!");
    }

    /**
     * Called on a TaskExecutor thread from ActivityCallback. It sends "$auto_page_s" with the
     * activity name, "sub"=1 for sub-process pages and the previous activity as "pre", then
     * informs the session manager. Opening A then B gives B's event pre=A.
     */
    synchronized void onPageStart(String activity, int activityHash, long timestamp, boolean fromSubProcess) {
        try {
            if(TextUtils.isEmpty(activity)){
                return;
            }
            if (!initialized) {
                warnNotInitialized();
                return;
            }
            //非主进程不上报页面事件
            if (!NetworkUtils.isMainProcess(appContext)) {
                return;
            }

            HashMap<String, String> map = new HashMap<>(1);
            map.put("page", activity);
            if(fromSubProcess){
                map.put("sub","1");
            }
            if (!TextUtils.isEmpty(lastPage)) {
                map.put("pre", lastPage);
            }
            lastPage = activity;
            onEvent(false, "$auto_page_s", map, timestamp, -1);
            sessionManager.onPageResume(activity, activityHash, timestamp);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Sends "$auto_page_e" with the given duration and pauses the session page, then asks
     * TriggerManager to check the MAX_COUNT trigger. Through saveEvent, "dur" is added only when
     * the duration is above zero.
     */
    synchronized void onPageEnd(String activity, int activityHash, long startTime, long duration, boolean fromSubProcess) {
        try {
            if(!initialized){
                warnNotInitialized();
                return;
            }

            //非主进程不上报页面事件
            if (!NetworkUtils.isMainProcess(appContext)) {
                return;
            }

            Logger.d("Activity[%s] duration[%s]", activity, duration);
            HashMap<String, String> map = new HashMap<>(3);
            map.put("page", activity);
            if(fromSubProcess){
                map.put("sub","1");
            }
            onEvent(false, "$auto_page_e", map, startTime, duration);
            sessionManager.onPagePause(activity, activityHash, startTime);
            triggerManager.notifyMaxCount();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Manual page tracking. The name is trimmed, and empty or whitespace-only names are ignored.
     * The previous manual page goes into "pre", and the start time is stored for the matching
     * trackPageEnd.
     */
    void trackPageStart(String pageName, long startTime) {
        // 页面名称前后没有空白字符
        if(TextUtils.isEmpty(pageName)){
            return;
        }
        pageName = pageName.trim();
        if(TextUtils.isEmpty(pageName)){
            return;
        }

        final HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("page", pageName);
        if (!TextUtils.isEmpty(previousPage.get())) {
            map.put("pre",previousPage.get());
        }
        previousPage.set(pageName);
        pageStartTimes.put(pageName, startTime);
        onEvent(false, "pages", map, startTime, -1L);
    }


    /**
     * When a start was stored for this name, "dur" is the end time minus the start time, for
     * example 4500 - 1000 = 3500. The stored start and previousPage are then cleared. Without a
     * stored start, the "pagee" event is sent with no "dur".
     */
    void trackPageEnd(String pageName, long endTime) {
        // 页面名称前后没有空白字符
        if(TextUtils.isEmpty(pageName)){
            return;
        }
        pageName = pageName.trim();
        if(TextUtils.isEmpty(pageName)){
            return;
        }
        final HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("page", pageName);
        if (pageStartTimes.containsKey(pageName)) {
            long duration = endTime - pageStartTimes.get(pageName) ;
            map.put("dur", duration + "");
            previousPage.set("");
            pageStartTimes.remove(pageName);
        }
        // Passing -1 keeps saveEvent from adding its own "dur", so the one computed above stays.
        onEvent(false, "pagee", map, endTime, -1L);
    }

    /**
     * Copies the attributes into a new map, so the caller's map is never changed. "dur" is added
     * only for a duration above 0, so both -1 and 0 mean none, and a positive duration overwrites
     * any "dur" already in the attributes. The event id is trimmed, and an empty id is dropped
     * with a warning.
     */
    private void saveEvent(boolean encryptId, String eventId,final Map<String, String> attributes, long startTime, long duration) {

        if (!initialized) {
            warnNotInitialized();
            return;
        }

        if(TextUtils.isEmpty(eventId)) {
            Log.w("WKData","onEvent funId is empty");
            return;
        }

        eventId = eventId.trim();
        if(TextUtils.isEmpty(eventId)) {
            Log.w("WKData","onEvent funId is empty");
            return;
        }

        //非主进程不保存事件
        if(!NetworkUtils.isMainProcess(appContext)) {
            Logger.d("save event on sub process");
            return;
        }
        if (encryptId) {
            eventId = NetworkUtils.transformEventId(eventId);
        }

        // Compared after any id transformation, so only an id that is "pagee" at this point
        // refreshes the session's last active time.
        if ("pagee".equals(eventId)) {
            sessionManager.updateLastActiveTime();

        }
        //deal duration
        final HashMap<String, String> durationMap = new HashMap<>();
        if (attributes != null && attributes.size() > 0) {
            durationMap.putAll(attributes);
        }

        if (duration > 0) {
            durationMap.put("dur", duration + "");
        }

        // The session id is read when the event is saved, not taken from the event's own time.
        String sessionId = sessionManager.getSessionId();
        EventRecorder.getInstance(appContext).recordEvent(eventId, durationMap, sessionId, startTime);
        triggerManager.notifyMaxCount();

    }

    /**
     * In a non-main process the event is forwarded to the main process when the service is
     * declared, and otherwise dropped with a warning; only the main process saves it.
     */
    void onEvent(boolean encryptId, String eventId,final Map<String, String> attributes, long startTime, long duration){
        if (!initialized) {
            warnNotInitialized();
            return;
        }

        if (!NetworkUtils.isMainProcess(appContext)) {
            if(NetworkUtils.isMultiProcessServiceDeclared(appContext)){
                //非主进程会转发到主进程
                MultiProcessAgent.onEvent(encryptId,eventId,attributes,startTime,duration);
            }else{
                warnNotConfigured();
            }
           return;
        }
        saveEvent(encryptId,eventId,attributes,startTime,duration);
        
    }

    /**
     * Records an internal event ($error, $u_err) with its own time, through WKData's tracker.
     */
    static void track(String eventId, Map<String, String> attributes, long time, long duration) {
        WKData.getTracker().onEvent(false, eventId, attributes, time, duration);
    }

    /**
     * Pushes activity start and end onto TaskExecutor so the work runs off the lifecycle callback.
     * The other callbacks are ignored.
     */
    class ActivityCallback implements LifecycleListener {

        @Override
        public void onActivityStart(final String activity, final int activityHash, final long timestamp) {
            TaskExecutor.execute(new Task() {
                @Override
                public void execute() {
                    onPageStart(activity, activityHash, timestamp, false);
                }
            });
        }

        @Override
        public void onActivityEnd(final String activity, final int activityHash, final long startTime, final long endTime, final long duration) {
            TaskExecutor.execute(new Task() {
                @Override
                public void execute() {
                    onPageEnd(activity, activityHash, endTime, duration, false);
                }
            });
        }

        @Override
        public void onFlushTick(long lastActiveTime, long tickTime, long delta) {

        }

        @Override
        public void onTimerTick(long lastActiveTime, long tickTime, long delta) {

        }

        @Override
        public void onSessionEvent(String activity, int activityHash) {

        }

        @Override
        public void onStateChange(long timestamp, boolean foreground) {

        }
    }
}
