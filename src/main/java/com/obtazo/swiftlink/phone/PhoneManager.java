package com.obtazo.swiftlink.phone;

import com.obtazo.swiftlink.phone.processor.MmsRequestProcessor;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.sms.entity.SimpleMmsMessage;
import com.obtazo.swiftlink.sms.receive.MmsObserverManager;
import com.obtazo.swiftlink.socket.SocketManager;

import org.apache.log4j.Logger;

/**
 * Mirrors the phone's received MMS to the paired computer (core process): start watches the MMS
 * inbox while business runs, stop ends it.
 */
public class PhoneManager {
    private static final PhoneManager _instance = new PhoneManager();
    private Logger mLogger = Logger.getLogger(PhoneManager.class);

    public static PhoneManager getInstance() {
        return _instance;
    }

    private PhoneManager() {
    }

    public void start() {
        MmsObserverManager.getInstance().start();
    }

    public void stop() {
        MmsObserverManager.getInstance().stop();
    }

    /**
     * Sends the MMS to the computer when SMS notification is on.
     */
    public void notifyMMS(SimpleMmsMessage message) {
        if (message == null || !SettingManager.getInstance().isEnableSMSNotification()) {
            mLogger.debug("MMS not sent to the computer");
            return;
        }
        SocketManager.getInstance().sendRequest(new MmsRequestProcessor(message));
    }
}
