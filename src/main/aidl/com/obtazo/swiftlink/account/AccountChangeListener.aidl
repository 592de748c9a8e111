package com.obtazo.swiftlink.account;

/** Listener of the signed-in account, registered with the core process. */
interface AccountChangeListener {
}
