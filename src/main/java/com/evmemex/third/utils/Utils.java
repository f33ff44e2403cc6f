/*
 * Static helpers for an Activity's top-level view, its manifest meta-data and whether the app's
 * process is in the foreground. The view helpers climb from the content view to the window's root,
 * cast it to FrameLayout, add or remove a child, and invalidate. The meta-data getters each fetch
 * the application's meta-data Bundle. They return null, 0 or false when the package, the Bundle or
 * the key is missing.
 */
package com.evmemex.third.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

public class Utils {

	/**
	 * 移除一个View
	 * 
	 * @param activity
	 * @param view
	 */
	public static void removeChildView(Activity activity, View view) {
		FrameLayout root = getRootView(activity);
		root.removeView(view);
		root.invalidate();
	}

	/**
	 * 获取root view
	 * 
	 * @param activity
	 */
	public static FrameLayout getRootView(Activity activity) {
		// getRootView climbs from the content view to the top of its hierarchy, the window's decor
		// view. Views added there come after the content set with setContentView.
		FrameLayout root = (FrameLayout) activity.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		return root;
	}

	/**
	 * 将view放到阔屏上
	 * 
	 * @param activity
	 * @param view
	 */
	public static void addRootChildView(Activity activity, View view,
			WindowManager.LayoutParams lp) {

		// A null lp falls back to the two-argument overload, which adds the view without explicit
		// params.
		if (lp == null) {
			addRootChildView(activity, view);
		} else {

			FrameLayout root = (FrameLayout) activity.getWindow()
					.getDecorView().findViewById(android.R.id.content)
					.getRootView();
			root.addView(view, lp);
			root.invalidate();
		}

	}

	/**
	 * 将view放到阔屏上
	 * 
	 * @param activity
	 * @param view
	 */
	public static void addRootChildView(Activity activity, View view) {

		FrameLayout root = (FrameLayout) activity.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		root.addView(view);
		root.invalidate();

	}

	/**
	 * 获取文件的meta-data标签中一个参数值
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getMetaDataStr(Context context, String key) {
		// Only NameNotFoundException is caught here. A key missing from the bundle, or a manifest
		// with no meta-data at all, comes back as null.
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) value = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			MLog.d("请检查meta-data 设置: " + key);
		}

		return value;
	}

	/**
	 * 获取文件的meta-data标签中一个参数值
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static int getMetaDataInt(Context context, String key) {
		// getInt returns 0 for a missing key, and also for a stored value of another type, so 0
		// can't tell "unset" from a real 0.
		int value = 0;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) value = appInfo.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			MLog.d("请检查meta-data 设置: " + key);
		}

		return value;
	}

	/**
	 * 获取文件的meta-data标签中一个参数值
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getMetaDataBoolean(Context context, String key) {
		// Same lookup as getMetaDataInt; a missing or non-boolean value reads as false.
		boolean value = false;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) value = appInfo.metaData.getBoolean(key);
		} catch (PackageManager.NameNotFoundException e) {
			MLog.d("请检查meta-data 设置: " + key);
		}

		return value;
	}

	/**
	 * 判断app是否在前台运行
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAppOnForeground(Context context) {
		// Only a process whose name equals the package name exactly counts, so a process named
		// "<package>:<suffix>" is ignored. The result is true only at IMPORTANCE_FOREGROUND, and a
		// null process list reads as not in front.
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager) context
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return isOnForeground;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}
}
