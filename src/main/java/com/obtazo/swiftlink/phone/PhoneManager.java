package com.obtazo.swiftlink.phone;

import com.obtazo.swiftlink.sms.entity.SimpleMmsMessage;

import org.apache.log4j.Logger;

/**
 * Mirrors the phone's calls and messages to the paired computer (core process).
 * Placeholder until issue 8: it only logs.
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
        mLogger.debug("start");
    }

    public void stop() {
        mLogger.debug("stop");
    }

    public void notifyMMS(SimpleMmsMessage message) {
        mLogger.debug("new MMS: " + (message != null ? message.getDate() : null));
    }
}
