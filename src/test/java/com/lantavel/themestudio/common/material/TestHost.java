package com.lantavel.themestudio.common.material;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/** The host's part in the tests: installed packages, and the main looper run until answers arrive. */
public final class TestHost {
    private TestHost() {
    }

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
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** The next activity the app started: its action and data, or its launched package. */
    public static String nextStarted() {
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
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobclickAgent.TAG)) {
            if (item.msg.startsWith(eventId + " ") && item.msg.contains(key + "=")) {
                last = item.msg;
            }
        }
        return last;
    }

    public static void setOnlineParam(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MobclickAgent.ONLINE_CONFIG_PREFS, 0).edit()
                .putString(key, value).commit();
    }
}
