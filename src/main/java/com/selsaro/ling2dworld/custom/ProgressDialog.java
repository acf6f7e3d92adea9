/*
 * Shows a loading dialog with a rotating icon and closes it on its own after fifty seconds. A
 * Timer fires on a background thread and posts a message to the handler, which runs on the thread
 * that built the dialog. The handler cancels the timer and, if the dialog is still showing,
 * dismisses it and shows a network toast.
 */
package com.selsaro.ling2dworld.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.selsaro.ling2dworld.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ProgressDialog extends Dialog {
	private Context mContext;
	private Timer timer;
	/**
	 * Created with the constructing thread's looper, so the dismiss and the toast run there rather
	 * than on the Timer thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			timer.cancel();
			// 五十秒之后，网络依旧不给力。。
			if (ProgressDialog.this.isShowing()) {
				ProgressDialog.this.dismiss();
				Toast.makeText(mContext, "网络不给力啊！", Toast.LENGTH_SHORT).show();
			}

		}

	};

	public ProgressDialog(Context context, int theme) {
		super(context, R.style.dialog);
		this.mContext = context;
		setCanceledOnTouchOutside(true);
		// The countdown starts as soon as the dialog is built, before it is shown.
		dismissDialog();
	}

	/*
	 * 五十秒后关闭对话框
	 */
	private void dismissDialog() {
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 50000);
	}

	public void showPressdialog() {
		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.mprogressdialog, null);
		mView.findViewById(R.id.content).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.round_loading);
		mView.findViewById(R.id.icon_press).startAnimation(anim);
		setContentView(mView);
		show();
		// Restarts the fifty-second countdown from the moment of showing; the field now holds this
		// newer Timer, which the handler cancels.
		dismissDialog();
	}

}
