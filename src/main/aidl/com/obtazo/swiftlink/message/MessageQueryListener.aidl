package com.obtazo.swiftlink.message;

import com.obtazo.swiftlink.message.entity.Message;

/** Receives the messages a query found. */
interface MessageQueryListener {
    void onResult(in List<Message> messages);
}
