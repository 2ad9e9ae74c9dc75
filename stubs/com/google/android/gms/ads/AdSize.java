package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdSize: the banner size.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int mWidthDp;
    final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }
}
