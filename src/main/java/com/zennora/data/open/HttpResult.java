package com.zennora.data.open;

/**
 * A 2xx answer: its status and body bytes.
 */
public class HttpResult {
    public final int statusCode;
    public final byte[] data;

    public HttpResult(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
