package com.obtazo.swiftlink.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Web requests to the cloud service over HttpURLConnection. The system property swiftlink.api
 * replaces the URL prefix https://api.service.example. A request that gets no answer is tried
 * again retryCount times; the async calls run on their own thread and hand the result to the
 * listener on the main thread.
 */
public class NetRequestUtil {
    private static final Logger Log4j = Logger.getLogger(NetRequestUtil.class);
    private static final String API_PREFIX = "https://api.service.example";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * The URL with the API prefix replaced by the swiftlink.api setting.
     */
    private static String toApiUrl(String url) {
        String api = System.getProperty("swiftlink.api");
        return api != null && url.startsWith(API_PREFIX) ? api + url.substring(API_PREFIX.length()) : url;
    }

    /**
     * Opens a connection with the headers given (null for none); useCache as URLConnection's.
     */
    static HttpURLConnection open(String url, Map<String, String> headers, boolean useCache) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(toApiUrl(url)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(useCache);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The server's {"code": int, "result": json} answer of a connection; IOException when there is
     * none.
     */
    static JsonObject readAnswer(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        try {
            JsonObject answer = JsonParser.parseString(new String(readAll(conn.getInputStream()), "UTF-8")).getAsJsonObject();
            // Throws when there is no int code.
            answer.get("code").getAsInt();
            return answer;
        } catch (RuntimeException e) {
            throw new IOException("not an answer: " + e);
        }
    }

    /**
     * Sends the request (data null for a GET) and reads the answer, trying again after a network
     * error up to retryCount times. (ignoreCert of the public methods: every caller passes false,
     * so certificates are always checked.)
     */
    private static NetRequestResult execute(String url, Map<String, String> headers, String data, ContentType contentType, int retryCount, boolean useCache) {
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = open(url, headers, useCache);
                if (data != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType.getValue());
                    OutputStream out = conn.getOutputStream();
                    out.write(data.getBytes("UTF-8"));
                    out.close();
                }
                JsonObject answer = readAnswer(conn);
                JsonElement result = answer.get("result");
                return new NetRequestResult(NetRequestError.Ok, new NetRequestResult.ServerResponse(answer.get("code").getAsInt(),
                        result == null || result.isJsonNull() ? null : result.toString()));
            } catch (IOException e) {
                Log4j.warn("request " + url + " failed (attempt " + (attempt + 1) + "): " + e);
                if (attempt >= retryCount) {
                    return new NetRequestResult(NetRequestError.NetworkError, null);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, String data, ContentType contentType, int retryCount, boolean useCache, boolean ignoreCert) {
        return execute(url, headers, data != null ? data : "", contentType, retryCount, useCache);
    }

    public static void executePostRequestAsync(final String url, final Map<String, String> headers, final String data, final ContentType contentType, final int retryCount, final boolean useCache, final boolean ignoreCert, final NetRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(executePostRequest(url, headers, data, contentType, retryCount, useCache, ignoreCert), listener);
            }
        }).start();
    }

    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int retryCount, boolean useCache, boolean ignoreCert) {
        return execute(url, headers, null, null, retryCount, useCache);
    }

    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int retryCount, boolean useCache) {
        return executeGetRequest(url, headers, retryCount, useCache, false);
    }

    public static void executeGetRequestAsync(final String url, final Map<String, String> headers, final int retryCount, final boolean useCache, final boolean ignoreCert, final NetRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(executeGetRequest(url, headers, retryCount, useCache, ignoreCert), listener);
            }
        }).start();
    }

    /**
     * Hands the result to the listener on the main thread.
     */
    private static void report(final NetRequestResult result, final NetRequestListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNetRequestResult(result);
                }
            });
        }
    }
}
