package com.zennora.data.open;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each error (code and body) has been seen in this process.
 */
public class ErrorCounter {

    private static final ErrorCounter instance = new ErrorCounter();

    private final Map<String, Integer> counts = new HashMap<>();

    public static ErrorCounter getInstance() {
        return instance;
    }

    /**
     * Returns the count including this one, so the first time an error is seen gives 1.
     */
    public synchronized int count(int code, String body) {
        String key = code + "|" + body;
        Integer count = counts.get(key);
        count = count == null ? 1 : count + 1;
        counts.put(key, count);
        return count;
    }
}
