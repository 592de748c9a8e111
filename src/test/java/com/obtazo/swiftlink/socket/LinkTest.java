package com.obtazo.swiftlink.socket;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.server.Computer;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.account.activity.SignInActivity;
import com.obtazo.swiftlink.server.APShareWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private final Host mHost = new Host();
    private MainActivity mMain;
    private Computer mComputer;

    /** Signed in, then paired: the computer signs in to the account and the pair page refreshes. */
    @Before
    public void signedInAndPaired() throws Exception {
        mMain = AccountTest.signIn(mHost, null, null);
        mComputer = mHost.computer();
        mComputer.pair(mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()));
        mMain.findViewById(R.id.btnRefresh).performClick();
        await(mHost, () -> SocketManager.getInstance().getStatus(true) == SocketStatus.Connected);
    }

    private boolean shows(int icon, int notification) {
        ImageView status = mMain.findViewById(R.id.imgConnectStatus);
        TextView text = (TextView) shadowOf(mHost.getCoreService()).getLastForegroundNotification().contentView
                .apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.content);
        return status != null && shadowOf(status.getDrawable()).getCreatedFromResId() == icon
                && mMain.getString(notification, "Desk").equals(text.getText().toString());
    }

    @Test
    public void pcTabAndNotificationFollowTheComputerAndHeartbeatsReachTheRelay() throws Exception {
        await(mHost, () -> shows(R.drawable.local_connection, R.string.connected_to_whose_computer_local));
        // The heartbeat goes to the relay even while the local socket is connected.
        AlarmManager alarms = (AlarmManager) mHost.getCoreService().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        mHost.idle();
        await(mHost, () -> mHost.relay().heartbeats() == 1);

        mComputer.setLocal(false);
        await(mHost, () -> shows(R.drawable.img_cloud, R.string.connected_to_whose_computer_remote));
        // The one-time guide to the status icon, shown once the row is laid out.
        mMain.findViewById(R.id.btnClose).performClick();
        assertNull(mMain.findViewById(R.id.btnClose));
        assertFalse(APShareApplication.getInstance().isShowNetworkStatusGuide());

        mComputer.stop();
        await(mHost, () -> shows(R.drawable.img_offline, R.string.disconnected_with_whose_computer));
        mComputer.start();
        await(mHost, () -> shows(R.drawable.local_connection, R.string.connected_to_whose_computer_local));
    }

    @Test
    public void aDroppedRelayShowsTheWarningWhoseRetryReconnectsAtOnce() throws Exception {
        TextView warning = mMain.findViewById(R.id.txtWarning);
        mHost.relay().close();
        await(mHost, () -> SocketManager.getInstance().getError(false) == SocketError.ServerNetworkDown);
        assertTrue(warning.isShown());
        assertEquals(mMain.getString(R.string.error_server_connection_unavailable), warning.getText().toString());

        // Retries come after 1, 2, 4 s: after 3.5 s the next one by itself is 3.5 s away.
        Thread.sleep(3500);
        mHost.relay().open(0);
        long tapped = System.currentTimeMillis();
        mMain.findViewById(R.id.layoutWarning).performClick();
        await(mHost, () -> SocketManager.getInstance().getStatus(false) == SocketStatus.Connected);
        assertTrue("retried at once, not at the next try by itself", System.currentTimeMillis() - tapped < 3000);
        mHost.idle();
        assertFalse(warning.isShown());
    }

    @Test
    public void aRefusedTokenStopsTheLinkAndShowsSignIn() throws Exception {
        // Signed out elsewhere: the relay refuses the token when the remote socket connects again.
        String token = AccountManager.getInstance().getAccessToken();
        APShareWebServer.logout("{}", null);
        await(mHost, () -> mHost.server().accountByToken(token) == null);
        mHost.relay().close();
        mHost.relay().open(0);

        await(mHost, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SocketError.InvalidToken, SocketManager.getInstance().getError(false));
        assertEquals(SocketStatus.Disconnected, SocketManager.getInstance().getStatus(true));
        assertEquals(mMain, mHost.launchNextActivity());
        assertEquals(SignInActivity.class, mHost.launchNextActivity().getClass());
    }
}
