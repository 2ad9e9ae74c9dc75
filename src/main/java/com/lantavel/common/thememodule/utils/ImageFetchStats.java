package com.lantavel.common.thememodule.utils;

import android.content.Context;

import com.android.common.inbuymodule.UmengStatsUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Times image fetches: a sample starts when a load starts and completes when it is done.
 * postStats sends the completed fetch times, in ms, and then forgets them.
 */
public class ImageFetchStats {
    private final Context mContext;
    private final HashMap<String, Long> mWaiting = new HashMap<String, Long>();
    private final ArrayList<Long> mCompleted = new ArrayList<Long>();

    public ImageFetchStats(Context context) {
        mContext = context;
    }

    public void startSample(String url, long ms) {
        // Starting the same url again replaces its start time.
        mWaiting.put(url, ms);
    }

    /** True while a sample for url was started and has not completed or been cancelled. */
    public boolean isSampleWaitComplete(String url) {
        return mWaiting.containsKey(url);
    }

    public void completeSample(String url, long ms) {
        // Completing a url that was never started, or was cancelled, records nothing.
        Long start = mWaiting.remove(url);
        if (null != start) {
            // A start at 1000 ms and a completion at 1350 ms record 350.
            mCompleted.add(ms - start);
        }
    }

    public void cancelSample(String url) {
        mWaiting.remove(url);
    }

    public void postStats() {
        for (Long time : mCompleted) {
            UmengStatsUtils.postImageFetchStatsEvent(mContext, String.valueOf(time));
        }
        // Each time is sent only once.
        mCompleted.clear();
    }
}
