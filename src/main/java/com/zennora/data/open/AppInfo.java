package com.zennora.data.open;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * How the app came onto the device.
 */
public class AppInfo {

    private final Context context;

    private AppInfo(Context context) {
        this.context = context;
    }

    public static AppInfo of(Context context) {
        return new AppInfo(context);
    }

    /**
     * The "rb" flags in hex: system app, updated system app, debuggable, installed by a store.
     */
    public String getChannel() {
        int flags = context.getApplicationInfo().flags;
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return new BitArray((flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                installer != null).toHex();
    }
}
