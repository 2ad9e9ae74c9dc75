package com.lantavel.common.thememodule.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.common.thememodule.utils.AccessResUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A process-wide singleton. Theme scans run on a single background looper thread, and progress is
 * reported by sending messages to the registered Handlers.
 */
public class ThemeManager {
    // Loggers
    private static final String TAG = ThemeManager.class.getSimpleName();
    // Static Access
    private static volatile ThemeManager sInstance = null;

    // UI notify
    // >>> outside
    public static final int MSG_NOTIFY_SCAN_THEME_START = 10000;
    /**
     * Sent once for each theme found, with the ThemeInfo as the message obj. The START message
     * comes before these and the DONE message after.
     */
    public static final int MSG_NOTIFY_SCAN_THEME_PKG = 10001;
    public static final int MSG_NOTIFY_SCAN_THEME_DONE = 10002;
    // >>> inside
    private static final int MSG_NOTIFY_BASE = 9999;

    // Internal Message
    // >>> work
    private static final int MSG_INTERNL_SCAN_THEME = 100;
    // >>> task status
    private static final int TASK_RUNNING = 0;
    /**
     * Stored in the arg2 of the task message. The worker polls it between packages to stop a scan
     * that has been replaced.
     */
    private static final int TASK_CANCELLED = 1;
    // >>>font loader
    private static final int FONT_TEST_COLOR = 0xffffffff;
    private static final int FONT_TEST_BK = 0xff000000;
    private static final int FONT_TEST_BUFFER_W = 10;
    private static final int FONT_TEST_BUFFER_H = 10;

    /**
     * Color preferences that resetColorTheme sets back to transparent black.
     */
    private static final String[] PREF_CUSTOM_THEME_KEYS = {
            ThemeElement.PREF_THEME_SUGGEST_TEXTCOLOR,
            ThemeElement.PREF_THEME_SUGGEST_BKCOLOR,

            ThemeElement.PREF_THEME_PREVIEW_TEXTCOLOR,
            ThemeElement.PREF_THEME_PREVIEW_BKCOLOR,

            ThemeElement.PREF_THEME_RESET_COLOR,

            ThemeElement.PREF_THEME_KEY_TEXTCOLOR,
            ThemeElement.PREF_THEME_KEY_BG,
            ThemeElement.PREF_THEME_KEYBOARD_BG
    };

    // Global Variables
    private Context mContext = null;
    private String mSelfPkg = null;
    private SharedPreferences mSharedPrefs = null;
    private boolean mIsRelease = false;

    /**
     * Checked during scans, but only ever set to false here, so scans stop only when their task is
     * cancelled.
     */
    private AtomicBoolean mIsQuit = null;
    private Handler mWorkHandler = null;
    private HandlerThread mWorkThread = null;
    // Normal Bond --> life = outter object
    private Typeface mCurrentFont = null;
    /**
     * The last scan message posted, until the worker has handled it and the looper takes it back.
     * Its arg2 is shared with the worker thread, so it is read and written under a lock on the
     * message itself.
     */
    private Message mCurrentTask = null;
    /**
     * Iterated on the worker thread while add and remove may run on other threads, so each
     * notification walks a snapshot.
     */
    private CopyOnWriteArrayList<Handler> mListener = null;

