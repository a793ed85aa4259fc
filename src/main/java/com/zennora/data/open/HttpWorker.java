/*
 * Performs one blocking HTTP exchange with HttpURLConnection for a Request and hands the outcome
 * on. run is the asynchronous path: it calls doRequest, lets the Request parse the HttpResult, and
 * passes the Response or the exception to the ResponseDispatcher, while Request.execute calls
 * doRequest directly on its own thread. doRequest opens the connection, adds the headers, sets
 * method and body in configure, then reads the status: 2xx returns the body bytes and anything
 * else throws. Each log call inside doRequest sits in its own try block, so a logging failure does
 * not change the result.
 */
package com.zennora.data.open;

import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

final class HttpWorker implements Runnable {
    private Request request;
    /**
     * Only run uses this; Request.execute builds a worker with null here and never calls run.
     */
    private ResponseDispatcher listener;

    HttpWorker(Request request, ResponseDispatcher listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Sets background priority for whichever thread executes run.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // parse runs inside the try, so an exception thrown while parsing is also delivered
        // through deliverError instead of escaping the thread.
        try {
            HttpResult result = doRequest(request);
            Response response = request.parse(result);
            listener.deliver(request, response);
        } catch (IOException e) {
            Logger.warn("#WKNet# IOExeception", e);
            listener.deliverError(request, e);
        } catch (Throwable e) {
            Logger.warn("#WKNet# Fatal Error", e);
            listener.deliverError(request, e);
        }
    }

    public HttpResult doRequest(final Request request) throws IOException {
        try {
            // The request line is logged in one of three forms: no body, the full body text when
            // logRequestBody is set, or only the body's byte count.
            if (request.body == null) {
                Logger.d("#WKNet# [%s] >>>> %s %s",
                        Thread.currentThread().getId(), request.getMethodName(),
                        request.url);
            } else if (request.logRequestBody) {
                Logger.d("#WKNet# [%s] >>>> %s %s\n%s",
                        Thread.currentThread().getId(), request.getMethodName(),
                        request.url, new String(request.body));
            } else {
                Logger.d("#WKNet# [%s] >>>> %s %s request[%s byte]",
                        Thread.currentThread().getId(), request.getMethodName(),
                        request.url, request.body.length);
            }
        } catch (Throwable tr) {}

        // Iterates a copy of the headers rather than the Request's own map.
        final HashMap<String, String> headers = new HashMap<>(request.headers);

        URL parsedUrl = new URL(request.url);
        HttpURLConnection connection = openConnection(parsedUrl, request);
        for (String headerName : headers.keySet()) {
            connection.addRequestProperty(headerName, headers.get(headerName));
        }
        // configure runs after the headers are added and before getResponseCode, because
        // setRequestMethod and writing the body must happen before the connection is made;
        // getResponseCode sends the request and waits for the status.
        configure(connection, request);
        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            // -1 is returned by getResponseCode() if the response code could not be retrieved.
            // Signal to the caller that something was wrong with the connection.
            String responseBodyStr = null;
            try {
                byte[] responseBody = readStream(connection.getErrorStream());
                responseBodyStr = new String(responseBody);
                Logger.d("#WKNet# [%s] <<<< [%s] %s %s\n%s",
                        Thread.currentThread().getId(), responseCode, request.getMethodName(),
                        request.url, responseBodyStr);
            } catch (Throwable tr) {}
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        // Any status outside 200 to 299, e.g. 404, ends in HttpException carrying the status and
        // the error-stream text; the text stays null when reading it fails.
        if (responseCode < 200 || responseCode > 299) {
            String responseBodyStr = null;
            try {
                responseBodyStr = new String(readStream(connection.getErrorStream()));
                Logger.d("#WKNet# [%s] <<<< %s %s\n%s",
                        Thread.currentThread().getId(), responseCode,
                        request.getMethodName(), request.url, responseBodyStr);
            } catch (Throwable tr) {}
            throw new HttpException(responseCode, responseBodyStr);
        } else {
            // A 2xx body is read fully into memory before the result is returned.
            byte[] responseBody = readResponse(connection);
            try {
                if (request.logResponseBody) {
                    Logger.d("#WKNet# [%s] <<<< [%s] %s %s\n%s",
                            Thread.currentThread().getId(), responseCode, request.getMethodName(),
                            request.url, new String(responseBody));
                } else {
                    Logger.d("#WKNet# [%s] <<<< [%s] %s %s response[%s byte]",
                            Thread.currentThread().getId(), responseCode, request.getMethodName(),
                            request.url, responseBody.length);
                }
            } catch (Throwable tr) {}
            return new HttpResult(responseCode, responseBody);
        }
    }

    /**
     * Timeouts come from the Request in milliseconds (30000 by default); caching is turned off so
     * the response is not served from a cache.
     */
    private HttpURLConnection openConnection(URL url, Request request) throws IOException {
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(request.connectTimeout);
        urlConnection.setReadTimeout(request.readTimeout);
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        return urlConnection;
    }

    /**
     * An unmapped method code gives UNKNOWN, which setRequestMethod rejects with
     * ProtocolException, an IOException.
     */
    private static void configure(HttpURLConnection connection, Request request) throws IOException {
        connection.setRequestMethod(request.getMethodName());
        // only POST, PUT and PATCH send a body
        switch (request.method) {
            // Codes 1, 2 and 7 are the ones getMethodName maps to POST, PUT and PATCH.
            case 1:
            case 2:
            case 7:
                writeBody(connection, request);
                break;
        }
    }

    private static void writeBody(HttpURLConnection connection, Request request) throws IOException {
        // A null body skips output entirely, so such a request goes out with no content.
        if (request.body == null) {
            return;
        }
        connection.setDoOutput(true);
        DataOutputStream os = null;
        InputStream is = null;
        // The body is copied in 1024-byte chunks, e.g. 2500 bytes go out as 1024, 1024 and 452.
        byte[] bytes = new byte[1024];
        try {
            is = new ByteArrayInputStream(request.body);
            os = new DataOutputStream(connection.getOutputStream());
            int bytesRead;
            while ((bytesRead = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, bytesRead);
            }
            os.flush();
        } finally {
            // Only the output stream is closed; closing a byte-array input stream has no effect.
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Reads the stream to its end into a byte array and closes it in every case; a null stream
     * throws NullPointerException at the first read, and the null check in finally only guards the
     * close.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            final byte[] buffer = new byte[1024];
            baos = new ByteArrayOutputStream();
            for (int count; (count = inputStream.read(buffer)) != -1; ) {
                baos.write(buffer, 0, count);
            }
            return baos.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * Falls back to the error stream when getInputStream throws IOException, so a body is still
     * read in that case.
     */
    private byte[] readResponse(HttpURLConnection connection) throws IOException {
        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
        }
        return readStream(is);
    }

}
