/*
 * Main screen that hosts MainView in main_frame and runs the startup checks behind a progress
 * dialog. onCreate shows the dialog and, 100 ms later, runs initView; a thread then messages
 * mHandler. On the main thread mHandler checks root, uploads phone details and checks two packages
 * for updates, then runs initApp after 100 ms and dismisses the dialog after 1500 ms. On a first
 * login, initApp splits the installed non-system package names into comma-joined groups of 36,
 * asks version-check/apps about each group and stores the answers as download rows. On later
 * starts it rewrites the types of mDownloadLists and mUnExtractLists. The activity also applies
 * the saved language, needs two Back presses within 2000 ms to quit, and requests landscape on
 * rotation.
 */
package com.selsaro.ling2dworld.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.custom.ProgressDialog;
import com.selsaro.ling2dworld.db.MyDownloadProvider;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.interfaced.ICallBack;
import com.selsaro.ling2dworld.interfaced.ILanguage;
import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.ResultModel;
import com.selsaro.ling2dworld.util.CommonUtil;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.UtilHelper;
import com.selsaro.ling2dworld.view.MainView;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * 
 * 主界面
 * 
 *
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements ICallBack,ILanguage {
	
	/**
	 * Static reference set in onCreate; mHandler and the requests use it as their Context.
	 */
	public static MainActivity main;
	
	public static String mLanguage;
	
	private String mCurrentLanguage;
	
	/**
	 * Overwritten from the FIRSTLOGIN preference in initApp before it is read.
	 */
	private boolean mFirstLogin = true;
	
	private MainView mMainView;
	
	private RelativeLayout mMainViewLayout;
	
	private ProgressDialog mDialog;
	
	private DownloadManager mManager;

	private Timer mTimer;
	
	private ImageView bottom;
	
	private SharedPreferencesUtil spu;
	
	/**
	 * 
	 * 应用列表请求
	 * 
	 */
	private GetDataAction<BaseModel> mAction;
	
	private GetDataAction<ResultModel> mResultAction;
	/**
	 * 再按一次退出应用
	 */
	private long exitTime = 0;
	
	/**
	 * Collects the names of the group being built. It is null between groups, which is how
	 * getAllUnSystemAppPackage tells whether a partial group is left over.
	 */
	private String mAllUnSystemAppPackageString = null;
	/**
	 * 存放已安装第三方应用包名（每36个一组，逗号分隔）
	 */
	private List<String> mInstallUnSystemAppList = new ArrayList<String>();
	/**
	 * 手机已安装应用程序计数
	 */
	private int mInstallUnSystemAppSize = 1;
	/**
	 * 是否存储手机已安装应用程序信息
	 */
	private boolean mSaveAllUnSystemAppInfo = false;
	/**
	 * 版本检查成功的分组数
	 */
	private int mCheckedGroupCount = 0;
	
	/**
	 * Runs on the main looper even though a worker thread triggers it. It depends on initView
	 * having run, since initApp reads spu; onCreate guarantees this by sending the message only
	 * after initView.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			//验证root
			CommonUtil.getRootFile();
			//上传手机信息
			initPhoneInfo();
			//获取系统已安装魔幻影院
			UtilHelper.getInstallWorldCinema(main);
			//检查本应用版本更新
			UtilHelper.getUpdateAppInfo(main,"com.selsaro.ling2dworld");
			//比较灵视角影院版本更新
			UtilHelper.getUpdateAppInfo(main,"com.selsaro.lingcinema");
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initApp();
				}
			}, 100);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mDialog.dismiss();
				}
			}, 1500);
			
			mMainViewLayout.setVisibility(View.GONE);
		}
	};
	
	private Handler mTimerHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			//隐藏系统栏，保持全屏
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.main);
		
		mMainViewLayout = (RelativeLayout) findViewById(R.id.main_view);
		
		mDialog  = new ProgressDialog(this,R.style.dialog);
		mDialog.showPressdialog();
		// initView is delayed 100 ms, and the thread that messages mHandler starts only after it,
		// so spu and mMainView exist when the startup work runs.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				initView();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						mHandler.sendEmptyMessage(0);
					}
				}).start();
			}
			
		}, 100);
		
		MobclickAgent.updateOnlineConfig(this);
		//友盟加密
		AnalyticsConfig.enableEncrypt(true);
		
		//开启推送   
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        PushAgent.getInstance(this).onAppStart();
	}
	/**
	 * 
	 * 上传手机信息
	 * 
	 */
	private void initPhoneInfo(){
		mResultAction  = new GetDataAction<ResultModel>();
		AbRequestParams mParams = new AbRequestParams();
		// These are the fields of the phone/info upload, with platform fixed at "1" and pack fixed
		// at this app's package. Both callbacks are empty, so the result is not used and a failure
		// passes silently.
		mParams.put("imei", UtilHelper.getImei(main));
		mParams.put("platform", "1");
		mParams.put("os_version", UtilHelper.getPhoneVersion());
		mParams.put("brand", UtilHelper.getPhoneBrand());
		mParams.put("pack", "com.selsaro.ling2dworld");
		mParams.put("selsaro_version", String.valueOf(UtilHelper.getVersionCode(main)));
		   
		mResultAction.getResultData(main, "phone/info", mParams, new BaseAction.IAnsyCallBackResultData() {
			
			@Override
			public void ansyCallBackResultDataError() {
			}

			@Override
			public void ansyCallBackListDataSuccess(ResultModel resultData) {
			}
		});
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		//关闭Timer定时器
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}


	private void initView(){
		bottom = (ImageView) findViewById(R.id.bottom);
		
		spu = new SharedPreferencesUtil(getApplicationContext());
		
		initLanguage();
		
		mMainView = new  MainView();
		
		getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, mMainView).commitAllowingStateLoss();
	}
	
	
	private void initApp(){
		// Defaults to true when FIRSTLOGIN was never saved, so a fresh install takes the
		// first-login branch.
		mFirstLogin =  spu.getBooleanData("FIRSTLOGIN", true);
		//是否第一次登陆，如果是第一次登陆，判断本地手机应用是否有更新应用
		if(mFirstLogin){
			// With no non-system packages the list stays empty, so no request is sent and
			// FIRSTLOGIN stays true; the branch then runs again on the next start.
			getAllUnSystemAppPackage();
			for(int i = 0; i < mInstallUnSystemAppList.size();i ++){
				
				// The flag is raised while the last group's request is being built. FIRSTLOGIN is
				// stored as false once every group's request has succeeded.
				if(i == mInstallUnSystemAppList.size() - 1){
					mSaveAllUnSystemAppInfo = true;
				}
				
				mAction = new GetDataAction<BaseModel>();
				AbRequestParams mParams = new AbRequestParams();
				mParams.put("lang", spu.getStringData("LANGUAGE"));
				// A group string of 2000 characters or more is sent without a packs parameter.
				if(mInstallUnSystemAppList.get(i).length() < 2000){
					mParams.put("packs", mInstallUnSystemAppList.get(i));
				}
				
				mAction.getListDataNoDialog(main, "version-check/apps", "BaseModel", mParams, new BaseAction.IAnsyCallBackListData<BaseModel>() {

					@Override
					public void ansyCallBackListDataError() {
						
					}

					@Override
					public void ansyCallBackListDataSuccess(
							List<BaseModel> listData) {
						if(listData.size() > 0){
							insertDB(listData);
						}
						
						// Because of &&, the counter advances only once the flag is set, and the
						// error callback never advances it. One failed group therefore leaves
						// FIRSTLOGIN true, and the whole check repeats on the next start.
						if(mSaveAllUnSystemAppInfo && ++mCheckedGroupCount == mInstallUnSystemAppList.size()){
							//设置下一次不是第一次登陆
							spu.saveBooleanData("FIRSTLOGIN", false);
						}
							
					}

				});
			}
		}
		else{
			// Later starts skip the network check and instead set type 8 on every entry of
			// mDownloadLists and type 128 on every entry of mUnExtractLists.
			mManager = new DownloadManager();
			for(int i = 0; i < mDownloadLists.size();i ++){
				mManager.updateDownloadType(mDownloadLists.get(i), 8);
			}
			for(int i = 0; i < mUnExtractLists.size();i ++){
				mManager.updateDownloadType(mUnExtractLists.get(i), 128);
			}
		}

	}
	
	/**
	 * 
	 * 将有更新的应用存入本地数据库
	 * 
	 */
	private void insertDB(List<BaseModel> model){

		ContentValues contentvalues;
		// Each returned app becomes one provider row with download_type 512. Afterwards the
		// installed package names from mInstallLists are passed to UtilHelper.getInstallApps, the
		// same steps getInstallApps() performs.
		for(int j = 0; j < model.size(); j++){
			contentvalues = getValues(model.get(j));
			contentvalues.put("download_type", 512);
			getContentResolver().insert(MyDownloadProvider.URI_DOWNLOAD, contentvalues);
		}
		List<String> mInstallAppPackNameLists = new ArrayList<String>();
		
		for (int i = 0; i < mInstallLists.size(); i++) {
			mInstallAppPackNameLists.add(mInstallLists.get(i).pack);
		}
		
		UtilHelper.getInstallApps(this, mInstallAppPackNameLists);
	}
	
	private ContentValues getValues(BaseModel model){
		
		ContentValues contentvalues = new ContentValues();
		
		contentvalues.put("app_id", model.app_id);
		contentvalues.put("name", model.name);
		// version and d_version both start from the server's version_code; is_update "0" and
		// is_install "1" are the same for every row.
		contentvalues.put("version", model.version_code);
		contentvalues.put("d_version", model.version_code);
		contentvalues.put("logo_url", model.logo_url);
		contentvalues.put("size", model.size);
		contentvalues.put("is_update", "0");
		contentvalues.put("is_install", "1");
		contentvalues.put("pkg_name", model.pack);
		contentvalues.put("download_url", model.download_url);
		
		// The icon path goes under external storage when it is mounted and otherwise under the
		// data directory; in both cases the folder is created first if missing.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
			//SD卡根目录的info
			File dirSecondFile = new File(Environment.getExternalStorageDirectory()+"/selsaro/ling2dworld/");
			if(!dirSecondFile.exists())
			{
				dirSecondFile.mkdirs();
			}
			// For example, app_id 42 gives ".../selsaro/ling2dworld/42.png".
			contentvalues.put("logo_local", dirSecondFile.toString() +"/" +model.app_id + ".png");
		}else{
			//手机/data/的info
			File dirSecondFile = new File(Environment.getDataDirectory()+"/selsaro/ling2dworld/");
			if(!dirSecondFile.exists())
			{
				dirSecondFile.mkdirs();
			}
			contentvalues.put("logo_local", dirSecondFile.toString() +"/" +model.app_id + ".png");
		}

		return contentvalues;
	}
	
	/**
	 * 
	* 获取全部第三方应用(除掉系统应用)
	*/
	private void getAllUnSystemAppPackage(){
		// Apps for which UtilHelper.isSystemApp returns true are skipped and do not advance the
		// counter, so only non-system apps fill the groups.
		PackageManager pm = this.getPackageManager();
		//查询所有已经安装的应用程序
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); // GET_UNINSTALLED_PACKAGES代表已删除，但还有安装目录的
		
		for(int i= 0; i < packs.size(); i++) {
		    PackageInfo p = packs.get(i);

		    if ((UtilHelper.isSystemApp(p.applicationInfo))) {
		        continue;
		    } else {
		    	//字符串以"null"开头，截取时去掉前4个字符和末尾的逗号
		    	mAllUnSystemAppPackageString +=p.packageName + ",";
		    	// Groups of 36. mInstallUnSystemAppSize starts at 1 and is checked after each
		    	// append, so a group closes at counts 36, 72, 108 and so on. For example, 80
		    	// non-system packages give groups of 36, 36 and 8. Trimming turns
		    	// "nullcom.a,com.b," into "com.a,com.b".
		    	if(mInstallUnSystemAppSize!=1 && mInstallUnSystemAppSize % 36 == 0){
		    		mAllUnSystemAppPackageString = mAllUnSystemAppPackageString.substring(4,mAllUnSystemAppPackageString.length()-1);
		    		mInstallUnSystemAppList.add(mAllUnSystemAppPackageString);
		    		mAllUnSystemAppPackageString = null;
		    	}
		    	mInstallUnSystemAppSize++;
		    }
		}
		//剩余不足36个的包名
		if(mAllUnSystemAppPackageString != null){
			mInstallUnSystemAppList.add(mAllUnSystemAppPackageString.substring(4,mAllUnSystemAppPackageString.length()-1));
			mAllUnSystemAppPackageString = null;
		}
	}
	
	
	private void initLanguage(){
		// A saved language wins; only when none is saved is one chosen from the device country.
		mLanguage = spu.getStringData("LANGUAGE");
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		mCurrentLanguage = locale.getCountry();
		// Only CN, TW and US map to a language. For any other country config.locale stays as it
		// is, and mLanguage keeps the value read, which is then saved.
		if(mLanguage == null || "".equals(mLanguage)){
			if("CN".equals(mCurrentLanguage)){
				config.locale = Locale.SIMPLIFIED_CHINESE;
				mLanguage = "SIMPLIFIED_CHINESE";
			}else if("TW".equals(mCurrentLanguage)){
				config.locale = Locale.TRADITIONAL_CHINESE;
				mLanguage = "TRADITIONAL_CHINESE";
			}
			else if("US".equals(mCurrentLanguage)){
				config.locale = Locale.ENGLISH;
				mLanguage = "ENGLISH";
			}
			spu.saveStringData("LANGUAGE", mLanguage);
		}else{
			if("SIMPLIFIED_CHINESE".equals(mLanguage)){
				config.locale = Locale.SIMPLIFIED_CHINESE;
			}
			else if("TRADITIONAL_CHINESE".equals(mLanguage)){
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			else if("ENGLISH".equals(mLanguage)){
				config.locale = Locale.ENGLISH;
			}
		}
		
		// Pushes the chosen locale into the resources, so strings loaded afterwards use it,
		// including those of the MainView fragment that initView adds next.
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	

	/**
	 * Every key press first moves focus to the bottom image. Back quits only if the previous Back
	 * came within 2000 ms. With exitTime at 10000, a press at 11500 (gap 1500) finishes and calls
	 * System.exit(0), while a press at 12500 shows the toast and resets exitTime. Since exitTime
	 * starts at 0, the first press only shows the toast. Back returns true, so the default Back
	 * handling never runs; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTure = true;
		bottom.setFocusable(true);
		bottom.requestFocus();
		//点击的是返回键   
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	        if ((System.currentTimeMillis() - exitTime) > 2000) {   
	            Toast toast = Toast.makeText(getApplicationContext(), R.string.double_back_quit, Toast.LENGTH_SHORT);   
	            toast.show();   
	            exitTime = System.currentTimeMillis();   
	        } else {
	        	finish();
	        	System.exit(0);
	        }
	        
	    }else{
	    	isTure = super.onKeyDown(keyCode, event);
	    }
	   
		return isTure;
	}
	
	
	@Override
	public void callBack() {
		
	}
	
	/**
	 * 
	 * 重新从本地数据库去查询最新
	 * 
	 */
	@Override
	public void getInstallApps() {
		List<String> mInstallAppPackNameLists = new ArrayList<String>();
		for (int i = 0; i < mInstallLists.size(); i++) {
			mInstallAppPackNameLists.add(mInstallLists.get(i).pack);
		}
		UtilHelper.getInstallApps(this, mInstallAppPackNameLists);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both landscape and portrait lead to a landscape request; any other orientation only
		// prints a stack trace from an exception thrown and caught right here.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			lockScreenRotation(Configuration.ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			lockScreenRotation(Configuration.ORIENTATION_LANDSCAPE);
			break;

		default:
			try {
				throw new Exception("Unexpected orientation!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	private void lockScreenRotation(int defaultOrietation){
		// Both named orientations map to SCREEN_ORIENTATION_LANDSCAPE; any other value lifts the
		// lock with SCREEN_ORIENTATION_UNSPECIFIED.
		switch (defaultOrietation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}
}
