package com.obtazo.swiftlink.sms.entity;

import com.obtazo.swiftlink.sms.receive.MMSMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * What the computer is told of a received MMS: addresses, subject, time (milliseconds) and text.
 */
public class SimpleMmsMessage {
    private List<String> mAddresses = new ArrayList<>();
    private String mSubject;
    private long mDate;
    private String mText;

    /**
     * Returns null for null. The text joins the message's text parts with new lines.
     */
    public static SimpleMmsMessage instanceFrom(MMSMessage mms) {
        if (mms == null) {
            return null;
        }
        SimpleMmsMessage message = new SimpleMmsMessage();
        if (mms.Mmsaddrs != null) {
            message.mAddresses.addAll(mms.Mmsaddrs);
        }
        message.mSubject = mms.SUBJECT;
        message.mDate = mms.DATE * 1000L;
        StringBuilder text = new StringBuilder();
        if (mms.Mmsparts != null) {
            for (MMSMessage.Part part : mms.Mmsparts) {
                if (part.TEXT != null && "text/plain".equals(part.CONTENT_TYPE)) {
                    text.append(text.length() > 0 ? "\n" : "").append(part.TEXT);
                }
            }
        }
        message.mText = text.toString();
        return message;
    }

    public List<String> getAddresses() {
        return mAddresses;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getDate() {
        return mDate;
    }

    public String getText() {
        return mText;
    }
}
