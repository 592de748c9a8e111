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
    public Vector<Addr> Mmsaddrs;
    public Vector<Part> Mmsparts;

    /**
     * One address and its PDU header type (PduHeaders.FROM for the sender).
     */
    public static class Addr {
        public String ADDRESS;
        public int TYPE;
    }

    /**
     * One part: its row id (its data is read at content://mms/part/_ID), content type and, for text
     * parts, its text.
     */
    public static class Part {
        public long _ID;
        public String CONTENT_TYPE;
        public String TEXT;
    }
}
