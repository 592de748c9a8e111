/*
 * Value object pairing a package name and display name with a mirroring flag, written to and read
 * from a Parcel. The Parcel constructor and writeToParcel must keep the same field order, or the
 * fields read back shifted.
 */
package com.obtazo.swiftlink.notification.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the notifications of one installed app are mirrored.
 */
public class NotificationAppFilter implements Parcelable {
    private String mPackageName;
    private String mAppName;
    private boolean mEnabled;

    public NotificationAppFilter(String packageName, String appName, boolean enabled) {
        mPackageName = packageName;
        mAppName = appName;
        mEnabled = enabled;
    }

    /**
     * Reads in writeToParcel's order: package name, app name, then the flag as an int, where 0
     * means false and any other value true.
     */
    protected NotificationAppFilter(Parcel in) {
        mPackageName = in.readString();
        mAppName = in.readString();
        mEnabled = in.readInt() != 0;
    }

    public static final Creator<NotificationAppFilter> CREATOR = new Creator<NotificationAppFilter>() {
        @Override
        public NotificationAppFilter createFromParcel(Parcel in) {
            return new NotificationAppFilter(in);
        }

        @Override
        public NotificationAppFilter[] newArray(int size) {
            return new NotificationAppFilter[size];
        }
    };

    public String getPackageName() {
        return mPackageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mAppName);
        // Parcel here is given the boolean as an int, 1 or 0, which the Parcel constructor turns
        // back by comparing with 0.
        dest.writeInt(mEnabled ? 1 : 0);
    }
}
