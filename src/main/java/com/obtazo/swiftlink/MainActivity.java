/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar that switches between a pairing
 * page, a PC page and a "me" page, and a native ad slot. process picks the start path: the tour,
 * connecting to the remote core service for an existing login, or launching sign-in and connecting
 * when it returns OK. Most of the UI appears in onConnectStatusChanged, which saves a fresh login,
 * selects a tab, replays intent extras, offers a version dialog and runs permission checks. Device
 * changes from PairManager update mIsPaired, which decides whether the PC tab shows the pairing
 * page or the PC page. Intents that arrive before login are parked in fields or through setIntent
 * and replayed once the connection is up.
 */
package com.obtazo.swiftlink;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.activity.SignInActivity;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.fragment.MeFragment;
import com.obtazo.swiftlink.fragment.PCFragment;
import com.obtazo.swiftlink.fragment.PairFragment;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.message.activity.MessageActivity;
import com.obtazo.swiftlink.notification.NotificationManager;
import com.obtazo.swiftlink.pair.DeviceChangeListener;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.settings.entity.NewVersionInfo;
import com.obtazo.swiftlink.share.ShareDialog;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.ui.NewVersionDialog;
import com.obtazo.swiftlink.ui.PermissionPromotDialog;
import com.obtazo.swiftlink.util.AppUtil;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import java.util.List;

import org.apache.log4j.Logger;

public class MainActivity extends ActivityBase implements NativeExpressAD.NativeExpressADListener,RemoteCoreManager.OnConnectStatusChangedListener,View.OnClickListener {
    /**
     * Boolean extra keys read by onNewIntent and handleIntentExtra; handleIntentExtra tests them
     * in a fixed order (quit, login, new version, chat, share) and acts only on the first one set.
     */
    public static final String ACTION_SHOW_CHAT = "Show_Chat";
    public static final String ACTION_QUIT = "Quit";
    public static final String ACTION_NEW_VERSION = "New_Version";
    public static final String ACTION_SHARE_CONTENT = "Share_Content";
    public static final String ACTION_TO_LOGIN="To_Login";

    /**
     * String extra holding a chat id; a chat opens only when it equals the unique id of the
     * currently paired client.
     */
    public static final String KEY_CHAT_ID = "Key_Chat_Id";

    /**
     * Request code checked in onActivityResult; analytics are sent only when the result is
     * RESULT_OK and NotificationManager then reports notifications enabled.
     */
    public static final int REQUEST_ENABLE_NOTIFICATION = 4;

    /**
     * Request code for every SignInActivity launch; its result decides whether to connect or
     * finish.
     */
    public static final int REQUEST_LOGIN = 5;

    /**
     * Bundle key for the class name of the visible fragment, which is also the tag selectFragment
     * gives that fragment.
     */
    private static final String TAG_CURRENT_FRAGMENT = "tag_current_fragment";

    private Logger Log4j = Logger.getLogger(MainActivity.class);

    private CustomToolbar mCustomToolbar = null;

    private View mLoadingView = null;

    private View mMainView = null;

    private ViewGroup mMainLayout = null;

    private BottomNavigationView mNavigation = null;

    /**
     * Set only after a successful sign-in result, so the next connection saves the account and
     * client data and marks the app logged in once.
     */
    private boolean mJustLogin = false;
    /**
     * True when a share intent arrived before login; the parked intent in mShareContentIntent
     * opens the share dialog once connected.
     */
    private boolean mIsShareLogin = false;
    /**
     * Tracks whether PairManager reports a paired client; it decides which fragment the PC tab
     * shows.
     */
    private boolean mIsPaired = false;

    private Intent mShareContentIntent = null;
    /**
     * Starts true and is cleared only by a successful sign-in, so after a fresh login
     * checkAllPermissions returns early for the rest of this activity instance.
     */
    private boolean mIsToCheckPermission = true;

    private PCFragment mPCFragment = null;
    private MeFragment mMeFragment = null;
    private PairFragment mPairFragment = null;
    /**
     * The fragment that selectFragment last added or showed; it stays null until the first tab is
     * selected.
     */
    private Fragment mCurrentFragment = null;
    /**
     * Restored page tag; the first connection consumes it and resets it to null, so later
     * connections fall back to the PC tab.
     */
    private String mCurrentFragmentTag = null;


