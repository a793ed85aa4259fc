/*
 * Fires a trigger only if the default check passes and it is Delayable with at least getMaxDelay
 * milliseconds since getLastTime, e.g. max 60000 with the last time 70000 ms ago fires;
 * non-Delayable triggers never fire.
 */
package com.zennora.data.open;

class DelayPolicy extends DefaultPolicy {

    @Override
    public boolean shouldTrigger(Trigger trigger) {
        if (!super.shouldTrigger(trigger)) {
            return false;
        }
        if (trigger instanceof Delayable) {
            Delayable delayable = (Delayable) trigger;
            long current = System.currentTimeMillis();
            long delay = current - delayable.getLastTime();
            // a negative delay means the clock went back; fire as well
            return delayable.getMaxDelay() <= delay || delay < 0;
        }
        return false;
    }
}
