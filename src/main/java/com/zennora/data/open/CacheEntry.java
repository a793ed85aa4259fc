package com.zennora.data.open;

/**
 * One cached Wi-Fi record: its prefs key, its time and its JSON text.
 */
class CacheEntry {
    String key;
    long time;
    String content;
}
