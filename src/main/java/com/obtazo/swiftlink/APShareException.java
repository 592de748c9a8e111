package com.obtazo.swiftlink;

/**
 * An error of the app with a numeric code (see PairManager for the codes it throws).
 */
public class APShareException extends Exception {
    private final int mCode;

    public APShareException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
