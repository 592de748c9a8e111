/*
 * Stand-in for the system's media scanner, named in robolectric.properties: Robolectric's
 * MediaScannerConnection records a scan and never completes it. This one scans each file through
 * the media provider (MediaProvider) and tells the listener, as the scanner does when it is done.
 */
package com.obtazo.stubs.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = MediaStore.scanFile(context.getContentResolver(), new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
