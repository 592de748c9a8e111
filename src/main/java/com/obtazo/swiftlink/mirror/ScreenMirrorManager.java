package com.obtazo.swiftlink.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.obtazo.swiftlink.APShareApplication;

/**
 * Keeps what screen mirroring needs (core process): the display metrics and, once the screen
 * capture request is granted, its MediaProjection.
 */
public class ScreenMirrorManager {
    private static final ScreenMirrorManager _instance = new ScreenMirrorManager();
    private int mWidth;
    private int mHeight;
    private int mDpi;
    private MediaProjection mMediaProjection;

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

    /**
     * A granted result replaces the projection (the old one is stopped); a refused one leaves it.
     */
    public synchronized void onPermissionResult(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) APShareApplication.getInstance().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(resultCode, resultData);
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        mMediaProjection = projection;
    }
}
