package com.obtazo.swiftlink.socket;

/**
 * The two sockets: Local goes straight to the paired computer, Remote goes through the relay.
 */
public enum SocketType {
    Local, Remote
}
