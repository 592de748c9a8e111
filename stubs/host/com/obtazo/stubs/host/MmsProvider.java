/*
 * Stand-in for the system's MMS provider (authority "mms", android.provider.Telephony.Mms), which
 * Robolectric does not have: the messages (pdu rows) at content://mms, a message's addresses and
 * parts at content://mms/ID/addr and content://mms/ID/part, and a part's data at
 * content://mms/part/ID. It holds only the rows a test inserts; a part's data, given as its "data"
 * blob, is served through Robolectric's ContentResolver. Like the system's provider, it tells
 * content://mms-sms of every insert.
 */
package com.obtazo.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;

public class MmsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers the stand-in for content://mms (once a test). */
    public static void install() {
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, msg_box INTEGER, date INTEGER, sub TEXT)");
        mDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        mDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)");
        return true;
    }

    /** The table of content://mms (pdu) or content://mms/ID/addr|part, and its owner column. */
    private static String[] table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) {
            return new String[] {"pdu", null};
        }
        if (path.size() == 2 && path.get(1).equals("addr")) {
            return new String[] {"addr", "msg_id"};
        }
        if (path.size() == 2 && path.get(1).equals("part")) {
            return new String[] {"part", "mid"};
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = table(uri);
        if (table[1] != null) {
            selection = DatabaseUtils.concatenateWhere(selection, table[1] + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(0)});
        }
        return mDb.query(table[0], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] table = table(uri);
        values = new ContentValues(values);
        if (table[1] != null) {
            values.put(table[1], Long.parseLong(uri.getPathSegments().get(0)));
        }
        final byte[] data = values.getAsByteArray("data");
        values.remove("data");
        long id = mDb.insert(table[0], null, values);
        if (data != null) {
            Uri partUri = Uri.parse("content://mms/part/" + id);
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(partUri, new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                    return new ByteArrayInputStream(data);
                }
            });
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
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
