/*
 * Abstract fragment base that keeps a subclass's adapter in step with the download content
 * provider. While resumed it watches the download URI; on each change, or on notifyDataSetChanged,
 * onChange reads every download row and attaches a DownloadInfo to each adapter model with the
 * same app_id. It also stores the count of downloads still in progress in
 * BaseApplication.mDownloadNumber, then refreshes the adapter on the main thread. A background
 * HandlerThread is started in onCreate, replaced in onCreateView and stopped in onDestroy.
 * Subclasses must call setNotifyAdater before any refresh has an effect.
 */
package com.selsaro.ling2dworld.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.adapter.MBaseAdapter;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadInfo;
import com.selsaro.ling2dworld.model.BaseModel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public abstract class BaseView extends Fragment {
	/**
	 * Worker thread whose looper backs mHandler; the view lifecycle starts, replaces and quits it.
	 */
	private HandlerThread handlerthread;
	private Handler mHandler;
	private MBaseAdapter adapter;
	public Context mContext;
	/**
	 * Bound to the main looper so the adapter is always refreshed on the UI thread, whatever
	 * thread calls onChange.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);
		handlerthread = new HandlerThread("BaseView["
				+ getClass().getName() + "]");
		handlerthread.start();
		mHandler = new Handler(handlerthread.getLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaces the thread and handler created in onCreate (or by an earlier view), quitting the
		// old thread first. Returns null, so subclasses must supply the view.
		handlerthread.quit();
		handlerthread = new HandlerThread("NotifyActivity["
				+ getClass().getName() + "]");
		handlerthread.start();
		mHandler = new Handler(handlerthread.getLooper());
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes once first, so changes made while the fragment was paused appear, then listens
		// for later ones; passing true also reports changes to URIs below the download URI.
		onChange();
		mContext.getContentResolver().registerContentObserver(
				MyDownloadProvider.URI_DOWNLOAD, true, observer);
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so no refreshes happen while the fragment is
		// paused.
		mContext.getContentResolver().unregisterContentObserver(observer);
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen"); // 保证 onPageEnd 在onPause

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Stops the worker thread's looper; the handler bound to it is not used again.
		handlerthread.quit();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	// 数据观察者对象
	private ContentObserver observer = new ContentObserver(mHandler) {

		@Override
		public void onChange(boolean selfChange) {
			// Every provider change triggers a full requery via onChange, whatever selfChange is.
			BaseView.this.onChange();
		}
	};

	/**
	 * Until this is called, onChange returns without querying.
	 */
	protected void setNotifyAdater(MBaseAdapter adapter) {
		this.adapter = adapter;
	}

	public void notifyDataSetChanged() {
		// Lets callers force the same requery and refresh that a provider change would trigger.
		onChange();
	}

	/**
	 * 首先从数据库查询所有的下载任务，然后更新实体，刷新界面
	 */
	public void onChange() {
		if (adapter != null) {
			List<BaseModel> list = adapter.getAdapteData();
			Cursor c = mContext.getContentResolver().query(
					MyDownloadProvider.URI_DOWNLOAD,
					new String[] { "app_id",
							"version",
							"pkg_name",
							"file_path",
							"download_type",
							"speed",
							"current",
							"is_update",
							"total",
							"act_name",
							"is_install" }, null, null, null);
			if (c != null) {
				// The return value is not checked; the getCount test below keeps the do-while off
				// an empty cursor.
				c.moveToFirst();
				// Zero unless the rows below count otherwise.
				BaseApplication.mDownloadNumber = 0;

				// With no rows or an empty model list, the models are left as they are, but the
				// count stays 0 and the adapter is still refreshed.
				if (c.getCount() > 0 && list != null && !list.isEmpty()) {
					// Keyed by app_id; if two rows share an app_id, the later row wins.
					Map<String, DownloadInfo> map = new HashMap<String, DownloadInfo>();
					String appID;
					String pkgName;
					String version;
					String filePath;
					String act;
					String isUpdate;
					String isInstall;
					int downloadType = -1;
					int speed;
					int current ;
					int total ;
					int idIndex = c.getColumnIndex("app_id");
					int versionIndex = c
							.getColumnIndex("version");
					int PkgNameIndex = c
							.getColumnIndex("pkg_name");
					int pathFileIndex = c
							.getColumnIndex("file_path");
					int downloadTypeIndex = c
							.getColumnIndex("download_type");
					int speedCurrentIndex = c
							.getColumnIndex("speed");
					int sizeCurrentIndex = c
							.getColumnIndex("current");
					int sizeTotalIndex = c
							.getColumnIndex("total");
					int actIndex = c.getColumnIndex("act_name");
					int isUpdateIndex = c
							.getColumnIndex("is_update");
					int isInstallIndex = c
							.getColumnIndex("is_install");
					int i = 0;
					do {
						appID = c.getString(idIndex);
						pkgName = c.getString(PkgNameIndex);
						version = c.getString(versionIndex);
						downloadType = c.getInt(downloadTypeIndex);
						filePath = c.getString(pathFileIndex);
						speed = c.getInt(speedCurrentIndex);
						current = c.getInt(sizeCurrentIndex);
						total = c.getInt(sizeTotalIndex);
						act = c.getString(actIndex);
						isUpdate = c.getString(isUpdateIndex);
						isInstall = c.getString(isInstallIndex);
						DownloadInfo bean = new DownloadInfo(appID, pkgName,
								version, filePath, downloadType, speed,
								current, total, isUpdate);
						bean.Activity = act;
						map.put(appID, bean);
						// Set to the running count on every row, so after the loop it holds the
						// total.
						// 统计仍在下载中的任务数
						if (downloadType != 512
								&& downloadType != 128
								&& downloadType != 1
								&& !"1".equals(isUpdate)
								&& !"1".equals(isInstall)) {
							// A row counts only when its download_type is none of the three listed
							// codes and neither is_update nor is_install is "1". Example: three
							// rows, one with is_install "1", give a count of 2.
							i++;
						}
						BaseApplication.mDownloadNumber = i;
					} while (c.moveToNext());
					for (BaseModel e : list) {
						// Models with no matching row keep whatever info they had before; it is
						// not cleared.
						DownloadInfo bean = map.get(e.app_id);
						if (bean != null) {
							e.info = bean;
						}
					}
				}
				// Runs later on the main thread and checks the adapter field again at that time.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
				// Closing here is fine because the posted runnable does not use the cursor.
				c.close();
			}
		}
	}
}
