/*
 * Reports whether a network is connected and whether it is Wi-Fi or mobile. Each query goes
 * through getActiveNetwork, which asks the application's ConnectivityManager again.
 */
package com.obtazo.swiftlink.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.swiftlink.APShareApplication;

/**
 * The state of the active network, read from the ConnectivityManager at each call.
 */
public class NetStateUtil {
    /**
     * Created eagerly and holds no state, so sharing it between threads needs no locking.
     */
    private static final NetStateUtil _instance = new NetStateUtil();

    public static NetStateUtil getInstance() {
        return _instance;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) APShareApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is not yet connected counts as none, so every public query
        // returns false for it.
        return info != null && info.isConnected() ? info : null;
    }

    public boolean isNetAvailable() {
        return getActiveNetwork() != null;
    }

    public boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // Other types, such as Ethernet, make isWifi and isCellular both false while
        // isNetAvailable is true.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isCellular() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
