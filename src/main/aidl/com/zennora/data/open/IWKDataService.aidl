package com.zennora.data.open;

// Calls a sub-process (RemoteAgent) makes on WKDataMultiprocessService in the main process.
interface IWKDataService {
    void onPageStart(String activity, int activityHash, long timestamp);

    void onPageEnd(String activity, int activityHash, long startTime, long duration);

    void onEvent(boolean encryptId, String eventId, in Map attributes, long startTime, long duration);
}
