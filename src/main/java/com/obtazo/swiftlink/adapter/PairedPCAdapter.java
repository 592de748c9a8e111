/*
 * Shows paired computer entries in a list, with each row giving the computer's name, its
 * connection icons and its latest message with that message's time. Data comes in through setData
 * and addData. The status and message setters change the entry at index 0 and refresh only when
 * asked. getView fills a reused row through a ViewHolder, may hand the status icon to a status
 * listener while the network guide is on, and sets a click handler that shares one timestamp
 * across all rows.
 */
package com.obtazo.swiftlink.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.pair.entity.PairedPCInfo;
import com.obtazo.swiftlink.ui.NetworkGuideMaskDialog;
import com.obtazo.swiftlink.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class PairedPCAdapter extends BaseAdapter {
    private Context mContext;
    private List<PairedPCInfo> mPairedPC = new ArrayList<>();
    private OnItemClickListener mListener;
    private OnStatusViewListener mStatusViewListener = null;
    /**
     * Time in milliseconds of the last accepted click, shared by every row. It starts at 0, so the
     * first click always passes the one-second check.
     */
    private long mEventRaiseTime = 0;
    NetworkGuideMaskDialog mNetworkGuideMaskDialog = null;

    public PairedPCAdapter(Context context) {
        mContext = context;
    }

    /**
     * Empties the held list in place and puts the single entry into it. After setData(List), that
     * list is the caller's own list. A null entry is still added, giving a count of one, and
     * getView then skips binding for that row.
     */
    public void setData(PairedPCInfo data, boolean update) {
        mPairedPC.clear();
        mPairedPC.add(data);
        if (update) {
            notifyDataSetChanged();
        }
    }

    /**
     * The list is held, not copied, so later clear and addAll calls here also change the caller's
     * list. A null list is held as a new empty one, so it gives a count of zero.
     */
    public void setData(List<PairedPCInfo> data, boolean update) {
        mPairedPC = data != null ? data : new ArrayList<PairedPCInfo>();
        if (update) {
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list changes nothing and gives no refresh, even when update is true.
     */
    public void addData(List<PairedPCInfo> data, boolean update) {
        if (data != null && data.size() != 0) {
            mPairedPC.addAll(data);
            if (update) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts on getItem(0) only. It does nothing, including no refresh, when the list is empty.
     */
    public void setIsLocal(String clientId, boolean local, boolean update) {
        if (mPairedPC != null && mPairedPC.size() > 0) {
            PairedPCInfo pairedPCInfo = (PairedPCInfo) getItem(0);

            if (pairedPCInfo != null) {
                pairedPCInfo.setLocal(local);

                if (update) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setIsOnline(String clientId, boolean online, boolean update) {
        if (mPairedPC != null && mPairedPC.size() > 0) {
            PairedPCInfo pairedPCInfo = (PairedPCInfo) getItem(0);

            if (pairedPCInfo != null) {
                pairedPCInfo.setOnline(online);

                if (update) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets both flags before the single optional refresh, so the row is redrawn once rather than
     * twice.
     */
    public void setIsOnlineOrLocal(String clientId, boolean online, boolean local, boolean update) {
        if (mPairedPC != null && mPairedPC.size() > 0) {
            PairedPCInfo pairedPCInfo = (PairedPCInfo) getItem(0);

            if (pairedPCInfo != null) {
                pairedPCInfo.setOnline(online);
                pairedPCInfo.setLocal(local);

                if (update) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null message clears the text and sets the time to 0, which getView reads as "no message"
     * and hides both text views.
     */
    public void setLatestMessage(Message message, boolean update) {
        if (mPairedPC != null && mPairedPC.size() > 0) {
            PairedPCInfo pairedPCInfo = (PairedPCInfo) getItem(0);

            if (pairedPCInfo != null) {
                if (message != null) {
                    pairedPCInfo.setLatestMessage(message.getContent());
                    pairedPCInfo.setLatestMessageTime(message.getDateTime());
                } else {
                    pairedPCInfo.setLatestMessage(null);
                    pairedPCInfo.setLatestMessageTime(0L);
                }

                if (update) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mPairedPC == null ? 0 : mPairedPC.size();
    }

    @Override
    public Object getItem(final int position) {
        // Returns null on an empty list. Otherwise a position outside the list makes get throw.
        return (mPairedPC != null && mPairedPC.size() > 0) ? mPairedPC.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so the root's layout_ attributes from the XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.item_paired_device, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgComputer = (ImageView) convertView.findViewById(R.id.imgComputer);
            viewHolder.imgConnectStatus = (ImageView) convertView.findViewById(R.id.imgConnectStatus);
            viewHolder.txtWhoDevice = (TextView) convertView.findViewById(R.id.txtWhoDevice);
            viewHolder.txtLatestMessage = (TextView) convertView.findViewById(R.id.txtLatestMessage);
            viewHolder.txtMessageTime = (TextView) convertView.findViewById(R.id.txtMessageTime);
            convertView.setTag(viewHolder);
        }

        // The tag holds a ViewHolder on both new and reused rows, so the views are looked up only
        // once per inflated row.
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final Object item = getItem(position);

        if (item instanceof PairedPCInfo) {
            final PairedPCInfo ppi = (PairedPCInfo) item;

            // The who_device string is used as a format pattern, with the client name as its
            // argument.
            viewHolder.txtWhoDevice.setText(String.format(mContext.getResources().getString(R.string.who_device), ppi.getClientName()));

            // The local flag wins over the online flag: a local entry always shows the normal
            // computer icon and the local-connection icon.
            if (ppi.isLocal()) {
                viewHolder.imgComputer.setImageResource(R.drawable.paired_pc);
                viewHolder.imgConnectStatus.setImageResource(R.drawable.local_connection);
            } else {
                viewHolder.imgComputer.setImageResource(ppi.isOnline() ? R.drawable.paired_pc : R.drawable.paired_pc_offline);
                viewHolder.imgConnectStatus.setImageResource(ppi.isOnline() ? R.drawable.img_cloud : R.drawable.img_offline);
            }

            long time = ppi.getLatestMessageTime();

            // Only a positive time is shown. A time of 0, as set when the message is cleared,
            // hides the time view on reused rows too.
            if (time > 0) {
                String strTime = TimeUtil.getSimpleChatTimeString(time, 0);
                viewHolder.txtMessageTime.setText(strTime);
                viewHolder.txtMessageTime.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtMessageTime.setVisibility(View.GONE);
            }

            String message = ppi.getLatestMessage();

            if (!TextUtils.isEmpty(message)) {
                viewHolder.txtLatestMessage.setText(message);
                viewHolder.txtLatestMessage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLatestMessage.setVisibility(View.GONE);
            }
        }

        if (mStatusViewListener != null) {
            if (APShareApplication.getInstance().isShowNetworkStatusGuide()) {
                viewHolder.txtLatestMessage.getVisibility();

                int[] location = new int[2];

                // location[0] is the x coordinate on screen. A view that is not yet placed reports
                // 0, so early bind passes skip the callback. Once the view is placed, every bind
                // calls the listener again.
                viewHolder.imgConnectStatus.getLocationOnScreen(location);

                // Only report the status view once it has been laid out on screen
                if (location[0] > 0) {
                    mStatusViewListener.onStatusChanged(viewHolder.imgConnectStatus);
                }
            }
        }

        // The handler is set again on each bind so that a reused row reports its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with the last accepted click at 10,000 ms, a click at 10,600 ms
                // gives 600 < 1000 and is dropped without updating the time. A click at 11,000 ms
                // is then accepted.
                if ((System.currentTimeMillis() - mEventRaiseTime) < 1000) {
                    return;
                }

                mEventRaiseTime = System.currentTimeMillis();

                if (mListener != null) {
                    // getItem returns null if the list has been emptied, so the listener can
                    // receive null.
                    mListener.onItemClick((PairedPCInfo) getItem(position));
                }
            }
        });

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setOnStatusViewListener(OnStatusViewListener listener) {
        mStatusViewListener = listener;
    }

    /**
     * Holds a row's looked-up child views so that reused rows skip findViewById.
     */
    class ViewHolder {
        ImageView imgComputer;
        ImageView imgConnectStatus;
        TextView txtWhoDevice;
        TextView txtLatestMessage;
        TextView txtMessageTime;
    }

    /**
     * Gets the row's entry after the one-second click filter.
     */
    public interface OnItemClickListener {
        void onItemClick(PairedPCInfo item);
    }

    /**
     * Gets the connection status icon view once it has an on-screen position.
     */
    public interface OnStatusViewListener {
        void onStatusChanged(View view);
    }
}
