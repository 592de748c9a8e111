/*
 * Plain mutable holder for a paired computer's list row. Setters store values without checks, so
 * fields never set read as null, false or 0.
 */
package com.obtazo.swiftlink.pair.entity;

/**
 * One row of the paired computer list: name, connection state and latest chat message.
 */
public class PairedPCInfo {
    private String mClientName;
    private boolean mOnline;
    /**
     * Set on its own, apart from mOnline; this class does not tie the two flags together.
     */
    private boolean mLocal;
    private String mLatestMessage;
    /**
     * A long time value; nothing here fixes its unit or epoch.
     */
    private long mLatestMessageTime;

    public String getClientName() {
        return mClientName;
    }

    public void setClientName(String clientName) {
        mClientName = clientName;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public void setLocal(boolean local) {
        mLocal = local;
    }

    public String getLatestMessage() {
        return mLatestMessage;
    }

    public void setLatestMessage(String latestMessage) {
        mLatestMessage = latestMessage;
    }

    public long getLatestMessageTime() {
        return mLatestMessageTime;
    }

    public void setLatestMessageTime(long latestMessageTime) {
        mLatestMessageTime = latestMessageTime;
    }
}
