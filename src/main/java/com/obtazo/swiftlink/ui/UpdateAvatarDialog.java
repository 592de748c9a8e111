/*
 * Offers two ways to pick an avatar: take a photo, or choose one image from the picker. The camera
 * path needs the file path from setCameraPhoto, checks the camera permission and external storage,
 * and starts the capture from the activity. The album path opens FilePickerActivity for a single
 * image. Results go to the activity rather than to this fragment, and each button dismisses the
 * dialog after launching.
 */
package com.obtazo.swiftlink.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.io.File;

public class UpdateAvatarDialog extends DialogFragment implements View.OnClickListener {
    private Button mBtnCamera, mBtnAlbum;

    /**
     * Target file for the camera photo. It must be set before the camera button is tapped, since
     * new File(null) throws.
     */
    private String mPhotoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        View contentView =
                inflater.inflate(R.layout.layout_update_avatar_dialog, (ViewGroup) window.findViewById(android.R.id.content), false);

        mBtnCamera = (Button) contentView.findViewById(R.id.btnCamera);
        mBtnAlbum = (Button) contentView.findViewById(R.id.btnAlbum);
        mBtnCamera.setOnClickListener(this);
        mBtnAlbum.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike the other dialogs here, this one closes on back or outside taps.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCamera:
                openCamera();
                // The dialog is dismissed even when openCamera returned early because of a missing
                // permission or storage.
                dismiss();
                break;
            case R.id.btnAlbum:
                openAlbum();
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setCameraPhoto(String path) {
        mPhotoPath = path;
    }

    private void openCamera() {
        if (!PermissionUtil.checkCameraPermission(getActivity())) {
            return;
        }

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file URI instead of returning a thumbnail.
        Uri uri = Uri.fromFile(new File(mPhotoPath));
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Started from the activity, so the result with request code 2 arrives in the
            // activity's onActivityResult.
            getActivity().startActivityForResult(intentCamera, 2);
        } else {
            ToastUtil.getInstance().showShortToast(R.string.no_storage_card);
        }
    }

    private void openAlbum() {
        // The picker is limited to a single image.
        int getImageCount = 1;
        FilePickerActivity.openImagePickerActivity(getActivity(), getImageCount, getString(R.string.done),
                1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
