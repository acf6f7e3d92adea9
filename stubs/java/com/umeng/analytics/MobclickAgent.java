/*
 * Stand-in for Umeng's analytics agent, an outside analytics service that is not rebuilt here:
 * the calls the app makes, doing nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * Umeng's SDK starts session tracking here; ignored.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
