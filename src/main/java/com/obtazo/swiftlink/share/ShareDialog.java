/*
 * Confirmation dialog that sends shared content to the paired client. setShareIntent must be
 * called before the view is created, because onViewCreated reads the intent's type: text/plain is
 * prepared by dealShareText, and everything else goes to dealShareFile. The share button sends
 * text when no stream is attached. Otherwise it disables both buttons, checks storage permission,
 * and sends each path from SHARE_CONTENT_FILES as a picture or file message. openMessageActivity
 * then broadcasts SHOW_CHAT with the client id and dismisses the dialog.
 */
package com.obtazo.swiftlink.share;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.MessageUIWrapper;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class ShareDialog  extends DialogFragment
        implements View.OnClickListener {
    private TextView mBtnCancel;
    private TextView mBtnShare;
    private TextView mTxtWhoDevice;

    private ProgressBar mProgressBar;

    /**
     * Reassigned for each listed path, so after the loop it holds the last one.
     */
    private File mShareFile = null;
    /**
     * Paths read from the SHARE_CONTENT_FILES extra that ShareActivity wrote.
     */
    private ArrayList<String> mShareStreamUri;
    /**
     * Stays null unless dealShareText ran for an ACTION_SEND text share; shareText does nothing
     * while it is null or empty.
     */
    private StringBuilder mTextContent = null;
    private MessageUIWrapper mMessageUIWrapper = null;

    /**
     * Set in show and cleared in onDismiss, and read through isShowing.
     */
    private boolean mIsShowing = false;

    private Intent mShareContentIntent = null;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        // Inflated against the window's content view for layout parameters but not attached to it.
        View root = inflater.inflate(R.layout.activity_share,
                (ViewGroup) window.findViewById(android.R.id.content),
                false);

        // A transparent, wrap-content window dimmed to 0.35 behind the dialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mBtnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        mBtnShare = (TextView) view.findViewById(R.id.btn_share);
        mTxtWhoDevice = (TextView) view.findViewById(R.id.txtWhoDevice);

        mBtnCancel.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);

        // The device line is only filled in when the paired client has a non-empty name.
        if (!TextUtils.isEmpty(PairManager.getInstance().getClientName()))
        {
            mTxtWhoDevice.setText(String.format(getResources().getString(R.string.who_device), PairManager.getInstance().getClientName()));
        }

        mMessageUIWrapper = new MessageUIWrapper();

        String mimeType = mShareContentIntent.getType();
        if (mimeType != null && mimeType.equals("text/plain")) {
            dealShareText();
        } else {
            dealShareFile();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Back presses and outside touches are ignored, so only the two buttons end the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void setShareIntent(Intent intent) {
        mShareContentIntent = intent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        mIsShowing = false;
        if (null != mOnDismissListener) {
            // The listener is called with null rather than with the dialog.
            mOnDismissListener.onDismiss(null);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        mIsShowing = true;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    private void dealShareText() {
        Intent intent = mShareContentIntent;
        String action = intent.getAction();

        // Only ACTION_SEND is handled, so a multi-item text share leaves mTextContent null and the
        // share button does nothing.
        if (!Intent.ACTION_SEND.equals(action)) {
            return;
        }

        mTextContent = new StringBuilder();

        String mimeType = intent.getType();
        if (mimeType != null && mimeType.equals("text/plain")) {

            String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);

            if (title != null) {
                mTextContent.append(title);
            }

            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && text.length() > 0) {
                // Keep only the part starting at the first link
                int index = text.indexOf("http");
                if (index > 0) {
                    text = text.substring(index);
                }
                // The newline goes in only when a non-empty title precedes the text.
                if (!TextUtils.isEmpty(title)) {
                    mTextContent.append("\n");
                }
                mTextContent.append(text);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                // Cancelling finishes the host activity, not just the dialog.
                getActivity().finish();
                break;
            case R.id.btn_share:
                Intent intent;
                intent = mShareContentIntent;
                String mimeType = intent.getType();
                // The text path is taken only when no stream is attached, the same rule
                // ShareActivity uses.
                if (mimeType != null && mimeType.equals("text/plain")
                        && intent.getExtras().get(Intent.EXTRA_STREAM) == null) {
                    shareText();
                } else {
                    // Both buttons are disabled before sending, so a second tap cannot start
                    // another send.
                    mBtnShare.setEnabled(false);
                    mBtnCancel.setEnabled(false);
                    // When the check fails, sending waits for onRequestPermissionsResult: a grant
                    // of READ_EXTERNAL_STORAGE calls shareFile, and a denial finishes the host.
                    if (PermissionUtil.checkStoragePermission(this))
                    {
                        shareFile();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    ToastUtil.getInstance().showShortToast(R.string.error_no_storage_permission);
                    getActivity().finish();
                }
            }
            else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    shareFile();
                }
            }
        }
    }

    private void dealShareFile() {
    }

    private void shareFile() {
        Intent intent = mShareContentIntent;
        mShareStreamUri = intent.getStringArrayListExtra(ShareActivity.SHARE_CONTENT_FILES);

        if (mShareStreamUri != null && mShareStreamUri.size() > 0) {
            String mimeType = intent.getType();

            String path;
            for (String file : mShareStreamUri) {
                if (TextUtils.isEmpty(file)) {
                    continue;
                }
                mShareFile = new File(file);
                // File.length returns 0 for a missing file, so missing files are skipped with the
                // zero-size toast as well.
                long size = mShareFile.length();
                if (size <= 0) {
                    ToastUtil.getInstance().showShortToast(R.string.toast_zero_size_file);
                    continue;
                }

                int i = file.lastIndexOf("/");
                if (i != -1) {
                    path = file.substring(i + 1);
                }

                if (FileUtil.getMimeType(file).contains("image") || (!TextUtils.isEmpty(mimeType) && mimeType.contains("image"))) {
                    mMessageUIWrapper.sendPictureMessage(mShareFile);
                } else {
                    mMessageUIWrapper.sendFileMessage(mShareFile);
                }
            }
        }
        // Runs once after the loop, even when every entry was skipped or there were none, so
        // the disabled dialog always closes.
        openMessageActivity();
    }

    private void shareText()
    {
        if (mTextContent == null || mTextContent.length() <= 0)
        {
            return;
        }

        // The chat opens only when sending succeeds; on any other error the dialog stays open.
        MessageError error = mMessageUIWrapper.sendTextMessage(mTextContent.toString());

        if(MessageError.Ok == error) {
            openMessageActivity();
        }
    }

    private void openMessageActivity() {
        // The chat is opened through a broadcast carrying the paired client id under Key_Chat_Id,
        // and the dialog is dismissed right after.
        Intent intent = new Intent("com.obtazo.a2pshare.action.SHOW_CHAT");
        intent.putExtra("Key_Chat_Id",PairManager.getInstance().getClientId());

        getActivity().sendBroadcast(intent);
        dismiss();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
