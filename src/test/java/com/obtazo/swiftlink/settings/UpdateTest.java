/*
 * Checks the update prompt. The server answers the client-version request with a release JSON, the
 * core starts the main screen with ACTION_NEW_VERSION, and the main screen shows a dialog. A
 * non-mandatory release is offered once, and its OK starts one download. A later mandatory release
 * must survive the screen being recreated and offer only quitting.
 */
package com.obtazo.swiftlink.settings;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static com.obtazo.swiftlink.account.AccountTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Host mHost = new Host();

    /**
     * Builds the server's answer for a release; the version string also forms the APK name in
     * download_url.
     */
    private static String release(String version, boolean mandatory) {
        return "{\"type\":4,\"version\":\"" + version + "\",\"size\":2048,\"release_notes\":\"Faster\",\"download_url\":\"http://localhost/swiftlink-"
                + version + ".apk\",\"mandatory\":" + mandatory + "}";
    }

    /** Waits for the core to tell the main screen of an update, and delivers it; returns the dialog shown. */
    private Dialog newVersionDialog() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The core reports an update by starting an activity whose intent must carry
        // ACTION_NEW_VERSION set to true.
        await(mHost, () -> app.peekNextStartedActivity() != null);
        assertTrue(app.peekNextStartedActivity().getBooleanExtra(MainActivity.ACTION_NEW_VERSION, false));
        mHost.launchNextActivity();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFoundUpdateIsOfferedOnceAndInstalledThenAMandatoryOneOnlyLetsTheUserQuit() throws Exception {
        MainActivity main = AccountTest.signIn(mHost, "/api/files/client", release("9.0", false));
        Dialog remind = newVersionDialog();
        assertEquals("9.0", ((TextView) remind.findViewById(R.id.tv_version_number)).getText().toString());
        // Showing the prompt once clears the remind flag, so the same version is not offered
        // again.
        assertFalse(SettingManager.getInstance().getNewVersionInfo().isRemind());

        // Granted before OK; the tap must enqueue exactly one DownloadManager request and close
        // the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        remind.findViewById(R.id.btn_ok).performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        await(mHost, () -> shadowOf(downloads).getRequestCount() == 1);
        assertFalse(remind.isShowing());

        post("/api/files/client", release("10.0", true));
        // startBusiness is called again so the core asks the server anew and sees 10.0.
        RemoteCoreManager.getInstance().startBusiness();
        newVersionDialog();
        // The system recreates the screen while the prompt shows.
        main.recreate();
        mHost.idle();
        // After recreation the latest dialog is the re-shown mandatory prompt, whose cancel button
        // reads as exit and finishes its activity.
        Dialog mandatory = ShadowDialog.getLatestDialog();
        Button exit = mandatory.findViewById(R.id.btn_cancel);
        assertEquals(main.getString(R.string.btn_exit_app), exit.getText().toString());
        exit.performClick();
        assertTrue(mandatory.getOwnerActivity().isFinishing());
    }
}
