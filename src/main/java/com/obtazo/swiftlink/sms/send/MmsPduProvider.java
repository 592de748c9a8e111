/*
 * Read-only content provider that serves files from the app's cache directory, named by the URI's
 * last path segment. Only openFile does any work; query, getType and insert return null, and
 * delete and update return 0.
 */
package com.obtazo.swiftlink.sms.send;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves SmsHelper's PDU files (content://PACKAGE.MmsPduProvider/NAME, the file NAME in the cache
 * directory) to SmsManager, read-only.
 */
public class MmsPduProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Has nothing to set up, and reports a successful start.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment is used: .../MmsPduProvider/abc.pdu opens cache/abc.pdu; a URI
        // with no segment looks up a file named "null".
        File file = new File(getContext().getCacheDir(), String.valueOf(uri.getLastPathSegment()));
        // The requested mode is not used, and the file is always opened read-only; a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
