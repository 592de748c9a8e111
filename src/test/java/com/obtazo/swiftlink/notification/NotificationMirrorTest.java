/*
 * Checks that posted notifications are mirrored to the paired computer. A fake notification system
 * posts chat-style notifications, and a NotificationComputer installed on the host's computer
 * records what is shown and sends replies and dismissals back. Each test starts signed in and
 * paired through the @Before method, and waits on the host with await because delivery is
 * asynchronous. The first test walks the settings that block mirroring, the second the computer's
 * actions, and the third the core manager's own dismiss methods, reached by reflection.
 */
package com.obtazo.swiftlink.notification;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.service.notification.StatusBarNotification;

import com.google.protobuf.ByteString;
import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.host.NotificationSystem;
import com.obtazo.stubs.server.NotificationComputer;
import com.obtazo.swiftlink.fragment.MeFragmentTest;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.notification.entity.NotificationProto.NotificationEntity;
import com.obtazo.swiftlink.settings.SettingManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class NotificationMirrorTest {
    private final Host mHost = new Host();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private NotificationComputer mComputer;
    private NotificationSystem mSystem;

    /** Paired with the computer, which shows notifications; notification access allowed. */
    @Before
    public void pairedWithNotificationAccess() throws Exception {
        MeFragmentTest.signInAndPair(mHost);
        mComputer = NotificationComputer.install(mHost.computer());
        mSystem = new NotificationSystem(mHost);
    }

    /** A message notification with a picture and a reply action, as chat apps post them. */
    private StatusBarNotification post(String pkg, String title) {
        // FLAG_MUTABLE lets the reply text be filled into this intent when the action fires; the
        // second test reads it back from the last broadcast.
        PendingIntent reply = PendingIntent.getBroadcast(mApp, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
        // The id is the title's hash, so each title gives its own notification within a package;
        // the reply action is attached through the WearableExtender.
        return mSystem.post(pkg, title.hashCode(), new Notification.Builder(mApp, "chat").setContentTitle(title)
                .setContentText("Hi").setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .extend(new Notification.WearableExtender().addAction(action)).build());
    }

    private void network(int type) {
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sorts before collecting, so assertions do not depend on arrival order; the items must be
     * Comparable.
     */
    private <T> List<T> map(Stream<T> items) {
        return items.sorted().collect(Collectors.toList());
    }

    @Test
    public void aPostedNotificationReachesTheComputerOnlyWhenItMayBeMirrored() throws Exception {
        StatusBarNotification ann = post("com.chat", "Ann");
        // Posting alone does not show it; the test waits until the computer has recorded one.
        await(mHost, () -> mComputer.shown().size() == 1);
        NotificationEntity shown = mComputer.shown().get(0);
        assertEquals(Arrays.asList(ann.getKey(), "com.chat", "Hi", true),
                Arrays.asList(shown.getKey(), shown.getPackage(), shown.getText(), shown.getCanReply()));
        // The picture goes up apart, under the name the notification gives.
        await(mHost, () -> FileTransferUtil.downloadFile(mHost.server().url() + "/api/files/download/icon/" + shown.getNotificationIcon(),
                0, new ByteArrayOutputStream(), null, null).mErrorCode == FileTransferUtil.FileTransferError.Ok);

        // From here each post meets one blocking rule in turn: Bob with mirroring off, Cid on
        // mobile data with Wi-Fi only set, Eve with com.chat filtered out, and Gus from the dialer
        // with call notifications off. Dan and Fay pass, so with Ann exactly three arrive.
        SettingManager settings = SettingManager.getInstance();
        settings.setEnableNotificationMirror(false);
        post("com.chat", "Bob");
        settings.setEnableNotificationMirror(true);
        settings.setNotificationOnlyWifi(true);
        network(ConnectivityManager.TYPE_MOBILE);
        post("com.chat", "Cid");
        network(ConnectivityManager.TYPE_WIFI);
        post("com.chat", "Dan");
        settings.filterAppNotification("com.chat", false);
        post("com.chat", "Eve");
        settings.setEnablePhoneCallNotification(false);
        post("com.android.dialer", "Gus");
        post("com.other", "Fay");
        await(mHost, () -> mComputer.shown().size() == 3);
        assertEquals(Arrays.asList("Ann", "Dan", "Fay"), map(mComputer.shown().stream().map(NotificationEntity::getTitle)));
    }

    @Test
    public void theComputersReplyAndDismissReachTheNotification() throws Exception {
        post("com.chat", "Ann");
        await(mHost, () -> mComputer.shown().size() == 1);
        // reply and dismiss return an id that the host's computer later reports feedback for,
        // which is what the waits key on.
        ByteString reply = mComputer.reply(mComputer.shown().get(0), "Thanks");
        await(mHost, () -> mHost.computer().feedback(reply) != null);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The key "text" is the one given to the RemoteInput in post.
        assertEquals("Thanks", RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1)).getCharSequence("text").toString());

        ByteString dismiss = mComputer.dismiss(mComputer.shown().get(0));
        await(mHost, () -> mHost.computer().feedback(dismiss) != null);
        assertEquals(0, mSystem.active().length);
    }

    @Test
    public void messageAndCallNotificationsAreDismissedThroughTheListener() throws Exception {
        // com.sms is made the default SMS app, so its notification is the message one; dismissing
        // messages leaves the dialer and chat, and dismissing calls then leaves only chat.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        post("com.sms", "Ann");
        post("com.android.dialer", "Bob");
        post("com.chat", "Cid");
        Object manager = mHost.coreClass(NotificationManager.class.getName()).getMethod("getInstance").invoke(null);
        manager.getClass().getMethod("dismissMessageNotification").invoke(manager);
        assertEquals(Arrays.asList("com.android.dialer", "com.chat"), packages());
        manager.getClass().getMethod("dismissCallNotification").invoke(manager);
        assertEquals(Arrays.asList("com.chat"), packages());
    }

    private List<String> packages() {
        // Lists the packages of the still-active notifications, sorted.
        return map(Arrays.stream(mSystem.active()).map(StatusBarNotification::getPackageName));
    }
}
