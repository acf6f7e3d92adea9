/*
 * Base fragment that mirrors the download provider's rows into whichever list adapter a subclass
 * registers. Each resume queries the provider, and a content observer re-runs the same query on
 * every change until pause. Rows become BaseModel objects and are filtered by adapter type. The
 * resulting list, plus a callback to the activity-level refresher, is posted to the main looper so
 * that adapter work happens there. A static flag decides when the subclass's refresh(list)
 * receives the rows of type 512 or 128.
 */
package com.selsaro.ling2dworld.view;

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

import com.selsaro.ling2dworld.adapter.DAdapter;
import com.selsaro.ling2dworld.adapter.DownloadManagerAdapter;
import com.selsaro.ling2dworld.adapter.InstallManagerAdapter;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadInfo;
import com.selsaro.ling2dworld.interfaced.IRefresh;
import com.selsaro.ling2dworld.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloadNotifyView extends Fragment{
	/**
	 * Handler on the looper thread; it is recreated each time the thread is replaced.
	 */
	private Handler mHandler;
	public Context mContext;
	private HandlerThread handlerthread;
	/**
	 * Adapter updates and refresh callbacks are posted through this handler, since onChange can
	 * run off the main thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Adapter that receives query results; it stays null until setNotifyAdater is called, and
	 * onChange returns at once while it is null.
	 */
	private DAdapter adapter;
	/**
	 * Rows whose download_type is 512 or 128, taken from the latest non-empty query.
	 */
	public List<BaseModel> mInstallLists = new ArrayList<BaseModel>();
	/**
	 * 安装管理是否第一次加载
	 */
	public static boolean mIsFirstDownload = true;
	private IRefresh mRefresh;
	/**
	 * Receives the rows of type 512 or 128 when the install adapter is active and mIsFirstDownload
	 * is set; it is always called on the main thread.
	 */
	public abstract void refresh(List<BaseModel> lists);
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The context is taken before super.onCreate and is used by every later provider query.
		mContext = getActivity();
		super.onCreate(savedInstanceState);
		// A looper thread named after the concrete subclass, so each instance gets its own.
		handlerthread = new HandlerThread("DownloadNotifyView["+getClass().getName()+"]");
		handlerthread.start();
		mHandler = new Handler(handlerthread.getLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The thread from onCreate (or an earlier view) is quit before it is replaced.
		handlerthread.quit();
		handlerthread = new HandlerThread("DownloadNotifyView["+getClass().getName()+"]");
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
		// mRefresh is read again on every resume; the runnable that onChange posts calls it with 1
		// after each non-empty query.
		mRefresh = MainView.main;
		// Loads the current rows at once, so the list is filled before any change notification
		// arrives.
		onChange();
		// With notifyForDescendants set to true, changes to any URI below URI_DOWNLOAD also
		// trigger a reload. The matching unregister is in onPause, so updates arrive only while
		// the fragment is resumed.
		mContext.getContentResolver().registerContentObserver(MyDownloadProvider.URI_DOWNLOAD, true, observer);
	}

	@Override
	public void onPause() {
		mContext.getContentResolver().unregisterContentObserver(observer);
		super.onPause();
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
		// Ends the looper thread last started in onCreate or onCreateView.
		handlerthread.quit();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Every provider change re-runs the whole query and rebuilds the lists instead of applying the
	 * single change.
	 */
	private ContentObserver observer = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			DownloadNotifyView.this.onChange();
		}
	};

	/**
	 * Switches which adapter onChange fills and which filter branch it uses; it does not query by
	 * itself.
	 */
	protected void setNotifyAdater(DAdapter adapter) {
		this.adapter = adapter;
	}

	private void onChange() {
		if(adapter==null){
			return;
		}
		// Selects the listed columns for every row whose download_type is not 1. No sort order is
		// given, so rows come in the provider's default order.
		Cursor c = mContext.getContentResolver().query(MyDownloadProvider.URI_DOWNLOAD,
				new String[]{
						"app_id",
						"name",
						"version",
						"pkg_name",
						"download_url",
						"d_version",
						"file_ext",
						"file_path",
						"download_type",
						"current",
						"total",
						"is_update",
						"is_install",
						"logo_url",
						"act_name",
						"speed"
						},"download_type!=?",new String[]{"1"}, null);
		if(c!=null){
			// The cursor is placed on the first row before counting, so the do-while below starts
			// reading at row zero.
			c.moveToFirst();
			if (c.getCount()>0) {
				final List<BaseModel> list = new ArrayList<BaseModel>();
				
				// Column indexes are looked up once per query rather than once per row.
				int idIndex = c.getColumnIndex("app_id");
				int gameNameIndex = c.getColumnIndex("name");
				int versionOldIndex = c.getColumnIndex("d_version");
				int versionIndex = c.getColumnIndex("version");
				int PkgNameIndex = c.getColumnIndex("pkg_name");
				int pathFileIndex = c.getColumnIndex("file_path");
				int fileExtIndex = c.getColumnIndex("file_ext");
				int downloadTypeIndex = c.getColumnIndex("download_type");
				int speedCurrentIndex = c.getColumnIndex("speed");
				int sizeCurrentIndex = c.getColumnIndex("current");
				int sizeTotalIndex = c.getColumnIndex("total");
				int logoIndex = c.getColumnIndex("logo_url");
				int appurlIndex = c.getColumnIndex("download_url");
				int actIndex = c.getColumnIndex("act_name");
				int isUpdateIndex = c.getColumnIndex("is_update");
				// A new list only when rows exist; an empty result leaves the previous one in
				// place. A refresh already posted keeps the list it was given.
				final List<BaseModel> installLists = new ArrayList<BaseModel>();
				mInstallLists = installLists;
				do {
					String appID = c.getString(idIndex);
					String gamename = c.getString(gameNameIndex);
					String pkgName = c.getString(PkgNameIndex);
					String version = c.getString(versionIndex);
					String downloadVersion = c.getString(versionOldIndex);
					int downloadType = c.getInt(downloadTypeIndex);
					String fileExt = c.getString(fileExtIndex);
					String filePath = c.getString(pathFileIndex);
					int speed = c.getInt(speedCurrentIndex);
					int current = c.getInt(sizeCurrentIndex);
					int total = c.getInt(sizeTotalIndex);
					String logo = c.getString(logoIndex);
					String appurl = c.getString(appurlIndex);
					String act = c.getString(actIndex);
					String isUpdate = c.getString(isUpdateIndex);
					// Download state goes into a DownloadInfo stored in model.info, while display
					// fields go straight onto the model.
					DownloadInfo bean = new DownloadInfo(appID,pkgName,downloadVersion,filePath,downloadType,speed, current, total,isUpdate);
					bean.Activity = act;
					BaseModel model = new BaseModel();
					model.version_code = version;
					model.name = gamename;
					model.app_id = appID;
					model.info = bean;
					model.logo_url = logo;
					model.download_url = appurl;
					model.file_ext = fileExt;
					model.pack = pkgName;
					
					if(downloadType==512||downloadType==128){
						installLists.add(model);//记录已经下载完成
					}
					
					// On the install tab, rows of type 128 without the update flag go to the
					// front, and rows of type 512 or flagged as updates go to the back. For rows
					// A(512), B(128), C(128) in cursor order, list ends as [C, B, A]. A row of
					// type 128 with is_update "1" is appended once and never prepended.
					if(adapter instanceof InstallManagerAdapter){
						if(downloadType==512||"1".equals(isUpdate)){
							list.add(model);
						}
						if(downloadType==128&&!"1".equals(isUpdate)){
							list.add(0,model);
						}
					}else if(adapter instanceof DownloadManagerAdapter){
						// The download tab keeps only rows that are neither type 512 nor 128 and
						// are not flagged as updates.
						if(downloadType!=512&&downloadType!=128&&!"1".equals(isUpdate)){
							list.add(model);
						}
						// Any row read while the download tab is active re-arms the static flag,
						// so the next install update runs refresh(installLists) again; the flag
						// is shared by all instances.
						mIsFirstDownload = true;
					}
					
				} while (c.moveToNext());
				// The runnable captures this query's list and installLists, so later queries
				// cannot change what it applies.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(adapter!=null){
							// refresh(installLists) runs once per arming of the flag; clearing the
							// flag afterwards stops it from being repeated on every change.
							if(adapter instanceof InstallManagerAdapter&&mIsFirstDownload)
							{
								
								refresh(installLists);
								mIsFirstDownload = false;
							}
							mRefresh.refresh(1);
							adapter.appendToList(list,true);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}else{
				// With no rows, the adapter is handed an empty list so that stale entries
				// disappear.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(adapter!=null){
							adapter.appendToList(new ArrayList<BaseModel>(),true);
							adapter.notifyDataSetChanged();
						}
					}
				});
				
			}
			// The cursor is closed on the querying thread after posting; the runnable holds only
			// the built lists, not the cursor.
			c.close();
		}
	}

	/**
	 * Public entry point that runs the same query synchronously on the calling thread.
	 */
	public void refresh() {
		onChange();
	}

	
}
