package com.zennora.data.open;

import java.io.IOException;

/**
 * An answer outside 2xx: its status and error body (null when it could not be read).
 */
public class HttpException extends IOException {
    public final int statusCode;
    public final String errorBody;

    public HttpException(int statusCode, String errorBody) {
        super("http status " + statusCode);
        this.statusCode = statusCode;
        this.errorBody = errorBody;
    }
}
