/*
 * Holds the merchant and user identifiers of a payment response; in the shown code PayResponse
 * creates it and fills it from the payBaseResponseData object through the setters.
 */
package com.zennora.open.xpay.model;

public  class PayBaseInfo {
    /**
     * Values set by PayResponse come from optString, so a key missing from the JSON arrives as an
     * empty string rather than null; a field that is never set stays null.
     */
    private String appid;
    private String outUserId;
    private String requestId;
    private String serviceName;
    private String clientUserId;
    private String requestIdBackup;
    private String merchantId;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getOutUserId() {
        return outUserId;
    }

    public void setOutUserId(String outUserId) {
        this.outUserId = outUserId;
    }


    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }


    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }

    public String getRequestIdBackup() {
        return requestIdBackup;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
