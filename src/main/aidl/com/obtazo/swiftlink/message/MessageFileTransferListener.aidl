package com.obtazo.swiftlink.message;

import com.obtazo.swiftlink.message.entity.Message;

/** Told of the progress of message file transfers: message.getProgress() is the percentage done. */
interface MessageFileTransferListener {
    void onTransferProgress(in Message message);
}
