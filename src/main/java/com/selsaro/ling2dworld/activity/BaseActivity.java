/*
 * Gives landscape, full-screen activities three lists of download records, read from the download
 * content provider and sorted by download type and install flag. The lists are filled in onCreate
 * and refilled whenever the provider reports a change under its URI, which is watched only between
 * onResume and onPause. After a load, while isFinish is true, the subclass hook getInstallApps is
 * posted to run 10 ms later, and that run clears isFinish.
 */
package com.selsaro.ling2dworld.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.ab.activity.AbActivity;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadInfo;
import com.selsaro.ling2dworld.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class BaseActivity extends AbActivity {
	protected final String TAG = "NotifyActivity";
	/**
	 * Each load assigns fresh lists rather than clearing these, so a reference taken before a load
	 * keeps the older rows.
	 */
	public List<BaseModel> mInstallLists = new ArrayList<BaseModel>();
	public List<BaseModel> mDownloadLists = new ArrayList<BaseModel>();
	public List<BaseModel> mUnExtractLists = new ArrayList<BaseModel>();
	/**
	 * Gates scheduling of getInstallApps: true at start and set false by the first posted run, so
	 * later loads schedule nothing unless it is set true again.
	 */
	public boolean isFinish = true;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Loads the current rows before the observer is registered in onResume, so the lists are
		// filled without waiting for a change notification.
		onChange();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, as onPause unregisters it.
		getContentResolver().registerContentObserver(
				MyDownloadProvider.URI_DOWNLOAD, true, observer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// 取消内容观察
		getContentResolver().unregisterContentObserver(observer);
		super.onPause();
	}

	/**
	 * Runs from the delayed runnable in onChange, after the lists have been rebuilt, so an
	 * implementation can read them.
	 */
	public abstract void getInstallApps();

	/**
	 * mHandler is on the main looper, so onChange rewrites the lists on the UI thread, wherever the
	 * notification comes from.
	 */
	private ContentObserver observer = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			BaseActivity.this.onChange();
		};
	};

	private void onChange() {
		Cursor cursor = getContentResolver().query(
				MyDownloadProvider.URI_DOWNLOAD,
				new String[] { "app_id",
						"download_type",
						"pkg_name",
						"is_update",
						"is_install" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			// All three lists are rebuilt from the current rows on every call.
			mInstallLists = new ArrayList<BaseModel>();
			mDownloadLists = new ArrayList<BaseModel>();
			mUnExtractLists = new ArrayList<BaseModel>();
			// An empty cursor has no current row after moveToFirst, so this check keeps the
			// do-while from reading one, and with no rows all three lists stay empty.
			if (cursor.getCount() > 0) {
				int idIndex = cursor
						.getColumnIndex("app_id");
				int typeIndex = cursor
						.getColumnIndex("download_type");
				int packIndex = cursor
						.getColumnIndex("pkg_name");
				int updateIndex = cursor
						.getColumnIndex("is_update");
				int installIndex = cursor
						.getColumnIndex("is_install");
				do {
					String appId = cursor.getString(idIndex);
					int downloadType = cursor.getInt(typeIndex);
					String pack = cursor.getString(packIndex);
					String isUpdate = cursor.getString(updateIndex);
					String isInstall = cursor.getString(installIndex);
					BaseModel baseModel = new BaseModel();
					DownloadInfo info = new DownloadInfo(appId, downloadType,
							pack, isUpdate);
					baseModel.app_id = appId;
					baseModel.info = info;
					baseModel.pack = pack;
					// 按下载类型或安装标记分组
					if (downloadType == 512
							|| "1".equals(isInstall)) {
						mInstallLists.add(baseModel);
					}
					if (downloadType == 4
							|| downloadType == 2) {
						mDownloadLists.add(baseModel);
					}
					if (downloadType == 256) {
						mUnExtractLists.add(baseModel);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// 延迟查询
		if (isFinish) {
			// A no-argument Handler binds to the calling thread's looper, the main thread from
			// both onCreate and the observer, so getInstallApps runs on the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getInstallApps();
					isFinish = false;
				}
			}, 10);
		}
	}

}
