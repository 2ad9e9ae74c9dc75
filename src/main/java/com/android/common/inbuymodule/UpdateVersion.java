package com.android.common.inbuymodule;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.analytics.MobclickAgent;

/**
 * Online parameters from the analytics service, and the days of use.
 */
public class UpdateVersion {
    private static final String PREFS_NAME = "inbuy_update_version";
    private static final String KEY_FIRST_USE = "first_use_time";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The online parameter's value, "" when there is none. */
    public static String getOnlineKeyValue(Context context, String key) {
        // MobclickAgent returns null for an unknown key, and this turns it into "".
        String value = MobclickAgent.getConfigParams(context, key);
        return (null == value) ? "" : value;
    }

    /** Days since the first use, the first day counting 1. */
    public static int getUserDays(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long first = prefs.getLong(KEY_FIRST_USE, 0);
        // 0 means nothing is stored yet. The first call stores now and returns 1.
        if (0 == first) {
            first = now;
            prefs.edit().putLong(KEY_FIRST_USE, first).commit();
        }
        // A first use 36 hours ago gives 36 / 24 = 1, plus 1, so day 2.
        return (int) ((now - first) / DAY_MS) + 1;
    }
}
