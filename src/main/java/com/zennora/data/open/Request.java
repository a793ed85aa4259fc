/*
 * Describes one HTTP call: method code, URL, optional body, callback, timeouts, logging switches
 * and headers, with subclasses turning the raw HttpResult into a typed Response in parse. execute
 * performs the call synchronously on the calling thread through HttpWorker.doRequest and converts
 * each exception from the call or from parse into a failure Response.
 */
package com.zennora.data.open;

import java.io.IOException;
import java.util.HashMap;

public abstract class Request<T> {
    public final int method;
    public final String url;
    public final byte[] body;
    /**
     * execute never calls this; ResponseDispatcher calls it on the main thread when it is
     * non-null.
     */
    public final ResponseCallback callback;

    public int connectTimeout = 30000;
    public int readTimeout = 30000;

    public boolean logResponseBody = false;
    public boolean logRequestBody = false;

    /**
     * Can be filled in before the call; HttpWorker copies it when the call starts.
     */
    public final HashMap<String, String> headers = new HashMap<>();

    public Request(int method, String url, byte[] body, ResponseCallback<T> callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public Request(int method, String url, byte[] body) {
        this(method, url, body, null);
    }

    protected abstract Response<T> parse(HttpResult result);

    public Response<T> execute() {
        HttpWorker worker = new HttpWorker(this, null);
        Response<T> response;
        try {
            response = parse(worker.doRequest(this));
        } catch (HttpException exception) {
            Logger.warn("#WKNet# HttpException", exception);
            response = Response.failure(exception.statusCode, exception, exception.errorBody);
        } catch (IOException e) {
            Logger.warn("#WKNet# IOException", e);
            response = Response.failure(-1, e);
        } catch (Throwable e) {
            Logger.warn("#WKNet# Exception", e);
            response = Response.failure(-1, e);
        }
        return response;
    }

    public String getMethodName() {
        switch (method) {
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "HEAD";
            case 5:
                return "OPTIONS";
            case 6:
                return "TRACE";
            case 7:
                return "PATCH";
        }
        return "UNKNOWN";
    }
}
