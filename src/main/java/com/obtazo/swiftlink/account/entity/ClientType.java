package com.obtazo.swiftlink.account.entity;

/**
 * Kind of client the web API is told about ("system" of a feedback; the update query asks for
 * type 4, this app).
 */
public enum ClientType {
    Android(4);

    private final int mValue;

    ClientType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
