/*
 * Shows one category's items in a grid under a banner header, with pull-to-refresh and paging when
 * the grid stops on its last item. initData loads the category's cached items from
 * BaseCacheService on a background thread and then calls getAppList. getAppList serves a 12-item
 * page from that cache when it is under an hour old, or else requests the page from "app/list" and
 * writes the result back to the cache. mSortId is the paging cursor: "0" asks for the first page
 * and each page moves it to its last item's sort_id. mSortIdList blocks repeat requests for one
 * cursor, and isFinish stops paging once a page is short or empty.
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

public class ExperienceView extends BaseView implements MyPullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Adapter
	 */
	private CommonAdapter commonAdapter;

	/**
	 * 下拉刷新View
	 */
	private MyPullToRefreshView mAbPullToRefreshView;
	/**
	 * 数据列表
	 */
	public MyGridView mGridView;

	private View mView;
	private GetDataAction<ItemModel> mItemAction;

	/**
	 * Read when the banner header is built; with two or more entries only the first two are shown.
	 */
	private List<BannerModel> mBannerLists = new ArrayList<BannerModel>();
	/**
	 * onCreateView replaces it each time a view is created.
	 */
	private List<ItemModel> mItemLists = new ArrayList<ItemModel>(); // 源数据ITEM
	private View mBannerView;
	private MyImageView mBannerPic1;
	private MyImageView mBannerPic2;
	private TextView mBannerTxt1;
	private TextView mBannerTxt2;
	/**
	 * Paging cursor sent as sort_id; "0" marks the first page, and onHeaderRefresh puts it back to
	 * "0".
	 */
	private String mSortId = "0";
	/**
	 * Cursors already requested; an entry is removed again only when its request fails, so a
	 * failed page can be retried.
	 */
	private List<String> mSortIdList = new ArrayList<String>();
	/**
	 * Category sent as cate_id; "0" makes getAppList and onHeaderRefresh go through mCallBack
	 * instead of loading.
	 */
	private String mCateId = "5";
	/**
	 * Set when a page returns fewer than 12 items or an empty page follows loaded items; it stops
	 * further paging.
	 */
	private boolean isFinish = false; // 是否到最后一页了
	private ILoadMore mLoadMore;
	private ICallBack mCallBack;
	private IFinish mFinish;
	private boolean isFirstInto = true;
	private boolean isUpdate = false;
	/**
	 * App ids already in the cache database, loaded by initData; the cache writer uses it to
	 * choose between save and update.
	 */
	private List<String> mCacheAppIdLists = new ArrayList<>();
	/**
	 * Cached items of mCateId, in the order queryAllByCateId returns them; getAppList pages
	 * through them by sort_id.
	 */
	private List<ItemModel> mCacheItemLists = new ArrayList<>();
	private String mLanguage;
	private SharedPreferencesUtil spu;
	private BaseCacheService mService; // 缓存数据库服务

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the saved "LANGUAGE" preference, which each request sends as "lang". initView must
		// run before initData because getAppList touches the grid and the refresh view.
		mItemLists = new ArrayList<ItemModel>();
		spu = new SharedPreferencesUtil(mContext);
		mLanguage = spu.getStringData("LANGUAGE");
		initView();
		initData();
		return mView;
	}

	/**
	 * mCateId is read when initData queries the cache and when requests are built, so it must be
	 * set before onCreateView for the first load to use it.
	 */
	public void initInfo(String cateId) {
		mCateId = cateId;
	}

	private void getBannerView() {
		mBannerView = LayoutInflater.from(mContext).inflate(
				R.layout.view_banner, null);
		mBannerView.setLayoutParams(new ViewGroup.LayoutParams(10000, 10000));
		mBannerPic1 = (MyImageView) mBannerView.findViewById(R.id.banner_pic1);
		mBannerPic2 = (MyImageView) mBannerView.findViewById(R.id.banner_pic2);
		mBannerTxt1 = (TextView) mBannerView.findViewById(R.id.banner_txt1);
		mBannerTxt2 = (TextView) mBannerView.findViewById(R.id.banner_txt2);
		// With exactly one banner only the first picture and caption are filled and made
		// clickable; with none, the header stays empty.
		if (mBannerLists.size() > 0) {
			if (mBannerLists.size() == 1) {
				mBannerPic1.setImage(mBannerLists.get(0).poster_url);
				mBannerTxt1.setText(mBannerLists.get(0).comment);
				mBannerPic1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The banner's id, logo, name and pack are handed to DetailActivity as
						// extras.
						Bundle bundle = new Bundle();
						bundle.putString("id", mBannerLists.get(0).app_id);
						bundle.putString("logo", mBannerLists.get(0).logo_url);
						bundle.putString("name", mBannerLists.get(0).name);
						bundle.putString("pack", mBannerLists.get(0).pack);
						Intent intent = new Intent(mContext,
								DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			} else {
				mBannerPic1.setImage(mBannerLists.get(0).poster_url);
				mBannerPic2.setImage(mBannerLists.get(1).poster_url);
				mBannerTxt1.setText(mBannerLists.get(0).comment);
				// The second caption shows the banner's name, while the first shows its comment.
				mBannerTxt2.setText(mBannerLists.get(1).name);
				mBannerPic1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", mBannerLists.get(0).app_id);
						bundle.putString("logo", mBannerLists.get(0).logo_url);
						bundle.putString("name", mBannerLists.get(0).name);
						bundle.putString("pack", mBannerLists.get(0).pack);
						Intent intent = new Intent(mContext,
								DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
				mBannerPic2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", mBannerLists.get(1).app_id);
						bundle.putString("logo", mBannerLists.get(1).logo_url);
						bundle.putString("name", mBannerLists.get(1).name);
						bundle.putString("pack", mBannerLists.get(1).pack);
						Intent intent = new Intent(mContext,
								DetailActivity.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			}
		}
	}

	private void initView() {
		// The load-more, callback and finish listeners all come from the static MainView.main.
		mLoadMore = MainView.main;
		mCallBack = MainView.main;
		mFinish = MainView.main;
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_common,
				null);
		mAbPullToRefreshView = (MyPullToRefreshView) mView
				.findViewById(R.id.mPullRefreshView);
		mGridView = (MyGridView) mView.findViewById(R.id.mGridView);

		// The banner view must exist before it is added as the grid's header below.
		getBannerView();
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		// 设置进度条的样式
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.setPullRefreshEnable(true);
		// Footer load-more stays off because paging is driven by the scroll listener below.
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mGridView.addHeaderView(mBannerView);
		commonAdapter = new CommonAdapter(mContext);
		setNotifyAdater(commonAdapter);
		mGridView.setAdapter(commonAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 停止滑动
					// The next page loads only when the grid stops on its last
					// item, the device is online, and paging has not ended.
					if (view.getLastVisiblePosition() == view.getCount() - 1) { // 滑到底部了
						if (UtilHelper.isConnect(mContext)) {
							if (!isFinish) {
								mLoadMore.loadMore(true);
								getAppList();
							}
						} else {
							ToastUtil.showToast(mContext,
									R.string.network_not_work);
						}
					}
				} else {
					// Any scroll state other than idle reports the end of paging again, so the
					// finished state is shown while the user scrolls.
					if (isFinish) { // 已到最后一页
						mFinish.finish(isFinish);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reports isFinish to the listener, as it may have changed while the view was in the
		// background.
		if (isFinish) {
			mFinish.finish(true);
		} else {
			mFinish.finish(false);
		}
	}

	public void notifyView() {
		// Hands the whole accumulated mItemLists to the adapter, not just the newest page.
		commonAdapter.appendToList(mItemLists, true);
		notifyDataSetChanged();
	}

	private void getAppList() {
		if (UtilHelper.isConnect(mContext)) {
			if (!"0".equals(mCateId)) {
				boolean hasData = false;
				int mPosition = 0;
				// 缓存一小时内有效且剩余条数够一页时直接使用缓存
				for (int i = 0; i < mCacheItemLists.size(); i++) {
					// For the first page only cache entry 0 is checked before the loop breaks.
					// Example: an entry cached 1,800,000 ms ago gives 1800 s, under 3600, and with
					// 20 entries cached 20 >= 12 holds, so the cache is used from position 0.
					if ("0".equals(mSortId)) {
						long timeDifference = (System.currentTimeMillis() - Long
								.valueOf(mCacheItemLists.get(i).cache_time)) / 1000;
						if (3600 > timeDifference
								&& mCacheItemLists.size() - i >= 12) {
							hasData = true;
							mPosition = i;
						}
						break;
					} else {
						// mSortId names the last item shown, so the page starts just after it.
						if (mSortId.equals(mCacheItemLists.get(i).sort_id)) {
							long timeDifference = (System
									.currentTimeMillis() - Long
									.valueOf(mCacheItemLists.get(i).cache_time)) / 1000;
							// Only the matched entry's cache_time is checked, and at least 12
							// entries must follow it. Example: 30 cached, match at i = 17: 30 - 17
							// - 1 = 12, so mPosition becomes 18 and entries 18 to 29 are copied.
							if (3600 > timeDifference
									&& mCacheItemLists.size() - i - 1 >= 12) {
								hasData = true;
								mPosition = i + 1;
							}
							break;
						}
					}
				}
				if (hasData) {
					mAbPullToRefreshView.onHeaderRefreshFinish();
					mLoadMore.loadMore(false);
					// Always copies exactly 12 entries, which the size checks above guarantee
					// exist.
					for (int i = mPosition; i < 12 + mPosition; i++) {
						mItemLists.add(mCacheItemLists.get(i));
					}
					notifyView();
					if (!"0".equals(mSortId)) {
						// The 1 ms delay lets the grid take in the new items first; it then
						// scrolls to getCount() minus 12, the first row of the new page. The first
						// page is not scrolled.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								mGridView.smoothScrollToPosition(mGridView
										.getCount()
										- 12);
							}
						}, 1);
					}
					// Advances the cursor to the last copied item's sort_id, as after a page from
					// the network. Example: 36 cached, mPosition 0, so the cursor becomes entry
					// 11's sort_id and the next call copies entries 12 to 23.
					mSortId = mCacheItemLists.get(12 + mPosition - 1).sort_id;
				} else {
					// A cursor already in mSortIdList is in flight or done, so a second scroll to
					// the bottom sends no duplicate request.
					if (!mSortIdList.contains(mSortId)) {
						mItemAction = new GetDataAction<ItemModel>();
						AbRequestParams mParams = new AbRequestParams();
						mParams.put("cate_id", mCateId);
						mParams.put("lang", mLanguage);
						mParams.put("item_count", "12");
						mParams.put("sort_type", "desc");
						mParams.put("sort_id", mSortId);
						mSortIdList.add(mSortId);
						// The first page uses getListData and later pages use getListDataNoDialog;
						// otherwise the two callbacks differ only in how an empty page is handled.
						if ("0".equals(mSortId)) {
							mItemAction
									.getListData(
											mContext,
											"app/list",
											"ItemModel",
											mParams,
											new BaseAction.IAnsyCallBackListData<ItemModel>() {

												@Override
												public void ansyCallBackListDataSuccess(
														final List<ItemModel> listData) {
													mAbPullToRefreshView
															.onHeaderRefreshFinish();
													mLoadMore
															.loadMore(false);
													if (listData.size() > 0) {
														// A page is shown only if its first item's cate_id
														// matches mCateId. A page that does not match still
														// counts toward isFinish and is still written to the
														// cache.
														if (mCateId
																.equals(listData
																		.get(0).cate_id)) {
															mItemLists
																	.addAll(listData);
															notifyView();
															if (!"0"
																	.equals(mSortId)) {
																new Handler()
																		.postDelayed(
																				new Runnable() {

																					@Override
																					public void run() {
																						mGridView
																								.smoothScrollToPosition(mGridView
																										.getCount()
																										- listData
																												.size());
																					}
																				},
																				1);
															}
															mSortId = listData
																	.get(listData
																			.size() - 1).sort_id;
														}
														// A short page ends paging. Example: 7 items
														// returned, 7 < 12, so isFinish becomes true.
														if (listData.size() < 12) {
															isFinish = true;
														}
														mLoadMore
																.loadMore(false);
														// Writes the page to the cache database off the UI
														// thread, updating items whose app_id was cached
														// when initData ran and saving the rest.
														new AsyncTask<Integer, Integer, List<String>>() {

															@Override
															protected List<String> doInBackground(
																	Integer... params) {
																for (int i = 0; i < listData
																		.size(); i++) {
																	if (!mCacheAppIdLists
																			.contains(listData
																					.get(i).app_id)) {
																		mService.save(listData
																				.get(i));
																	} else {
																		mService.update(listData
																				.get(i));
																	}
																}
																return null;
															}
														}
																.execute();
													} else {
														// An empty first-page reply ends paging only when
														// items are already shown and the cursor equals the
														// last shown item's sort_id.
														if (mItemLists.size() > 0
																&& mSortId
																		.equals(mItemLists
																				.get(mItemLists
																						.size() - 1).sort_id)) {
															isFinish = true;
															mLoadMore
																	.loadMore(false);
														}
													}
												}

												@Override
												public void ansyCallBackListDataError() {
													mLoadMore.loadMore(false);
													mAbPullToRefreshView
															.onHeaderRefreshFinish();
													ToastUtil
															.showToast(
																	mContext,
																	R.string.network_not_work);
													// Frees this cursor so the next scroll to the bottom
													// can request it again.
													mSortIdList
															.remove(mSortId);
												}
											});
						} else {
							mItemAction
									.getListDataNoDialog(
											mContext,
											"app/list",
											"ItemModel",
											mParams,
											new BaseAction.IAnsyCallBackListData<ItemModel>() {

												@Override
												public void ansyCallBackListDataSuccess(
														final List<ItemModel> listData) {
													mAbPullToRefreshView
															.onHeaderRefreshFinish();
													mLoadMore
															.loadMore(false);
													if (listData.size() > 0) {
														if (mCateId
																.equals(listData
																		.get(0).cate_id)) {
															mItemLists
																	.addAll(listData);
															notifyView();
															if (!"0"
																	.equals(mSortId)) {
																new Handler()
																		.postDelayed(
																				new Runnable() {

																					@Override
																					public void run() {
																						mGridView
																								.smoothScrollToPosition(mGridView
																										.getCount()
																										- listData
																												.size());
																					}
																				},
																				1);
															}
															mSortId = listData
																	.get(listData
																			.size() - 1).sort_id;
														}
														if (listData.size() < 12) {
															isFinish = true;
														}
														mLoadMore
																.loadMore(false);
														new AsyncTask<Integer, Integer, List<String>>() {

															@Override
															protected List<String> doInBackground(
																	Integer... params) {
																for (int i = 0; i < listData
																		.size(); i++) {
																	if (!mCacheAppIdLists
																			.contains(listData
																					.get(i).app_id)) {
																		mService.save(listData
																				.get(i));
																	} else {
																		mService.update(listData
																				.get(i));
																	}
																}
																return null;
															}
														}
																.execute();
													} else {
														// An empty later page ends paging whenever items are
														// shown, and also tells mFinish directly.
														if (mItemLists.size() > 0) {
															isFinish = true;
															mLoadMore
																	.loadMore(false);
															mFinish
																	.finish(true);
														}
													}
												}

												@Override
												public void ansyCallBackListDataError() {
													mLoadMore.loadMore(false);
													mAbPullToRefreshView
															.onHeaderRefreshFinish();
													ToastUtil
															.showToast(
																	mContext,
																	R.string.network_not_work);
													mSortIdList
															.remove(mSortId);
												}
											});
						}
					}
				}
			} else {
				// For category "0" the callback runs first and loading is retried. With no
				// callback set, nothing loads.
				if (mCallBack != null) {
					mCallBack.callBack();
					getAppList();
				}
			}
		} else {
			// Offline, the whole cache for the category is shown at once instead of one page.
			ToastUtil.showToast(mContext, R.string.network_not_work);
			if (mCacheItemLists.size() > 0) {
				commonAdapter.appendToList(mCacheItemLists, true);
				notifyDataSetChanged();
			}
		}
	}

	private void initData() {
		new AsyncTask<Integer, Integer, List<ItemModel>>() {

			@Override
			protected List<ItemModel> doInBackground(Integer... params) {
				// The service is created here, off the UI thread. The cache writes in getAppList
				// use it, and they only run after onPostExecute has called getAppList.
				mService = new BaseCacheService(mContext);
				mCacheAppIdLists.clear();
				mCacheAppIdLists.addAll(mService.queryAllAppId());
				// The cache is read for the view's category.
				return mService.queryAllByCateId(mCateId);
			}

			@Override
			protected void onPostExecute(List<ItemModel> result) {
				// The cached items are taken over on the UI thread, which pages through them.
				mCacheItemLists.clear();
				mCacheItemLists.addAll(result);
				getAppList();
			}

		}.execute();
	}

	@Override
	public void onHeaderRefresh(MyPullToRefreshView view) {
		if (UtilHelper.isConnect(mContext)) {
			// A refresh clears the shown items, the requested cursors and the finish flag, then
			// reloads from the cache so the first page is chosen again.
			mItemLists.clear();
			mSortIdList.clear();
			isFinish = false;
			mSortId = "0";
			if (!"0".equals(mCateId)) {
				initData();
			} else {
				if (mCallBack != null) {
					mCallBack.callBack();
					initData();
				}
			}
		} else {
			ToastUtil.showToast(mContext, R.string.network_not_work);
			// Offline, the header is closed at once, since no load will run to close it.
			mAbPullToRefreshView.onHeaderRefreshFinish();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
