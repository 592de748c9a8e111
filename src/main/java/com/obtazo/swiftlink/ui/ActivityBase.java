package com.obtazo.swiftlink.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.socket.SocketError;

/**
 * Base of the app's screens. onCreate sets getContentView() and then runs initView,
 * initViewListener, initData and process in that order, so initData may read the views.
 */
public abstract class ActivityBase extends AppCompatActivity {
    /**
     * Declared here because Activity's own TAG and mApplication fields are private.
     */
    protected String TAG = getClass().getSimpleName();
    protected APShareApplication mApplication = APShareApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initView(savedInstanceState);
        initViewListener();
        initData();
        process();
    }

    protected abstract int getContentView();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initViewListener() {
    }

    protected void initData() {
    }

    protected void process() {
    }

    /**
     * Text for a socket error. A given default wins, so callers pick the text for the place they
     * show it in; without one the error's own text is returned.
     */
    public static String getErrorString(SocketError error, String defaultString) {
        if (defaultString != null) {
            return defaultString;
        }
        int id = R.string.error_unknown;
        if (error == SocketError.ClientNetworkDown) {
            id = R.string.error_network_unavailable;
        } else if (error == SocketError.ServerNetworkDown || error == SocketError.ServerClosed) {
            id = R.string.error_server_connection_unavailable;
        }
        return APShareApplication.getInstance().getString(id);
    }

    /**
     * Text for a message error that the user can act on; other errors give the default text.
     */
    public static String getErrorString(MessageError error, String defaultString) {
        if (error == MessageError.LackOfTraffic) {
            return APShareApplication.getInstance().getString(R.string.error_lack_of_traffic);
        } else if (error == MessageError.FileTooLarge) {
            return APShareApplication.getInstance().getString(R.string.error_file_too_large);
        }
        return defaultString;
    }
}
