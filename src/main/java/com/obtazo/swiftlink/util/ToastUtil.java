/*
 * Resolves a string resource and shows it as a toast. On the main thread it shows it at once; from
 * any other thread it posts the work to a Handler on the main looper.
 */
package com.obtazo.swiftlink.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obtazo.swiftlink.APShareApplication;

/**
 * Shows toasts with the application context; callable from any thread (other threads post the
 * toast to the main thread).
 */
public class ToastUtil {
    private static final ToastUtil _instance = new ToastUtil();
    /**
     * Bound to the main looper when it is built, so posted toasts run on the UI thread whichever
     * thread calls show.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static ToastUtil getInstance() {
        return _instance;
    }

    public void showShortToast(int resId) {
        // The string is resolved on the calling thread; only making and showing the Toast happens
        // on the main thread.
        show(APShareApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public void showLongToast(int resId) {
        show(APShareApplication.getInstance().getString(resId), Toast.LENGTH_LONG);
    }

    private void show(final String text, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(APShareApplication.getInstance(), text, duration).show();
            }
        };
        // Running directly on the main thread shows the toast at once, without waiting behind
        // other queued messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mHandler.post(show);
        }
    }
}
