/*
 * Binds rows of the download list, each showing the app name, logo, downloaded and total size,
 * speed and progress. The download button's label and actions come from DAdapter and DViewHolder.
 * Tapping the logo asks for confirmation. On confirm, it deletes the app's download through
 * DownloadManager, lowers the shared download count and asks the main view to refresh.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.MyDialog;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.interfaced.IRefresh;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.util.CommonUtil;
import com.selsaro.ling2dworld.view.MainView;

public class DownloadManagerAdapter extends DAdapter {
	private GridView gridView;
	private BaseModel mBaseModel;
	private Context mContext;
	/**
	 * Read once from MainView.main when the adapter is built, so it holds whatever refresher was
	 * set at that moment.
	 */
	private IRefresh mRefresh = MainView.main;

	public DownloadManagerAdapter(Context c, GridView gv) {
		super(c);
		gridView = gv;
		mContext = c;
	}

	@Override
	public int getDButtonId() {
		return R.id.iv_dxz_zt;
	}

	@Override
	public View getExView1(int position, View view, ViewGroup parent) {
		HoldView holdView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.list_item_download, null);
			holdView = new HoldView(this, view);
			view.setTag(holdView);
		} else {
			holdView = (HoldView) view.getTag();
		}
		BaseModel e = (BaseModel) getItem(position);
		// The update button is always hidden in this list.
		holdView.iv_gx_zt.setVisibility(View.GONE);
		holdView.tv_num.setText(CommonUtil.formetSize(e.info.CurrentSize) + "/"
				+ CommonUtil.formetSize(e.info.TotalSize));
		holdView.tv_speed.setText(CommonUtil.formetSize(e.info.CurrentSpeed)
				+ "/s");
		holdView.tv_name.setText(e.name);
		if (e.info != null) {
			holdView.seekbar.setProgress(e.info.Progress);
		}
		holdView.iv_logo.setImage(e.logo_url);
		holdView.iv_logo.setTag(e);
		holdView.iv_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped item goes into the mBaseModel field, which the confirm callback reads
				// when it runs, so the callback acts on the item whose logo was tapped most
				// recently.
				mBaseModel = (BaseModel) v.getTag();
				MyDialog mDialog = new MyDialog(getContext(), R.style.normal_dialog);
				mDialog.setTextView(getContext().getResources().getString(R.string.load_stop), 
						mBaseModel.name, getContext().getResources().getString(R.string.delete_app), 
						getContext().getResources().getString(R.string.cannel), 
						getContext().getResources().getString(R.string.delete), new MyDialog.ISure() {
							
							@Override
							public void sure() {
								DownloadManager.get().deleteApp(mBaseModel,mBaseModel.app_id);
								
								mDialog.dismiss();
								
								// getCount still includes the deleted row because the list has not
								// been reloaded yet, so five rows give a count of four before
								// refresh(0) goes to the main view.
								BaseApplication.mDownloadNumber = getCount() -1;
								mRefresh.refresh(0);
							}
						});
				mDialog.show();
			}
		});
		return view;
	}

	public class HoldView extends DViewHolder {
		public MyImageView iv_logo;
		public TextView iv_gx_zt;
		public TextView tv_name;
		public TextView tv_num;
		public TextView tv_zt;
		public TextView tv_speed;
		public ProgressBar seekbar;

		public HoldView(DAdapter adapter, View v) {
			super(adapter, v, mContext);
			iv_logo = (MyImageView) v.findViewById(R.id.iv_logo);
			iv_gx_zt = (TextView) v.findViewById(R.id.iv_dgx_zt);
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			tv_num = (TextView) v.findViewById(R.id.tv_num);
			tv_zt = (TextView) v.findViewById(R.id.tv_zt);
			tv_speed = (TextView) v.findViewById(R.id.tv_speed);
			seekbar = (ProgressBar) v.findViewById(R.id.seekbar);
		}
	}
}
