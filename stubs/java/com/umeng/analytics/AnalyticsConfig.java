/*
 * Stand-in for Umeng's analytics settings, an outside analytics service that is not rebuilt
 * here: the call the app makes, doing nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
