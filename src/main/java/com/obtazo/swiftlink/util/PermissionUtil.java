package com.obtazo.swiftlink.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.ui.PermissionPromotDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks (API 23+; always granted before). The check* methods ask for what is
 * missing and return false; the answer reaches the caller's onRequestPermissionsResult.
 */
public class PermissionUtil {
    public static final int REQUEST_CODE = 99;
    /** The permissions that MainActivity.onRequestPermissionsResult handles. */
    private static final String[] MAIN_PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};

    private static boolean isGranted(Context context, String permission) {
        return Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(String permission) {
        return isGranted(APShareApplication.getInstance(), permission);
    }

    /**
     * Asks for the permissions MainActivity handles that are missing, through the explaining
     * PermissionPromotDialog (once at a time); true when none is missing.
     */
    public static boolean checkPermissionAndRequest(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : MAIN_PERMISSIONS) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        String tag = PermissionPromotDialog.class.getName();
        if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
            PermissionPromotDialog dialog = new PermissionPromotDialog();
            dialog.setPermissionArray(missing.toArray(new String[missing.size()]));
            dialog.show(activity.getFragmentManager(), tag);
        }
        return false;
    }

    private static boolean checkAndRequest(Activity activity, String permission) {
        if (isGranted(activity, permission)) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        return false;
    }

    public static boolean checkCameraPermission(Activity activity) {
        return checkAndRequest(activity, Manifest.permission.CAMERA);
    }

    /** Asks through the fragment, so that the answer reaches its onRequestPermissionsResult. */
    private static boolean checkAndRequest(Fragment fragment, String permission) {
        if (isGranted(fragment.getActivity(), permission)) {
            return true;
        }
        fragment.requestPermissions(new String[]{permission}, REQUEST_CODE);
        return false;
    }

    public static boolean checkCameraPermission(Fragment fragment) {
        return checkAndRequest(fragment, Manifest.permission.CAMERA);
    }

    public static boolean checkStoragePermission(Fragment fragment) {
        return checkAndRequest(fragment, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Like the checks above; when the user has already refused once, also shows the toast text.
     */
    public static boolean checkAndRequestOrToast(Activity activity, String permission, int toastResId) {
        if (isGranted(activity, permission)) {
            return true;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(activity, toastResId, Toast.LENGTH_SHORT).show();
        }
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        return false;
    }
}
