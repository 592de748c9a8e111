package com.obtazo.swiftlink.socket.impl;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;

/**
 * A package for the server itself (no target), such as the heartbeat; nobody waits for its answer.
 */
public class IgnoreResultToServerRequestProcessor extends RequestProcessor {
    private final ByteString mContent;

    public IgnoreResultToServerRequestProcessor(ServerEntityType type, ByteString content) {
        super(type, false);
        mContent = content;
    }

    @Override
    protected ByteString getContent() {
        return mContent;
    }

    @Override
    protected ByteString getTarget() {
        return null;
    }
}
