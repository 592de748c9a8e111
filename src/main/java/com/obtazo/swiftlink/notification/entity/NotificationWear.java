package com.obtazo.swiftlink.notification.entity;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

/**
 * The wearable reply action of a notification: its remote inputs, its intent and the bundle the
 * reply is written into.
 */
public class NotificationWear {
    public final RemoteInput[] mRemoteInputs;
    public final PendingIntent mActionIntent;
    public final Bundle mWearBundle;

    public NotificationWear(RemoteInput[] remoteInputs, PendingIntent actionIntent, Bundle wearBundle) {
        mRemoteInputs = remoteInputs;
        mActionIntent = actionIntent;
        mWearBundle = wearBundle;
    }
}
