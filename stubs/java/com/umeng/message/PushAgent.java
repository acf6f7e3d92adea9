/*
 * Stand-in for Umeng's push agent, an outside push service that is not rebuilt here: the calls
 * the app makes, doing nothing.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static final PushAgent INSTANCE = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Umeng's SDK registers for push here; nothing happens.
	 */
	public void enable() {
	}

	public void onAppStart() {
	}
}
