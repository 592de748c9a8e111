package com.obtazo.swiftlink.httpclient;

/**
 * Transport outcome of a web request; Ok means the server answered.
 */
public enum NetRequestError {
    Ok,
    NetworkError
}
