/*
 * Shows suggestion posters in a ViewPager with a page indicator, and advances the pages
 * automatically while more than one poster is present. The pager and SuggestIndicator are looked
 * up in onFinishInflate. The SuggestInfo list is the same ArrayList object given to
 * SuggestPagerAdapter, so the setters edit it in place and then call notifyDataSetChanged. That
 * notification reaches PageDataSetObserver, which resizes the indicator and starts or stops a
 * main-looper Handler that re-posts MSG_AUTO_SCROLL after each advance. Data should be set only
 * after inflation, because the observer dereferences the indicator.
 */
package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.SuggestInfo;

import java.util.ArrayList;

public class SuggestPager extends FrameLayout {
    private static final int              MSG_AUTO_SCROLL        = 100;
    private static final int              AUTO_SCROLL_DELAY      = 5000;

    private Context                       mContext;
    private ViewPager                     mPager;
    private SuggestIndicator              mIndicator;
    private SuggestPagerAdapter           mPageAdapter;
    private ArrayList<SuggestInfo>        mInfoList;
    /**
     * autoScroll checks this after each advance, so setting it ends the self-reposting chain even
     * while a message is being handled.
     */
    private boolean                       mStopAutoScroll        = false;
    private Handler                       mUIHandler             = null;
    private PageDataSetObserver           mObserver              = null;

    public SuggestPager(Context context) {
        super(context);
        init(context);
    }

    public SuggestPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuggestPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mInfoList = new ArrayList<SuggestInfo>();
        mPageAdapter = new SuggestPagerAdapter(mContext, mInfoList);
        mObserver = new PageDataSetObserver();
        mPageAdapter.registerDataSetObserver(mObserver);
        // create message handler
        mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean success = false;

                switch (msg.what) {
                    case MSG_AUTO_SCROLL:
                        autoScroll();
                        success = true;
                        break;
                    default:
                        break;
                }

                // Returns true only for MSG_AUTO_SCROLL; any other what value is left unhandled by
                // this callback.
                return success;
            }
        });
    }

    /**
     * Advances one page with animation and wraps at the end: with 3 posters, current page 2 gives
     * goPage 3, which is not below 3, so it goes to page 0.
     */
    private void autoScroll() {
        if (mInfoList != null) {
            int currentPage = mPager.getCurrentItem();
            int totalPage = mInfoList.size();
            int goPage = currentPage + 1;

            if (goPage >= totalPage) {
                goPage = 0;
            }
            // move page
            mPager.setCurrentItem(goPage, true);

            // check finish ?
            if (!mStopAutoScroll) {
                // Re-arms itself, so one startAutoScroll keeps the pages moving until
                // stopAutoScroll sets the flag and removes the pending message.
                mUIHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);
            }
        }
    }

    public int getItemCount() {
        return (mInfoList == null) ? 0 : mInfoList.size();
    }

    /**
     * The order matters. References are released while the adapter and indicator still exist. The
     * list is emptied and notified before the observer is unregistered, so the observer sees zero
     * items, stops auto-scroll and hides the indicator. Nulling mInfoList afterwards turns
     * setSuggestInfo and clearSuggestInfo into no-ops.
     */
    public void release() {
        releaseReference();
        mInfoList.clear();
        mPageAdapter.notifyDataSetChanged();
        mPageAdapter.unregisterDataSetObserver(mObserver);
        mInfoList = null;
        mPager = null;
        mPageAdapter = null;
        mIndicator = null;
    }

    private void releaseReference() {
        // clear reference to view
        int count = getChildCount();
        ImageView imgv = null;

        // Each direct child is cast to ImageView so its bitmap can be dropped; a child of another
        // type throws ClassCastException, which the empty catch swallows so the loop continues.
        for (int i = 0; i < count; i++) {
            try {
                imgv = (ImageView) getChildAt(i);
                if (imgv != null) {
                    imgv.setImageBitmap(null);
                }
            } catch (Exception e) {
            }
        }

        mPageAdapter.releaseReference();
        mIndicator.releaseReference();
    }

    /**
     * Appends to the current posters and skips null entries and entries without an image URL.
     */
    public void addSuggestInfo(ArrayList<SuggestInfo> list) {
        // filter null item
        for (SuggestInfo info : list) {
            if (info == null || info.mImgUrl == null) {
                continue;
            }
            mInfoList.add(info);
        }

        if (mPageAdapter != null) {
            mPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is cleared and refilled rather than replaced, because the adapter holds this same
     * ArrayList object.
     */
    public void setSuggestInfo(ArrayList<SuggestInfo> list) {
        if (mInfoList != null) {
            // clear all the info first
            mInfoList.clear();

            // filter null item
            for (SuggestInfo info : list) {
                if (info == null || info.mImgUrl == null) {
                    continue;
                }
                mInfoList.add(info);
            }

            mPageAdapter.notifyDataSetChanged();
        }
    }

    public void clearSuggestInfo() {
        if (mInfoList != null) {
            // clear all the info first
            mInfoList.clear();

            mPageAdapter.notifyDataSetChanged();
        }
    }

    public void setLoadingRes(Drawable loadingBk, Drawable loadingIcon, Drawable loadErrorIcon) {
        if (mPageAdapter != null) {
            mPageAdapter.setLoadingRes(loadingBk, loadingIcon, loadErrorIcon);
        }
    }

    public void setPosterClickListener(SuggestPagerAdapter.PosterClickListener listener) {
        if (mPageAdapter != null) {
            mPageAdapter.setPosterClickListener(listener);
        }
    }

    public void setIndicatorDrawable(Drawable drNormal, Drawable drSelected) {
        if (mIndicator != null) {
            mIndicator.setIndicatorDrawable(drNormal, drSelected);
        }
    }

    /**
     * Pending messages are removed first so that only one is ever queued, since the observer calls
     * this on every data change; each call restarts the full 5000 ms wait.
     */
    public void startAutoScroll() {
        mStopAutoScroll = false;
        mUIHandler.removeMessages(MSG_AUTO_SCROLL);
        mUIHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);
    }

    public void stopAutoScroll() {
        mStopAutoScroll = true;
        mUIHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    @Override
    protected void onFinishInflate() {
        // The inflated layout must contain the viewpager and indicator ids; the indicator shows
        // zero pages until the first data notification.
        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(mPageAdapter);
        mIndicator = (SuggestIndicator) findViewById(R.id.indicator);
        mIndicator.setTotalPage(0);
        mIndicator.setCurrentPage(0);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int page) {
                mIndicator.setCurrentPage(page);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Both callbacks apply one rule: a list of 0 or 1 posters hides the indicator and stops
     * scrolling, while 2 or more shows it and restarts the timer.
     */
    private class PageDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            if (mInfoList != null) {
                mIndicator.setTotalPage(mInfoList.size());
                if (mInfoList.size() <= 1) {
                    stopAutoScroll();
                    mIndicator.setVisibility(View.GONE);
                } else {
                    startAutoScroll();
                    mIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onInvalidated() {
            if (mInfoList != null) {
                mIndicator.setTotalPage(mInfoList.size());
                if (mInfoList.size() <= 1) {
                    stopAutoScroll();
                    mIndicator.setVisibility(View.GONE);
                } else {
                    startAutoScroll();
                    mIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
