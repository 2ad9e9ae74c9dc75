/*
 * Draws a row of page-indicator squares, one per page, using the selected drawable for mCurrent
 * and the normal one for every other page. setTotalPage and onLayout both call computeSize, which
 * fits the squares into the padded content and centres them; onDraw uses the resulting size and
 * offsets. No square is drawn before setIndicatorDrawable provides drawables or before
 * setTotalPage gives a positive count.
 */
package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class SuggestIndicator extends View {
    /**
     * Size and offsets are derived in computeSize; mCurrent is -1 until a page is selected, so no
     * square is selected at first.
     */
    private int mCurrent, mTotal, mIndicatorSize, mOffsetX, mOffsetY;
    private Drawable mDrNormal = null;
    private Drawable mDrSelected = null;

    public SuggestIndicator(Context context) {
        super(context);
        init(context);
    }

    public SuggestIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuggestIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mCurrent = -1;
        mTotal = 0;
        mIndicatorSize = 0;
        mOffsetX = mOffsetY = 0;
    }

    /**
     * Each square takes a slot twice its size, leaving a gap of one size after it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mTotal; ++i) {
            Drawable drawable = (i == mCurrent) ? mDrSelected : mDrNormal;
            if (null != drawable) {
                int x, y;
                x = i * 2 * mIndicatorSize + 1;
                x += mOffsetX;
                y = mOffsetY;
                drawable.setBounds(x, y, x + mIndicatorSize, y + mIndicatorSize);
                drawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a normal drawable the default View measurement applies; otherwise a height that
        // is not EXACTLY follows the normal drawable's intrinsic height.
        if (null == mDrNormal)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            int height = heightMeasureSpec;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (MeasureSpec.EXACTLY != heightMode) {
                height = MeasureSpec.makeMeasureSpec(mDrNormal.getIntrinsicHeight(),
                        MeasureSpec.EXACTLY);
            }
            setMeasuredDimension(widthMeasureSpec, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizes depend on getWidth and getHeight, so they are recomputed only once layout has
        // changed the bounds.
        if (changed) {
            computeSize();
        }
    }

    public void setIndicatorDrawable(Drawable drNormal, Drawable drSelected) {
        mDrNormal = drNormal;
        mDrSelected = drSelected;

        // A layout is requested because the measured height depends on the normal drawable.
        requestLayout();
        invalidate();
    }

    public void setTotalPage(int total) {
        if (total != mTotal) {
            mTotal = total;
            computeSize();
            invalidate();
        }
    }

    public void setCurrentPage(int current) {
        if (current != mCurrent) {
            mCurrent = current;
            invalidate();
        }
    }

    /**
     * Drawables set to null here make onDraw skip every square.
     */
    public void releaseReference() {
        mDrNormal = mDrSelected = null;
    }

    /**
     * The square size is the smaller of the content height and the content width divided by twice
     * the page count; the offsets centre all the slots within the full view. Example: 3 pages,
     * 100x10 view, no padding: h = 100/6 = 16, indicator = 10, xoffset = (100-60)/2 = 20, yoffset
     * = 0, so onDraw places the squares at x = 21, 41 and 61.
     */
    private void computeSize() {
        int h = 0, v = 0, indicator = 0, xoffset = 0, yoffset = 0;
        // With zero or negative pages the previous size and offsets are kept.
        if (0 < mTotal) {
            int width = getWidth();
            int height = getHeight();

            int contentW = width - (getPaddingLeft() + getPaddingRight());
            int contentH = height - (getPaddingTop() + getPaddingBottom());

            int totalSize = mTotal * 2;
            h = contentW / totalSize;
            v = contentH;

            if (h < v)
                indicator = h;
            else
                indicator = v;

            xoffset = (width - indicator * totalSize) / 2;
            yoffset = (height - indicator) / 2;

            mIndicatorSize = indicator;
            mOffsetX = xoffset;
            mOffsetY = yoffset;
        }
    }
}
