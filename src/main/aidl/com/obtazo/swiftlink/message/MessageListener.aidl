package com.obtazo.swiftlink.message;

import com.obtazo.swiftlink.message.entity.Message;

/** Told of chat messages sent, changed and received. */
interface MessageListener {
    void onMessageSend(in Message message);
    void onMessageStatusChanged(in Message message);
    void onMessageReceived(in Message message);
}
