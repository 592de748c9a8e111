package com.obtazo.swiftlink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.R;

/**
 * Title bar of the screens: back button, title, connection indicator, a right button (id
 * btn_right, hidden until getRightButton) and a menu button (hidden until a listener is set).
 * The title comes from android:title, else from the activity's label. Back calls the
 * OnBackClickListener, else the activity's onBackPressed.
 */
public class CustomToolbar extends LinearLayout implements View.OnClickListener {

    public interface OnBackClickListener {
        void onBackClick();
    }

    private View mBack;
    private TextView mTitle;
    private ImageView mIndicator;
    private Button mRight;
    private View mMenu;
    private OnBackClickListener mOnBackClickListener;

    public CustomToolbar(Context context) {
        this(context, null);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        LayoutInflater.from(context).inflate(R.layout.layout_custom_toolbar, this, true);
        mBack = findViewById(R.id.toolbar_back);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mIndicator = (ImageView) findViewById(R.id.toolbar_indicator);
        mRight = (Button) findViewById(R.id.btn_right);
        mMenu = findViewById(R.id.toolbar_menu);
        mBack.setOnClickListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        CharSequence title = a.getText(0);
        a.recycle();
        if (title == null && context instanceof Activity) {
            title = ((Activity) context).getTitle();
        }
        mTitle.setText(title);
    }

    public void showBack(boolean show) {
        mBack.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setOnMenuClickListener(View.OnClickListener listener) {
        mMenu.setOnClickListener(listener);
        mMenu.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        mOnBackClickListener = listener;
    }

    /**
     * Shows or hides the indicator next to the title, with the given drawable.
     */
    public void showIndicator(boolean show, int resId) {
        mIndicator.setImageResource(resId);
        mIndicator.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Returns the right button and makes it visible.
     */
    public Button getRightButton() {
        mRight.setVisibility(VISIBLE);
        return mRight;
    }

    @Override
    public void onClick(View v) {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClick();
        } else if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }
}
