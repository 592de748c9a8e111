package com.obtazo.swiftlink.sms.receive;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Wakes MmsObserverManager on every change of the MMS/SMS provider.
 */
public class MmsObserver extends ContentObserver {

    public MmsObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        MmsObserverManager.getInstance().run();
    }
}
