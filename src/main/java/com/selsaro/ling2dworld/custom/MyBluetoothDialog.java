/*
 * Dialog offering to open the system Bluetooth settings. Sure opens them and closes the dialog,
 * and cancel only closes it. The checkbox stores its state under ATTENTION_AGAIN as soon as it
 * changes.
 */
package com.selsaro.ling2dworld.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;

/**
 * Tells that no Bluetooth device is connected and offers the Bluetooth settings. The layout
 * carries the message text.
 */
public class MyBluetoothDialog extends Dialog implements android.view.View.OnClickListener {

	private Context mContext;

	public MyBluetoothDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		// The content is built in the constructor, so the dialog can be shown right after
		// construction; a touch outside closes it like cancel.
		setContentView(initView());
		setCanceledOnTouchOutside(true);
	}

	private View initView() {
		// Inflating with a null parent means the root's layout_* attributes in the layout file are
		// ignored.
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_bluetooth_dialog, null);
		Button cannel = (Button) view.findViewById(R.id.cannel);
		Button sure = (Button) view.findViewById(R.id.sure);
		CheckBox attentionAgain = (CheckBox) view.findViewById(R.id.attention_again);
		cannel.setOnClickListener(this);
		sure.setOnClickListener(this);
		// Checked means do not ask again: MainView then opens the cinema app directly.
		attentionAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written on every change, so unchecking the box before closing clears the flag
				// again.
				new SharedPreferencesUtil(mContext).saveBooleanData("ATTENTION_AGAIN", isChecked);
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			mContext.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			dismiss();
			break;
		case R.id.cannel:
			dismiss();
			break;

		default:
			break;
		}
	}
}
