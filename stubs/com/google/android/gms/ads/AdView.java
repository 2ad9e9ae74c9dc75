package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK's AdView: a plain placeholder banner, no ad network. loadAd reports
 * a load to the listener from the main looper; pause, resume and destroy are logged (tag AdView).
 */
public class AdView extends TextView {
    private static final String TAG = "AdView";
    private AdListener mAdListener = null;
    private String mAdUnitId = null;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xff, 0xa0, 0x00));
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setAdSize(AdSize size) {
        setMinHeight((int) (size.mHeightDp * getResources().getDisplayMetrics().density));
    }

    /**
     * Always reports onAdLoaded and never fails, unlike the real AdView, which fetches an ad and
     * can fail.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != mAdListener) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
        Log.d(TAG, "pause " + mAdUnitId);
    }

    public void resume() {
        Log.d(TAG, "resume " + mAdUnitId);
    }

    public void destroy() {
        Log.d(TAG, "destroy " + mAdUnitId);
    }
}
