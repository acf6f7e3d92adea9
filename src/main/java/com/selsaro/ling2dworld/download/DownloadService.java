/*
 * Background service that downloads files for DownloadManager, one thread per app_id.
 * onStartCommand reads the BaseModel and command type from the intent, then starts, replaces or
 * flags a Transfer in a shared map. Each Transfer looks up the file path and URL in the download
 * table and streams the body into the file. It reports state, sizes, progress and speed through
 * DownloadManager, and its finally block removes it from the map.
 */
package com.selsaro.ling2dworld.download;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.google.gson.Gson;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the transfers that DownloadManager asks for: type 1 starts, 32 continues, 8 pauses and 16
 * stops. Progress, speed and state are written to the download table through DownloadManager.
 */
public class DownloadService extends Service {
	// running transfers by app_id, guarded by synchronizing on the map itself
	private final Map<String, Transfer> mTransfers = new HashMap<String, Transfer>();

	@Override
	public IBinder onBind(Intent intent) {
		// bindService gets no binder; all commands come in through onStartCommand intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// info is the Gson JSON that DownloadManager wrote
		BaseModel model = intent == null ? null
				: new Gson().fromJson(intent.getStringExtra("info"), BaseModel.class);
		if (model == null || model.app_id == null) {
			// With START_NOT_STICKY the system does not restart the service on its own after the
			// process is killed.
			return START_NOT_STICKY;
		}
		int type = intent.getIntExtra("type", 0);
		synchronized (mTransfers) {
			Transfer transfer = mTransfers.get(model.app_id);
			// A start for an app_id whose transfer is still running is ignored, so repeated taps
			// do not open two connections to one file.
			if ((type == 1 || type == 32) && (transfer == null || transfer.mStopped)) {
				// A transfer told to stop but not ended yet is replaced; the new thread first
				// waits for the old one to close the file.
				DownloadManager.get().updateDownloadType(model, 2);
				transfer = new Transfer(model, type == 32, transfer);
				mTransfers.put(model.app_id, transfer);
				transfer.start();
			} else if ((type == 8 || type == 16) && transfer != null) {
				// The row is already written by DownloadManager; the file is kept.
				transfer.mStopped = true;
			}
		}
		return START_NOT_STICKY;
	}

	private class Transfer extends Thread {
		private final BaseModel mModel;
		private final boolean mResume;
		private final Transfer mPrevious;
		/**
		 * Volatile, so the flag set by onStartCommand is seen by the transfer thread; the read
		 * loop checks it after every chunk.
		 */
		volatile boolean mStopped = false;

		Transfer(BaseModel model, boolean resume, Transfer previous) {
			mModel = model;
			mResume = resume;
			mPrevious = previous;
		}

		@Override
		public void run() {
			DownloadManager manager = DownloadManager.get();
			try {
				if (mPrevious != null)
					mPrevious.join(); // a replaced transfer must close the file first
				download(manager);
				// A stopped transfer leaves the row as DownloadManager set it. The last progress
				// write of the transfer already holds the whole size.
				if (!mStopped) {
					manager.updateDownloadType(mModel, 128);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!mStopped)
					manager.updateDownloadType(mModel, 64);
			} finally {
				synchronized (mTransfers) {
					// A replaced transfer finds its successor in the map and leaves it there.
					if (mTransfers.get(mModel.app_id) == this)
						mTransfers.remove(mModel.app_id);
				}
			}
		}

		// A resumed transfer appends to the bytes already in the file, unless the server ignores
		// the Range header (200 instead of 206).
		private void download(DownloadManager manager) throws IOException {
			String path = null;
			String url = mModel.download_url;
			Cursor c = getContentResolver().query(MyDownloadProvider.URI_DOWNLOAD,
					new String[] { "file_path", "download_url" }, "app_id=?",
					new String[] { mModel.app_id }, null);
			if (c != null && c.moveToFirst()) {
				path = c.getString(0);
				// The URL stored in the row wins over the one in the intent, unless it is null or
				// empty.
				url = UtilHelper.isNullOrEmpty(c.getString(1)) ? url : c.getString(1);
			}
			if (c != null)
				c.close();
			if (path == null || mStopped)
				throw new IOException("no download row, or stopped");
			File file = new File(path);
			manager.updateDownloadType(mModel, 4);
			long current = mResume && file.exists() ? file.length() : 0;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (current > 0)
				conn.setRequestProperty("Range", "bytes=" + current + "-");
			int code = conn.getResponseCode();
			if (code != 200 && code != 206)
				throw new IOException("HTTP " + code);
			// Example: resuming with 1000 bytes on disk sends bytes=1000-. A 206 with
			// Content-Length 4000 gives a total of 5000 and appends. A 200 resets current to 0,
			// gives a total of 4000 and overwrites the file.
			current = code == 200 ? 0 : current;
			int length = conn.getContentLength(); // -1 when the server does not tell it
			int total = length >= 0 ? (int) (current + length) : 0;
			manager.updateTotalSize(mModel, total);
			InputStream in = conn.getInputStream();
			// Appends only when continuing from a nonzero offset; otherwise the file is truncated.
			FileOutputStream out = new FileOutputStream(file, current > 0);
			byte[] buf = new byte[8192];
			long lastCurrent = current, lastTime = System.currentTimeMillis();
			for (int len = 0; len != -1 && !mStopped;) {
				len = in.read(buf);
				if (len > 0) {
					out.write(buf, 0, len);
					current += len;
				}
				// progress and speed every ~500 ms, and once more at the end
				long now = System.currentTimeMillis();
				if (now - lastTime >= 500 || len == -1) {
					// Bytes since the last report, scaled to one second: 262144 bytes in 500 ms
					// give 524288. Math.max avoids a division by zero when the last read ends in
					// the same millisecond.
					long speed = (current - lastCurrent) * 1000 / Math.max(1, now - lastTime);
					manager.updateProgress(mModel, (int) current);
					manager.updateSpeed(mModel, (int) speed);
					lastCurrent = current;
					lastTime = now;
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			if (mStopped)
				manager.updateProgress(mModel, (int) current); // what the file holds now
			// With an unknown length the total was written as 0, so the final byte count becomes
			// the size. A short body with a known length throws and ends as state 64.
			if (!mStopped && total <= 0)
				manager.updateTotalSize(mModel, (int) current); // the size is known only now
			else if (!mStopped && current < total)
				throw new IOException("incomplete " + current + "/" + total);
		}
	}
}
