package com.lantavel.yhadsmodule;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ads module's entry (the gift menu's ads): it shows no ads and only logs.
 */
public class YhAdsEntry {
    private static final String TAG = "YhAdsEntry";

    public void setPosition(String position) {
        Log.d(TAG, "position " + position);
    }

    public void initYhAds(Activity activity, int width, int height, String extra) {
        Log.d(TAG, "init " + width + "x" + height);
    }

    public void setDefaultPkg(String pkg) {
        Log.d(TAG, "default pkg " + pkg);
    }

    public void onClickAds() {
        Log.d(TAG, "click");
    }
}
