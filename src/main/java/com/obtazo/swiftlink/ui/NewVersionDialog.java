/*
 * Shows an available update's version, size and release notes, and lets the user install it or
 * skip it. The caller passes the info through setNewVersionInfo before show, and the info survives
 * recreation through the saved state. Tapping install first checks the storage permission. It then
 * asks the server again for the version info, hands the download to FileUtil, and closes either
 * the dialog or, for a mandatory update, the whole activity.
 */
package com.obtazo.swiftlink.ui;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestListener;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.settings.entity.NewVersionInfo;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.JsonConvert;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.SpaceFormatUtil;

public class NewVersionDialog extends DialogFragment {

  private static final String KEY_NEW_VERSION_INFO = "key_new_version_info";
  /**
   * Must be set before the view is created, because onViewCreated, both click paths and
   * downloadApk use it without a null check.
   */
  private NewVersionInfo mNewVersionInfo;
  private ProgressBar mProgressBar;
  private Button mCancel;
  private Button mOk;
  /**
   * Set as soon as show is called and cleared in onDismiss. It is not saved, so an instance the
   * system recreates reports false.
   */
  private boolean mIsShowing = false;
  private DialogInterface.OnDismissListener mOnDismissListener;

  public void setNewVersionInfo(NewVersionInfo info) {
    mNewVersionInfo = info;
  }

  public NewVersionInfo getNewVersionInfo() {
    return mNewVersionInfo;
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    mOnDismissListener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Window window = getDialog().getWindow();
    // Inflated against the window's content view but not attached, so the layout's root parameters
    // are resolved while the dialog attaches the returned view itself.
    View contentView =
        inflater.inflate(R.layout.dialog_new_version, (ViewGroup) window.findViewById(android.R.id.content), false);
    // The transparent window background leaves only the layout's own drawing visible. The window
    // spans its full width, and the area behind it is dimmed to 35%.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setDimAmount(0.35f);

    return contentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A dialog that the system recreates gets its info back from the saved state.
    if (savedInstanceState != null) {
      mNewVersionInfo = savedInstanceState.getParcelable(KEY_NEW_VERSION_INFO);
    }

    TextView textView = (TextView) view.findViewById(R.id.tv_version_number);
    textView.setText(mNewVersionInfo.getVersion());
    textView = (TextView) view.findViewById(R.id.tv_size);
    textView.setText(SpaceFormatUtil.toString(mNewVersionInfo.getSize()));
    textView = (TextView) view.findViewById(R.id.tv_release_note);
    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
    textView.setText(mNewVersionInfo.getReleaseNotes());

    mCancel = (Button) view.findViewById(R.id.btn_cancel);
    mCancel.setOnClickListener(mOnClickListener);
    // For a mandatory update the cancel button becomes an exit button, and its click handler
    // finishes the activity instead of only dismissing.
    if (mNewVersionInfo.isMandatory()) {
      mCancel.setText(R.string.btn_exit_app);
    }

    mOk = (Button) view.findViewById(R.id.btn_ok);
    mOk.setOnClickListener(mOnClickListener);

    mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(KEY_NEW_VERSION_INFO, mNewVersionInfo);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Back and outside taps do not close the dialog, so the user leaves it through one of the two
    // buttons.
    getDialog().setCancelable(false);
    getDialog().setCanceledOnTouchOutside(false);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    mIsShowing = false;
    if (mOnDismissListener != null) {
      mOnDismissListener.onDismiss(null);
    }
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
    mIsShowing = true;
  }

  private void downloadApk(final String url) {
    mProgressBar.setVisibility(View.VISIBLE);
    // The version info is fetched again so that the download can use the newest URL. The progress
    // bar stays visible until the answer arrives.
    APShareWebServer.getNewVersionInfoAsync(new NetRequestListener() {
      @Override
      public void onNetRequestResult(NetRequestResult result) {
        // The answer can come after the fragment is detached, when getActivity would return null,
        // so nothing runs then, not even hiding the progress bar.
        if (isAdded()) {
          mProgressBar.setVisibility(View.GONE);

          // Falls back to the URL passed in when the request fails, the server code is not 0, the
          // JSON is missing, or it does not parse.
          String downloadUrl = url;
          if (result.mNetErrorCode == NetRequestError.Ok && result.mServerResponse != null
              && result.mServerResponse.mCode == 0
              && result.mServerResponse.mJsonResult != null) {
            NewVersionInfo info = JsonConvert.fromJson(result.mServerResponse.mJsonResult, NewVersionInfo.class);
            if (info != null) {
              // The merged info is stored in SettingManager, and the download then uses the URL
              // from the fresh answer.
              SettingManager.getInstance().setNewVersionInfo(mNewVersionInfo.update(info));
              downloadUrl = info.getDownloadUrl();
            }
          }

          // Handed to FileUtil with the APK MIME type and the public Downloads directory as
          // target. The dialog closes right after, without waiting for the download.
          FileUtil.downloadFileByManager(getActivity().getApplicationContext(), downloadUrl,
              "application/vnd.android.package-archive", Environment.DIRECTORY_DOWNLOADS);
          if (mNewVersionInfo.isMandatory()) {
            getActivity().finish();
          } else {
            dismiss();
          }
        }
      }
    });
  }

  /**
   * Both buttons report an event to UMengManager and GAManager before acting.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_cancel:
          UMengManager.sendEvent("Upgrade_Cancel");
          GAManager.getInstance().sendHitEvent("Application", "Upgrade Cancel",
              null);

          if (mNewVersionInfo.isMandatory()) {
            getActivity().finish();
          } else {
            dismiss();
          }
          break;
        case R.id.btn_ok:
          UMengManager.sendEvent("Upgrade_Install");
          GAManager.getInstance().sendHitEvent("Application", "Upgrade Install",
              null);
          // The download starts only when this check returns true. Otherwise the dialog stays
          // open, so the user can tap again.
          if (PermissionUtil.checkAndRequestOrToast(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
              R.string.error_store_file_no_permission)) {
            downloadApk(mNewVersionInfo.getDownloadUrl());
          }
          break;
      }
    }
  };

  public boolean isShowing() {
    return mIsShowing;
  }
}