    private NewVersionDialog mNewVersionDialog = null;
    private ShareDialog mShareDialog = null;
    private PermissionPromotDialog mPermissionPromotDialog = null;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        // Item id of the last tab that switched fragments; selecting it again returns true without
        // a new transaction. It starts at -1, so the first selection always switches.
        private int lastSelect=-1;
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if(lastSelect==item.getItemId()){
                return true;
            }
            Fragment fg = null;
            switch (item.getItemId()) {
                case R.id.navigation_me:
                    UMengManager.sendEvent("Navigation_Bar_Me");
                    GAManager.getInstance().sendHitEvent("Device", "Navigation Bar Me", null);
                    fg = mMeFragment;
                    break;
                case R.id.navigation_pc:
                    // The PC tab is resolved at tap time: with no paired client it shows the
                    // pairing page instead of the PC page.
                    fg = mIsPaired ? mPCFragment : mPairFragment;
                    UMengManager.sendEvent("Navigation_Bar_PC");
                    GAManager.getInstance().sendHitEvent("Device", "Navigation Bar PC", null);
                    break;
            }


            // An unknown item id leaves fg null, so the method returns false, the navigation view
            // does not mark the item selected, and lastSelect stays unchanged.
            if (fg != null) {
                lastSelect=item.getItemId();
                selectFragment(fg);
                return true;
            }

