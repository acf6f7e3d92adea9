/*
 * Shows one category's items in a grid, with a two-slot banner header, pull-to-refresh and paging
 * when scrolling stops at the end. initData reads the category's cached items in the background,
 * then getAppList serves the next 12-item page. It takes that page from the cache when the cache
 * is under an hour old and holds enough items, and otherwise requests it from "app/list". mSortId
 * is the paging cursor, mItemLists holds everything shown, and notifyView pushes that list to the
 * adapter. Pages from the network are saved back to the cache in the background. Loading and
 * end-of-list state are reported to MainView.main.
 */
package com.selsaro.ling2dworld.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.activity.DetailActivity;
import com.selsaro.ling2dworld.adapter.CommonAdapter;
import com.selsaro.ling2dworld.custom.MyGridView;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.custom.MyPullToRefreshView;
import com.selsaro.ling2dworld.db.BaseCacheService;
import com.selsaro.ling2dworld.interfaced.ICallBack;
import com.selsaro.ling2dworld.interfaced.IFinish;
import com.selsaro.ling2dworld.interfaced.ILoadMore;
import com.selsaro.ling2dworld.model.BannerModel;
import com.selsaro.ling2dworld.model.ItemModel;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh restarts paging through onHeaderRefresh, while the grid's scroll listener loads
 * the following pages.
 */
public class GameView extends BaseView implements MyPullToRefreshView.OnHeaderRefreshListener {
	public MyGridView mGridView;
	private View mView;
	/**
	 * Grows page by page and is cleared only by a header refresh; notifyView always hands the
	 * whole list to the adapter.
	 */
	private List<ItemModel> mItemLists = new ArrayList<ItemModel>();
	
	private GetDataAction<ItemModel> mItemAction;
	private CommonAdapter commonAdapter;
	private MyPullToRefreshView mAbPullToRefreshView;
	
	private View mBannerView;
	private MyImageView mBannerPic1;
	private MyImageView mBannerPic2;
	private TextView mBannerTxt1;
	private TextView mBannerTxt2;
	private List<BannerModel> mBannerLists = new ArrayList<BannerModel>();
	
	/**
	 * The sort_id of the last item shown. "0" means nothing is loaded yet and the next request is
	 * the first page.
	 */
	private String mSortId = "0";
	/**
	 * Cursors already requested. A cursor is added before its request goes out and removed only
	 * when that request fails, so it cannot be sent twice unless it failed.
	 */
	private List<String> mSortIdList = new ArrayList<String>();
	
	private String mCateId = "4";//初始化默认游戏cateid
	/**
	 * Set once a page returns fewer than 12 items, or on some empty responses. While true, scroll
	 * stops load nothing more; a header refresh clears it.
	 */
	private boolean isFinish = false;
	private boolean isFirstInto = true;//是否首次进入
	private SharedPreferencesUtil spu;
	private ILoadMore mLoadMore;
	private ICallBack mCallBack;
	private IFinish mFinish;
	
	private BaseCacheService mService;
	private boolean isUpdate = false;
	/**
	 * App ids already stored in the cache database, loaded by initData; the background writes use
	 * it to choose between save and update.
	 */
	private List<String> mCacheAppIdLists = new ArrayList<String>();
	/**
	 * Cached items for mCateId in query order; getAppList pages through this list by matching
	 * sort_id against mSortId.
	 */
	private List<ItemModel> mCacheItemLists = new ArrayList<ItemModel>();
	
