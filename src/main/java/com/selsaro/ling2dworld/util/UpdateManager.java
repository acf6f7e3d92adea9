/*
 * Offers an update of this app, then downloads and installs it. update shows a MyUpdateDialog
 * whose confirm callback opens a progress dialog and starts a worker thread running download. The
 * worker streams the file into VRMK.apk under external storage, or under the data directory when
 * no external storage is mounted. It posts progress and the final result through mHandler to the
 * main thread, and the cancel button stops it through the shared mCancel flag. The installer is
 * started only when the whole body was read with no error and no cancel.
 */
package com.selsaro.ling2dworld.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.MyUpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks to update this app, downloads the new apk to VRMK.apk at the storage root with a progress
 * dialog and starts the installer.
 */
public class UpdateManager {
	private Activity mContext;
	/**
	 * Bound to the main looper, so the runnables posted from the download thread touch the views
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	private TextView mSeekText;
	private TextView mSpeedText;
	/**
	 * Volatile because the cancel click writes it on the main thread while the download loop reads
	 * it on the worker.
	 */
	private volatile boolean mCancel = false;

	public UpdateManager(Activity context) {
		mContext = context;
	}

	// status 1 makes cancel finish the activity (MyUpdateDialog does that), 0 only closes the dialog
	public void update(final String url, String title, String cancel, String sure, String desc,
			int status) {
		final MyUpdateDialog dialog = new MyUpdateDialog(mContext, R.style.normal_dialog);
		dialog.setTextView(title, cancel, sure, desc, status, new MyUpdateDialog.ISure() {
			@Override
			public void sure() {
				dialog.dismiss();
				showDownloadDialog(url);
			}
		});
		dialog.show();
	}

	private void showDownloadDialog(final String url) {
		mDownloadDialog = new Dialog(mContext, R.style.normal_dialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		mSeekText = (TextView) view.findViewById(R.id.download_seek);
		mSpeedText = (TextView) view.findViewById(R.id.download_speed);
		// only the cancel button closes the dialog, and it stops the download
		view.findViewById(R.id.cannel_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancel = true;
				mDownloadDialog.dismiss();
			}
		});
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setContentView(view);
		mDownloadDialog.show();
		// The network read must run off the main thread; the view fields are set before it starts,
		// so showProgress can use them.
		new Thread() {
			@Override
			public void run() {
				download(url);
			}
		}.start();
	}

	// runs on the worker thread; progress and the result are handed to the main thread
	private void download(String url) {
		File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
		final File file = new File(root, "VRMK.apk");
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// The content length is -1 when the server sends none, and progress then stays at 0
			// percent.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int count = 0, lastCount = 0, len;
			long lastTime = System.currentTimeMillis();
			while (!mCancel && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
				long now = System.currentTimeMillis();
				// Progress is reported at most every 500 ms, and speed is the bytes since the last
				// report per second: 204800 bytes over 500 ms give 204800 * 1000 / 500 = 409600
				// bytes/s.
				if (now - lastTime >= 500) {
					// count * 100L is computed in long so large files don't overflow int; 100000
					// of 200000 bytes gives 50.
					showProgress(total > 0 ? (int) (count * 100L / total) : 0,
							(count - lastCount) * 1000L / (now - lastTime));
					lastCount = count;
					lastTime = now;
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			// A cancel ends the loop without an exception, so it must still count as not done.
			done = !mCancel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean success = done;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancel) {
					return; // the cancel button already closed the dialog
				}
				mDownloadDialog.dismiss();
				if (success) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} else {
					ToastUtil.showToast(mContext, R.string.network_not_work);
				}
			}
		});
	}

	private void showProgress(final int progress, final long speed) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(progress);
				mSeekText.setText(progress + "%");
				mSpeedText.setText(CommonUtil.formetSize(speed) + "/s");
			}
		});
	}
}
