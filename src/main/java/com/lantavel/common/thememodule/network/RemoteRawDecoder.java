/*
 * Decodes theme server JSON into the module's entries. A theme or poster is kept only when its
 * item has a non-empty "pkg"; missing names, previews and images stay null.
 */
package com.lantavel.common.thememodule.network;

import android.text.TextUtils;

import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.data.ThemeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the theme server's answers into ThemeInfo and SuggestInfo entries. Each decoder appends
 * one entry per item of the answer's array; null or malformed input appends nothing, and items
 * without a package are skipped.
 */
public class RemoteRawDecoder {
    private static final String KEY_THEMES = "themes";
    private static final String KEY_POSTERS = "posters";
    private static final String KEY_PKG = "pkg";
    private static final String KEY_NAME = "name";
    private static final String KEY_PREVIEW = "preview";
    private static final String KEY_IMG = "img";

    /**
     * For {"themes":[{"pkg":"a.b","name":"B"},{"name":"C"}]} one ThemeInfo is appended, with a
     * null preview, package a.b and name B; the second item has no package and is skipped.
     */
    public static void decodeThemeListRaw(ArrayList<ThemeInfo> list, JSONObject raw) {
        JSONArray items = (null == raw) ? null : raw.optJSONArray(KEY_THEMES);
        for (int i = 0; null != items && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String pkg = (null == item) ? null : item.optString(KEY_PKG, null);
            if (!TextUtils.isEmpty(pkg)) {
                list.add(new ThemeInfo(item.optString(KEY_PREVIEW, null), pkg,
                        item.optString(KEY_NAME, null)));
            }
        }
    }

    /**
     * The poster's package becomes the SuggestInfo's data and its "img" the image url.
     */
    public static void decodeSuggestListRaw(ArrayList<SuggestInfo> list, JSONObject raw) {
        JSONArray items = (null == raw) ? null : raw.optJSONArray(KEY_POSTERS);
        for (int i = 0; null != items && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String pkg = (null == item) ? null : item.optString(KEY_PKG, null);
            if (!TextUtils.isEmpty(pkg)) {
                list.add(new SuggestInfo(item.optString(KEY_IMG, null), pkg));
            }
        }
    }
}
