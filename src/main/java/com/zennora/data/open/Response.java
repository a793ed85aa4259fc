/*
 * Immutable outcome of a request: either success with a status and parsed result, or failure with
 * a status, the Throwable and an optional error body. Instances come only from the static
 * factories, and isSuccess is true only for those made by success.
 */
package com.zennora.data.open;

public class Response<T> {
    public final int statusCode;
    public final T result;
    public final Throwable error;
    public final boolean isSuccess;
    public final String errorBody;

    public static <T> Response<T> success(int code, T result) {
        return new Response<>(code, result);
    }

    /**
     * errorBody is left null by this overload.
     */
    public static <T> Response<T> failure(int code, Throwable error) {
        return new Response<>(code, error, null);
    }

    public static <T> Response<T> failure(int code, Throwable error, String errorBody) {
        return new Response<>(code, error, errorBody);
    }

    private Response(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
        this.error = null;
        this.errorBody = null;
        this.isSuccess = true;
    }

    private Response(int statusCode, Throwable error, String errorBody) {
        this.statusCode = statusCode;
        this.result = null;
        this.error = error;
        this.errorBody = errorBody;
        this.isSuccess = false;
    }
}
