/*
 * Shows a full-screen splash with the app version and two animations, then hands over to
 * MainActivity. onCreate sets the window flags before setContentView. initView then wires the
 * views, starts the animations, starts a thread whose only job is to message mHandler, and
 * schedules the switch to MainActivity 2000 ms later. mHandler clears the base and detail caches
 * on the main thread, and only when a network connection is reported.
 */
package com.selsaro.ling2dworld.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.db.BaseCacheService;
import com.selsaro.ling2dworld.db.DetailCacheService;
import com.selsaro.ling2dworld.util.UtilHelper;
import com.umeng.message.PushAgent;

/**
 * 
 * 指引界面
 *
 */
@SuppressLint("NewApi")
public class GuideActivity extends Activity{
	
	private ImageView mGifView;
	private ImageView mTextView;
	private TextView lingworld_version;
	
	private BaseCacheService mBaseCacheService;
	private DetailCacheService mDetailCacheService;
	
	/**
	 * Built during construction on the main thread, so dispatchMessage runs there. It ignores what
	 * the message holds: any message clears both caches, but only while connected, so an offline
	 * start keeps the cached data.
	 */
	Handler  mHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			if(UtilHelper.isConnect(GuideActivity.this)){
				mBaseCacheService = new BaseCacheService(GuideActivity.this);
				mDetailCacheService = new DetailCacheService(GuideActivity.this);
				
				mBaseCacheService.clearBaseCache();
				mDetailCacheService.clearDetailCache();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);              
        //设置全屏  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        //设置全屏
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
       	setContentView(R.layout.acticity_guide);
       	
       	initView();
       	PushAgent.getInstance(this).onAppStart();
    }
	
	
	private void initView(){
		mGifView = (ImageView) findViewById(R.id.guide_flag);
		mTextView =(ImageView) findViewById(R.id.guide_text);
		lingworld_version = (TextView) findViewById(R.id.lingworld_version);
		
		lingworld_version.setText(UtilHelper.getVersionName(this));
		
		// The text image starts hidden and becomes visible only 100 ms after its translate and
		// alpha set has started; fill-after keeps it at the set's last frame.
		mTextView.setVisibility(View.GONE);
		
		//设置动画
		AnimationSet animationSet = new AnimationSet(true);
		//动画不结束保持最后的效果
		animationSet.setFillAfter(true);
		//设置不从最开始进行动画
		animationSet.setFillBefore(false);
		Animation transLate = AnimationUtils.loadAnimation(this, R.anim.guide_text_translate);
		Animation al = AnimationUtils.loadAnimation(this, R.anim.guide_text_alpha);
		animationSet.addAnimation(transLate);
		animationSet.addAnimation(al);

		mTextView.startAnimation(animationSet);
		
		mTextView.setBackgroundResource(R.drawable.guide_text);
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				mTextView.setVisibility(View.VISIBLE);
			}
			
		}, 100);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.round_guide_flag);
		mGifView.startAnimation(anim);
		
		// The thread does nothing but send message 0; the cache clearing itself runs on the main
		// looper.
		new Thread(new Runnable(){

			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
			
		}).start();
		
		// Starts MainActivity after 2000 ms and finishes this one, so Back from the main screen
		// does not return to the splash.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
	        	intent.setClass(GuideActivity.this, MainActivity.class);
	        	startActivity(intent);
	    		finish();
		   }
		}, 2000);
	}

}
