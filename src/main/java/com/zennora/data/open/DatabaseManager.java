package com.zennora.data.open;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores entities in SQLite. An insert that SQLite refuses goes to the BackupStorage instead;
 * queries, counts and deletes cover both stores, telling backup entities by their backup key.
 */
public class DatabaseManager implements Storage {

    private final SqliteTemplate template;
    private final BackupStorage backup;

    public DatabaseManager(Context context, String dbName, DbConfig config) {
        template = new SqliteTemplate(context, dbName);
        backup = new BackupStorage(context.getApplicationContext());
    }

    @Override
    public <T> int insert(T t) {
        int result = template.insert(t);
        return result == -1 ? backup.insert(t) : result;
    }

    /**
     * SQLite rows first, then backup entities up to the limit.
     */
    @Override
    public <T> List<T> query(Class<T> clazz, String where, String order, int limit) {
        List<T> result = new ArrayList<>(template.selectList(clazz, where, order, limit));
        if (limit <= 0 || result.size() < limit) {
            result.addAll(backup.query(clazz, where, order, limit <= 0 ? limit : limit - result.size()));
        }
        return result;
    }

    @Override
    public int count(Class<?> clazz, String where) {
        int stored = template.count(clazz, where);
        int backedUp = backup.count(clazz, where);
        if (stored == -1 && backedUp == -1) {
            return -1;
        }
        return Math.max(stored, 0) + Math.max(backedUp, 0);
    }

    /**
     * Returns the number of removed entities, or -1 when a store fails.
     */
    @Override
    public <T> int delete(List<T> list) {
        if (list.isEmpty()) {
            return 0;
        }
        Class<?> clazz = list.get(0).getClass();
        ColumnInfo backupKey = TableInfoCache.getInstance().getBackupKey(clazz);
        ColumnInfo primaryKey = EntityMapper.getInstance().getPrimaryKey(clazz);
        List<T> backedUp = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        try {
            for (T t : list) {
                if (backupKey != null && backupKey.field.getBoolean(t)) {
                    backedUp.add(t);
                } else if (primaryKey != null) {
                    keys.add(String.valueOf(primaryKey.field.get(t)));
                    where.append(where.length() == 0 ? primaryKey.name + " IN (?" : ",?");
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(e);
            return -1;
        }
        int deleted = 0;
        if (!keys.isEmpty()) {
            deleted = template.delete(EntityMapper.getInstance().getTableName(clazz),
                    where.append(")").toString(), keys.toArray(new String[0]));
        }
        if (!backedUp.isEmpty() && deleted != -1) {
            int removed = backup.delete(backedUp);
            deleted = removed == -1 ? -1 : deleted + removed;
        }
        return deleted;
    }
}
