/*
 * Static helpers that map the current row of a cursor over the MMS pdu, addr or part data to an
 * MMSMessage, Addr or Part. The caller positions each cursor; toPDU leaves the address and part
 * lists null, so they must be filled separately.
 */
package com.obtazo.swiftlink.sms.receive;

import android.database.Cursor;
import android.provider.Telephony.Mms;

/**
 * Maps MMS provider rows (pdu, addr and part columns) to MMSMessage; missing columns leave their
 * field empty.
 */
public class MessageUtils {

    public static MMSMessage toPDU(Cursor cursor) {
        MMSMessage mms = new MMSMessage();
        mms._ID = getLong(cursor, Mms._ID);
        mms.DATE = getLong(cursor, Mms.DATE);
        mms.SUBJECT = getString(cursor, Mms.SUBJECT);
        return mms;
    }

    public static MMSMessage.Addr toMMSAddr(Cursor cursor) {
        MMSMessage.Addr addr = new MMSMessage.Addr();
        addr.ADDRESS = getString(cursor, Mms.Addr.ADDRESS);
        // Narrowed to int so it can be compared with PduHeaders constants such as FROM.
        addr.TYPE = (int) getLong(cursor, Mms.Addr.TYPE);
        return addr;
    }

    public static MMSMessage.Part toMMSPart(Cursor cursor) {
        MMSMessage.Part part = new MMSMessage.Part();
        part._ID = getLong(cursor, Mms.Part._ID);
        part.CONTENT_TYPE = getString(cursor, Mms.Part.CONTENT_TYPE);
        part.TEXT = getString(cursor, Mms.Part.TEXT);
        return part;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column not in the projection, which is mapped to null.
        return index == -1 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column not in the projection gives 0.
        return index == -1 ? 0 : cursor.getLong(index);
    }
}
