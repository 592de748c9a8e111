package com.obtazo.swiftlink.settings.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.util.AppUtil;

/**
 * Latest app release as the web API describes it, plus the local remind flag (a release is
 * offered once unless it is mandatory). Carried as JSON through Gson's serialized names and
 * between processes as a Parcelable.
 */
public class NewVersionInfo implements Parcelable {

    @SerializedName("version")
    private String mVersion;

    @SerializedName("size")
    private long mSize;

    @SerializedName("release_notes")
    private String mReleaseNotes;

    @SerializedName("download_url")
    private String mDownloadUrl;

    @SerializedName("mandatory")
    private boolean mIsMandatory;

    @SerializedName("remind")
    private boolean mIsRemind = true;

    public NewVersionInfo() {
    }

    protected NewVersionInfo(Parcel in) {
        mVersion = in.readString();
        mSize = in.readLong();
        mReleaseNotes = in.readString();
        mDownloadUrl = in.readString();
        mIsMandatory = in.readByte() != 0;
        mIsRemind = in.readByte() != 0;
    }

    /**
     * True when the release is newer than the running app.
     */
    public boolean needUpdate() {
        return !TextUtils.isEmpty(mVersion)
                && AppUtil.compareVersion(AppUtil.getVersionName(APShareApplication.getInstance()), mVersion) > 0;
    }

    public boolean isMandatory() {
        return mIsMandatory;
    }

    public boolean isRemind() {
        return mIsRemind;
    }

    public void setRemind(boolean remind) {
        mIsRemind = remind;
    }

    public String getVersion() {
        return mVersion;
    }

    public long getSize() {
        return mSize;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * Takes the release data of info; the remind flag too when info is another version. Returns
     * this.
     */
    public NewVersionInfo update(NewVersionInfo info) {
        if (!TextUtils.equals(mVersion, info.mVersion)) {
            mIsRemind = info.mIsRemind;
        }
        mVersion = info.mVersion;
        mSize = info.mSize;
        mReleaseNotes = info.mReleaseNotes;
        mDownloadUrl = info.mDownloadUrl;
        mIsMandatory = info.mIsMandatory;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersion);
        dest.writeLong(mSize);
        dest.writeString(mReleaseNotes);
        dest.writeString(mDownloadUrl);
        dest.writeByte((byte) (mIsMandatory ? 1 : 0));
        dest.writeByte((byte) (mIsRemind ? 1 : 0));
    }

    public static final Creator<NewVersionInfo> CREATOR = new Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel in) {
            return new NewVersionInfo(in);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };
}
