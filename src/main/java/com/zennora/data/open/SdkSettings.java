package com.zennora.data.open;

/**
 * Settings SdkConfig.applyMode sets for each mode.
 */
class SdkSettings {
    // ms between the TriggerDispatcher's periodic MAX_DELAY ticks; 10 s in the normal mode
    static long batchInterval = 10000;
}
