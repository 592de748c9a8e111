/*
 * Describes one paired device as the server reports it: SerializedName annotations map the JSON
 * keys, while mAvailableIp carries no annotation. It is Parcelable so it can pass between the UI
 * and core processes through the pair service. equals compares every field, and update merges a
 * newer copy into an existing instance so holders of the old reference see the change.
 */
package com.obtazo.swiftlink.pair.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ClientInfo implements Parcelable {

    @SerializedName("unique_id")
    private String mUniqueId;

    @SerializedName("device_name")
    private String mClientName;

    @SerializedName("device_type")
    private int mClientType;

    @SerializedName("remark")
    private String mRemark;

    @SerializedName("online")
    private boolean mIsOnline;

    @SerializedName("client_ip")
    private String mIps;

    @SerializedName("client_port")
    private int mPort;

    @SerializedName("network")
    private int mNetwork;

    private String mAvailableIp;

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public String getClientName() {
        return mClientName;
    }

    public void setClientName(String clientName) {
        mClientName = clientName;
    }

    public int getClientType() {
        return mClientType;
    }

    public void setClientType(int clientType) {
        mClientType = clientType;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public void setOnline(boolean online) {
        mIsOnline = online;
    }

    public String getIps() {
        return mIps;
    }

    public void setIps(String ips) {
        mIps = ips;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getNetwork() {
        return mNetwork;
    }

    public void setNetwork(int network) {
        mNetwork = network;
    }

    public String getAvailableIp() {
        return mAvailableIp;
    }

    public void setAvailableIp(String availableIp) {
        mAvailableIp = availableIp;
    }

    /**
     * Valid means non-empty id, name and IP string plus a positive port; for example, port 0
     * fails, so such an entry is never stored as the paired client.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mUniqueId) && !TextUtils.isEmpty(mClientName) && !TextUtils.isEmpty(mIps) && mPort > 0;
    }

    /**
     * All nine fields take part, including the online flag and mAvailableIp, so a change in any of
     * them counts as a change for PairManager.setClientInfo.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && o instanceof ClientInfo) {
            ClientInfo ci = (ClientInfo) o;
            if (TextUtils.equals(mUniqueId, ci.mUniqueId) && TextUtils.equals(mClientName, ci.mClientName)
                    && mClientType == ci.mClientType && TextUtils.equals(mRemark, ci.mRemark) && mIsOnline == ci.mIsOnline
                    && TextUtils.equals(mIps, ci.mIps) && mPort == ci.mPort && mNetwork == ci.mNetwork
                    && TextUtils.equals(mAvailableIp, ci.mAvailableIp)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Every other field is copied unconditionally, nulls included. For example, with the same id
     * and an empty incoming mAvailableIp the current IP is kept; with a different id the incoming
     * value is taken even if empty.
     */
    public void update(ClientInfo ci) {
        if (ci != null) {
            // Keep the known available IP unless the device changed or a new one is supplied
            if (!this.mUniqueId.equals(ci.mUniqueId) || !TextUtils.isEmpty(ci.mAvailableIp)) {
                this.mAvailableIp = ci.mAvailableIp;
            }

            this.mUniqueId = ci.mUniqueId;
            this.mClientName = ci.mClientName;
            this.mClientType = ci.mClientType;
            this.mRemark = ci.mRemark;
            this.mIsOnline = ci.mIsOnline;
            this.mIps = ci.mIps;
            this.mPort = ci.mPort;
            this.mNetwork = ci.mNetwork;
        }
    }

    /**
     * A constant hash keeps any two equal objects in the same bucket, as the equals contract
     * requires.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public ClientInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly; the boolean travels as a single byte,
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUniqueId);
        dest.writeString(this.mClientName);
        dest.writeInt(this.mClientType);
        dest.writeString(this.mRemark);
        dest.writeByte(this.mIsOnline ? (byte) 1 : (byte) 0);
        dest.writeString(this.mIps);
        dest.writeInt(this.mPort);
        dest.writeInt(this.mNetwork);
        dest.writeString(this.mAvailableIp);
    }

    /**
     * Reads in the same order as writeToParcel; any non-zero byte means online.
     */
    protected ClientInfo(Parcel in) {
        this.mUniqueId = in.readString();
        this.mClientName = in.readString();
        this.mClientType = in.readInt();
        this.mRemark = in.readString();
        this.mIsOnline = in.readByte() != 0;
        this.mIps = in.readString();
        this.mPort = in.readInt();
        this.mNetwork = in.readInt();
        this.mAvailableIp = in.readString();
    }

    /**
     * Parcelable requires this creator so the framework can rebuild instances and arrays on the
     * receiving side.
     */
    public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel source) {
            return new ClientInfo(source);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
