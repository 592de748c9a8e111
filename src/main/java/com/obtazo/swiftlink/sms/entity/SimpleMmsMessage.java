/*
 * Turns an MMSMessage read from the provider into an MmsEntity protobuf. instanceFrom fills a
 * builder with the sender, subject, date, joined text and image bytes, and toEntity builds the
 * finished entity for sending. Image bytes are read from the MMS part provider during conversion,
 * so each message holds its full images in memory.
 */
package com.obtazo.swiftlink.sms.entity;

import android.net.Uri;

import com.google.android.mms.pdu.PduHeaders;
import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.notification.entity.NotificationProto.MmsEntity;
import com.obtazo.swiftlink.sms.receive.MMSMessage;
import com.obtazo.swiftlink.sms.receive.MMSMessages;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * What the computer is told of a received MMS: sender, subject, time (milliseconds), text and
 * images.
 */
public class SimpleMmsMessage {
    private static final Logger Log4j = Logger.getLogger(SimpleMmsMessage.class);
    /**
     * Filled only by instanceFrom; toEntity builds a separate immutable entity from it on each
     * call.
     */
    private final MmsEntity.Builder mEntity = MmsEntity.newBuilder();

    /**
     * Returns null for null. The text joins the text parts with new lines; image parts are read
     * from the provider (content://mms/part/ID), and one that can't be read is left out.
     */
    public static SimpleMmsMessage instanceFrom(MMSMessage mms) {
        if (mms == null) {
            return null;
        }
        SimpleMmsMessage message = new SimpleMmsMessage();
        if (mms.Mmsaddrs != null) {
            for (MMSMessage.Addr addr : mms.Mmsaddrs) {
                // Only FROM addresses count; if there are several, the last non-null one wins.
                if (addr.TYPE == PduHeaders.FROM && addr.ADDRESS != null) {
                    message.mEntity.setSender(addr.ADDRESS);
                }
            }
        }
        if (mms.SUBJECT != null) {
            message.mEntity.setSubject(mms.SUBJECT);
        }
        // Seconds become milliseconds, so a DATE of 2 becomes 2000.
        message.mEntity.setDate(mms.DATE * 1000L);
        StringBuilder text = new StringBuilder();
        if (mms.Mmsparts != null) {
            for (MMSMessage.Part part : mms.Mmsparts) {
                if (part.TEXT != null && "text/plain".equals(part.CONTENT_TYPE)) {
                    // The separator goes only between parts: texts "a" and "b" give "a\nb".
                    text.append(text.length() > 0 ? "\n" : "").append(part.TEXT);
                } else if (part.CONTENT_TYPE != null && part.CONTENT_TYPE.startsWith("image/")) {
                    Uri uri = MMSMessages.CONTENT_URI.buildUpon().appendPath("part").appendPath(String.valueOf(part._ID)).build();
                    try (InputStream in = APShareApplication.getInstance().getContentResolver().openInputStream(uri)) {
                        message.mEntity.addImages(ByteString.readFrom(in));
                    } catch (IOException | RuntimeException e) {
                        Log4j.info("MMS image not read: " + uri + " " + e);
                    }
                }
            }
        }
        // Text is always set, as an empty string when there are no text parts.
        message.mEntity.setText(text.toString());
        return message;
    }

    public MmsEntity toEntity() {
        return mEntity.build();
    }
}
