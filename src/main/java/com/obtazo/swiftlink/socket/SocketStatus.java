package com.obtazo.swiftlink.socket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of one socket (local or remote). Crosses the binder as its ordinal: keep the order.
 */
public enum SocketStatus implements Parcelable {
    Connecting, Connected, Disconnected;

    public static final Creator<SocketStatus> CREATOR = new Creator<SocketStatus>() {
        @Override
        public SocketStatus createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public SocketStatus[] newArray(int size) {
            return new SocketStatus[size];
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
