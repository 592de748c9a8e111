/*
 * Builds the answer to a received package: a Feedback package whose content is a FeedbackEntity
 * carrying the received id and an error, Ok unless one is given.
 */
package com.obtazo.swiftlink.socket.processor;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;

/**
 * Answers a received package: a Feedback package whose FeedbackEntity names the received id.
 */
public class FeedbackRequestProcessor extends RequestProcessor {
    private final FeedbackEntity mFeedback;

    public FeedbackRequestProcessor(boolean needResponse, ByteString receivedId) {
        this(needResponse, receivedId, FeedbackError.Ok);
    }

    public FeedbackRequestProcessor(boolean needResponse, ByteString receivedId, FeedbackError error) {
        super(ServerEntityType.Feedback, needResponse);
        // The entity is built once here, so getContent returns the same bytes each time
        // buildPackage runs.
        mFeedback = FeedbackEntity.newBuilder().setId(receivedId).setError(error).build();
    }

    @Override
    protected ByteString getContent() {
        return mFeedback.toByteString();
    }
}
