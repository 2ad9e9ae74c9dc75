/*
 * Gives the tests control of the Robolectric host. It installs plain packages with a launcher
 * activity, builds and installs keyboard-theme apks with real resources, and runs the main looper
 * until a condition holds. It also reads back started activities and logged analytics events,
 * writes online parameters and resets the ThemeManager singleton. Every helper acts on the shared
 * Robolectric application, so its effects last for the rest of the test.
 */
package com.lantavel.themestudio.common.material;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.lantavel.common.thememodule.data.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: installed packages, and the main looper run until answers arrive. */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Alternates idling the main looper with 25 ms sleeps, so work on background threads can post
     * its results. After 200 rounds, about 5 s of sleeping, it gives up and returns false, and the
     * caller's assertion fails.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Installs each package with a launcher activity. */
    public static void install(String... pkgs) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : pkgs) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
            // The launcher activity lets launch intents for the package resolve; nextStarted
            // reports such an intent as "launch package".
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Installs a keyboard-theme package as a device would have it: an apk made by aapt from
     * src/test/theme (its preview and font.otf) with this package name and app_name.
     */
    public static void installTheme(String pkg, String name) throws Exception {
        // Writes a minimal manifest and an app_name string into a temporary directory. The preview
        // image and the font come from the shared theme sources under src/test/theme.
        Path dir = Files.createTempDirectory("theme");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"><application/></manifest>");
        Path res = dir.resolve("res");
        Files.writeString(Files.createDirectories(res.resolve("values")).resolve("strings.xml"), "<resources><string name=\"app_name\">" + name + "</string></resources>");
        String apk = dir.resolve("theme.apk").toString();
        // --auto-add-overlay lets the second resource directory add app_name alongside the shared
        // resources.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", "src/test/theme/res", "-S", res.toString(), "--auto-add-overlay",
                "-A", "src/test/theme/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk)
                .inheritIO().start();
        // A failed build throws, rather than installing a package that has no resources.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + pkg);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk);
        Resources own = RuntimeEnvironment.getApplication().getResources();
        // Registering these Resources under the package name makes the package manager's resource
        // lookups for that package return the apk's content.
        ShadowPackageManager.resources.put(pkg, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
        install(pkg);
    }

    /** The next activity the app started: its action and data, or its launched package. */
    public static String nextStarted() {
        // Each call consumes one started intent, so successive calls report successive activities
        // and return null once none are left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (null == intent) {
            return null;
        }
        return Intent.ACTION_MAIN.equals(intent.getAction()) ? "launch " + intent.getComponent().getPackageName()
                : intent.getAction() + " " + intent.getDataString();
    }

    /** The last analytics event of that id with that key, as the stand-in logs it. */
    public static String lastEvent(String eventId, String key) {
        String last = null;
        // Keeps the latest entry whose message starts with the event id and a space and contains
        // key=. Returns null when no entry matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobclickAgent.TAG)) {
            if (item.msg.startsWith(eventId + " ") && item.msg.contains(key + "=")) {
                last = item.msg;
            }
        }
        return last;
    }

    /** A new ThemeManager for the test's application: the singleton keeps its first context. */
    public static ThemeManager freshThemeManager() throws Exception {
        // Clears the private static sInstance by reflection, so getInstance builds a manager bound
        // to this test's application.
        Field instance = ThemeManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ThemeManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void setOnlineParam(String key, String value) {
        // commit writes synchronously, so code that reads the preferences right afterwards sees
        // the value.
        RuntimeEnvironment.getApplication().getSharedPreferences(MobclickAgent.ONLINE_CONFIG_PREFS, 0).edit()
                .putString(key, value).commit();
    }
}
