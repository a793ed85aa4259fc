package com.zennora.data.open;

/**
 * Options for a DatabaseManager; EventStore2 passes the defaults.
 */
public class DbConfig {
}
