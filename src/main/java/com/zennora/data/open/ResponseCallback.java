/*
 * Receives a request's Response through a single callback.
 */
package com.zennora.data.open;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);
}
