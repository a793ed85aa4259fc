package com.zennora.data.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The upload's conditions as flags ("ub"): a retry, a network connected, on Wi-Fi.
 */
public class NetworkHelper {

    public static BitArray resolve(Context context, boolean retry) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        return new BitArray(retry, connected, connected && info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
