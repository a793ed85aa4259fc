/*
 * Stand-in for the wallet SDK's WalletApi (com.sdpopen wallet, not served): init keeps the
 * settings WalletPayManager passes by reflection; PayTool refuses to pay before it.
 */
package com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance;

import android.content.Context;

import com.sdpopen.wallet.common.walletsdk_common.bean.WalletParams;

public class WalletApi {

    private static volatile WalletParams params;

    public void init(Context context, WalletParams walletParams) {
        params = walletParams;
    }

    public static WalletParams getParams() {
        return params;
    }
}
