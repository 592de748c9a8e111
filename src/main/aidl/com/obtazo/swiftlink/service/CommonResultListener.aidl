package com.obtazo.swiftlink.service;

/** Result of a request made through the core process; 0 is success. */
interface CommonResultListener {
    void onResult(int errorCode);
}
