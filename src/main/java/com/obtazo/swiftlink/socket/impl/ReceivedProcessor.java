package com.obtazo.swiftlink.socket.impl;

import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketType;

/**
 * Handles the received packages of one ClientEntityType; the content is already decrypted.
 */
public interface ReceivedProcessor {

    /**
     * Returns the answer that SocketManager sends back with sendResponse, or null for none.
     */
    RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType);
}
