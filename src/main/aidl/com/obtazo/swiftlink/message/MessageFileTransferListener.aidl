package com.obtazo.swiftlink.message;

/** Listener of message file transfers, passed to the core process. */
interface MessageFileTransferListener {
}
