/*
 * Download and install management screen in which a radio group switches between two grids, each
 * backed by its own adapter. Each switch points the base fragment's notifications at the selected
 * adapter and reloads. The install adapter is created on the first switch to that tab. When the
 * base fragment passes the installed rows to refresh(list), their package names go to the
 * version-check/apps service with the stored language, and newer versions in the reply are handed
 * to a DownloadManager.
 */
package com.selsaro.ling2dworld.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.adapter.DownloadManagerAdapter;
import com.selsaro.ling2dworld.adapter.InstallManagerAdapter;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.ResultModel;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;

import java.util.List;

public class DownloadView extends DownloadNotifyView implements
		RadioGroup.OnCheckedChangeListener {
	private View mView;
	public GridView downloadGridView;// 下载管理
	public GridView installGridView;// 安装管理
	private DownloadManagerAdapter downloadManagerAdapter;
	private InstallManagerAdapter installManagerAdapter;
	/**
	 * 0 while the download tab is selected, 1 for the install tab.
	 */
	public int radio = 0;
	private RadioGroup radioGroup;
	public DownloadManager mManager;
	private SharedPreferencesUtil spu;
	private GetDataAction<ResultModel> mAction;
	/**
	 * Set once the install grid's adapter has been created, so later tab switches reuse it.
	 */
	private boolean br = false;

	/**
	 * The parent onCreateView is not called here, so the looper thread started in onCreate is the
	 * one kept.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView();
		return mView;
	}

	private void initView() {
		spu = new SharedPreferencesUtil(mContext);
		// Inflated without a parent; the returned view becomes the fragment's root.
		mView = LayoutInflater.from(mContext)
				.inflate(R.layout.view_download, null);
		radioGroup = (RadioGroup) mView.findViewById(R.id.manager_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		downloadGridView = (GridView) mView
				.findViewById(R.id.grid_manager_download);
		installGridView = (GridView) mView
				.findViewById(R.id.grid_manager_install);
		// Only the download tab is wired at start; the install tab is built lazily in
		// onCheckedChanged.
		initDownloadView();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.download_manager:
			radio = 0;
			installGridView.setVisibility(View.GONE);
			downloadGridView.setVisibility(View.VISIBLE);
			// Pointing notifications at the visible adapter before refresh makes onChange use that
			// adapter's filter.
			setNotifyAdater(downloadManagerAdapter);
			this.refresh();
			break;

		case R.id.install_manager:
			if(!br){
				this.initInstallView();
				this.br = true;
			}
			radio = 1;
			installGridView.setVisibility(View.VISIBLE);
			downloadGridView.setVisibility(View.GONE);
			setNotifyAdater(installManagerAdapter);
			this.refresh();
			break;
		}
	}

	// 下载管理
	public void initDownloadView() {
		downloadManagerAdapter = new DownloadManagerAdapter(
				mContext, downloadGridView);
		setNotifyAdater(downloadManagerAdapter);
		downloadGridView.setAdapter(downloadManagerAdapter);
	}

	// 安装管理
	public void initInstallView() {
		installManagerAdapter = new InstallManagerAdapter(mContext,installGridView);
		setNotifyAdater(installManagerAdapter);
		installGridView.setAdapter(installManagerAdapter);
	}

	@Override
	public void refresh(final List<BaseModel> list) {
		// A new DownloadManager is created on each call, and the callback below uses this
		// instance.
		mManager = new DownloadManager();
		String packs = null;
		// Entries with a null or empty package name are skipped. For names a, "" and b, packs
		// grows from null to nulla,b, and is then cut to a,b.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).info.PkgName == null
					|| "".equals(list.get(i).info.PkgName))
				continue;
			packs += list.get(i).info.PkgName + ",";
		}
		if (!"".equals(packs)
				&& packs != null) {
			// strip the leading "null" from the concatenation and the trailing comma
			packs = packs.substring(4, packs.length()-1);

			mAction = new GetDataAction<ResultModel>();
			AbRequestParams mParams = new AbRequestParams();
			mParams.put("packs", packs);
			mParams.put("lang", spu.getStringData("LANGUAGE"));
			mAction.getListDataNoDialog(mContext,
					"version-check/apps", "ResultModel",
					mParams, new BaseAction.IAnsyCallBackListData<ResultModel>() {

						@Override
						public void ansyCallBackListDataSuccess(
								List<ResultModel> listData) {
							// Each reply entry is matched against the local rows by package.
							// Version codes are parsed as integers, and only a strictly greater
							// remote code calls updateVerson, after which the inner loop stops at
							// that first match. For example, remote 12 against local 11 updates,
							// but 11 against 11 does not.
							for (int i = 0; i < listData.size(); i++) {
								for (int j = 0; j < list.size(); j++) {
									if (listData.get(i).pack
											.equals(list.get(j).info.PkgName)
											&& Integer
												.valueOf(listData.get(i).version_code) > Integer
												.valueOf(list.get(j).version_code)) {
										mManager.updateVerson(listData
												.get(i));
										break;
									}
								}
							}
						}

						@Override
						public void ansyCallBackListDataError() {

						}

					});
		}
	}
}
