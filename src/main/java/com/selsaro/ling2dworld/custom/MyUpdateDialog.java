/*
 * Builds an update prompt dialog from a fixed layout with a title, an optional description and
 * cancel and confirm buttons. The constructor inflates the layout and wires both buttons,
 * setTextView then fills in the texts, the status and the confirm callback, and onClick routes
 * each press: cancel either closes the dialog or finishes the host activity, and confirm calls the
 * callback.
 */
package com.selsaro.ling2dworld.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;

/**
 * 升级对话框.
 */
public class MyUpdateDialog extends Dialog implements android.view.View.OnClickListener {

	private Button mCannelButton;
	private Button mSureButton;
	private TextView mNameTextView;
	private TextView mDescTextView;

	private String mNameString;
	private String mCannelString;
	private String mSureString;
	private String mDescString;
	private ISure  mSure;
	/**
	 * Status 1 makes the cancel button finish the host activity instead of only closing the
	 * dialog; any other value, including the default 0, just dismisses it.
	 */
	private int mUpdateStatus = 0;
	private Activity mContext;
	private View mView;

	public MyUpdateDialog(Activity context, int theme) {
		super(context, theme);
		this.mContext = context;
		setContentView(initView());
		setCanceledOnTouchOutside(true);
	}

	/**
	 * 初始化
	 */
	private View initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_dialog,
				null);
		mCannelButton = (Button) mView.findViewById(R.id.cannel);
		mSureButton = (Button) mView.findViewById(R.id.sure);
		mNameTextView = (TextView) mView.findViewById(R.id.name);
		mDescTextView = (TextView) mView.findViewById(R.id.desc);

		mCannelButton.setOnClickListener(this);
		mSureButton.setOnClickListener(this);
		return mView;
	}

	/**
	 * 设置文本数据
	 */
	public void setTextView(String name, String cannes, String sure,
			String desc, int status, final ISure isure) {
		// Must run after construction, since it writes into views found in initView; the callback
		// stored here is what the confirm button calls, so it should be set before the dialog is
		// shown.
		this.mNameString = name;
		this.mCannelString = cannes;
		this.mSureString = sure;
		this.mDescString = desc;
		this.mUpdateStatus = status;
		this.mSure=isure;
		mCannelButton.setText(mCannelString);
		mSureButton.setText(mSureString);
		mNameTextView.setText(mNameString);
	
		// A null or empty description is hidden; otherwise it is shown with its text.
		if (mDescString == null || "".equals(mDescString)) {
			mDescTextView.setVisibility(View.GONE);

		} else {
			mDescTextView.setVisibility(View.VISIBLE);
			mDescTextView.setText(mDescString);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cannel:
			// With status 1, declining finishes the owning activity; with any other status, such
			// as 0 or 2, only the dialog is dismissed.
			switch (mUpdateStatus) {
			case 1:
				mContext.finish();
				break;

			default:
				dismiss();
				break;
			}
			break;
		case R.id.sure:
			     // Confirm does not dismiss the dialog itself; closing it is left to the callback.
			     mSure.sure();
			break;

		default:
			break;
		}
	}

	/**
	 * Callback for the confirm button, passed in through setTextView.
	 */
	public static  interface ISure{
		   void sure();
	}
}
