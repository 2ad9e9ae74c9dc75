package com.lantavel.common.thememodule.data;

/**
 * One poster of the carousel: its image url and what a tap acts on, a package name or a store
 * link.
 */
public class SuggestInfo {
    public String mImgUrl;
    /**
     * This is a package name or a store link. Either form is accepted by
     * SuggestApkUtils.getPkgNameFromInstallSource.
     */
    public String mData;

    public SuggestInfo(String imgUrl, String data) {
        mImgUrl = imgUrl;
        mData = data;
    }

    @Override
    public String toString() {
        // ThemeScreenLaunch picks log lines by the "imgUrl" in this text.
        return "imgUrl: " + mImgUrl
                + ", data: " + mData;
    }
}
