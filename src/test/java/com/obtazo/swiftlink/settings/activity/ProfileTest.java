/*
 * Covers the profile and feedback screens of a signed-in user: the nickname editor, avatar changes
 * from the album or the camera through a crop step, and feedback with an image and zipped logs.
 * The @Before method signs in and writes a 300x200 PNG to external storage, which pickPhoto
 * selects in the app's file picker. Results pass between screens by the host launching the next
 * started activity and returning its result to the caller. Each outcome is checked on screen, in
 * AccountManager and on the server.
 */
package com.obtazo.swiftlink.settings.activity;

import static com.obtazo.swiftlink.account.AccountTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.AccountTest;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.ui.CustomToolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Host mHost = new Host();
    private File mPhoto;

    @Before
    public void signedInWithAPhoto() throws Exception {
        AccountTest.signIn(mHost, null, null);
        mPhoto = new File(Environment.getExternalStorageDirectory(), "photo.png");
        // mkdirs makes sure the external storage folder exists before the PNG is written.
        mPhoto.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mPhoto)) {
            // The quality of 100 does not matter for PNG, which is lossless.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks the photo in the picker the caller opened and returns the picker's result to it. */
    private void pickPhoto(Activity caller) throws Exception {
        Activity picker = mHost.launchNextActivity();
        ListView list = picker.findViewById(R.id.lstFiles);
        // List items are compared to the File itself; if none matches, nothing is clicked before
        // the toolbar button is pressed.
        for (int i = 0; i < list.getCount(); i++) {
            if (mPhoto.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        ((CustomToolbar) picker.findViewById(R.id.tool_bar)).getRightButton().performClick();
        mHost.returnResult(caller, picker);
    }

    /**
     * Downloads from the given byte offset and fails the test unless the transfer reports Ok.
     */
    private static byte[] download(String url, long offset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(FileTransferUtil.FileTransferError.Ok, FileTransferUtil.downloadFile(url, offset, out, null, null).mErrorCode);
        return out.toByteArray();
    }

    @Test
    public void nicknameIsSavedAndShown() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.toggleNickname).performClick();
        Activity nickname = mHost.launchNextActivity();
        ((EditText) nickname.findViewById(R.id.edtNickname)).setText(" Neo ");
        ((CustomToolbar) nickname.findViewById(R.id.tool_bar)).getRightButton().performClick();
        // Waits until the nickname screen finishes before its result is delivered to the profile.
        await(mHost, nickname::isFinishing);
        mHost.returnResult(profile, nickname);

        // The padded " Neo " must come back trimmed in the toggle hint, the account and the server
        // record.
        assertEquals("Neo", ((TextView) profile.findViewById(R.id.toggleNickname).findViewById(R.id.toggle_hint)).getText().toString());
        assertEquals("Neo", AccountManager.getInstance().getNickname());
        assertEquals("Neo", mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()).nickname);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheAlbumIsCroppedUploadedAndShownFullSize() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.toggleAvatar).performClick();
        // Idling lets the choice dialog appear before it is taken as the latest one.
        mHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAlbum).performClick();
        pickPhoto(profile);
        assertTrue(mHost.playCropApp(profile));
        await(mHost, () -> AccountManager.getInstance().getAvatar() != null);

        String avatar = mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()).avatar;
        assertEquals(avatar, AccountManager.getInstance().getAvatar());
        profile.findViewById(R.id.toggle_image).performClick();
        Activity full = mHost.launchNextActivity();
        assertEquals(AvatarActivity.class, full.getClass());
        // A drawable in imgFullImage shows that the full-size screen loaded an image.
        assertNotNull(((ImageView) full.findViewById(R.id.imgFullImage)).getDrawable());

        // A crop app that returns OK with an empty picture fails the update.
        profile.findViewById(R.id.toggleAvatar).performClick();
        mHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAlbum).performClick();
        pickPhoto(profile);
        // Plays the crop step by hand: the crop intent's EXTRA_OUTPUT file is left empty and
        // RESULT_OK is returned, so the update must fail with update_failed and keep the earlier
        // avatar.
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).close();
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        await(mHost, () -> profile.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(avatar, AccountManager.getInstance().getAvatar());
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndUploadedAsTheAvatar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Keeping the controller lets each step hand the recreated ProfileActivity to the camera
        // and crop apps, so their results land on the new instance.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        controller.get().findViewById(R.id.toggleAvatar).performClick();
        mHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        // The system recreates the screen while the camera and then the crop app are open.
        assertTrue(mHost.playCameraApp(controller.recreate().get()));
        assertTrue(mHost.playCropApp(controller.recreate().get()));
        await(mHost, () -> AccountManager.getInstance().getAvatar() != null);
        // The local avatar must equal the one the server stored for this account's token.
        assertEquals(mHost.server().accountByToken(AccountManager.getInstance().getAccessToken()).avatar, AccountManager.getInstance().getAvatar());
    }

    @Test
    public void feedbackIsSentWithItsImageAndTheZippedLogs() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("It works");
        feedback.findViewById(R.id.iv_add).performClick();
        pickPhoto(feedback);
        ((CheckBox) feedback.findViewById(R.id.cb_upload)).setChecked(true);
        ((CustomToolbar) feedback.findViewById(R.id.tool_bar)).getRightButton().performClick();
        await(mHost, () -> feedback.getString(R.string.send_feedback_successfully).equals(ShadowToast.getTextOfLatestToast()));

        // The server's first recorded feedback holds the text, the image URLs and the log URLs.
        JsonObject sent = mHost.server().feedback.get(0);
        assertEquals("It works", sent.get("content").getAsString());
        byte[] photo = Files.readAllBytes(mPhoto.toPath());
        // Downloading from offset 2 must return the photo without its first two bytes, which
        // checks a ranged download of the uploaded image.
        assertArrayEquals(Arrays.copyOfRange(photo, 2, photo.length), download(sent.getAsJsonArray("images").get(0).getAsString(), 2));
        byte[] logs = download(sent.getAsJsonArray("log_file").get(0).getAsString(), 0);
        // Zip archives start with the "PK" signature, so this shows the logs went up zipped.
        assertEquals("PK", new String(logs, 0, 2, "US-ASCII"));
    }
}
