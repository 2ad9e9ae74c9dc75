/*
 * Checks the statistics and utility helpers through what they leave behind. Analytics events are
 * read back from the MobclickAgent log through TestHost.lastEvent, metadata reads are steered
 * through Robolectric's mutable package info, and resource lookups use a theme package that
 * TestHost builds and installs. Each test changes network state or package metadata only after the
 * assertions that need the untouched state.
 */
package com.android.common.inbuymodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lantavel.common.thememodule.utils.AccessResUtils;
import com.lantavel.common.thememodule.utils.AppUtils;
import com.lantavel.common.thememodule.utils.StatsUtils;
import com.lantavel.themestudio.common.material.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsAndUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void eventsReachTheAnalyticsServiceWithNetworkStateAndUseDays() {
        StatsUtils.postFetchStatsEvent(mContext, StatsUtils.KEY_FETCH_THEME_JSON, false);
        // On a fresh install newusedays is 1. With the default network up, a failed fetch is
        // labelled F_in_net.
        assertEquals("fetch_stats {newusedays=1, fetch_theme_list=F_in_net}", TestHost.lastEvent("fetch_stats", "fetch_theme_list"));
        // Turning the default network off turns the same kind of failure into F_no_net.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        StatsUtils.postFetchStatsEvent(mContext, StatsUtils.KEY_FETCH_THEME_IMG, false);
        assertTrue(TestHost.lastEvent("fetch_stats", "fetch_theme_img").contains("fetch_theme_img=F_no_net"));

        StatsUtils.postBtnClickEvent(mContext, StatsUtils.LABEL_REFRESH);
        assertEquals("theme_btn_click {newusedays=1, label=refresh}", TestHost.lastEvent("theme_btn_click", "label"));
        // This generic call logs only the key it is given, without newusedays.
        UmengStatsUtils.postStatsEvent(mContext, "e", "k", "v", false);
        assertEquals("e {k=v}", TestHost.lastEvent("e", "k"));
        UmengStatsUtils.postThemeListClickEvent(mContext, "0", "Default", true, null, "com.k");
        String click = TestHost.lastEvent("theme_list_click", "pkg");
        // A click on an internal theme is typed internal and names only the launching package; no
        // dst_pkg appears.
        assertTrue(click, click.contains("type=internal") && click.contains("launch_pkg=com.k") && !click.contains("dst_pkg"));

        // first_use_time is set 3 days and 1 second back (259,201,000 ms). getUserDays counts the
        // first day as 1, so the answer is 4.
        mContext.getSharedPreferences("inbuy_update_version", 0).edit()
                .putLong("first_use_time", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000).commit();
        assertEquals(4, UpdateVersion.getUserDays(mContext));
    }

    @Test
    public void metaDataReadsFallBackToTheirDefaults() throws Exception {
        assertEquals("theme_common", AppUtils.getThemeId(mContext));
        assertEquals("com.crazystudio.emoji.kitkat", AppUtils.getSuggestPkg(mContext));
        assertEquals(AppUtils.DEFAULT_APPID, AppUtils.getAppId(mContext));
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.metaData.putString("THEME_APPID", "theme_dark");
        // THEME_APPID in the application's metadata overrides the theme id.
        assertEquals("theme_dark", AppUtils.getThemeId(mContext));
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.metaData = null;
        // With no metaData at all, both reads fall back to their constants, and the theme id's
        // fallback is DEFAULT_APPID.
        assertEquals(AppUtils.DEFAULT_APPID, AppUtils.getThemeId(mContext));
        assertEquals(AppUtils.DEFAULT_SUGGEST_PKG, AppUtils.getSuggestPkg(mContext));
    }

    @Test
    public void resourceLookupsInOtherPackages() throws Exception {
        TestHost.installTheme("com.lantavel.themestudio.ocean", "Ocean");
        assertEquals("Ocean", AccessResUtils.getString(mContext, "app_name", "com.lantavel.themestudio.ocean"));
        assertTrue(AccessResUtils.getDrawable(mContext, "preview_img", "com.lantavel.themestudio.ocean") != null);
        // For a package that isn't installed, the id lookup gives 0 and the Resources lookup gives
        // null, rather than throwing.
        assertEquals(0, AccessResUtils.getResId(mContext, "app_name", "string", "com.lantavel.gone"));
        assertNull(AccessResUtils.getRes(mContext, "com.lantavel.gone"));
        assertNull(AccessResUtils.getString(mContext, "no_such_name", "com.lantavel.themestudio.ocean"));
        assertNull(AccessResUtils.getDrawable(mContext, "preview_img", "com.lantavel.gone"));
        assertEquals("drawable://com.lantavel.gone+0",
                AccessResUtils.assembleInstalledResUrl(mContext, "preview_img", "drawable", "com.lantavel.gone"));
    }
}
