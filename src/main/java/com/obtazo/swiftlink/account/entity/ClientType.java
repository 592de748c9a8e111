package com.obtazo.swiftlink.account.entity;

/**
 * Kind of client the web API is told about ("system" of a feedback).
 */
public enum ClientType {
    Android(2);

    private final int mValue;

    ClientType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
