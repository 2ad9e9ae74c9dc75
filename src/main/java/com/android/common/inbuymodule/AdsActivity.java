/*
 * Base activity that reads purchase status, a fallback ad unit id and an ad position from its
 * launch intent. On each resume, if that id is non-empty, it schedules a banner load half a second
 * later through a main-thread handler. The load finds the host layout and reads online-config keys
 * picked by the position, which either turn ads off or supply a remote unit id. It creates the ad
 * view once and reattaches and reloads it on later resumes. The ad view and the analytics session
 * are paused, resumed and destroyed along with the activity.
 */
package com.android.common.inbuymodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

public class AdsActivity extends Activity {
    public final static String PARAM_BUYSTATUS = "buystatus";                   //付费状态参数Key
    public final static String PARAM_ADSID = "adsid";                            //广告参数ID的Key
    public final static String POSITION_FIRST = "first";                                               // 第一广告位置
    public final static String POSITION_SECOND = "second";                                             // 第二广告位置
    public final static String PARAM_POSITION = "position";                               // 广告位置参数

    private final static String TAG = AdsActivity.class.getSimpleName();

    /**
     * Handled only by the callback built in initData; onDestroy drops pending messages by this
     * code.
     */
    private final static int MSG_DELAY_LOAD_ADS = 99999;                        // 延时加载广告的消息
    /**
     * Milliseconds, passed to sendEmptyMessageDelayed in postLoadAds.
     */
    private final static long LOAD_ADS_DELAY = 500;                      // 延时加载时间

    protected boolean mBuyStatus = false;                    // 付费信息
    protected String mAdsId = null;                          // 广告ID

    /**
     * Set once in initData from the position: one key holding "false" turns ads off, the other
     * holds a remote unit id that overrides mAdsId.
     */
    private String mAdsOnlineAllowKey = null;                    // 在线市场广告允许Key
    private String mAdsOnlineIdKey = null;

    private AdView mAdView = null;                   // 广告view
    private RelativeLayout mAdLayout = null;                         // 广告承载layout
    private Handler mUIHandler = null;
    private AdsListener mAdsListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the first onResume, so the handler and keys exist when postLoadAds fires.
        initData();
    }
    private void initData() {
        String position = POSITION_FIRST;
        Intent intent = getIntent();
        if (intent != null) {
            mBuyStatus = intent.getBooleanExtra(PARAM_BUYSTATUS, false);
            mAdsId = intent.getStringExtra(PARAM_ADSID);
            // A missing position extra gives null, which the check below treats as the second
            // position.
            position = intent.getStringExtra(PARAM_POSITION);
        } else {
            // With no intent, this empty id, like a null one from a missing extra, keeps onResume
            // from scheduling any load.
            mAdsId = "";
        }
        if (POSITION_FIRST.equals(position)) {
            mAdsOnlineAllowKey = "publish-allow-first";
            mAdsOnlineIdKey = "publish-adsid-first";
        } else {
            mAdsOnlineAllowKey = "publish-allow-second";
            mAdsOnlineIdKey = "publish-adsid-second";
        }

        // Bound to the main looper so loadAdView touches views on the UI thread; returning false
        // for other codes leaves them to default handling.
        mUIHandler = new Handler(getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = false;
                switch (msg.what) {
                    case MSG_DELAY_LOAD_ADS:
                        loadAdView();
                        result = true;
                        break;
                }
                return result;
            }
        });
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume posts a new delayed load, so returning to the activity requests a fresh ad
        // each time.
        if (mAdsId != null && mAdsId.length() > 0) {
            postLoadAds();
        }
        if (mAdView != null) {
            mAdView.resume();
        }
        MobclickAgent.onResume(this);
    }

    private void postLoadAds() {
        if (mUIHandler != null) {
            mUIHandler.sendEmptyMessageDelayed(MSG_DELAY_LOAD_ADS, LOAD_ADS_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        if (mUIHandler != null) {
            // a load still delayed must not build an ad view for the destroyed activity
            mUIHandler.removeMessages(MSG_DELAY_LOAD_ADS);
        }
        // Destroyed after pending loads are removed, so no later load can reattach a destroyed
        // view.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    public boolean getBuyStatus() {
        return mBuyStatus;
    }

    /**
     * Does nothing until loadAdView has looked up the host layout.
     */
    protected final void showAds(boolean status) {
        if (mAdLayout != null) {
            if (status) {
                mAdLayout.setVisibility(View.VISIBLE);
            } else {
                mAdLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Branch order matters: the null-layout check guards the later branches, and the remote
     * "false" switch overrides purchase status.
     */
    private void loadAdView() {
        if (mAdLayout == null) {
            mAdLayout = (RelativeLayout)findViewById(R.id.mainLayout);
            // The listener is built with the host layout once and kept for the ad view created
            // below.
            mAdsListener = new AdsListener(mAdLayout);
        }
        if (mAdLayout == null) {
            Log.d(TAG, "don't have ads host layout, we don't load ads !!");
        } else if (UpdateVersion.getOnlineKeyValue(this, mAdsOnlineAllowKey).equalsIgnoreCase("false")) {
            mAdLayout.setVisibility(View.GONE);
            Log.i(TAG, "ads hide");
        } else if (!mBuyStatus) {            //未付费
            if (mAdView == null) {
                mAdView = new AdView(this);
                String adsid = UpdateVersion.getOnlineKeyValue(this, mAdsOnlineIdKey);
                if (adsid != null && adsid.length() > 0) {
                    mAdView.setAdUnitId(adsid);
                } else {
                    mAdView.setAdUnitId(mAdsId);
                }
                mAdView.setAdListener(mAdsListener);
                mAdView.setAdSize(AdSize.BANNER);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The reused ad view is already a child after an earlier load, so the host is cleared
            // before adding it again.
            mAdLayout.removeAllViews();
            mAdLayout.addView(mAdView, params);
            mAdView.loadAd(new AdRequest.Builder().build());
            // The layout stays hidden after the request; within this class only showAds can make
            // it visible.
            if (mAdLayout != null) {
                mAdLayout.setVisibility(View.GONE);
            }
            Log.i(TAG, "ads should show but first hide");
        } else {
            if (mAdLayout != null) {
                mAdLayout.setVisibility(View.GONE);
            }
            Log.i(TAG, "ads hide");
        }
    }

}
