/*
 * Runs SQL against one named database through a DatabaseHelper and maps annotated classes to rows
 * with EntityMapper. Each operation that opens the database gets it from the helper and, in a
 * finally block, closes its cursor and releases the database whether it succeeds or fails. Most
 * errors are logged and reported to the caller as a null cursor passed to the callback, false, or
 * -1, rather than thrown. insert first calls ensureTable, so writing an object of a new class
 * creates its table or adds missing columns before the row goes in.
 */
package com.zennora.data.open;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps one DatabaseHelper. Every method that touches the database holds this instance's lock, so
 * calls on one template run one at a time. queryWithoutArgs, execute and count are not
 * synchronized themselves but delegate to methods that are.
 */
public class SqliteTemplate {

    private DatabaseHelper dbHelper;
    private String dbName;
    private EntityMapper mapper = EntityMapper.getInstance();
    /**
     * This field is static, so each new template replaces the application context held for all
     * instances.
     */
    private static Context appContext;

    /**
     * Hooks handed to DatabaseHelper along with the database name; the two-argument constructor
     * passes null.
     */
    public static interface DbCallback {
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
        void onOpen(SQLiteDatabase db);
    }

    /**
     * Being a non-static inner class, it can only be created from a template instance; it carries
     * the constructor arguments into configure.
     */
    public class DbConfig {
        public DbConfig(Context context, String dbName, DbCallback callback) {

            this.context = context;
            this.dbName = dbName;
            this.callback = callback;
        }

        final Context context;
        final String dbName;
        final DbCallback callback;

    }

    public SqliteTemplate(Context context, String dbName, DbCallback callback) {

        // Only application contexts reach the helper, so an Activity passed in is not retained by
        // it.
        appContext = context.getApplicationContext();
        configure(new DbConfig(context, dbName, callback));
    }

    public SqliteTemplate(Context context, String dbName) {

        this(context, dbName, null);

    }

    private void configure(DbConfig config) {
        dbHelper = new DatabaseHelper(config.context.getApplicationContext(), config.dbName, config.callback);
        dbName = config.dbName;
    }

    String getDbName() {
        return dbName;
    }



    /**
     * EntityMapper.ensureTable calls back into tableExists, queryWithoutArgs and execute on this
     * thread. Those calls reenter this lock, so this lock is taken before the mapper's.
     */
    public synchronized boolean ensureTable(Class clz) {

        return mapper.ensureTable(this, clz);

    }

    /**
     * The callback must accept a null cursor. It gets one when no database is available or the
     * query throws, including when its own handling of a real cursor threw, so it can run twice.
     * The cursor is closed once the callback returns, so the callback must not keep it. A null
     * callback makes the call return null without querying.
     */
    public synchronized <T> T query(String sql, String[] selectArgs, RowCallback<T> callback) {

        if (callback == null) {

            Logger.warn("Callback can not be null");
            return null;

        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {

            Logger.warn("DB is null");
            return callback.handle(null);

        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selectArgs);
            return callback.handle(cursor);
        } catch (Throwable e) {
            Logger.d(e, "SQLiteTemplate error for rawQuery[%s]", sql);
            return callback.handle(null);
        } finally {
            dbHelper.closeCursor(cursor);
            dbHelper.releaseDatabase(db);
        }

    }

    public <T> T queryWithoutArgs(String sql, RowCallback<T> callback) {

        return query(sql, null, callback);

    }

