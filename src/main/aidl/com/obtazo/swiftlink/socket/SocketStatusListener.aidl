package com.obtazo.swiftlink.socket;

import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketStatus;

/** Told of a socket's status and error when they change. */
interface SocketStatusListener {
    void onStatusChanged(in SocketStatus socketStatus, in SocketError socketError);
}
