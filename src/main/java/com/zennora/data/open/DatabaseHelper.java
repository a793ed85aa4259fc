/*
 * Opens one SQLite database at schema version 2 and passes create, upgrade and open events to a
 * DbCallback when one is given. It shares a single writable handle among callers. Each
 * getWritableDatabase raises a usage count that releaseDatabase lowers. When the count reaches
 * zero, an IdleCloseTask is scheduled 30 seconds later and closes the handle only if no caller has
 * taken it again. closeDatabase closes the handle at once and resets the count.
 */
package com.zennora.data.open;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class DatabaseHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private SqliteTemplate.DbCallback callback;
    /**
     * Number of current users of the shared handle; read by IdleCloseTask to decide whether to
     * close.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private Future<?> closeFuture;
    private IdleCloseTask closeTask = new IdleCloseTask();

    DatabaseHelper(Context context, String name, SqliteTemplate.DbCallback callback) {
        super(context, name, null, 2);
        this.callback = callback;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (callback != null) {
            callback.onOpen(db);
        } else {
            // Without a callback, the journal mode is set to DELETE before the default open
            // handling; the cursor is closed right away because only the side effect matters.
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null);
            } catch (Throwable e) {
                Logger.warn(e, "set delete mode error");
            } finally {
                closeCursor(cursor);
            }

            super.onOpen(db);

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            callback.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            callback.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            if (database == null) {
                // Opened once and reused until closeDatabase or IdleCloseTask clears it.
                database = super.getWritableDatabase();
            }
            if (database == null) {
                Logger.d("getWritableDatabase return null");
            }
            openCount.incrementAndGet();
        } catch (Throwable e) {
            Logger.d(e, "getWritableDb error");
        }
        return database;
    }

    synchronized void releaseDatabase(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            int count = openCount.decrementAndGet();
            if (count == 0) {
                if (closeFuture != null) {
                    // Cancels a close already pending, so only one idle timer is active;
                    // cancel(false) lets a task that has already started finish.
                    closeFuture.cancel(false);
                }
                // close the database after 30 seconds without users
                closeFuture = TaskScheduler.getInstance().schedule(null, closeTask, 30 * 1000L);
            }
        } catch (Throwable e) {
            Logger.info(e, "close db error");
        }
    }

    synchronized void closeDatabase() {
        if (this.database != null) {
            // With the count at zero and the handle cleared, a pending IdleCloseTask finds
            // database null and does nothing.
            openCount.set(0);
            try {
                this.database.close();
            } catch (Throwable e) {
                Logger.warn(e);
            }
            this.database = null;
        }
    }

    void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            Logger.d(e, "close sql cursor error");
        }
    }

    class IdleCloseTask implements Runnable {
        @Override
        public void run() {
            synchronized (DatabaseHelper.this) {
                // A get made after the release raises the count again, so the close is skipped;
                // holding the helper's lock keeps this from interleaving with getWritableDatabase.
                if (openCount.get() == 0) {
                    if (database != null) {
                        database.close();
                        database = null;
                    }
                }
            }
        }
    }
}
