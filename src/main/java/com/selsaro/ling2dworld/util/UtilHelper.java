/*
 * Static Android helpers for the app: a network check, device and version lookups, and cleanup of
 * files recorded in the download content provider. Several methods scan installed non-system
 * packages and store the version codes of two sibling packages in shared preferences.
 * getUpdateAppInfo asks the server for version data and writes the answer into static
 * BaseApplication fields, or shows an update dialog for this app. installApp opens the system
 * package installer, and extracts a zip download first when needed. The static spu field is shared
 * state, reassigned by each method that uses it.
 */
package com.selsaro.ling2dworld.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.ResultModel;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every member is static, so any context passed in is used only for the
 * length of the call.
 */
public class UtilHelper {
	// 十六进制下数字到字符的映射数组
	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	/**
	 * "#0" prints a number with no fraction digits, so 3.14 gives "3"; "#0.#" keeps at most one,
	 * so 3.14 gives "3.1".
	 */
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");
	/**
	 * Replaced with a new instance, built from the caller's context, by getInstallCinema,
	 * getInstallWorldCinema and getUpdateAppInfo, so it always holds the most recent caller's
	 * preferences.
	 */
	private static SharedPreferencesUtil spu;

	public static boolean isNullOrEmpty(String str) {
		// Only null and the exact empty string count; a string of spaces such as " " is treated as
		// non-empty.
		return str == null || str.equals("");
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isConnect(Context context) {
		// Any exception from the service lookup is logged and the method reports false, so callers
		// never see it.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Both isConnected() and the CONNECTED state are required; a connecting or
					// suspended network gives false.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("error", e.toString());
		}
		return false;
	}

