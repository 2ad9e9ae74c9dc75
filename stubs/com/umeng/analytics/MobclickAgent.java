package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's MobclickAgent, with only the members this project calls.
 * Events are written to the log (tag MobclickAgent: event id and map). Online parameters are
 * read from this stand-in's preferences file {@link #ONLINE_CONFIG_PREFS}, which a run or a test
 * fills.
 */
public class MobclickAgent {
    public static final String TAG = "MobclickAgent";
    public static final String ONLINE_CONFIG_PREFS = "mobclick_online_config";

    public static void onError(Context context) {
        Log.d(TAG, "onError: " + context.getPackageName());
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause: " + context.getClass().getSimpleName());
    }

    /**
     * Fetches nothing, unlike the real SDK; online parameters change only through the preferences
     * file.
     */
    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(ONLINE_CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, eventId + " " + map);
    }
}
