/*
 * Keeps the chat with the paired computer. Every public call first checks mIsInUIProcess: in the
 * UI process it forwards to the remote MessageService, and in the core process it works on a
 * per-account SQLite table that start opens. A sent message is inserted as Sending and announced
 * with onMessageSend. It then goes out at once as a MessageRequestProcessor package, or, if it is
 * a file not yet uploaded, it is uploaded on the transfer executor first; the computer's answer
 * sets it Sent or Failed through setStatus, which saves and announces the change. Running
 * transfers share mTransfers, a map of cancel flags keyed by messageId. init must run before any
 * other call, and start before anything touches the database; until then, or after stop, inserts
 * fail and reads return nothing.
 */
package com.obtazo.swiftlink.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.message.entity.MessageProto;
import com.obtazo.swiftlink.message.entity.MessageStatus;
import com.obtazo.swiftlink.message.entity.MessageType;
import com.obtazo.swiftlink.message.processor.ClipboardReceivedProcessor;
import com.obtazo.swiftlink.message.processor.MessageReceivedProcessor;
import com.obtazo.swiftlink.message.processor.ShareReceivedProcessor;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.socket.PackageProto;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.util.CommonUtil;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Chat with the paired computer, split across two processes like PairManager. In the UI process
 * every call goes to the remote core's MessageService. In the core process the messages are kept
 * per account in SQLite and sent through SocketManager (a file or picture is uploaded through
 * FileTransferUtil first and goes with its download URL); received messages, shares and clipboard
 * text come through the processors registered at start. Every change is told to the
 * MessageListeners, transfer progress to the MessageFileTransferListeners.
 */
public class MessageManager {
    private static final String TABLE = "message";
    /**
     * A fixed id, so each new message notification replaces the previous one instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID_MESSAGE = 4;
    /**
     * Event kinds for notifyListeners: SEND calls onMessageSend, STATUS calls
     * onMessageStatusChanged, and any other value, RECEIVED here, calls onMessageReceived.
     */
    private static final int SEND = 0, STATUS = 1, RECEIVED = 2;
    private Logger mLogger;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile MessageManager _instance;
    public static MessageManager getInstance() {
        if (_instance == null) {
            synchronized (MessageManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances.
                if (_instance == null) {
                    _instance = new MessageManager();
                }
            }
        }

        return _instance;
    }

    private MessageManager() {
        mLogger = Logger.getLogger(getClass());
    }

    /**
     * Set only in the UI process by init, and every UI-process branch calls through it, so init
     * must come first there.
     */
    private RemoteCoreManager.MessageService mMessageService = null;
    /**
     * Both callback lists exist only in the core process, where init builds them. notifyListeners
     * and notifyProgress lock on them because a RemoteCallbackList allows only one broadcast at a
     * time.
     */
    private RemoteCallbackList<MessageListener> mMessageListeners = null;
    private RemoteCallbackList<MessageFileTransferListener> mFileTransferListeners = null;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();
    /**
     * Core process only; receiveClipboard and showNotification need it for system services and the
     * notification.
     */
    private Context mContext;
    /**
     * The open database of mAccountId, or null before start and after stop. insert, save, find,
     * deleteMessage and queryMessage check it while holding the instance lock.
     */
    private SQLiteDatabase mDb;
    private String mAccountId;
    /**
     * The participant whose chat is on screen, or null. setChatVisibility writes it and
     * receiveMessage reads it, possibly on another thread, hence volatile.
     */
    private volatile String mVisibleChat;
    /**
     * The last clipboard text received from the computer. sendToClipboard compares against it so
     * that an automatic send does not echo it back.
     */
    private volatile String mReceivedClipboard;
    /** The cancel flag of each running upload or download, by messageId. */
    private final Map<String, AtomicBoolean> mTransfers = new ConcurrentHashMap<>();
    /**
     * A cached pool, so each upload or download gets its own thread and idle threads are reused.
     */
    private ExecutorService mTransferExecutor;

