/*
 * Holds a chat's rows in mMessages, kept sorted by time and then id, and renders each from one row
 * layout whose parts are shown or hidden per message. Transfer progress arrives through a binder
 * listener, is posted to the main thread and merged into the matching row in place. Clicks and
 * long presses read the message from the view tag and hand it to MessageManager. The listener is
 * registered when the adapter is built, so destroy must be called to unregister it.
 */
package com.obtazo.swiftlink.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.MessageFileTransferListener;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageStatus;
import com.obtazo.swiftlink.message.entity.MessageType;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.SpaceFormatUtil;
import com.obtazo.swiftlink.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chat rows of one client, oldest first: sent rows on the right, received on the left, each with
 * its text, picture or file, time, status and transfer progress. Tapping a transfer cancels it, a
 * failed message resends it, a file opens it once it is on the phone, a received file downloads
 * it; a long press asks to delete. It follows transfer progress until destroy.
 */
public class MessageAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
    private final Context mContext;
    private final List<Message> mMessages = new ArrayList<>();
    /**
     * Binder callbacks arrive on a binder thread; posting through this main-thread handler keeps
     * every change to mMessages and every notifyDataSetChanged on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MessageFileTransferListener.Stub mTransferListener = new MessageFileTransferListener.Stub() {
        @Override
        public void onTransferProgress(final Message message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessages(message);
                }
            });
        }
    };

    public MessageAdapter(Context context) {
        mContext = context;
        MessageManager.getInstance().registerMessageFileTransferListener(mTransferListener);
    }

    /**
     * Adds a page of messages (newer or older) that are not yet shown, then sorts by time (and
     * by storage order within the same millisecond).
     */
    public void addData(List<Message> messages) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            // contains uses Message.equals, so that method decides which incoming messages count
            // as already shown and get skipped.
            if (message != null && !mMessages.contains(message)) {
                mMessages.add(message);
            }
        }
        // The whole list is re-sorted after each addition; two messages in the same millisecond
        // with ids 7 and 5 end up as 5, then 7.
        Collections.sort(mMessages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                int byTime = Long.compare(a.getDateTime(), b.getDateTime());
                return byTime != 0 ? byTime : Long.compare(a.getId(), b.getId());
            }
        });
        notifyDataSetChanged();
    }

    public void addData(Message message) {
        addData(Collections.singletonList(message));
    }

    public void deleteMessages(Message message) {
        if (mMessages.remove(message)) {
            notifyDataSetChanged();
        }
    }

    public void updateMessages(Message message) {
        int index = mMessages.indexOf(message);
        if (index >= 0) {
            // The shown object is updated rather than replaced, so view tags still holding it see
            // the new state.
            mMessages.get(index).update(message);
            notifyDataSetChanged();
        }
    }

    /**
     * The oldest message shown, the anchor for loading older ones; null when empty.
     */
    public Message getOldestItem() {
        return mMessages.isEmpty() ? null : mMessages.get(0);
    }

    public void destroy() {
        MessageManager.getInstance().unregisterMessageFileTransferListener(mTransferListener);
        // Callbacks posted before this still run later, but updateMessages then finds no match and
        // does nothing.
        mMessages.clear();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same layout, so a recycled view may have shown any other message;
        // each part below is set again for this one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_message_text, parent, false);
        Message message = getItem(position);
        boolean received = message.getStatus() == MessageStatus.Received;
        ((LinearLayout) view).setGravity(received ? Gravity.START : Gravity.END);

        String local = getLocalFile(message);
        Bitmap picture = null;
        if (message.getType() == MessageType.Picture && local != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a reduced size aimed at about 320 pixels on the long side. A 1280x720
            // picture gives 1280/320 = 4, a quarter of each side; anything under 640 gives 1, the
            // full size; the max with 1 also covers a size of 0.
            options.inSampleSize = Math.max(1, Math.max(message.getWidth(), message.getHeight()) / 320);
            // When the file cannot be decoded, picture stays null and the row falls back to the
            // text view.
            picture = BitmapFactory.decodeFile(local, options);
        }
        ImageView imgPicture = (ImageView) view.findViewById(R.id.imgMessagePicture);
        imgPicture.setImageBitmap(picture);
        imgPicture.setVisibility(picture != null ? View.VISIBLE : View.GONE);
        TextView txtContent = (TextView) view.findViewById(R.id.txtMessageContent);
        // A non-text message shows its file name and formatted size, and this text is what appears
        // when no picture was decoded.
        txtContent.setText(message.getType() == MessageType.Text ? message.getContent()
                : MessageManager.getFileName(message) + "  " + SpaceFormatUtil.toString(message.getFileSize()));
        txtContent.setVisibility(picture != null ? View.GONE : View.VISIBLE);

        ProgressBar prgTransfer = (ProgressBar) view.findViewById(R.id.prgMessageTransfer);
        // A progress of zero or more is treated as a transfer in progress. A negative one hides
        // the bar and is clamped to 0 for it.
        prgTransfer.setVisibility(message.getProgress() >= 0 ? View.VISIBLE : View.GONE);
        prgTransfer.setProgress((int) Math.max(0, message.getProgress()));

        // The first matching case wins: a running transfer, then sending, sent and failed. Only
        // file messages with other statuses get the open or download hint, and other text messages
        // get no status.
        String status = "";
        if (message.getProgress() >= 0) {
            status = mContext.getString(R.string.message_transferring, (int) message.getProgress());
        } else if (message.getStatus() == MessageStatus.Sending) {
            status = mContext.getString(R.string.sending);
        } else if (message.getStatus() == MessageStatus.Sent) {
            status = mContext.getString(R.string.message_status_sent);
        } else if (message.getStatus() == MessageStatus.Failed) {
            status = mContext.getString(R.string.message_status_failed);
        } else if (message.getType() != MessageType.Text) {
            status = mContext.getString(local != null ? R.string.message_tap_to_open : R.string.message_tap_to_download);
        }
        ((TextView) view.findViewById(R.id.txtMessageInfo)).setText(
                TimeUtil.getSimpleChatTimeString(message.getDateTime(), 1) + "  " + status);

        // The tag carries the message to onClick and onLongClick, and it is set on each bind
        // because views are reused.
        view.setTag(message);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return view;
    }

    /**
     * The message's file on this phone, or null when it is not (or no longer) there.
     */
    private static String getLocalFile(Message message) {
        String path = message.getFileLocalPath();
        // A path alone is not enough: the file must still exist as a regular file, otherwise the
        // message counts as not on the phone.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onClick(View v) {
        Message message = (Message) v.getTag();
        MessageManager manager = MessageManager.getInstance();
        // Checked in the same order as the status text, so a tap does what the row says. A sent
        // file no longer on the phone matches no case, and the tap does nothing.
        if (message.getProgress() >= 0) {
            manager.cancelTransferMessage(message);
        } else if (message.getStatus() == MessageStatus.Failed) {
            manager.resendMessage(message);
        } else if (message.getType() != MessageType.Text && getLocalFile(message) != null) {
            FileUtil.openFile(mContext, message.getFileMimeType(), message.getFileLocalPath());
        } else if (message.getStatus() == MessageStatus.Received && message.getType() != MessageType.Text) {
            // The adapter's own listener is passed so the download's progress reaches
            // updateMessages.
            manager.downloadMessage(message, mTransferListener);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final Message message = (Message) v.getTag();
        DialogUtil.showDialogWithOK(mContext, R.string.message_delete_confirm, R.string.message_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is not removed here; deleteMessages is what takes it out of the
                        // list.
                        MessageManager.getInstance().deleteMessage(Collections.singletonList(message));
                    }
                });
        return true;
    }
}
