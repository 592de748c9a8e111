/*
 * Robolectric tests of messaging between the phone and the host's computer over the link: text,
 * pictures and files in both directions, resend and delete, paging in the chat, shares from other
 * apps and from the computer, and clipboard sync. Setup signs in, pairs the host's computer with
 * the account, waits for the local socket to be Connected and installs a MessageComputer. That
 * object records what reaches the computer and sends on its behalf. Each test opens
 * MessageActivity for the paired client or drives MessageManager, then uses await to poll until
 * the expected state appears.
 */
package com.obtazo.swiftlink.message;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.server.MessageComputer;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.adapter.MessageAdapter;
import com.obtazo.swiftlink.message.activity.MessageActivity;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.message.entity.MessageProto;
import com.obtazo.swiftlink.message.entity.MessageStatus;
import com.obtazo.swiftlink.message.entity.MessageType;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.share.ShareActivity;
import com.obtazo.swiftlink.share.ShareDialog;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private final Host mHost = new Host();
    private final Context mApp = RuntimeEnvironment.getApplication();
    private MainActivity mMain;
    private MessageComputer mPc;

    @Before
    public void pairedOverTheLink() throws Exception {
        mMain = AccountTest.signIn(mHost, null, null);
        mHost.computer().pair(mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()));
        mMain.findViewById(R.id.btnRefresh).performClick();
        await(mHost, () -> SocketManager.getInstance().getStatus(true) == SocketStatus.Connected);
        mPc = MessageComputer.install(mHost.computer(), mHost.server());
    }

    /**
     * Builds the chat with the paired client's info as its extra and runs setup, so it is created,
     * started and resumed; tests keep the controller when they need to pause or recreate the chat.
     */
    private ActivityController<MessageActivity> openChat() {
        Intent intent = new Intent().putExtra(MessageActivity.KEY_CLIENT_INFO, PairManager.getInstance().getClientInfo());
        return Robolectric.buildActivity(MessageActivity.class, intent).setup();
    }

    /**
     * The list wraps its adapter in a HeaderViewListAdapter, so it is unwrapped to reach the
     * MessageAdapter whose items are the messages.
     */
    private static MessageAdapter adapter(Activity chat) {
        return (MessageAdapter) ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.lstMessage)).getAdapter()).getWrappedAdapter();
    }

    /** The chat row of the message at this position. */
    private static View row(Activity chat, int position) {
        ListView list = chat.findViewById(R.id.lstMessage);
        // Position + 1 skips the one header view ahead of the messages, e.g. message 0 is list
        // position 1; a null convertView makes getView build a new row on each call.
        return list.getAdapter().getView(position + 1, null, list);
    }

    private static String info(Activity chat, int position) {
        return ((TextView) row(chat, position).findViewById(R.id.txtMessageInfo)).getText().toString();
    }

    private void awaitLast(MessageAdapter adapter, MessageStatus status) throws Exception {
        // The size check comes first so getItem is never called on an empty adapter; the wait ends
        // once the last message has the given status.
        await(mHost, () -> adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1).getStatus() == status);
    }

    private List<Message> stored() {
        final List<Message> messages = new ArrayList<>();
        // The list is returned as soon as queryMessage returns, so it holds only results the
        // listener received before that.
        MessageManager.getInstance().queryMessage(null, 100, new MessageQueryListener.Stub() {
            @Override
            public void onResult(List<Message> result) {
                messages.addAll(result);
            }
        });
        return messages;
    }

    private static File file(String name, byte[] data) throws Exception {
        // Writes the bytes to a file of that name in external storage, replacing any earlier
        // content.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 3 ARGB bitmap encoded as PNG; its width of 4 is what the chat later reports for a
        // picture sent from it.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void newIntent(Intent intent) throws Exception {
        // onNewIntent is called through reflection with setAccessible to hand MainActivity an
        // intent it started, then the host is idled so anything it posts runs.
        Method onNewIntent = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(mMain, intent);
        mHost.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void textGoesBothWaysAndAMessageToAHiddenChatNotifiesAndOpensIt() throws Exception {
        ActivityController<MessageActivity> controller = openChat();
        MessageActivity chat = controller.get();
        ((TextView) chat.findViewById(R.id.edtMessageContent)).setText("hello");
        chat.findViewById(R.id.btnSendMessage).performClick();
        MessageAdapter adapter = adapter(chat);
        awaitLast(adapter, MessageStatus.Sent);
        // The computer's record of received messages holds the text just sent.
        assertEquals("hello", mPc.messages.get(0).getContent());

        mPc.sendText("hi phone");
        awaitLast(adapter, MessageStatus.Received);
        // The reply is appended after the sent text, so it is item 1.
        assertEquals("hi phone", adapter.getItem(1).getContent());
        // No notification with id 4 is posted while the chat is resumed.
        assertNull(shadowOf(notifications()).getNotification(4));

        // Pausing the chat makes the next reply post notification 4 with the reply as its content
        // line.
        controller.pause();
        mPc.sendText("are you there?");
        await(mHost, () -> shadowOf(notifications()).getNotification(4) != null);
        Notification notification = shadowOf(notifications()).getNotification(4);
        TextView content = notification.contentView.apply(mApp, null).findViewById(R.id.content);
        assertEquals("are you there?", content.getText().toString());
        // Sending the content intent starts an activity that is handed to MainActivity's
        // onNewIntent, which must in turn start MessageActivity.
        notification.contentIntent.send();
        mHost.idle();
        newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MessageActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTextThatFailedIsResentUnderItsIdAndALongPressDeletesIt() throws Exception {
        // With the computer stopped, the send ends as Failed and the row's info line ends with the
        // failed text.
        mHost.computer().stop();
        MessageActivity chat = openChat().get();
        new MessageUIWrapper().sendTextMessage("hello");
        MessageAdapter adapter = adapter(chat);
        awaitLast(adapter, MessageStatus.Failed);
        assertTrue(info(chat, 0).endsWith(chat.getString(R.string.message_status_failed)));

        mHost.computer().start();
        Message sent = adapter.getItem(0);
        // Tapping a failed row resends it: the adapter still holds one message, and the message
        // the computer receives carries the same id once its bytes are turned into a UUID string.
        row(chat, 0).performClick();
        awaitLast(adapter, MessageStatus.Sent);
        assertEquals(1, adapter.getCount());
        assertEquals(sent.getMessageId(), CommonUtil.getUUIDString(mHost.computer().received(ServerEntityType.Message).get(0).getId().toByteArray()));

        // A long press opens a dialog whose positive button removes the message from the adapter
        // and from storage; resending the removed message then returns InvalidParam.
        row(chat, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        assertEquals(0, adapter.getCount());
        assertTrue(stored().isEmpty());
        assertEquals(MessageError.InvalidParam, MessageManager.getInstance().resendMessage(sent));
    }

    @Test
    public void chatShowsTheNewestTenAndAPullLoadsOlderOnes() throws Exception {
        // All 15 texts are sent before the chat opens, so it starts with the newest 10, m5 to m14,
        // leaving 15 − 10 = 5 older ones.
        for (int i = 0; i < 15; i++) {
            assertEquals(MessageError.Ok, new MessageUIWrapper().sendTextMessage("m" + i));
        }
        MessageActivity chat = openChat().get();
        mHost.idle();
        MessageAdapter adapter = adapter(chat);
        assertEquals(10, adapter.getCount());
        assertEquals("m5", adapter.getItem(0).getContent());
        assertEquals("m14", adapter.getItem(9).getContent());

        ListView list = chat.findViewById(R.id.lstMessage);
        // With the list at the top, a down at y 10 and an up at y 700 100 ms later make a
        // pull-down that loads the other 5, so the count becomes 15 and m0 comes first.
        list.setSelection(0);
        mHost.idle();
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 700, 0));
        mHost.idle();
        assertEquals(15, adapter.getCount());
        assertEquals("m0", adapter.getItem(0).getContent());
    }

    @Test
    public void toolPanelTakesAPhotoBehindItsPermissionAndSendsPickedPicturesAndFiles() throws Exception {
        ActivityController<MessageActivity> controller = openChat();
        MessageActivity chat = controller.get();
        ListView tools = chat.findViewById(R.id.lstMessageTool);
        // Tool 0 is the camera, which first asks for the CAMERA permission; the grant is then
        // passed to onRequestPermissionsResult by hand.
        tools.performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The system recreates the chat while the camera is open.
        chat = controller.recreate().get();
        // The tool list is found again on the new instance, since the old one belongs to the
        // destroyed chat.
        tools = chat.findViewById(R.id.lstMessageTool);
        // playCameraApp answers the camera request, and the camera's started-for-result entry is
        // removed so later reads see the pickers.
        assertTrue(mHost.playCameraApp(chat));
        shadowOf(chat).getNextStartedActivityForResult();

        byte[] picture = png();
        file("a.png", picture);
        file("notes.txt", "notes".getBytes());
        tools.performItemClick(null, 1, 1);
        // Tool 1 opens a picker whose intent does not set all_files to true; its started entry is
        // used up by this check.
        assertFalse(shadowOf(chat).getNextStartedActivityForResult().intent.getBooleanExtra("all_files", false));
        tools.performItemClick(null, 2, 2);
        // Tool 2 opens FilePickerActivity; every entry that is a file rather than a directory is
        // checked, onClick confirms the choice, and its result intent is fed back to the chat.
        Activity picker = mHost.launchNextActivity();
        ListView files = picker.findViewById(R.id.lstFiles);
        for (int i = 0; i < files.getCount(); i++) {
            if (((File) files.getItemAtPosition(i)).isFile()) {
                files.performItemClick(null, i, i);
            }
        }
        ((FilePickerActivity) picker).onClick(null);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        MessageAdapter adapter = adapter(chat);
        // Three messages reach the computer: the camera photo first, with width Host.CAMERA_WIDTH,
        // then a.png and notes.txt from the picker, with a.png shown as a picture 4 wide and both
        // files arriving byte for byte.
        await(mHost, () -> mPc.messages.size() == 3);
        assertEquals(MessageProto.MessageType.Picture, mPc.messages.get(0).getType());
        byte[] photo = mPc.files.get(new File(mPc.messages.get(0).getFileOriginalPath()).getName());
        assertEquals(Host.CAMERA_WIDTH, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        assertEquals(MessageType.Picture, adapter.getItem(1).getType());
        assertEquals(4, adapter.getItem(1).getWidth());
        assertArrayEquals(picture, mPc.files.get("a.png"));
        assertArrayEquals("notes".getBytes(), mPc.files.get("notes.txt"));
        awaitLast(adapter, MessageStatus.Sent);
    }

    @Test
    public void aFileTheWebApiRefusesFailsWithItsReason() throws Exception {
        MessageActivity chat = openChat().get();
        MessageAdapter adapter = adapter(chat);
        String path = file("big.bin", new byte[64]).getPath();
        // A server limit of 32 bytes is below the 64-byte file, so the send fails with
        // FileTooLarge and an alert shows that error's text.
        mHost.server().messageFileLimit = 32;
        MessageManager.getInstance().sendFileMessage(PairManager.getInstance().getClientId(), path);
        awaitLast(adapter, MessageStatus.Failed);
        assertEquals(MessageError.FileTooLarge, adapter.getItem(0).getError());
        assertEquals(ActivityBase.getErrorString(MessageError.FileTooLarge, null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the limit raised to 1024, the account's traffic of 16 is still below 64, so the
        // second send fails with LackOfTraffic and no file reaches the computer.
        mHost.server().messageFileLimit = 1024;
        mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()).traffic = 16;
        MessageManager.getInstance().sendFileMessage(PairManager.getInstance().getClientId(), path);
        // Count and item 1 are checked together, since item 0 is already Failed from the first
        // send.
        await(mHost, () -> adapter.getCount() == 2 && adapter.getItem(1).getStatus() == MessageStatus.Failed);
        assertEquals(MessageError.LackOfTraffic, adapter.getItem(1).getError());
        assertTrue(mPc.files.isEmpty());
    }

    @Test
    public void filesFromTheComputerDownloadByThemselvesOrOnATapWhenAutoDownloadIsOff() throws Exception {
        MessageActivity chat = openChat().get();
        MessageAdapter adapter = adapter(chat);
        // With auto-download in its starting state, the file is saved by itself under its original
        // name and the row offers to open it.
        mPc.sendFile("report.txt", "text/plain", "report".getBytes());
        await(mHost, () -> adapter.getCount() == 1 && adapter.getItem(0).getFileLocalPath() != null);
        assertEquals("report.txt", new File(adapter.getItem(0).getFileLocalPath()).getName());
        assertArrayEquals("report".getBytes(), Files.readAllBytes(new File(adapter.getItem(0).getFileLocalPath()).toPath()));
        assertTrue(info(chat, 0).endsWith(chat.getString(R.string.message_tap_to_open)));

        // With auto-download off, a short sleep and idle give any download time to run; the path
        // must still be null and the row must offer a tap, which then saves the file in the
        // configured download folder.
        SettingManager.getInstance().setEnableAutoDownload(false);
        byte[] picture = png();
        mPc.sendFile("photo.png", "image/png", picture);
        await(mHost, () -> adapter.getCount() == 2);
        Thread.sleep(300);
        mHost.idle();
        assertNull(adapter.getItem(1).getFileLocalPath());
        assertTrue(info(chat, 1).endsWith(chat.getString(R.string.message_tap_to_download)));
        row(chat, 1).performClick();
        await(mHost, () -> adapter.getItem(1).getFileLocalPath() != null);
        assertArrayEquals(picture, Files.readAllBytes(new File(adapter.getItem(1).getFileLocalPath()).toPath()));
        assertEquals(SettingManager.getInstance().getDownloadPath(), new File(adapter.getItem(1).getFileLocalPath()).getParent());
    }

    @Test
    public void textAndFileSharedFromAnotherAppGoThroughTheDialogToTheChatTheFileAfterStorageIsGranted() throws Exception {
        File notes = file("notes.txt", "notes".getBytes());
        // Three shares are made: a text containing a link, one file stream, and a multiple share
        // with an empty list; only two messages come out, the link alone without the word before
        // it, and the file's bytes.
        Intent[] shares = {new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look http://example.org/a"),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)),
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>())};
        for (Intent share : shares) {
            // Each ShareActivity starts an activity that is passed to MainActivity's onNewIntent,
            // and the share button of any showing ShareDialog is then clicked.
            Robolectric.buildActivity(ShareActivity.class, share).setup();
            newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            for (android.app.Fragment dialog : mMain.getFragmentManager().getFragments()) {
                if (dialog instanceof ShareDialog && ((ShareDialog) dialog).isShowing()) {
                    ((ShareDialog) dialog).getDialog().findViewById(R.id.btn_share).performClick();
                }
            }
            mHost.idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // The dialog asked for storage: Android hands the answer to the fragment that asked.
                assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                shadowOf(mMain).receiveResult(next, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
                mHost.idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Whether or not a permission request came first, the intent started last goes to
            // onNewIntent, which must start the chat.
            newIntent(next);
            assertEquals(MessageActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        await(mHost, () -> mPc.messages.size() == 2);
        assertEquals("http://example.org/a", mPc.messages.get(0).getContent());
        assertArrayEquals("notes".getBytes(), mPc.files.get("notes.txt"));
    }

    @Test
    public void aShareFromTheComputerStartsOrWaitsInANotificationWhileLockedEachOpeningItsOwn() throws Exception {
        // A share naming a package that is not installed is answered with InvalidOperation
        // feedback and starts nothing.
        ByteString missing = mHost.computer().push(ClientEntityType.ClientShare, MessageProto.ShareEntity.newBuilder()
                .setMimeType("text/plain").setContent("for a missing app").setPackage("org.example.missing").build().toByteString());
        await(mHost, () -> mHost.computer().feedback(missing) != null);
        assertEquals(FeedbackError.InvalidOperation, mHost.computer().feedback(missing).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A text share while unlocked starts an ACTION_SEND intent carrying the text.
        mPc.share("text/plain", "shared text", null, null);
        await(mHost, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("shared text", started.getStringExtra(Intent.EXTRA_TEXT));

        // In restricted input mode, with write storage granted, the waits look for a notification
        // count above 1 and then above 2 as each share arrives.
        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] picture = png();
        mPc.share("image/png", null, "photo.png", picture);
        await(mHost, () -> shadowOf(notifications()).getAllNotifications().size() > 1);
        Thread.sleep(5);
        mPc.share("text/plain", "second share", null, null);
        await(mHost, () -> shadowOf(notifications()).getAllNotifications().size() > 2);
        int opened = 0;
        // Notifications are told apart by ticker text; the picture one must start an intent whose
        // stream holds the same bytes, the text one an intent with the second text, and each is
        // opened exactly once.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if ("photo.png".equals(String.valueOf(notification.tickerText))) {
                notification.contentIntent.send();
                mHost.idle();
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertArrayEquals(picture, Files.readAllBytes(new File(((Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
                opened++;
            } else if ("second share".equals(String.valueOf(notification.tickerText))) {
                notification.contentIntent.send();
                mHost.idle();
                assertEquals("second share", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
                opened++;
            }
        }
        assertEquals(2, opened);
    }

    @Test
    public void clipboardGoesToTheComputerByItselfAndByTheNotificationButtonAndComesBack() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying on the phone sends the clip to the computer by itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied"));
        await(mHost, () -> mPc.clipboard.size() == 1);
        assertEquals("copied", mPc.clipboard.get(0));

        // The send button in the foreground notification sends the current clip again and shows
        // the clipboard-sent toast.
        shadowOf(mHost.getCoreService()).getLastForegroundNotification().contentView.apply(mApp, null).findViewById(R.id.send).performClick();
        await(mHost, () -> mApp.getString(R.string.clipboard_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("copied", mPc.clipboard.get(1));

        // A clip from the computer gets Ok feedback and becomes the phone's primary clip; 300 ms
        // later the computer still has two entries, so that clip is not sent back.
        ByteString id = mPc.sendClipboard("from the computer");
        await(mHost, () -> mHost.computer().feedback(id) != null);
        assertEquals(FeedbackError.Ok, mHost.computer().feedback(id).getError());
        assertEquals("from the computer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Thread.sleep(300);
        assertEquals(2, mPc.clipboard.size());
    }
}
