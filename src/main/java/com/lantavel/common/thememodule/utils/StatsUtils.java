/*
 * Reports theme-fetch results and button clicks as analytics events. postFetchStatsEvent turns the
 * outcome into one of three short codes. To tell a failure while connected from a failure with no
 * connection, it asks isNetworkAvailable. It then passes a one-entry map through
 * UmengStatsUtils.addUseDay and sends it with MobclickAgent. Button clicks go straight to
 * UmengStatsUtils.postStatsEvent under a fixed event name and label key.
 */
package com.lantavel.common.thememodule.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.common.inbuymodule.UmengStatsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class StatsUtils {
    public static final String KEY_FETCH_THEME_JSON = "fetch_theme_list";
    public static final String KEY_FETCH_THEME_IMG = "fetch_theme_img";
    private static final String KEY_BTN_LABEL = "label";
    public static final String LABEL_GIFT = "gift";
    public static final String LABEL_REFRESH = "refresh";

    private static final String FETCH_FAILED_NO_NETWORK = "F_no_net";
    private static final String FETCH_FAILED_IN_NETWORK = "F_in_net";
    private static final String FETCH_SUCCESS = "S";
    private static final String THEME_BTN_CLICK_EVENT = "theme_btn_click";
    private static final String FETCH_STATS_EVENT = "fetch_stats";

    /**
     * Returns true as soon as any network from getAllNetworkInfo is CONNECTED. A null context, a
     * missing service, or a null or empty array all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        if (networkInfo == null || networkInfo.length <= 0)
            return false;
        for (int i = 0; i < networkInfo.length; i++) {
            if (NetworkInfo.State.CONNECTED == networkInfo[i].getState())
                return true;
        }
        return false;
    }

    public static void postFetchStatsEvent(Context context, String label, boolean success) {
        HashMap<String, String> map = new HashMap<String, String>();
        String value;
        if (success) {
            value = FETCH_SUCCESS;
        } else {
            // Connectivity is queried only on failure, so successful fetches skip this check.
            if (isNetworkAvailable(context)) {
                value = FETCH_FAILED_IN_NETWORK;
            } else {
                value = FETCH_FAILED_NO_NETWORK;
            }
        }
        // The caller's label becomes the map key. For example, KEY_FETCH_THEME_IMG with a failed
        // fetch while offline gives {"fetch_theme_img": "F_no_net"}.
        map.put(label, value);
        // The map goes through addUseDay before onEvent sends it, so any entries added there are
        // sent with the event.
        UmengStatsUtils.addUseDay(context, map);
        MobclickAgent.onEvent(context, FETCH_STATS_EVENT, map);
    }

    public static void postBtnClickEvent(Context context, String label) {
        UmengStatsUtils.postStatsEvent(context, THEME_BTN_CLICK_EVENT, KEY_BTN_LABEL, label);
    }
}
