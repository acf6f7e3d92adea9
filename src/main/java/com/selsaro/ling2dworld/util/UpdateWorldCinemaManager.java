/*
 * Downloads one or two APK files over HTTP and opens the system package installer for them, driven
 * from an Activity. update() stores the URL and dialog texts and posts to the main handler, which
 * shows a confirm dialog; confirming opens a progress dialog and starts a worker thread. The
 * worker streams the body to external storage, or the data directory, and posts progress to
 * mHandler. In mode 0 it then chains a second thread for the cinema APK, sharing count and length
 * so one bar spans both files. On completion mHandler launches ACTION_VIEW install intents chosen
 * by mStatus.
 */
package com.selsaro.ling2dworld.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.MyCinemaUpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * 类UpdateWorldCinemaManager.java的实现描述：实现软件的版本更新
 */
@SuppressLint("HandlerLeak")
public class UpdateWorldCinemaManager {
	/* 下载更新文件状态标志位：0下载两个文件，2下载影院文件，3下载世界文件 */
	int mStatus;
	private ProgressBar mProgress;
	private TextView download_speed = null;
	private TextView download_seek=null;
	private static final int DOWNLOAD_COMPLETE = 2;
	private static final int UPDATE_STATUS = 1;
	/**
	 * Bytes per second measured by the first download thread over windows of at least 900 ms; only
	 * the main thread reads it, through mHandler.
	 */
	private int mDownloadSpeed;

	private Dialog mDownloadDialog;
	private Activity mContext;

	private int progress;

	/**
	 * Set by the cancel button; both download loops check it after each write, and the first
	 * thread then neither chains nor installs.
	 */
	private boolean cancelUpdate = false;

	private String mTitle;
	private String mCannel;
	private String mSure;

	private String updateUrl = "";

	/**
	 * Rewritten by each download thread and read later by installApk, so the install paths point
	 * at the directory the files were saved in.
	 */
	private String savePath = "";

	private File apkFile;
	private File mSelsaRoCinemaFile;
	private File mSelsaRoWorldFile;

	private Intent mSelsaRoCinemaIntent;
	private Intent mSelsaRoWorldIntent;

	/**
	 * Bytes downloaded so far, accumulated across both threads in mode 0 and never reset here, so
	 * the second file's progress carries on from where the first ended; length is the divisor, set
	 * only by the first thread.
	 */
	int count = 0;
	int length = 0;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文环境
	 */
	public UpdateWorldCinemaManager(Activity context, int status) {
		mContext  = context;
		mStatus   = status;
	}

