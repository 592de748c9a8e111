package com.obtazo.swiftlink.pair;

import com.obtazo.swiftlink.pair.entity.ClientInfo;

/** Told of the paired computer when it changes (null when none is paired). */
interface DeviceChangeListener {
    void onDeviceChanged(in ClientInfo clientInfo);
}
