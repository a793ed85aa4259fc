package com.zennora.data.open;

import java.util.List;

/**
 * An entity store: insert and count return -1 on failure.
 */
public interface Storage {
    <T> int insert(T t);

    <T> int delete(List<T> list);

    <T> List<T> query(Class<T> clazz, String where, String order, int limit);

    int count(Class<?> clazz, String where);
}
