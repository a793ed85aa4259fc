/*
 * Runs HTTP GET and POST requests off the calling thread and reports each outcome through a
 * Callback. get and post hand the work to submitRequest, which runs the blocking syncRequest on a
 * cached thread pool and maps its result to a callback. JPEG or PNG bodies arrive as URL-safe
 * Base64 and other bodies as text, while IOException, HttpException and other failures become
 * ErrorInfo. The public fields for timeouts, caching, TLS handling, callback thread and shared
 * headers are read when a request runs or is delivered, so changing them affects later requests
 * from the same instance.
 */
package com.zennora.open.xpay.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpMgr {

    /**
     * On success, error is null and result and headers are set; on any failure, result and headers
     * are null.
     */
    public interface Callback {
        void onResult(ErrorInfo error, String result, Map<String, List<String>> headers);
    }

    private final Handler mainHandler;
    private final ExecutorService executor;
    /**
     * Timeouts are in milliseconds and apply to each connection; 10 * 1000 is ten seconds.
     */
    public int connectTimeout = 10 * 1000;
    public int readTimeout = 10 * 1000;
    /**
     * When false, HTTPS connections get the verifier and socket factory built in the constructor
     * instead of the ones the connection already carries.
     */
    public boolean highSecurity = true;
    public boolean isMainThreadCallback = true;
    public boolean enableCache = true;
    private final HostnameVerifier systemHostnameVerifier;
    private final SSLSocketFactory systemSSLSocketFactory;
    private static final String POST = "POST";
    private static final String GET = "GET";
    /**
     * Copied as request properties onto every connection this instance opens.
     */
    public final Map<String, String> headers = new HashMap<>();

    /**
     * Installs a process-wide CookieManager, so cookies are kept for all HttpURLConnection use in
     * the process, not only for this class.
     */
    public static void enableCookie() {
        CookieHandler.setDefault(new CookieManager());
    }

    public HttpMgr() {
        systemHostnameVerifier = new SystemHostnameVerifier();
        systemSSLSocketFactory = getSystemSSLSocketFactory();
        // Bound to the main looper, so the instance can be built on any thread and still deliver
        // callbacks on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // A cached pool starts threads on demand with no upper bound, so many concurrent requests
        // mean many threads.
        executor = Executors.newCachedThreadPool();
    }

    public void get(String url, Callback callback) {
        submitRequest(GET, url, null, callback);
    }

    public void post(String url, byte[] body, Callback callback) {
        submitRequest(POST, url, body, callback);
    }

    private void submitRequest(final String method, final String url, final byte[] body, final Callback callback) {
        try {
            executor.submit(new Runnable() {
                public void run() {
                    try {
                        Pair<byte[], Map<String, List<String>>> result = syncRequest(method, url, body);
                        Map<String, List<String>> headers = result.second;
                        byte[] successBytes = result.first;

                        // Only the first Content-Type value is checked, after lowercasing, so
                        // "Image/PNG" still counts as an image.
                        if (headers.containsKey("Content-Type") && !headers.get("Content-Type").isEmpty()) {
                            String contentType = headers.get("Content-Type").get(0);
                            if (contentType != null) {
                                contentType = contentType.toLowerCase();
                            }
                            if (contentType != null &&
                                    (contentType.contains("image/jpeg")
                                            || contentType.contains("image/png"))) {
                                // NO_WRAP omits line breaks, and URL_SAFE uses '-' and '_' in
                                // place of '+' and '/'.
                                doCallback(callback, null, Base64.encodeToString(successBytes, Base64.NO_WRAP
                                        | Base64.URL_SAFE), headers);
                                return;
                            }
                        }

                        // Decoded with the platform default charset; the response's declared
                        // charset is not consulted.
                        doCallback(callback, null, new String(successBytes), headers);

                    } catch (IOException e) {
                        doCallback(callback, new ErrorInfo("请求失败，请重试", e), null, null);
                    } catch (HttpException e) {
                        doCallback(callback, new ErrorInfo(e.statusCode, new String(e.errorData)), null, null);
                    } catch (Throwable e) {
                        // Catches everything else, such as the NullPointerException from posting a
                        // null body. If callbacks run on this worker thread, an exception thrown
                        // by the callback itself also ends up here and is followed by an error
                        // callback.
                        doCallback(callback, new ErrorInfo("请求失败，请重试!", e), null, null);
                    }
                }
            });
        } catch (Throwable e) {
            // Covers the executor refusing the task, so the caller still gets an error callback.
            doCallback(callback, new ErrorInfo("请求失败，请再试一下", e), null, null);
        }
    }

    private void doCallback(Callback callback, ErrorInfo error, String result, Map<String, List<String>> headers) {
        // Read at delivery time; when false, onResult runs on the pool thread that did the
        // request.
        if (isMainThreadCallback) {
            mainHandler.post(new CallbackRunnable(callback, error, result, headers));
        } else {
            callback.onResult(error, result, headers);
        }
    }

    private class CallbackRunnable implements Runnable {

        private Callback callback;
        private ErrorInfo errorInfo;
        private String responseBody;
        private Map<String, List<String>> responseHeaders;

        CallbackRunnable(Callback callback,
                         ErrorInfo errorInfo,
                         final String responseBody,
                         Map<String, List<String>> responseHeaders) {
            this.callback = callback;
            this.errorInfo = errorInfo;
            this.responseBody = responseBody;
            this.responseHeaders = responseHeaders;
        }

        @Override
        public void run() {
            callback.onResult(errorInfo, responseBody, responseHeaders);
        }
    }

    /**
     * Blocking, so it can be called directly from a background thread. Returns the body bytes and
     * the header map for status 200 to 399, and otherwise throws HttpException with the error
     * body.
     */
    public Pair<byte[], Map<String, List<String>>> syncRequest(String method, String url,
                                                               byte[] body) throws HttpException, IOException {

        URL uri = new URL(url);
        String protocol = uri.getProtocol();
        if (protocol == null || protocol.length() == 0) {
            throw new IOException("protocol is null");
        }

        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        if (connection == null) {
            throw new IOException("connection is null");
        }

        if (protocol.equals("https")) {
            if (!highSecurity) {
                // The cast is reached only for the https protocol, where openConnection returns an
                // HttpsURLConnection.
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                httpsURLConnection.setHostnameVerifier(systemHostnameVerifier);
                httpsURLConnection.setSSLSocketFactory(systemSSLSocketFactory);
            }
        }

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method);
        connection.setUseCaches(enableCache);
        for (Iterator<String> hit = this.headers.keySet().iterator(); hit.hasNext(); ) {
            String headerKey = hit.next();
            connection.setRequestProperty(headerKey, this.headers.get(headerKey));
        }
        connection.setDoInput(true);

        // For POST the body is written after connect; a null body makes out.write throw, which
        // submitRequest reports as an error.
        if (POST.equals(method)) {
            connection.setDoOutput(true);
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        } else {
            connection.connect();
        }


        // Asking for the header fields makes the connection read the response status and headers.
        Map<String, List<String>> resultHeaders = connection.getHeaderFields();
        boolean error = false;
        byte[] resultBytes;

        InputStream in = null;
        try {

            in = connection.getErrorStream();
            if (in == null) {
                in = connection.getInputStream();
            } else {
                error = true;
            }

            resultBytes = readBytes(in);

            int statusCode = connection.getResponseCode();
            // For example, 304 passes, while 199 and 404 throw.
            if (statusCode < 200 || statusCode > 399 || error) {
                throw new HttpException(statusCode, resultBytes);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return Pair.create(resultBytes, resultHeaders);
    }

    /**
     * Reads until end of stream in 4 KB chunks; closing the input stream is left to the caller.
     */
    private byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                byteStream.write(buffer, 0, len);
            }
            return byteStream.toByteArray();
        } finally {
            if (byteStream != null) {
                byteStream.close();
            }
        }
    }






    /**
     * 使用系统默认规则校验主机名的HostnameVerifier
     */
    private static class SystemHostnameVerifier implements HostnameVerifier {
        /**
         * Looks up the default verifier on each call, so a later change to the default takes
         * effect.
         */
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    /**
     * 生成一个使用系统默认证书校验的SSLSocketFactory
     */
    private static SSLSocketFactory getSystemSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[0], null, new SecureRandom());
            return context.getSocketFactory();
        } catch (Throwable e) {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    /**
     * 服务器返回错误时抛出的异常
     */
    public static class HttpException extends Exception {

        /**
         * HTTP错误码
         */
        public final int statusCode;

        /**
         * 服务器返回数据
         */
        public final byte[] errorData;

        /**
         * 构造HttpException
         *
         * @param statusCode 错误码
         * @param errorData  服务器返回数据
         */
        public HttpException(int statusCode, byte[] errorData) {
            this.statusCode = statusCode;
            this.errorData = errorData;
        }
    }
}
