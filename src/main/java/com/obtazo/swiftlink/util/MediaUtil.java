package com.obtazo.swiftlink.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers.
 */
public class MediaUtil {
    /**
     * The bitmap as PNG bytes (lossless, keeps transparency of icons).
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
