/*
 * Runs ThemeActivity end to end against a ThemeServer on a free local port, whose URL reaches the
 * app through a system property. open() builds the activity and idles the main looper until the
 * theme grid and the poster pager are filled. Tests then tap views and read back what TestHost
 * records: started activities, analytics events and toasts, plus the retry lines logged under the
 * "ThemeActivity" tag. Stopping the server and starting a new one on the same port lets a test
 * make fetches fail and then succeed.
 */
package com.lantavel.themestudio.common.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.network.RemoteRequestFactory;
import com.lantavel.common.thememodule.view.SuggestPager;
import com.lantavel.common.thememodule.view.ThemeListView;
import com.lantavel.themestudio.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private ThemeServer mServer;
    private ActivityController<ThemeActivity> mController;
    private ThemeActivity mActivity;
    private ThemeListView mGrid;
    private SuggestPager mPosters;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; its URL is published in the property that
        // RemoteRequestFactory reads.
        mServer = new ThemeServer(0);
        System.setProperty(RemoteRequestFactory.SERVER_PROPERTY, mServer.getUrl());
    }

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private void open() throws InterruptedException {
        // More than one poster means the server's posters have joined the local one.
        open(() -> mGrid.getCount() > 0 && mPosters.getItemCount() > 1);
    }

    private void open(BooleanSupplier until) throws InterruptedException {
        mController = Robolectric.buildActivity(ThemeActivity.class).setup();
        mActivity = mController.get();
        mGrid = mActivity.findViewById(R.id.theme_list);
        mPosters = mActivity.findViewById(R.id.suggest_pager);
        assertTrue(TestHost.idleUntil(until));
    }

    private int stopServer() {
        mServer.stop();
        // Returns the port, so a later ThemeServer can take it again and the URL already handed to
        // the app stays valid.
        return URI.create(mServer.getUrl()).getPort();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private static long retries() {
        // Counts the poster retry lines logged so far.
        return ShadowLog.getLogsForTag("ThemeActivity").stream().filter(l -> l.msg.startsWith("retry No.")).count();
    }

    private List<String> gridPkgs() {
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < mGrid.getCount(); i++) {
            pkgs.add(((ThemeInfo) mGrid.getAdapter().getItem(i)).mPkgName);
        }
        return pkgs;
    }

    @Test
    public void opensWithPageOneNotInstalledFirstAndServerPosters() throws Exception {
        // These two installed themes are the ones sorted behind the rest.
        TestHost.install("com.lantavel.themestudio.ocean", "com.lantavel.themestudio.sunset");
        open();

        List<String> pkgs = gridPkgs();
        // Page one holds nine themes. The seven not installed keep the server's order at positions
        // 0 to 6, and ocean and sunset follow at 7 and 8.
        assertEquals(9, pkgs.size());
        assertEquals("com.lantavel.themestudio.forest", pkgs.get(0));
        assertEquals("com.lantavel.themestudio.berry", pkgs.get(6));
        assertEquals("com.lantavel.themestudio.ocean", pkgs.get(7));
        assertEquals("com.lantavel.themestudio.sunset", pkgs.get(8));
        assertEquals(View.GONE, mActivity.findViewById(R.id.iv_no_data).getVisibility());
        assertEquals("4.5", ((TextView) mActivity.findViewById(R.id.btn_rate)).getText().toString());

        // the local poster, then the server's without this app's own package
        assertEquals(3, mPosters.getItemCount());
        String posters = ShadowLog.getLogsForTag("ThemeActivity").stream().map(l -> l.msg)
                .filter(m -> m.contains("imgUrl")).reduce((a, b) -> b).get();
        // The local poster comes first, with a drawable URL and the suggested keyboard as its
        // data. The neon theme follows, then a stickers poster.
        assertTrue(posters, posters.matches("(?s).*No.0: \\nimgUrl: drawable://com.lantavel.themestudio.common\\+\\d+, "
                + "data: com.crazystudio.emoji.kitkat.*No.1: \\n.*data: com.lantavel.themestudio.neon.*No.2: .*stickers.*"));

        // a grid given at most a width sizes its cells from that width
        mGrid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View cell = mGrid.getAdapter().getView(0, null, mGrid);
        assertEquals((720 - mGrid.getPaddingLeft() - mGrid.getPaddingRight() - 2 * mGrid.getHorizontalSpacing()) / 3,
                cell.findViewById(R.id.theme_module_themeicon).getLayoutParams().width);
    }

    @Test
    public void refreshAsksForTheNextPageWrapsAfterAnEmptyOneAndKeepsAFailedOne() throws Exception {
        open();
        View refresh = view(R.id.title_bar_refresh);
        // The server stops but its port is kept, so this refresh fails.
        int port = stopServer();
        refresh.performClick();
        // The button stays disabled while the request runs.
        assertFalse(refresh.isEnabled());
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // The failure is reported in a toast, and the grid keeps page one.
        assertEquals("Failed to fetch themes: NoConnectionError error code unkown", ShadowToast.getTextOfLatestToast());
        assertTrue(refresh.isEnabled());
        assertEquals(9, mGrid.getCount());
        assertEquals(View.GONE, view(R.id.iv_no_data).getVisibility());
        // The network is up, so the failed fetch is counted as F_in_net.
        assertTrue(TestHost.lastEvent("fetch_stats", "fetch_theme_list").contains("fetch_theme_list=F_in_net"));

        mServer = new ThemeServer(port);
        refresh.performClick();
        // The next refresh asks for page two, which has two themes, so the failed request did not
        // advance the page.
        assertTrue(TestHost.idleUntil(() -> mGrid.getCount() == 2));
        assertEquals(List.of("com.lantavel.themestudio.mint", "com.lantavel.themestudio.coral"), gridPkgs());
        assertTrue(TestHost.lastEvent("fetch_stats", "fetch_theme_list").contains("fetch_theme_list=S"));

        refresh.performClick();
        assertTrue(TestHost.idleUntil(() -> mGrid.getCount() == 9));
        // The refresh after that comes back to page one. Ocean leads it in server order, since
        // nothing is installed in this test.
        assertEquals("com.lantavel.themestudio.ocean", gridPkgs().get(0));
    }

    @Test
    public void postersScrollByThemselvesEveryFiveSecondsAndWrap() throws Exception {
        open();
        ViewPager pager = mActivity.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, view(R.id.indicator).getVisibility());
        int[] pages = new int[3];
        for (int i = 0; i < 3; i++) {
            // Every five seconds the pager moves one poster on, wrapping from the last of the
            // three back to 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            pages[i] = pager.getCurrentItem();
        }
        assertEquals("[1, 2, 0]", Arrays.toString(pages));
    }

    @Test
    public void failingServerShowsNoDataAndRetriesThePostersThreeTimes() throws Exception {
        stopServer();
        // Waits for both the fetch-failure toast and the third poster retry.
        open(() -> ShadowToast.getTextOfLatestToast() != null && retries() == 3);
        // Sleeping and then idling once more gives a fourth retry the chance to appear; the count
        // must stay at three.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, retries());
        assertEquals(View.VISIBLE, view(R.id.iv_no_data).getVisibility());
        assertEquals(View.GONE, mGrid.getVisibility());
        // Only the local poster remains, so the page indicator is hidden.
        assertEquals(1, mPosters.getItemCount());
        assertEquals(View.GONE, view(R.id.indicator).getVisibility());
    }

    @Test
    public void keyboardThemePosterInstallsKeyboardThenThemeThenLaunchesTheKeyboard() throws Exception {
        String store = "android.intent.action.VIEW market://details?id=";
        open();
        ViewPager pager = mActivity.findViewById(R.id.viewpager);
        View neon = pager.getChildAt(1);
        // The neon poster is a keyboard theme. Without the keyboard installed, a tap opens the
        // keyboard's store page with a referrer and logs the keyboard as dst_pkg.
        neon.performClick();
        assertTrue(TestHost.nextStarted().startsWith(store + "com.crazystudio.emoji.kitkat&referrer="));
        assertTrue(TestHost.lastEvent("theme_poster_click", "pkg").contains("dst_pkg=com.crazystudio.emoji.kitkat"));

        TestHost.install("com.crazystudio.emoji.kitkat");
        neon.performClick();
        // With the keyboard installed, a tap opens the theme's own store page.
        assertTrue(TestHost.nextStarted().startsWith(store + "com.lantavel.themestudio.neon&"));

        TestHost.install("com.lantavel.themestudio.neon");
        neon.performClick();
        // With both installed, a tap launches the keyboard, logs it as launch_pkg and starts
        // nothing else.
        assertEquals("launch com.crazystudio.emoji.kitkat", TestHost.nextStarted());
        assertTrue(TestHost.lastEvent("theme_poster_click", "pkg").contains("launch_pkg=com.crazystudio.emoji.kitkat"));
        assertNull(TestHost.nextStarted());

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After paging one ahead, the stickers poster, an app, opens its store page.
        pager.getChildAt(2).performClick();
        assertTrue(TestHost.nextStarted().startsWith(store + "com.lantavel.stickers&"));
    }

    @Test
    public void posterActionLaunchesTheKeyboardWhenInstalledElseOpensItsStorePage() throws Exception {
        open();
        view(R.id.btn_poster_action).performClick();
        assertTrue(TestHost.nextStarted().startsWith("android.intent.action.VIEW market://details?id=com.crazystudio.emoji.kitkat&"));
        TestHost.install("com.crazystudio.emoji.kitkat");
        view(R.id.btn_poster_action).performClick();
        // The action button targets the suggested keyboard: its store page first, then a launch
        // once it is installed.
        assertEquals("launch com.crazystudio.emoji.kitkat", TestHost.nextStarted());
    }

    @Test
    public void gridTapOpensAnInstalledThemeElseItsStorePage() throws Exception {
        TestHost.install("com.lantavel.themestudio.ocean");
        open();
        // Position 0 is forest, which isn't installed, so its store page opens. Position 8 is
        // ocean, installed and sorted last, so it is launched and logged with its name.
        mGrid.performItemClick(null, 0, 0);
        assertTrue(TestHost.nextStarted().startsWith("android.intent.action.VIEW market://details?id=com.lantavel.themestudio.forest&"));
        mGrid.performItemClick(null, 8, 8);
        assertEquals("launch com.lantavel.themestudio.ocean", TestHost.nextStarted());
        String event = TestHost.lastEvent("theme_list_click", "pkg");
        assertTrue(event, event.contains("launch_pkg=com.lantavel.themestudio.ocean") && event.contains("name=Ocean"));
    }

    @Test
    public void ratingButtonsOpenTheRateDialogThatOpensThisAppsStorePage() throws Exception {
        open();
        assertEquals("1024", ((TextView) view(R.id.btn_comment)).getText().toString());
        view(R.id.btn_like).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK dismisses the dialog and opens this app's store page.
        dialog.findViewById(R.id.btn_rate_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(TestHost.nextStarted().startsWith("android.intent.action.VIEW market://details?id=com.lantavel.themestudio.common&"));

        view(R.id.btn_comment).performClick();
        assertTrue(dialog.isShowing());
        mController.pause();
        // Pausing the activity dismisses a dialog that is showing.
        assertFalse(dialog.isShowing());
        mController.resume();
    }

    @Test
    public void onlineParametersReplaceTheKeyboardAndTheThemeId() throws Exception {
        // Online parameters override the suggested keyboard and the theme id. With theme_dark the
        // server returns a different list of themes.
        TestHost.setOnlineParam("theme-suggest-apk-v2-common", "com.lantavel.keyboard");
        TestHost.setOnlineParam("theme-id-v2-common", "theme_dark");
        open();
        assertEquals(List.of("com.lantavel.themestudio.carbon", "com.lantavel.themestudio.ember"), gridPkgs());
        view(R.id.btn_poster_action).performClick();
        assertTrue(TestHost.nextStarted().startsWith("android.intent.action.VIEW market://details?id=com.lantavel.keyboard&"));
    }

    @Test
    public void restartFetchesWhatIsMissingAndStopPostsTheImageFetchTimes() throws Exception {
        int port = stopServer();
        // Starts with the server down and waits until every fetch has failed.
        open(() -> retries() == 3 && ShadowToast.getTextOfLatestToast() != null);
        mController.pause().stop();
        mServer = new ThemeServer(port);
        // restart fetches the grid and posters that failed before.
        mController.restart().resume();
        assertTrue(TestHost.idleUntil(() -> mGrid.getCount() == 9 && mPosters.getItemCount() == 3));
        assertEquals(View.GONE, view(R.id.iv_no_data).getVisibility());

        ImageView first = mGrid.getChildAt(0).findViewById(R.id.theme_module_themeicon);
        // Centre-crop marks a loaded image, since the adapter sets it when a load completes.
        assertTrue(TestHost.idleUntil(() -> first.getScaleType() == ImageView.ScaleType.CENTER_CROP));
        // Image fetch times are posted only when the screen stops.
        assertNull(TestHost.lastEvent("image_fetch_stats", "fetch_time"));
        mController.pause().stop();
        assertTrue(TestHost.lastEvent("image_fetch_stats", "fetch_time").matches(".*fetch_time=\\d+.*"));
        mController.restart().resume();

        // a refresh still loading when the screen stops is asked for again on restart
        View refresh = view(R.id.title_bar_refresh);
        // This refresh is still loading when the screen stops. On restart it is requested again
        // and returns page two, with the button enabled once more.
        refresh.performClick();
        mController.pause().stop();
        mController.restart().resume();
        assertTrue(TestHost.idleUntil(() -> mGrid.getCount() == 2 && refresh.isEnabled()));
        assertEquals(List.of("com.lantavel.themestudio.mint", "com.lantavel.themestudio.coral"), gridPkgs());
    }

    @Test
    public void giftItemReachesTheAdsEntryOnceTheAdsHaveLoaded() throws Exception {
        open();
        MenuItem gift = shadowOf(mActivity).getOptionsMenu().findItem(R.id.menu_gift);
        assertEquals("Gift", gift.getTitle().toString());
        // Before the ads have loaded, the gift item isn't handled.
        assertFalse(mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, gift));

        // Half a second of idling lets the ads load. After that the item reaches the YhAdsEntry
        // click and logs label=gift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, gift));
        assertTrue(ShadowLog.getLogsForTag("YhAdsEntry").stream().anyMatch(l -> l.msg.equals("click")));
        assertTrue(TestHost.lastEvent("theme_btn_click", "label").contains("label=gift"));
    }
}
