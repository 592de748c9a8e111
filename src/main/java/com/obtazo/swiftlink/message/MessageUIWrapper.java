/*
 * Thin entry points for the chat screen. Text goes straight to the MessageManager singleton, and
 * its MessageError comes back to the caller. Pictures and files are sent by absolute path and
 * return nothing.
 */
package com.obtazo.swiftlink.message;

import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.pair.PairManager;

import java.io.File;

/**
 * Sends the UI's chat messages to the paired computer through MessageManager.
 */
public class MessageUIWrapper {

    public MessageError sendTextMessage(String text) {
        return MessageManager.getInstance().sendTextMessage(text);
    }

    public void sendPictureMessage(File file) {
        // The client id is read from PairManager at each call, not stored here.
        MessageManager.getInstance().sendPictureMessage(PairManager.getInstance().getClientId(), file.getAbsolutePath());
    }

    public void sendFileMessage(File file) {
        MessageManager.getInstance().sendFileMessage(PairManager.getInstance().getClientId(), file.getAbsolutePath());
    }
}
