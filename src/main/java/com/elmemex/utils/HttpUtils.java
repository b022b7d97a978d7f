/*
 * Sends form-encoded POST requests to the account server and hands back the text answer through
 * RequestCallback. getData starts a new thread per call. That thread resolves the URL with
 * getBaseUrl, runs post, and then calls exactly one of onSuccess or onFailure. The static baseUrl
 * is shared by every caller, so setBaseUrl redirects all later requests, including the pay page
 * URL that PayUtils builds from getBaseUrl.
 */
package com.elmemex.utils;

import com.elmemex.base.BaseApplication;
import com.elmemex.base.util.PackageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls the account server: one POST (form fields "method" plus the params) to the server's
 * base URL, answered with JSON. The base URL is the manifest meta-data ACCOUNT_SERVER, unless
 * setBaseUrl gave another one (tests point it at the server they start).
 * Callbacks run on the request's own thread, never on the main thread.
 */
public class HttpUtils {
    public static final String SERVER_META_KEY = "ACCOUNT_SERVER";

    /**
     * Null or empty means the manifest meta-data is used.
     */
    private static String baseUrl;

    public interface RequestCallback {
        void onSuccess(String response);

        void onFailure(String msg, Exception e);
    }

    /**
     * Overrides the manifest's ACCOUNT_SERVER; null goes back to the manifest value.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        String url = baseUrl;
        if (url == null || url.isEmpty()) {
            url = PackageUtils.getAppMetaData(BaseApplication.application, SERVER_META_KEY);
        }
        // Adds a trailing slash so callers can append a path, for example a base ending in "api"
        // becomes "api/". A missing URL stays null or empty, and post rejects it.
        if (url != null && !url.isEmpty() && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    public static void getData(final Map<String, String> params, final String method, final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Exception error = null;
                try {
                    // Every exception, including the missing-URL IOException and a non-200 status,
                    // reaches onFailure rather than escaping the thread.
                    response = post(getBaseUrl(), params, method);
                } catch (Exception e) {
                    error = e;
                }
                if (error != null) {
                    // Kotlin callers take a non-null message
                    String msg = error.getMessage() != null ? error.getMessage() : error.toString();
                    callback.onFailure(msg, error);
                } else {
                    callback.onSuccess(response);
                }
            }
        }).start();
    }

    private static String post(String url, Map<String, String> params, String method) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no account server set (meta-data " + SERVER_META_KEY + ")");
        }
        // The method name is always the first field, followed by the params in the map's iteration
        // order.
        StringBuilder body = new StringBuilder("method=").append(encode(method));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are URL-encoded, and a null value is sent as an empty field.
            body.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each time out after 10 seconds, which reaches the caller as
            // onFailure.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends the known byte count as Content-Length instead of
            // buffering or chunking the body.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx, is treated as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads the body in 4 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs both after a normal return and after any exception.
            conn.disconnect();
        }
    }

    /**
     * Package-private so PayUtils can encode query values the same way. Null becomes an empty
     * string.
     */
    static String encode(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
