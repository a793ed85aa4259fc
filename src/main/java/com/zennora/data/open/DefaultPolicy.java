package com.zennora.data.open;

/**
 * Base check that every policy runs first. Other triggers always pass.
 */
class DefaultPolicy implements Policy {

    @Override
    public boolean shouldTrigger(Trigger trigger) {
        // a trigger that is itself a policy decides for itself
        if (trigger instanceof Policy) {
            return ((Policy) trigger).shouldTrigger(trigger);
        }
        return true;
    }
}
