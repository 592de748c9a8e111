package com.obtazo.swiftlink.ga;

import android.app.Activity;

import org.apache.log4j.Logger;

/**
 * Stand-in for the usage-statistics wrapper: its SDK can't be had, so every event and page visit
 * is only written to the log through log4j. Nothing is sent anywhere.
 */
public class UMengManager {
    private static final Logger Log4j = Logger.getLogger(UMengManager.class);

    public static void sendEvent(String event) {
        Log4j.info("event " + event);
    }

    public static void sendEvent(String event, String key, String value) {
        Log4j.info("event " + event + " " + key + "=" + value);
    }

    public static void onResume(Activity activity) {
        Log4j.debug("resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log4j.debug("pause " + activity.getClass().getSimpleName());
    }

    public static void sendQRCodeEventData(String label) {
        Log4j.info("QR code event " + label);
    }

    public static void sendFeedbackEventData(String type, String log) {
        Log4j.info("feedback event " + type + " / " + log);
    }
}
