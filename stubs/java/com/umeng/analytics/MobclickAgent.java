/*
 * Stand-in for Umeng analytics (the served 6.x releases lack these members): only the members that
 * the project calls. Each event goes to android.util.Log; with no online config to fetch,
 * getConfigParams has no value.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	private static void log(Context context, String event) {
		Log.i(TAG, context.getClass().getSimpleName() + ": " + event);
	}

	public static void updateOnlineConfig(Context context) {
		log(context, "updateOnlineConfig");
	}

	public static void onError(Context context) {
		log(context, "onError");
	}

	public static void onResume(Context context) {
		log(context, "onResume");
	}

	public static void onPause(Context context) {
		log(context, "onPause");
	}

	public static void onEvent(Context context, String key, String value) {
		log(context, "onEvent " + key + "=" + value);
	}

	public static void onEventBegin(Context context, String key) {
		log(context, "onEventBegin " + key);
	}

	public static void onEventEnd(Context context, String key) {
		log(context, "onEventEnd " + key);
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
