/*
 * Base activity that follows one download row, keyed by the app id a subclass passes to setAppId,
 * and hands that row to the subclass's refresh. Each instance runs its own HandlerThread and the
 * ContentObserver is delivered there, so queries triggered by provider changes run off the main
 * thread. Every result is posted back to the main looper before refresh is called. The observer is
 * registered only between onResume and onPause, and onResume reads the row once itself so that
 * changes missed while paused are caught up.
 */
package com.selsaro.ling2dworld.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadInfo;
import com.selsaro.ling2dworld.util.CommonUtil;

/**
 * 通知基类 <br/>
 * 监听下载数据库变化，通过接口回调通知本地数据更新<br/>
 * 
 */
@SuppressLint("NewApi")
public abstract class NotifyPageActivity extends Activity {

	protected final String	TAG	= "NotifyPageActivity";
	
	private HandlerThread handlerthread;
	private Handler mHandler;
	/**
	 * Bound to the main looper, so refresh always runs on the UI thread, whichever thread did the
	 * query.
	 */
	private  Handler mMainHandler= new Handler(Looper.getMainLooper());

	/**
	 * Any change under URI_DOWNLOAD, including descendant URIs, reloads the row for appid and
	 * passes it to refresh. Created in onCreate, once mHandler exists.
	 */
	private ContentObserver observer; // 注册观察者

	/**
	 * 应用id
	 */
	private String appid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The thread name includes the concrete subclass name; there is one thread per instance,
		// and onDestroy stops it.
		handlerthread = new HandlerThread("NotifyActivity[" + getClass().getName() + "]");
		handlerthread.start();
		mHandler = new Handler(handlerthread.getLooper());
		// onChange then queries on the worker thread.
		observer = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				NotifyPageActivity.this.onChange();
			}
		};
	}

	@Override
	  protected void onResume() {
	    super.onResume();
	   // This first read runs synchronously on the main thread, so setAppId must be called before
	   // onResume or onChange throws.
	   onChange();
	    getContentResolver().registerContentObserver(MyDownloadProvider.URI_DOWNLOAD, true, observer);

	  }

	  @Override
	  protected void onDestroy() {
		  // Quitting the looper stops any further observer deliveries to this instance; onPause
		  // has already unregistered the observer by this point.
		  handlerthread.quit();
	    super.onDestroy();
	  }

	/**
	 * 设置appid
	 * 
	 * @param id
	 */
	public void setAppId(String id) {
		appid = id;
	}

	/**
	 * 刷新
	 */
	public abstract void refresh(DownloadInfo info);

	@Override
	protected void onPause() {
		 getContentResolver().unregisterContentObserver(observer);
		super.onPause();
	}

	private void onChange() {
		 // Precondition: setAppId has been called with a non-empty id.
		 if (TextUtils.isEmpty(appid))
			 throw new IllegalArgumentException("appid = 0");

		// Copies the field into a final local that serves as the query's only selection argument.
		final String id = appid;
		
		Cursor c = getContentResolver().query(MyDownloadProvider.URI_DOWNLOAD,
					new String[]{
						"app_id",
						"version",
						"pkg_name",
						"file_path",
						"d_version",
						"file_ext",
						"download_type",
						"current",
						"total",
						"act_name",
				},
				"app_id" + "=?",
				new String[] { id }, null);
		if (null != c) {
			c.moveToFirst();
			final DownloadInfo bean = new DownloadInfo();
			// When no row matches, bean stays an empty DownloadInfo and is still passed to
			// refresh.
			if(c.getCount() >0){
				int idIndex = c.getColumnIndex("app_id");
				int downloadVersoinIndex = c.getColumnIndex("d_version");
				int PkgNameIndex = c.getColumnIndex("pkg_name");
				int pathFileIndex = c.getColumnIndex("file_path");
				int fileExtIndex = c.getColumnIndex("file_ext");
				int downloadTypeIndex = c.getColumnIndex("download_type");
				int sizeCurrentIndex = c.getColumnIndex("current");
				int sizeTotalIndex = c.getColumnIndex("total");
				int actIndex = c.getColumnIndex("act_name");
				
				String appID = c.getString(idIndex);
				String pkgName = c.getString(PkgNameIndex);
				String downloadVersion = c.getString(downloadVersoinIndex);
				int downloadType = c.getInt(downloadTypeIndex);
				String filePath = c.getString(pathFileIndex);
				String fileExt = c.getString(fileExtIndex);
				String act = c.getString(actIndex);
				int current = c.getInt(sizeCurrentIndex);
				int total = c.getInt(sizeTotalIndex);
			
				bean.AppID = appID;
				bean.PkgName = pkgName;
				bean.DownloadVersion = downloadVersion;
				bean.PathFile = filePath;
				bean.FILEEXT = fileExt;
				bean.DownloadType = downloadType;
				bean.CurrentSize = current;
				bean.TotalSize = total;
				bean.Activity = act;
				bean.Progress = CommonUtil.getProgress(current, total);
			}
			// The cursor is closed before the post, so the Runnable only touches the already
			// filled bean.
			c.close();
		
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					refresh(bean);
				}
			});

		}
	}
}
