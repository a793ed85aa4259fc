package com.zennora.data.open;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;

@TargetApi(23)
class AppOpsCompat {

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static int noteProxyOp(Context context, String op, String packageName) {
        return context.getSystemService(AppOpsManager.class).noteProxyOp(op, packageName);
    }

}
