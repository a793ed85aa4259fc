package com.zennora.data.open;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A lock on a file shared by every process of the app: lock() waits for it, release() frees it.
 * It is held on a "<path>.lock" file beside the guarded one.
 */
final class FileMutex {

    private final String path;
    private RandomAccessFile lockFile;
    private FileLock lock;

    FileMutex(String path) {
        this.path = path;
    }

    void lock() {
        try {
            lockFile = new RandomAccessFile(path + ".lock", "rw");
            lock = lockFile.getChannel().lock();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        lock = null;
        lockFile = null;
    }
}
