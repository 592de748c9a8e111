package com.obtazo.swiftlink.httpclient;

/**
 * Receives the result of an asynchronous web request on the main thread.
 */
public interface NetRequestListener {
    void onNetRequestResult(NetRequestResult result);
}
