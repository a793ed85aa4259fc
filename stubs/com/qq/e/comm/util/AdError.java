/*
 * Stand-in for GDT's (Tencent ad network's) error report: the code the stand-in ad services hand
 * to their listeners when they cannot serve or show an ad.
 */
package com.qq.e.comm.util;

public class AdError {
    /** The app id or the slot id is empty. */
    public static final int INVALID_ID = 4001;
    /** Nothing is loaded to show, or the loaded ad was already shown. */
    public static final int NOT_READY = 5001;
    /** The loaded ad is past its expire time. */
    public static final int EXPIRED = 5002;

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
