package com.obtazo.swiftlink.message.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of sending a message. Crosses the binder and the Message parcel as its ordinal: keep the
 * order.
 */
public enum MessageError implements Parcelable {
    Ok, Unknown, InvalidParam, NotPaired, FileNotFound, FileTooLarge, LackOfTraffic;

    public static final Creator<MessageError> CREATOR = new Creator<MessageError>() {
        @Override
        public MessageError createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public MessageError[] newArray(int size) {
            return new MessageError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
