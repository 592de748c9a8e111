package com.obtazo.swiftlink.httpclient;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Web requests to the cloud service. Placeholder until the web API is written (issue 4): every
 * request ends with NetRequestError.NetworkError and no server response.
 */
public class NetRequestUtil {

    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, String data, ContentType contentType, int retryCount, boolean useCache, boolean ignoreCert) {
        return new NetRequestResult(NetRequestError.NetworkError, null);
    }

    public static void executePostRequestAsync(String url, Map<String, String> headers, String data, ContentType contentType, int retryCount, boolean useCache, boolean ignoreCert, NetRequestListener listener) {
        report(executePostRequest(url, headers, data, contentType, retryCount, useCache, ignoreCert), listener);
    }

    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int retryCount, boolean useCache, boolean ignoreCert) {
        return new NetRequestResult(NetRequestError.NetworkError, null);
    }

    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int retryCount, boolean useCache) {
        return executeGetRequest(url, headers, retryCount, useCache, false);
    }

    public static void executeGetRequestAsync(String url, Map<String, String> headers, int retryCount, boolean useCache, boolean ignoreCert, NetRequestListener listener) {
        report(executeGetRequest(url, headers, retryCount, useCache, ignoreCert), listener);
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
