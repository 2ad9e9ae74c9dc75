package com.android.common.inbuymodule;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Store and launch helpers for suggested apps, keyboard themes and the keyboard itself.
 */
public class SuggestApkUtils {
    private static final String TAG = SuggestApkUtils.class.getSimpleName();
    private static final String ID_PARAM = "id=";

    /**
     * This must be set before doThemeAppAction handles an internal theme. It stays null until
     * then.
     */
    private static String sKeyboardPkg = null;

    public static void setKeyboardPkg(String pkg) {
        sKeyboardPkg = pkg;
    }

    /** The package of a store link "...id=&lt;pkg&gt;&amp;...", else the source itself. */
    public static String getPkgNameFromInstallSource(String source) {
        if (null == source) {
            return null;
        }
        int start = source.indexOf(ID_PARAM);
        if (start < 0) {
            return source;
        }
        start += ID_PARAM.length();
        int end = source.indexOf('&', start);
        return (end < 0) ? source.substring(start) : source.substring(start, end);
    }

    public static boolean isApkInstalled(Context context, String pkg) {
        if (null == pkg) {
            return false;
        }
        try {
            // The flags value 0 asks for no extra package info. A package that is not installed
            // throws and gives false.
            return null != context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of the source's package; fromPkg and position go in its referrer. */
    public static void goToInstallApk(Context context, String source, String fromPkg, String position) {
        String pkg = getPkgNameFromInstallSource(source);
        // The whole referrer is encoded, so its & and = stay inside the referrer parameter.
        // fromPkg "a" and position "rate" give "utm_source%3Da%26utm_medium%3Drate".
        String referrer = Uri.encode("utm_source=" + fromPkg + "&utm_medium=" + position);
        startActivity(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg + "&referrer=" + referrer)));
    }

    /** Starts the app's launcher activity; false when it has none. */
    public static boolean launchAppMainActivity(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // Short-circuits, so nothing is started when the package has no launcher activity.
        return null != intent && startActivity(context, intent);
    }

    public static void doSuggestAppAction(Context context, String source, String fromPkg) {
        doSuggestAppAction(context, source, fromPkg, true);
    }

    /** Launches the source's app when it is installed and launchIfInstalled, else opens its store page. */
    public static void doSuggestAppAction(Context context, String source, String fromPkg, boolean launchIfInstalled) {
        String pkg = getPkgNameFromInstallSource(source);
        // A launch that fails, even for an installed app, also falls back to the store page.
        if (!launchIfInstalled || !isApkInstalled(context, pkg) || !launchAppMainActivity(context, pkg)) {
            goToInstallApk(context, source, fromPkg, "suggest");
        }
    }

    /**
     * An internal theme opens the keyboard (launched when installed, else its store page); an
     * external one launches the theme app. The theme list click event tells what was opened.
     */
    public static void doThemeAppAction(Context context, String pkg, String name, boolean isInternal, String fromPkg) {
        // dstPkg is the package whose store page was opened, and launchPkg is the one launched.
        // Both stay null when an external theme has no launcher activity.
        String dstPkg = null;
        String launchPkg = null;
        if (isInternal) {
            if (isApkInstalled(context, sKeyboardPkg) && launchAppMainActivity(context, sKeyboardPkg)) {
                launchPkg = sKeyboardPkg;
            } else {
                goToInstallApk(context, sKeyboardPkg, fromPkg, "themelist");
                dstPkg = sKeyboardPkg;
            }
        } else if (launchAppMainActivity(context, pkg)) {
            launchPkg = pkg;
        }
        UmengStatsUtils.postThemeListClickEvent(context, pkg, name, isInternal, dstPkg, launchPkg);
    }

    private static boolean startActivity(Context context, Intent intent) {
        // NEW_TASK is required when context is not an Activity, for example the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
            return false;
        }
    }
}
