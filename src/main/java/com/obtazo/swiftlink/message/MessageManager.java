package com.obtazo.swiftlink.message;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.message.entity.MessageProto;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Chat with the paired computer, split across two processes like PairManager. In the UI process
 * every call goes to the remote core's MessageService. In the core process messaging is a
 * placeholder for now (issue 6): listeners are kept, nothing is sent (MessageError.Unknown) and
 * a query finds no message.
 */
public class MessageManager {
    private Logger mLogger;

    private static volatile MessageManager _instance;
    public static MessageManager getInstance() {
        if (_instance == null) {
            synchronized (MessageManager.class) {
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

    private RemoteCoreManager.MessageService mMessageService = null;
    private RemoteCallbackList<MessageListener> mMessageListeners = null;
    private RemoteCallbackList<MessageFileTransferListener> mFileTransferListeners = null;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();

    public void init(Context context) {
        if (mIsInUIProcess) {
            mMessageService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.MessageService.class);
        } else {
            mMessageListeners = new RemoteCallbackList<MessageListener>();
            mFileTransferListeners = new RemoteCallbackList<MessageFileTransferListener>();
        }
    }

    public void start(Context context, String accountId) {
        mLogger.debug("start:" + accountId);
    }

    public void stop() {
        mLogger.debug("stop");
    }

    public void sendToClipboard(MessageProto.ClipboardEntity clipboardEntity, boolean manual) {
        mLogger.debug("clipboard not sent, manual:" + manual);
    }

    public void registerMessageListener(MessageListener listener) {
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
        return mIsInUIProcess ? mMessageService.sendTextMessage(text) : MessageError.Unknown;
    }

    public MessageError sendFileMessage(String accountId, String filePath) {
        return mIsInUIProcess ? mMessageService.sendFileMessage(accountId, filePath) : MessageError.Unknown;
    }

    public MessageError sendPictureMessage(String accountId, String filePath) {
        return mIsInUIProcess ? mMessageService.sendPictureMessage(accountId, filePath) : MessageError.Unknown;
    }

    public MessageError resendMessage(Message message) {
        return mIsInUIProcess ? mMessageService.resendMessage(message) : MessageError.Unknown;
    }

    public void deleteMessage(List<Message> messages) {
        if (mIsInUIProcess) {
            mMessageService.deleteMessage(messages);
        }
    }

    public void downloadMessage(Message message, MessageFileTransferListener listener) {
        if (mIsInUIProcess) {
            mMessageService.downloadMessage(message, listener);
        }
    }

    public void cancelTransferMessage(Message message) {
        if (mIsInUIProcess) {
            mMessageService.cancelTransferMessage(message);
        }
    }

    /**
     * Up to count messages older than message (the newest when it is null), told to listener.
     */
    public void queryMessage(Message message, int count, MessageQueryListener listener) {
        if (mIsInUIProcess) {
            mMessageService.queryMessage(message, count, listener);
        } else if (listener != null) {
            try {
                listener.onResult(new ArrayList<Message>());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setChatVisibility(String accountId, boolean visible) {
        if (mIsInUIProcess) {
            mMessageService.setChatVisibility(accountId, visible);
        }
    }
}
