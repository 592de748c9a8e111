/*
 * Builds a Message from the parsed MessageEntity and the package id bytes, then passes it to
 * MessageManager.receiveMessage. Each handled package is answered on its id with Ok, with
 * InvalidParam when no message id results, or with ParseProtoFailed when the content is malformed.
 */
package com.obtazo.swiftlink.message.processor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageProto.MessageEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketType;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;

/**
 * Hands a chat message from the paired computer to MessageManager. A message received before is
 * answered Ok again, so the computer stops resending it.
 */
public class MessageReceivedProcessor implements ReceivedProcessor {

    @Override
    public RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType) {
        // Starts as Ok, so a delivered message needs no assignment; only the two failure branches
        // overwrite it.
        FeedbackError errorCode = FeedbackError.Ok;
        try {
            Message message = new Message(MessageEntity.parseFrom(entity.getContent()), entity.getId().toByteArray());
            // A null message id stops the message before MessageManager ever sees it.
            if (message.getMessageId() == null) {
                errorCode = FeedbackError.InvalidParam;
            } else {
                MessageManager.getInstance().receiveMessage(message);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            errorCode = FeedbackError.ParseProtoFailed;
        }
        return new FeedbackRequestProcessor(false, entity.getId(), errorCode);
    }
}
