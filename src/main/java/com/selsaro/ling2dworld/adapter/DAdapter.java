/*
 * Base for list adapters whose rows carry a download button. Subclasses build and bind the row in
 * getExView1, then getExView sets that button's label, background and tag from the item's download
 * info. The row view's tag must be a DViewHolder, which is how the button found through
 * getDButtonId is reached. The tag placed on the button is what DViewHolder.onClick later reads.
 * When the row also has an update button, only one of the two is left visible.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.model.BaseModel;

public abstract class DAdapter extends MBaseAdapter {
	private Context mContext;

	public DAdapter(Context c) {
		super(c);
		mContext = c;
	}

	public Context getContext() {
		return mContext;
	}

	public abstract int getDButtonId();

	@Override
	public final View getExView(int position, View convertView,
			ViewGroup parent) {
		View view = getExView1(position, convertView, parent);
		DViewHolder hv = (DViewHolder) view.getTag();
		BaseModel e = (BaseModel) getItem(position);
		hv.btD.setTag(e);
		// button label and background follow the item's download state
		if (e.info == null) {
			hv.btD.setText(mContext.getResources().getString(R.string.download));
			hv.btD.setBackgroundResource(R.drawable.lownload_bg);
		} else {
			// Values outside the listed cases leave the label and background as the recycled view
			// had them.
			switch (e.info.DownloadType) {
			case 1:
				hv.btD.setText(mContext.getResources().getString(
						R.string.download));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			case 2:
				hv.btD.setText(mContext.getResources().getString(
						R.string.download));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			case 4:
				hv.btD.setText(mContext.getResources().getString(
						R.string.downloading));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			case 8:
				hv.btD.setText(mContext.getResources().getString(
						R.string.continues));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			case 16:
				hv.btD.setText(mContext.getResources().getString(R.string.stop));
				hv.btD.setBackgroundResource(R.drawable.pause_bg);
				break;
			case 32:
				hv.btD.setText(mContext.getResources().getString(
						R.string.continues));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			case 64:
				hv.btD.setText(mContext.getResources().getString(R.string.fail));
				hv.btD.setBackgroundResource(R.drawable.pause_bg);
				break;
			case 128:
				hv.btD.setText(mContext.getResources().getString(
						R.string.install));
				hv.btD.setBackgroundResource(R.drawable.install_bg);
				break;
			case 256:
				hv.btD.setText(mContext.getResources().getString(R.string.exping));
				hv.btD.setBackgroundResource(R.drawable.install_bg);
				break;
			case 512:
				hv.btD.setText(mContext.getResources()
						.getString(R.string.uninstall));
				hv.btD.setBackgroundResource(R.drawable.lownload_bg);
				break;
			}
		}
		if (hv.btU != null) {
			try {
				// Both version strings are compared as integers. A version_code of "12" against a
				// DownloadVersion of "10" shows the update button and hides the download button,
				// while equal or lower values show the download button. A non-numeric value is
				// logged, and both buttons keep their earlier visibility.
				if ((e.info != null)
						&& (e.info.DownloadVersion != null)
						&& (Integer.valueOf(e.version_code) > Integer
								.valueOf(e.info.DownloadVersion))) {
					hv.btU.setVisibility(View.VISIBLE);
					hv.btD.setVisibility(View.GONE);
				} else {
					hv.btU.setVisibility(View.GONE);
					hv.btD.setVisibility(View.VISIBLE);
				}
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		return view;
	}

	public abstract View getExView1(int position, View convertView,
			ViewGroup parent);
}
