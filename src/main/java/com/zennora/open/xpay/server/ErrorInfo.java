/*
 * Describes a failed request for HttpMgr callbacks, with every field fixed at construction. The
 * constructors cover a message with a cause, a message derived from an exception, an HTTP status
 * with the response body, a bare message, and a message with a code. Every form other than the
 * HTTP one sets isHttpError false and httpStatusCode -1.
 */
package com.zennora.open.xpay.server;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorInfo {

    public final String errorMsg;
    public final String errorCode;
    public final Throwable error;
    public final boolean isHttpError;
    public final int httpStatusCode;
    public final String httpErrorResp;

    public ErrorInfo(String errorMsg, Throwable error) {
        this.errorMsg = errorMsg;
        this.errorCode = null;
        this.error = error;
        this.isHttpError = false;
        this.httpStatusCode = -1;
        this.httpErrorResp = null;
    }

    /**
     * Known network exceptions get fixed user-facing messages; any other throwable passes its
     * getMessage(), which may be null. error must be non-null, since the fallback calls getMessage
     * on it.
     */
    public ErrorInfo(Throwable error) {
        if (error instanceof UnknownHostException) {
            this.errorMsg = "网络不给力，请检测网络连接是否正常";
        } else if (error instanceof SocketException){
            this.errorMsg = "网络异常，请稍后再试";
        }else if (error instanceof SocketTimeoutException){
            this.errorMsg = "网络不给力，请稍后再试";
        }else {
            this.errorMsg = error.getMessage();
        }
        this.error = error;
        this.errorCode = null;
        this.isHttpError = false;
        this.httpStatusCode = -1;
        this.httpErrorResp = null;
    }

    public ErrorInfo(int statusCode, String errorResp) {
        this.errorMsg = "服务异常，请稍后再试";
        this.errorCode = null;
        this.error = null;
        this.isHttpError = true;
        this.httpStatusCode = statusCode;
        this.httpErrorResp = errorResp;
    }

    /**
     * A synthetic Exception carrying the message fills error, so error is non-null here, unlike in
     * the HTTP form.
     */
    public ErrorInfo(String errorMsg) {
        this.errorMsg = errorMsg;
        this.errorCode = null;
        this.error = new Exception(errorMsg);
        this.isHttpError = false;
        this.httpStatusCode = -1;
        this.httpErrorResp = null;
    }

    public ErrorInfo(String errorMsg, String errorCode) {
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
        this.error = new Exception(errorMsg);
        this.isHttpError = false;
        this.httpStatusCode = -1;
        this.httpErrorResp = null;
    }
}
