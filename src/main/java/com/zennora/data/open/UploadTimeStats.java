package com.zennora.data.open;

/**
 * How long the last successful upload took, in milliseconds (0 until one has succeeded).
 */
public class UploadTimeStats {

    private static final UploadTimeStats instance = new UploadTimeStats();

    private volatile long startTime;
    private volatile long uploadTime;

    public static UploadTimeStats getInstance() {
        return instance;
    }

    public void uploadStart() {
        startTime = System.currentTimeMillis();
    }

    public void uploadEnd(boolean success) {
        if (success) {
            uploadTime = System.currentTimeMillis() - startTime;
        }
    }

    public long getUploadTime() {
        return uploadTime;
    }
}