	/**
	 * 检测软件更新
	 */
	public void update(String url,String title,String cannelString,String sureString) {
		updateUrl = url;
		mTitle = title;
		mCannel = cannelString;
		mSure = sureString;
		// Posting to handler builds the dialog on the looper thread that created this object,
		// rather than on the caller's thread.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showUpdateDialog();
				break;
			}
		};
	};

	private void showUpdateDialog() {
		final MyCinemaUpdateDialog mDialog = new MyCinemaUpdateDialog(mContext, R.style.normal_dialog);

		mDialog.setTextView(mTitle,mCannel,mSure, new MyCinemaUpdateDialog.ISure() {
			@Override
			public void sure() {
				mDialog.dismiss();
				// A null or empty URL shows the invalid-install toast and starts no download.
				if (updateUrl != null && !"".equals(updateUrl)) {
					showDownloadDialog();
				} else {
					ToastUtil.showToast(mContext,
							R.string.install_invalid);

				}
			}
		});
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {

		mDownloadDialog = new Dialog(mContext,R.style.normal_dialog);

		View mView = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) mView.findViewById(R.id.update_progress);
		download_seek = (TextView) mView.findViewById(R.id.download_seek);
		download_speed = (TextView) mView.findViewById(R.id.download_speed);
		Button mButton  = (Button) mView.findViewById(R.id.cannel_update);
		mDownloadDialog.setContentView(mView);
		// Cancelling only sets the flag; the worker sees it on its next pass, after writing the
		// chunk already read.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadDialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog.show();
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		new downloadWorldApkThread().start();
	}
	/**
	 * Receives messages from the worker threads and touches views only on its own thread:
	 * UPDATE_STATUS refreshes the bar, percentage and speed, and DOWNLOAD_COMPLETE runs
	 * installApk.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_STATUS:
				mProgress.setProgress(progress);
				download_seek.setText(progress + "%");
				download_speed.setText(CommonUtil.formetSize(mDownloadSpeed)+"/s");
				break;
			case DOWNLOAD_COMPLETE:
				installApk();
				break;
			default:
				break;
			}
		};
	};

	private class downloadWorldApkThread extends Thread {
		@Override
		public void run() {
			try {

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 判断外部存储是否可用，如果不可用则使用内部存储根路径来存放apk
					savePath = "" + Environment.getExternalStorageDirectory();
				} else {
					savePath = "" + Environment.getDataDirectory();
				}

				Log.i("downloadApkThread", "downloadApkThread CINEMA_UPDATE_URL updateUrl2=" + updateUrl);
				URL url = new URL(updateUrl);

				// conn1 stays open for the body, while conn2 is opened only to read the cinema
				// file's Content-Length, so the mode 0 total is known before the first byte
				// arrives; getContentLength gives -1 when the server sends none.
				HttpURLConnection conn1 = (HttpURLConnection) url.openConnection();
				conn1.connect();
				int lengthWorld = conn1.getContentLength();

				URL url2 = new URL(BaseApplication.CINEMA_UPDATE_URL);

				HttpURLConnection conn2 = (HttpURLConnection) url2.openConnection();
				conn2.connect();
				int lengthCinema = conn2.getContentLength();
				conn2.disconnect();

				InputStream is = conn1.getInputStream();
				Log.i("getInputStream", "getInputStream mStatus="+mStatus);
				// Example in mode 0: world 20,000,000 bytes plus cinema 10,000,000 gives length
				// 30,000,000, so the bar reads 66% when the first file ends.
				switch (mStatus) {
				case 0:
					length=lengthWorld + lengthCinema;
					break;
				case 2:
					length=lengthCinema;
					break;
				case 3:
					length=lengthWorld;
					break;
				default:
					break;
				}
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				// In modes 0 and 3 the body of updateUrl is saved as ling2dworld.apk; in mode 2 it
				// is saved as lingcinema.apk.
				switch (mStatus) {
				case 0:
				case 3:
					apkFile = new File(savePath, "ling2dworld.apk");							
					break;
				case 2:
					apkFile = new File(savePath, "lingcinema.apk");
					
					break;
				default:
					break;
				}
				FileOutputStream fos = new FileOutputStream(apkFile);

				int numread;
				byte[] buf = new byte[1024];
				long currentTime = System.currentTimeMillis();
				int currentLength = count;
				while (true) {
					numread = is.read(buf);
					if (numread > 0) {
						count += numread;
					}
					long time = System.currentTimeMillis();				 
					if (time - currentTime > 900){ 							 
						 // Example: 450,000 bytes in 1,000 ms gives 450,000 * 1000 / 1000 =
						 // 450,000 B/s; the 1000L makes the product a long so large counts cannot
						 // overflow an int.
						 mDownloadSpeed = (int) ((count - currentLength) * 1000L / (time - currentTime)); 							 
						 currentLength =	count; 							 
						 currentTime = time;						 
					}
					// Progress is sent on every pass, including the final read that returns -1, so
					// the last percentage reaches the UI before the loop exits.
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(UPDATE_STATUS);
					// read returns -1 at end of stream; breaking here keeps that value from being
					// passed to write.
					if (numread <= 0) {
						break;
					}

					// 边下载边往本地写
					fos.write(buf, 0, numread);

					if (cancelUpdate) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// a failed download is neither continued nor installed
				mDownloadDialog.dismiss();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				mDownloadDialog.dismiss();
				return;
			}
			// Reached only when no exception was thrown; mode 0 starts the second download, while
			// modes 2 and 3 signal completion and close the dialog.
			switch (mStatus) {
			case 0:
				if (!cancelUpdate) {
					new downloadCinemaApkThread().start();
				}
				break;
			case 2:
			case 3:
				if (!cancelUpdate) {
					mHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
					mDownloadDialog.dismiss();
				}
				break;
			default:
				break;
			}

		}
	}
	/**
	 * Started only from mode 0; it saves CINEMA_UPDATE_URL as lingcinema.apk and continues the
	 * shared count against the combined length, so the bar climbs from the world share to 100%.
	 */
	private class downloadCinemaApkThread extends Thread {
		@Override
		public void run() {
			try {

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 判断外部存储是否可用，如果不可用则使用内部存储根路径来存放apk
					savePath = "" + Environment.getExternalStorageDirectory();
				} else {
					savePath = "" + Environment.getDataDirectory();
				}

				Log.i("downloadApkThread", "downloadApkThread CINEMA_UPDATE_URL=" + BaseApplication.CINEMA_UPDATE_URL);
				URL url = new URL(BaseApplication.CINEMA_UPDATE_URL);

				HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
				conn2.connect();
				InputStream is = conn2.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}					
				File apkFile = new File(savePath, "lingcinema.apk");					
				FileOutputStream fos = new FileOutputStream(apkFile);

				int numread;
				byte[] buf = new byte[1024];
				while (true) {
					numread = is.read(buf);
					if (numread > 0) {
						count += numread;
					}
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);

					// 更新进度
					mHandler.sendEmptyMessage(UPDATE_STATUS);
					if (numread <= 0) {
						// <=0, End of file
						mHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
						break;
					}

					// 边下载边往本地写
					fos.write(buf, 0, numread);

					if (cancelUpdate) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs after a normal end, a cancel or an exception alike, closing the progress
			// dialog.
			mDownloadDialog.dismiss();
		}
	}
	/**
	 * 安装Apk
	 */
	private void installApk() {
		// In mode 0 the cinema installer is opened first and the world installer after it, and the
		// world one only if the cinema file exists; startActivity returns without waiting for
		// either install.
		switch (mStatus) {
		case 0:			
			
			mSelsaRoCinemaFile = new File(savePath, "lingcinema.apk");									
			if (mSelsaRoCinemaFile.exists()) {
				mSelsaRoCinemaIntent = new Intent(Intent.ACTION_VIEW);
				mSelsaRoCinemaIntent.setDataAndType(Uri.parse("file://" + mSelsaRoCinemaFile.toString()),
						"application/vnd.android.package-archive");
				mContext.startActivity(mSelsaRoCinemaIntent);
				
				mSelsaRoWorldFile = new File(savePath, "ling2dworld.apk");
				if (mSelsaRoWorldFile.exists()) {
					mSelsaRoWorldIntent = new Intent(Intent.ACTION_VIEW);
					mSelsaRoWorldIntent.setDataAndType(Uri.parse("file://" + mSelsaRoWorldFile.toString()),
							"application/vnd.android.package-archive");
					mContext.startActivity(mSelsaRoWorldIntent);
					
				}
			}

			break;
		case 2:
			mSelsaRoCinemaFile = new File(savePath, "lingcinema.apk");
			if (mSelsaRoCinemaFile.exists()) {
				mSelsaRoCinemaIntent = new Intent(Intent.ACTION_VIEW);
				mSelsaRoCinemaIntent.setDataAndType(Uri.parse("file://" + mSelsaRoCinemaFile.toString()),
						"application/vnd.android.package-archive");
				mContext.startActivity(mSelsaRoCinemaIntent);
			}
			break;
		case 3:
			mSelsaRoWorldFile = new File(savePath, "ling2dworld.apk");
			if (mSelsaRoWorldFile.exists()) {
				mSelsaRoWorldIntent = new Intent(Intent.ACTION_VIEW);
				mSelsaRoWorldIntent.setDataAndType(Uri.parse("file://" + mSelsaRoWorldFile.toString()),
						"application/vnd.android.package-archive");
				mContext.startActivity(mSelsaRoWorldIntent);
			}
			break;
		default:
			break;
		}

	}
}
