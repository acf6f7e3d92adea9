/*
 * Shows a string resource to the user as a short toast in the given context.
 */
package com.selsaro.ling2dworld.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Shows the string resource as a short toast.
	 */
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
