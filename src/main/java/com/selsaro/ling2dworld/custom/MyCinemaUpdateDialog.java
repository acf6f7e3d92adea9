/*
 * Update dialog variant for the cinema app. Its setTextView takes only the name, the button texts
 * and the callback, and fixes the rest.
 */
package com.selsaro.ling2dworld.custom;

import android.app.Activity;

/**
 * Update dialog for the cinema app: MyUpdateDialog without a description and with status 0, so
 * cancel only closes it. MyUpdateDialog.ISure serves as MyCinemaUpdateDialog.ISure.
 */
public class MyCinemaUpdateDialog extends MyUpdateDialog {

	public MyCinemaUpdateDialog(Activity context, int theme) {
		super(context, theme);
	}

	public void setTextView(String name, String cannes, String sure, final ISure isure) {
		setTextView(name, cannes, sure, null, 0, isure);
	}
}
