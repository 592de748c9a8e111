package com.obtazo.swiftlink.message.entity;

/**
 * State of a chat message. Stored and parcelled as its ordinal: keep the order.
 */
public enum MessageStatus {
    Sending, Sent, Failed, Received, Deleted
}
