package com.obtazo.swiftlink.mirror;

import android.content.Intent;

/**
 * Keeps what screen mirroring needs (core process): the display metrics and the result of the
 * screen capture permission request.
 */
public class ScreenMirrorManager {
    private static final ScreenMirrorManager _instance = new ScreenMirrorManager();
    private int mWidth;
    private int mHeight;
    private int mDpi;
    private int mResultCode;
    private Intent mResultData;

    public static ScreenMirrorManager getInstance() {
        return _instance;
    }

    private ScreenMirrorManager() {
    }

    public synchronized void setDisplayMetrics(int width, int height, int dpi) {
        mWidth = width;
        mHeight = height;
        mDpi = dpi;
    }

    public synchronized void onPermissionResult(int resultCode, Intent resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }
}
