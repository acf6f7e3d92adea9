/*
 * Binds rows of the install list and routes their taps. Each row shows an install button or an
 * update button, depending on whether the server version is newer than the downloaded one. It also
 * shows a progress bar except in types 128 and 512. The install button, the update button and the
 * logo each have a listener that reads the row's BaseModel from the tapped view's tag. Delete and
 * uninstall choices go through showDialog, which reads its texts from fields that the listeners
 * fill first.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.MyDialog;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UtilHelper;

public class InstallManagerAdapter extends DAdapter {
	private GridView gridView;
	private BaseModel bm;
	private Context mContext;
	private DownloadManager manager;

	
	private MyDialog mDialog;
	 private HoldView holdView;
	public InstallManagerAdapter(Context c, GridView gv) {
		super(c);
		mContext = c;
		gridView = gv;
		manager = DownloadManager.get();
	}

	@Override
	public int getDButtonId() {
		return R.id.iv_xz_zt;
	}
	
	/**
	 * Dialog texts shared between the click listeners and showDialog. They must be set before
	 * showDialog is called, and mSureString also decides what the confirm button does.
	 */
	private String mString1;
	private String mString2;
	private String mSureString;

	@Override
	public View getExView1(int position, View view, ViewGroup parent) {
		holdView = null;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.list_item_install, null);
			holdView = new HoldView(this, view);
			view.setTag(holdView);
		} else {
			holdView = (HoldView) view.getTag();
		}
		BaseModel e = (BaseModel) getItem(position);
		// Both values must parse as integers. A version_code of "5" over a DownloadVersion of "3"
		// shows the update button, and "3" over "3" shows the install button.
		if (Integer.valueOf(e.version_code) > Integer.valueOf(e.info.DownloadVersion)) {
			holdView.iv_xz.setVisibility(View.GONE);
			holdView.iv_gx.setVisibility(View.VISIBLE);
		} else {
			holdView.iv_xz.setVisibility(View.VISIBLE);
			holdView.iv_gx.setVisibility(View.GONE);
		}
		if (e.info != null)
			switch (e.info.DownloadType) {
			case 128:
			case 512:
				holdView.seekbar.setVisibility(View.GONE);
				break;
			default:
				holdView.seekbar.setVisibility(View.VISIBLE);
			}
		if (e.info != null) {
			holdView.seekbar.setProgress(e.info.Progress);
		}
		holdView.tv_name.setText(e.name);
		holdView.iv_logo.setImage(e.logo_url);
		holdView.iv_logo.setTag(e);

		holdView.seekbar.setTag(e);
		holdView.iv_gx.setTag(e);
		holdView.iv_xz.setTag(e);
		// The click below works on this row's holder, not on the field, which moves on to the
		// last row bound.
		final HoldView rowView = holdView;
		// Starts an update only for types 128 and 512; other types ignore the tap.
		holdView.iv_gx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bm = (BaseModel) v.getTag();
				switch (bm.info.DownloadType) {
				case 128:
				case 512:
					manager.startUpdate(bm);
					rowView.seekbar.setProgress(e.info.Progress);
					break;
				}

			}
		});
		// iv_xz is the same view that DViewHolder found as its download button, so this listener
		// replaces the holder's. DAdapter.getExView runs after this method and sets that view's
		// label and background from the same download type.
		holdView.iv_xz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bm = (BaseModel) v.getTag();
				switch (bm.info.DownloadType) {
				case 1:
					manager.start(bm);
					break;
				case 2:
				case 4:
					manager.pause(bm);
					break;
				case 8:
				case 16:
				case 32:
					manager.continued(bm);
					break;
				case 64:
					manager.start(bm);
					break;
				// Type 128 installs straight away; the strings set here only matter if showDialog
				// is called before they are set again.
				case 128:
					mSureString = getContext().getResources().getString(
							R.string.delete);
					mString1 =getContext().getResources().getString(
							R.string.delete);
					mString2 = getContext().getResources().getString(
							R.string.package1);

					UtilHelper.installApp(mContext, bm);
					
					break;
				case 512:
					mSureString = getContext().getResources().getString(
							R.string.uninstall);
					mString1 =getContext().getResources().getString(
							R.string.uninstall);
					
					mString2 = "";
					showDialog(bm);
					break;
				}
			}
		});
		
		// Type 128 offers to delete the package. Type 512 launches the app: a package without a
		// launch intent gives null and nothing opens, and a thrown exception shows the open_fail
		// toast.
		holdView.iv_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bm = (BaseModel) v.getTag();
				switch (bm.info.DownloadType) {
				case 128:
				{
					mSureString = getContext().getResources().getString(
							R.string.delete);
					mString1 =getContext().getResources().getString(
							R.string.delete);
					mString2 = getContext().getResources().getString(
							R.string.package1);
					showDialog(bm);
				}
					break;
				case 512:
				{
					try {
						Intent mIntent = mContext.getPackageManager()
								.getLaunchIntentForPackage(bm.info.PkgName);
						if (mIntent != null) {
							mContext.startActivity(mIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.showToast(mContext, R.string.open_fail);
					}
				}
				}

			}
		});
		return view;
	}

	private void showDialog(final BaseModel bm){
		 mDialog = new MyDialog(getContext(), R.style.normal_dialog);
			 mDialog.setTextView(mString1,
					 bm.name,
					 mString2,
					 getContext().getResources().getString(R.string.cannel),mSureString,
					 new MyDialog.ISure() {
						@Override
						public void sure() {
							// The branch is chosen from mSureString at confirm time, not when the
							// dialog was built. The uninstall label goes to the system request,
							// and any other label calls DownloadManager.uninstallAPP and then
							// UtilHelper.deletePackage.
							if(getContext().getResources().getString(R.string.uninstall).equals(mSureString)){
								// ask the system to uninstall the app
								Uri packageURI = Uri.parse("package:"+bm.info.PkgName);
								Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
								getContext().startActivity(uninstallIntent);
								mDialog.dismiss();
							}else{
								DownloadManager.get().uninstallAPP(bm.info.PkgName);
								UtilHelper.deletePackage(getContext(), bm.info.PkgName);
								mDialog.dismiss();
							}
						}
					});
			 mDialog.show();
	}
	public class HoldView extends DViewHolder {
		public MyImageView iv_logo;
		public Button iv_gx;
		public TextView tv_name;
		public TextView iv_xz;
		public ProgressBar seekbar;

		public HoldView(DAdapter adapter, View v) {
			super(adapter, v, mContext);
			iv_logo = (MyImageView) v.findViewById(R.id.iv_logo);
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			iv_gx = (Button) v.findViewById(R.id.iv_gx_zt);
			iv_xz = (TextView) v.findViewById(R.id.iv_xz_zt);
			seekbar = (ProgressBar) v.findViewById(R.id.seekbar);
		}
	}
}
