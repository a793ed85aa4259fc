package com.zennora.data.open;

/**
 * A trigger that fires on MAX_DELAY once getMaxDelay ms have passed since getLastTime.
 */
interface Delayable {
    long getLastTime();

    long getMaxDelay();
}
