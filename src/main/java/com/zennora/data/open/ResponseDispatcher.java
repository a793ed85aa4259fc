/*
 * Hands finished requests back to their callbacks: deliver and deliverError wrap a Response in a
 * DeliveryTask and queue it, and the task calls the request's callback when it runs.
 */
package com.zennora.data.open;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs callbacks on executor (the main thread), so they do not run on the worker thread.
 */
final class ResponseDispatcher {
    /**
     * Method reference to Handler.post on the main looper, so execute queues the task rather than
     * running it inline.
     */
    private final Executor executor = new Handler(Looper.getMainLooper())::post;

    public void deliver(Request request, Response response) {
        executor.execute(new DeliveryTask(request, response));
    }

    public void deliverError(Request request, Throwable t) {
        // The status is the HttpException code when there is one and -1 otherwise; no error body
        // is passed on from here.
        int code = -1;
        if (t instanceof HttpException) {
            code = ((HttpException) t).statusCode;
        }
        executor.execute(new DeliveryTask(request, Response.failure(code, t)));
    }

    @SuppressWarnings("unchecked")
    static class DeliveryTask implements Runnable {
        private final Request request;
        private final Response response;

        DeliveryTask(Request request, Response response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public void run() {
            if (request.callback != null) {
                request.callback.onResponse(response);
            }
        }
    }
}
