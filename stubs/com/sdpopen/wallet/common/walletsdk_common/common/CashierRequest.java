/*
 * Stand-in for the wallet SDK's CashierRequest (com.sdpopen wallet, not served): the signed order
 * and the scheme the wallet answers through, filled by WalletPayManager by reflection.
 */
package com.sdpopen.wallet.common.walletsdk_common.common;

public class CashierRequest {
    private String appId;
    private String mchId;
    private String nonceStr;
    private String prepayId;
    private String signType;
    private String timestamp;
    private String sign;
    private String mPackage;
    private String scheme;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getmPackage() {
        return mPackage;
    }

    public void setmPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
