package com.android.common.inbuymodule;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the ad host once an ad is loaded and hides it when loading fails.
 */
public class AdsListener extends AdListener {
    private final RelativeLayout mAdLayout;

    public AdsListener(RelativeLayout adLayout) {
        mAdLayout = adLayout;
    }

    @Override
    public void onAdLoaded() {
        mAdLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // GONE rather than INVISIBLE, so a host with no ad takes no room in the layout.
        mAdLayout.setVisibility(View.GONE);
    }
}
