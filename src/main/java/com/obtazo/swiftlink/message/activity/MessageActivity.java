/*
 * Runs a chat-style message board with one paired client. It loads history in pages of 10, adds
 * messages that MessageManager pushes, and sends typed text, camera photos, and picked images or
 * files through MessageUIWrapper. The lifecycle runs in order: initData creates the wrapper,
 * initView binds views and restores the saved client and photo path, initViewListener wires the
 * keyboard and tool panel, and process resolves the client, registers the message and socket
 * listeners, runs the first query and loads an interstitial ad. Manager and socket callbacks post
 * their work with runOnUiThread before touching the adapter or toolbar, and onDestroy unregisters
 * both listeners.
 */
package com.obtazo.swiftlink.message.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.adapter.MessageAdapter;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.message.MessageListener;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.MessageQueryListener;
import com.obtazo.swiftlink.message.MessageUIWrapper;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.message.entity.MessageStatus;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.socket.SocketStatusListener;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.ui.PullToRefreshListView;
import com.obtazo.swiftlink.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.ui.toolpanel.util.KPSwitchConflictUtil;
import com.obtazo.swiftlink.ui.toolpanel.util.KeyboardUtil;
import com.obtazo.swiftlink.ui.toolpanel.widget.KPSwitchPanelLinearLayout;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends ActivityBase implements View.OnClickListener,
        UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {

    private CustomToolbar mCustomToolbar;
    private PullToRefreshListView mLstMessage;
    private Button mBtnAdd;
    private EditText mEdtMessageContent;
    private Button mBtnSendMessage;
    private KPSwitchPanelLinearLayout mPanelMessageTool;

    /**
     * The peer this board belongs to. A saved instance state supplies it first, and otherwise
     * process reads it from the launching intent; when both are null, process finishes the
     * activity.
     */
    private ClientInfo mClientInfo;

    /**
     * Request codes sent to startActivityForResult and matched in onActivityResult. The image
     * picker and the file picker share REQUEST_FILE_BROWSER because both return their choice under
     * the same extra.
     */
    public final static int REQUEST_FILE_BROWSER = 1;
    public final static int REQUEST_PHOTO_CAMERA = 2;

    public final static String KEY_CLIENT_INFO = "key_client_info";
    private final static String KEY_PHOTO_PATH = "key_photo_path";
    /**
     * Upper bound on how many entries either picker may return in one pick.
     */
    public final static int MAX_SELECT_COUNT = 50;

    private NewMessageCallback mMessageListener = new NewMessageCallback();
    private MessageAdapter mAdapter;
    private MessageQueryCallback mQueryCallback = new MessageQueryCallback();

    /**
     * Row positions in lstMessageTool that onItemClick compares against, so they must follow the
     * order of the items in that list.
     */
    private static final int SELECT_TAKE_PHOTO = 0;
    private static final int SELECT_SEND_PHOTO = 1;
    private static final int SELECT_SEND_FILE = 2;

    private MessageUIWrapper mMessageUIWrapper = null;
    /**
     * Absolute path of the file the camera is asked to write. It is saved in onSaveInstanceState
     * because onActivityResult reads it after the camera returns, and the activity may have been
     * recreated by then.
     */
    private String mPhotoPath;
    public static final int REQUEST_SET_DEFAULT_SMS = 3;
    public static final int REQUEST_ENABLE_NOTIFICATION = 4;

    @Override
    protected void initData() {
        super.initData();

        // The wrapper is created here, before onClick and onActivityResult hand it text, pictures
        // or files to send.
        mMessageUIWrapper = new MessageUIWrapper();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        mCustomToolbar = (CustomToolbar) findViewById(R.id.tool_bar);
        mCustomToolbar.showBack(true);

        mLstMessage = (PullToRefreshListView) findViewById(R.id.lstMessage);
        mBtnAdd = (Button) findViewById(R.id.btnAdd);
        mEdtMessageContent = (EditText) findViewById(R.id.edtMessageContent);
        mBtnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        mPanelMessageTool = (KPSwitchPanelLinearLayout) findViewById(R.id.panelMessageTool);

        // This runs only on recreation; process then keeps the restored client and skips the
        // intent lookup.
        if (savedInstanceState != null) {
            mClientInfo = savedInstanceState.getParcelable(KEY_CLIENT_INFO);
            mPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        }
    }

    @Override
    protected void initViewListener() {
        mBtnSendMessage.setOnClickListener(this);
        mEdtMessageContent.setOnClickListener(this);

        KeyboardUtil.attach(MessageActivity.this, mPanelMessageTool, null);
        // A touch on the message list closes both the tool panel and the keyboard. Returning false
        // leaves the event unconsumed, so the list can still scroll and pull to refresh.
        mLstMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelMessageTool);
                }

                return false;
            }
        });

        mEdtMessageContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Swaps the two buttons so that exactly one shows: the send button while there is
                // text, the add button when the field is empty or cleared after a send.
                if (s != null && s.length() > 0) {
                    mBtnSendMessage.setVisibility(View.VISIBLE);
                    mBtnAdd.setVisibility(View.GONE);
                } else {
                    mBtnSendMessage.setVisibility(View.GONE);
                    mBtnAdd.setVisibility(View.VISIBLE);
                }
            }
        });

        mEdtMessageContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // mAdapter stays null until process finds a client, so focus before then does not
                // scroll.
                if (hasFocus && mAdapter != null) {
                    mLstMessage.setSelection(mAdapter.getCount());
                }
            }
        });

        KPSwitchConflictUtil.attach(mPanelMessageTool, mBtnAdd, mEdtMessageContent,
                new KPSwitchConflictUtil.SwitchClickListener() {

                    @Override
                    public void onClickSwitch(
                            boolean switchToPanel) {
                        // Focus follows the panel: it is dropped when the tool panel opens and
                        // taken back when switching to the keyboard. The analytics events fire on
                        // every switch in either direction.
                        if (switchToPanel) {
                            mEdtMessageContent.clearFocus();
                        } else {
                            mEdtMessageContent.requestFocus();
                        }

                        UMengManager.sendEvent("Message_Board_Add_Button");
                        GAManager.getInstance().sendHitEvent("Device", "Message Board Add Button", null);
                    }
                });

        ((AdapterView<?>) findViewById(R.id.lstMessageTool)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If the camera permission check fails, nothing opens here;
                // onRequestPermissionsResult opens the camera later when a CAMERA grant arrives.
                if (position == SELECT_TAKE_PHOTO && PermissionUtil.checkCameraPermission(MessageActivity.this)) {
                    openCamera();
                } else if (position == SELECT_SEND_PHOTO) {
                    // Both pickers use REQUEST_FILE_BROWSER, and onActivityResult routes each
                    // returned file by its MIME type.
                    FilePickerActivity.openImagePickerActivity(MessageActivity.this, MAX_SELECT_COUNT, null, REQUEST_FILE_BROWSER);
                } else if (position == SELECT_SEND_FILE) {
                    FilePickerActivity.openFilePickerActivity(MessageActivity.this, MAX_SELECT_COUNT, REQUEST_FILE_BROWSER);
                }
            }
        });
    }

    @Override
    protected void process() {
        super.process();

        // A client restored in initView takes priority over the intent extra.
        if (mClientInfo == null) {
            mClientInfo = getIntent().getParcelableExtra(KEY_CLIENT_INFO);
        }

        if (mClientInfo != null) {
            mCustomToolbar.setTitle(String.format(getResources().getString(R.string.who_device),
                    mClientInfo.getClientName()));

            // The listener is registered before the first query so that new messages are not
            // missed. onDestroy unregisters it.
            MessageManager.getInstance().registerMessageListener(mMessageListener);

            mAdapter = new MessageAdapter(this);
            mLstMessage.setAdapter(mAdapter);
            mLstMessage.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Pull to refresh asks for up to 10 messages anchored at the oldest item
                    // already shown. The same callback appends them and ends the refresh
                    // animation.
                    MessageManager.getInstance().queryMessage(mAdapter.getOldestItem(), 10, mQueryCallback);
                }
            });

            // The first page uses a null anchor and the same page size of 10.
            MessageManager.getInstance().queryMessage(null, 10, mQueryCallback);

            SocketManager.getInstance().registerStatusListener(mLocalSocketStatusListener, true, true);
        } else {
            finish();
        }

        // setVideoOption dereferences iad, so it must run after this assignment and before loadAD.
        // onADReceive is called back once the ad arrives.
        iad = getIAD();
        setVideoOption();
        iad.loadAD();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a recreated activity can restore the client without the launching intent, and
        // the camera's photo when it returns.
        outState.putParcelable(KEY_CLIENT_INFO, mClientInfo);
        outState.putString(KEY_PHOTO_PATH, mPhotoPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendMessage:
                String content = mEdtMessageContent.getText().toString();
                MessageError messageError = mMessageUIWrapper.sendTextMessage(content);
                // The field is cleared and the send is counted only when the wrapper returns Ok.
                // After any other error the text stays, so the user can send it again.
                if (messageError == MessageError.Ok) {
                    mEdtMessageContent.setText("");
                    UMengManager.sendEvent("Send_Text");
                    GAManager.getInstance().sendHitEvent("Device", "Send Text", null);
                }
                break;
        }
    }

    private void openCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        // The file name comes from the current time to the second, so two photos taken within the
        // same second would get the same path.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                dateFormat.format(new Date()) + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // The path is recorded before the storage check, so it changes even when the camera is not
        // started.
        mPhotoPath = photo.getAbsolutePath();

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            startActivityForResult(intent, REQUEST_PHOTO_CAMERA);
        } else {
            ToastUtil.getInstance().showShortToast(R.string.no_storage_card);
        }
    }

    public void setPhotoPath(String path) {
        mPhotoPath = path;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PHOTO_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The photo is scanned first so the media store knows about it, and it is sent
                    // only in the scan callback. The callback reads mPhotoPath at that moment
                    // rather than using the path it is given.
                    FileUtil.sendScanFileBroadcast(this, mPhotoPath, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            File file = new File(mPhotoPath);
                            mMessageUIWrapper.sendPictureMessage(file);
                        }
                    });
                }
                break;

            case REQUEST_FILE_BROWSER:
                if (resultCode == RESULT_OK) {
                    // The pickers return an ArrayList of File under "selected_files", hence the
                    // unchecked cast.
                    ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("selected_files");
                    for (File file : files) {
                        String mimeType = FileUtil.getMimeType(file.getAbsolutePath());
                        // A file whose MIME type comes back empty is skipped without a message.
                        // Otherwise a type containing "image" is sent as a picture, so image/png
                        // goes to sendPictureMessage and application/pdf to sendFileMessage.
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (mimeType.contains("image")) {
                                mMessageUIWrapper.sendPictureMessage(file);
                            } else {
                                mMessageUIWrapper.sendFileMessage(file);
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays. Only CAMERA entries act here: a denial
        // shows a dialog, and a grant opens the camera straight away. Every other permission in
        // the result is ignored.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    DialogUtil.showDialogWithOK(MessageActivity.this, R.string.error_no_camera_permission, R.string.btn_confirm, null);
                }
            } else {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    openCamera();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the release of the back key, an open tool panel is closed and the event is consumed,
        // so the activity stays. Otherwise the default back handling runs.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (mPanelMessageTool.getVisibility() == View.VISIBLE) {
                        KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelMessageTool);
                        return true;
                    }
                    break;

                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tells MessageManager that this client's chat is on screen from onResume until onPause
        // clears the flag.
        MessageManager.getInstance().setChatVisibility(mClientInfo.getUniqueId(), true);

        UMengManager.onResume(this);
    }

    @Override public void onPause() {
        super.onPause();

        MessageManager.getInstance().setChatVisibility(mClientInfo.getUniqueId(), false);

        UMengManager.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mAdapter is null when process finished early for lack of a client.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        SocketManager.getInstance().unregisterStatusListener(mLocalSocketStatusListener, true);

        MessageManager.getInstance().unregisterMessageListener(mMessageListener);

        if (iad != null) {
            iad.destroy();
        }
    }

    /**
     * The toolbar icon follows the connection. The local connection icon shows when this listener
     * reports Connected. Otherwise the cloud icon shows if getStatus(false) is Connected and the
     * pair is online, and the offline icon shows in every other case.
     */
    private SocketStatusListener.Stub mLocalSocketStatusListener = new SocketStatusListener.Stub() {

        @Override
        public void onStatusChanged(final SocketStatus newStatus, SocketError error) throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (newStatus == SocketStatus.Connected) {
                        mCustomToolbar.showIndicator(true, R.drawable.local_connection);
                    } else if (SocketManager.getInstance().getStatus(false) == SocketStatus.Connected
                            && PairManager.getInstance().isOnline()) {
                        mCustomToolbar.showIndicator(true, R.drawable.img_cloud);
                    } else {
                        mCustomToolbar.showIndicator(true, R.drawable.img_offline);
                    }
                }
            });
        }
    };

    /**
     * Serves both the first load and each pull to refresh: it appends the returned page and ends
     * the refresh state on the UI thread.
     */
    class MessageQueryCallback extends MessageQueryListener.Stub {

        @Override
        public void onResult(final List<Message> messages) throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.addData(messages);
                    mLstMessage.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Applies MessageManager events to the adapter. Sent and received messages both count toward
     * mAdvMessageCount.
     */
    class NewMessageCallback extends MessageListener.Stub {

        @Override
        public void onMessageSend(final Message message) throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.addData(message);

                    if (mAdapter != null) {
                        // After the user's own message is added, the list scrolls to the end.
                        // Received messages do not scroll the list.
                        mLstMessage.setSelection(mAdapter.getCount());
                    }
                    mAdvMessageCount++;
                    // The count only ever increases in this class, so the popup ad is shown
                    // exactly once, on the second sent or received message; a third or later
                    // message does not show it again.
                    if (mAdvMessageCount == 2) {
                        showAsPopup();
                    }
                }
            });
        }

        @Override
        public void onMessageStatusChanged(final Message message) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A Deleted status removes the row. Any other status, including a null
                    // message, updates the row and then goes through handleError.
                    if (message != null && message.getStatus() == MessageStatus.Deleted) {
                        mAdapter.deleteMessages(message);
                    } else {
                        mAdapter.updateMessages(message);
                        handleError(message);
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(final Message message) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.addData(message);
                    mAdvMessageCount++;
                    if (mAdvMessageCount == 2) {
                        showAsPopup();
                    }
                }
            });
        }

        /**
         * Only a message whose status is Failed and whose error is not Ok reaches the switch. Of
         * those, only LackOfTraffic and FileTooLarge show a dialog; every other error updates the
         * row silently.
         */
        private void handleError(Message message) {
            if (message != null &&
                    message.getError() != MessageError.Ok &&
                    message.getStatus() == MessageStatus.Failed) {

                String errorMessage = null;
                switch (message.getError()) {
                    case LackOfTraffic:
                        errorMessage = ActivityBase.getErrorString(MessageError.LackOfTraffic, null);
                        break;

                    case FileTooLarge:
                        errorMessage = ActivityBase.getErrorString(MessageError.FileTooLarge, null);
                        break;

                    default:
                        break;
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    DialogUtil.showDialogWithOK(MessageActivity.this, errorMessage, R.string.btn_ok, null);
                }
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_message;
    }

    /**
     * 广点通插屏2.0广告
     */
    private UnifiedInterstitialAD iad;
    /**
     * Counts sent plus received messages since this activity was created. NewMessageCallback reads
     * it to decide when to show the popup ad.
     */
    private int mAdvMessageCount;

    /**
     * Returns the existing ad when there is one. Otherwise it creates the ad with this activity as
     * its listener, which routes onADReceive and the other ad callbacks here.
     */
    private UnifiedInterstitialAD getIAD() {
        if (iad != null) {
            return iad;
        }
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;
        }
        if (iad == null) {
            iad = new UnifiedInterstitialAD(this, "YOUR_APP_ID",
                    "YOUR_POS_ID", this);
        }
        return iad;
    }

    private void showAD() {
        if (iad != null) {
            iad.show();
        }
    }
    private void showAsPopup() {
        if (iad != null) {
            iad.showAsPopupWindow();
        }
    }
    private void close() {
        if (iad != null) {
            iad.close();
        }
    }

    /**
     * Builds the options with muted auto-play and the commented auto-play policy, then passes that
     * policy and this context to MainActivity.getVideoPlayPolicy to get the play policy the ad
     * uses.
     */
    private void setVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.build();

        VideoOption videoOption = builder
                .setAutoPlayMuted(true)// 自动播放时静音
                .setAutoPlayPolicy(1) // 任何网络环境都可以自动播放
                .build();
        iad.setVideoOption(videoOption);

        iad.setMaxVideoDuration(5);

        iad.setVideoPlayPolicy(MainActivity.getVideoPlayPolicy(videoOption.getAutoPlayPolicy(), this));
    }

    @Override
    public void onADReceive() {
        // 视频类型的广告需要设置媒体监听
        if (iad.getAdPatternType() == 2) {
            iad.setMediaListener(this);
        }
    }
    /**
     * The remaining ad and video callbacks are empty, so a load failure, a click, a close or any
     * playback event changes nothing on this screen.
     */
    @Override
    public void onNoAD(AdError adError) {

    }
    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }
    @Override
    public void onADLeftApplication() {

    }
    @Override
    public void onADClosed() {

    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onVideoError(AdError adError) {

    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {

    }


}
