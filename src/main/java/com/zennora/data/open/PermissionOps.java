package com.zennora.data.open;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

final class PermissionOps {

    public static String permissionToOp(String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        return AppOpsCompat.permissionToOp(permission);
    }

    public static int noteProxyOp(Context context, String op, String packageName) {
        if (Build.VERSION.SDK_INT < 23) {
            return AppOpsManager.MODE_IGNORED;
        }
        return AppOpsCompat.noteProxyOp(context, op, packageName);
    }

}
