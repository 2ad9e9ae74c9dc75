package com.lantavel.common.thememodule.network;

import android.net.Uri;

/**
 * Builds the theme server's request urls. The server's base address is read from the system
 * property {@link #SERVER_PROPERTY}, with a loopback default.
 */
public class RemoteRequestFactory {
    public static final String SERVER_PROPERTY = "themestudio.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    private static String getServer() {
        // The property is read on every call, so a change applies to the next url built.
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public static String assembleGetThemeListUrl(String appId, int page, int num) {
        // Only appId is encoded. appId "a b", page 2 and num 20 give
        // "/themes?appid=a%20b&page=2&num=20".
        return getServer() + "/themes?appid=" + Uri.encode(appId) + "&page=" + page + "&num=" + num;
    }

    public static String assembleGetThemeAdsListUrl(String appId) {
        return getServer() + "/posters?appid=" + Uri.encode(appId);
    }
}
