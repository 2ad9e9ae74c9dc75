/*
 * A Robolectric test of the theme module inside a keyboard-style settings screen. The activity
 * stacks a banner layout over an EmojiThemeListView and registers a main-looper Handler with
 * ThemeManager before posting the scan task. Each package message from the scan adds one ThemeInfo
 * to the list, and the done message raises mScanDone, which the test waits on. The test installs
 * three themes, lets the scan finish, prints the cells, taps the second cell and prints them again
 * with the current theme. Teardown through destroy unregisters the handler and releases the list
 * and the image loader.
 */
package com.lantavel.common.thememodule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.common.inbuymodule.AdsActivity;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.data.ThemeManager;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.lantavel.common.thememodule.view.EmojiThemeListView;
import com.lantavel.themestudio.common.material.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The theme module as a keyboard app uses it: a theme settings screen on AdsActivity with a
 * banner and an EmojiThemeListView, filled by a ThemeManager scan of the installed theme packages.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardThemesLaunch {

    public static class KeyboardThemeActivity extends AdsActivity implements EmojiThemeListView.ThemeClickListener {
        EmojiThemeListView mThemeList;
        boolean mScanDone = false;
        private Handler mScanHandler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With 0 and nulls every loader setting keeps its default; init returns at once when
            // the loader is already initialised, and release in onDestroy lets the next activity
            // start it anew.
            ImageLoaderWrapper.init(0, this, null, null, null);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout banner = new RelativeLayout(this);
            // print finds the banner by this id to report whether it is shown.
            banner.setId(com.android.common.inbuymodule.R.id.mainLayout);
            root.addView(banner);
            mThemeList = new EmojiThemeListView(this, null);
            // Height 0 with weight 1 gives the list all the vertical space left below the banner.
            root.addView(mThemeList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
            mThemeList.setThemeClickListener(this);

            // The callback returns true for every message, so the Handler's own handleMessage
            // never runs.
            mScanHandler = new Handler(Looper.getMainLooper(), msg -> {
                if (ThemeManager.MSG_NOTIFY_SCAN_THEME_PKG == msg.what) {
                    mThemeList.addThemeInfo((ThemeInfo) msg.obj);
                }
                // This is an assignment, not a latch: it is true only while the latest message was
                // the done message, and any later message sets it back to false.
                mScanDone = ThemeManager.MSG_NOTIFY_SCAN_THEME_DONE == msg.what;
                return true;
            });
            // The handler is registered before the scan is posted, so it is in place when the
            // scan's messages are sent.
            ThemeManager.getInstance(this).addListener(mScanHandler);
            ThemeManager.getInstance(this).postScanThemeTask();
        }

        @Override
        public void onThemeClick(String pkg) {
            // Both the manager and the list get the same package, so the stored theme and the
            // list's own record of the current one agree.
            ThemeManager.getInstance(this).setCurrentTheme(pkg);
            mThemeList.setCurrentTheme(pkg);
        }

        @Override
        protected void onDestroy() {
            // The handler is removed before the list is released, so no late scan message reaches
            // a released list.
            ThemeManager.getInstance(this).removelistener(mScanHandler);
            mThemeList.release();
            ImageLoaderWrapper.release();
            super.onDestroy();
        }
    }

    @Test
    public void launch() throws Exception {
        // The manager is reset and three theme packages installed before the activity exists, so
        // the scan posted in onCreate runs against them.
        TestHost.freshThemeManager();
        TestHost.installTheme("com.lantavel.themestudio.ocean", "Ocean");
        TestHost.installTheme("com.lantavel.themestudio.forest", "Forest");
        TestHost.installTheme("com.wavestudio.theme.pink", "Pink");

        // The ad unit id and position go in under the extra keys AdsActivity defines.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyboardThemeActivity.class)
                .putExtra(AdsActivity.PARAM_ADSID, "banner-unit").putExtra(AdsActivity.PARAM_POSITION, AdsActivity.POSITION_FIRST);
        // setup() drives the activity through create, start, resume and visible.
        ActivityController<KeyboardThemeActivity> controller = Robolectric.buildActivity(KeyboardThemeActivity.class, intent).setup();
        KeyboardThemeActivity activity = controller.get();
        TestHost.idleUntil(() -> activity.mScanDone);
        // After the scan, another second of main-looper time runs work the list posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(activity);

        // the first cell is the default theme; tap the one after it
        System.out.println("tap on " + ((ThemeInfo) activity.mThemeList.getAdapter().getItem(1)).mName);
        // Position 1 with id 1 goes through the list's item-click handling, where the
        // ThemeClickListener set in onCreate can be told; idle then runs what the click posted.
        activity.mThemeList.performItemClick(activity.mThemeList.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        System.out.println("current theme: " + ThemeManager.getInstance(activity).getCurrentThemeName());
        // destroy runs onDestroy, which unregisters the handler and releases the image loader.
        controller.pause().stop().destroy();
    }

    private static void print(KeyboardThemeActivity activity) {
        View banner = activity.findViewById(com.android.common.inbuymodule.R.id.mainLayout);
        // isShown also needs every ancestor visible and the view attached, so a visible banner in
        // a hidden parent prints false.
        System.out.println("banner shown: " + (banner.getVisibility() == View.VISIBLE && banner.isShown()));
        EmojiThemeListView list = activity.mThemeList;
        // Child i is paired with adapter item i, so the output covers only the cells laid out from
        // the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            ThemeInfo info = (ThemeInfo) list.getAdapter().getItem(i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.theme_module_themename)).getText() + " (" + info.mPkgName + ")"
                    + (cell.findViewById(R.id.theme_module_setting_selection_press).getVisibility() == View.VISIBLE ? " [used]" : "")
                    + (cell.findViewById(R.id.theme_module_downloaded).getVisibility() == View.VISIBLE ? " [installed]" : ""));
        }
    }
}
