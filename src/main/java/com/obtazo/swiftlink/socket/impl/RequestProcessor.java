package com.obtazo.swiftlink.socket.impl;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;
import com.obtazo.swiftlink.util.CommonUtil;

import java.util.UUID;

/**
 * One package to send and, when the other side answers it, the handling of that answer. The
 * answer is the Feedback package whose FeedbackEntity.id equals getId(). The content is plain:
 * SocketManager encrypts it with SocketCipher when writing.
 */
public abstract class RequestProcessor {
    private final ByteString mId = ByteString.copyFrom(CommonUtil.getUUIDBytes(UUID.randomUUID()));
    private final ServerEntityType mType;
    private final boolean mNeedResponse;

    protected RequestProcessor(ServerEntityType type, boolean needResponse) {
        mType = type;
        mNeedResponse = needResponse;
    }

    public ByteString getId() {
        return mId;
    }

    public ServerEntityType getType() {
        return mType;
    }

    /**
     * True when the other side answers with a Feedback package; SocketManager then keeps this
     * processor until onResponse or onFailed.
     */
    public boolean isNeedResponse() {
        return mNeedResponse;
    }

    /**
     * The serialized entity of getType(), or null for none.
     */
    protected abstract ByteString getContent();

    /**
     * The paired computer's unique id by default; null for packages meant for the server itself.
     */
    protected ByteString getTarget() {
        byte[] target = PairManager.getInstance().getClientIdBytes();
        return target != null ? ByteString.copyFrom(target) : null;
    }

    public ToServerPackageEntity buildPackage() {
        ToServerPackageEntity.Builder builder = ToServerPackageEntity.newBuilder()
                .setId(getId())
                .setType(mType);
        ByteString target = getTarget();
        if (target != null) {
            builder.setTarget(target);
        }
        ByteString content = getContent();
        if (content != null) {
            builder.setContent(content);
        }
        return builder.build();
    }

    /**
     * The answer matched by id.
     */
    public void onResponse(FeedbackEntity feedback) {
    }

    /**
     * The package could not be sent or no answer came.
     */
    public void onFailed() {
    }
}
