/*
 * Static helpers around the analytics agent that cover session pause and resume, uncaught-error
 * reporting, online-config refresh and custom events. Event helpers build a string map of
 * parameters and add the user's day count from UpdateVersion under a fixed key, except when the
 * five-argument postStatsEvent is passed false. They then send the map under an event name. The
 * constant pairs name each event and its parameter keys.
 */
package com.android.common.inbuymodule;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengStatsUtils {
    public final static String IMAGE_FETCH_STATS_EVENT = "image_fetch_stats";
    public final static String IMAGE_FETCH_STATS_KEY = "fetch_time";

    public final static String THEME_LIST_CLICK_EVENT = "theme_list_click";
    /**
     * These parameter names match the poster keys below, so both events report package fields
     * under the same names.
     */
    public final static String THEME_LIST_PKG_KEY = "pkg";
    public final static String THEME_LIST_NAME_KEY = "name";
    public final static String THEME_LIST_TYPE_KEY = "type";
    public final static String THEME_LIST_DST_PKG_KEY = "dst_pkg";
    public final static String THEME_LIST_LAUNCH_PKG_KEY = "launch_pkg";
    /**
     * Values for the type key, picked by isInternal in postThemeListClickEvent.
     */
    private final static String THEME_TYPE_EXTERNAL = "external";
    private final static String THEME_TYPE_INTERNAL = "internal";

    public final static String THEME_POSTER_CLICK_EVENT = "theme_poster_click";
    public final static String THEME_POSTER_PKG_KEY = "pkg";
    public final static String THEME_POSTER_DST_PKG_KEY = "dst_pkg";
    public final static String THEME_POSTER_LAUNCH_PKG_KEY = "launch_pkg";

    public final static String THEME_SLIDER_CLICK_EVENT = "theme_slider_menu_click";
    public final static String THEME_SLIDER_KEY = "name";

    public final static String YAHOO_SEARCH_EVENT = "yahoo_search";
    public final static String COUNTRY_KEY = "country";

    // Setting handler for UncaughtExceptions.
    public static void setErrorHandler(Context context) {
        MobclickAgent.onError(context);
    }

    /**
     * AdsActivity makes the same pause and resume agent calls directly in its lifecycle methods.
     */
    public static void pauseStats(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void resumeStats(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void updateOnlineConfig(Context context) {
        MobclickAgent.updateOnlineConfig(context);
    }

    public static void postStatsEvent(Context context, String event, String key,String value){
        // This shorter overload always adds the day count.
        postStatsEvent(context, event, key, value, true);
    }

    public static void postStatsEvent(Context context, String event, String key,String value, boolean addUsedayData){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key,value);
         // The day count goes into the same map, so a caller key equal to newusedays is
         // overwritten by it.
         if(addUsedayData){
             addUseDay(context, map);
         }
        MobclickAgent.onEvent(context, event, map);
    }

    public static void postImageFetchStatsEvent(Context context, String value){
        postStatsEvent(context, IMAGE_FETCH_STATS_EVENT, IMAGE_FETCH_STATS_KEY, value);
    }

    public static void postThemeListClickEvent(Context context, String pkg, String name, boolean isInternal, String dst_pkg, String launch_pkg){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(THEME_LIST_PKG_KEY, pkg);
        map.put(THEME_LIST_NAME_KEY,name);
        if(isInternal){
            map.put(THEME_LIST_TYPE_KEY, THEME_TYPE_INTERNAL);
        }else {
            map.put(THEME_LIST_TYPE_KEY, THEME_TYPE_EXTERNAL);
        }
        // Optional fields are left out when null or empty, so the event then carries only pkg,
        // name, type and the day count.
        if (dst_pkg != null && !TextUtils.isEmpty(dst_pkg)) {
            map.put(THEME_LIST_DST_PKG_KEY, dst_pkg);
        }
        if (launch_pkg != null && !TextUtils.isEmpty(launch_pkg)) {
            map.put(THEME_LIST_LAUNCH_PKG_KEY, launch_pkg);
        }
        addUseDay(context, map);
        MobclickAgent.onEvent(context, THEME_LIST_CLICK_EVENT, map);
    }

    public static void postThemePosterClickEvent(Context context, String pkg, String dst_pkg, String launch_pkg){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(THEME_POSTER_PKG_KEY, pkg);
        // Same omission rule as the list event; a blank destination leaves only pkg and the day
        // count.
        if (dst_pkg != null && !TextUtils.isEmpty(dst_pkg)) {
            map.put(THEME_POSTER_DST_PKG_KEY, dst_pkg);
        }
        if (launch_pkg != null && !TextUtils.isEmpty(launch_pkg)) {
            map.put(THEME_POSTER_LAUNCH_PKG_KEY, launch_pkg);
        }
        addUseDay(context, map);
        MobclickAgent.onEvent(context, THEME_POSTER_CLICK_EVENT, map);
    }

    /**
     * Stores the day count as a decimal string, so 3 becomes "3"; a null map is left alone.
     */
    public static void addUseDay(Context context, HashMap<String, String> map){
        if(map != null){
            map.put("newusedays", "" + UpdateVersion.getUserDays(context));
        }
    }

}