    /**
     * selection and orderBy are pasted into the SQL as raw text, and a limit of 0 or less means no
     * LIMIT. For example, selection "ts > 5", orderBy "ts DESC" and limit 10 on table events give
     * SELECT * FROM events WHERE ts > 5 ORDER BY ts DESC LIMIT 10.
     */
    public synchronized <T> List<T> selectList(final Class<T> clz, String selection, String orderBy, int limit) {

        if (clz == null) {
            return Collections.emptyList();
        }
        String tbl = mapper.getTableName(clz);

        selection = TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
        orderBy = TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy;

        String limitStr = limit <= 0 ? "" : " LIMIT " + limit;

        String sql = "SELECT * FROM " + tbl + selection + orderBy + limitStr;

        return queryWithoutArgs(sql,
                new RowCallback<List<T>>() {

                    @Override
                    public List<T> handle(Cursor cursor) {
                        return readRows(cursor);
                    }

                    public List<T> readRows(Cursor cursor) {

                        List<T> result = new ArrayList<T>();

                        if (cursor == null) {
                            return result;
                        }

                        // One object is made per row through the class's no-argument constructor.
                        // A row whose object cannot be made is skipped, and a mapped column absent
                        // from the result leaves its field at the constructor's value.
                        List<ColumnInfo> columns = mapper.getColumns(clz);
                        while (cursor != null && cursor.moveToNext()) {

                            Object obj = null;

                            try {
                                obj = clz.newInstance();
                            } catch (Exception e) {
                                Logger.warn("newInstance error for[%s]", e, clz);
                                continue;
                            }

                            for (ColumnInfo columnInfo : columns) {
                                if (columnInfo.ignored) {
                                    continue;
                                }

                                Field field = columnInfo.field;
                                Class<?> fieldType = field.getType();
                                String columnName = columnInfo.name;
                                int colIdx = cursor.getColumnIndex(columnName);
                                if (colIdx == -1) {
                                    Logger.warn("can not get columnInfo[%s]", columnName);
                                    continue;
                                }
                                Object fieldValue = null;

                                // long, int, double and float fields, boxed or primitive, use the
                                // matching getter. Any other field gets bytes for a BLOB column
                                // and a String otherwise; if set rejects that value, the field
                                // keeps its earlier value.
                                if (fieldType == Long.class || fieldType == long.class) {

                                    fieldValue = cursor.getLong(colIdx);

                                } else if (fieldType == Integer.class || fieldType == int.class) {

                                    fieldValue = cursor.getInt(colIdx);

                                } else if (fieldType == Double.class || fieldType == double.class) {

                                    fieldValue = cursor.getDouble(colIdx);

                                } else if (fieldType == Float.class || fieldType == float.class) {

                                    fieldValue = cursor.getFloat(colIdx);

                                } else {
                                    if ("BLOB".equals(columnInfo.sqlType)) {
                                        fieldValue = cursor.getBlob(colIdx);
                                    } else {
                                        fieldValue = cursor.getString(colIdx);
                                    }
                                }
                                try {
                                    field.setAccessible(true);
                                    field.set(obj, fieldValue);
                                } catch (Exception e) {
                                    Logger.warn(e, "field[%s] set value error", field);
                                }
                            }

                            // Unchecked cast; obj came from clz.newInstance, so it is a T.
                            result.add((T) obj);
                        }

                        return result;

                    }
                });

    }

    public boolean execute(String sql) {

        return execSql(sql, null);

    }

    /**
     * args are bound only when non-null; true means execSQL ran without throwing.
     */
    public synchronized boolean execSql(String sql, Object[] args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            Logger.warn("DB is null");
            return false;
        }

