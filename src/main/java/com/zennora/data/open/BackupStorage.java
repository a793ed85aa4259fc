/*
 * Keeps entity objects in Android SharedPreferences files as a fallback Storage. There is one file
 * per table name plus classify value, and each entry is keyed by the entity's primary key value
 * with a JSON object of its columns as the value. insert and delete take the classify value from
 * the entity through TableInfoCache, while query and count take it from an equality in the where
 * string read by parseWhere. All four storage methods open their file through getPreferences,
 * which caches the handles. Each of the four holds this object's monitor, so reads and writes made
 * through one instance do not interleave.
 */
package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class BackupStorage implements Storage {

    /**
     * Used only to open preference files in getPreferences.
     */
    private Context mContext;
    /**
     * Maps each full preference file name to its handle, so each name is opened once;
     * getPreferences clears it entirely on OutOfMemoryError.
     */
    private final Map<String, SharedPreferences> preferenceCache = new HashMap<>();

    public BackupStorage(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public synchronized <T> int insert(@NonNull T t) {
        Logger.d("insert data use backup storage");
        // The primary key value becomes the entry's name in the file, so an entity class without a
        // primary key column cannot be stored and gets -1.
        ColumnInfo primaryKeyColumn = EntityMapper.getInstance().getPrimaryKey(t.getClass());
        if (primaryKeyColumn == null) {
            Logger.info("can not find primary columnInfo on %s", t);
            return -1;
        }
        String key = null;
        try {
            // The null default keeps a null field null, so the isEmpty check below rejects it
            // instead of storing it under the text "null"; an IllegalAccessException also leaves
            // key null and ends in -1.
            key = Objects.toString(primaryKeyColumn.field.get(t), null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(key)) {
            Logger.info("can not get primary value on %s", t);
            return -1;
        }
        // The classify value chooses the file, so rows of one table with different classify values
        // live in separate files, and query or count must name the same value in their where
        // string to see them.
        String classifyValue = TableInfoCache.getInstance().getClassifyValue(t);
        String tableName = EntityMapper.getInstance().getTableName(t.getClass());
        SharedPreferences sp = getPreferences(mContext, tableName, classifyValue);
        if (sp == null) {
            Logger.info("can not get sp by classifyValue %", classifyValue);
            return -1;
        }
        // The backup-key flag is set to true on the caller's own object before serializing, so
        // both the stored JSON and the passed entity carry it; if setting it fails, the row is
        // still written.
        ColumnInfo backupKeyColumn = TableInfoCache.getInstance().getBackupKey(t.getClass());
        if (backupKeyColumn != null) {
            try {
                backupKeyColumn.field.setAccessible(true);
                backupKeyColumn.field.setBoolean(t, true);
            } catch (IllegalAccessException ignore) {
            }
        }
        String value = toJson(t);
        if (TextUtils.isEmpty(value)) {
            Logger.info("json value is empty by %", classifyValue);
            return -1;
        }
        SharedPreferences.Editor et = sp.edit();
        // putString on an existing key replaces the earlier JSON, so inserting the same primary
        // key twice leaves one entry holding the latest values.
        et.putString(key, value);
        // commit writes synchronously and reports success, giving 1 for the stored row or -1.
        return et.commit() ? 1 : -1;
    }

    @Override
    public <T> int delete(@NonNull List<T> list) {
        synchronized (this) {
            // An empty list returns 0 before any file is opened.
            if (list.isEmpty()) {
                return 0;
            }
            // The file is chosen from the first element only; keys of all later elements are
            // removed from that same file.
            String classifyValue = TableInfoCache.getInstance().getClassifyValue(list.get(0));
            String tableName = EntityMapper.getInstance().getTableName(list.get(0).getClass());
            SharedPreferences sp = getPreferences(mContext, tableName, classifyValue);
            if (sp == null) {
                Logger.info("can not get sp by classifyValue %", classifyValue);
                return -1;
            }
            SharedPreferences.Editor et = sp.edit();
            int deleteCount = 0;
            for (T t : list) {
                ColumnInfo primaryKeyColumn = EntityMapper.getInstance().getPrimaryKey(t.getClass());
                if (primaryKeyColumn == null) {
                    Logger.info("can not find primary columnInfo on %s", t);
                    // Returning here skips commit, so removals already staged in the editor for
                    // earlier elements are never applied.
                    return -1;
                }
                String key = null;
                try {
                    key = Objects.toString(primaryKeyColumn.field.get(t), null);
                } catch (IllegalAccessException e) {
                    Logger.error(e);
                }
                if (TextUtils.isEmpty(key)) {
                    Logger.info("can not get primary value on %s", t);
                    return -1;
                }
                // contains reads the committed file, not removals staged in this editor; keys
                // absent from the file are neither removed nor counted.
                if (sp.contains(key)) {
                    et.remove(key);
                    deleteCount++;
                }
            }
            return et.commit() ? deleteCount : -1;
        }
    }

    @Override
    public <T> List<T> query(@NonNull Class<T> clazz, String where, String order, int limit) {
        synchronized (this) {
            Logger.d("query data from backup storage");
            List<T> result = new ArrayList<>();
            // Null when where is empty, which makes every row match and the classify value "".
            Map<String, String> whereMap = parseWhere(where);
            String classifyValue = getClassifyValue(clazz, whereMap);
            String tableName = EntityMapper.getInstance().getTableName(clazz);
            SharedPreferences sp = getPreferences(mContext, tableName, classifyValue);
            if (sp == null) {
                Logger.info("can not get sp by classifyValue %", classifyValue);
                return result;
            }
            Map<String, ?> all = sp.getAll();
            List<ColumnInfo> columns = EntityMapper.getInstance().getColumns(clazz);
            // Only the primary key can drive the order; see orderKeys.
            List<String> orderKeys = orderKeys(order, all.keySet(), clazz);
            for (String key : orderKeys) {
                try {
                    // Each entry gets a fresh instance from the no-argument constructor. Any
                    // failure, such as no such constructor, malformed JSON or a non-String value,
                    // is caught below and skips only that entry.
                    T t = clazz.newInstance();
                    String value = (String) all.get(key);
                    JSONObject jsonObject = new JSONObject(value);
                    boolean match = true;
                    for (ColumnInfo column : columns) {
                        String columnName = column.name;
                        // A column absent from the JSON keeps the instance's default and is not
                        // tested against the where map, so a condition on that column does not
                        // exclude the row.
                        Object fieldValue = jsonObject.opt(columnName);
                        if (fieldValue == null) {
                            continue;
                        }
                        // Matching compares text. For example, an int column stored as 5 matches
                        // both "age = 5" and "age='5'", because parseWhere strips the quotes and
                        // spaces.
                        if (!matches(whereMap, columnName, fieldValue + "")) {
                            match = false;
                            break;
                        }
                        // Undoes the Base64 encoding done in toJson for byte[] columns, and gives
                        // a number the field's own type, as JSON reads 1.5 as a Double.
                        Class<?> type = column.field.getType();
                        if ("BLOB".equals(column.sqlType)) {
                            fieldValue = Base64.decode((String) fieldValue, Base64.DEFAULT);
                        } else if (fieldValue instanceof Number && (type == float.class || type == Float.class)) {
                            fieldValue = ((Number) fieldValue).floatValue();
                        } else if (fieldValue instanceof Number && (type == double.class || type == Double.class)) {
                            fieldValue = ((Number) fieldValue).doubleValue();
                        } else if (fieldValue instanceof Number && (type == long.class || type == Long.class)) {
                            fieldValue = ((Number) fieldValue).longValue();
                        } else if (fieldValue instanceof Number && (type == int.class || type == Integer.class)) {
                            fieldValue = ((Number) fieldValue).intValue();
                        }
                        // Needed because mapped fields may be private.
                        column.field.setAccessible(true);
                        column.field.set(t, fieldValue);
                    }
                    if (match) {
                        result.add(t);
                        // limit is tested for equality after each add, so a limit of 0 or below
                        // never stops the loop and every match is returned.
                        if (result.size() == limit) {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
            return result;
        }
    }

    @Override
    public synchronized int count(@NonNull Class<?> clazz, String where) {
        Map<String, String> whereMap = parseWhere(where);
        String classifyValue = getClassifyValue(clazz, whereMap);
        String tableName = EntityMapper.getInstance().getTableName(clazz);
        SharedPreferences sp = getPreferences(mContext, tableName, classifyValue);
        if (sp == null) {
            Logger.info("can not get sp by classifyValue %", classifyValue);
            return -1;
        }
        // The result is the size of the whole file for that classify value; other where conditions
        // are parsed but not applied.
        Map<String, ?> all = sp.getAll();
        if (all == null) {
            return 0;
        }
        return all.size();
    }

    private synchronized SharedPreferences getPreferences(Context context, String tableName, String key) {
        try {
            // The file name is the fixed prefix, then the table name, then the classify value,
            // with no separator; table user with classify value 7 gives the prefix followed by
            // user7.
            String preferenceName = "__wk_backup_storage_";
            if (!TextUtils.isEmpty(tableName)) {
                preferenceName += tableName;
            }
            if (!TextUtils.isEmpty(key)) {
                preferenceName += key;
            }
            if (!preferenceCache.containsKey(preferenceName)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                preferenceCache.put(preferenceName, sharedPreferences);
                return sharedPreferences;
            }
            return preferenceCache.get(preferenceName);
        } catch (OutOfMemoryError e) {
            preferenceCache.clear();
            Logger.warn(e);
        } catch (Throwable e) {
            Logger.warn(e);
        }
        return null;
    }

    /**
     * Puts each non-null mapped column under its lowercased name. byte[] columns become Base64
     * text so they fit in a JSON string, and query decodes them back. A column that throws while
     * being read or put is left out silently.
     */
    private <T> String toJson(@NonNull T t) {
        List<ColumnInfo> columns = EntityMapper.getInstance().getColumns(t.getClass());
        JSONObject jsonObject = new JSONObject();
        for (ColumnInfo column : columns) {
            String columnName = column.name;
            try {
                Object o = column.field.get(t);
                if (o == null) {
                    continue;
                }
                if ("BLOB".equals(column.sqlType)) {
                    o = Base64.encodeToString((byte[]) o, Base64.DEFAULT);
                }
                jsonObject.put(columnName, o);
            } catch (Throwable ignore) {
            }
        }
        // An entity whose columns are all null yields "{}", which is not empty, so insert still
        // stores it.
        return jsonObject.toString();
    }

    /**
     * True when there is no where map or no condition on this column; otherwise requires exact
     * string equality with the expected value.
     */
    private boolean matches(Map<String, String> whereMap, String key, String value) {
        if (whereMap == null || !whereMap.containsKey(key)) return true;
        String expectValue = whereMap.get(key);
        return expectValue.equals(value);
    }

    /**
     * Handles only equalities joined by a lowercase " and ". For example, "Uid = '7' and type=2"
     * gives {uid=7, type=2}: spaces inside each part are removed, keys are lowercased and single
     * quotes are stripped from values. A part without "=", or whose split on "=" does not give
     * exactly two pieces, is dropped.
     */
    private Map<String, String> parseWhere(String where) {
        if (TextUtils.isEmpty(where)) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        where = where.trim();
        String[] array = where.split(" and ");
        for (String s : array) {
            if (!s.contains("=")) {
                continue;
            }
            s = s.replace(" ", "");
            String[] kv = s.split("=");
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0];
            key = key.toLowerCase(Locale.ROOT);
            String value = kv[1];
            value = value.replace("'", "");
            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns "" unless the where map holds an equality on the class's classify column; with "",
     * the file name is the prefix plus the table name only.
     */
    private String getClassifyValue(Class clazz, Map<String, String> whereMap) {
        if (whereMap == null || whereMap.isEmpty()) {
            return "";
        }
        String classifyColumn = TableInfoCache.getInstance().getClassifyColumn(clazz);
        if (TextUtils.isEmpty(classifyColumn)) {
            return "";
        }
        if (!whereMap.containsKey(classifyColumn)) {
            return "";
        }
        return whereMap.get(classifyColumn);
    }

    /**
     * The first order term naming the primary key decides the direction: a bare name or "asc"
     * sorts ascending, and "desc" sorts descending. Terms on other columns are skipped, and
     * without such a term the keys keep the order of getAll's key set.
     */
    private List<String> orderKeys(String order, Set<String> keys, Class clazz) {
        final List<String> orderKeys = new ArrayList(keys);
        if (TextUtils.isEmpty(order)) {
            return orderKeys;
        }
        ColumnInfo primaryKey = EntityMapper.getInstance().getPrimaryKey(clazz);
        if (primaryKey == null) {
            return orderKeys;
        }
        String primaryKeyName = primaryKey.name;
        if (TextUtils.isEmpty(primaryKeyName)) {
            return orderKeys;
        }
        // -1 means unsorted, 1 ascending and 2 descending; a primary key term with another second
        // word stops the loop and leaves -1.
        int orderType = -1;
        String[] orders = order.split(",");
        for (String s : orders) {
            String[] fieldAndOrder = s.trim().toLowerCase(Locale.ROOT).split(" ");
            if (fieldAndOrder.length == 1) {
                String field = fieldAndOrder[0];
                if (primaryKeyName.equals(field)) {
                    orderType = 1;
                    break;
                }
                continue;
            }
            if (fieldAndOrder.length == 2) {
                String field = fieldAndOrder[0];
                if (primaryKeyName.equals(field)) {
                    if ("asc".equals(fieldAndOrder[1])) {
                        orderType = 1;
                    } else if ("desc".equals(fieldAndOrder[1])) {
                        orderType = 2;
                    }
                    break;
                }
                continue;
            }
        }
        if (orderType == 1) {
            // Shorter keys come first and ties go lexical, so numeric keys without leading zeros
            // sort numerically, e.g. "9", "10", "11".
            Collections.sort(orderKeys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1 == null || o2 == null) {
                        return -1;
                    }
                    if (o1.length() > o2.length()) {
                        return 1;
                    }

                    if (o1.length() < o2.length()) {
                        return -1;
                    }

                    return o1.compareTo(o2);
                }
            });
        } else if (orderType == 2) {
            // The exact reverse: longer keys come first and ties go reverse lexical, e.g. "11",
            // "10", "9".
            Collections.sort(orderKeys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1 == null || o2 == null) {
                        return -1;
                    }
                    if (o1.length() > o2.length()) {
                        return -1;
                    }

                    if (o1.length() < o2.length()) {
                        return 1;
                    }

                    return o2.compareTo(o1);
                }
            });
        }
        return orderKeys;
    }
}
