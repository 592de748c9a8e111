/*
 * Lists the reasons a socket can drop, with None for no error, and makes them Parcelable by
 * writing the ordinal as an int, which createFromParcel turns back into a value.
 */
package com.obtazo.swiftlink.socket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a socket is disconnected. Crosses the binder as its ordinal: keep the order.
 */
public enum SocketError implements Parcelable {
    None, ClientNetworkDown, ServerNetworkDown, ServerClosed, InvalidToken;

    public static final Creator<SocketError> CREATOR = new Creator<SocketError>() {
        @Override
        public SocketError createFromParcel(Parcel in) {
            // An int outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
            return values()[in.readInt()];
        }

        @Override
        public SocketError[] newArray(int size) {
            return new SocketError[size];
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
