package com.zennora.data.open;

/**
 * Options for a DatabaseManager; EventStore passes the defaults.
 */
public class DbConfig {
}