	/**
	 * Read from shared preferences each time the view is created and sent as the "lang" request
	 * parameter.
	 */
	private String mLanguage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// mItemLists is replaced here, so each created view starts empty.
		mItemLists = new ArrayList<ItemModel>();
		spu = new SharedPreferencesUtil(mContext);
		mLanguage = spu.getStringData("LANGUAGE");
		initView();
		initData();
		return mView;
	}
	
	/**
	 * initData reads mCateId, so a value set here before creation drives the first load; a later
	 * call takes effect on the next refresh or page.
	 */
	public void initInfo(String cateId) {
		mCateId = cateId;
	}
	
	/**
	 * Builds the header from mBannerLists as it is at this moment. With no entries the slots keep
	 * the layout's defaults, and with one entry only the first slot is filled. With two or more,
	 * the first two are used and any others are ignored; the second caption shows name, while the
	 * first shows comment.
	 */
	private void getBannerView() {
		mBannerView = LayoutInflater.from(mContext).inflate(R.layout.view_banner,null);
		mBannerView.setLayoutParams(new ViewGroup.LayoutParams(10000,10000));
		mBannerPic1 = (MyImageView) mBannerView.findViewById(R.id.banner_pic1);
		mBannerPic2 = (MyImageView) mBannerView.findViewById(R.id.banner_pic2);
		mBannerTxt1 = (TextView) mBannerView.findViewById(R.id.banner_txt1);
		mBannerTxt2 = (TextView) mBannerView.findViewById(R.id.banner_txt2);
		if(mBannerLists.size() > 0) {
			if(mBannerLists.size() == 1) {
				mBannerPic1.setImage(mBannerLists.get(0).poster_url);
				mBannerTxt1.setText(mBannerLists.get(0).comment);
				// Opens DetailActivity for this banner entry, passing its app_id, logo_url, name
				// and pack as extras.
				mBannerPic1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id",mBannerLists.get(0).app_id);
						bundle.putString("logo",mBannerLists.get(0).logo_url);
						bundle.putString("name",mBannerLists.get(0).name);
						bundle.putString("pack",mBannerLists.get(0).pack);
						Intent intent = new Intent(mContext, DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			} else {
				mBannerPic1.setImage(mBannerLists.get(0).poster_url);
				mBannerPic2.setImage(mBannerLists.get(1).poster_url);
				mBannerTxt1.setText(mBannerLists.get(0).comment);
				mBannerTxt2.setText(mBannerLists.get(1).name);
				
				mBannerPic1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id",mBannerLists.get(0).app_id);
						bundle.putString("logo",mBannerLists.get(0).logo_url);
						bundle.putString("name",mBannerLists.get(0).name);
						bundle.putString("pack",mBannerLists.get(0).pack);
						Intent intent = new Intent(mContext, DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
				
				mBannerPic2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id",mBannerLists.get(1).app_id);
						bundle.putString("logo",mBannerLists.get(1).logo_url);
						bundle.putString("name",mBannerLists.get(1).name);
						bundle.putString("pack",mBannerLists.get(1).pack);
						Intent intent = new Intent(mContext, DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			}
		}
	}
	
	private void initView() {
		// All three listeners are the same MainView.main object, which has to be set before
		// getAppList or the scroll listener runs.
		mLoadMore = MainView.main;
		mCallBack = MainView.main;
		mFinish = MainView.main;
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_common, null);
		mAbPullToRefreshView = (MyPullToRefreshView)mView.findViewById(R.id.mPullRefreshView);
		mGridView = (MyGridView)mView.findViewById(R.id.mGridView);
		getBannerView();
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.setPullRefreshEnable(true);
		// The footer load-more of the pull view stays off; paging comes from the scroll listener
		// instead.
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mGridView.addHeaderView(mBannerView);
		commonAdapter = new CommonAdapter(mContext);
		setNotifyAdater(commonAdapter);
		mGridView.setAdapter(commonAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is requested only once scrolling stops with the last
				// position visible, and while scrolling a finished state is reported again.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if(view.getLastVisiblePosition() == view.getCount()-1){
				         if(UtilHelper.isConnect(mContext)) {
				        	 if(!isFinish) {
				        		 // Shows the loading state before the fetch. The cached, success
				        		 // and error branches of getAppList each report false again.
				        		 mLoadMore.loadMore(true);
							     getAppList();
				        	 }
				         } else {
				        	 ToastUtil.showToast(mContext, R.string.network_not_work);
				         }
				    }
				} else {
					if(isFinish) {
						mFinish.finish(isFinish);
					}
				}
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});	  
	}

	/**
	 * 同步加载完成状态
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(isFinish) {
			mFinish.finish(true);
		} else {
			mFinish.finish(false);
		}
	}
	
	/**
	 * 刷新适配器数据
	 */
	public void notifyView() {
		// The full accumulated list is passed each time, not only the page just added.
		commonAdapter.appendToList(mItemLists,true);
		notifyDataSetChanged();
	}
	
	/**
	 * 判断网络并获取数据
	 */
	private void getAppList() {
		// Offline, the branch at the end shows every cached item instead of paging.
		if(UtilHelper.isConnect(mContext)){
			if(!"0".equals(mCateId)) {
				//判断缓存数据库中是否存在并且时间在一小时之内
				int i = 0;
				int mPosition = 0;
				boolean hasData = false;
				// The first item whose sort_id matches mSortId decides, and the loop stops there;
				// for the first page ("0") only index 0 is checked. mSortId names the last item
				// shown, so a matched page starts just after it.
				for(i = 0;i < mCacheItemLists.size();i++){
					if("0".equals(mSortId)) {
						// cache_time is a millisecond timestamp stored as a string, and the
						// difference is taken in seconds. For example, an item cached 30 minutes
						// ago gives 1800, which is under the one-hour limit of 3600.
						int time = (int)((System.currentTimeMillis() - Long.valueOf(mCacheItemLists.get(i).cache_time)) / 1000);
						// On the first page the cache is used only if at least 12 items are fresh.
						// With 11 cached items the request goes to the network.
						if(3600 > time && (mCacheItemLists.size() - i) >= 12){
							mPosition = i;
							hasData = true;
						}
						break;
					}
					if(mSortId.equals(mCacheItemLists.get(i).sort_id)) {
						int time = (int)((System.currentTimeMillis() - Long.valueOf(mCacheItemLists.get(i).cache_time)) / 1000);
						// Here only the items after the matched one count. A match at index 17 of
						// 30 leaves 12, which is just enough.
						if(3600 > time && (mCacheItemLists.size() - i - 1) >= 12){
							mPosition = i + 1;
							hasData = true;
						}
						break;
					}
				}
				if(hasData) {
					// Ends the refresh spinner too, because a header refresh can also be answered
					// from the cache.
					mAbPullToRefreshView.onHeaderRefreshFinish();
					mLoadMore.loadMore(false);
					for(i = mPosition;i < mPosition+12;i++) {
						mItemLists.add(mCacheItemLists.get(i));
					}
					notifyView();
					if(!"0".equals(mSortId)) {
						// The 1 ms post lets the grid take in the new data first, then scrolls to
						// the first item of the page just added.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								mGridView.smoothScrollToPosition(mGridView.getCount() - 12); 
							}
						}, 1);
					}
					// After a cached page, mSortId moves to the page's last item, as after a page
					// from the network. With 30 cached items and mPosition 0, this takes index 11's
					// sort_id, so the next page serves 12 to 23 and then index 23's sort_id goes to
					// the network because only 6 remain after it.
					mSortId = mCacheItemLists.get(mPosition+12-1).sort_id;
				} else {
					// A cursor already requested and not failed does nothing here, so a repeated
					// scroll stop during a pending request sends nothing.
					if(!mSortIdList.contains(mSortId)) {
						//设置请求参数
						mItemAction = new GetDataAction<ItemModel>();
						AbRequestParams mParams = new AbRequestParams();
						mParams.put("cate_id", mCateId);
						mParams.put("lang", mLanguage);
						mParams.put("item_count", "12");
						mParams.put("sort_type", "desc");
						mParams.put("sort_id", mSortId);
						mSortIdList.add(mSortId);
						// The first page uses getListData and later pages use getListDataNoDialog.
						// The two callbacks differ only in how an empty response is handled.
						if("0".equals(mSortId)) {
							mItemAction.getListData(mContext, "app/list", "ItemModel", mParams,new BaseAction.IAnsyCallBackListData<ItemModel>() {
								@Override
								public void ansyCallBackListDataSuccess(final List<ItemModel> listData) {
									mAbPullToRefreshView.onHeaderRefreshFinish();
									mLoadMore.loadMore(false);
									if(listData.size() > 0) {
										// If the first item's cate_id is not mCateId, for example
										// because the category changed while the request was
										// pending, the page is not shown and the cursor is not
										// moved. It is still cached and can still set isFinish.
										String str = listData.get(0).cate_id;
										if(mCateId.equals(str)){
											mItemLists.addAll(listData);
											notifyView();
											if(!"0".equals(mSortId)) {
												new Handler().postDelayed(new Runnable() {
													public void run() {
														mGridView.smoothScrollToPosition(mGridView.getCount() - listData.size());
													}
												}, 1);
											}
											//标记当前刷新的最后一条的mSortId
											mSortId = listData.get(listData.size()-1).sort_id;
										}
										// For example, a response of 7 items marks the end of the
										// list, so further scroll stops load nothing.
										if(listData.size() < 12){
											isFinish = true;
										}
										mLoadMore.loadMore(false);
										//后台写入数据库中
										new AsyncTask<Integer,Integer,List<String>>(){
											@Override
											protected List<String> doInBackground(Integer... params) {
												for(int i = 0;i < listData.size();i++){
													if(!mCacheAppIdLists.contains(listData.get(i).app_id)){
														mService.save(listData.get(i));
													} else {
														mService.update(listData.get(i));
													}
												}
												return null;
											}
				                   		}.execute();
				                   	} else {//判断mItemLists中最后一条的sort_id是否与mSortId相同
				                   		// An empty first page ends paging only when the last shown
				                   		// item already carries the current cursor.
				                   		if(mItemLists.size() > 0 && mSortId.equals(mItemLists.get(mItemLists.size()-1).sort_id)){
				 							isFinish = true;
				 							mLoadMore.loadMore(false);
				 						}
				 					}
								}
								@Override
								public void ansyCallBackListDataError() {
									// Removing the cursor lets the same page be requested again on
									// the next scroll stop.
									mLoadMore.loadMore(false);
									mAbPullToRefreshView.onHeaderRefreshFinish();
									ToastUtil.showToast(mContext, R.string.network_not_work);
									mSortIdList.remove(mSortId);
								}
					   		});
						} else {
							mItemAction.getListDataNoDialog(mContext, "app/list", "ItemModel", mParams,new BaseAction.IAnsyCallBackListData<ItemModel>() {
								@Override
								public void ansyCallBackListDataSuccess(final List<ItemModel> listData) {
									mAbPullToRefreshView.onHeaderRefreshFinish();
									mLoadMore.loadMore(false);
									if(listData.size() > 0) {
										String str = listData.get(0).cate_id;
										if(mCateId.equals(str)){
											mItemLists.addAll(listData);
											notifyView();
											if(!"0".equals(mSortId)) {
												new Handler().postDelayed(new Runnable() {
													public void run() {
														mGridView.smoothScrollToPosition(mGridView.getCount() - listData.size());
													}
												}, 1);
											}
											//标记当前刷新的最后一条的mSortId
											mSortId = listData.get(listData.size()-1).sort_id;
										}
										if(listData.size() < 12){
											isFinish = true;
										}
										mLoadMore.loadMore(false);
										//后台写入数据库中
										new AsyncTask<Integer,Integer,List<String>>(){
											@Override
											protected List<String> doInBackground(Integer... params) {
												for(int i = 0;i < listData.size();i++){
													if(!mCacheAppIdLists.contains(listData.get(i).app_id)){
														mService.save(listData.get(i));
													} else {
														mService.update(listData.get(i));
													}
												}
												return null;
											}
				                   		}.execute();
				                   	} else {
										// An empty later page ends paging whenever anything is
										// shown, and also reports the finished state to mFinish at
										// once.
										if(mItemLists.size() > 0){
											isFinish = true;
											mLoadMore.loadMore(false);
											mFinish.finish(true);
										}
				 					}
								}
								@Override
								public void ansyCallBackListDataError() {
									mLoadMore.loadMore(false);
									mAbPullToRefreshView.onHeaderRefreshFinish();
									ToastUtil.showToast(mContext, R.string.network_not_work);
									mSortIdList.remove(mSortId);
								}
					   		});
						}
					}
				}
	    	} else {
	    		// For category "0", mCallBack is notified and getAppList runs again with whatever
	    		// mCateId holds afterwards.
	    		if(mCallBack != null) {
	    			mCallBack.callBack();
	    			getAppList();
	    		}
	    	}
		} else {
			ToastUtil.showToast(mContext, R.string.network_not_work);
			// The cached items go to the adapter directly; mItemLists and mSortId stay as they
			// were.
			if(mCacheItemLists.size() > 0) {
				commonAdapter.appendToList(mCacheItemLists,true);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 初始化缓存数据库中的数据
	 */
	private void initData() {
		// The cache is read off the UI thread, and onPostExecute then takes it over and fetches the
		// first page on the UI thread.
		new AsyncTask<Integer,Integer,List<ItemModel>>(){
			@Override
			protected List<ItemModel> doInBackground(Integer... params) {
				// A new cache service is created on each load; the background writes in getAppList
				// later use this instance.
				mService = new BaseCacheService(mContext);
				mCacheAppIdLists.clear();
				mCacheAppIdLists.addAll(mService.queryAllAppId());
				return mService.queryAllByCateId(mCateId);
			}
			@Override
			protected void onPostExecute(List<ItemModel> result) {
				// The cache list is replaced on the UI thread before getAppList runs, so the first
				// page is served from the data just read.
				mCacheItemLists.clear();
				mCacheItemLists.addAll(result);
				getAppList();
			}
		}.execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onHeaderRefresh(MyPullToRefreshView view) {
		// Offline, the refresh is refused and the current list and cursor are kept.
		if(UtilHelper.isConnect(mContext)) {
			//重置mSortId参数和mItemLists中的数据
			mItemLists.clear();
			mSortIdList.clear();
			isFinish = false;
			mSortId = "0";
			// It goes back through initData rather than calling getAppList, so the cache and known
			// app ids are read again before the first page.
			if(!"0".equals(mCateId)) {
				initData();
	    	} else {
	    		if(mCallBack != null) {
	    			mCallBack.callBack();
	    			initData();
	    		}
	    	}
		} else {
			ToastUtil.showToast(mContext, R.string.network_not_work);
			// Stops the spinner, which otherwise would stay up because no load was started.
			mAbPullToRefreshView.onHeaderRefreshFinish();
		}
	}
}
