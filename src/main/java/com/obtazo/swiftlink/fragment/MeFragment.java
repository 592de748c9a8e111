/*
 * Shows the Me tab and writes each setting change straight to SettingManager. onCreateView
 * inflates the layout and routes every view in CLICKABLE to onClick. refresh fills the account
 * line and the switches from the managers whenever the page resumes or is shown again, and
 * finishes with updateComputer. updateComputer rebuilds the paired-computer line from PairManager
 * and both SocketManager links, and the socket listener re-runs it on the main thread at each
 * status change. registerStatusListener has to be called from outside for those updates, and
 * onDestroy removes the listener from both sockets.
 */
package com.obtazo.swiftlink.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.notification.NotificationManager;
import com.obtazo.swiftlink.notification.entity.NotificationAppFilter;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.settings.activity.FeedbackActivity;
import com.obtazo.swiftlink.settings.activity.ProfileActivity;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.socket.SocketStatusListener;
import com.obtazo.swiftlink.ui.ToggleItem;

import java.util.List;

/**
 * The Me tab: the account, the paired computer and its link, the settings (each change goes to
 * the core at once), feedback and sign-out.
 */
public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * Each id must be in fragment_me, since onCreateView calls setOnClickListener on findViewById
     * without a null check; toggleComputer is not listed and only shows text.
     */
    private static final int[] CLICKABLE = {R.id.toggleProfile, R.id.swAutoDownload, R.id.toggleDownloadPath,
            R.id.swSyncClipboard, R.id.swNotificationMirror, R.id.swNotificationOnlyWifi, R.id.swSMSNotification,
            R.id.swPhoneCallNotification, R.id.toggleNotificationApps, R.id.toggleFeedback, R.id.btnSignOut};
    /**
     * Socket callbacks arrive on a binder thread; this handler moves the view update to the main
     * thread, where views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreateView runs; updateComputer checks it because a socket callback can arrive
     * before the view exists.
     */
    private View mView;

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_me, container, false);
        for (int id : CLICKABLE) {
            mView.findViewById(id).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings and the profile can change while another screen is on top, so the page is read
        // again on every resume.
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When tabs are switched with show and hide, the fragment is not resumed again, so
        // becoming visible re-reads the values here.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations are removed, the local one (true) and the remote one (false),
        // matching the two made in registerStatusListener.
        SocketManager.getInstance().unregisterStatusListener(mStatusListener, true);
        SocketManager.getInstance().unregisterStatusListener(mStatusListener, false);
    }

    /**
     * Shows the account and the settings as the core holds them.
     */
    private void refresh() {
        AccountManager account = AccountManager.getInstance();
        ToggleItem profile = (ToggleItem) mView.findViewById(R.id.toggleProfile);
        profile.setHint(account.getNickname());
        profile.setImageHint(account.getAvatar());
        SettingManager settings = SettingManager.getInstance();
        ((Switch) mView.findViewById(R.id.swAutoDownload)).setChecked(settings.isEnableAutoDownload());
        ((ToggleItem) mView.findViewById(R.id.toggleDownloadPath)).setHint(settings.getDownloadPath());
        ((Switch) mView.findViewById(R.id.swSyncClipboard)).setChecked(settings.isEnableSyncClipboard());
        ((Switch) mView.findViewById(R.id.swNotificationMirror)).setChecked(settings.isEnableNotificationMirror());
        ((Switch) mView.findViewById(R.id.swNotificationOnlyWifi)).setChecked(settings.isNotificationOnlyWifi());
        ((Switch) mView.findViewById(R.id.swSMSNotification)).setChecked(settings.isEnableSMSNotification());
        ((Switch) mView.findViewById(R.id.swPhoneCallNotification)).setChecked(settings.isEnablePhoneCallNotification());
        updateComputer();
    }

    /**
     * The paired computer's name and link: local first, then remote while the computer is online.
     */
    private void updateComputer() {
        if (mView == null) {
            return;
        }
        PairManager pair = PairManager.getInstance();
        SocketManager socket = SocketManager.getInstance();
        String status;
        // Order decides the text: unpaired wins, then a local link, then a remote link that counts
        // only while getClientInfo().isOnline() is true. Example: local Disconnected, remote
        // Connected and the computer offline give the disconnected string.
        if (!pair.isPaired()) {
            status = getString(R.string.do_not_paired);
        } else if (socket.getStatus(true) == SocketStatus.Connected) {
            status = getString(R.string.connected_to_whose_computer_local, pair.getClientName());
        } else if (socket.getStatus(false) == SocketStatus.Connected && pair.getClientInfo().isOnline()) {
            status = getString(R.string.connected_to_whose_computer_remote, pair.getClientName());
        } else {
            status = getString(R.string.disconnected_with_whose_computer, pair.getClientName());
        }
        ((ToggleItem) mView.findViewById(R.id.toggleComputer)).setHint(status);
    }

    @Override
    public void onClick(View v) {
        SettingManager settings = SettingManager.getInstance();
        // A Switch has already toggled by the time its click listener runs, so isChecked is the
        // new state; other views get false, which their cases never read.
        boolean checked = v instanceof Switch && ((Switch) v).isChecked();
        switch (v.getId()) {
            case R.id.toggleProfile:
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            case R.id.swAutoDownload:
                settings.setEnableAutoDownload(checked);
                break;
            case R.id.toggleDownloadPath:
                editDownloadPath();
                break;
            case R.id.swSyncClipboard:
                settings.setEnableSyncClipboard(checked);
                break;
            case R.id.swNotificationMirror:
                settings.setEnableNotificationMirror(checked);
                if (checked) {
                    // Only turning mirroring on runs checkEnable; turning it off just stores
                    // false.
                    NotificationManager.checkEnable(getActivity());
                }
                break;
            case R.id.swNotificationOnlyWifi:
                settings.setNotificationOnlyWifi(checked);
                break;
            case R.id.swSMSNotification:
                settings.setEnableSMSNotification(checked);
                break;
            case R.id.swPhoneCallNotification:
                settings.setEnablePhoneCallNotification(checked);
                break;
            case R.id.toggleNotificationApps:
                chooseNotificationApps();
                break;
            case R.id.toggleFeedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.btnSignOut:
                signOut();
                break;
            default:
                break;
        }
    }

    /**
     * A small dialog with the folder; an empty entry changes nothing.
     */
    private void editDownloadPath() {
        final EditText edit = new EditText(getActivity());
        edit.setId(android.R.id.edit);
        edit.setText(SettingManager.getInstance().getDownloadPath());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.me_download_path).setView(edit)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed first, so an entry of only spaces counts as empty and the stored
                        // path stays as it was.
                        String path = edit.getText().toString().trim();
                        if (!TextUtils.isEmpty(path)) {
                            // The hint is set from the new value directly instead of reading the
                            // setting back through refresh.
                            SettingManager.getInstance().setDownloadPath(path);
                            ((ToggleItem) mView.findViewById(R.id.toggleDownloadPath)).setHint(path);
                        }
                    }
                }).show();
    }

    /**
     * The installed apps, checked when their notifications are mirrored; each tap is kept at once.
     */
    private void chooseNotificationApps() {
        // final because the dialog's callback looks up the package by the same index the dialog
        // uses; names and checked are built in the list's order so the indexes line up.
        final List<NotificationAppFilter> filters = SettingManager.getInstance().getNotificationAppFilters();
        String[] names = new String[filters.size()];
        boolean[] checked = new boolean[filters.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = filters.get(i).getAppName();
            checked[i] = filters.get(i).isEnabled();
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.me_notification_apps)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tap is stored at once, so however the dialog is closed the changes
                        // stay; the OK button has no listener and only dismisses.
                        SettingManager.getInstance().filterAppNotification(filters.get(which).getPackageName(), isChecked);
                    }
                }).setPositiveButton(R.string.btn_ok, null).show();
    }

    /**
     * Tells the web API, forgets the account and the paired computer, then asks the main screen
     * for the sign-in screen.
     */
    private void signOut() {
        // Sent with an empty JSON body and no listener, so nothing here reads its result and the
        // local sign-out below does not depend on it.
        APShareWebServer.logout("{}", null);
        AccountManager.getInstance().clear();
        PairManager.getInstance().clear();
        APShareApplication.getInstance().setIsLogin(false);
        startActivity(new Intent(getActivity(), MainActivity.class).putExtra(MainActivity.ACTION_TO_LOGIN, true));
    }

    /**
     * Listens to both sockets to show the link on this page; called again on each device change.
     */
    public void registerStatusListener() {
        // Only the remote registration passes true as the last argument; since updateComputer
        // reads both sockets each time, a callback from either one refreshes the whole line.
        SocketManager.getInstance().registerStatusListener(mStatusListener, true, false);
        SocketManager.getInstance().registerStatusListener(mStatusListener, false, true);
    }

    /**
     * A binder stub, so the core process can call it from the other process.
     */
    private SocketStatusListener.Stub mStatusListener = new SocketStatusListener.Stub() {
        @Override
        public void onStatusChanged(SocketStatus status, SocketError error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The post may run after the fragment has been detached; isAdded skips the
                    // update then, since getString needs an attached activity.
                    if (isAdded()) {
                        updateComputer();
                    }
                }
            });
        }
    };
}
