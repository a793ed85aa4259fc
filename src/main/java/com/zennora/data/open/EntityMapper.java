/*
 * Maps classes annotated for storage to SQLite table names and column lists, parsing each class
 * once through EntityParser and caching the results per class. It also makes a SqliteTemplate's
 * database hold a matching table. ensureTable creates a missing table or adds the columns an
 * existing one lacks, then records the table under the database name so later calls skip the
 * database. Each public instance method locks the single shared instance, and getColumns,
 * hasPrimaryKey and getPrimaryKey reenter that lock through nested calls.
 */
package com.zennora.data.open;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMapper {

    private final static EntityMapper instance = new EntityMapper();

    public static EntityMapper getInstance() {

        return instance;

    }

    /**
     * Caches keyed by class: the parsed table name, the annotated fields, and the ColumnInfo list
     * built from those fields.
     */
    private final Map<Class<?>, String> tableNameCache = new ConcurrentHashMap<Class<?>, String>();
    private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();
    private final Map<Class<?>, List<ColumnInfo>> columnCache = new ConcurrentHashMap<Class<?>, List<ColumnInfo>>();

    private EntityMapper() {

    }

    /**
     * Only a non-blank name is cached; a class without one is parsed again on each call and yields
     * null.
     */
    public synchronized String getTableName(Class<?> clz) {

        if (tableNameCache.containsKey(clz)) {

            return tableNameCache.get(clz);

        } else {

            String name = EntityParser.getTableName(clz);

            if (name != null && !TextUtils.isEmpty(name.trim())) {

                tableNameCache.put(clz, name);

                return name;

            }

        }

        return null;

    }

    public synchronized boolean isEntity(Class<?> clz) {

        if (clz == null) {
            return false;
        }

        String name = getTableName(clz);

        return name != null;

    }

    /**
     * A non-entity gets an empty list that is not cached. The returned list is the cached object
     * itself, so all callers share it. Fields are cached only when some were found, while the
     * column list is cached even when it is empty.
     */
    public List<ColumnInfo> getColumns(Class<?> clz) {

        synchronized (this) {

            if (!isEntity(clz)) {

                return Collections.emptyList();

            }

            if (columnCache.containsKey(clz)) {

                return columnCache.get(clz);

            }

            List<Field> fields = null;

            if (fieldCache.containsKey(clz)) {

                fields = fieldCache.get(clz);

            } else {

                fields = EntityParser.getColumnFields(clz);

                if (fields.size() > 0) {
                    fieldCache.put(clz, fields);
                }

            }

            List<ColumnInfo> ret = new ArrayList<ColumnInfo>();

            for (Field f : fields) {

                ColumnInfo info = EntityParser.toColumnInfo(f);

                ret.add(info);

            }

            columnCache.put(clz, ret);

            return ret;

        }

    }

    public boolean hasPrimaryKey(Class<?> clz) {

        synchronized (this) {

            List<ColumnInfo> columns = getColumns(clz);

            for (ColumnInfo column : columns) {
                if (column.primaryKey) {
                    return true;
                }
            }

            return false;

        }

    }

    /**
     * Returns the first column flagged primaryKey in getColumns order, which lists a class's own
     * fields before inherited ones; returns null when there is none.
     */
    public ColumnInfo getPrimaryKey(Class<?> clz) {

        synchronized (this) {

            List<ColumnInfo> columns = getColumns(clz);

            for (ColumnInfo column : columns) {
                if (column.primaryKey) {
                    return column;
                }
            }

            return null;

        }

    }


    /**
     * Maps a database name to the tables that ensureTable has already created or brought up to
     * date in this process.
     */
    private final Map<String, Set<String>> createdTablesByDb = new ConcurrentHashMap<String, Set<String>>();

    /**
     * An empty database name gets a new, unstored set each time, so its tables are never recorded
     * and every ensureTable call goes to the database.
     */
    private synchronized Set<String> getCreatedTables(String dbName) {
        if (TextUtils.isEmpty(dbName)) {
            return new HashSet<String>();
        }
        Set<String> value = createdTablesByDb.get(dbName);
        if (value != null) {
            return value;
        }
        value = new HashSet<String>();
        createdTablesByDb.put(dbName, value);
        return value;
    }

    /**
     * Returns true when the table is known to match. It returns false for a null or non-entity
     * class, a class with no columns, or a failed CREATE or ALTER; a false result leaves the table
     * unrecorded, so the next call tries again.
     */
    public synchronized boolean ensureTable(SqliteTemplate template,
                                            Class clz) {

        if (clz == null || !isEntity(clz)) {
            return false;
        }
        String tableName = getTableName(clz);

        if (getCreatedTables(template.getDbName()).contains(tableName)) {
            return true;

        }

        List<ColumnInfo> columns = getColumns(clz);
        if (columns == null || columns.size() == 0) {
            return false;
        }

        if (!template.tableExists(tableName)) {
            if (!createTable(tableName, columns, template)) {
                return false;
            }

            getCreatedTables(template.getDbName()).add(tableName);

            return true;
        } else {

            // LIMIT 0 returns no rows, but the cursor still carries the table's column names for
            // getColumnIndex to check.
            String sql = " SELECT * FROM " + tableName + " LIMIT 0";

            return template.queryWithoutArgs(sql, new RowCallback<Boolean>() {

                @Override
                public Boolean handle(Cursor cursor) {
                    return checkColumns(cursor);
                }

                public Boolean checkColumns(Cursor cursor) {
                    if (cursor == null) {
                        return false;
                    }

                    // For example, mapped columns a, b and c against a table holding a and b give
                    // one ALTER TABLE, for c.
                    List<ColumnInfo> absentColumns = new ArrayList<ColumnInfo>();

                    for (ColumnInfo column : columns) {
                        int columnIndex = cursor.getColumnIndex(column.name);
                        if (columnIndex == -1) {
                            absentColumns.add(column);
                        }

                    }
                    // With nothing missing, addColumns runs no statement and returns true, so the
                    // table is recorded straight away.
                    if (!addColumns(tableName, absentColumns, template)) {

                        return false;

                    }

                    getCreatedTables(template.getDbName()).add(tableName);

                    return true;

                }
            });

        }
    }

    private static final String TBL_CREATE_SQL = "CREATE TABLE IF NOT EXISTS %s";

    private boolean createTable(final String tableName,
                                final List<ColumnInfo> columns, SqliteTemplate template) {

        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        if (columns == null || columns.size() == 0) {
            return false;
        }


        StringBuilder sb = new StringBuilder();
        // Builds, for example, "CREATE TABLE IF NOT EXISTS events ( def1,def2 );" from the
        // non-ignored columns; isFirst puts a comma before every definition except the first.
        sb.append(String.format(TBL_CREATE_SQL, tableName + " ( "));
        boolean isFirst = true;
        for (ColumnInfo ci : columns) {
            if (ci.ignored) {
                continue;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }

            sb.append(ci.toColumnDefinition());

        }

        sb.append(" );");

        boolean result = template.execute(sb.toString());

        Logger.d("execute success[%s] sql[%s]", result, sb.toString());

        return result;

    }

    /**
     * Issues one ALTER TABLE ... ADD COLUMN per column, skipping primary-key and ignored columns;
     * a failed statement does not stop the rest but makes the result false.
     */
    private boolean addColumns(final String tableName,
                               final List<ColumnInfo> columns, SqliteTemplate template) {


        final String alterTemplate = "ALTER TABLE " + tableName
                + " ADD COLUMN ";
        boolean ret = true;
        for (ColumnInfo column : columns) {
            if (column.primaryKey) {
                Logger.warn("add primaryKey column is not supported!");
                continue;
            }

            if (column.ignored) {
                continue;
            }

            String sql = alterTemplate + column.toColumnDefinition();

            boolean result = template.execute(sql);

            if (!result) {
                ret = false;
            }

            Logger.d("execute success[%s] sql[%s]", result, sql);
        }
        return ret;
    }

}
