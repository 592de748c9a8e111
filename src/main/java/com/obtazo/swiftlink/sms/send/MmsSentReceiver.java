package com.obtazo.swiftlink.sms.send;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Told by SmsManager that an MMS went out (or failed): deletes its PDU file from the cache.
 */
public class MmsSentReceiver extends BroadcastReceiver {
    private static final Logger sLogger = Logger.getLogger(MmsSentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("file_path");
        sLogger.info("MMS sent, result " + getResultCode());
        if (path != null) {
            new File(context.getCacheDir(), new File(path).getName()).delete();
        }
    }
}
