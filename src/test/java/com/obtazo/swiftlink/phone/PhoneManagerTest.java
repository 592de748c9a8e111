/*
 * Checks that new MMS messages in the inbox are read from the MMS provider and sent to the paired
 * computer. The @Before method installs a fake provider, stores one inbox MMS before sign-in, then
 * pairs and waits for the socket. Each test stores rows through the content resolver. It then
 * idles the main looper for the observer's wait time, so the observer's delayed check runs before
 * the test waits on the computer's received list.
 */
package com.obtazo.swiftlink.phone;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.google.android.mms.pdu.PduHeaders;
import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.host.MmsProvider;
import com.obtazo.stubs.server.Computer;
import com.obtazo.stubs.server.MmsComputer;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.notification.entity.NotificationProto.MmsEntity;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.sms.receive.MmsObserverManager;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {
    private final Host mHost = new Host();
    private ContentResolver mResolver;
    private MmsComputer mComputer;

    /** One MMS already in the inbox, then signed in (MMS watching starts) and paired. */
    @Before
    public void inboxWatchedAndPaired() throws Exception {
        MmsProvider.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Stored before sign-in; the second test expects it already counted (count 1) and never
        // sent.
        store(1, "Old");
        MainActivity main = AccountTest.signIn(mHost, null, null);
        Computer pc = mHost.computer();
        mComputer = MmsComputer.install(pc);
        pc.pair(mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()));
        main.findViewById(R.id.btnRefresh).performClick();
        await(mHost, () -> SocketManager.getInstance().getStatus(true) == SocketStatus.Connected);
    }

    /** The system stores an MMS in this box (1: inbox). */
    private Uri store(int box, String subject) {
        ContentValues values = new ContentValues();
        values.put("msg_box", box);
        // Seconds; the entity carries milliseconds, so 1700000123 becomes 1700000123000.
        values.put("date", 1700000123L);
        values.put("sub", subject);
        return mResolver.insert(Uri.parse("content://mms"), values);
    }

    private static void observerWaits() {
        // Advances the main looper's clock by MmsObserverManager.WaitTime ms so the observer's
        // delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MmsObserverManager.WaitTime));
    }

    /**
     * Takes alternating names and values. A byte[] is stored as a blob and anything else as its
     * string, so PduHeaders.FROM goes in as its number in decimal. An odd count fails on the last
     * name.
     */
    private void add(Uri mms, String table, Object... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value instanceof byte[]) {
                values.put(name, (byte[]) value);
            } else {
                values.put(name, String.valueOf(value));
            }
        }
        mResolver.insert(mms.buildUpon().appendPath(table).build(), values);
    }

    @Test
    public void aNewMmsInTheInboxReachesTheComputer() throws Exception {
        Uri mms = store(1, "Trip");
        // Only the FROM address must become the sender; the SMIL part must not become text, the
        // text/plain part gives the text, and the JPEG gives one image.
        add(mms, "addr", "address", "+15550100", "type", PduHeaders.FROM);
        add(mms, "addr", "address", "+15550199", "type", PduHeaders.TO);
        add(mms, "part", "ct", "application/smil", "text", "<smil/>");
        add(mms, "part", "ct", "text/plain", "text", "See you");
        add(mms, "part", "ct", "image/jpeg", "data", new byte[] {1, 2, 3});
        observerWaits();

        await(mHost, () -> mComputer.received().size() == 1);
        MmsEntity received = mComputer.received().get(0);
        assertEquals("+15550100", received.getSender());
        assertEquals("Trip", received.getSubject());
        assertEquals(1700000123000L, received.getDate());
        assertEquals("See you", received.getText());
        assertEquals(1, received.getImagesCount());
        assertArrayEquals(new byte[] {1, 2, 3}, received.getImages(0).toByteArray());
    }

    @Test
    public void notForOneAlreadyCountedNorWithSmsNotificationOff() throws Exception {
        Object watcher = mHost.coreClass(MmsObserverManager.class.getName()).getMethod("getInstance").invoke(null);
        Field count = watcher.getClass().getDeclaredField("mMmsCount");
        count.setAccessible(true);
        // A change that adds no MMS to the inbox (one sent): the counted one is not sent again.
        store(2, "Sent");
        observerWaits();
        // The count reaching 2 after Off shows the observer saw that MMS while SMS notifications
        // were off; only On may then reach the computer.
        SettingManager.getInstance().setEnableSMSNotification(false);
        store(1, "Off");
        observerWaits();
        await(mHost, () -> (Integer) count.get(watcher) == 2);
        SettingManager.getInstance().setEnableSMSNotification(true);
        store(1, "On");
        observerWaits();

        // Waits for the first arrival, then checks it is On and alone, so neither Old, Sent nor
        // Off went out.
        await(mHost, () -> mComputer.received().size() > 0);
        assertEquals("On", mComputer.received().get(0).getSubject());
        assertEquals(1, mComputer.received().size());
    }
}
