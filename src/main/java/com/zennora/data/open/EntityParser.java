/*
 * Reads storage annotations by reflection. A class's @Table value becomes its table name, and
 * fields with a non-empty @Column value, in the class and its superclasses up to Object, become
 * its column fields.
 */
package com.zennora.data.open;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EntityParser {

    public static String getTableName(Class<?> clz) {

        if (clz == null) {
            return null;
        }

        Table annotationTbl = clz.getAnnotation(Table.class);

        if (annotationTbl == null
                || TextUtils.isEmpty(annotationTbl.value())) {
            return null;
        }

        String tableName = annotationTbl.value();
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }

        // The name is trimmed and lowercased with Locale.ROOT, so " Events " becomes "events"
        // whatever the device locale.
        tableName = tableName.trim().toLowerCase(Locale.ROOT);

        return tableName;

    }



    public static ColumnInfo toColumnInfo(Field field) {

        if (field == null) {
            return null;
        }

        Column annotationColumn = field.getAnnotation(Column.class);

        if (annotationColumn == null
                || TextUtils.isEmpty(annotationColumn.value())) {
            return null;
        }

        if (TextUtils.isEmpty(annotationColumn.value())) {
            return null;
        }

        return new ColumnInfo(annotationColumn, field);

    }


    public static List<Field> getColumnFields(Class clz) {
        if (clz == null) {
            return Collections.emptyList();
        }

        List<Field> ret = new ArrayList<Field>();

        Field[] fields = clz.getDeclaredFields();
        if (fields != null) {

            for (Field field : fields) {
                ColumnInfo colInfo = toColumnInfo(field);
                if (colInfo != null && !TextUtils.isEmpty(colInfo.name)) {

                    // Made accessible so later reads and writes through this Field reach private
                    // fields.
                    field.setAccessible(true);
                    ret.add(field);

                }
            }

        }

        // The class's own fields come before inherited ones; recursion stops at Object or when
        // there is no superclass.
        if (clz.getSuperclass() != null  && clz.getSuperclass() != Object.class) {
            List<Field> superClzFields = getColumnFields(clz.getSuperclass());
            ret.addAll(superClzFields);
        }

        return ret;
    }

}
