package com.zennora.data.open;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

/**
 * Free space of the device's data partition.
 */
final class SpaceUtils {

    static boolean hasSpaceInfo() {
        return Environment.getDataDirectory().getTotalSpace() > 0;
    }

    static long freeSpace() {
        return Environment.getDataDirectory().getFreeSpace();
    }

    /**
     * In the system's own units and wording, e.g. "1.61 GB".
     */
    static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
