/*
 * Tracks the current session id, last active time and user id in memory, with a SharedPreferences
 * copy under "__wk_agent_session". Page resume gets or creates a session and marks the app as in
 * the foreground, and page pause marks it as in the background; both stamp the last active time. A
 * new session gets a dashless UUID, and a "sessions" event is saved to EventStore and passed to
 * SessionTracker. init must run first. onPageResume, onPagePause, getSessionId, setUserId and
 * logout only log and return a default before that. Expiry of a stale session, the pending event
 * count and user id writes run on TaskExecutor.
 */
package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private Context context;
    /**
     * Created lazily by getPrefs. It holds the keys current, lastActive, __e and userId.
     */
    private volatile SharedPreferences prefs;
    private final AtomicReference<String> sessionId = new AtomicReference<>("");
    /**
     * Kept after the current id is cleared, so getLastSessionId can still return the previous
     * session.
     */
    private final AtomicReference<String> lastSessionId = new AtomicReference<>("");
    /**
     * -1 means no activity recorded in memory, and getLastActiveTime then falls back to prefs.
     */
    private final AtomicLong lastActiveTime = new AtomicLong(-1);
    private final AtomicBoolean inForeground = new AtomicBoolean(false);
    private boolean isFirstSession = true;
    /**
     * Stays -1 until the background count finishes. While it is -1, a new session carries no rc.
     */
    private int pendingEventCount = -1;
    private boolean initialized = false;
    private String userId;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private SessionManager() {
    }

    /**
     * The context is set before the tasks are queued, because the expiry task reads prefs through
     * it. Both tasks may finish after init returns.
     */
    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        this.context = context;

        expireSessionOnInit();
        loadPendingEventCount(context);

        initialized = true;
    }

    private void loadPendingEventCount(final Context targetContext) {
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                pendingEventCount = EventStore.getInstance().countEvents(targetContext);
            }
        });
    }

    /**
     * Double-checked locking on the volatile field creates the prefs only once. It needs the
     * context set by init.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null){
            synchronized (SessionManager.this){
                if (prefs == null){
                    prefs = context.getSharedPreferences("__wk_agent_session", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    /**
     * 页面的resume和pause作用简述
     * 1、获取或生成session
     * 2、更新tracker的状态
     */
    public void onPageResume(final String activityName, int activityHash, long startTime) {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return;
        }
        // The session check runs while inForeground is still false from the last pause, so
        // isSessionTimedOut can report a timeout. Setting foreground first would make that check
        // always return false.
        getOrCreateSession(activityName, false);
        inForeground.set(true);
        updateLastActiveTime();
        SessionTracker.getInstance(context).onResume();
    }

    public synchronized void updateLastActiveTime() {
        lastActiveTime.set(System.currentTimeMillis());
        saveLastActiveTime(lastActiveTime.get());
    }

    public void onPagePause(final String activityName, int activityHash, long startTime) {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return;
        }
        SessionTracker.getInstance(context).onPause();
        // The active time is stamped before leaving the foreground, so the timeout interval is
        // counted from this pause.
        updateLastActiveTime();
        inForeground.set(false);
    }

    /**
     * Before init this returns a fixed 32-character placeholder, and when there is no current
     * session it returns a different fixed value. Callers never get null or empty.
     */
    public synchronized String getSessionId() {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return "99999999999999999999999999999999";
        }
        String sessionId = getCurrentSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            return sessionId;
        }
        return "00000000000000000000000000000000";
    }

    /**
     * The field changes at once, so getUserId sees the new id. Prefs are written on a background
     * task.
     */
    public synchronized void setUserId(final String userId) {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return;
        }
        this.userId = userId;
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                saveUserId(userId);
            }
        });
    }

    public synchronized void logout() {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return;
        }
        // Set to "" rather than null, so getUserId returns empty without rereading prefs.
        this.userId = "";
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                clearUserId();
            }
        });
    }

    private void saveUserId(String userId) {
        getPrefs().edit().putString("userId", userId).commit();
    }

    private void clearUserId() {
        getPrefs().edit().remove("userId").commit();
    }

    /**
     * Not synchronized. userId is null only before the first read, which loads it from prefs with
     * "" as the default.
     */
    public String getUserId() {
        if (userId != null) {
            return userId;
        }
        userId = getPrefs().getString("userId", "");
        return userId;
    }

    private void expireSessionOnInit() {
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                expireSession(false);
            }
        });
    }

    /**
     * Does nothing when there is no session or no recorded activity, or, unless forced, when the
     * session has not timed out. force only replaces the time so that the -1 check passes.
     * Otherwise it clears the id and the active time in both memory and prefs.
     */
    private synchronized void expireSession(boolean force) {
        String sessionId = getCurrentSessionId();
        long lastActiveTime = getLastActiveTime();
        if (force) {
            lastActiveTime = System.currentTimeMillis();
        }
        if (TextUtils.isEmpty(sessionId) || lastActiveTime == -1 || (!force && !isSessionTimedOut())) {
            return;
        }
        this.lastActiveTime.set(-1L);
        saveLastActiveTime(-1);
        this.sessionId.set("");
        saveCurrentSessionId("");

    }

    /**
     *
     * @return the last session id, without provided session timeout interval
     */
    public synchronized String getLastSessionId() {

        String currentSessionId = getCurrentSessionId();
        // update the last session id if the current session id is not null
        if (!TextUtils.isEmpty(currentSessionId)) {
            lastSessionId.set(currentSessionId);
        }

        return lastSessionId.get();
    }

    /**
     * Returns whether a session was created, along with its id. A stale id and active time are
     * cleared first, then a new session is made.
     */
    private synchronized Pair<Boolean, String> getOrCreateSession(String lastActivity, boolean
            isExtra) {
        String currentSessionId = getCurrentSessionId();
        if (isSessionTimedOut() || TextUtils.isEmpty(currentSessionId)) {
            expireSession(false);
            String newSessionId = createSession(lastActivity, isExtra);
            return Pair.create(true, newSessionId);
        }
        return Pair.create(false, currentSessionId);
    }

    private synchronized String createSession(String activity, boolean isExtra) {
        // newSessionId sets lastActiveTime to now, so the value read next is the creation time,
        // and the sessions event is stamped with it.
        final String newSessionId = newSessionId();
        Logger.d("new session[%s] create by activity[%s]", newSessionId, activity);

        long lastActiveTime = this.lastActiveTime.get();

        Map<String, String> ext = new HashMap<>();
        if (isFirstSession) {
            ext.put("isBoot", "1");
            if (pendingEventCount != -1 && OnlineStatus.getInstance().isOnline()) {
                ext.put("rc", String.valueOf(pendingEventCount));
            }
        }
        if (!TextUtils.isEmpty(activity)) {
            ext.put("page", activity);
        }
        if (isExtra) {
            ext.put("isExtra", "1");
        }
        if (SpaceUtils.hasSpaceInfo()) {
            long freeSpace = SpaceUtils.freeSpace();
            ext.put("freeSpace", SpaceUtils.formatFileSize(context, freeSpace));
        }
        String userId = getUserId();
        if (!TextUtils.isEmpty(userId)) {
            ext.put("$uid", userId);
        }
        // The event takes the next insert sequence, is saved to EventStore and is passed to
        // SessionTracker, in that order.
        long seq = SequenceStore.getInstance().nextInsertSeq(context);
        AnalyticsEvent startEvent = new AnalyticsEvent(context, "sessions", ext,
                lastActiveTime, seq, newSessionId);
        EventStore.getInstance().saveEvent(context, startEvent);
        SessionTracker.getInstance(context).track(startEvent);

        isFirstSession = false;
        return newSessionId;
    }

    private synchronized String getCurrentSessionId() {
        String sessionValue = null;
        //如果内存中的sessionId有值，则直接获取
        if (!TextUtils.isEmpty(sessionId.get())) {
            sessionValue = sessionId.get();
        } else {
            //内存中的sessionId为空时，从sp中取一下
            String tmpSessionId = loadCurrentSessionId();
            //tmpSessionId是否有值
            if (!TextUtils.isEmpty(tmpSessionId)) {
                sessionId.set(tmpSessionId);
                sessionValue = sessionId.get();
            }
        }
        return sessionValue;
    }

    /**
     * A session never times out while the app is in the foreground. Otherwise it times out when
     * the last active time plus SdkConfig.getCustomInterval() is before now. For example, with an
     * interval of 30000 ms and last activity at 1000, any time after 31000 counts as timed out.
     * With no recorded time (-1), the sum stays below any current clock time, so the session
     * counts as timed out.
     */
    private synchronized boolean isSessionTimedOut() {
        if (inForeground.get()) {
            return false;
        }

        long lastActiveTime = getLastActiveTime();
        long now = System.currentTimeMillis();

        return lastActiveTime + SdkConfig.getCustomInterval() < now;
    }

    //控制获得最后活跃时间的存储方式 lastActiveTime>sp。如果两者都没有，则后者的value为-1
    private synchronized long getLastActiveTime() {
        if (lastActiveTime.get() != -1) {
            return lastActiveTime.get();
        }
        long time = getStoredLastActiveTime();
        if (time != -1) {
            lastActiveTime.set(time);
        }
        return time;
    }

    //重点：生成出新的sessionid
    private synchronized String newSessionId() {
        // The id and the time go to both memory and prefs. __e keeps the creation time, which
        // later activity does not update.
        sessionId.set(UUID.randomUUID().toString().replace("-", ""));
        lastSessionId.set(sessionId.get());
        saveCurrentSessionId(sessionId.get());
        long timeMills = System.currentTimeMillis();
        lastActiveTime.set(timeMills);
        saveLastActiveTime(lastActiveTime.get());
        saveSessionTime(timeMills);
        return sessionId.get();
    }

    private synchronized boolean saveCurrentSessionId(String sessionId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("current", sessionId);
        return editor.commit();
    }

    private synchronized boolean saveSessionTime(long lastActiveTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("__e", lastActiveTime);
        return editor.commit();
    }

    private synchronized boolean saveLastActiveTime(long lastActiveTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("lastActive", lastActiveTime);
        return editor.commit();
    }

    private synchronized String loadCurrentSessionId() {
        // Returns null when no id has been saved, and getCurrentSessionId treats that like empty.
        return getPrefs().getString("current", null);
    }

    private synchronized long getStoredLastActiveTime() {
        return getPrefs().getLong("lastActive", -1);
    }
}
