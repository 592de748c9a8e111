/*
 * Checks that a refresh adopts a computer that logged in to the account through the web API after
 * sign-in: the test posts a device login, clicks refresh, waits until a PC fragment is found by
 * its class-name tag, then checks that the paired client id equals the posted id and the client
 * port is 9000.
 */
package com.obtazo.swiftlink.fragment;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertEquals;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.pair.PairManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairFragmentTest {
    @Test
    public void refreshAdoptsTheComputerSignedInSinceAndShowsItsPage() throws Exception {
        Host host = new Host();
        MainActivity main = AccountTest.signIn(host, null, null);
        String computer = "6f1c2a3e-0000-4000-8000-000000000003";
        AccountTest.post("/api/devices/login", AccountTest.computer(computer));

        main.findViewById(R.id.btnRefresh).performClick();
        await(host, () -> main.getFragmentManager().findFragmentByTag(PCFragment.class.getName()) != null);
        assertEquals(computer, PairManager.getInstance().getClientId());
        assertEquals(9000, PairManager.getInstance().getClientPort());
    }
}
