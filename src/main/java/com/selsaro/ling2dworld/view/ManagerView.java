/*
 * Drives the about/settings tab. It shows the stored language as a readable label, the app's
 * version name, a check-for-update button and a row that opens the official website. The language
 * label comes from matching the stored LANGUAGE value against three fixed codes. The update check
 * relies on BaseApplication.UPDATE_URL and UPDATE_DESC and shows an UpdateManager prompt when a
 * URL is present.
 */
package com.selsaro.ling2dworld.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.interfaced.ILanguage;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UpdateManager;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;

public class ManagerView extends BaseView implements View.OnClickListener ,View.OnTouchListener {

	private SharedPreferencesUtil spu;
	private RelativeLayout mChooseLanguage ;
	private TextView mCurrentLanguage ;
	private String mLanguageString ;
	private ILanguage mLanguage ;
	

	private ImageView draw_up_icon;
	private Button check_version ;
	private LinearLayout official_url ;
	private TextView version_name ;
	
	private View mView ;

	/**
	 * Labels by index: 0 simplified Chinese, 1 traditional Chinese, 2 English, matching the codes
	 * checked in initView.
	 */
	List<String> mLanguageList = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		initView();
		return mView;
	}

	private void initView() {
		mLanguageList.add(mContext.getResources().getString(R.string.zhongwen_jianti));
		mLanguageList.add(mContext.getResources().getString(R.string.zhongwen_fanti));
		mLanguageList.add(mContext.getResources().getString(R.string.english));
		// MainActivity.main is kept here under its ILanguage interface.
		mLanguage = MainActivity.main;
		spu = new SharedPreferencesUtil(mContext);
		mLanguageString = spu.getStringData("LANGUAGE");
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_manager,null);
		mChooseLanguage = (RelativeLayout) mView.findViewById(R.id.choose_language);
		mChooseLanguage.setOnClickListener(this);
		mCurrentLanguage = (TextView) mView.findViewById(R.id.current_language);
		draw_up_icon = (ImageView) mView.findViewById(R.id.draw_up_icon) ;
		official_url = (LinearLayout)mView.findViewById(R.id.official_url) ;
		official_url.setOnClickListener(this) ;
		check_version = (Button)mView.findViewById(R.id.check_version) ;
		check_version.setOnClickListener(this) ;
		version_name = (TextView)mView.findViewById(R.id.version_name) ;
		version_name.setText(UtilHelper.getVersionName(mContext));
		
		// A missing or unrecognised code leaves the layout's own label text in place.
		if("SIMPLIFIED_CHINESE".equals(mLanguageString)){
			mCurrentLanguage.setText(mLanguageList.get(0));
		}else if("TRADITIONAL_CHINESE".equals(mLanguageString)){
			mCurrentLanguage.setText(mLanguageList.get(1));
		}else if("ENGLISH".equals(mLanguageString)){
			mCurrentLanguage.setText(mLanguageList.get(2));
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.check_version:
			String updateUrl = BaseApplication.UPDATE_URL ;
			// A null or empty URL is treated as no update available, and the no_update toast is
			// shown instead.
			if(updateUrl != null && !"".equals(updateUrl)){
				UpdateManager update = new UpdateManager(getActivity());
				update.update(updateUrl,getResources().getString(R.string.found_new_version),
						getResources().getString(R.string.cannel), getResources().getString(R.string.update),BaseApplication.UPDATE_DESC,0);
			}else{
				ToastUtil.showToast(mContext, R.string.no_update);
			}
			break;
		case R.id.official_url:
			String url = "http://www.vendor.example/" ;
			// ACTION_VIEW with an http URI lets the system pick a browser to open the site.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false never consumes the touch, so normal handling goes on.
		return false;
	}
}
