/*
 * Unpacks a downloaded zip on a background thread and records each stage in the download row
 * through DownloadManager. onPreExecute marks the row before any work starts. doInBackground
 * writes every entry under a folder named after the model's pack beside the archive. onPostExecute
 * then records success or failure and may start the install. The archive is deleted only after
 * every entry was written.
 */
package com.selsaro.ling2dworld.util;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.model.BaseModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded zip into the folder named after the package beside the archive, then
 * deletes the archive. The row shows 256 while it runs, then 128, or 64 on failure.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	private BaseModel mModel;
	private boolean mInstall;

	/**
	 * With install true the apk found in the folder is handed to the installer afterwards.
	 */
	public ZipExtractorTask(Context context, BaseModel model, boolean install) {
		mContext = context;
		mModel = model;
		mInstall = install;
	}

	@Override
	protected void onPreExecute() {
		DownloadManager.get().updateDownloadType(mModel, 256);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (UtilHelper.isNullOrEmpty(mModel.pack)) {
			return false;
		}
		File archive = new File(mModel.info.PathFile);
		// For an archive at /sdcard/d/game.zip and pack com.a, the entries go under
		// /sdcard/d/com.a.
		File folder = new File(archive.getParent() + "/" + mModel.pack);
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(archive));
			folder.mkdirs();
			byte[] buf = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before any entry for its directory, so its parents are
				// made here.
				target.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(target);
				for (int len; (len = zip.read(buf)) != -1;) {
					out.write(buf, 0, len);
				}
				out.close();
			}
			zip.close();
			// Cleared so the finally block doesn't close the stream a second time.
			zip = null;
			archive.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			DownloadManager.get().updateDownloadType(mModel, 128);
			// the archive is gone now, so installApp looks for the apk in the folder
			if (mInstall) {
				UtilHelper.installApp(mContext, mModel);
			}
		} else {
			DownloadManager.get().updateDownloadType(mModel, 64);
		}
	}
}
