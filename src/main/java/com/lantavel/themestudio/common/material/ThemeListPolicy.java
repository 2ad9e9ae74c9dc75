package com.lantavel.themestudio.common.material;

import android.content.Context;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.data.ThemeInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * How the theme screen orders its themes and filters its posters.
 */
public class ThemeListPolicy {

	/**
	 * Marks each theme installed or not and puts the ones not installed first, keeping the
	 * server's order within each group.
	 */
	public static void sort(Context context, ArrayList<ThemeInfo> list) {
		// Installed themes are set aside and appended after the loop, so both groups keep their
		// order: [A installed, B, C installed] becomes [B, A, C].
		ArrayList<ThemeInfo> installed = new ArrayList<ThemeInfo>();
		Iterator<ThemeInfo> it = list.iterator();
		while (it.hasNext()) {
			ThemeInfo info = it.next();
			info.mInstalled = SuggestApkUtils.isApkInstalled(context, info.mPkgName);
			if (info.mInstalled) {
				installed.add(info);
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking list.
				it.remove();
			}
		}
		list.addAll(installed);
	}

	/** Drops the posters of package pkg. */
	public static void excludeSuggestPkg(Context context, ArrayList<SuggestInfo> list, String pkg) {
		Iterator<SuggestInfo> it = list.iterator();
		while (it.hasNext()) {
			// A null package name from the install source counts as no match; pkg itself must not
			// be null.
			if (pkg.equals(SuggestApkUtils.getPkgNameFromInstallSource(it.next().mData))) {
				it.remove();
			}
		}
	}
}
