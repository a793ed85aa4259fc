package com.zennora.data.open;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

final class PermissionChecker {

    /**
     * Returns the result of checking whether a permission has been granted to
     * a package.
     *
     * @param context    Context for accessing resources.
     * @param permission The permission to check.
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED},
     * {@link android.content.pm.PackageManager#PERMISSION_DENIED} or -2 if the
     * permission's app op is not allowed.
     */
    public static int checkPermission(Context context, String permission) {
        if (context == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (Build.VERSION.SDK_INT >= 23 && getTargetSdkVersion(context) >= 23) {
            return context.checkSelfPermission(permission);
        }
        //小于23的手机
        if (Build.VERSION.SDK_INT < 23 &&
                PermissionPolicy.restrictsAllPermissions()) {
            return PackageManager.PERMISSION_DENIED;
        }

        if (Build.VERSION.SDK_INT < 23
                && Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return (!PermissionPolicy.restrictsAllPermissions() && !PermissionPolicy.restrictsPhoneState())
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        //针对android6.0判断targetSdk<23这一情况 另外处理
        if (Build.VERSION.SDK_INT >= 23 && getTargetSdkVersion(context) < 23
                && PermissionPolicy.restrictsLegacyTargets()) {
            return PackageManager.PERMISSION_DENIED;
        } else {
            return checkPermissionOp(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
        }
    }

    public static int checkPermissionOp(Context context, String permission,
                                        int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid)
                == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String appOp = PermissionOps.permissionToOp(permission);

        if (appOp == null) {
            return PackageManager.PERMISSION_GRANTED;
        }

        if (packageName == null) {
            String[] packageNames = context.getPackageManager()
                    .getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }

        if (Build.VERSION.SDK_INT >= 19) {
            if (((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOp(
                    appOp, uid, packageName) == AppOpsManager.MODE_ALLOWED) {
                return PackageManager.PERMISSION_GRANTED;
            }
            return PackageManager.PERMISSION_DENIED;
        } else {
            if (PermissionOps.noteProxyOp(context, appOp, packageName) != AppOpsManager.MODE_ALLOWED) {
                // app op not allowed
                return -2;
            }
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    private static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }
}
