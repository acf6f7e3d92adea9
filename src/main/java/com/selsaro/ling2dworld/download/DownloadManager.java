/*
 * Drives app downloads by keeping one row per app in MyDownloadProvider's table and telling
 * DownloadService what to do. Each user action (start, startUpdate, pause, continued, stop) first
 * writes a download_type code to the row, then starts the service with the same code and the model
 * as JSON. Install and removal broadcasts come back through installAPP and uninstallAPP, which
 * match rows by pkg_name rather than app_id. init() must run before get(), and every method uses
 * the application context kept in sContext.
 */
package com.selsaro.ling2dworld.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.ResultModel;
import com.selsaro.ling2dworld.util.CommonUtil;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.io.File;

public class DownloadManager {

	/**
	 * The application context taken in init(), shared by every instance method for the resolver,
	 * toasts and service starts.
	 */
	private static Context sContext = null;

	private static DownloadManager sInstance;
	private SharedPreferencesUtil spu;

	/**
	 * A null context throws, and each call replaces the instance, so a second init() discards the
	 * earlier one and its spu field.
	 */
	public static synchronized void init(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context不能为空");
		}

		sContext = context.getApplicationContext();
		sInstance = new DownloadManager();
	}

	/**
	 * Throws instead of creating the instance lazily, so init() must have run first.
	 */
	public static synchronized DownloadManager get() {
		if (sInstance == null) {
			throw new IllegalArgumentException("请先init()完成初始化");
		}

		return sInstance;
	}

	/**
	 * Writes the new state and resets speed to 0 for the app_id row; pause, continued and stop
	 * call it before telling the service, so the stored state changes first.
	 */
	public void updateDownloadType(BaseModel mBaseModel, int type) {

		ContentValues values = new ContentValues();
		values.put("download_type", type);
		values.put("speed", "0");
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD_TYPE, values,
				"app_id=?", new String[] { mBaseModel.app_id });

	}

	/**
	 * Inserts a new row in state 1, then starts the service with 1; a null or empty app_id only
	 * shows a toast and stores nothing.
	 */
	public void start(BaseModel baseModel) {
		if (baseModel.app_id != null && !"".equals(baseModel.app_id)) {
			ContentValues values = getValues(baseModel);
			values.put("download_type", 1);
			this.getResolver().insert(MyDownloadProvider.URI_DOWNLOAD, values);
			startService(baseModel, 1);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Same as start but builds the row with getUpdateValues.
	 */
	public void startUpdate(BaseModel baseModel) {
		if (baseModel.app_id != null && !"".equals(baseModel.app_id)) {
			ContentValues values = getUpdateValues(baseModel);
			values.put("download_type", 1);
			this.getResolver().insert(MyDownloadProvider.URI_DOWNLOAD, values);
			startService(baseModel, 1);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Deletes any row for this app_id before start() inserts a new one, which has is_update 0.
	 */
	public void update(BaseModel baseModel) {
		if (baseModel.app_id != null && !"".equals(baseModel.app_id)) {
			this.getResolver().delete(MyDownloadProvider.URI_DOWNLOAD,
					"app_id=?", new String[] { baseModel.app_id });
			start(baseModel);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Codes used by this class: 1 start, 8 pause, 16 stop, 32 continue, 512 installed.
	 */
	public void pause(BaseModel mBaseModel) {
		if (mBaseModel.app_id != null && !"".equals(mBaseModel.app_id)) {
			updateDownloadType(mBaseModel, 8);
			startService(mBaseModel, 8);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}

	}

	public void continued(BaseModel mBaseModel) {
		if (mBaseModel.app_id != null && !"".equals(mBaseModel.app_id)) {
			updateDownloadType(mBaseModel, 32);
			startService(mBaseModel, 32);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}
	}

	public void stop(BaseModel mBaseModel) {
		if (mBaseModel.app_id != null && !"".equals(mBaseModel.app_id)) {
			updateDownloadType(mBaseModel, 16);
			startService(mBaseModel, 16);
		} else {
			Toast.makeText(sContext, "数据错误", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Moves every row in state 4 or 2 to 8, the code pause writes, without starting the service.
	 */
	public void exit() {
		ContentValues values = new ContentValues();
		values.put("download_type", 8);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"download_type=? or download_type=?", new String[] { "4", "2" });
	}

	/**
	 * Matches by pkg_name, so every row for that package gets the new version and is_update 1.
	 */
	public void updateVerson(ResultModel result) {
		ContentValues values = new ContentValues();
		values.put("version", result.version_code);
		values.put("is_update", "1");
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"pkg_name=?", new String[] { result.pack });
	}

	public void updateProgress(BaseModel info, int cursize) {
		ContentValues values = new ContentValues();
		values.put("current", cursize);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { info.app_id });
	}

	public void updateSpeed(BaseModel info, int speed) {
		ContentValues values = new ContentValues();
		values.put("speed", speed);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { info.app_id });
	}

	public void updateTotalSize(BaseModel info, int totalsize) {
		ContentValues values = new ContentValues();
		values.put("total", totalsize);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { info.app_id });
	}

	/**
	 * Sets state 512, is_install 1 and is_update 0 for the package's rows, then, for three
	 * specific packages only, records the installed versionCode, opens MainActivity, or deletes a
	 * leftover apk.
	 */
	public void installAPP(String pkgName) {

		ContentValues values = new ContentValues();
		values.put("download_type", 512);
		values.put("is_update", "0");
		values.put("is_install", "1");
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"pkg_name=?", new String[] { pkgName });
		UtilHelper.deletePackage(sContext, pkgName);
		UtilHelper.saveAppVersionForPackName(sContext, pkgName);

		if ("com.selsaro.ling3dworld".equals(pkgName)
				|| "com.selsaro.lingcinema".equals(pkgName)
				|| "com.selsaro.ling2dworld".equals(pkgName)) {
			spu = new SharedPreferencesUtil(sContext);
			PackageInfo pi = null;
			try {
				pi = sContext.getPackageManager().getPackageInfo(pkgName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if ("com.selsaro.ling3dworld".equals(pkgName)) {
				spu.saveStringData("WORLD_VERSION", String.valueOf(pi.versionCode));
			} else if ("com.selsaro.lingcinema".equals(pkgName)) {
				spu.saveStringData("CINEMA_VERSION", String.valueOf(pi.versionCode));
				// 删除安装文件
				String path = null;
				// The apk is looked for at the root of external storage when it is mounted, else
				// under the data directory; a missing file is simply skipped.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					path = Environment.getExternalStorageDirectory()
							+ "/lingcinema.apk";
				} else {
					path = Environment.getDataDirectory() + "/lingcinema.apk";
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			} else if ("com.selsaro.ling2dworld".equals(pkgName)) {
				// When this app's own package is installed, MainActivity is opened before the
				// leftover VRMK.apk is deleted.
				Intent intent = new Intent();
				intent.setClass(sContext, MainActivity.class);
				sContext.startActivity(intent);

				// 删除安装文件
				String path = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					path = Environment.getExternalStorageDirectory() + "/VRMK.apk";
				} else {
					path = Environment.getDataDirectory() + "/VRMK.apk";
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Puts the row back to state 1 with current 0 and is_install 0, keeping it so the app can be
	 * downloaded again.
	 */
	public void uninstallAPP(String pkgName) {
		ContentValues values = new ContentValues();
		values.put("download_type", 1);
		values.put("current", "0");
		values.put("is_install", "0");
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"pkg_name=?", new String[] { pkgName });
		// Matches rows by pkg_name, so rows whose pkg_name was never set through updateDownloadPkg
		// are not reset.
		UtilHelper.deleteIntallPic(sContext, pkgName);
	}

	/**
	 * stop() acts on mBaseModel.app_id while the reset and delete use id; the row is reset at once
	 * and removed 1000 ms later.
	 */
	public void deleteApp(BaseModel mBaseModel, final String id) {
		stop(mBaseModel);
		ContentValues values = new ContentValues();
		values.put("download_type", 1);
		values.put("current", "0");
		values.put("is_install", "0");
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { id });
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DownloadManager.this.getResolver().delete(
						MyDownloadProvider.URI_DOWNLOAD, "app_id=?",
						new String[] { id });
			}
		}, 1000);
	}

	private ContentResolver getResolver() {
		return sContext.getContentResolver();
	}

	/**
	 * 生成下载资源加入数据库需要的值
	 */
	private ContentValues getValues(BaseModel baseModel) {
		ContentValues values = new ContentValues();
		values.put("app_id", baseModel.app_id);
		values.put("name", baseModel.name);
		// version and d_version both start as the model's version_code.
		values.put("version", baseModel.version_code);
		values.put("d_version",
				baseModel.version_code);
		values.put("logo_url", baseModel.logo_url);
		values.put("file_ext", baseModel.file_ext);
		values.put("size", baseModel.size);
		values.put("is_update", "0");
		values.put("is_install", "0");
		values.put("pkg_name", baseModel.pack);
		values.put("download_url", baseModel.download_url);
		// file_path is the zip path only when file_ext is exactly zip; a null, empty or other
		// extension gives the apk path.
		if (!UtilHelper.isNullOrEmpty(baseModel.file_ext)) {
			if (baseModel.file_ext.equals("zip")) {
				values.put("file_path", CommonUtil
						.getZipFile(baseModel).toString());
			} else {
				values.put("file_path", CommonUtil
						.getApkFile(baseModel).toString());
			}
		} else {
			values.put("file_path", CommonUtil
					.getApkFile(baseModel).toString());
		}
		return values;
	}

	/**
	 * Like getValues(), with pkg_name and file_ext, but marks is_update "1".
	 */
	private ContentValues getUpdateValues(BaseModel baseModel) {
		ContentValues values = new ContentValues();
		values.put("app_id", baseModel.app_id);
		values.put("name", baseModel.name);
		values.put("version", baseModel.version_code);
		values.put("d_version",
				baseModel.version_code);
		values.put("logo_url", baseModel.logo_url);
		values.put("file_ext", baseModel.file_ext);
		values.put("size", baseModel.size);
		values.put("is_update", "1");
		// Unlike getValues, is_install is not put here.
		values.put("pkg_name", baseModel.pack);
		values.put("download_url", baseModel.download_url);
		// The branch below overwrites this with the zip path when file_ext is zip, otherwise with
		// the same apk path.
		values.put("file_path", CommonUtil
				.getApkFile(baseModel).toString());
		if (!UtilHelper.isNullOrEmpty(baseModel.file_ext)) {
			if (baseModel.file_ext.equals("zip")) {
				values.put("file_path", CommonUtil
						.getZipFile(baseModel).toString());
			} else {
				values.put("file_path", CommonUtil
						.getApkFile(baseModel).toString());
			}
		} else {
			values.put("file_path", CommonUtil
					.getApkFile(baseModel).toString());
		}
		return values;
	}

	/**
	 * The service gets the action code under type and the whole model as Gson JSON under info.
	 */
	private void startService(BaseModel mBaseModel, int type) {
		Intent download = new Intent(sContext, DownloadService.class);
		Gson gson = new Gson();
		download.putExtra("type", type);
		download.putExtra("info", gson.toJson(mBaseModel));
		sContext.startService(download);
	}

	/**
	 * pkg_name is the key installAPP and uninstallAPP match on, so the install broadcast only
	 * updates this row once it is set here.
	 */
	public void updateDownloadPkg(BaseModel mBaseModel, String name) {
		ContentValues values = new ContentValues();
		values.put("pkg_name", name);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { mBaseModel.app_id });
	}

	/**
	 * Stores the activity name in act_name for the app_id row.
	 */
	public void updateMainAct(BaseModel mBaseModel, String name) {
		ContentValues values = new ContentValues();
		values.put("act_name", name);
		this.getResolver().update(MyDownloadProvider.URI_DOWNLOAD, values,
				"app_id=?", new String[] { mBaseModel.app_id });
	}

}
