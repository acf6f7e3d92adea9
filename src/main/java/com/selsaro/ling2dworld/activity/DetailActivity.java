/*
 * Shows the details of one app, given its id, logo, name and package in the launching intent.
 * initData reads a cached DetailModel and the list of cached app ids from DetailCacheService on a
 * background thread. It then either shows the cache or, when none exists or it is at least an hour
 * old, fetches fresh data through GetDataAction and writes it back to the cache. updtae fills the
 * text views, builds the screenshot pager with its dot indicators and arrows, and wires the
 * download button. refresh turns a DownloadInfo state code into the button's label, background and
 * progress, and stores that code in the button's tag so the click handler can choose a
 * DownloadManager action.
 */
package com.selsaro.ling2dworld.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.adapter.DetailAapter;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.custom.MySeekBar;
import com.selsaro.ling2dworld.custom.MyViewPager;
import com.selsaro.ling2dworld.db.DetailCacheService;
import com.selsaro.ling2dworld.download.DownloadInfo;
import com.selsaro.ling2dworld.download.DownloadManager;
import com.selsaro.ling2dworld.model.DetailModel;
import com.selsaro.ling2dworld.util.CommonUtil;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UtilHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 游戏详情
 */
@SuppressLint("NewApi")
public class DetailActivity extends NotifyPageActivity implements
		View.OnClickListener {
	/**
	 * Built in setAdapter over picsList once the model is loaded.
	 */
	public DetailAapter detailAapter;
	/**
	 * Ten page-indicator dots, looked up in initviewpager. Only picture counts from 1 to 10 change
	 * their visibility; any other count leaves the layout's setting.
	 */
	public ImageView[] imageViews = new ImageView[10];
	/* 下载信息 */
	public DownloadInfo info;
	/* 进度条 */
	private MySeekBar seekbar;
	/* 下载按钮 */
	public TextView btDownload;
	/* 下载管理类 */
	private DownloadManager manager;
	/* 轮播图数据 */
	public ArrayList<String> picsList;
	/* 翻页 */
	public MyViewPager viewPager;
	/**
	 * Created in doPostQuestion, where it supplies the LANGUAGE value sent as the lang parameter.
	 */
	private SharedPreferencesUtil spu;
	/* 应用详情 */
	public List<DetailModel> mDetailLists = new ArrayList<DetailModel>();
	/**
	 * Starts as an empty model and is replaced by the cached or fetched model. The download click
	 * handler fills in its identity fields.
	 */
	public DetailModel mDetailModel = new DetailModel();
	private GetDataAction<DetailModel> mAction;
	/* 返回 */
	private RelativeLayout back_layout;
	/**
	 * Cancelled and cleared in onDestroy when it has been set.
	 */
	private Timer mTimer;
	/**
	 * logo, name and pack come from the intent. They are copied onto the model before a download
	 * starts and before it is cached.
	 */
	private String logo;
	private String name;
	private String pack;
	/**
	 * App id from the intent. It keys the cache lookup and the network request.
	 */
	public String id;
	/* 应用名称 */
	private TextView mName;
	/* 应用大小 */
	private TextView mAppSize;
	/* 更新时间 */
	private TextView mUpdateTime;
	/* 当前版本 */
	private TextView mCurrentVersion;
	/* 开发者 */
	private TextView mDeveloper;
	/* 应用信息 */
	private TextView mAppInfo;
	/* logo */
	private MyImageView mLogo;
	/* 下载次数 */
	private TextView mDownloadNumber;
	/* 评分 */
	private RatingBar score;
	/* 是否更新数据库里面的信息 */
	private boolean mIsUpdate = false;
	/**
	 * Ids already in the cache, loaded by initData's background task. doPostQuestion uses it to
	 * choose between save and update.
	 */
	private List<String> mAppIdLists = new ArrayList<String>();
	/**
	 * Created inside initData's background task. The save task in doPostQuestion reuses it, which
	 * works because doPostQuestion is only reached from initData.
	 */
	private DetailCacheService mService;
	/**
	 * Index of the selected screenshot page, written by onPageSelected and read by the arrow
	 * clicks.
	 */
	private int mPosition;
	
	private ImageButton mPreviousPic;
	private ImageView mNextPic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Intent extras are read before initView and initData because the background load and the
		// later view filling both need id, logo and name.
		super.onCreate(savedInstanceState);
		// The window feature request must come before setContentView or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.acticity_detail);
		id = getIntent().getStringExtra("id");
		logo = getIntent().getStringExtra("logo");
		name = getIntent().getStringExtra("name");
		pack = getIntent().getStringExtra("pack");
		setAppId(id);
		initView();
		initData();
		PushAgent.getInstance(this).onAppStart();
	}

	/**
	 * Only looks views up. The arrow click listeners are attached later in updtae, so the arrows
	 * stay inert until data arrives.
	 */
	public void initView() {
		score = (RatingBar) findViewById(R.id.score);
		seekbar = (MySeekBar) findViewById(R.id.seekbar);
		mPreviousPic = (ImageButton) findViewById(R.id.previous);
		mNextPic = (ImageView) findViewById(R.id.next);
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		back_layout.setOnClickListener(this);
		mLogo = (MyImageView) findViewById(R.id.logo);
		mName = (TextView) findViewById(R.id.name);
		mAppSize = (TextView) findViewById(R.id.app_size);

		mUpdateTime = (TextView) findViewById(R.id.update_time);
		mCurrentVersion = (TextView) findViewById(R.id.current_version);
		mDeveloper = (TextView) findViewById(R.id.developer);
		mDownloadNumber = (TextView) findViewById(R.id.download_numner);
		mAppInfo = (TextView) findViewById(R.id.app_info);

		btDownload = (TextView) findViewById(R.id.iv_detail_down);
		// Shared DownloadManager obtained through get(), used by the download button actions.
		manager = DownloadManager.get();
	}

	@Override
	public void onClick(View v) {
		// Handles the back area and the two screenshot arrows.
		switch (v.getId())
		{	
			case R.id.back_layout:
				finish();
				break;
			case R.id.previous:
				if(mPosition>=0)
				{
					// ViewPager clamps an out-of-range item, so asking for page -1 from page 0
					// leaves the pager on page 0.
					viewPager.setCurrentItem(mPosition-1, true);
				}
				break;
			case R.id.next:
				// picsList is set by the time this runs, because the arrows receive this listener
				// only after initViewPagerData.
				if(mPosition>=0&&mPosition<picsList.size())
				{
					viewPager.setCurrentItem(mPosition+1, true);
					
				}
				break;

		}
	}
	@SuppressLint("SimpleDateFormat")
	private void updtae() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// A non-numeric update_time, and later score, throws out of this method. Only the size
		// parse below is caught, which leaves the size text unchanged.
		String sd = sdf.format(new Date(Long.parseLong(mDetailModel.update_time) * 1000));
		mName.setText(name);
		mLogo.setImage(logo);
		mUpdateTime.setText(sd);
		mCurrentVersion.setText(mDetailModel.version);
		mAppInfo.setText(mDetailModel.desc);
		mDeveloper.setText(mDetailModel.developer);
		score.setRating(Float.valueOf(mDetailModel.score));
		mDownloadNumber.setText(String.valueOf(mDetailModel.download_count));
		try {
			mAppSize.setText(CommonUtil.formetSize(Long
					.valueOf(mDetailModel.size)));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		// The pager and dots are built before the arrows get their listeners, so picsList exists
		// when an arrow is pressed.
		initviewpager();
		mPreviousPic.setOnClickListener(this);
		mNextPic.setOnClickListener(this);
		// The tag read here is the DownloadType code that refresh stored last.
		btDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UtilHelper.isConnect(DetailActivity.this)) {
					// 按钮的 tag 保存当前下载状态
					int type = (Integer) v.getTag();
					// Copies the intent values onto the model so the download manager receives the
					// id, name, logo and package.
					mDetailModel.app_id = id;
					mDetailModel.name = name;
					mDetailModel.logo_url = logo;
					mDetailModel.pack = pack;
					switch (type) {
					// Codes 1 (download) and 64 (failed) start a download. 2 shows a waiting
					// toast, 4 pauses, 8, 16 and 32 resume, and 256 does nothing.
					case 1:
					case 64:
						manager.start(mDetailModel);
						break;
					case 2:
						ToastUtil.showToast(getApplicationContext(),
								R.string.download_waiting);
						break;
					case 4:
						manager.pause(mDetailModel);
						break;
					case 8:
					case 16:
					case 32:
						manager.continued(mDetailModel);
						break;
					case 128:
						// Any difference between the downloaded version string and version_code
						// starts an update; otherwise the downloaded file is installed.
						if (info != null && info.DownloadVersion != null
								&& !info.DownloadVersion
										.equals(mDetailModel.version_code)) {
							manager.startUpdate(mDetailModel);
						} else {
							UtilHelper.installApp(DetailActivity.this,
									mDetailModel);
						}
						break;
					// For 512, only a differing version starts an update; equal versions do
					// nothing.
					case 512:
						if (info != null && info.DownloadVersion != null
								&& !info.DownloadVersion
										.equals(mDetailModel.version_code)) {
							manager.startUpdate(mDetailModel);
						}
						break;
					}
				} else {
					ToastUtil.showToast(DetailActivity.this,
							R.string.network_not_work);
				}
			}
		});
	}
	/**
	 * Looks up the dots and highlights the first one, then shows the dots for the picture count
	 * before attaching the adapter and the page listener.
	 */
	public void initviewpager() {
		viewPager = (MyViewPager) findViewById(R.id.detail_viewpager);
		imageViews[0] = (ImageView) findViewById(R.id.poin0);
		imageViews[1] = (ImageView) findViewById(R.id.poin1);
		imageViews[2] = (ImageView) findViewById(R.id.poin2);
		imageViews[3] = (ImageView) findViewById(R.id.poin3);
		imageViews[4] = (ImageView) findViewById(R.id.poin4);
		imageViews[5] = (ImageView) findViewById(R.id.poin5);
		imageViews[6] = (ImageView) findViewById(R.id.poin6);
		imageViews[7] = (ImageView) findViewById(R.id.poin7);
		imageViews[8] = (ImageView) findViewById(R.id.poin8);
		imageViews[9] = (ImageView) findViewById(R.id.poin9);
		setPoint(0);
		initViewPagerData();
		setAdapter();
	}

	/**
	 * 初始化轮播数据
	 */
	private void initViewPagerData() {
		// picsList becomes the model's own list. big_pic must be non-null and an ArrayList at
		// runtime, or the cast or size() fails.
		picsList = (ArrayList<String>) mDetailModel.big_pic;		
		// i is the picture count. It decides both whether the arrows show and how many dots show.
		int i = picsList.size();	
		// With zero or one picture there is nothing to page through, so both arrows are hidden.
		// With more, they keep their layout visibility until the first page change.
		if(picsList.size()==0||picsList.size()==1)
		{
			mPreviousPic.setVisibility(View.INVISIBLE);
			mNextPic.setVisibility(View.INVISIBLE);
		}
		if (i != 0) {
			// Case n shows the first n dots and hides the rest; for example, 3 pictures show dots
			// 0 to 2 and hide dots 3 to 9.
			switch (i) {
			case 1:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.GONE);
				imageViews[2].setVisibility(View.GONE);
				imageViews[3].setVisibility(View.GONE);
				imageViews[4].setVisibility(View.GONE);
				imageViews[5].setVisibility(View.GONE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 2:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.GONE);
				imageViews[3].setVisibility(View.GONE);
				imageViews[4].setVisibility(View.GONE);
				imageViews[5].setVisibility(View.GONE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 3:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.GONE);
				imageViews[4].setVisibility(View.GONE);
				imageViews[5].setVisibility(View.GONE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 4:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.GONE);
				imageViews[5].setVisibility(View.GONE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 5:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.GONE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 6:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.VISIBLE);
				imageViews[6].setVisibility(View.GONE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 7:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.VISIBLE);
				imageViews[6].setVisibility(View.VISIBLE);
				imageViews[7].setVisibility(View.GONE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 8:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.VISIBLE);
				imageViews[6].setVisibility(View.VISIBLE);
				imageViews[7].setVisibility(View.VISIBLE);
				imageViews[8].setVisibility(View.GONE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 9:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.VISIBLE);
				imageViews[6].setVisibility(View.VISIBLE);
				imageViews[7].setVisibility(View.VISIBLE);
				imageViews[8].setVisibility(View.VISIBLE);
				imageViews[9].setVisibility(View.GONE);
				break;
			case 10:
				imageViews[0].setVisibility(View.VISIBLE);
				imageViews[1].setVisibility(View.VISIBLE);
				imageViews[2].setVisibility(View.VISIBLE);
				imageViews[3].setVisibility(View.VISIBLE);
				imageViews[4].setVisibility(View.VISIBLE);
				imageViews[5].setVisibility(View.VISIBLE);
				imageViews[6].setVisibility(View.VISIBLE);
				imageViews[7].setVisibility(View.VISIBLE);
				imageViews[8].setVisibility(View.VISIBLE);
				imageViews[9].setVisibility(View.VISIBLE);
				break;
			}
		}

	}

	/**
	 * 设置底部点
	 */
	private void setPoint(int index) {
		// Gives the pressed image to the dot at index and the normal image to every other dot,
		// decoding a new bitmap for each of the ten dots on every call. An index of 10 or more
		// leaves no dot highlighted.
		for (int i = 0; i < imageViews.length; i++) {
			if (i == index) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.banner_pressed);
				imageViews[i].setImageBitmap(bm);
			} else {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.banner_normal);
				imageViews[i].setImageBitmap(bm);
			}
		}
	}
	/**
	 * Keeps mPosition, the arrows and the dots in step with the selected page. It is registered
	 * after the adapter, so the initial page does not reach it.
	 */
	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			mPosition = position;
			// The previous arrow is hidden only on the first page.
			if(mPosition==0)
			{
				mPreviousPic.setVisibility(View.INVISIBLE);
			}else
			{
				mPreviousPic.setVisibility(View.VISIBLE);
			}
			// The next arrow is hidden on the last page; for example, with 4 pictures, position 3
			// hides it.
			if(mPosition==picsList.size()-1)
			{
				mNextPic.setVisibility(View.INVISIBLE);
			}else
			{
				mNextPic.setVisibility(View.VISIBLE);
			}
			setPoint(position);
		}
	};
	private void setAdapter() {
		// The adapter also receives the pager together with the picture list.
		detailAapter = new DetailAapter(this, picsList, viewPager);
		viewPager.setAdapter(detailAapter);
		viewPager.setOnPageChangeListener(listener);
	}

	/**
	 * Reads the cache off the main thread, then picks a path in onPostExecute on the UI thread.
	 */
	public void initData() {
		new AsyncTask<Integer, Integer, DetailModel>() {

			@Override
			protected DetailModel doInBackground(Integer... params) {
				mAppIdLists.clear();
				mService = new DetailCacheService(DetailActivity.this);
				DetailModel dm = mService.queryAllByAppId(id);
				mAppIdLists.addAll(mService.queryAllAppId());
				return dm;
			}

			@Override
			protected void onPostExecute(DetailModel result) {
				if (result != null) {
					mDetailModel = result;
					// cache_time is in milliseconds, compared with the current time and divided by
					// 1000 to get seconds. For example, a cache written 5,400,000 ms ago gives
					// 5400 seconds, which is at least 3600, so it counts as stale.
					int time = (int) ((System.currentTimeMillis() - Long
							.valueOf(mDetailModel.cache_time)) / 1000);
					if (3600 <= time) {
						// Marks the stale path so that the fetched model updates the existing
						// cache row.
						mIsUpdate = true;
						doPostQuestion();
					} else {
						updtae();
						// refresh does nothing while info is null.
						refresh(info);
					}
				} else {
					// Nothing is cached for this id, so the data is fetched. Its id is absent from
					// mAppIdLists, which makes the later write a save.
					doPostQuestion();
				}
			}

		}.execute();
	}

	/**
	 * 请求网络
	 */
	protected void doPostQuestion() {
		// Requests "app/show" for this app id and language, parsed as DetailModel.
		spu = new SharedPreferencesUtil(this);
		mAction = new GetDataAction<DetailModel>();
		AbRequestParams mParams = new AbRequestParams();
		mParams.put("app_id", id);
		mParams.put("lang", spu.getStringData("LANGUAGE"));
		mAction.getListData(this, "app/show", "DetailModel", mParams,
				new BaseAction.IAnsyCallBackListData<DetailModel>() {

					@Override
					public void ansyCallBackListDataSuccess(
							final List<DetailModel> listData) {
						// An empty result leaves the views unchanged. Only the first element of a
						// non-empty result is shown and cached.
						if (listData.size() > 0) {
							mDetailLists.clear();
							mDetailLists.addAll(listData);
							mDetailModel = mDetailLists.get(0);
							updtae();
							refresh(info);
							// The views are filled first, then the model is written to the cache
							// on a background thread.
							new AsyncTask<Integer, Integer, DetailModel>() {

								@Override
								protected DetailModel doInBackground(
										Integer... params) {
									// Sets the intent values on the model before it is stored in
									// the cache.
									mDetailModel.name = name;
									mDetailModel.logo_url = logo;
									mDetailModel.pack = pack;
									// A new id is saved. A known id is updated only when the cache
									// was stale, so a fresh cached model is never rewritten here.
									if (!mAppIdLists
											.contains(mDetailModel.app_id)) {
										mService.save(mDetailModel);
									} else {
										if (mIsUpdate) {
											mService.update(mDetailModel);
										}
									}
									return null;
								}

							}.execute();
						}
					}

					@Override
					public void ansyCallBackListDataError() {
						// A request failure only shows a toast and leaves the current views as
						// they are.
						ToastUtil.showToast(DetailActivity.this,
								R.string.network_not_work);
					}
				});
	}

	@Override
	public void refresh(DownloadInfo info) {
		if (info != null) {
			if (info.DownloadType == 1) {
				// The download background is used only in state 1; every other state gets a
				// transparent background.
				btDownload.setBackgroundResource(R.drawable.lownload_bg);
			} else {
				btDownload.setBackgroundResource(R.color.transparent);
			}
			if (info.DownloadType == 128
					|| info.DownloadType == 512) {
				// States 128 and 512 show a full bar. Other states parse Progress as an integer
				// percent.
				seekbar.setProgress(100);
			} else {
				seekbar.setProgress(Integer.valueOf(info.Progress));
			}
			this.info = info;
			if (mDetailModel != null) {
				mDetailModel.info = info;
			}
			int type = info.DownloadType;
			// The click handler reads this tag to pick its action.
			btDownload.setTag(type);
			switch (type) {
			case 1:
				btDownload.setText(getResources().getString(R.string.download));
				break;
			case 2:
				btDownload.setText(getResources().getString(R.string.waiting));
				break;
			case 4:
				// Shows the progress label followed by the percent, for example "…45%", and also
				// moves the bar.
				btDownload.setText(getResources().getString(
						R.string.download_complete1)
						+ info.Progress + "%");
				seekbar.setProgress(Integer.valueOf(info.Progress));
				break;
			case 8:
				btDownload.setText(getResources()
						.getString(R.string.continues));
				break;
			case 16:
				btDownload.setText(getResources()
						.getString(R.string.stop));
				break;
			case 32:
				btDownload.setText(getResources()
						.getString(R.string.continues));
				break;
			case 64:
				btDownload.setText(getResources().getString(R.string.fail));
				break;
			case 128:
				btDownload.setText(getResources().getString(R.string.install));
				if (info != null) {
					try {
						// Compares the versions numerically. For example, version_code "12"
						// against DownloadVersion "10" gives 12 > 10, so the button switches to
						// the update label and background; a non-numeric value is caught and the
						// install label stays.
						if (info.DownloadVersion != null
								&& Integer.valueOf(mDetailModel.version_code) > Integer
										.valueOf(info.DownloadVersion)) {
							btDownload.setBackgroundResource(R.drawable.update_bg);
							btDownload.setText(getResources().getString(
									R.string.update));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			case 256:
				btDownload.setText(getResources().getString(
						R.string.exping));
				break;
			case 512:
				btDownload
						.setText(getResources().getString(R.string.complete));
				if (info != null) {
					try {
						// Same numeric version check as state 128, applied over the complete
						// label.
						if (info.DownloadVersion != null
								&& Integer.valueOf(mDetailModel.version_code) > Integer
										.valueOf(info.DownloadVersion)) {
							btDownload.setBackgroundResource(R.drawable.update_bg);
							btDownload.setText(getResources().getString(
									R.string.update));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
				break;

			}
		}
	}

	/**
	 * On every message it dispatches, hides the status and navigation bars with sticky immersive
	 * flags.
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any scheduled timer tasks when the activity is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
