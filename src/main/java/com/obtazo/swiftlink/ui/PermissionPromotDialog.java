/*
 * Explains why the app needs permissions. When the user taps OK, it closes and asks the system for
 * the permission list given through setPermissionArray. The list survives recreation through the
 * saved state. The dialog cannot be cancelled by back or outside taps, and show and onDismiss keep
 * the isShowing flag in step and notify an optional dismiss listener.
 */
package com.obtazo.swiftlink.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.util.PermissionUtil;

public class PermissionPromotDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Looked up in onViewCreated, but nothing in this class changes their text.
     */
    private TextView mTxtPermissionTransfer, mTxtPermissionCall, mTxtPermissionNotification;
    private Button mBtnOK;

    private DialogInterface.OnDismissListener mOnDismissListener;
    private boolean mIsShowing = false;
    private static final String KEY_PERMISSION_ARRAY = "key_permission_array";
    /**
     * Set by setPermissionArray before the dialog is shown, and passed unchanged to
     * requestPermissions.
     */
    private String[] mArray = null;
    private boolean mIsJumpToSetting = false;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        View contentView =
                inflater.inflate(R.layout.dialog_permission_promot, (ViewGroup) window.findViewById(android.R.id.content), false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnOK = (Button) view.findViewById(R.id.btnOK);
        mBtnOK.setOnClickListener(this);
        mTxtPermissionTransfer = (TextView) view.findViewById(R.id.txtPermissionTransfer);
        mTxtPermissionCall = (TextView) view.findViewById(R.id.txtPermissionCall);
        mTxtPermissionNotification = (TextView) view.findViewById(R.id.txtPermissionNotification);
        // A dialog that the system recreates gets its permissions back from the saved state.
        if (savedInstanceState != null) {
            mArray = savedInstanceState.getStringArray(KEY_PERMISSION_ARRAY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated instance starts with empty fields, so the array survives only through this
        // bundle.
        outState.putStringArray(KEY_PERMISSION_ARRAY, mArray);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back and outside taps do not close the dialog, so the permission request is reached
        // through OK.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        mIsShowing = false;
        if (mOnDismissListener != null) {
            // The listener receives null instead of the dialog interface.
            mOnDismissListener.onDismiss(null);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // Turns true when show is called and false in onDismiss. A recreated instance starts at
        // false.
        mIsShowing = true;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK: {
                // Dismissing first closes this prompt before the system permission dialog appears.
                this.dismiss();
                // Activity.requestPermissions exists only from API 23, so nothing is asked on
                // older devices. The answer reaches the activity's onRequestPermissionsResult with
                // PermissionUtil.REQUEST_CODE.
                if (Build.VERSION.SDK_INT >= 23)
                    getActivity().requestPermissions(mArray, PermissionUtil.REQUEST_CODE);
            }
            break;
            default:
                break;
        }
    }

    public void setPermissionArray(String[] arrays) {
        mArray = arrays;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
