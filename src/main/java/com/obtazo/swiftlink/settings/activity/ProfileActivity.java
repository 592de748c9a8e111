/*
 * Shows the signed-in account's nickname and avatar and lets the user change either one. A
 * nickname edit goes to NicknameActivity and comes back under REQUEST_NICKNAME, which only
 * refreshes the hint. An avatar change is a chain of results that share mPhotoPath and mAvatar. A
 * source photo arrives from a file pick (request 1) or a camera capture (request 2, started by
 * openCamera), and a square 120x120 system crop writes it to a fixed avatar.png on external
 * storage. A background thread then decodes that file, uploads it as PNG, and stores the returned
 * avatar in the cached account info. Both fields are saved across recreation because these results
 * can reach a new instance.
 */
package com.obtazo.swiftlink.settings.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.account.entity.ProfileInfo;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.ui.ToggleItem;
import com.obtazo.swiftlink.ui.UpdateAvatarDialog;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.JsonConvert;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProfileActivity extends ActivityBase implements View.OnClickListener {

    /**
     * The crop's request code. Request codes 1 (file pick) and 2 (camera) are written as literals
     * in onActivityResult.
     */
    public static final int REQUEST_PHOTO_CROP = 3;

    /**
     * Extra key for AvatarActivity; its value is the external-storage avatar.png path, the same
     * file cropRawPhoto sets as the crop output.
     */
    public static final String CAMERA_PHOTO = "CAMERA_PHOTO";
    /**
     * Request code for NicknameActivity; its result is read under the NICKNAME extra key.
     */
    public static final int REQUEST_NICKNAME = 4;
    public static final String NICKNAME = "NICKNAME";
    /**
     * Bundle keys used to save and restore mPhotoPath and mAvatar across recreation.
     */
    private static final String KEY_PHOTO_PATH = "key_photo_path";
    private static final String KEY_AVATAR = "key_avatar";

    private CustomToolbar mToolbar;
    private ToggleItem mToggleAvatar;
    private ToggleItem mToggleNickname;

    /**
     * File Uri the crop writes its output to. It is set in cropRawPhoto and read when the
     * REQUEST_PHOTO_CROP result arrives, and it stays null until a crop has been started.
     */
    private Uri mAvatar;
    /**
     * Path of the source photo to crop. It is set on an avatar click, by openCamera or by a file
     * pick, and toAvatarActivity reads it.
     */
    private String mPhotoPath;

    @Override
    protected int getContentView() {
        return R.layout.activity_profile;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);
        mToolbar = (CustomToolbar) findViewById(R.id.tool_bar);
        mToggleAvatar = (ToggleItem) findViewById(R.id.toggleAvatar);
        mToggleNickname= (ToggleItem) findViewById(R.id.toggleNickname);
        // A recreated screen gets back the photo and crop files that a camera or crop result reads.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            mAvatar = savedInstanceState.getParcelable(KEY_AVATAR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHOTO_PATH, mPhotoPath);
        outState.putParcelable(KEY_AVATAR, mAvatar);
    }

    @Override
    protected void initViewListener()
    {
        super.initViewListener();
        mToggleNickname.setOnClickListener(this);
        mToggleAvatar.setOnClickListener(this);
        // The image inside the avatar item has its own listener, so a tap on it reaches the
        // toggle_image case and opens AvatarActivity rather than the update dialog.
        mToggleAvatar.findViewById(R.id.toggle_image).setOnClickListener(this);

        mToolbar.setOnBackClickListener(new CustomToolbar.OnBackClickListener()
        {
            @Override
            public void onBackClick()
            {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initData()
    {
        super.initData();
        // Both hints are filled from the account values cached by AccountManager; nothing is
        // fetched here.
        mToggleNickname.setHint(AccountManager.getInstance().getNickname());

        String avatar = AccountManager.getInstance().getAvatar();
        mToggleAvatar.setImageHint(avatar);
    }

    @Override
    protected void process()
    {
        super.process();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.toggleNickname:
                toNicknameActivity();
                break;
            case R.id.toggle_image:
                // Hands AvatarActivity the path of the last cropped avatar file, the same
                // avatar.png that cropRawPhoto writes.
                startActivity(new Intent(this, AvatarActivity.class).putExtra(CAMERA_PHOTO, Environment.getExternalStorageDirectory().getPath() + "/avatar.png"));
                break;
            case R.id.toggleAvatar:
                // Names the photo after the click time as year_month_day_hour_minute_second.jpg in
                // the public DCIM folder, so two clicks within the same second get the same name.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        formatter.format(new Date()) + ".jpg");
                // The path is stored before the dialog opens, so a later camera result (request 2)
                // can crop the file written there. The dialog gets the same path.
                mPhotoPath =  photo.getAbsolutePath();
                UpdateAvatarDialog dialog = new UpdateAvatarDialog();
                dialog.setCameraPhoto(mPhotoPath);
                dialog.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Flow: 1 or 2 sets the source photo, crop writes mAvatar, and REQUEST_PHOTO_CROP uploads it.
        // REQUEST_NICKNAME only refreshes the hint.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The extra is cast to a list of File without a check, and only the first
                    // selected file is used as the source photo.
                    ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("selected_files");
                    if(files != null && files.size() > 0) {
                        mPhotoPath = files.get(0).getAbsolutePath();
                        toAvatarActivity();
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to the mPhotoPath chosen before capture, so the result
                    // intent's data is not read.
                    toAvatarActivity();
                }
                break;
            case REQUEST_PHOTO_CROP:
                // Decoding, compressing and uploading run off the main thread because the upload
                // is network I/O; only the hint update is posted back with runOnUiThread.
                new Thread(new Runnable()
                {

                    @Override
                    public void run() {
                        // The result code is checked inside the thread, so a cancelled crop starts
                        // a thread that does nothing.
                        if (resultCode == Activity.RESULT_OK) {
                            Bitmap photo;
                            try {
                                // Reads the file the crop intent wrote to mAvatar, not the result
                                // intent's data. An empty or undecodable file fails the update.
                                InputStream in = getContentResolver().openInputStream(mAvatar);
                                photo = BitmapFactory.decodeStream(in);
                                in.close();
                                if (photo == null) {
                                    ToastUtil.getInstance().showShortToast(R.string.update_failed);
                                    return;
                                }

                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value of 100 has no effect on
                                // the output.
                                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                                final byte[] datas = out.toByteArray();
                                // The upload's mResult is used as the new avatar value and passed
                                // as the second argument of changeProfile, with null as the first.
                                FileTransferUtil.FileTransferResult result = FileTransferUtil.uploadAvatar(datas);
                                // The update needs both an Ok code and a non-empty result;
                                // anything else shows the update_failed toast.
                                if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok && !TextUtils.isEmpty(result.mResult)) {
                                    NetRequestResult requestResult = AccountManager.changeProfile(null, result.mResult);
                                    if (requestResult != null && requestResult.mNetErrorCode == NetRequestError.Ok) {
                                        String strJson = requestResult.mServerResponse.mJsonResult;
                                        // If the response JSON is empty, fails to parse, or no
                                        // account is cached, no toast is shown and the hint stays
                                        // unchanged.
                                        if (!TextUtils.isEmpty(strJson)) {
                                            ProfileInfo info = JsonConvert.fromJson(strJson, ProfileInfo.class);
                                            AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                                            if (info != null && accountInfo != null) {
                                                // Only the avatar field from the server's
                                                // ProfileInfo is copied into the cached account,
                                                // which is then written back.
                                                accountInfo.setAvatar(info.getAvatar());
                                                AccountManager.getInstance().setAccountInfo(accountInfo);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // The hint is drawn from the bytes just uploaded,
                                                        // not from the avatar value the server returned.
                                                        mToggleAvatar.setImageHint(datas);
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        ToastUtil.getInstance().showShortToast(R.string.update_failed);
                                    }
                                } else
                                {
                                    ToastUtil.getInstance().showShortToast(R.string.update_failed);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToastUtil.getInstance().showShortToast(R.string.update_failed);
                            }
                        }
                    }
                }).start();
                break;
            case REQUEST_NICKNAME:
                // The result code is not checked, so any return that carries a non-empty NICKNAME
                // extra updates the hint.
                if (data != null)
                {
                    String nickname = data.getStringExtra(NICKNAME);
                    if (!TextUtils.isEmpty(nickname))
                    {
                        mToggleNickname.setHint(nickname);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every entry is checked, but only CAMERA is acted on. A denial shows an explanatory
        // dialog, and a grant opens the camera.
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                if (permissions[i].equals(Manifest.permission.CAMERA))
                {
                    DialogUtil.showDialogWithOK(this, R.string.error_no_camera_permission, R.string.btn_confirm, null);
                }
            }
            else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                if (permissions[i].equals(Manifest.permission.CAMERA))
                {
                    openCamera();
                }
            }
        }
    }

    private void openCamera()
    {
        // When the check fails nothing is started here; once CAMERA is granted,
        // onRequestPermissionsResult calls openCamera again.
        if (!PermissionUtil.checkCameraPermission(this))
        {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                formatter.format(new Date()) + ".jpg");

        // The camera writes the full-size image to this file, and mPhotoPath records it so the
        // request 2 result can crop it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(photo));
        mPhotoPath = photo.getAbsolutePath();
        // Capture starts only when external storage is mounted. Otherwise a toast is shown, but
        // mPhotoPath has already been replaced.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            startActivityForResult(intent, 2);
        } else {
            ToastUtil.getInstance().showShortToast(R.string.no_storage_card);
        }
    }

    private void toNicknameActivity(){
        // Two analytics events are sent each time the nickname screen is opened.
        UMengManager.sendEvent("Account_Info");
        GAManager.getInstance().sendHitEvent("Device","Account Info",null);
        Intent intent = new Intent(this, NicknameActivity.class);
        startActivityForResult(intent, REQUEST_NICKNAME);
    }

    private void toAvatarActivity(){
        // mPhotoPath must already be set; a null path would fail in the File constructor.
        File temp = new File(mPhotoPath);
        Uri uri = Uri.fromFile(temp);
        cropRawPhoto(uri);
    }

    /**
     * Starts the system crop action on the given image, asking for a 1:1 crop scaled to 120x120
     * PNG and written to mAvatar.
     */
    public void cropRawPhoto(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);

        // With return-data false the cropper returns no bitmap in the result intent; the image is
        // read back from EXTRA_OUTPUT instead.
        intent.putExtra("return-data", false);

        // The cropped image is written here and read back after REQUEST_PHOTO_CROP
        mAvatar = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/avatar.png");

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mAvatar);

        // The format is passed by its enum name, "PNG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        startActivityForResult(intent, REQUEST_PHOTO_CROP);
    }
}
