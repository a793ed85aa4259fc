/*
 * Lets a policy decide, per Trigger, whether that trigger should run.
 */
package com.zennora.data.open;

interface Policy {
    boolean shouldTrigger(Trigger trigger);
}
