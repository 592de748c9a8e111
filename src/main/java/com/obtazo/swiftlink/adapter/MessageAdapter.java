package com.obtazo.swiftlink.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.entity.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chat rows of one client, oldest first. Each row shows the text, or the file name of a file
 * message, with its time and status.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Message> mMessages = new ArrayList<>();

    public MessageAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds a page of messages (newer or older) that are not yet shown, then sorts by time.
     */
    public void addData(List<Message> messages) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            if (message != null && !mMessages.contains(message)) {
                mMessages.add(message);
            }
        }
        Collections.sort(mMessages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return a.getDateTime() < b.getDateTime() ? -1 : (a.getDateTime() == b.getDateTime() ? 0 : 1);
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
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_message_text, parent, false);
        Message message = getItem(position);
        String text = message.getContent();
        if (TextUtils.isEmpty(text)) {
            String path = message.getFileLocalPath() != null ? message.getFileLocalPath() : message.getFileOriginalPath();
            text = path != null ? new File(path).getName() : "";
        }
        ((TextView) view.findViewById(R.id.txtMessageContent)).setText(text);
        ((TextView) view.findViewById(R.id.txtMessageInfo)).setText(
                DateFormat.format("MM-dd HH:mm", message.getDateTime()) + "  " + message.getStatus());
        return view;
    }
}
