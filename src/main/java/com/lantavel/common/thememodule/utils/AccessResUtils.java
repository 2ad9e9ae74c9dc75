package com.lantavel.common.thememodule.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AccessResUtils {
	private static final String	TAG	= AccessResUtils.class.getSimpleName();

	/**
	 * Returns 0 in three cases: the package manager is null, getResourcesForApplication throws
	 * because the package is not installed (caught and logged), or getIdentifier finds no match.
	 * Callers treat any id not above 0 as missing.
	 */
	public static int getResId(Context context, String resName, String resType, String pkgName) {
		int resId = 0;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				Resources resources = packageManager.getResourcesForApplication(pkgName);
				resId = resources.getIdentifier(resName, resType, pkgName);
			} catch (Exception e) {
				Log.d(TAG, "getResId failed: " + pkgName + ": " + resName);
			}
		}
		return resId;
	}

	/**
	 * Returns null instead of throwing when the package cannot be found, so callers must
	 * null-check the result.
	 */
	public static Resources getRes(Context context,String pkgName){
		Resources resources = null;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				resources = packageManager.getResourcesForApplication(pkgName);
			} catch (Exception e) {
				Log.d(TAG, "getRes failed: " + pkgName);
			}
		}
		return resources;
	}
	
	public static Drawable getDrawable(Context context, String resName, String pkgName) {
		Drawable drawable = null;
		String resType = "drawable";
		int resId = getResId(context, resName, resType, pkgName);
		// getIdentifier gives a positive id on a match, so this skips the load for the 0 "not
		// found" result.
		if (resId > 0) {
			try {
				PackageManager packageManager = context.getPackageManager();
				Resources resources = packageManager.getResourcesForApplication(pkgName);
				// The one-argument getDrawable loads the drawable without applying any theme.
				drawable = resources.getDrawable(resId);
			} catch (Exception e) {
				Log.d(TAG, "getDrawable failed: " + pkgName + ": " + resName);
			}
		}
		return drawable;
	}

	public static String getString(Context context, String resName, String pkgName){
		String str = null;
		String resType = "string";
		int resId = getResId(context, resName, resType, pkgName);
		if (resId > 0) {
			try {
				PackageManager packageManager = context.getPackageManager();
				Resources resources = packageManager.getResourcesForApplication(pkgName);
				str = resources.getString(resId);

			} catch (Exception e) {
				Log.d(TAG, "getString failed: " + pkgName + ": " + resName);
			}
		}
		return str;
	}
	
	public static String assembleInstalledResUrl(Context context,String resName,String resType,String pkgName){
		int resId = getResId(context, resName, resType, pkgName);
		return resType + "://" + pkgName + "+" + resId;
	}
	
	public static String assembleInstalledResUrl(int resId, String resType, String pkgName){
		return resType + "://" + pkgName + "+" + resId;
	}
}
