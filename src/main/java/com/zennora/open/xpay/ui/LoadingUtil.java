/*
 * Builds, shows and returns a spinner dialog whose window has a transparent background and no
 * dimming, with content taken from a layout found by name through ResourceUtil; the caller keeps
 * the returned dialog to dismiss it.
 */
package com.zennora.open.xpay.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.zennora.open.xpay.ResourceUtil;

public final class LoadingUtil {

    /**
     * Delegates with cancelable set to true, so the back key can dismiss the dialog.
     */
    public static ProgressDialog showLoading(Activity activity) {
        return showLoading(activity, true);
    }

    public static ProgressDialog showLoading(Activity activity, boolean cancelable) {
        final ProgressDialog hud;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hud = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog));
        } else {
            hud = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
        }

        hud.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            hud.getWindow().setDimAmount(0f);
        } catch (Throwable e) {
        }

        hud.setCancelable(cancelable);
        hud.show();
        // Set after show() because ProgressDialog installs its own layout when first shown, and
        // that layout would replace a view set earlier.
        hud.setContentView(ResourceUtil.getResIdentifier(activity, "layout", "wkxpay__loading_layout"));
        return hud;
    }
}
