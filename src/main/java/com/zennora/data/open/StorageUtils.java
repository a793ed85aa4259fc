/*
 * Storage helpers: the current process's name suffix, the backup preference files, and the bytes
 * taken by a database file plus those backups.
 */
package com.zennora.data.open;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class StorageUtils {

    public static String getProcessName(Context context) {

        String name = "";

        try {

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> amList = am.getRunningAppProcesses();

            if (amList == null || amList.size() == 0) {

                return name;

            }

            // Only this process's entry is used. A name like "pkg:worker" yields "worker", while a
            // main-process name without a colon, a name with several colons, no entry or an error
            // yields an empty string.
            for (ActivityManager.RunningAppProcessInfo p : amList) {

                if (p.pid != android.os.Process.myPid()) {

                    continue;
                }

                String[] parts = p.processName.split(":");
                if (parts.length == 2) {

                    name = parts[1];

                }

                break;

            }

        } catch (Throwable e) {

            Logger.error(e);

        }

        return name;

    }

    public static File[] getSharedPrefsBackups(Context ctx) {

        File dir;

        File file = ctx.getFilesDir();

        if (file != null && file.exists()) {

            // shared_prefs sits beside the files directory; when that directory is unavailable,
            // the path under /data/data/<package> is assumed instead.
            dir = new File(file.getParentFile(), "shared_prefs");

        } else {

            dir = new File("/data/data/" + ctx.getPackageName(), "shared_prefs");
        }

        if (!dir.exists()) {

            Logger.warn("sp folder not exists");
            // Returns null when the folder is missing; otherwise only files whose names start with
            // "__wk_backup_storage_" are returned.
            return null;

        }

        return dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {

                if (filename.startsWith("__wk_backup_storage_")) {

                    return true;

                }

               return false;
           }

       });

    }

    /**
     * Sum in bytes of the database file and the backup files; any missing part adds 0.
     */
    public static long getStorageSize(Context ctx, String db) {

        File dbFile = ctx.getDatabasePath(db);

        long size = 0L;

        if (dbFile != null && dbFile.exists()) {

            size += dbFile.length();

        }

        File[] backups = getSharedPrefsBackups(ctx);

        if (backups != null) {

            for (File backup : backups) {

                size += backup.length();

            }

        }

        return size;

    }

}
