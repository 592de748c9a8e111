package com.obtazo.swiftlink.util;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * File helpers: MIME types, paths of shared content, media scan, opening and downloading files.
 */
public class FileUtil {
    private static final Logger Log4j = Logger.getLogger(FileUtil.class);

    /**
     * Asks the media scanner to index the file; the listener hears when it is done.
     */
    public static void sendScanFileBroadcast(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, listener);
    }

    /**
     * The MIME type from the file name's extension; "" when unknown (never null).
     */
    public static String getMimeType(String path) {
        String type = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(new File(path).getName());
        }
        return type != null ? type : "";
    }

    /**
     * A file path for shared content: the path of a file Uri, the media store's path of a content
     * Uri, or else a copy of the content in the external cache directory (named after the
     * content, with an extension from the MIME type when it has none). Null when none works.
     */
    public static String getPathFromUri(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int data = cursor.getColumnIndex("_data");
                        if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                            return cursor.getString(data);
                        }
                        int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        name = display >= 0 ? cursor.getString(display) : null;
                    }
                } finally {
                    cursor.close();
                }
            }
            File dir = context.getExternalCacheDir();
            if (dir == null) {
                return null;
            }
            if (name == null) {
                name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "shared";
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (ext != null && !name.contains(".")) {
                    name += "." + ext;
                }
            }
            File file = new File(dir, name);
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            Log4j.warn("getPathFromUri " + uri + " failed: " + e);
            return null;
        }
    }

    /**
     * Opens the file in an app that views this MIME type.
     */
    public static void openFile(Context context, String mimeType, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log4j.warn("openFile " + path + " failed: " + e);
        }
    }

    /**
     * Hands the download to the system DownloadManager, into the public directory of that type
     * under the URL's file name.
     */
    public static void downloadFileByManager(Context context, String url, String mimeType, String dirType) {
        try {
            Uri uri = Uri.parse(url);
            String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "download";
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimeType);
            request.setDestinationInExternalPublicDir(dirType, name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            Log4j.warn("download " + url + " failed: " + e);
        }
    }
}
