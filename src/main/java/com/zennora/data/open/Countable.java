package com.zennora.data.open;

/**
 * A trigger that fires on MAX_COUNT once getCount reaches getMaxCount.
 */
interface Countable {
    int getCount();

    int getMaxCount();
}
