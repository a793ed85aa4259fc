/*
 * Fires a trigger only if the default check passes and it is Countable with getCount at least
 * getMaxCount, e.g. count 10 of max 10 fires.
 */
package com.zennora.data.open;

class CountPolicy extends DefaultPolicy {

    @Override
    public boolean shouldTrigger(Trigger trigger) {
        if (!super.shouldTrigger(trigger)) {
            return false;
        }
        if (trigger instanceof Countable) {
            Countable countable = (Countable) trigger;
            return countable.getMaxCount() <= countable.getCount();
        }
        return false;
    }
}
