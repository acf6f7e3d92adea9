/*
 * Hosts the main screen: it inflates the layout, builds five tab fragments and hands them to a
 * FragmentTabAdapter that spans two radio groups, then requests the top-level category list and
 * passes sub-category ids to the first three tabs. Clicks switch tabs, set the title and swap
 * button backgrounds, or they open Bluetooth settings or the cinema app, installing or updating it
 * first when needed. The callback methods let other views reload categories, show the download
 * count badge and toggle the loading row. State is shared through static fields: main here, and
 * flags and versions on BaseApplication.
 */
package com.selsaro.ling2dworld.view;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.BaseApplication;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.adapter.FragmentTabAdapter;
import com.selsaro.ling2dworld.custom.MyBluetoothDialog;
import com.selsaro.ling2dworld.interfaced.ICallBack;
import com.selsaro.ling2dworld.interfaced.IFinish;
import com.selsaro.ling2dworld.interfaced.ILoadMore;
import com.selsaro.ling2dworld.interfaced.IRefresh;
import com.selsaro.ling2dworld.model.CategoryModel;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UpdateWorldCinemaManager;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;

public class MainView extends BaseView implements View.OnClickListener, ICallBack , IFinish , ILoadMore , IRefresh{
	
	/**
	 * Set to the newest instance in initView, so other classes can reach this view's callbacks
	 * statically; each new view creation overwrites it.
	 */
	public static MainView main;
	private RadioButton recommend, game, experience, download, manager , lingjing; 
	private RadioGroup mRadio1 , mRadio2;
	private List<Fragment> mFragments;
	private FragmentTabAdapter tabAdapter;
	
	private RecommendView mRecommendView ;
	private ExperienceView mExperienceView ;
	private GameView mGameView ;
	private DownloadView mDownloadView ;
	private ManagerView mManagerView ;
	
	private SharedPreferencesUtil spu;
	private String mLanguage ;
	private UpdateWorldCinemaManager update ;
	
	/**
	 * Holds the last non-empty category list, replaced as a whole on each successful fetch.
	 */
	private List<CategoryModel> mCategoryLists = new ArrayList<CategoryModel>() ;
	private GetDataAction<CategoryModel> mCategoryAction;
	
	private ImageView connect_status , load_more;
	private TextView connect_text , mDownloadNumber ;
	
	private TextView top_text , load_text ;
	private LinearLayout bluetooth_layout , load_progress;
	private boolean is_bluetooth_myself = false ;
	
