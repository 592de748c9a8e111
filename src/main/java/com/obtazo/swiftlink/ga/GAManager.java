package com.obtazo.swiftlink.ga;

import org.apache.log4j.Logger;

/**
 * Stand-in for the analytics wrapper: its SDK can't be had, so every event is only written to the
 * log through log4j. Nothing is sent anywhere.
 */
public class GAManager {
    private static final GAManager _instance = new GAManager();
    private final Logger Log4j = Logger.getLogger(GAManager.class);

    public static GAManager getInstance() {
        return _instance;
    }

    public void sendHitEvent(String category, String action, String label) {
        Log4j.info("event " + category + " / " + action + " / " + label);
    }

    public void sendQRCodeEventData(String label) {
        Log4j.info("QR code event " + label);
    }

    public void sendFeedbackEventData(String type, String log) {
        Log4j.info("feedback event " + type + " / " + log);
    }
}
