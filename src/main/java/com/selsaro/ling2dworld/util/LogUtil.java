/*
 * Forwards to android.util.Log under one fixed tag, with one static switch per level. All switches
 * start false, so nothing is logged until a caller sets them.
 */
package com.selsaro.ling2dworld.util;

import android.util.Log;

public class LogUtil {

	public static final String TAG = "VRMK";

	/**
	 * Public and mutable; setting one at runtime turns that level on for every caller at once.
	 */
	public static boolean isDebug = false;
	public static boolean isInfo = false;
	public static boolean isWarn = false;
	public static boolean isError = false;
	
	// 所有日志统一使用 LogUtil.TAG，传入的 tag 不使用
	public static void d(String TAG, String msg) {
		if (isDebug) {
			Log.d(LogUtil.TAG, msg);
		}
	}

	public static void i(String TAG, String msg) {
		if (isInfo) {
			Log.i(LogUtil.TAG, msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (isWarn) {
			Log.w(LogUtil.TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (isError) {
			Log.e(LogUtil.TAG, msg);
		}
	}
	
	public static void e(String TAG, String msg, final Throwable tr) {
		if (isError) {
			Log.e(LogUtil.TAG, msg, tr);
		}
	}

}