	private View mView ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// initView must run first, because getCategory reads spu and its callback writes into the
		// tab fragments, and both are created there.
		initView();
		getCategory();
		return mView;
	}
	
	/**
	 * Asks "app/cate-list" for top-level categories (cate_id 0) in the stored language, tagged
	 * with the app's version code. On success it feeds up to three tabs by position. On error it
	 * does nothing, so the tabs keep their previous content. callBack re-runs this.
	 */
	private void getCategory() {
		mCategoryAction = new GetDataAction<CategoryModel>();
		AbRequestParams mParams = new AbRequestParams(); 
		mParams.put("cate_id", "0");
		mParams.put("lang", spu.getStringData("LANGUAGE"));
		mParams.put("selsaro_version", String.valueOf(UtilHelper.getVersionCode(mContext)));
		mCategoryAction.getListData(mContext,"app/cate-list", "CategoryModel", mParams,new BaseAction.IAnsyCallBackListData<CategoryModel>() {
					@Override
					public void ansyCallBackListDataSuccess(List<CategoryModel> listData) {
						// An empty response leaves both the old list and the tabs untouched.
						if (listData.size() > 0) {
							mCategoryLists.clear();
							mCategoryLists.addAll(listData);
							if(mCategoryLists.size() > 0){
								// Categories are used by position: 0 feeds recommend, 1 game and 2
								// experience. A tab with no category keeps its own.
								mRecommendView.initInfo(mCategoryLists.get(0).sub_cate_id);
								if(mCategoryLists.size() > 1){
									mGameView.initInfo(mCategoryLists.get(1).sub_cate_id);
								}
								if(mCategoryLists.size() > 2){
									mExperienceView.initInfo(mCategoryLists.get(2).sub_cate_id);
								}
							}
						}
					}
					@Override
					public void ansyCallBackListDataError() {
					}
				});
	}
	
	/**
	 * Builds every widget and fragment; spu and the fragments must exist before getCategory runs.
	 */
	private void initView(){
		main = this ;
		spu = new SharedPreferencesUtil(mContext);
		mLanguage = spu.getStringData("LANGUAGE");
		mView=LayoutInflater.from(mContext).inflate(R.layout.view_main, null);

		load_more = (ImageView) mView.findViewById(R.id.load_more);
		load_progress = (LinearLayout) mView.findViewById(R.id.load_progress);
		mDownloadNumber = (TextView)mView.findViewById(R.id.download_number);
		recommend = (RadioButton) mView.findViewById(R.id.recommend);
		game = (RadioButton) mView.findViewById(R.id.game);
		experience = (RadioButton) mView .findViewById(R.id.experience);
		download = (RadioButton) mView.findViewById(R.id.download);
		manager = (RadioButton) mView.findViewById(R.id.manager);
		lingjing = (RadioButton) mView.findViewById(R.id.lingjing);
		connect_status = (ImageView) mView.findViewById(R.id.connect_status);
		
		connect_text = (TextView)mView.findViewById(R.id.connect_text);
		bluetooth_layout = (LinearLayout)mView.findViewById(R.id.bluetooth_layout);
		top_text = (TextView)mView.findViewById(R.id.top_text);
		load_text = (TextView)mView.findViewById(R.id.load_text);
		
		recommend.setOnClickListener(this);
		game.setOnClickListener(this);
		experience.setOnClickListener(this);
		download.setOnClickListener(this);
		manager.setOnClickListener(this);
		lingjing.setOnClickListener(this);
		bluetooth_layout.setOnClickListener(this);
		mRecommendView = new RecommendView() ;
		mExperienceView = new ExperienceView() ;
		mGameView = new GameView() ;
		mDownloadView = new DownloadView() ;
		mManagerView = new ManagerView() ;

		// The list is always rebuilt, so the adapter only ever sees the fragment instances created
		// just above.
		if (mFragments == null) {
			mFragments = new ArrayList<Fragment>();
		}else{
			mFragments.clear();
			mFragments = null ;
			mFragments = new ArrayList<Fragment>();
		}
		// Order matches what onClick selects: mRadio1 children 0 to 2 for recommend, game and
		// experience, then mRadio2 children 0 and 1 for download and manager.
		mFragments.add(mRecommendView);
		mFragments.add(mGameView);
		mFragments.add(mExperienceView);
		mFragments.add(mDownloadView);
		mFragments.add(mManagerView);
		
		mRadio1 = (RadioGroup)mView.findViewById(R.id.radio1);
		mRadio2 = (RadioGroup)mView.findViewById(R.id.radio2);
		// MainActivity.main is passed as the host, and the fragments are shown in common_frame.
		tabAdapter = new FragmentTabAdapter(MainActivity.main, mFragments, R.id.common_frame, mRadio1,mRadio2);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener(){
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,int checkedId, int index) {
			}
		});
		
		// Clears every highlight, then marks recommend as the starting tab.
		initSimpBackground();
		recommend.setBackgroundResource(R.drawable.tuijian_pressed) ;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bluetooth_layout:
			Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			mContext.startActivity(intent);
			// Raised on the way to Settings; onResume clears it 500 ms after this view comes back.
			BaseApplication.mClickBluetoothConnect = true ;
			break;
		case R.id.recommend:
			top_text.setText(R.string.recommend);
			// Switches the tab by calling the adapter's onCheckedChanged directly with the id of
			// the child at the matching index.
			tabAdapter.onCheckedChanged(mRadio1, mRadio1.getChildAt(0).getId());
			// The loading row is hidden for recommend, download and manager; game and experience
			// leave it as it was.
			load_progress.setVisibility(View.GONE);
			break;
		case R.id.game:
			top_text.setText(R.string.game);
			tabAdapter.onCheckedChanged(mRadio1, mRadio1.getChildAt(1).getId());
			break;
		case R.id.experience:
			top_text.setText(R.string.experience);
			tabAdapter.onCheckedChanged(mRadio1, mRadio1.getChildAt(2).getId());
			break;
		case R.id.download:
			top_text.setText(R.string.download);
			// Set to true on every visit to the download tab.
			DownloadNotifyView.mIsFirstDownload = true ;
			tabAdapter.onCheckedChanged(mRadio2, mRadio2.getChildAt(0).getId());
			load_progress.setVisibility(View.GONE);
			break;
		case R.id.manager:
			top_text.setText(R.string.about);
			tabAdapter.onCheckedChanged(mRadio2, mRadio2.getChildAt(1).getId());
			load_progress.setVisibility(View.GONE);
			break;
		case R.id.lingjing:
			intoLingJing();
			break;

		default:
			break;
		}

		switch (v.getId()) {
		case R.id.recommend:
		case R.id.game:
		case R.id.experience:
		case R.id.download:
		case R.id.manager:
			initSimpBackground();
			break;
		}
		
		switch (v.getId()) {
		case R.id.recommend:
			recommend.setBackgroundResource(R.drawable.tuijian_pressed);
			break;
		case R.id.game:
			game.setBackgroundResource(R.drawable.soft_pressed);
			break;
		case R.id.experience:
			experience.setBackgroundResource(R.drawable.game_pressed);
			break;
		case R.id.download:
			download.setBackgroundResource(R.drawable.download_pressed_simp);
			break;
		case R.id.manager:
			manager.setBackgroundResource(R.drawable.about_pressed_simp);
			break;
		}
	}
	
	private void intoLingJing(){
		// getInstallCinema picks the path: 0 prompts an install, 1 continues below, and any other
		// value does nothing.
		switch (UtilHelper.getInstallCinema(mContext)) {
		// cinema app not installed: offer to install it
		case 0:
			update = new UpdateWorldCinemaManager(MainActivity.main, 2);
			update.update(BaseApplication.CINEMA_UPDATE_URL,getResources().getString(R.string.intall_cinema),
					getResources().getString(R.string.cannel), getResources().getString(R.string.install));
			break;
		// cinema app installed: update it if outdated, otherwise open it
		case 1:
			String mCinemaVerson = spu.getStringData("CINEMA_VERSION");
			// An update is offered only when BaseApplication.CINEMA_VERSION is greater than the
			// stored CINEMA_VERSION and an update URL is set. For example, 5 against "4" prompts
			// an update, while 4 against "4" goes on to open the app.
			if(BaseApplication.CINEMA_VERSION > Integer.valueOf(mCinemaVerson) && BaseApplication.CINEMA_UPDATE_URL != null){
				update = new UpdateWorldCinemaManager(MainActivity.main, 2);
				update.update(BaseApplication.CINEMA_UPDATE_URL,getResources().getString(R.string.update_cinema),
						getResources().getString(R.string.cannel), getResources().getString(R.string.update));
			}else{
				// With no Bluetooth connection a dialog is shown, unless ATTENTION_AGAIN is true
				// (the default is false), in which case the app opens anyway.
				if(BaseApplication.mBluetoothConnect){
					openLingCinemaApp();
				}else{
					if(!spu.getBooleanData("ATTENTION_AGAIN",false)){
						MyBluetoothDialog mBluetoothDialog = new MyBluetoothDialog(mContext, R.style.normal_dialog);
						mBluetoothDialog.show();
					}else{
						openLingCinemaApp();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * When isBackground is true, the cinema app's MainActivity is started by explicit component
	 * through this fragment. Otherwise the package manager's launch intent is used, and nothing
	 * happens when that intent is null. Any exception shows the open_fail toast.
	 */
	private void openLingCinemaApp(){
		if(UtilHelper.isBackground(mContext)){
			ComponentName componet = new ComponentName("com.selsaro.lingcinema","com.selsaro.lingcinema.MainActivity");
			Intent i = new Intent();
			i.setComponent(componet);
			startActivity(i);
		} else {
			try {
				 Intent i = mContext.getPackageManager().getLaunchIntentForPackage("com.selsaro.lingcinema");
				 if (i != null) { 
					 mContext.startActivity(i);
				 }
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast(mContext, R.string.open_fail);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initSimpBackground() {
		recommend.setBackgroundResource(R.drawable.tuijian_normal);
		game.setBackgroundResource(R.drawable.soft_normal);
		experience.setBackgroundResource(R.drawable.game_normal);
		download.setBackgroundResource(R.drawable.download_normal_simp);
		manager.setBackgroundResource(R.drawable.about_normal_simp);
		lingjing.setBackgroundResource(R.drawable.lingjing_normal_simp) ;
	}

	@Override
	public void callBack() {
		getCategory();
	}

	@Override
	public void refresh(int number) {
		// The badge uses BaseApplication.mDownloadNumber, not the number argument. A value of 0 or
		// less hides it; 3 shows "3".
		if(BaseApplication.mDownloadNumber <= 0){
			mDownloadNumber.setVisibility(View.GONE);
		}else{
			mDownloadNumber.setVisibility(View.VISIBLE);
			mDownloadNumber.setText(String.valueOf(BaseApplication.mDownloadNumber));
		}
	}
	
	@Override
	public void loadMore(boolean show) {
		// True shows a spinning progress drawable with the loading text. False stops the
		// animation, sets the load_more icon and clears the text. The row is visible in both
		// cases.
		if(show){
			load_more.setBackgroundResource(R.drawable.progress_circular);
			load_text.setText(R.string.loading);
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.round_loading);
			load_more.startAnimation(anim); 
			load_progress.setVisibility(View.VISIBLE);
		}else{
			load_more.clearAnimation(); 
			load_more.setBackgroundResource(R.drawable.load_more);
			load_text.setText("");
			load_progress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the flag set when Bluetooth settings were opened true for half a second after this
		// view resumes, then clears it.
		new Handler().postDelayed(new Runnable(){
		    @Override
		    public void run() {
		    	BaseApplication.mClickBluetoothConnect = false;
		    }
		 }, 500);
	}

	@Override
	public void finish(boolean finish) {
		// True hides the loading row and false shows it.
		if(finish){
			load_progress.setVisibility(View.GONE);
		}else{
			load_progress.setVisibility(View.VISIBLE);
		}
	}
}
