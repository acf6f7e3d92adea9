/*
 * Holds one download record as public fields (app id, package, version, file path, state code,
 * sizes, speed and update flag), with progress derived from the sizes.
 */
package com.selsaro.ling2dworld.download;

import com.selsaro.ling2dworld.util.CommonUtil;

public class DownloadInfo {

	public String AppID;
	/**
	 * Defaults to 1, the same state code DownloadManager stores when a download starts.
	 */
	public int DownloadType = 1;
	public String DownloadVersion;
	public String FILEEXT;
	public String PathFile;
	public int CurrentSize;
	public String IsUpdate;
	public int TotalSize;
	public int CurrentSpeed;
	public int Progress;
	public String PkgName;

	public String Activity;

	public DownloadInfo() {
	}

	public DownloadInfo(String AppID, int DownloadType, String pkgName, String IsUpdate) {
		this.AppID = AppID;
		this.DownloadType = DownloadType;
		this.PkgName = pkgName;
		this.IsUpdate = IsUpdate;
	}

	public DownloadInfo(String appID, String pname, String version,
			String path, int currentType, int current_speed, int currentSize,
			int totalSize, String isupdate) {
		this.AppID = appID;
		this.PkgName = pname;
		this.DownloadVersion = version;
		this.PathFile = path;
		this.DownloadType = currentType;
		this.CurrentSpeed = current_speed;
		this.CurrentSize = currentSize;
		this.TotalSize = totalSize;
		this.IsUpdate = isupdate;
		// Progress is computed once from the two sizes; later changes to CurrentSize or TotalSize
		// do not update it.
		this.Progress = CommonUtil.getProgress(currentSize, totalSize);
	}

}
