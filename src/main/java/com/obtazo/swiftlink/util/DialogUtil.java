/*
 * Builds and shows single-button AlertDialogs straight away. The message comes either from a
 * string resource or from a String, and the form with a title also sets whether back or a touch
 * outside may dismiss the dialog.
 */
package com.obtazo.swiftlink.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One-button alert dialogs; the context must be an Activity.
 */
public class DialogUtil {
    public static void showDialogWithOK(Context context, int message, int button, DialogInterface.OnClickListener listener) {
        // Resolves the message resource here and passes it to the String form, so both forms go
        // through one builder.
        showDialogWithOK(context, context.getString(message), button, listener);
    }

    public static void showDialogWithOK(Context context, String message, int button, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, listener).show();
    }

    public static void showDialogWithOK(Context context, int title, int message, boolean cancelable, int button,
                                        DialogInterface.OnClickListener listener) {
        // With cancelable false, only the positive button closes the dialog, so the listener
        // always gets a chance to run.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(button, listener).show();
    }
}
