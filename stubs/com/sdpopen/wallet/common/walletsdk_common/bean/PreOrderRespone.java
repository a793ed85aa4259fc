/*
 * Stand-in for the wallet SDK's PreOrderRespone (com.sdpopen wallet, not served): the pre-order
 * the pay server answered, filled by WalletPayManager by reflection.
 */
package com.sdpopen.wallet.common.walletsdk_common.bean;

public class PreOrderRespone {
    private String appId;
    private String mchId;
    private String prepayId;
    private String tradeType;
    private String sign;
    private String signType;
    private String nonceStr;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMchId() {
        return mchId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }
}
