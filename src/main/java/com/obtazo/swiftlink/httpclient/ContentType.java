package com.obtazo.swiftlink.httpclient;

/**
 * Content type of a request body.
 */
public enum ContentType {
    App_Json("application/json; charset=utf-8");

    private final String mValue;

    ContentType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
