/*
 * Describes one mapped entity field as a table column. It copies the flags of the field's Column
 * annotation and derives the column's SQL type and default from the Java field type.
 * toColumnDefinition renders these as one column clause of a CREATE TABLE statement.
 */
package com.zennora.data.open;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Locale;

public class ColumnInfo {

    public final boolean primaryKey;
    public final boolean autoIncrement;
    public final boolean notNull;
    public final boolean unique;
    public final boolean indexed;
    public final String name;
    public final String sqlType;
    public final String defaultValue;
    public final boolean ignored;
    public final Field field;

    public ColumnInfo(Column column, Field field) {
        this.field = field;
        // Lowercased, which matches the lowercased keys that BackupStorage.parseWhere produces.
        this.name = column.value().toLowerCase(Locale.ROOT);
        this.primaryKey = column.primaryKey();
        this.autoIncrement = column.autoIncrement();
        this.unique = column.unique();
        this.notNull = column.notNull();
        final Class type = field.getType();
        this.sqlType = sqlTypeOf(type);
        this.defaultValue = defaultValueOf(type);
        indexed = column.indexed();
        ignored = column.ignored();
    }

    /**
     * int and long map to INTEGER, float and double to REAL, byte[] to BLOB, and every other type,
     * String included, to TEXT; BackupStorage checks for BLOB to Base64-encode and decode byte
     * arrays.
     */
    private String sqlTypeOf(Class type) {
        try {
            if (type == long.class || type == int.class ||
                    type == Long.class || type == Integer.class) {
                return "INTEGER";
            } else if (type == double.class || type == float.class ||
                    type == Double.class || type == Float.class) {
                return "REAL";
            } else if (type == Class.forName("[B")) {
                return "BLOB";
            }
        } catch (ClassNotFoundException e) {
            Logger.error(e);
        }
        return "TEXT";
    }

    private String defaultValueOf(Class type) {
        try {
            if (type == long.class || type == int.class ||
                    type == Long.class || type == Integer.class) {
                return "0";
            } else if (type == float.class || type == Float.class ||
                    type == double.class || type == Double.class) {
                return "0";
            } else if (type == Class.forName("[B")) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        // Other types default to an empty quoted SQL string, while byte[] gets null, which
        // toColumnDefinition skips, so BLOB columns get no DEFAULT clause.
        return "\"\"";
    }

    /**
     * A primary, auto-increment long field named id renders as " id INTEGER PRIMARY KEY
     * AUTOINCREMENT DEFAULT 0", with a leading space for joining.
     */
    public String toColumnDefinition() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        sb.append(name);
        sb.append(" ");
        sb.append(sqlType);
        if (primaryKey) {
            sb.append(" PRIMARY KEY");
        }
        if (unique) {
            sb.append(" UNIQUE");
        }
        if (notNull) {
            sb.append(" NOT NULL");
        }
        if (autoIncrement) {
            sb.append(" AUTOINCREMENT");
        }
        if (!TextUtils.isEmpty(defaultValue)) {
            sb.append(" DEFAULT ");
            sb.append(defaultValue);
        }
        return sb.toString();
    }

}
