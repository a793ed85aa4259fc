package com.zennora.data.open;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field as a column; ColumnInfo reads it. An ignored column is not stored in
 * SQLite, and an indexed column splits the backup files by its value (TableInfoCache).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean unique() default false;

    boolean notNull() default false;

    boolean indexed() default false;

    boolean ignored() default false;
}
