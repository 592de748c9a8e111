/*
 * Robolectric tests of how the UI side works with the core service after MainActivity is started
 * signed in with the tour off. Singletons on the core side are reached by reflection through
 * mHost.coreClass, so a value set from the UI can be read back where the core holds it. The core
 * service's foreground notification is inflated from its RemoteViews to read its text and press
 * its buttons. A socket-status setter on the core is called reflectively to drive that text and
 * the heartbeat alarm.
 */
package com.obtazo.swiftlink.coreprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketStatus;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreProcessTest {
    private final Host mHost = new Host();
    private MainActivity mMain;

    /**
     * The two application flags are set first, so MainActivity is started with the tour off and
     * the login flag on.
     */
    @Before
    public void signedIn() throws Exception {
        APShareApplication.getInstance().setShowTour(false);
        APShareApplication.getInstance().setIsLogin(true);
        mMain = mHost.start(MainActivity.class).get();
    }

    /**
     * Looks up the class of that name through the host's coreClass and calls its static
     * getInstance with a null receiver, returning the core side's singleton, which the tests then
     * use only by reflection.
     */
    private Object core(String className) throws Exception {
        return mHost.coreClass(className).getMethod("getInstance").invoke(null);
    }

    /**
     * Inflates the content RemoteViews of the core service's last foreground notification into a
     * real View tree with no parent, so its text and buttons can be read and clicked like ordinary
     * views; each call builds a new tree from the latest notification.
     */
    private View notificationView() {
        Notification notification = shadowOf(mHost.getCoreService()).getLastForegroundNotification();
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    private String contentText() {
        return ((TextView) notificationView().findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void uiProcessReadsAndSetsASettingHeldByTheCore() throws Exception {
        // The UI must already be bound to the remote core before the setting checks, which rely on
        // calls reaching it.
        assertTrue(RemoteCoreManager.getInstance().isConnectedToRemoteService());
        Object coreSettings = core(SettingManager.class.getName());
        // The getter is resolved on the core object's own class, so it reads the value as the core
        // side holds it.
        Method isEnable = coreSettings.getClass().getMethod("isEnableAutoDownload");
        boolean before = (Boolean) isEnable.invoke(coreSettings);
        assertEquals(before, SettingManager.getInstance().isEnableAutoDownload());

        // The flip is made through the UI's SettingManager, and both the core getter and the UI
        // getter must then report it, e.g. false before gives true on both.
        SettingManager.getInstance().setEnableAutoDownload(!before);
        assertEquals(!before, isEnable.invoke(coreSettings));
        assertEquals(!before, SettingManager.getInstance().isEnableAutoDownload());
    }

    @Test
    public void notificationShowsTheLinkAndItsButtonsWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View view = notificationView();
        // No computer is paired yet, so the content line shows the not-paired text.
        assertEquals(app.getString(R.string.do_not_paired), contentText());

        // Send: reaches the core service, which has no paired computer to send to.
        view.findViewById(R.id.send).performClick();
        mHost.idle();
        // After idling, the latest toast must be that same not-paired text.
        assertEquals(app.getString(R.string.do_not_paired), ShadowToast.getTextOfLatestToast());

        // Open: the main screen.
        shadowOf(app).clearNextStartedActivities();
        // Earlier starts are cleared first, so the next started activity read below is the one
        // launched by the notification's content intent.
        shadowOf(mHost.getCoreService()).getLastForegroundNotification().contentIntent.send();
        mHost.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Exit: the core service is stopped and the main screen is told to quit.
        notificationView().findViewById(R.id.exit).performClick();
        // The exit button comes from a fresh inflation of the latest notification; after idling,
        // the started intent carries ACTION_QUIT as true, the remote binding is gone and the host
        // reports no core service.
        mHost.idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(MainActivity.ACTION_QUIT, false));
        assertFalse(RemoteCoreManager.getInstance().isConnectedToRemoteService());
        assertNull(mHost.getCoreService());
    }

    @Test
    public void notificationFollowsTheLinkAndHeartbeatIsReArmedWhileRemoteIsConnected() throws Exception {
        Object coreSockets = core("com.obtazo.swiftlink.socket.SocketManager");
        // setStatus is looked up by its exact parameter types, the core side's SocketStatus and
        // SocketError classes; setAccessible allows the call whatever its access level.
        Method setStatus = coreSockets.getClass().getDeclaredMethod("setStatus", boolean.class,
                mHost.coreClass(SocketStatus.class.getName()), mHost.coreClass(SocketError.class.getName()));
        setStatus.setAccessible(true);
        // The enum constants are read from the core classes too, so each argument has the exact
        // type the reflective method expects.
        Object connected = mHost.coreClass(SocketStatus.class.getName()).getField("Connected").get(null);
        Object disconnected = mHost.coreClass(SocketStatus.class.getName()).getField("Disconnected").get(null);
        Object none = mHost.coreClass(SocketError.class.getName()).getField("None").get(null);
        // The alarm manager is taken from the core service, so the shadow sees the heartbeat
        // alarms it schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.getCoreService().getSystemService(Context.ALARM_SERVICE));

        ClientInfo computer = new ClientInfo();
        computer.setUniqueId(UUID.randomUUID().toString());
        computer.setClientName("Desk");
        computer.setOnline(true);
        computer.setIps("localhost");
        computer.setPort(8301);
        // Pairing a computer named Desk turns the content line from not-paired into the
        // disconnected text with that name.
        PairManager.getInstance().setClientInfo(computer);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.disconnected_with_whose_computer, "Desk"), contentText());
        // The first argument selects the link: true updates the local one, so Connected shows the
        // local text, while the later false calls show the remote text.
        setStatus.invoke(coreSockets, true, connected, none);
        assertEquals(app.getString(R.string.connected_to_whose_computer_local, "Desk"), contentText());
        // With the local link set back to Disconnected, only the remote link is connected in the
        // next step.
        setStatus.invoke(coreSockets, true, disconnected, none);

        setStatus.invoke(coreSockets, false, connected, none);
        assertEquals(app.getString(R.string.connected_to_whose_computer_remote, "Desk"), contentText());
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the peek after firing
        // it only succeeds if handling the heartbeat scheduled a new one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        mHost.idle();
        assertNotNull("a heartbeat re-arms the alarm", alarms.peekNextScheduledAlarm());

        // Disconnecting the remote link must cancel the pending alarm, and firing the old
        // PendingIntent again must then schedule nothing.
        setStatus.invoke(coreSockets, false, disconnected, none);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        alarm.operation.send();
        mHost.idle();
        assertTrue("no re-arm once disconnected", alarms.getScheduledAlarms().isEmpty());
    }
}
