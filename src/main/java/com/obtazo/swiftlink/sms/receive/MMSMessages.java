package com.obtazo.swiftlink.sms.receive;

import android.net.Uri;
import android.provider.Telephony;

/**
 * Where MMS rows are read; a message's addresses and parts are below its row, at "addr" and "part".
 */
public class MMSMessages {
    public static final Uri CONTENT_URI = Telephony.Mms.CONTENT_URI;
}
