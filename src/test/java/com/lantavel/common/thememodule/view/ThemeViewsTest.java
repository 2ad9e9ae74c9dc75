/*
 * Tests the theme module's list views in a plain Activity with a fresh ThemeManager. marks()
 * reduces a list cell to its name plus its visible used and installed marks. TestHost reports the
 * activities that taps start and the analytics events they log. The adapter tests bind poster rows
 * in a ListView and call the image-loading callbacks directly.
 */
package com.lantavel.common.thememodule.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.data.ThemeManager;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.lantavel.themestudio.common.material.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeViewsTest {
    private static final String OCEAN = "com.lantavel.themestudio.ocean";
    private static final String FOREST = "com.lantavel.themestudio.forest";
    /**
     * This is the prefix of a store page as nextStarted formats it: the VIEW action, a space, then
     * the market URL up to the package.
     */
    private static final String STORE = "android.intent.action.VIEW market://details?id=";

    private Activity mActivity;
    private ThemeManager mManager;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = TestHost.freshThemeManager();
    }

    private static ThemeInfo theme(String pkg, String name, boolean installed, boolean used) {
        // Builds the info with no preview and sets the installed and used marks by hand, so the
        // views' marks don't depend on the package manager.
        ThemeInfo info = new ThemeInfo(null, pkg, name);
        info.mInstalled = installed;
        info.mUsed = used;
        return info;
    }

    /**
     * Gives, for example, "Ocean used installed" for a cell with both marks visible, and just
     * "Forest" for a cell with neither.
     */
    private static String marks(View cell) {
        TextView name = cell.findViewById(R.id.theme_module_themename);
        return name.getText() + (cell.findViewById(R.id.theme_module_setting_selection_press).getVisibility() == View.VISIBLE
                ? " used" : "") + (cell.findViewById(R.id.theme_module_downloaded).getVisibility() == View.VISIBLE ? " installed" : "");
    }

    @Test
    public void emojiThemeListShowsMarksAndRoutesTaps() throws Exception {
        EmojiThemeListView list = new EmojiThemeListView(mActivity, null);
        mActivity.setContentView(list);
        List<String> clicked = new ArrayList<String>();
        list.setThemeClickListener(clicked::add);
        list.addThemeInfo(theme(OCEAN, "Ocean", true, true));
        list.addThemeInfo(theme(FOREST, "Forest", false, false));
        // Idling lets the list lay out its cells, so that getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ocean used installed", marks(list.getChildAt(0)));
        assertEquals("Forest", marks(list.getChildAt(1)));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Tapping a theme that isn't installed opens its store page, with more parameters after
        // "&", and logs that package as dst_pkg.
        assertTrue(TestHost.nextStarted().startsWith(STORE + FOREST + "&"));
        assertTrue(TestHost.lastEvent("theme_list_click", "pkg").contains("dst_pkg=" + FOREST));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping an installed theme goes only to the click listener; no activity is started.
        assertEquals(List.of(OCEAN), clicked);
        assertNull(TestHost.nextStarted());
        assertTrue(TestHost.lastEvent("theme_list_click", "pkg").matches(".*pkg=" + OCEAN + ".*") );
    }

    @Test
    public void emojiThemeListFollowsInstallsUninstallsAndTheCurrentTheme() throws Exception {
        TestHost.installTheme("com.lantavel.themestudio.sky", "Sky");
        EmojiThemeListView list = new EmojiThemeListView(mActivity, null);
        list.addThemeInfo(theme("0", "Default", true, false));
        list.addThemeInfo(theme(OCEAN, "Ocean", true, false));
        list.addThemeInfo(theme(FOREST, "Forest", false, false));
        // Adding a package that is already listed replaces its entry in place, so there are three
        // items and the third is "Forest 2".
        list.addThemeInfo(theme(FOREST, "Forest 2", false, false));
        assertEquals(3, list.getItemCount());
        assertEquals("Forest 2", ((ThemeInfo) list.getAdapter().getItem(2)).mName);

        // Marks the listed entry installed without adding a row.
        list.themeInstalled(FOREST, false);
        assertTrue(((ThemeInfo) list.getAdapter().getItem(2)).mInstalled);
        // With true, a package not yet listed is appended, named from its app_name.
        list.themeInstalled("com.lantavel.themestudio.sky", true);
        assertEquals("Sky", ((ThemeInfo) list.getAdapter().getItem(3)).mName);

        list.setCurrentTheme(OCEAN);
        mManager.setCurrentTheme(OCEAN);
        // Uninstalling the current theme clears its marks, marks the default entry used and moves
        // the manager back to "0".
        list.themeUninstall(OCEAN, false);
        ThemeInfo ocean = (ThemeInfo) list.getAdapter().getItem(1);
        assertTrue(!ocean.mInstalled && !ocean.mUsed);
        assertTrue(((ThemeInfo) list.getAdapter().getItem(0)).mUsed);
        assertEquals("0", mManager.getCurrentThemeName());

        list.release();
        // release empties the list.
        assertEquals(0, list.getItemCount());
    }

    @Test
    public void compatListAdapterServesARowPerEntryAndRoutesItsTaps() {
        ArrayList<SuggestInfo> infos = new ArrayList<SuggestInfo>();
        // One poster points at a store URL for a theme package; the other names an app package
        // directly.
        infos.add(new SuggestInfo(null, "market://details?id=" + OCEAN + "&referrer=x"));
        infos.add(new SuggestInfo(null, "com.lantavel.stickers"));
        CompatListAdapter adapter = new CompatListAdapter(mActivity, infos);
        List<String> posters = new ArrayList<String>();
        adapter.setPosterClickListener(posters::add);
        // The image loader is set up before the rows are bound and released at the end of the
        // test.
        ImageLoaderWrapper.init(0, mActivity, null, null, null);
        ListView list = new ListView(mActivity);
        list.setAdapter(adapter);
        mActivity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        View theme = list.getChildAt(0), app = list.getChildAt(1);

        // Until the theme is installed, a tap opens its store page.
        theme.performClick();
        assertTrue(TestHost.nextStarted().startsWith(STORE + OCEAN + "&"));
        TestHost.install(OCEAN);
        theme.performClick();
        // Once the theme is installed, a tap hands its package to the poster listener instead.
        assertEquals(List.of(OCEAN), posters);

        app.performClick();
        assertTrue(TestHost.nextStarted().startsWith(STORE + "com.lantavel.stickers&"));
        TestHost.install("com.lantavel.stickers");
        app.performClick();
        // An installed app poster launches the app.
        assertEquals("launch com.lantavel.stickers", TestHost.nextStarted());
        ImageLoaderWrapper.release();
    }

    @Test
    public void compatListAdapterSetsThePlaceholdersWhileLoading() {
        CompatListAdapter adapter = new CompatListAdapter(mActivity, new ArrayList<SuggestInfo>());
        ImageView image = new ImageView(mActivity);
        // With no placeholders set, a starting load leaves the image empty.
        adapter.onLoadingStarted("u", image);
        assertNull(image.getDrawable());

        Drawable bk = new ColorDrawable(1), loading = new ColorDrawable(2), error = new ColorDrawable(3);
        adapter.setLoadingRes(bk, loading, error);
        adapter.onLoadingStarted("u", image);
        // While the image loads, the loading drawable is centred over the background drawable.
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        assertEquals(loading, image.getDrawable());
        assertEquals(bk, image.getBackground());
        // A failed load shows the error drawable.
        adapter.onLoadingFailed("u", image, null);
        assertEquals(error, image.getDrawable());
        adapter.onLoadingComplete("u", image, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // A finished load switches to centre-crop and drops the placeholder background.
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertNull(image.getBackground());
    }
}
