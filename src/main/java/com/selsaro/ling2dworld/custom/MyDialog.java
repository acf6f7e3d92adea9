/*
 * Confirm dialog built once in the constructor and filled in by setTextView. Cancel only dismisses
 * it. Sure calls the ISure stored by the last setTextView and leaves closing the dialog to it.
 */
package com.selsaro.ling2dworld.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;

/**
 * Confirm dialog with a title, a name and a message.
 */
public class MyDialog extends Dialog implements android.view.View.OnClickListener {

	private Button mCannelButton;
	private Button mSureButton;
	private TextView mTitleTextView;
	private TextView mNameTextView;
	private TextView mDescTextView;
	private ISure mSure;
	private Context mContext;

	/**
	 * The content view is built here, so setTextView can be called straight after construction.
	 */
	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		setContentView(initView());
		// A touch outside closes it like cancel, without calling ISure.
		setCanceledOnTouchOutside(true);
	}

	private View initView() {
		// With a null parent, the root's layout_* attributes from the layout file are ignored.
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_dialog, null);
		mCannelButton = (Button) view.findViewById(R.id.cannel);
		mSureButton = (Button) view.findViewById(R.id.sure);
		mTitleTextView = (TextView) view.findViewById(R.id.top_text);
		mNameTextView = (TextView) view.findViewById(R.id.name);
		mDescTextView = (TextView) view.findViewById(R.id.desc);

		mCannelButton.setOnClickListener(this);
		mSureButton.setOnClickListener(this);
		return view;
	}

	/**
	 * Sets the texts. The title bar is hidden in the layout and is made visible here.
	 */
	public void setTextView(String title, String name, String message,
			String cancel, String sure, ISure isure) {
		// Replaces any earlier callback. Passing null makes sure do nothing, so the dialog then
		// stays open until it is cancelled.
		this.mSure = isure;
		mTitleTextView.setVisibility(View.VISIBLE);
		mTitleTextView.setText(title);
		mNameTextView.setText(name);
		mDescTextView.setText(message);
		mCannelButton.setText(cancel);
		mSureButton.setText(sure);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cannel:
			// Cancel never calls ISure, so the caller learns only of a confirm, not of a refusal.
			dismiss();
			break;
		case R.id.sure:
			// Sure does not dismiss the dialog itself; the callback closes it if needed.
			if (mSure != null) {
				mSure.sure();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Receives the sure click on the main thread, where click listeners run.
	 */
	public static interface ISure {
		void sure();
	}
}
