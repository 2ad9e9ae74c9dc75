package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener: the callbacks the project overrides.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
