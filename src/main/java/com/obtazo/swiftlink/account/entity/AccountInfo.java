package com.obtazo.swiftlink.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Signed-in account as the sign-in answer describes it: the id, the token that opens the
 * computer link, the Authorization value of web requests, the profile and the account key (Base64,
 * handed on to the settings and not kept here). Carried as JSON through Gson's serialized names
 * and between processes as a Parcelable.
 */
public class AccountInfo implements Parcelable {

    @SerializedName("account_id")
    private String mAccountId;

    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("authorization")
    private String mRemoteAuthorization;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("avatar")
    private String mAvatar;

    @SerializedName("account_key")
    private String mAccountKey;

    public AccountInfo() {
    }

    protected AccountInfo(Parcel in) {
        mAccountId = in.readString();
        mAccessToken = in.readString();
        mRemoteAuthorization = in.readString();
        mEmail = in.readString();
        mNickname = in.readString();
        mAvatar = in.readString();
        mAccountKey = in.readString();
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRemoteAuthorization() {
        return mRemoteAuthorization;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getAccountKey() {
        return mAccountKey;
    }

    public void setAccountKey(String accountKey) {
        mAccountKey = accountKey;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccountId);
        dest.writeString(mAccessToken);
        dest.writeString(mRemoteAuthorization);
        dest.writeString(mEmail);
        dest.writeString(mNickname);
        dest.writeString(mAvatar);
        dest.writeString(mAccountKey);
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
