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
    private static final Logger Log4j = Logger.getLogger(MmsSentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log4j.info("MMS sent, result " + getResultCode());
        new File(intent.getStringExtra("file_path")).delete();
    }
}
