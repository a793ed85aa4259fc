/*
 * Entry point for processes other than the main one. init sets up the shared RemoteAgent. onEvent
 * copies the attributes, tags them "sub"=1 and hands the event to RemoteAgent on a TaskExecutor
 * thread. Both refuse to act in the main process and log a warning.
 */
package com.zennora.data.open;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MultiProcessAgent {

    /**
     * One RemoteAgent serves every call in this process; its appContext is set only by init.
     */
    private static final RemoteAgent remoteAgent = new RemoteAgent();

    static void init(Application application) {
        if(NetworkUtils.isMainProcess(application.getApplicationContext())){
            Log.w("WKData","Do not use MultiProcessAgent for main process");
            return;
        }
        remoteAgent.init(application);
    }

    /*
     *  converted to main process calls
     */
    static void onEvent(final boolean encryptId, String eventId, final Map<String, String> attributes, final long startTime, final long duration){
        // Empty or whitespace-only event ids are dropped silently, and kept ids are forwarded
        // trimmed.
        if(TextUtils.isEmpty(eventId)) return;

        eventId = eventId.trim();
        if(TextUtils.isEmpty(eventId)) return;

        if(NetworkUtils.isMainProcess(remoteAgent.appContext)) {
            Log.w("WKData","Do not use MultiProcessAgent for main process");
            return;
        }

        final String finalEventId = eventId;

        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                // Builds a new map so the caller's attributes stay untouched while the "sub"
                // marker is added.
                final HashMap<String, String> durationMap = new HashMap<>();
                if (attributes != null) {
                    durationMap.putAll(attributes);
                }
                // 标记事件来自子进程
                durationMap.put("sub", "1");
                remoteAgent.remoteOnEvent(encryptId,finalEventId,durationMap,startTime,duration);

            }
        });
    }
}
