/*
 * Holder for an outgoing MMS: fields set once in the constructor with getters, a helper that
 * JPEG-encodes a Bitmap for an image part, and a nested Part for other attachments. The arrays and
 * list are stored as given, not copied, so a caller changing them later changes the message.
 */
package com.obtazo.swiftlink.sms.send;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * An MMS to send: text, recipients, images (not null, may be empty) with optional names, other
 * parts and subject.
 */
public class SmsMessage {
    private final String mText;
    private final String[] mAddresses;
    private final Bitmap[] mImages;
    private final String[] mImageNames;
    private final List<Part> mParts;
    private final String mSubject;

    public SmsMessage(String text, String[] addresses, Bitmap[] images, String[] imageNames, List<Part> parts, String subject) {
        mText = text;
        mAddresses = addresses;
        mImages = images;
        mImageNames = imageNames;
        mParts = parts;
        mSubject = subject;
    }

    public String getText() {
        return mText;
    }

    public String[] getAddresses() {
        return mAddresses;
    }

    public Bitmap[] getImages() {
        return mImages;
    }

    public String[] getImageNames() {
        return mImageNames;
    }

    public List<Part> getParts() {
        return mParts;
    }

    public String getSubject() {
        return mSubject;
    }

    /**
     * JPEG at quality 90, as the MMS part declares image/jpeg.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * A non-image part: name (may be null), content type and bytes.
     */
    public static class Part {
        /**
         * May be null, as the class comment allows.
         */
        private final String mName;
        private final String mContentType;
        /**
         * The raw attachment bytes, kept as passed.
         */
        private final byte[] mMedia;

        public Part(String name, String contentType, byte[] media) {
            mName = name;
            mContentType = contentType;
            mMedia = media;
        }

        public String getName() {
            return mName;
        }

        public String getContentType() {
            return mContentType;
        }

        public byte[] getMedia() {
            return mMedia;
        }
    }
}
