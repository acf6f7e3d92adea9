/*
 * Holds a row's download button and optional update button and turns their clicks into
 * DownloadManager calls. It picks the action from the download type of the model that
 * DAdapter.getExView tagged on the download button. While there is no network connection, a click
 * only shows a toast.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UtilHelper;

public class DViewHolder implements View.OnClickListener {
	public DAdapter mAdapter;
	public TextView btD;
	public TextView btU;
	private DownloadManager manager;
	private Context mContext;

	public DViewHolder(DAdapter adapter, View v, Context context) {
		mAdapter = adapter;
		mContext = context;
		btD = (TextView) v.findViewById(mAdapter.getDButtonId());
		// The update button is looked up by a fixed id and may be absent, so it stays null in rows
		// without one.
		btU = (TextView) v.findViewById(R.id.bt_gx_zt);
		btD.setOnClickListener(this);
		if (btU != null)
			btU.setOnClickListener(this);
		manager = DownloadManager.get();
	}

	@Override
	public void onClick(View v) {
		BaseModel bean = (BaseModel) btD.getTag();
		if (UtilHelper.isConnect(mAdapter.getContext())) {
			if (v == btD)
				// an item without download info is handled like state 1
				switch (bean.info == null ? 1 : bean.info.DownloadType) {
				case 1:
					manager.start(bean);
					break;
				case 2:
				case 4:
					manager.pause(bean);
					break;
				case 8:
				case 16:
				case 32:
					manager.continued(bean);
					break;
				case 64:
					manager.start(bean);
					break;
				case 128:
					Log.i("yxha", "yxha DONE");
					UtilHelper.installApp(mContext, bean);
					break;
				}
			else if (v == btU) {
				manager.update(bean);
			}
		} else {
			ToastUtil.showToast(mAdapter.getContext(), R.string.network_not_work);
		}
	}
}
