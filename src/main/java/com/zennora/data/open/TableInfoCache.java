package com.zennora.data.open;

/**
 * Backup-store facts about entity classes, read from their columns (which EntityMapper caches).
 */
public class TableInfoCache {

    private static final TableInfoCache INSTANCE = new TableInfoCache();

    public static TableInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * The name of the column whose value splits the backup files (the indexed column), or null
     * when the class has none.
     */
    public String getClassifyColumn(Class<?> clz) {
        for (ColumnInfo column : EntityMapper.getInstance().getColumns(clz)) {
            if (column.indexed) {
                return column.name;
            }
        }
        return null;
    }

    /**
     * The value of that column on obj as text, or "" when there is no such column or value.
     */
    public String getClassifyValue(Object obj) {
        for (ColumnInfo column : EntityMapper.getInstance().getColumns(obj.getClass())) {
            if (column.indexed) {
                try {
                    Object value = column.field.get(obj);
                    return value == null ? "" : value.toString();
                } catch (IllegalAccessException e) {
                    Logger.error(e);
                }
            }
        }
        return "";
    }

    /**
     * The boolean column that is not stored in SQLite; it is set on entities held in the backup
     * store, or null when the class has none.
     */
    public ColumnInfo getBackupKey(Class<?> clz) {
        for (ColumnInfo column : EntityMapper.getInstance().getColumns(clz)) {
            if (column.ignored && column.field.getType() == boolean.class) {
                return column;
            }
        }
        return null;
    }
}
