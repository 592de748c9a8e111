package com.obtazo.swiftlink.sms.receive;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Runs MmsObserverManager WaitTime ms after the last change of the MMS/SMS provider, so that a new
 * MMS's addresses and parts are stored before it is read.
 */
public class MmsObserver extends ContentObserver {
    private final Handler mHandler;

    public MmsObserver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        MmsObserverManager manager = MmsObserverManager.getInstance();
        mHandler.removeCallbacks(manager);
        mHandler.postDelayed(manager, MmsObserverManager.WaitTime);
    }
}