    /**
     * Sets up only this process's side: the UI side gets the service proxy, and the core side gets
     * the context, the listener lists and the executor. The database is opened later, by start.
     */
    public void init(Context context) {
        if (mIsInUIProcess) {
            mMessageService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.MessageService.class);
        } else {
            mContext = context;
            mMessageListeners = new RemoteCallbackList<MessageListener>();
            mFileTransferListeners = new RemoteCallbackList<MessageFileTransferListener>();
            mTransferExecutor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Core process: opens the account's messages and registers the processors of what the
     * computer sends, as business starts.
     */
    public synchronized void start(Context context, String accountId) {
        mLogger.debug("start:" + accountId);
        // Starting the same account again does nothing. A different account closes the old
        // database first, so only one is open at a time.
        if (mDb != null) {
            if (TextUtils.equals(accountId, mAccountId)) {
                return;
            }
            mDb.close();
        }
        mAccountId = accountId;
        // One database file per account; an account abc gives message_abc.db.
        mDb = context.openOrCreateDatabase("message_" + accountId + ".db", Context.MODE_PRIVATE, null);
        // fromCursor reads the columns by index in exactly this order, so a new column has to go
        // last and be read there. The UNIQUE on message_id is what makes insert drop a message
        // that is already stored.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " message_id TEXT UNIQUE, participant TEXT, status INTEGER, error INTEGER, type INTEGER,"
                + " content TEXT, date_time INTEGER, file_original_path TEXT, mime_type TEXT, download_url TEXT,"
                + " file_size INTEGER, local_path TEXT, width INTEGER, height INTEGER, orientation INTEGER)");
        // A message still sending when the process ended never went out.
        mDb.execSQL("UPDATE " + TABLE + " SET status = ? WHERE status = ?",
                new Object[]{MessageStatus.Failed.ordinal(), MessageStatus.Sending.ordinal()});
        // These registrations run on every start that opens a database, including an account
        // switch.
        SocketManager socketManager = SocketManager.getInstance();
        socketManager.registerReceivedProcessor(PackageProto.ClientEntityType.ClientMessage, new MessageReceivedProcessor());
        socketManager.registerReceivedProcessor(PackageProto.ClientEntityType.ClientShare, new ShareReceivedProcessor());
        socketManager.registerReceivedProcessor(PackageProto.ClientEntityType.ClientClipboard, new ClipboardReceivedProcessor());
    }

