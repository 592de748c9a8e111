package com.obtazo.swiftlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obtazo.swiftlink.R;

/**
 * ListView that asks its OnRefreshListener for more when the user pulls down at the top of the
 * list. A header shows a loading text until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final View mLoading;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY = -1;
    private final float mThreshold;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header is a frame whose child is hidden, so the idle header takes no height.
        FrameLayout header = new FrameLayout(context);
        mLoading = LayoutInflater.from(context).inflate(R.layout.layout_pull_to_refresh_header, header, false);
        mLoading.setVisibility(GONE);
        header.addView(mLoading);
        addHeaderView(header, null, false);
        mThreshold = 60 * getResources().getDisplayMetrics().density;
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mLoading.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY < 0 && isAtTop()) {
                    mDownY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDownY >= 0 && ev.getY() - mDownY > mThreshold && isAtTop()) {
                    refresh();
                }
                mDownY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The idle header takes no height, so the first row at the top counts as the top too.
     */
    private boolean isAtTop() {
        return getFirstVisiblePosition() <= getHeaderViewsCount() && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    private void refresh() {
        if (!mRefreshing && mOnRefreshListener != null) {
            mRefreshing = true;
            mLoading.setVisibility(VISIBLE);
            mOnRefreshListener.onRefresh();
        }
    }
}
