/*
 * Wraps the private "vrmkInfo" preferences file with string and boolean getters and setters; each
 * save commits at once.
 */
package com.selsaro.ling2dworld.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtil {

	private Context mContext;
	private SharedPreferences bd;
	private final String bdName = "vrmkInfo";

	@SuppressLint("CommitPrefEdits")
	public SharedPreferencesUtil(Context mContext) {
		this.mContext = mContext;
		// MODE_PRIVATE limits the file to this app; the context is used only for this lookup.
		bd = this.mContext.getSharedPreferences(bdName, Context.MODE_PRIVATE);
	}
	
	public void saveStringData(String key, String value){
		Editor ed = bd.edit();
		ed.putString(key, value);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		ed.commit();
	}

	public String getStringData(String key) {
		// A missing key reads as an empty string.
		return bd.getString(key, "");
	}
	
	public Boolean getBooleanData(String key, boolean value) {
		// The second argument is the default for a missing key; the result is boxed into a
		// Boolean.
		return bd.getBoolean(key, value);
	}

	public void saveBooleanData(String key, boolean value){
		Editor ed = bd.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	
}
