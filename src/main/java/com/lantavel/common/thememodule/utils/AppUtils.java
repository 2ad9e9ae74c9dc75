/*
 * Reads string entries from the running app's own manifest meta-data, each with a fallback
 * constant. All three getters work the same way: fetch this package's ApplicationInfo with
 * GET_META_DATA, read one key, and keep the default when the key is absent or the lookup throws.
 * getThemeId falls back to DEFAULT_APPID, the same default that getAppId uses.
 */
package com.lantavel.common.thememodule.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {
    public static final String DEFAULT_SUGGEST_PKG = "com.crazystudio.emoji.kitkat";
    private static final String KEY_APPID = "UMENG_APPKEY";
    private static final String KEY_THEMEID = "THEME_APPID";
    private static final String KEY_SUGGEST_PKG = "DEFAULT_SUGGEST_PKG";
    public static final String DEFAULT_APPID = "theme_common";

    public static String getAppId(Context context){
        String appId = DEFAULT_APPID;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // When the manifest declares no meta-data, metaData is null and this line throws; the
            // catch then leaves appId at its default. A key holding a non-string value also reads
            // as null here.
            appId = info.metaData.getString(KEY_APPID);
            if (appId == null) appId = DEFAULT_APPID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    public static String getThemeId(Context context){
        String themeId = DEFAULT_APPID;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            themeId = info.metaData.getString(KEY_THEMEID);
            // The fallback is DEFAULT_APPID, shared with getAppId, not a separate theme default.
            if (themeId == null) themeId = DEFAULT_APPID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeId;
    }

    public static String getSuggestPkg(Context context) {
        String suggestPkg = DEFAULT_SUGGEST_PKG;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            suggestPkg = info.metaData.getString(KEY_SUGGEST_PKG);
            // Covers a missing key; a missing meta-data block throws and is handled by the catch
            // below.
            if (suggestPkg == null) suggestPkg = DEFAULT_SUGGEST_PKG;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestPkg;
    }
}
