package com.zennora.data.open;

/**
 * Options for a DatabaseManager: the callback, if any, gets the database's create, upgrade and
 * open calls.
 */
public class DbConfig {
    SqliteTemplate.DbCallback callback;
}
