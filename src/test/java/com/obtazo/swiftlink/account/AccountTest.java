/*
 * Robolectric tests of signing in and out against the server that Host provides. start registers
 * the account through a direct web API post. signIn fills the sign-in screen and returns its
 * result to MainActivity. await polls a condition while Host runs pending work. The tests then
 * check what the app keeps (login state, account info, key, paired computer id) and what the
 * server holds for the token.
 */
package com.obtazo.swiftlink.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.obtazo.stubs.host.Host;
import com.obtazo.stubs.server.CloudServer;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.activity.SignInActivity;
import com.obtazo.swiftlink.httpclient.ContentType;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.httpclient.NetRequestUtil;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.settings.SettingManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "me@example.com";
    private final Host mHost = new Host();

    /**
     * Posts JSON straight to the web API, outside the app's own screens; the callers here ignore
     * the result.
     */
    public static NetRequestResult post(String path, String json) {
        return NetRequestUtil.executePostRequest("https://api.service.example" + path, null, json, ContentType.App_Json, 0, false, false);
    }

    public static void await(Host host, Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with a 10 ms sleep each time, about five seconds in all, and calls
        // host.idle between checks so queued work can run. The final assertTrue fails the test if
        // the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.call());
    }

    /** Starts the app signed out, with the account registered; the sign-in screen is next. */
    static MainActivity start(Host host) throws Exception {
        // With the tour turned off, the next activity after MainActivity is the sign-in screen
        // rather than the TourActivity that StartTest sees on a first run.
        APShareApplication.getInstance().setShowTour(false);
        MainActivity main = host.start(MainActivity.class).get();
        // Registering after start is enough, because sign-in only happens once a test launches and
        // fills the sign-in screen.
        post("/api/user/register/email", "{\"email\":\"" + EMAIL + "\",\"password\":\"secret\"}");
        return main;
    }

    static void signIn(Activity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.edtSignInPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
    }

    /** The request by which a computer with this id signs in to the account. */
    public static String computer(String id) {
        // unique_id is the computer's id; signIn tests compare it with PairManager.getClientId
        // after the phone signs in.
        return "{\"email\":\"" + EMAIL + "\",\"password\":\"secret\",\"unique_id\":\"" + id
                + "\",\"device_name\":\"PC\",\"client_ip\":\"localhost\",\"client_port\":9000}";
    }

    /** Starts the app and signs in on its sign-in screen, after a request to the web API if path is not null. */
    public static MainActivity signIn(Host host, String path, String json) throws Exception {
        MainActivity main = start(host);
        if (path != null) {
            // Posted before the sign-in screen is launched, so the computer login built by
            // computer(id) is on the server when the app signs in.
            post(path, json);
        }
        Activity signIn = host.launchNextActivity();
        signIn(signIn, EMAIL, "secret");
        // The screen finishes only after the server answers, so the test waits for that before
        // handing its result back.
        await(host, signIn::isFinishing);
        // Hands the sign-in screen's result to main so that MainActivity can act on the sign-in.
        host.returnResult(main, signIn);
        return main;
    }

    @Test
    public void signInKeepsTheAccountItsKeyAndThePairedComputer() throws Exception {
        String computer = "6f1c2a3e-0000-4000-8000-000000000001";
        signIn(mHost, "/api/devices/login", computer(computer));
        assertTrue(APShareApplication.getInstance().isLogin());
        // The stored remote authorization must be a token that the server maps to this account.
        CloudServer.Account account = mHost.server().accountByToken(AccountManager.getInstance().getRemoteAuthorization());
        assertEquals(EMAIL, account.email);
        // The account key the app stores must equal the key the server holds for the account.
        assertArrayEquals(account.key, SettingManager.getInstance().getAccountKey());
        // The computer that signed in before the phone becomes the paired client.
        assertEquals(computer, PairManager.getInstance().getClientId());
    }

    @Test
    public void anEmptyFieldOrARefusedPasswordIsShownAndNothingKept() throws Exception {
        start(mHost);
        SignInActivity signIn = (SignInActivity) mHost.launchNextActivity();
        // An empty password is refused without any request, so the toast is checked at once with
        // no await.
        signIn(signIn, EMAIL, "");
        assertEquals(signIn.getString(R.string.sign_in_empty), ShadowToast.getTextOfLatestToast());

        signIn(signIn, EMAIL, "wrong");
        // A wrong password needs the server's answer, so both the refusal toast and the re-enabled
        // button are awaited.
        await(mHost, () -> signIn.getString(R.string.sign_in_refused).equals(ShadowToast.getTextOfLatestToast()));
        await(mHost, () -> signIn.findViewById(R.id.btnSignIn).isEnabled());
        assertFalse(signIn.isFinishing());
        // A refused sign-in stores no account info and leaves the screen open.
        assertNull(AccountManager.getInstance().getAccountInfo());

        signIn.onBackPressed();
        // Back on the sign-in screen sets result code 2, which differs from RESULT_OK (-1) and
        // RESULT_CANCELED (0).
        assertEquals(2, shadowOf(signIn).getResultCode());
    }

    @Test
    public void signOutForgetsAccountAndComputerAndShowsSignIn() throws Exception {
        MainActivity main = signIn(mHost, "/api/devices/login", computer("6f1c2a3e-0000-4000-8000-000000000002"));
        // The access token is saved before signing out so the server can be checked for it
        // afterwards.
        String token = AccountManager.getInstance().getAccessToken();
        // Opens the Me tab; idle lets it build so that btnSignOut exists before the click.
        main.findViewById(R.id.navigation_me).performClick();
        mHost.idle();
        main.findViewById(R.id.btnSignOut).performClick();

        // Signing out brings MainActivity back first, and the sign-in screen follows it.
        assertEquals(main, mHost.launchNextActivity());
        assertEquals(SignInActivity.class, mHost.launchNextActivity().getClass());
        assertFalse(APShareApplication.getInstance().isLogin());
        assertNull(AccountManager.getInstance().getAccountInfo());
        assertFalse(PairManager.getInstance().isPaired());
        // The token is removed from the server after the click returns, so the check is awaited.
        await(mHost, () -> mHost.server().accountByToken(token) == null);
    }
}
