package com.obtazo.swiftlink.sms.receive;

import java.util.Vector;

/**
 * One MMS as read from the provider: its row, its addresses and its parts (fields named after the
 * columns).
 */
public class MMSMessage {
    public long _ID;
    /** Seconds since the epoch. */
    public long DATE;
    public String SUBJECT;
    public Vector<String> Mmsaddrs;
    public Vector<Part> Mmsparts;

    /**
     * One part: its content type and, for text parts, its text.
     */
    public static class Part {
        public long _ID;
        public String CONTENT_TYPE;
        public String TEXT;
    }
}