	/*
	 * 判断是否为系统软件
	 */
	public static boolean isSystemApp(ApplicationInfo appInfo) {
		// Masks the flags with FLAG_SYSTEM; any nonzero result means the package came with the
		// system image.
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0);

	}

	/**
	 * 删除安装包
	 */
	public static void deletePackage(Context context, String packageName) {
		Cursor mCursor = null;
		String file_path = null;
		// Reads the file_path column of the download row for this package; when several rows
		// match, only the first is used.
		mCursor = context.getContentResolver().query(
				MyDownloadProvider.URI_DOWNLOAD,
				new String[] { "file_path" },
				"pkg_name=?", new String[] { packageName }, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			file_path = mCursor.getString(mCursor
					.getColumnIndex("file_path"));
		}
		if (mCursor != null) {
			mCursor.close();
		}
		// With no matching row or a null path nothing is deleted, and the result of delete() is
		// ignored.
		if (file_path != null) {
			File file = new File(file_path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 获取该手机的识别码
	 */
	public static String getImei(Context mC) {
		TelephonyManager tm = (TelephonyManager) mC
				.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId needs the phone-state permission on the platform.
		return tm.getDeviceId();
	}

	/**
	 * 手机系统版本
	 */
	public static String getPhoneVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 厂商
	 */
	public static String getPhoneBrand() {
		return Build.MANUFACTURER;
	}

	/**
	 * 获取版本号
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// Looks up a fixed package name rather than context.getPackageName(); if that package
			// is not found the result stays 0.
			versionCode = context.getPackageManager().getPackageInfo(
					"com.selsaro.ling2dworld", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取版本名
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			// If the fixed package is not found, the empty string is returned.
			versionName = context.getPackageManager().getPackageInfo(
					"com.selsaro.ling2dworld", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 删除图片
	 */
	public static void deleteIntallPic(Context context, String packageName) {
		Cursor mCursor = null;
		String file_path = null;
		// Same steps as deletePackage, but deletes the file named in the logo_local column.
		mCursor = context.getContentResolver().query(
				MyDownloadProvider.URI_DOWNLOAD,
				new String[] { "logo_local" },
				"pkg_name=?", new String[] { packageName },
				null);
		if (mCursor != null && mCursor.moveToFirst()) {
			file_path = mCursor.getString(mCursor
					.getColumnIndex("logo_local"));
		}
		if (mCursor != null) {
			mCursor.close();
		}

		if (file_path != null) {
			File file = new File(file_path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 电影是否在后台运行
	 */
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The first process with this name decides the result; if no such process is running
			// the method returns false.
			if (appProcess.processName.equals("com.selsaro.lingcinema")) {
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 返回是否安装了电影 1 是 0 否
	 */
	public static int getInstallCinema(Context context) {
		spu = new SharedPreferencesUtil(context);
		int status = 0;
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> packs = pManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo pi : packs) {
			// 判断是否为系统自带程序
			boolean b = UtilHelper.isSystemApp(pi.applicationInfo);
			if (!b) {
				// On a match the version code is stored as a string under CINEMA_VERSION and the
				// scan stops; when the package is absent nothing is stored and 0 is returned.
				if ("com.selsaro.lingcinema".equals(pi.packageName)) {
					spu.saveStringData("CINEMA_VERSION",
							String.valueOf(pi.versionCode));
					status = 1;
					break;
				}
			}
		}
		return status;
	}

	/**
	 * 返回是否安装了3D和电影；1=都已安装,2=3D,3=电影,0=都没安装；
	 */
	public static int getInstallWorldCinema(Context context) {
		spu = new SharedPreferencesUtil(context);
		int status = 0;
		int number = 0;
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> packs = pManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo pi : packs) {
			// 判断是否为系统自带程序
			boolean b = UtilHelper.isSystemApp(pi.applicationInfo);
			if (!b) {
				// Once both packages have matched, the next non-system package sets status to 1
				// and ends the loop; when they are the last ones, the check after the loop does.
				// Until then, status holds the code of whichever of the two matched last.
				if (number == 2) {
					status = 1;
					break;
				} else {
					if ("com.selsaro.ling3dworld".equals(pi.packageName)) {
						spu.saveStringData("WORLD_VERSION",
								String.valueOf(pi.versionCode));
						status = 2;
						number++;
					}
					if ("com.selsaro.lingcinema".equals(pi.packageName)) {
						spu.saveStringData("CINEMA_VERSION",
								String.valueOf(pi.versionCode));
						status = 3;
						number++;
					}
				}
			}
		}
		// Example: both packages found, neither followed by another user package, so the loop ends
		// with number 2 and status 3 or 2; this check turns it into 1.
		if (number == 2) {
			status = 1;
		}
		// Keys are reset only when neither package was found; if only one was found, the other key
		// keeps its old value. For example, status 2 leaves CINEMA_VERSION untouched.
		if (status == 0) {
			spu.saveStringData("WORLD_VERSION", "0");
			spu.saveStringData("CINEMA_VERSION", "0");
		}
		return status;
	}

	/**
	 * 查询应用的最新版本信息，本应用有新版本时提示更新
	 */
	public static void getUpdateAppInfo(final Activity context, String packName) {
		// Reuses the shared static spu; the saved LANGUAGE value is sent along with the package
		// name.
		spu = new SharedPreferencesUtil(context);
		GetDataAction<ResultModel> mResultAction = new GetDataAction<ResultModel>();
		AbRequestParams mParams = new AbRequestParams();
		mParams.put("pack", packName);
		mParams.put("lang", spu.getStringData("LANGUAGE"));
		// The request runs asynchronously and this method returns at once; results arrive in the
		// callback below, and only the first list item is looked at.
		mResultAction.getListDataNoDialogAndDes(context,
				"version-check/selsaro", "ResultModel",
				mParams, new BaseAction.IAnsyCallBackListData<ResultModel>() {

					@Override
					public void ansyCallBackListDataSuccess(
							List<ResultModel> listData) {
						if (listData.size() > 0) {
							// Results for the two sibling packages only record their latest
							// version and URL in static BaseApplication fields; only this app's
							// own package can trigger a dialog.
							if ("com.selsaro.ling3dworld"
									.equals(listData.get(0).pack)) {
								BaseApplication.WORLD_VERSION = Integer
										.valueOf(listData.get(0).version_code);
								BaseApplication.WORLD_UPDATE_URL = listData
										.get(0).url;
							} else if ("com.selsaro.lingcinema"
									.equals(listData.get(0).pack)) {
								BaseApplication.CINEMA_VERSION = Integer
										.valueOf(listData.get(0).version_code);
								BaseApplication.CINEMA_UPDATE_URL = listData
										.get(0).url;
							} else if ("com.selsaro.ling2dworld"
									.equals(listData.get(0).pack)) {
								// Integer.valueOf throws NumberFormatException on a non-numeric
								// version_code. Example: installed code 5 and server "6" shows the
								// dialog; server "5" does nothing.
								if (UtilHelper.getVersionCode(context) < Integer
										.valueOf(listData.get(0).version_code)) {

									UpdateManager update = new UpdateManager(
											context);
									update.update(
											listData.get(0).url,
											context.getResources()
													.getString(
															R.string.found_new_version),
											context.getResources()
													.getString(R.string.cannel),
											context.getResources().getString(
													R.string.update),
											listData.get(0).desc,
											Integer.valueOf(listData.get(0).update_status));
									// The URL and description are kept only when a newer version
									// was found.
									BaseApplication.UPDATE_URL = listData
											.get(0).url;
									BaseApplication.UPDATE_DESC = listData
											.get(0).desc;
								}
							}
						}

					}

					@Override
					public void ansyCallBackListDataError() {
					}
				});
	}

	/**
	 * 获取app版本号并保存
	 */
	public static void saveAppVersionForPackName(Context context,
			String packName) {
		// A local instance that hides the static spu, so this method leaves the shared field as it
		// is.
		SharedPreferencesUtil spu = new SharedPreferencesUtil(context);
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					packName, 0);
			// Other package names store nothing; a package that is not installed only prints a
			// stack trace.
			if ("com.selsaro.ling3dworld".equals(packName)) {
				spu.saveStringData("WORLD_VERSION",
						String.valueOf(pinfo.versionCode));
			} else if ("com.selsaro.lingcinema".equals(packName)) {
				spu.saveStringData("CINEMA_VERSION",
						String.valueOf(pinfo.versionCode));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库中清除已不再安装的应用记录
	 */
	public static void getInstallApps(Context context,
			List<String> mInstallAppPackNameLists) {

		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> packs = pManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// Names of installed non-system packages, used below as the set of apps still present.
		List<String> mPackNameLists = new ArrayList<String>();
		for (int j = 0; j < packs.size(); j++) {
			// 判断是否为系统自带程序
			boolean b = UtilHelper.isSystemApp(packs.get(j).applicationInfo);
			if (!b) {
				mPackNameLists.add(packs.get(j).packageName);
			}
		}

		for (int i = 0; i < mInstallAppPackNameLists.size(); i++) {
			// Deletes the download row of each tracked name that is no longer installed. Example:
			// tracked ["a","b"] with only "a" installed deletes the row for "b". Each check is a
			// linear scan of the list.
			if (!mPackNameLists.contains(mInstallAppPackNameLists.get(i))) {
				context.getContentResolver().delete(
						MyDownloadProvider.URI_DOWNLOAD,
						"pkg_name=?",
						new String[] { mInstallAppPackNameLists.get(i) });
			}
		}
	}

	/**
	 * 安装应用：zip包先解压，再安装其中的apk
	 */
	public static void installApp(Context context, BaseModel mCommonModel) {
		if (mCommonModel != null) {
			// Only a file_ext of exactly "zip" goes this way; a null, empty or other extension
			// installs PathFile directly in the else branch.
			if (!isNullOrEmpty(mCommonModel.file_ext) && mCommonModel.file_ext.equals("zip")) {
				String mOutPath = null;
				String mApkPath = null;
				String mInPath = mCommonModel.info.PathFile;
				File mUnExtractFile = new File(mInPath);
				// While the archive still exists it is extracted by ZipExtractorTask; otherwise
				// the code assumes it was already extracted into a folder named after the package,
				// beside the zip.
				if (mUnExtractFile.exists()) {
					if (mUnExtractFile.isFile()) {
						ZipExtractorTask task = new ZipExtractorTask(context,
								mCommonModel, true);
						task.execute();
					}
				} else {
					// Takes the parent directory: "/sdcard/dl/x.zip" gives "/sdcard/dl"; a path
					// with no slash leaves mOutPath null and nothing happens.
					int index = mInPath.lastIndexOf("/");
					if (index != -1) {
						mOutPath = mInPath.substring(0, index);
					}

					if (mOutPath != null) {
						if (!isNullOrEmpty(mCommonModel.info.PathFile) && !isNullOrEmpty(mCommonModel.pack)) {
							File mFile = new File(mOutPath + "/"
									+ mCommonModel.pack);
							if (mFile.exists() && mFile.isDirectory()) {
								File tmps[] = mFile.listFiles();
								if (tmps != null) {
									for (int i = 0; i < tmps.length; i++) {
										// The first entry, in listFiles order, whose name contains
										// ".apk" anywhere is chosen.
										if (tmps[i].isFile()
												&& tmps[i].getName().indexOf(
														".apk") != -1) {
											mApkPath = tmps[i].getAbsolutePath();
											break;
										}
									}
								}
							}

							// If no apk was found the method returns without any notice.
							if (mApkPath != null) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								// NEW_TASK is required because the context passed in may not be an
								// Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(
										Uri.fromFile(new File(mApkPath)),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						}
					}
				}
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(
						Uri.fromFile(new File(mCommonModel.info.PathFile)),
						"application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		}
	}
}
