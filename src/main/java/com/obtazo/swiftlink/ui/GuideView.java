package com.obtazo.swiftlink.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Dimmed overlay on the whole activity that leaves a circle around a target view clear and shows
 * a custom guide view below it. show() adds it to the activity's content, hide() removes it.
 */
public class GuideView extends FrameLayout {

    public enum Direction {
        BOTTOM
    }

    public enum MyShape {
        CIRCULAR
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private View mTargetView;
    private View mCustomGuideView;
    private int mRadius;
    private float mCenterX;
    private float mCenterY;

    private GuideView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Consumes touches so the screen below stays inactive while the guide shows.
        setClickable(true);
        mPaint.setColor(Color.argb(0xB0, 0, 0, 0));
        mPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public void show() {
        ViewGroup root = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
        if (getParent() == null) {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] self = new int[2];
        int[] target = new int[2];
        getLocationInWindow(self);
        mTargetView.getLocationInWindow(target);
        mCenterX = target[0] - self[0] + mTargetView.getWidth() / 2f;
        mCenterY = target[1] - self[1] + mTargetView.getHeight() / 2f;
        if (mCustomGuideView != null) {
            mCustomGuideView.setTranslationY(mCenterY + mRadius - mCustomGuideView.getTop());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Builds a GuideView; the target view is required.
     */
    public static class Builder {
        private final GuideView mGuideView;

        private Builder(Context context) {
            mGuideView = new GuideView(context);
        }

        public static Builder newInstance(Context context) {
            return new Builder(context);
        }

        public Builder setTargetView(View view) {
            mGuideView.mTargetView = view;
            return this;
        }

        public Builder setCustomGuideView(View view) {
            mGuideView.mCustomGuideView = view;
            return this;
        }

        /**
         * Where the custom view goes relative to the target; below it is the only place.
         */
        public Builder setDirction(Direction direction) {
            return this;
        }

        /**
         * Shape of the clear area; a circle is the only shape.
         */
        public Builder setShape(MyShape shape) {
            return this;
        }

        public Builder setRadius(int radius) {
            mGuideView.mRadius = radius;
            return this;
        }

        /**
         * When true, a tap anywhere on the overlay hides it.
         */
        public Builder setOnclickExit(boolean exit) {
            mGuideView.setOnClickListener(!exit ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuideView.hide();
                }
            });
            return this;
        }

        public GuideView build() {
            if (mGuideView.mCustomGuideView != null) {
                mGuideView.addView(mGuideView.mCustomGuideView, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL));
            }
            return mGuideView;
        }
    }
}