    /**
     * ThemeManager Factory
     *
     * @param context
     * @return
     */
    public static ThemeManager getInstance(Context context) {
        // Double-checked creation. Only the context from the first call is used; later context
        // arguments are ignored.
        if (null == sInstance) {
            synchronized (ThemeManager.class) {
                if (null == sInstance) {
                    sInstance = new ThemeManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * ThemeManager Constructor
     *
     * @param context
     */
    private ThemeManager(Context context) {
        // Keeping the application context avoids holding a reference to an Activity for the
        // lifetime of the process.
        mContext = context.getApplicationContext();
        mSelfPkg = mContext.getPackageName();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // create the listener container
        mListener = new CopyOnWriteArrayList<Handler>();
        // init `work manager`
        initWorkThread();

        mCurrentFont = null;
    }

    private void initWorkThread() {
        // Guards against starting a second looper thread for the same manager.
        if (null != mWorkThread) {
            Log.w(TAG, "work thread is alreay running, ignore it !!");
        } else {
            // create `run` identifier
            mIsQuit = new AtomicBoolean(false);
            // step1: create a work thread
            mWorkThread = new HandlerThread(TAG + "-" + hashCode());
            // step2: start the work thread
            mWorkThread.start();
            // step3: create the thread handler
            mWorkHandler = new Handler(mWorkThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // Scans run one at a time in posting order, because the thread has a
                        // single looper.
                        case MSG_INTERNL_SCAN_THEME:
                            onWorkScanTheme(msg);
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * event -- prepare and process work done status
     */
    private void onWorkScanTheme(Message task) {
        // >>> prepare --- scan notify
        notifyListener(MSG_NOTIFY_SCAN_THEME_START, 0, 0, null);

        // >>> step1 -- scan internal pkg
        if (1 == task.arg1) {
            // arg1 is 1 only when containInternal was true.
            scanInternalPkg(task);
        }
        // >>> step2 -- scan else theme
        scanExternalPkg(task);
        // >>> work done --- scan notify
        notifyListener(MSG_NOTIFY_SCAN_THEME_DONE, 0, 0, null);
        // the looper recycles the task once it is handled, so a later scan must not cancel it
        synchronized (this) {
            if (mCurrentTask == task) {
                mCurrentTask = null;
            }
        }
    }

    private void scanInternalPkg(Message task) {
        // the default theme, drawn from this app's own resources
        String themeName = AccessResUtils.getString(mContext, ThemeElement.NAME, mSelfPkg);
        String previewUrl = AccessResUtils.assembleInstalledResUrl(resolvePreviewRes(mSelfPkg), "drawable", mSelfPkg);

        // assemble theme info
        ThemeInfo themeInfo = new ThemeInfo(previewUrl, ThemeElement.DEFAULT_THEME_PKG, themeName);
        themeInfo.mInstalled = true;
        themeInfo.mUsed = isCurrentTheme(ThemeElement.DEFAULT_THEME_PKG);
        themeInfo.mIsInternal = true;

        // interrupt
        if (!shouldInterruptCurrentTask(task)) {
            notifyListener(MSG_NOTIFY_SCAN_THEME_PKG, 0, 0, themeInfo);
        }
    }

    private void scanExternalPkg(Message task) {
        PackageManager pm = mContext.getPackageManager();
        if (null == pm) {
            return;
        }

        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // The package list is read once, so packages installed during the scan are not reported.
        for (final ApplicationInfo appInfo : appInfoList) {
            if (null != appInfo && null != appInfo.packageName && isKeyboradTheme(appInfo.packageName)) {
                // assemble theme info
                String themeName = AccessResUtils.getString(mContext, ThemeElement.NAME, appInfo.packageName);
                String previewUrl = AccessResUtils.assembleInstalledResUrl(resolvePreviewRes(appInfo.packageName), "drawable", appInfo.packageName);

                // assemble theme info
                ThemeInfo themeInfo = new ThemeInfo(previewUrl, appInfo.packageName, themeName);
                themeInfo.mInstalled = true;
                themeInfo.mUsed = isCurrentTheme(appInfo.packageName);
                themeInfo.mIsInternal = false;

                // >>> notify
                notifyListener(MSG_NOTIFY_SCAN_THEME_PKG, 0, 0, themeInfo);

                // interrupt
                if (shouldInterruptCurrentTask(task)) {
                    break;
                }
            }
        }

        appInfoList.clear();
    }

    /**
     * Returns the drawable id, preferring PREVIEW_ART over PREVIEW. A value of 0 or less means
     * neither drawable was found.
     */
    private int resolvePreviewRes(String pkgName) {
        int res = AccessResUtils.getResId(mContext, ThemeElement.PREVIEW_ART, "drawable", pkgName);
        if (res <= 0) {
            res = AccessResUtils.getResId(mContext, ThemeElement.PREVIEW, "drawable", pkgName);
        }
        return res;
    }

    /**
     * Each listener gets its own Message, because a single Message cannot be queued to more than
     * one handler.
     */
    private void notifyListener(int what, int arg1, int arg2, Object obj) {
        // notify all listener
        for (Handler h : mListener) {
            // create the message
            Message m = h.obtainMessage(what, arg1, arg2, obj);
            // post to the listener
            h.sendMessage(m);
        }
    }

    /* **********************************
     *
     *              public
     *
     ***********************************/
    public void configVersion(boolean isRelease) {
        mIsRelease = isRelease;
    }

    /**
     * add listener
     *
     * @param h
     */
    public void addListener(Handler h) {
        if (!mListener.contains(h)) {
            mListener.add(h);
        }
    }

    /**
     * remove listener
     *
     * @param h
     */
    public void removelistener(Handler h) {
        mListener.remove(h);
    }


    /**
     * post a message to scan for theme info
     */
    public void postScanThemeTask() {
        postScanThemeTask(true);
    }

    /**
     * post a message to scan for theme info
     *
     * @param containInternal, true contains the scan for internal pkg,
     *                         otherwise ignore the scan for internal pkg
     */
    public synchronized void postScanThemeTask(boolean containInternal) {
        // cancel current task
        cancelCurrentTask();
        // post a new message
        mCurrentTask = mWorkHandler.obtainMessage(MSG_INTERNL_SCAN_THEME, containInternal ? 1 : 0, TASK_RUNNING);
        mWorkHandler.sendMessage(mCurrentTask);
    }

    public ThemeInfo createThemeInfoFromPkg(String pkg) {
        ThemeInfo themeInfo = null;

        // A null package yields null and no lookups are made.
        if (null == pkg) {
            return themeInfo;
        }

        // assemble theme info
        String themeName = AccessResUtils.getString(mContext, ThemeElement.NAME, pkg);
        String previewUrl = AccessResUtils.assembleInstalledResUrl(resolvePreviewRes(pkg), "drawable", pkg);

        // assemble theme info
        themeInfo = new ThemeInfo(previewUrl, pkg, themeName);
        themeInfo.mInstalled = true;
        themeInfo.mUsed = isCurrentTheme(pkg);

        return themeInfo;
    }

    /**
     * set pkg as the current theme
     *
     * @param pkg
     * @return
     */
    public boolean setCurrentTheme(String pkg) {
        // clear wallpaper setting on the keyboard
        resetColorTheme();
        resetKeyboardWallpaper();
        boolean ret = mSharedPrefs.edit().putString(ThemeElement.PREF_CURRENT_THEME, pkg).putBoolean(ThemeElement.PREF_THEME_RESET_FLAG, true).commit();

        /* if reset theme, should reset the font also, or the font from current theme pkg */
        setCurrentFont(ThemeElement.FONT_TTF);

        return ret;
    }

    /**
     * set the default theme as the current theme
     */
    public void setCurrentToDefault() {
        setCurrentTheme(ThemeElement.DEFAULT_THEME_PKG);
    }

    /**
     * get current font file
     *
     * @return
     */
    public Typeface getCurrentFont() {
        return mCurrentFont;
    }

    /**
     * get currentFont String
     *
     * @return
     */
    public String getCurrentFontName() {
        return mSharedPrefs.getString(ThemeElement.PREF_FONT_SELECT, "");
    }

    /**
     * set current font
     *
     * @param fontName
     */
    public void setCurrentFont(String fontName) {
        // The preference is written before the font is loaded. If loading fails, the font stays
        // null but the selection is still saved.
        mSharedPrefs.edit().putString(ThemeElement.PREF_FONT_SELECT, fontName).commit();
        mCurrentFont = null;
        // Loads the current theme's font.ttf and falls back to font.otf. A failure on either
        // leaves mCurrentFont null.
        if (ThemeElement.FONT_TTF.equals(fontName)) {
            String pkg = getCurrentThemeName();
            Resources res = AccessResUtils.getRes(mContext, pkg);
            if (null != res) {
                try {
                    mCurrentFont = Typeface.createFromAsset(res.getAssets(), ThemeElement.FONT_TTF);
                } catch (Exception e) {
                    mCurrentFont = null;
                }
                if (null == mCurrentFont) {
                    try {
                        mCurrentFont = Typeface.createFromAsset(res.getAssets(), ThemeElement.FONT_OTF);
                    } catch (Exception e) {
                        mCurrentFont = null;
                    }
                }
            }
        } else if (null != fontName) {
            // For example, "pkg.a:fonts/x.ttf" gives package "pkg.a" and asset "fonts/x.ttf".
            // Input with no ':' loads nothing.
            String[] pathEntry = fontName.split(":");
            if (null == pathEntry || pathEntry.length < 2) {
                // do nothing
            } else {
                String pkg = pathEntry[0];
                String file = pathEntry[1];
                Resources res = AccessResUtils.getRes(mContext, pkg);
                if (null != res) {
                    try {
                        mCurrentFont = Typeface.createFromAsset(res.getAssets(), file);
                    } catch (Exception e) {
                        mCurrentFont = null;
                    }
                }
            }
        }
    }

    private boolean resetColorTheme() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        for (int i = 0; i < PREF_CUSTOM_THEME_KEYS.length; i++) {
            // Only keys whose value differs from transparent black are rewritten. Keys that were
            // never set read as the default and are skipped.
            if (!mSharedPrefs.getString(PREF_CUSTOM_THEME_KEYS[i], "#00000000").equalsIgnoreCase("#00000000")) {
                editor.putString(PREF_CUSTOM_THEME_KEYS[i], "#00000000");
            }
        }
        editor.putString(ThemeElement.PREF_THEME_COLOR_NAME, "");
        return editor.putBoolean(ThemeElement.PREF_THEME_RESET_FLAG, true).commit();
    }

    private boolean resetKeyboardWallpaper() {
        return mSharedPrefs.edit().putBoolean(ThemeElement.PREF_WALLPAPER_ENABLE, false)
                .putBoolean(ThemeElement.PREF_WALLPAPER_LAND_ENABLE, false).commit();
    }

    /**
     * get current theme name
     *
     * @return
     */
    public String getCurrentThemeName() {
        return mSharedPrefs.getString(ThemeElement.PREF_CURRENT_THEME, ThemeElement.DEFAULT_THEME_PKG);
    }

    /**
     * 重置需要已安装的主题
     */
    public void checkCurrentTheme() {
        String theme = getCurrentThemeName();
        // If a stored external theme has been uninstalled, the keyboard reverts to the default
        // theme and all overrides are reset.
        if (!ThemeElement.DEFAULT_THEME_PKG.equals(theme) && !SuggestApkUtils.isApkInstalled(mContext, theme)) {
            setCurrentTheme(ThemeElement.DEFAULT_THEME_PKG);
        }
    }

    /**
     * check whether pkg is the current theme
     *
     * @param pkg
     * @return
     */
    public boolean isCurrentTheme(String pkg) {
        return getCurrentThemeName().equals(pkg);
    }

    /**
     * check whether pkg is external keyboard theme pkg
     *
     * @param pkgName
     * @return
     */
    public boolean isKeyboradTheme(String pkgName) {
        // 是否为主题格式
        return null != pkgName &&
                !pkgName.equals(mSelfPkg) &&
                (pkgName.startsWith(ThemeElement.KEYBOARD_THEME_PKG)
                        || (!mIsRelease && pkgName.startsWith(ThemeElement.KEYBOARD_PERVIEW_THEME_PKG)));
    }

    /**
     * check whether pkg is internal theme pkg
     *
     * @param pkgName
     * @return
     */
    public boolean isInternalTheme(String pkgName) {
        // A name with no dot is treated as an internal theme; any name containing a dot is treated
        // as an external package.
        return null != pkgName && !(pkgName.contains("."));
    }

    /**
     * check whether pkg is installed
     *
     * @param pkg
     * @return
     */
    public boolean isInstalled(String pkg) {
        if (null == pkg) {
            return false;
        }
        // >>> internal pkg
        if (isInternalTheme(pkg)) {
            return true;
        }

        PackageManager pm = mContext.getPackageManager();
        // getPackageInfo throws when the package is missing, and that case is reported as false.
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return null != pi;
        } catch (Exception e) {

        }
        return false;
    }


    /* ***********************************
     *
     *          private support
     *
     ***********************************/
    private void cancelCurrentTask() {
        if (null != mCurrentTask) {
            // This lock pairs with the one in isTaskCancelled so the worker thread sees the arg2
            // update.
            synchronized (mCurrentTask) {
                mCurrentTask.arg2 = TASK_CANCELLED;
            }
        }
    }

    private boolean isTaskCancelled(Message task) {
        synchronized (task) {
            return TASK_CANCELLED == task.arg2;
        }
    }

    private boolean shouldInterruptCurrentTask(Message task) {
        return (true == mIsQuit.get()) || isTaskCancelled(task);
    }
}
