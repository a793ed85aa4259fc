package com.zennora.data.open;

import android.database.Cursor;

/**
 * Reads a query's rows; the cursor is null when the query could not run.
 */
public interface RowCallback<T> {
    T handle(Cursor cursor);
}
