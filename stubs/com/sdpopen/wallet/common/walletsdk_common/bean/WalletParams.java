/*
 * Stand-in for the wallet SDK's WalletParams (com.sdpopen wallet, not served): the settings
 * WalletPayManager hands to WalletApi.init by reflection.
 */
package com.sdpopen.wallet.common.walletsdk_common.bean;

public class WalletParams {
    public String platformName;
    public int environmentBranch;
    public String appId;
    public String merchantId;
}