        try {
            if (args == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, args);
            }
            return true;
        } catch (Throwable e) {
            Logger.d(e, "exe error for [%s]", sql);
            return false;
        } finally {
            dbHelper.releaseDatabase(db);
        }

    }

    /**
     * DISTINCT because sqlite_master also lists each index and trigger under its table's tbl_name,
     * which would repeat the name.
     */
    private static final String TBL_EXIST_SQL = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

    public synchronized boolean tableExists(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db == null) {
            return false;
        }

        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = db.rawQuery(TBL_EXIST_SQL, new String[] { tableName });
            if (cursor == null) {
                Logger.warn("rawQuery return null cursor for [%s]", TBL_EXIST_SQL);
                return false;
            }
            // Any matching row means the table exists; a null cursor or an error counts as absent.
            result = cursor.getCount() > 0;
            if (!result) {
                Logger.warn("table[%s] not exists", tableName);
            }
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        } finally {
            dbHelper.closeCursor(cursor);
            dbHelper.releaseDatabase(db);
        }
        return result;
    }

    /**
     * A class with no table name gets a null name and so returns -1.
     */
    public int count(Class<?> clz, String selection) {

        String tbl = mapper.getTableName(clz);
        return countRows(tbl, selection);
    }

    /**
     * Returns the row count, or -1 for an empty table name, no database, a missing table or a
     * failed query. The selection is trimmed and a blank one drops the WHERE, so " ts > 5 " on
     * events gives SELECT count(*) FROM events WHERE ts > 5.
     */
    public synchronized int countRows(String table, String selection) {
        if (TextUtils.isEmpty(table)) {
            return -1;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db == null) {
            return -1;
        }

        int count = -1;

        Cursor cursor = null;

        try {
            if (!tableExists(table)) {

                return -1;

            }

            if (selection != null) {
                selection = selection.trim();
            }
            selection = TextUtils.isEmpty(selection) ? "" : " WHERE "
                    + selection;
            String sql = "SELECT count(*) FROM " + table + selection;

            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            dbHelper.closeCursor(cursor);
            dbHelper.releaseDatabase(db);
        }

        return count;

    }

    /**
     * Returns the number of deleted rows, or -1 for an empty or missing table, no database, or an
     * error; on an error the helper's database is also closed before returning.
     */
    public synchronized int delete(String tbl, String whereClause,
            String[] whereArgs) {
        if (TextUtils.isEmpty(tbl)) {
            return -1;
        }
        if (!tableExists(tbl)) {
            return -1;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db == null) {
            return -1;
        }

        int ret = -1;
        try {
            ret = db.delete(tbl, whereClause, whereArgs);

            Logger.d("delete[%s] for [%s, %s, %s]", ret, tbl, whereClause,
                    whereArgs);

        } catch (Throwable e) {
            Logger.d(e, "delete error for [%s, %s, %s]", tbl, whereClause,
                    whereArgs);
            dbHelper.closeDatabase();
            return -1;
        } finally {
            dbHelper.releaseDatabase(db);
        }

        return ret;
    }

    /**
     * Returns 1 on success (not the row id), 0 for a null object and -1 on failure. ensureTable
     * runs first, so the first insert of a class creates its table or adds missing columns. Any
     * failure, including a null in a notNull field, closes the helper's database.
     */
    public synchronized <T> int insert(T obj) {

        if (obj == null) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            Class clz = obj.getClass();
            String tbl = mapper.getTableName(clz);

            if (!ensureTable(clz)) {
                return -1;
            }

            List<ColumnInfo> columns = mapper.getColumns(clz);

            ContentValues values = new ContentValues();
            fillValues(columns, values, obj);

            // insertOrThrow throws on a constraint violation, which the outer catch turns into -1.
            long id = db.insertOrThrow(tbl, null, values);
            if (id == -1) {
                return -1;
            }

            ColumnInfo info = mapper.getPrimaryKey(clz);
            // The new row id is written back into an autoIncrement primary key, so the caller's
            // object carries it.
            if (info != null && info.autoIncrement) {
                if (id >= 0) {
                    try {
                        // The new row id is a Long; an int or Integer field gets it as an int.
                        Class<?> type = info.field.getType();
                        info.field.set(obj, type == int.class || type == Integer.class ? (Object) (int) id : id);
                    } catch (IllegalAccessException e) {
                        Logger.error(e, "autoIncrement field is not long?");
                    }
                }
            }
        } catch (Throwable x) {
            Logger.error(x);
            dbHelper.closeDatabase();
            return -1;
        } finally {
            dbHelper.releaseDatabase(db);
        }

        return 1;

    }

    /**
     * Auto-increment and ignored columns are never written. A null value is not put, so SQLite's
     * default or NULL applies; on a not-null column it throws SQLException instead.
     */
    private <T> void fillValues(List<ColumnInfo> columns, ContentValues values,
            T obj) {

        // Values are stored as text through string concatenation, except that REAL columns take
        // the Number's double and BLOB columns take the byte array. For example, a long 42 is put
        // as "42", and SQLite's type affinity then decides how the column stores it.
        for (ColumnInfo column : columns) {

            if (column.autoIncrement || column.ignored) {
                continue;
            }

            String columnName = column.name;

            try {
                Object fieldValue = column.field.get(obj);

                if (fieldValue == null && column.notNull) {
                    throw new SQLException("insert error for not null field["
                            + column.name + "]");
                }

                if (fieldValue != null) {
                    if ("BLOB".equals(column.sqlType)) {
                        values.put(columnName, (byte[]) fieldValue);
                    } else if ("REAL".equals(column.sqlType)) {
                        values.put(columnName, ((Number) fieldValue).doubleValue());
                    } else {
                        values.put(columnName, "" + fieldValue);
                    }
                }

            } catch (SQLException e) {
                // Rethrown so that insert's catch returns -1 instead of writing the row without
                // the required value.
                throw e;
            } catch (Exception e) {
                // a column whose value cannot be read or stored is left out
            }

        }

    }

}
