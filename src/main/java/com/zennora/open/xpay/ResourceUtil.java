package com.zennora.open.xpay;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the SDK carries no R class of its own.
 * A name that is not found gives 0.
 */
public final class ResourceUtil {

    public static int getResIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
