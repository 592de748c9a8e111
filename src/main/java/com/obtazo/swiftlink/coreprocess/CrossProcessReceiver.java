/*
 * Turns each known action into an activity start. Three actions open MainActivity with different
 * extras, the share action starts the intent carried in the broadcast, and any other action is
 * only logged.
 */
package com.obtazo.swiftlink.coreprocess;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.swiftlink.MainActivity;

import org.apache.log4j.Logger;

/**
 * Receives the broadcasts of the core process's notification and of the computer's link in the UI
 * process: open the main screen, exit, open a chat, and start a share from the computer.
 */
public class CrossProcessReceiver extends BroadcastReceiver {
    private static final String ACTION_PREFIX = "com.obtazo.a2pshare.action.";
    private static final String ACTION_LAUNCH_MAIN_ACTIVITY = ACTION_PREFIX + "LAUNCH_MAIN_ACTIVITY";
    private static final String ACTION_EXIT = ACTION_PREFIX + "EXIT";
    private static final String ACTION_SHOW_CHAT = ACTION_PREFIX + "SHOW_CHAT";
    private static final String ACTION_SHARE_FROM_COMPUTER = ACTION_PREFIX + "SHARE_FROM_COMPUTER";
    private static final String KEY_SHARE_INTENT = "key_share_intent";
    private final Logger mLogger = Logger.getLogger(CrossProcessReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mLogger.debug("onReceive:" + action);
        Intent main = new Intent(context, MainActivity.class);
        // A receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ACTION_LAUNCH_MAIN_ACTIVITY.equals(action)) {
            context.startActivity(main);
        } else if (ACTION_EXIT.equals(action)) {
            // The link to the core service is dropped and the service stopped before MainActivity
            // is opened with the quit extra.
            RemoteCoreManager.getInstance().disconnectRemoteService();
            context.stopService(new Intent(context, RemoteCoreService.class));
            main.putExtra(MainActivity.ACTION_QUIT, true);
            context.startActivity(main);
        } else if (ACTION_SHOW_CHAT.equals(action)) {
            main.putExtra(MainActivity.ACTION_SHOW_CHAT, true);
            // The chat id is copied over as is; it is null when the broadcast carries none.
            main.putExtra(MainActivity.KEY_CHAT_ID, intent.getStringExtra(MainActivity.KEY_CHAT_ID));
            context.startActivity(main);
        } else if (ACTION_SHARE_FROM_COMPUTER.equals(action)) {
            Intent share = intent.getParcelableExtra(KEY_SHARE_INTENT);
            if (share != null) {
                // The carried intent gets the same new-task flag, for the same reason as the main
                // one.
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(share);
                } catch (ActivityNotFoundException e) {
                    mLogger.warn("No activity for the share", e);
                }
            }
        }
    }
}
