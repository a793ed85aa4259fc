package com.zennora.data.open;

import android.content.Context;

/**
 * Work run by TriggerRunner when one of the policy names it was registered for is dispatched.
 */
interface Trigger {
    void onTrigger(Context context, String policy, int type);
}