            return false;
        }
    };

    private DeviceChangeListener.Stub mDeviceChangeListener = new DeviceChangeListener.Stub() {
        @Override
        public void onDeviceChanged(final ClientInfo clientInfo) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null ClientInfo means unpaired; any non-null value counts as paired.
                    mIsPaired = clientInfo != null;

                    // When the pairing page is visible, any device change swaps it for the PC
                    // page. Tapping the already-selected PC item would be ignored by lastSelect,
                    // so the swap has to happen here.
                    if (mPairFragment != null && mPairFragment.isVisible()) {
                        selectFragment(mPCFragment);
                    }

                    if (mPCFragment != null) {
                        // The PC page is updated even with a null client, that is, after
                        // unpairing.
                        mPCFragment.updatePCStatus(clientInfo);
                    }

                    if (mMeFragment != null) {
                        mMeFragment.registerStatusListener();
                    }
                }
            });

        }
    };

    @Override
    protected void initData() {
        super.initData();

        mPCFragment = PCFragment.newInstance();
        mMeFragment = MeFragment.newInstance();
        mPairFragment = PairFragment.newInstance();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        mCustomToolbar = (CustomToolbar) findViewById(R.id.tool_bar);
        mCustomToolbar.showBack(false);
        mCustomToolbar.setTitle(R.string.app_name);

        mLoadingView = findViewById(R.id.loading);
        mMainView = findViewById(R.id.main_content);
        mMainLayout = (ViewGroup) findViewById(R.id.mainLayout);


        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        container= (ViewGroup) findViewById(R.id.container);

        // ColorStateList matches states in row order: the first row (not checked) gives the
        // unselected color and the second (checked) gives colorPrimary. The same list tints both
        // labels and icons.
        int[][]colorState=new int[][]{new int[]{-android.R.attr.state_checked},new int[]{android.R.attr.state_checked}};
        int[]color=new int[]{getResources().getColor(R.color.navigation_unselected_color),getResources().getColor(R.color.colorPrimary)};
        ColorStateList myList=new ColorStateList(colorState,color);
        mNavigation.setItemTextColor(myList);
        mNavigation.setItemIconTintList(myList);
        mNavigation.clearAnimation();

        if (savedInstanceState != null) {
            // Drop restored fragments; the current page is reselected by its tag after connecting
            mPCFragment = (PCFragment) getFragmentManager().findFragmentByTag(PCFragment.class.getName());
            mMeFragment = (MeFragment) getFragmentManager().findFragmentByTag(MeFragment.class.getName());
            mPairFragment = (PairFragment) getFragmentManager().findFragmentByTag(PairFragment.class.getName());

            // Each found fragment is removed in its own transaction; a null field skips its
            // removal.
            if (mPCFragment != null) {
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.remove(mPCFragment);
                t.commit();
            }

            if (mMeFragment != null) {
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.remove(mMeFragment);
                t.commit();
            }

            if (mPairFragment != null) {
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.remove(mPairFragment);
                t.commit();
            }

            // Null when no fragment was visible at save time, for example while sign-in was
            // pending; onConnectStatusChanged then falls back to the PC tab.
            mCurrentFragmentTag = savedInstanceState.getString(TAG_CURRENT_FRAGMENT);
        }
    }

    @Override
    protected void initViewListener() {
        mCustomToolbar.setOnMenuClickListener(this);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    @Override
    protected void process() {
        super.process();

        // Only one path runs: the tour finishes this activity, an existing login connects at once,
        // and otherwise sign-in opens and onActivityResult handles its result.
        if (mApplication.isShowTour()) {
            toTourActivity();
        } else if (mApplication.isLogin()) {
            RemoteCoreManager.getInstance().registerOnConnectStatusChangedListener(this);
            RemoteCoreManager.getInstance().connectRemoteService();
        } else {
            Intent it = new Intent(this, SignInActivity.class);
            startActivityForResult(it, REQUEST_LOGIN);
        }

        // The ad load starts on all three paths, whether or not the user is logged in.
        loadAd();
    }

    /**
     * The first time a fragment is selected, it is added under its class-name tag and the current
     * one is hidden. Later selections only hide and show, so each page keeps its views.
     * mCurrentFragment is always updated so the next call knows what to hide.
     */
    private void selectFragment(Fragment fragment) {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            if (mCurrentFragment != null) {
                t.hide(mCurrentFragment)
                        .add(R.id.ll_content, fragment, fragment.getClass().getName())
                        .commit();
            } else {
                t.add(R.id.ll_content, fragment, fragment.getClass().getName())
                        .commit();
            }
        } else {
            t.hide(mCurrentFragment)
                    .show(fragment)
                    .commit();
        }

        mCurrentFragment = fragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The class name matches the tag set in selectFragment, and onConnectStatusChanged
        // compares it with MeFragment's name.
        if (mCurrentFragment != null) {
            outState.putString(TAG_CURRENT_FRAGMENT, mCurrentFragment.getClass().getName());
        } else {
            Log4j.debug("go to sign in page, mCurrentFragment == null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UMengManager.onResume(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        UMengManager.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the device and connection listeners registered during connect, and destroys
        // any loaded ad view.
        PairManager.getInstance().unregisterDeviceChangeListener(mDeviceChangeListener);
        RemoteCoreManager.getInstance().unregisterOnConnectStatusChangedListener(this);
        if(nativeExpressADView!=null){
            nativeExpressADView.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When logged in, the extras act at once; otherwise they are parked so
        // onConnectStatusChanged can act on them after login and connection.
        if (mApplication.isLogin()) {
            handleIntentExtra(intent);
        } else {
            if (intent.getBooleanExtra(ACTION_SHOW_CHAT, false)) {
                // setIntent makes getIntent return this intent, which handleIntentExtra reads
                // after connecting.
                setIntent(intent);
            }

            if (intent.getBooleanExtra(ACTION_SHARE_CONTENT, false)) {
                // The share payload is a nested Intent stored under "Share_Content_Intent";
                // mIsShareLogin tells the connection handler to open the share dialog for it.
                mShareContentIntent = intent.getParcelableExtra("Share_Content_Intent");
                mIsShareLogin = true;
            }

            Intent it = new Intent(this, SignInActivity.class);
            startActivityForResult(it, REQUEST_LOGIN);
        }
        super.onNewIntent(intent);
    }

    /**
     * A null intent and empty extras are ignored. Missing boolean keys read as false, so an intent
     * with none of the action flags does nothing.
     */
    private void handleIntentExtra(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && !bundle.isEmpty() ) {
                if (bundle.getBoolean(ACTION_QUIT)) {
                    finish();
                } else if(bundle.getBoolean(ACTION_TO_LOGIN)){
                    Intent it = new Intent(this, SignInActivity.class);
                    startActivityForResult(it, REQUEST_LOGIN);
                } else if (bundle.getBoolean(ACTION_NEW_VERSION)) {
                    showNewVersionDialog(SettingManager.getInstance().getNewVersionInfo());
                } else if (bundle.getBoolean(ACTION_SHOW_CHAT)) {
                    String uniqueId = bundle.getString(KEY_CHAT_ID);
                    ClientInfo clientInfo = PairManager.getInstance().getClientInfo();
                    // If no client is paired, or the chat id does not match the paired client,
                    // nothing happens.
                    if (clientInfo != null && clientInfo.getUniqueId().equals(uniqueId)) {
                        Intent messageIntent = new Intent(this, MessageActivity.class);
                        messageIntent.putExtra("key_client_info", clientInfo);
                        startActivityForResult(messageIntent, 0);
                    }
                } else if(bundle.getBoolean(ACTION_SHARE_CONTENT)){
                    // Sharing needs a paired device; without one a long toast is shown and the
                    // payload is not kept.
                    if (!PairManager.getInstance().isPaired()) {
                        ToastUtil.getInstance().showLongToast(R.string.error_share_failed_pair_device_first);
                    } else {
                        mShareContentIntent = intent.getParcelableExtra("Share_Content_Intent");
                        showShareDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectStatusChanged(boolean isConntected) {
        Log4j.debug("onConnectStatusChanged:" + isConntected + " " + mJustLogin);
        if (isConntected) {
            // Example: after sign-in returns OK, mJustLogin is true. The first connection saves
            // the account and client, sets the login flag and clears mJustLogin, so later
            // reconnects skip this block.
            if (mJustLogin) {
                AccountManager.getInstance().saveAccountInfo();
                PairManager.getInstance().saveClient();
                mApplication.setIsLogin(true);
                mJustLogin = false;
            }

            final NewVersionInfo ni = SettingManager.getInstance().getNewVersionInfo();

            // Business starts unless an update is both needed and mandatory; for example,
            // needUpdate true with isMandatory false still starts it.
            if (ni == null || !ni.needUpdate() || !ni.isMandatory()) {
                RemoteCoreManager.getInstance().startBusiness();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PairManager.getInstance().registerDeviceChangeListener(mDeviceChangeListener, true);

                    // A restored tag picks the saved tab. setSelectedItemId goes through the
                    // navigation listener, which calls selectFragment.
                    if (mCurrentFragmentTag != null) {
                        if (mCurrentFragmentTag.equals(MeFragment.class.getName())) {
                            mNavigation.setSelectedItemId(R.id.navigation_me);
                        } else {
                            mNavigation.setSelectedItemId(R.id.navigation_pc);
                        }

                        mCurrentFragmentTag = null;
                    } else {
                        mNavigation.setSelectedItemId(R.id.navigation_pc);
                        // The PC page's status listener is registered only on this fallback path,
                        // not when a tag was restored.
                        mPCFragment.registerStatusListener();
                    }

                    mMainLayout.setBackgroundColor(getResources().getColor(R.color.message_panel_color));
                    mLoadingView.setVisibility(View.GONE);
                    mMainView.setVisibility(View.VISIBLE);

                    // Replays the launch intent, or the one parked by setIntent in onNewIntent.
                    handleIntentExtra(getIntent());
                    // If a version dialog is shown, the permission check waits for its dismiss
                    // listener; otherwise it runs now.
                    if (!showNewVersionDialog(ni)) {
                        checkAllPermissions();
                    }


                    // The flag is cleared before showing the dialog, so a reconnect does not open
                    // it again.
                    if(mIsShareLogin&&mShareContentIntent!=null){
                        mIsShareLogin=false;
                        showShareDialog();
                    }

                    // After a fresh sign-in, checkAllPermissions is skipped, so on API 23 and up
                    // an already granted READ_SMS is passed to setMms here instead.
                    if(!mIsToCheckPermission&&Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                        if( checkSelfPermission(Manifest.permission.READ_SMS)== PackageManager.PERMISSION_GRANTED){
                            RemoteCoreManager.getInstance().getService(RemoteCoreManager.MmsService.class).setMms();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, including the 0 used for MessageActivity, do nothing here.
        switch (requestCode) {
            case REQUEST_ENABLE_NOTIFICATION: {
                if (resultCode == RESULT_OK) {
                    boolean isEnable = NotificationManager.isEnable(this);
                    if (isEnable) {
                        UMengManager.sendEvent("Allow_Access_Notification");
                        GAManager.getInstance().sendHitEvent("Enable Notification", null, null);
                    }
                }
            }
            break;

            case REQUEST_LOGIN:{
                Log4j.debug("onActivityResult, REQUEST_LOGIN:" + resultCode);

                // Other result codes besides OK and RESULT_EXIT leave the activity on the loading view.
                if (resultCode == RESULT_OK) {
                    // mJustLogin makes the next onConnectStatusChanged save the login. The
                    // listener is registered here because process did not register it on the
                    // sign-in path.
                    mJustLogin = true;
                    mIsToCheckPermission=false;
                    RemoteCoreManager.getInstance().registerOnConnectStatusChangedListener(this);
                    RemoteCoreManager.getInstance().connectRemoteService();

                } else if (resultCode == SignInActivity.RESULT_EXIT) {
                    // sign-in page asked to exit the app
                    finish();
                }
            }
            break;
        }
    }


    /**
     * Returns true when a version dialog is showing afterwards, either new or kept, and false when
     * the info needs none. The caller uses false to run the permission check at once.
     */
    private boolean showNewVersionDialog(final NewVersionInfo newVersionInfo) {
        // Requires a pending update that is either mandatory or still flagged to remind; null info
        // returns false.
        if (newVersionInfo != null && newVersionInfo.needUpdate() && (newVersionInfo.isMandatory() || newVersionInfo.isRemind())) {
            if (mNewVersionDialog != null && mNewVersionDialog.isShowing()) {
                // If the showing dialog's version compares zero or negative against the new one,
                // that dialog is kept. A positive result dismisses it before a new one is built.
                int compareResult = AppUtil.compareVersion(mNewVersionDialog.getNewVersionInfo().getVersion(), newVersionInfo.getVersion());
                if (compareResult <= 0) {
                    return true;
                } else {
                    mNewVersionDialog.dismiss();
                }
            }

            mNewVersionDialog = new NewVersionDialog();
            mNewVersionDialog.setNewVersionInfo(newVersionInfo);
            mNewVersionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog for a mandatory update never leads to the permission
                    // check.
                    if (!newVersionInfo.isMandatory()) {
                        checkAllPermissions();
                    }
                }
            });
            mNewVersionDialog.show(getFragmentManager(), null);

            // Clearing the remind flag and storing the info back means a non-mandatory update is
            // offered once: a second call with the same object fails the isRemind test and returns
            // false.
            newVersionInfo.setRemind(false);
            SettingManager.getInstance().setNewVersionInfo(newVersionInfo);

            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runtime permission results exist only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // The arrays must be non-empty and of equal length, because each index pairs a permission
        // with its result.
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0 || permissions.length != grantResults.length) {
            return;
        }

        // Only granted entries count; denials send nothing. A granted READ_SMS also calls setMms
        // on the core's MmsService.
        for (int index = 0; index < permissions.length; ++index) {
            if (TextUtils.equals(Manifest.permission.READ_CONTACTS, permissions[index]) && grantResults[index] == PermissionChecker.PERMISSION_GRANTED) {
                UMengManager.sendEvent("Open_Permission", "Type", "Contacts");
                GAManager.getInstance().sendHitEvent("Permission", "Allow Access", "Read Contacts");
            } else if (TextUtils.equals(Manifest.permission.READ_CALL_LOG, permissions[index]) && grantResults[index] == PermissionChecker.PERMISSION_GRANTED) {
                UMengManager.sendEvent("Open_Permission", "Type", "Call History");
                GAManager.getInstance().sendHitEvent("Permission", "Allow Access", "Read Call History");
            } else if (TextUtils.equals(Manifest.permission.READ_SMS, permissions[index]) && grantResults[index] == PermissionChecker.PERMISSION_GRANTED) {
                UMengManager.sendEvent("Open_Permission", "Type", "Message");
                RemoteCoreManager.getInstance().getService(RemoteCoreManager.MmsService.class).setMms();
                GAManager.getInstance().sendHitEvent("Permission", "Allow Access", "Read SMS");
            }
        }

        // The app-wide flag is cleared after the notification check, so the check runs only once.
        if (APShareApplication.getInstance().isRequestNotificationPermission()) {
            NotificationManager.checkEnable(this);
            APShareApplication.getInstance().setRequestNotificationPermission(false);
        }
    }

    private void checkAllPermissions() {
        // Skipped after a fresh sign-in; see mIsToCheckPermission.
        if (!mIsToCheckPermission) {
            return;
        }

        // When PermissionUtil returns false, the notification check is left to
        // onRequestPermissionsResult, which runs it under the same flag.
        if (PermissionUtil.checkPermissionAndRequest(MainActivity.this) && APShareApplication.getInstance().isRequestNotificationPermission()) {
            NotificationManager.checkEnable(MainActivity.this);
            APShareApplication.getInstance().setRequestNotificationPermission(false);
        }
    }


    /**
     * Builds a new dialog on each call with whatever mShareContentIntent holds; it always returns
     * false.
     */
    private boolean showShareDialog() {
        mShareDialog = new ShareDialog();
        mShareDialog.setShareIntent(mShareContentIntent);
        mShareDialog.show(getFragmentManager(), null);

        return false;
    }

    private boolean showPermissionPromotDialog() {
        mPermissionPromotDialog = new PermissionPromotDialog();
        mPermissionPromotDialog.show(getFragmentManager(), null);

        return false;
    }

    /**
     * finish removes this activity, so pressing back from the tour does not return here.
     */
    private void toTourActivity() {
        startActivity(new Intent(MainActivity.this, TourActivity.class));
        finish();
    }


    private NativeExpressADView nativeExpressADView;
    private NativeExpressAD nativeExpressAD;
    private ViewGroup container;
    private boolean isAdAutoHeight;
    private boolean isAdFullWidth;


    private int adHeight;
    private int adWidth;

    /**
     * Requests one full-width, auto-height native ad with muted autoplay and a maximum video
     * duration of 5; results arrive on the listener methods below. Only a NumberFormatException is
     * caught and logged.
     */
    private void loadAd() {
        try {
            nativeExpressAD = new NativeExpressAD(this, getMyADSize(), "YOUR_AD_APP_ID", "YOUR_AD_POS_ID", this);
            nativeExpressAD.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayPolicy(1)
                    .setAutoPlayMuted(true) // 自动播放时为静音
                    .build());
            nativeExpressAD.setMaxVideoDuration(5);
            nativeExpressAD.setVideoPlayPolicy(getVideoPlayPolicy(1, this));
            nativeExpressAD.loadAD(1); // 拉取的广告数量
        } catch (NumberFormatException e) {
            Log.w(TAG, "ad size invalid.");
        }
    }

    /**
     * Maps the policy: 1 returns 1 and 2 returns 2. 0 returns 1 when Wi-Fi is connected and 2
     * otherwise, and any other value returns 0. loadAd passes only 1, so it never reaches the
     * Wi-Fi branch.
     */
    public static int getVideoPlayPolicy(int videoPolicy, Context context) {
        if (videoPolicy == 1) {
            return 1;
        } else if (videoPolicy == 0) { // 仅在WIFI连接时自动播放
            // getNetworkInfo for TYPE_WIFI may return null, which counts as not connected.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected() ? 1 : 2;
        } else if (videoPolicy == 2) {
            return 2;
        }
        return 0;
    }



    private ADSize getMyADSize() {
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }


    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // Destroys the previous ad view before replacing it. It then makes the container visible
        // and empty again, since onADClosed may have hidden it.
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // Only the first ad is used; loadAD(1) asks for one, and the list is expected to hold at
        // least one view.
        this.nativeExpressADView = list.get(0);

        // 视频广告才需要监听播放状态
        if (nativeExpressADView.getBoundData().getAdPatternType() == 2) {
            nativeExpressADView.setMediaListener(mediaListener);
        }
        container.addView(nativeExpressADView);
        // render is called after the view is in the container; the outcome comes back through
        // onRenderSuccess or onRenderFail.
        nativeExpressADView.render();
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        // Closing the ad hides the whole slot; the next onADLoaded shows it again.
        container.setVisibility(View.GONE);
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onNoAD(AdError adError) {
    }

    /**
     * Attached only to video ads. Each callback only logs, and some include the player state from
     * getVideoInfo.
     */
    private NativeExpressMediaListener mediaListener = new NativeExpressMediaListener() {

        @Override
        public void onVideoInit(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoInit: " + getVideoInfo(nativeExpressADView.getBoundData().getProperty(AdData.VideoPlayer.class)));
        }

        @Override
        public void onVideoLoading(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoLoading");
        }

        @Override
        public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {
            Log.i(TAG, "onVideoReady");
        }

        @Override
        public void onVideoStart(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoStart: " + getVideoInfo(nativeExpressADView.getBoundData().getProperty(AdData.VideoPlayer.class)));
        }

        @Override
        public void onVideoPause(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoPause: " + getVideoInfo(nativeExpressADView.getBoundData().getProperty(AdData.VideoPlayer.class)));
        }

        @Override
        public void onVideoComplete(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoComplete: " + getVideoInfo(nativeExpressADView.getBoundData().getProperty(AdData.VideoPlayer.class)));
        }

        @Override
        public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
            Log.i(TAG, "onVideoError");
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoPageOpen");
        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
            Log.i(TAG, "onVideoPageClose");
        }
    };


    /**
     * Formats the player as {state:S,duration:D,position:P}. With no VideoPlayer it returns null,
     * which the log call prints as "null".
     */
    private String getVideoInfo(AdData.VideoPlayer videoPlayer) {
        if (videoPlayer != null)
            return "{" +
                    "state:" + videoPlayer.getVideoState() +
                    ",duration:" + videoPlayer.getDuration() +
                    ",position:" + videoPlayer.getCurrentPosition() + '}';
        else
            return null;
    }




    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }
}
