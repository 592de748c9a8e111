package com.obtazo.swiftlink.account.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Profile as the web API's profile answer returns it.
 */
public class ProfileInfo {

    @SerializedName("avatar")
    private String mAvatar;

    public String getAvatar() {
        return mAvatar;
    }
}
