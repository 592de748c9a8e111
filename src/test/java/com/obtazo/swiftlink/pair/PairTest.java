/*
 * Checks pairing by QR code. A signed-in main screen opens the scanner, the host shows it the
 * computer's code, and the scanner's result goes back to the main screen. An expired code must
 * leave the app unpaired with a toast. A valid one must pair with the computer's id, show the PC
 * screen and connect the socket.
 */
package com.obtazo.swiftlink.pair;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.server.Computer;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.fragment.PCFragment;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    private final Host mHost = new Host();

    private void scan(MainActivity main, String qrCode) throws Exception {
        main.findViewById(R.id.btnScan).performClick();
        Activity scanner = mHost.launchNextActivity();
        mHost.showToCamera(scanner, qrCode);
        // The scanner must close itself once it reads a code; its result is then handed back to
        // main.
        assertTrue(scanner.isFinishing());
        mHost.returnResult(main, scanner);
    }

    @Test
    public void scanningTheComputersQrCodePairsItUnlessTheCodeExpired() throws Exception {
        MainActivity main = AccountTest.signIn(mHost, null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Computer computer = mHost.computer();

        // A negative lifetime makes the code from qrCode() already expired; the 60000 ms lifetime
        // below keeps the second code valid.
        computer.qrLifetimeMs = -1;
        scan(main, computer.qrCode());
        await(mHost, () -> main.getString(R.string.qr_code_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PairManager.getInstance().isPaired());

        computer.qrLifetimeMs = 60000;
        scan(main, computer.qrCode());
        await(mHost, () -> main.getString(R.string.login_qr_code_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(computer.uniqueId, PairManager.getInstance().getClientId());
        assertTrue(main.getFragmentManager().findFragmentByTag(PCFragment.class.getName()).isVisible());
        // Pairing alone is not enough; the socket must also reach Connected.
        await(mHost, () -> SocketManager.getInstance().getStatus(true) == SocketStatus.Connected);
    }
}