    /**
     * Only sets the cancel flags; each transfer thread removes its own entry when it ends. The
     * listener lists and the executor stay for a later start.
     */
    public synchronized void stop() {
        mLogger.debug("stop");
        for (AtomicBoolean cancel : mTransfers.values()) {
            cancel.set(true);
        }
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Sends the clipboard text to the computer; only a manual send waits for the answer, told in a
     * toast. Text that just came from the computer is not sent back automatically.
     */
    public void sendToClipboard(final MessageProto.ClipboardEntity clipboardEntity, final boolean manual) {
        // Only automatic sends are filtered, so a manual send of the same text still goes out.
        // Because equals is called on the content, a null mReceivedClipboard never matches.
        if (!manual && clipboardEntity.getContent().equals(mReceivedClipboard)) {
            return;
        }
        SocketManager.getInstance().sendRequest(new RequestProcessor(ServerEntityType.Clipboard, manual) {
            @Override
            protected ByteString getContent() {
                return clipboardEntity.toByteString();
            }

            @Override
            public void onResponse(FeedbackEntity feedback) {
                // A manual send gets a toast whichever way the answer goes.
                ToastUtil.getInstance().showShortToast(feedback.getError() == FeedbackError.Ok
                        ? R.string.clipboard_sent : R.string.clipboard_not_sent);
            }

            @Override
            public void onFailed() {
                // A failure with no answer stays silent for an automatic send.
                if (manual) {
                    ToastUtil.getInstance().showShortToast(R.string.clipboard_not_sent);
                }
            }
        });
    }

    /**
     * Core process: puts the computer's clipboard text on the phone's clipboard when clipboard
     * sync is on; false when it is off.
     */
    public boolean receiveClipboard(String text) {
        // With sync off, the text is neither remembered nor put on the clipboard.
        if (!SettingManager.getInstance().isEnableSyncClipboard()) {
            return false;
        }
        // Remembered before the clip is set, so an automatic send caused by this very clipboard
        // change already finds it.
        mReceivedClipboard = text;
        ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }

    public void registerMessageListener(MessageListener listener) {
        // In the core process a null listener is ignored; in the UI process it is passed to the
        // service as it is.
        if (mIsInUIProcess) {
            mMessageService.registerMessageListener(listener);
        } else if (listener != null) {
            mMessageListeners.register(listener);
        }
    }

    public void unregisterMessageListener(MessageListener listener) {
        if (mIsInUIProcess) {
            mMessageService.unregisterMessageListener(listener);
        } else if (listener != null) {
            mMessageListeners.unregister(listener);
        }
    }

    public void registerMessageFileTransferListener(MessageFileTransferListener listener) {
        if (mIsInUIProcess) {
            mMessageService.registerMessageFileTransferListener(listener);
        } else if (listener != null) {
            mFileTransferListeners.register(listener);
        }
    }

    public void unregisterMessageFileTransferListener(MessageFileTransferListener listener) {
        if (mIsInUIProcess) {
            mMessageService.unregisterMessageFileTransferListener(listener);
        } else if (listener != null) {
            mFileTransferListeners.unregister(listener);
        }
    }

    public MessageError sendTextMessage(String text) {
        if (mIsInUIProcess) {
            return mMessageService.sendTextMessage(text);
        }
        // Null or empty text is refused before any row is written.
        if (TextUtils.isEmpty(text)) {
            return MessageError.InvalidParam;
        }
        Message message = new Message();
        message.setType(MessageType.Text);
        message.setContent(text);
        return send(message);
    }

    public MessageError sendFileMessage(String accountId, String filePath) {
        // accountId is only passed on to the remote service; the core side sends to whichever
        // computer is currently paired.
        return mIsInUIProcess ? mMessageService.sendFileMessage(accountId, filePath) : sendFile(MessageType.File, filePath);
    }

    public MessageError sendPictureMessage(String accountId, String filePath) {
        return mIsInUIProcess ? mMessageService.sendPictureMessage(accountId, filePath) : sendFile(MessageType.Picture, filePath);
    }

    private MessageError sendFile(MessageType type, String filePath) {
        // String.valueOf turns a null path into the text "null", so a null path ends as
        // FileNotFound rather than throwing.
        File file = new File(String.valueOf(filePath));
        if (!file.isFile()) {
            return MessageError.FileNotFound;
        }
        Message message = new Message();
        message.setType(type);
        message.setFileOriginalPath(filePath);
        message.setFileLocalPath(filePath);
        message.setFileMimeType(FileUtil.getMimeType(filePath));
        message.setFileSize(file.length());
        if (type == MessageType.Picture) {
            // inJustDecodeBounds reads only the picture's size without decoding pixels; when the
            // image cannot be decoded, outWidth and outHeight are -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            message.setWidth(options.outWidth);
            message.setHeight(options.outHeight);
        }
        return send(message);
    }

    /**
     * Stores a new message as Sending to the paired computer, tells it and starts its delivery.
     */
    private MessageError send(Message message) {
        // Pairing is checked before any id is made, so an unpaired send leaves no row.
        if (!PairManager.getInstance().isPaired()) {
            return MessageError.NotPaired;
        }
        // A fresh UUID string, which MessageRequestProcessor later parses back with
        // UUID.fromString to build the package id.
        message.setMessageId(UUID.randomUUID().toString());
        message.setParticipant(PairManager.getInstance().getClientId());
        message.setDateTime(System.currentTimeMillis());
        message.setStatus(MessageStatus.Sending);
        // insert fails when no database is open or when the message_id is already stored.
        if (!insert(message)) {
            return MessageError.Unknown;
        }
        // Listeners hear onMessageSend before delivery starts, so a status change cannot reach
        // them ahead of the new message.
        notifyListeners(SEND, message);
        deliver(message);
        return MessageError.Ok;
    }

    /**
     * Sends the message's package; a file not yet uploaded is uploaded first, with its progress.
     */
    private void deliver(final Message message) {
        // A text, or a file whose upload already worked (such as a resend after only the package
        // failed), goes straight to the package.
        if (message.getType() == MessageType.Text || message.getFileDownloadUrl() != null) {
            SocketManager.getInstance().sendRequest(new MessageRequestProcessor(message));
            return;
        }
        // The cancel flag is registered and progress 0 announced before the thread runs, so
        // cancelTransferMessage can find the transfer right away.
        final AtomicBoolean cancel = startTransfer(message);
        mTransferExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileTransferUtil.FileTransferResult result;
                try {
                    result = FileTransferUtil.uploadMessageFile(new File(message.getFileLocalPath()), new TransferProgress(message), cancel);
                } catch (IOException e) {
                    // Any IOException from the upload is reported as FileNotFound, and the message
                    // turns Failed.
                    mTransfers.remove(message.getMessageId());
                    setStatus(message, MessageStatus.Failed, MessageError.FileNotFound);
                    return;
                }
                // The flag is removed before the outcome is handled, so a later resend can
                // register a new flag under the same id.
                mTransfers.remove(message.getMessageId());
                if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok) {
                    // The URL is saved with the message, so a resend after a package failure skips
                    // the upload. Progress is not a table column, so the -1 lives only in this
                    // in-memory copy.
                    message.setFileDownloadUrl(result.mResult);
                    message.setProgress(-1);
                    save(message);
                    SocketManager.getInstance().sendRequest(new MessageRequestProcessor(message));
                } else {
                    setStatus(message, MessageStatus.Failed, toMessageError(result.mErrorCode));
                }
            }
        });
    }

    /**
     * The web API's refusals that the transfer names alike (FileTooLarge, LackOfTraffic) keep their
     * name; any other failure is Unknown.
     */
    private static MessageError toMessageError(FileTransferUtil.FileTransferError error) {
        try {
            // Matching is by constant name: a FileTransferError named FileTooLarge becomes
            // MessageError.FileTooLarge, while a name that MessageError lacks throws
            // IllegalArgumentException.
            return MessageError.valueOf(error.name());
        } catch (IllegalArgumentException e) {
            return MessageError.Unknown;
        }
    }

    /**
     * Sends a failed message of this chat again.
     */
    public MessageError resendMessage(Message message) {
        if (mIsInUIProcess) {
            return mMessageService.resendMessage(message);
        }
        // The stored row is used, not the caller's copy, so the check and the resend rely on what
        // the database holds. A null message, or one that was never stored, is InvalidParam.
        Message stored = message != null ? find(message.getMessageId()) : null;
        if (stored == null || stored.getStatus() != MessageStatus.Failed) {
            return MessageError.InvalidParam;
        }
        if (!PairManager.getInstance().isPaired()) {
            return MessageError.NotPaired;
        }
        // The message is set back to Sending, its error cleared to Ok and the change announced
        // before delivery starts again.
        setStatus(stored, MessageStatus.Sending, MessageError.Ok);
        deliver(stored);
        return MessageError.Ok;
    }

    /**
     * Removes the messages (their transfers stop); each is told with status Deleted.
     */
    public void deleteMessage(List<Message> messages) {
        if (mIsInUIProcess) {
            mMessageService.deleteMessage(messages);
            return;
        }
        for (Message message : messages) {
            // Only sets the cancel flag; a running transfer ends on its own thread.
            cancelTransferMessage(message);
            // The lock is taken once per message, so the database may close between two deletes;
            // the remaining messages are then only announced as Deleted.
            synchronized (this) {
                if (mDb != null) {
                    mDb.delete(TABLE, "message_id = ?", new String[]{message.getMessageId()});
                }
            }
            // Deleted is set only on the passed copy and announced, since no row is left to save
            // it in.
            message.setStatus(MessageStatus.Deleted);
            notifyListeners(STATUS, message);
        }
    }

    /**
     * Downloads a received file into the download path; listener, when given, is registered for
     * the progress.
     */
    public void downloadMessage(Message message, MessageFileTransferListener listener) {
        if (mIsInUIProcess) {
            mMessageService.downloadMessage(message, listener);
            return;
        }
        // The listener joins the core list and stays registered after the download; a null
        // listener is skipped.
        registerMessageFileTransferListener(listener);
        Message stored = find(message.getMessageId());
        // No download starts without a stored URL or while a transfer of the same message is
        // running, so a repeated request does not start a second one.
        if (stored != null && stored.getFileDownloadUrl() != null && !mTransfers.containsKey(stored.getMessageId())) {
            download(stored);
        }
    }

    private void download(final Message message) {
        final AtomicBoolean cancel = startTransfer(message);
        mTransferExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The file keeps the computer's file name; if a file of that name exists, the
                // current milliseconds and an underscore are put in front, as in 123_report.pdf.
                File dir = new File(SettingManager.getInstance().getDownloadPath());
                File file = new File(dir, getFileName(message));
                if (file.exists()) {
                    file = new File(dir, System.currentTimeMillis() + "_" + file.getName());
                }
                FileTransferUtil.FileTransferResult result = null;
                try {
                    // If the folder cannot be made, result stays null and the download counts as
                    // failed without any network call.
                    if (dir.isDirectory() || dir.mkdirs()) {
                        result = FileTransferUtil.downloadFile(message.getFileDownloadUrl(), 0, new FileOutputStream(file), new TransferProgress(message), cancel);
                    }
                } catch (IOException e) {
                    mLogger.warn("download " + file + " failed: " + e);
                }
                mTransfers.remove(message.getMessageId());
                // A null result covers both an IOException and a missing folder.
                boolean ok = result != null && result.mErrorCode == FileTransferUtil.FileTransferError.Ok;
                if (ok) {
                    message.setFileLocalPath(file.getAbsolutePath());
                } else {
                    // A download that did not end Ok deletes its file, so no partial file is left.
                    file.delete();
                }
                // The status stays as it was; only the error, progress -1 and, on success, the
                // local path change, and setStatus saves and announces them.
                setStatus(message, message.getStatus(), ok ? MessageError.Ok : MessageError.Unknown);
            }
        });
    }

    public void cancelTransferMessage(Message message) {
        if (mIsInUIProcess) {
            mMessageService.cancelTransferMessage(message);
            return;
        }
        // An unknown id, or a transfer that has already finished, has no flag, and nothing
        // happens.
        AtomicBoolean cancel = mTransfers.get(message.getMessageId());
        if (cancel != null) {
            cancel.set(true);
        }
    }

    /**
     * Up to count messages of the paired computer older than message (the newest when it is
     * null), newest first, told to listener.
     */
    public void queryMessage(Message message, int count, MessageQueryListener listener) {
        if (mIsInUIProcess) {
            mMessageService.queryMessage(message, count, listener);
        } else if (listener != null) {
            List<Message> messages = new ArrayList<>();
            // Long.MAX_VALUE for both bounds makes a null message start from the newest. The pair
            // (date_time, _id) breaks ties: after a page ending at date_time 5 with _id 8, the
            // next page starts at _id 7 of the same time, so messages sharing a timestamp are
            // neither skipped nor repeated.
            String time = String.valueOf(message != null ? message.getDateTime() : Long.MAX_VALUE);
            String id = String.valueOf(message != null ? message.getId() : Long.MAX_VALUE);
            synchronized (this) {
                if (mDb != null) {
                    Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE + " WHERE participant = ?"
                                    + " AND (date_time < ? OR (date_time = ? AND _id < ?)) ORDER BY date_time DESC, _id DESC LIMIT ?",
                            new String[]{String.valueOf(PairManager.getInstance().getClientId()), time, time, id, String.valueOf(count)});
                    while (cursor.moveToNext()) {
                        messages.add(fromCursor(cursor));
                    }
                    cursor.close();
                }
            }
            // The listener is called outside the instance lock, and gets an empty list when no
            // database is open.
            try {
                listener.onResult(messages);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While a chat is visible, messages received from its computer raise no notification.
     */
    public void setChatVisibility(String accountId, boolean visible) {
        if (mIsInUIProcess) {
            mMessageService.setChatVisibility(accountId, visible);
        } else {
            // Only one chat counts as visible. Hiding any chat clears the value, even when a
            // different chat was the one shown.
            mVisibleChat = visible ? accountId : null;
        }
    }

    /**
     * Core process: stores and tells a message from the computer, with a notification that opens
     * the chat unless it is visible, and downloads its file when auto-download is on. A message
     * received before is dropped.
     */
    public void receiveMessage(Message message) {
        // The phone's time keeps the chat in the order messages came.
        message.setDateTime(System.currentTimeMillis());
        // insert fails for a message_id already stored, so a message the computer sends again is
        // neither announced nor notified twice. It also fails when no database is open.
        if (!insert(message)) {
            return;
        }
        notifyListeners(RECEIVED, message);
        // The comparison is with the participant, so setChatVisibility must be given the
        // participant's id for this to match.
        if (!TextUtils.equals(mVisibleChat, message.getParticipant())) {
            showNotification(message);
        }
        // Auto-download is checked only on receipt; turning it on later does not fetch older
        // files.
        if (message.getType() != MessageType.Text && message.getFileDownloadUrl() != null
                && SettingManager.getInstance().isEnableAutoDownload()) {
            download(message);
        }
    }

    private void showNotification(Message message) {
        // The notification shows the message text or, for a file or picture, its file name.
        String text = message.getType() == MessageType.Text ? message.getContent() : getFileName(message);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        Intent intent = new Intent(mContext, MainActivity.class).putExtra(MainActivity.ACTION_SHOW_CHAT, true)
                .putExtra(MainActivity.KEY_CHAT_ID, message.getParticipant()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.remote_view_message);
        remoteViews.setImageViewResource(R.id.avatar, R.drawable.paired_pc);
        remoteViews.setTextViewText(R.id.title, PairManager.getInstance().getClientName());
        remoteViews.setTextViewText(R.id.content, text);
        // The same request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras, so the notification opens the chat of the latest message.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.mipmap.icon_app_notification)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID_MESSAGE, builder.build());
    }

    /**
     * The file's name without the computer's folders (either separator); the messageId when it
     * has none that could be a file name.
     */
    public static String getFileName(Message message) {
        // String.valueOf lets the substring work on a null path; the null check below still
        // returns the messageId for that case.
        String path = String.valueOf(message.getFileOriginalPath());
        // lastIndexOf gives -1 when there is no separator, so the +1 keeps the whole path. For
        // instance, C:\docs\a.txt gives a.txt, and a path ending in a separator gives an empty
        // name, which falls back to the messageId.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        return name.isEmpty() || name.equals(".") || name.equals("..") || message.getFileOriginalPath() == null
                ? message.getMessageId() : name;
    }

    private AtomicBoolean startTransfer(Message message) {
        AtomicBoolean cancel = new AtomicBoolean();
        // A second transfer under the same id replaces the earlier flag in the map.
        mTransfers.put(message.getMessageId(), cancel);
        message.setProgress(0);
        notifyProgress(message);
        return cancel;
    }

    private void setStatus(Message message, MessageStatus status, MessageError error) {
        message.setStatus(status);
        message.setError(error);
        // Progress is reset to -1 on every status change, so listeners see that no transfer is
        // running.
        message.setProgress(-1);
        save(message);
        notifyListeners(STATUS, message);
    }

    private synchronized boolean insert(Message message) {
        if (mDb == null) {
            return false;
        }
        // id is -1 when the row is ignored because its message_id already exists, and the message
        // keeps that -1 as its id.
        long id = mDb.insertWithOnConflict(TABLE, null, toValues(message), SQLiteDatabase.CONFLICT_IGNORE);
        message.setId(id);
        return id != -1;
    }

    private synchronized void save(Message message) {
        if (mDb != null) {
            // Rows are matched by message_id, so a message that was never inserted changes
            // nothing.
            mDb.update(TABLE, toValues(message), "message_id = ?", new String[]{message.getMessageId()});
        }
    }

    private synchronized Message find(String messageId) {
        Message message = null;
        if (mDb != null && messageId != null) {
            Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE + " WHERE message_id = ?", new String[]{messageId});
            if (cursor.moveToFirst()) {
                message = fromCursor(cursor);
            }
            cursor.close();
        }
        return message;
    }

    private static ContentValues toValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getMessageId());
        values.put("participant", message.getParticipant());
        // Enums are stored by ordinal, so reordering or inserting constants in MessageStatus,
        // MessageError or MessageType changes what old rows mean.
        values.put("status", message.getStatus().ordinal());
        values.put("error", message.getError().ordinal());
        values.put("type", message.getType().ordinal());
        values.put("content", message.getContent());
        values.put("date_time", message.getDateTime());
        values.put("file_original_path", message.getFileOriginalPath());
        values.put("mime_type", message.getFileMimeType());
        values.put("download_url", message.getFileDownloadUrl());
        values.put("file_size", message.getFileSize());
        values.put("local_path", message.getFileLocalPath());
        values.put("width", message.getWidth());
        values.put("height", message.getHeight());
        values.put("orientation", message.getOrientation());
        return values;
    }

    /**
     * Columns in the order of the table.
     */
    private static Message fromCursor(Cursor cursor) {
        Message message = new Message();
        // Index 0 is _id and the rest follow the CREATE TABLE in start; these indexes must track
        // that statement.
        message.setId(cursor.getLong(0));
        message.setMessageId(cursor.getString(1));
        message.setParticipant(cursor.getString(2));
        // An ordinal beyond the enum's constants throws ArrayIndexOutOfBoundsException.
        message.setStatus(MessageStatus.values()[cursor.getInt(3)]);
        message.setError(MessageError.values()[cursor.getInt(4)]);
        message.setType(MessageType.values()[cursor.getInt(5)]);
        message.setContent(cursor.getString(6));
        message.setDateTime(cursor.getLong(7));
        message.setFileOriginalPath(cursor.getString(8));
        message.setFileMimeType(cursor.getString(9));
        message.setFileDownloadUrl(cursor.getString(10));
        message.setFileSize(cursor.getLong(11));
        message.setFileLocalPath(cursor.getString(12));
        message.setWidth(cursor.getInt(13));
        message.setHeight(cursor.getInt(14));
        message.setOrientation(cursor.getInt(15));
        return message;
    }

    private void notifyListeners(int event, Message message) {
        // beginBroadcast and finishBroadcast must pair up; the lock keeps a second thread from
        // starting a broadcast in between.
        synchronized (mMessageListeners) {
            int count = mMessageListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    MessageListener listener = mMessageListeners.getBroadcastItem(i);
                    if (event == SEND) {
                        listener.onMessageSend(message);
                    } else if (event == STATUS) {
                        listener.onMessageStatusChanged(message);
                    } else {
                        listener.onMessageReceived(message);
                    }
                } catch (RemoteException e) {
                    // A listener whose process has died raises RemoteException; it is skipped and
                    // the rest are still told.
                    e.printStackTrace();
                }
            }
            mMessageListeners.finishBroadcast();
        }
    }

    private void notifyProgress(Message message) {
        synchronized (mFileTransferListeners) {
            int count = mFileTransferListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mFileTransferListeners.getBroadcastItem(i).onTransferProgress(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mFileTransferListeners.finishBroadcast();
        }
    }

    /**
     * Tells the transfer listeners each new whole percentage of a message's transfer.
     */
    private class TransferProgress implements FileTransferUtil.ProgressListener {
        private final Message mMessage;

        TransferProgress(Message message) {
            mMessage = message;
        }

        @Override
        public void onProgress(long done, long total) {
            // Whole percent by integer division, capped at 100: 1500 of 4000 bytes gives 37, and
            // an unknown total of 0 or less stays at 0. Listeners are told only when the whole
            // percent changes.
            long percent = total > 0 ? Math.min(100, done * 100 / total) : 0;
            if (percent != mMessage.getProgress()) {
                mMessage.setProgress(percent);
                notifyProgress(mMessage);
            }
        }
    }

    /**
     * The package of a chat message: its id is the messageId, so a resend goes under the same id.
     * The computer's answer makes it Sent or Failed.
     */
    private class MessageRequestProcessor extends RequestProcessor {
        private final Message mMessage;
        private final ByteString mMessageId;

        MessageRequestProcessor(Message message) {
            super(ServerEntityType.Message, true);
            mMessage = message;
            // A messageId that is not a UUID string makes UUID.fromString throw
            // IllegalArgumentException here.
            mMessageId = ByteString.copyFrom(CommonUtil.getUUIDBytes(UUID.fromString(message.getMessageId())));
        }

        @Override
        public ByteString getId() {
            return mMessageId;
        }

        @Override
        protected ByteString getContent() {
            return mMessage.toEntity().toByteString();
        }

        @Override
        public void onResponse(FeedbackEntity feedback) {
            // Any error other than Ok in the computer's answer marks the message Failed with
            // Unknown.
            boolean ok = feedback.getError() == FeedbackError.Ok;
            setStatus(mMessage, ok ? MessageStatus.Sent : MessageStatus.Failed, ok ? MessageError.Ok : MessageError.Unknown);
        }

        @Override
        public void onFailed() {
            // Getting no answer at all also makes the message Failed, which is the status
            // resendMessage requires.
            setStatus(mMessage, MessageStatus.Failed, MessageError.Unknown);
        }
    }
}
