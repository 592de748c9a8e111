/*
 * Draws a horizontal gauge: a rounded background across the whole view, and a rounded fill whose
 * width is current divided by max. The fill is coloured by how close current is to max. Values and
 * colours come from XML attributes at construction, and update later replaces the values and
 * redraws.
 */
package com.obtazo.swiftlink.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.swiftlink.R;

/**
 * 状态显示条
 */
public class StatusBar extends View {
    /**
     * Not read from attributes. The update method uses it as the lower bound for current.
     */
    private long mMinValue = 0;
    private long mMaxValue = 100;
    private long mCurrentValue = 0;
    private int mBackgroundColor;
    private int mNormalColor;
    private int mNervousColor;
    private int mWarningColor;

    private Paint mPaint;

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each constructor creates the anti-aliased paint and then reads the attributes. The paint
        // is reused for both shapes in onDraw.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        getAttr(context, attrs);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        getAttr(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatusBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        getAttr(context, attrs);
    }

    private void getAttr(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StatusBar);
        mMaxValue = typedArray.getDimensionPixelSize(R.styleable.StatusBar_maxValue, 100);
        mCurrentValue = typedArray.getDimensionPixelSize(R.styleable.StatusBar_currentValue, 0);
        mBackgroundColor = typedArray.getColor(R.styleable.StatusBar_backgroundColor, 0xFFDBDBDB);
        // Unset state colours default to 0, which draws a fully transparent fill.
        mNormalColor = typedArray.getColor(R.styleable.StatusBar_normalColor, 0);
        mNervousColor = typedArray.getColor(R.styleable.StatusBar_nervousColor, 0);
        mWarningColor = typedArray.getColor(R.styleable.StatusBar_warningColor, 0);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getWidth();
        // 绘制背景色
        mPaint.setColor(mBackgroundColor);
        RectF backgroundRectF = new RectF();
        backgroundRectF.left = 0;
        backgroundRectF.top = 0;
        backgroundRectF.right = viewWidth;
        backgroundRectF.bottom = getHeight();
        // Corner radius in raw pixels for both rectangles, not scaled to screen density.
        final int RADIUS = 50;
        canvas.drawRoundRect(backgroundRectF, RADIUS, RADIUS, mPaint);

        // With max 100 and current 1, rate is 0.01 and is raised to 0.02 below, so a tiny value
        // stays visible. A current of 0 leaves rate 0, which gives no visible fill.
        float rate = (float) mCurrentValue / mMaxValue;
        final float MIN_RATE = 0.02f;
        // 如果有数据的话，最小为2%
        if (rate > 0 && rate < MIN_RATE) {
            rate = MIN_RATE;
        }
        // 绘制值
        RectF valueRectF = new RectF();
        valueRectF.left = 0;
        valueRectF.top = 0;
        valueRectF.right = viewWidth * rate;
        valueRectF.bottom = getHeight();
        mPaint.setColor(getColor());
        canvas.drawRoundRect(valueRectF, RADIUS, RADIUS, mPaint);
    }

    /**
     * Thresholds are cut at 70% and 90% of max and truncated to int. With max 200 they are 140 and
     * 180, so current 140 is normal, 150 is nervous and 190 is warning. A current outside 0 to max
     * matches no branch and yields 0, a transparent fill.
     */
    private int getColor() {
        final float NERVOUS_POINT = 0.7f;//显示为 nervous 颜色的临界点
        final float WARNING_POINT = 0.9f;//显示为 warning 颜色的临界点
        int nervousPointValue = (int) (mMaxValue * NERVOUS_POINT);
        int warningPointValue = (int) (mMaxValue * WARNING_POINT);
        int sColor = 0;
        if (mCurrentValue >= 0 && mCurrentValue <= nervousPointValue) {
            sColor = mNormalColor;
        } else if (mCurrentValue > nervousPointValue && mCurrentValue <= warningPointValue) {
            sColor = mNervousColor;
        } else if (mCurrentValue > warningPointValue && mCurrentValue <= mMaxValue) {
            sColor = mWarningColor;
        }
        return sColor;
    }

    public void update(long current, long max) {
        // Calls with a negative current, a current above max, or a max that is not positive are
        // ignored without a redraw. This keeps max nonzero for the division in onDraw.
        if (current >= mMinValue && current <= max && max > 0) {
            mCurrentValue = current;
            mMaxValue = max;
            invalidate();
        }
    }
}
