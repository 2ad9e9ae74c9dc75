/*
 * Carries one theme as the scan reports it to listeners: its preview drawable URL, package name
 * (DEFAULT_THEME_PKG for the built-in theme), display name, and whether it is installed, current
 * and internal.
 */
package com.lantavel.common.thememodule.data;

public class ThemeInfo {
    public String mPreviewSUrl; // preview string url
    public String mPkgName;
    public String mName;
    public boolean mInstalled;
    public boolean mUsed;
    public boolean mIsInternal;

    /**
     * Leaves every string null and every flag false.
     */
    public ThemeInfo() {
        this(null, null, null);
    }

    public ThemeInfo(String previewUrl, String packageName, String name) {
        mPreviewSUrl = previewUrl;
        mPkgName = packageName;
        mName = name;
        mInstalled = false;
        mUsed = false;
        mIsInternal = false;
    }

    /**
     * Overwrites each field with those of themeInfo, so a null argument throws
     * NullPointerException.
     */
    public void copyFrom(ThemeInfo themeInfo) {
        mPreviewSUrl = themeInfo.mPreviewSUrl;
        mPkgName = themeInfo.mPkgName;
        mName = themeInfo.mName;
        mInstalled = themeInfo.mInstalled;
        mUsed = themeInfo.mUsed;
        mIsInternal = themeInfo.mIsInternal;
    }

    @Override
    public String toString() {
        return "name: " + mName
                + ", pkg: " + mPkgName
                + ", previewSUrl: " + mPreviewSUrl
                + ", install: " + mInstalled
                + ", used: " + mUsed
                + ", isInternal: " + mIsInternal;
    }
}
