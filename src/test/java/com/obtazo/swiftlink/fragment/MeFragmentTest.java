/*
 * Robolectric tests of the Me tab's rows and switches, run after signing in, pairing the host's
 * computer with the account and waiting for the local link. Each change made in the UI is checked
 * against the SettingManager on the core side, reached by reflection through the host. This
 * includes that settings are kept per account when the core is started for another account id. The
 * row hints and the screens the rows open are checked as well.
 */
package com.obtazo.swiftlink.fragment;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.settings.activity.FeedbackActivity;
import com.obtazo.swiftlink.settings.activity.ProfileActivity;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    private final Host mHost = new Host();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MainActivity mMain;

    /** Signs in, pairs with the stand-in computer and waits for the local link. */
    public static MainActivity signInAndPair(Host host) throws Exception {
        // Signs in through AccountTest, pairs the host's computer with the server account found by
        // the current access token, then clicks refresh and polls with await until the local
        // socket status is Connected.
        MainActivity main = AccountTest.signIn(host, null, null);
        host.computer().pair(host.server().accountByToken(AccountManager.getInstance().getAccessToken()));
        main.findViewById(R.id.btnRefresh).performClick();
        await(host, () -> SocketManager.getInstance().getStatus(true) == SocketStatus.Connected);
        return main;
    }

    @Before
    public void pairedOnTheMeTab() throws Exception {
        mMain = signInAndPair(mHost);
        mMain.findViewById(R.id.navigation_me).performClick();
        mHost.idle();
    }

    /** Calls the core process's SettingManager. */
    private Object core(String name, Object... args) throws Exception {
        Object settings = mHost.coreClass("com.obtazo.swiftlink.settings.SettingManager").getMethod("getInstance").invoke(null);
        // Methods are matched by name and argument count only, and the first public match that
        // getMethods yields is invoked with the arguments as given; no match ends in
        // NoSuchMethodException.
        for (Method method : settings.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(settings, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads the toggle_hint text inside the given row.
     */
    private String hint(int row) {
        return ((TextView) mMain.findViewById(row).findViewById(R.id.toggle_hint)).getText().toString();
    }

    /**
     * Clicks the row, lets the host run, and returns the latest alert dialog, which is whichever
     * one was shown last, not necessarily one opened by this click.
     */
    private AlertDialog click(int row) {
        mMain.findViewById(row).performClick();
        mHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
    }

    @Test
    public void eachSettingChangedHereIsKeptInTheCoreForTheAccount() throws Exception {
        // The switches and getters are paired by index, so both arrays must keep the same order
        // and length; each click must turn the core value into its opposite.
        int[] switches = {R.id.swAutoDownload, R.id.swSyncClipboard, R.id.swNotificationMirror,
                R.id.swNotificationOnlyWifi, R.id.swSMSNotification, R.id.swPhoneCallNotification};
        String[] getters = {"isEnableAutoDownload", "isEnableSyncClipboard", "isEnableNotificationMirror",
                "isNotificationOnlyWifi", "isEnableSMSNotification", "isEnablePhoneCallNotification"};
        for (int i = 0; i < switches.length; i++) {
            boolean before = (Boolean) core(getters[i]);
            mMain.findViewById(switches[i]).performClick();
            assertEquals(getters[i], !before, core(getters[i]));
        }

        // The path is typed with spaces around it; the row hint must match what the core stores,
        // and the check at the end reads it back without the spaces.
        AlertDialog path = click(R.id.toggleDownloadPath);
        ((EditText) path.findViewById(android.R.id.edit)).setText(" /sdcard/Inbox ");
        ok(path);
        assertEquals(core("getDownloadPath"), hint(R.id.toggleDownloadPath));

        // A package installed in the shadow package manager is listed first in the apps dialog and
        // starts out checked, so clicking it turns off that app's notifications in the core.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(chat);
        ListView apps = click(R.id.toggleNotificationApps).getListView();
        assertEquals("com.chat", apps.getItemAtPosition(0));
        assertTrue(apps.isItemChecked(0));
        apps.performItemClick(null, 0, 0);
        assertFalse((Boolean) core("isEnableAppNotification", "com.chat"));

        // Another account has its own settings; the first one's come back with it.
        core("start", mHost.getCoreService(), "another");
        // After the core is started for the account id another, the app reads as enabled again for
        // that account; starting it with the signed-in account id brings back the first account's
        // trimmed download path.
        assertTrue((Boolean) core("isEnableAppNotification", "com.chat"));
        core("start", mHost.getCoreService(), AccountManager.getInstance().getAccountId());
        assertEquals("/sdcard/Inbox", core("getDownloadPath"));
    }

    @Test
    public void rowsShowTheAccountAndLinkAndOpenTheirScreens() throws Exception {
        // The profile row must show me, and the computer row follows the link, switching to the
        // remote text once the host's computer stops being local.
        assertEquals("me", hint(R.id.toggleProfile));
        assertEquals(mMain.getString(R.string.connected_to_whose_computer_local, "Desk"), hint(R.id.toggleComputer));
        mHost.computer().setLocal(false);
        await(mHost, () -> hint(R.id.toggleComputer).equals(mMain.getString(R.string.connected_to_whose_computer_remote, "Desk")));

        mMain.findViewById(R.id.toggleProfile).performClick();
        mMain.findViewById(R.id.toggleFeedback).performClick();
        // getNextStartedActivity hands back the most recent start first, so the feedback screen,
        // clicked second, is read before the profile screen.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Turning mirroring on asks for notification access, which opens the system's settings.
        mMain.findViewById(R.id.swNotificationMirror).performClick();
        // click() returns the latest dialog, here the one raised by the second click; confirming
        // it must leave mirroring enabled in the core and start the system's notification listener
        // settings.
        ok(click(R.id.swNotificationMirror));
        assertTrue((Boolean) core("isEnableNotificationMirror"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(mApp).getNextStartedActivity().getAction());
    }
}
