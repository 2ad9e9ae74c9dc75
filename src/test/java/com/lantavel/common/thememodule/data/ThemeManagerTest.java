/*
 * Drives the ThemeManager singleton against packages that TestHost installs. setUp replaces the
 * singleton and registers a main-looper Handler as a listener, so scan results arrive as messages
 * only when the test idles the main looper. The scan helper waits for the done message and
 * flattens what arrived into package names and message codes. The other tests set the current
 * theme and font, then read back the shared preferences and font lookups that follow.
 */
package com.lantavel.common.thememodule.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lantavel.themestudio.common.material.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    private static final String OCEAN = "com.lantavel.themestudio.ocean";
    private static final String PINK = "com.wavestudio.theme.pink";

    private ThemeManager mManager;
    private SharedPreferences mPrefs;
    private final List<Message> mMessages = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        mManager = TestHost.freshThemeManager();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The looper recycles each message after dispatch, so the callback keeps a copy made by
        // Message.obtain(msg). Storing msg itself would leave fields reset or reused by the time
        // the test reads them.
        mManager.addListener(new Handler(Looper.getMainLooper(), msg -> mMessages.add(Message.obtain(msg))));
    }

    /**
     * Returns each message in order: theme messages as their package name, every other message as
     * its what code in string form. So "10002" in the results is the done code that the wait
     * condition looks for.
     */
    private List<String> scan(boolean containInternal) throws Exception {
        // Clearing does not drop messages of an earlier scan that are still queued on the main
        // looper, because the listener runs only when idleUntil idles the looper.
        // aNewScanCancelsTheRunningOne relies on this.
        mMessages.clear();
        if (containInternal) {
            mManager.postScanThemeTask();
        } else {
            mManager.postScanThemeTask(false);
        }
        // Waits until the latest message carries the done code. A scan whose done message never
        // arrives fails here once TestHost's round limit runs out.
        assertTrue(TestHost.idleUntil(() -> !mMessages.isEmpty()
                && mMessages.get(mMessages.size() - 1).what == ThemeManager.MSG_NOTIFY_SCAN_THEME_DONE));
        List<String> pkgs = new ArrayList<String>();
        for (Message m : mMessages) {
            pkgs.add(m.what == ThemeManager.MSG_NOTIFY_SCAN_THEME_PKG ? ((ThemeInfo) m.obj).mPkgName : "" + m.what);
        }
        return pkgs;
    }

    @Test
    public void scanReportsStartTheDefaultThemeEachInstalledKeyboardThemeAndDone() throws Exception {
        TestHost.installTheme(OCEAN, "Ocean");
        TestHost.installTheme(PINK, "Pink");
        TestHost.install("com.lantavel.stickers");
        mManager.setCurrentTheme(OCEAN);

        List<String> found = scan(true);
        // The first message is "10000", and the default theme comes next, ahead of the installed
        // packages.
        assertEquals(List.of("10000", ThemeElement.DEFAULT_THEME_PKG), found.subList(0, 2));
        assertEquals("10002", found.get(found.size() - 1));
        // Installed themes are compared sorted, since their scan order isn't pinned.
        // com.lantavel.stickers, installed without theme resources, does not appear.
        assertEquals(List.of(OCEAN, PINK), found.subList(2, found.size() - 1).stream().sorted().toList());
        ThemeInfo internal = (ThemeInfo) mMessages.get(1).obj;
        assertTrue(internal.mIsInternal && internal.mInstalled && !internal.mUsed);
        assertEquals("Theme Studio", internal.mName);
        // The preview URL ends in a non-zero resource id, unlike the "+0" form built for a missing
        // package.
        assertTrue(internal.mPreviewSUrl, internal.mPreviewSUrl.matches("drawable://com.lantavel.themestudio.common\\+[1-9]\\d*"));
        ThemeInfo ocean = (ThemeInfo) mMessages.get(found.indexOf(OCEAN)).obj;
        assertEquals("Ocean", ocean.mName);
        assertTrue(ocean.mUsed && ocean.mInstalled);
        assertTrue(ocean.mPreviewSUrl, ocean.mPreviewSUrl.matches("drawable://" + OCEAN + "\\+[1-9]\\d*"));
        assertFalse(((ThemeInfo) mMessages.get(found.indexOf(PINK)).obj).mUsed);

        mManager.configVersion(true);
        mManager.setCurrentTheme(ThemeElement.DEFAULT_THEME_PKG);
        // After configVersion(true), the scan reports OCEAN but not PINK, and the default theme is
        // now marked used.
        assertEquals(List.of("10000", ThemeElement.DEFAULT_THEME_PKG, OCEAN, "10002"), scan(true));
        assertTrue(((ThemeInfo) mMessages.get(1).obj).mUsed);
        // With false the default theme is left out, but the start and done messages are still
        // reported.
        assertEquals(List.of("10000", OCEAN, "10002"), scan(false));

        // a listener that the UI thread removes while the worker is notifying it
        mManager.addListener(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // The listener removes itself while the worker is sending to it. The next scan
                // must still reach the remaining listener complete, which the assertion after this
                // checks.
                mManager.removelistener(this);
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        assertEquals(List.of("10000", OCEAN, "10002"), scan(false));
    }

    @Test
    public void aNewScanCancelsTheRunningOne() throws Exception {
        // Sixty packages make the first scan long enough for the second one to overtake it.
        for (int i = 0; i < 60; i++) {
            TestHost.install("com.lantavel.themestudio.t" + i);
        }
        mManager.postScanThemeTask();
        List<String> found = scan(true);
        int firstDone = found.indexOf("10002");
        // A finished first scan would put its done at index 62 (start, default, 60 packages). An
        // index below 61 therefore means at least two packages were skipped.
        assertTrue("the first scan stopped early: " + firstDone, firstDone < 61);
        // The first done is followed by the second scan's start, default, 60 packages and done, 63
        // entries in all. Taking away start, default and done leaves 60.
        assertEquals(60, found.size() - firstDone - 4);
        assertEquals("10002", found.get(found.size() - 1));

        // the finished scan's message is recycled to other uses, such as these copies or the
        // pool: a new scan must not cancel it there
        Thread.sleep(50);
        // Copies of all delivered messages, plus sixty messages drawn from the pool, cover the
        // places a recycled scan message can end up.
        List<Message> reused = new ArrayList<Message>(mMessages);
        for (int i = 0; i < 60; i++) {
            reused.add(Message.obtain());
        }
        scan(true);
        // Every one of them must still have arg2 at zero after the new scan.
        assertTrue(reused.stream().allMatch(m -> m.arg2 == 0));
    }

    @Test
    public void setCurrentThemeResetsColoursWallpaperAndFont() {
        // A background, wallpaper, colour name and font are stored first, so the reset that
        // follows is visible.
        mPrefs.edit().putString(ThemeElement.PREF_THEME_KEY_BG, "#ff3366cc").putBoolean(ThemeElement.PREF_WALLPAPER_ENABLE, true)
                .putString(ThemeElement.PREF_THEME_COLOR_NAME, "blue").putString(ThemeElement.PREF_FONT_SELECT, "a:b.ttf").commit();
        assertTrue(mManager.setCurrentTheme(OCEAN));
        assertEquals(OCEAN, mManager.getCurrentThemeName());
        assertTrue(mManager.isCurrentTheme(OCEAN));
        // Choosing a theme raises the reset flag, sets the background to transparent #00000000,
        // clears the colour name, turns the wallpaper off and selects FONT_TTF.
        assertTrue(mPrefs.getBoolean(ThemeElement.PREF_THEME_RESET_FLAG, false));
        assertEquals("#00000000", mPrefs.getString(ThemeElement.PREF_THEME_KEY_BG, null));
        assertEquals("", mPrefs.getString(ThemeElement.PREF_THEME_COLOR_NAME, null));
        assertFalse(mPrefs.getBoolean(ThemeElement.PREF_WALLPAPER_ENABLE, true));
        assertEquals(ThemeElement.FONT_TTF, mManager.getCurrentFontName());

        mManager.setCurrentToDefault();
        assertEquals(ThemeElement.DEFAULT_THEME_PKG, mManager.getCurrentThemeName());
    }

    @Test
    public void checkCurrentThemeRevertsToDefaultWhenTheThemeIsUninstalled() throws Exception {
        TestHost.installTheme(OCEAN, "Ocean");
        mManager.setCurrentTheme(OCEAN);
        mManager.checkCurrentTheme();
        assertEquals(OCEAN, mManager.getCurrentThemeName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(OCEAN);
        mManager.checkCurrentTheme();
        // Once the package is gone, checkCurrentTheme switches to "0", the name that
        // isInternalTheme accepts.
        assertEquals("0", mManager.getCurrentThemeName());
    }

    @Test
    public void themeChecksAndThemeInfoFromAPackage() throws Exception {
        TestHost.installTheme(OCEAN, "Ocean");
        assertTrue(mManager.isInternalTheme("0"));
        assertFalse(mManager.isInternalTheme(OCEAN));
        // A null package name is answered with false rather than an exception, here and by
        // isInstalled.
        assertFalse(mManager.isInternalTheme(null));
        assertTrue(mManager.isInstalled("0"));
        assertTrue(mManager.isInstalled(OCEAN));
        assertFalse(mManager.isInstalled("com.lantavel.themestudio.gone"));
        assertFalse(mManager.isInstalled(null));
        assertTrue(mManager.isKeyboradTheme(OCEAN));
        // The test app's own package is installed, but it isn't a keyboard theme.
        assertFalse(mManager.isKeyboradTheme(RuntimeEnvironment.getApplication().getPackageName()));

        ThemeInfo info = mManager.createThemeInfoFromPkg(OCEAN);
        assertEquals("Ocean", info.mName);
        assertTrue(info.mInstalled);
        assertFalse(info.mUsed);
        assertNull(mManager.createThemeInfoFromPkg(null));
    }

    @Test
    public void fontsComeFromTheThemePackageTtfFallingBackToOtf() throws Exception {
        TestHost.installTheme(OCEAN, "Ocean");
        mManager.setCurrentTheme(OCEAN);
        // OCEAN's apk carries font.otf, as installTheme builds it, so the FONT_TTF name set by
        // setCurrentTheme still finds a font through the otf fallback.
        assertNotNull(mManager.getCurrentFont());

        // Font names have the form package:file.
        mManager.setCurrentFont(OCEAN + ":font.otf");
        assertNotNull(mManager.getCurrentFont());

        mManager.setCurrentFont(OCEAN + ":missing.ttf");
        // A missing file gives no font, yet the chosen name is kept.
        assertNull(mManager.getCurrentFont());
        assertEquals(OCEAN + ":missing.ttf", mManager.getCurrentFontName());

        mManager.setCurrentToDefault();
        // The default theme supplies no font.
        assertNull(mManager.getCurrentFont());
    }
}
