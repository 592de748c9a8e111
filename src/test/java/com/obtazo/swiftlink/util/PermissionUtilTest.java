package com.obtazo.swiftlink.util;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ui.PermissionPromotDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final Host mHost = new Host();

    private ActivityController<MainActivity> start(String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        APShareApplication.getInstance().setShowTour(false);
        APShareApplication.getInstance().setIsLogin(true);
        return mHost.start(MainActivity.class);
    }

    @Test
    public void missingPermissionsAreExplainedThenAskedThenNotificationAccess() throws Exception {
        // The system recreates the screen while the prompt shows.
        MainActivity main = start(READ_CALL_LOG).recreate().get();
        mHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        PermissionPromotDialog prompt = (PermissionPromotDialog) main.getFragmentManager().findFragmentByTag(PermissionPromotDialog.class.getName());
        prompt.getDialog().findViewById(R.id.btnOK).performClick();
        mHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS, READ_SMS}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        assertEquals(MainActivity.REQUEST_ENABLE_NOTIFICATION, settings.requestCode);

        // With none missing nothing more is asked.
        assertTrue(PermissionUtil.checkPermissionAndRequest(main));
        assertNull(main.getFragmentManager().findFragmentByTag(PermissionPromotDialog.class.getName()));
    }
}
