/*
 * Shows a recommended-apps screen for one category: a three-slot banner used as the grid's header
 * view, and below it a grid of items fetched five at a time from the app/list endpoint and saved
 * to a local cache database. Loading starts in onCreateView through initData, which reads the
 * cache on a background thread and then calls getBannerList; that fills the banner and calls
 * getAppList for the first page. Further pages load when the grid is scrolled to its last row,
 * keyed by mSortId, and stop once isFinish is set. A pull on the header resets the paging fields
 * and starts the chain again from initData. Banner slots 2 and 3 take items 0 and 2 of the first
 * page, or the matching cached items when the cache is used or the device is offline.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.ab.http.AbRequestParams;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.action.BaseAction;
import com.selsaro.ling2dworld.action.GetDataAction;
import com.selsaro.ling2dworld.activity.DetailActivity;
import com.selsaro.ling2dworld.adapter.RecommendAdapter;
import com.selsaro.ling2dworld.custom.MyGridView;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.custom.MyPullToRefreshView;
import com.selsaro.ling2dworld.db.BaseCacheService;
import com.selsaro.ling2dworld.interfaced.ICallBack;
import com.selsaro.ling2dworld.model.BannerModel;
import com.selsaro.ling2dworld.model.ItemModel;
import com.selsaro.ling2dworld.util.SharedPreferencesUtil;
import com.selsaro.ling2dworld.util.ToastUtil;
import com.selsaro.ling2dworld.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * onHeaderRefresh is the only place that sets mSortId, mSortIdList and isFinish back to their
 * starting values, so paging state otherwise lives as long as this object.
 */
public class RecommendView extends BaseView implements MyPullToRefreshView.OnHeaderRefreshListener{

    public MyGridView mGridView;
    private MyPullToRefreshView mAbPullToRefreshView;
    private View mView,mBannerView;
    /**
     * Banner slots are numbered 1 to 3: slot 1 comes from the recommended-list request or a cached
     * banner, and slots 2 and 3 come from the first page of items or from cached items.
     */
    private MyImageView mBannerPic1,mBannerPic2,mBannerPic3;
    private SharedPreferencesUtil spu;
    private GetDataAction<ItemModel> mItemAction;
    private GetDataAction<BannerModel> mBannerAction;
    private RecommendAdapter mRecommendAdapter;
    private ICallBack mCallBack;
    /**
     * Holds every item loaded since the last refresh, minus those moved into the banner. The whole
     * list is passed to the adapter each time, not just the newest page.
     */
    private List<ItemModel> mItemLists = new ArrayList<ItemModel>();
    /**
     * Last non-empty recommended-list result. Only index 0 is shown, in slot 1, and only that
     * entry is written to the cache in getAppList.
     */
    private List<BannerModel> mBannerLists = new ArrayList<BannerModel>();
    /**
     * mCateId defaults to "3", and "0" takes a separate path through mCallBack instead of
     * requesting items. mSortId "0" marks the first page; after each page it holds the sort_id of
     * that page's last item.
     */
    private String mLanguage,mSortId = "0",mCateId = "3";
    /**
     * Sort ids requested since the last refresh, whether still pending or already answered. This
     * stops a second bottom-of-list scroll from requesting the same page twice.
     */
    private List<String> mSortIdList = new ArrayList<String>();
    private boolean isFinish = false;
    /**
     * App ids found in the cache by initData. getAppList uses it to choose between save and update
     * for each item.
     */
    private List<String> mCacheAppIdLists = new ArrayList<String>();
    /**
     * Cached items of mCateId. These are shown when offline or when the cache is fresh, after
     * initData has moved two of them into the banner.
     */
    private List<ItemModel> mCacheItemLists = new ArrayList<ItemModel>();
    /**
     * Either an optional cached banner followed by two cached items, or nothing. Its size, 2 or 3,
     * decides which slots getCacheBannerView fills.
     */
    private List<ItemModel> mCacheBannerLists = new ArrayList<ItemModel>();
    /**
     * Assigned only in initData's background task. The cache writes in getAppList use whichever
     * instance was created last.
     */
    private BaseCacheService mService;

    /**
     * Must run before the other methods here: it reads the language sent with both requests and
     * builds the views and adapter that every later step writes to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh list each time the view is created, so items from an earlier view of this object
        // do not carry over.
        mItemLists = new ArrayList<ItemModel>();
        spu = new SharedPreferencesUtil(mContext);
        mLanguage = spu.getStringData("LANGUAGE");
        initView();
        initData();
        return mView;
    }

    /**
     * Sets the category used by initData's cache query and by both requests. It must be called
     * before onCreateView for the first load to use it.
     */
    public void initInfo(String cateId){
        this.mCateId = cateId;
    }

    /**
     * Inflates the banner layout once and keeps references to its three image, text and rating
     * views. getBannerList, getAppList and getCacheBannerView only write to these references.
     */
    private void getBannerView(){
        mBannerView = LayoutInflater.from(mContext).inflate(R.layout.view_recommend_banner, null);
        mBannerView.setLayoutParams(new ViewGroup.LayoutParams(10000,10000));
        mBannerPic1 = (MyImageView)mBannerView.findViewById(R.id.banner_pic1);
        mBannerPic2 = (MyImageView)mBannerView.findViewById(R.id.banner_pic2);
        mBannerPic3 = (MyImageView)mBannerView.findViewById(R.id.banner_pic3);
        mBannerTxt1 = (TextView)mBannerView.findViewById(R.id.banner_txt1);
        mBannerTxt2 = (TextView)mBannerView.findViewById(R.id.banner_txt2);
        mBannerTxt3 = (TextView)mBannerView.findViewById(R.id.banner_txt3);
        mBannerRatingBar1 = (RatingBar)mBannerView.findViewById(R.id.score1);
        mBannerRatingBar2 = (RatingBar)mBannerView.findViewById(R.id.score2);
        mBannerRatingBar3 = (RatingBar)mBannerView.findViewById(R.id.score3);
    }

    private TextView mBannerTxt1, mBannerTxt2, mBannerTxt3;
    private RatingBar mBannerRatingBar1, mBannerRatingBar2, mBannerRatingBar3;

    private void initView() {
        // Copies MainView's static field at this moment, so a later change to that field is not
        // seen here.
        mCallBack = MainView.main;
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_recommend, null);
        mAbPullToRefreshView = (MyPullToRefreshView)mView.findViewById(R.id.mPullRefreshView);
        mGridView = (MyGridView)mView.findViewById(R.id.mGridView);
        getBannerView();

        // Only pull-down refresh is enabled. Further pages come from the scroll listener below,
        // not from the refresh view's load-more.
        mAbPullToRefreshView.setOnHeaderRefreshListener(this);
        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
        mAbPullToRefreshView.setPullRefreshEnable(true);
        mAbPullToRefreshView.setLoadMoreEnable(false);
        mGridView.addHeaderView(mBannerView);
        mRecommendAdapter = new RecommendAdapter(mContext);
        setNotifyAdater(mRecommendAdapter);
        mGridView.setAdapter(mRecommendAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mBannerView.invalidate();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // reached the bottom: load the next page
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        // When offline at the bottom, a toast is shown before isFinish is checked,
                        // so it appears even after the last page has loaded.
                        if(UtilHelper.isConnect(mContext)){
                            if(!isFinish){
                                getAppList();
                            }
                        }
                        else {
                            ToastUtil.showToast(mContext, R.string.network_not_work);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes the whole accumulated mItemLists to the adapter with the true flag, then notifies
     * through the notifyDataSetChanged inherited from BaseView.
     */
    public void notifyView() {
        mRecommendAdapter.appendToList(mItemLists, true );
        notifyDataSetChanged();
    }

    /**
     * Fills the banner and then, on every path except a failed request or offline use, moves on to
     * getAppList. When offline it shows only cached data and never calls getAppList.
     */
    private void getBannerList(){
        if(UtilHelper.isConnect(mContext)){
            // Three or more cached banner entries exist only when initData found a cached banner
            // and more than two cached items. In that case no banner request is made, and items
            // are loaded at once.
            if(mCacheBannerLists.size() >= 3){
                getCacheBannerView();
                getAppList();
            }else {
                mBannerAction = new GetDataAction<BannerModel>();
                AbRequestParams mParams = new AbRequestParams();
                mParams.put("cate_id", mCateId);
                mParams.put("lang", mLanguage);
                mParams.put("selsaro_version", String.valueOf(UtilHelper.getVersionCode(mContext)));
                mBannerAction.getListData(mContext, "app/recommended-list", "BannerModel", mParams,
                        new BaseAction.IAnsyCallBackListData<BannerModel>() {

                            @Override
                            public void ansyCallBackListDataError() {
                                mAbPullToRefreshView.onHeaderRefreshFinish();
                                ToastUtil.showToast(mContext, R.string.network_not_work);
                            }

                            @Override
                            public void ansyCallBackListDataSuccess(List<BannerModel> listData) {
                                // An empty result leaves mBannerLists and slot 1 as they were.
                                if (listData.size() > 0) {
                                    mBannerLists.clear();
                                    mBannerLists.addAll(listData);
                                    mBannerPic1.setImage(mBannerLists.get(0).logo_url); //下载网络图片
                                    mBannerTxt1.setText(mBannerLists.get(0).name);
                                    // score must be an integer string. Integer.valueOf throws
                                    // NumberFormatException on a value such as "4.5", even though
                                    // Float.valueOf on the next line would accept it. The same
                                    // holds everywhere a score is shown.
                                    mBannerRatingBar1.setNumStars(Integer.valueOf(mBannerLists.get(0).score));
                                    mBannerRatingBar1.setRating(Float.valueOf(mBannerLists.get(0).score));
                                    // The listener reads mBannerLists when clicked, so after a
                                    // later successful banner response the click opens the newer
                                    // entry.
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
                                }

                                // Runs after both non-empty and empty results. Only the error
                                // callback skips loading items.
                                getAppList();
                            }
                        });
            }

        }else {
            // Offline with three cached entries, all three slots are filled and the cached items
            // are appended. With two entries, only slots 2 and 3 are filled. With fewer than two,
            // neither the banner nor the grid changes.
            if(mCacheBannerLists.size() == 3){
                getCacheBannerView();
                mBannerPic2.setImage(mCacheBannerLists.get(1).logo_url); //下载网络图片
                mBannerPic3.setImage(mCacheBannerLists.get(2).logo_url); //下载网络图片
                mBannerTxt2.setText(mCacheBannerLists.get(1).name);
                mBannerTxt3.setText(mCacheBannerLists.get(2).name);
                mBannerRatingBar2.setNumStars(Integer.valueOf(mCacheBannerLists.get(1).score));
                mBannerRatingBar2.setRating(Float.valueOf(mCacheBannerLists.get(1).score));
                mBannerRatingBar3.setNumStars(Integer.valueOf(mCacheBannerLists.get(2).score));
                mBannerRatingBar3.setRating(Float.valueOf(mCacheBannerLists.get(2).score));
                mBannerPic2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(1).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(1).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(1).name);
                        bundle.putString("pack",mCacheBannerLists.get(1).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
                mBannerPic3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(2).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(2).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(2).name);
                        bundle.putString("pack",mCacheBannerLists.get(2).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
                // The cached items appended here no longer include the two that initData moved
                // into the banner.
                mRecommendAdapter.appendToList(mCacheItemLists, true );
                notifyDataSetChanged();
            }
            else if(mCacheBannerLists.size() == 2){

                // With two entries there is no cached banner, so index 0 goes to slot 2 and index
                // 1 to slot 3, and slot 1 is left untouched.
                mBannerPic2.setImage(mCacheBannerLists.get(0).logo_url); //下载网络图片
                mBannerPic3.setImage(mCacheBannerLists.get(1).logo_url); //下载网络图片
                mBannerTxt2.setText(mCacheBannerLists.get(0).name);
                mBannerTxt3.setText(mCacheBannerLists.get(1).name);
                mBannerRatingBar2.setNumStars(Integer.valueOf(mCacheBannerLists.get(0).score));
                mBannerRatingBar2.setRating(Float.valueOf(mCacheBannerLists.get(0).score));
                mBannerRatingBar3.setNumStars(Integer.valueOf(mCacheBannerLists.get(1).score));
                mBannerRatingBar3.setRating(Float.valueOf(mCacheBannerLists.get(1).score));
                mBannerPic2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(0).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(0).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(0).name);
                        bundle.putString("pack",mCacheBannerLists.get(0).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
                mBannerPic3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(1).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(1).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(1).name);
                        bundle.putString("pack",mCacheBannerLists.get(1).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }

                });
                mRecommendAdapter.appendToList(mCacheItemLists, true );
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing when offline; callers show the network toast themselves. Otherwise it either
     * shows fresh cached items or requests the page after mSortId.
     */
    private void getAppList() {
        if (UtilHelper.isConnect(mContext)) {
            // Category "0" never requests items. It runs mCallBack and then getBannerList, and it
            // does nothing when mCallBack is null.
            if("0".equals(mCateId)){
                if(mCallBack != null){
                    mCallBack.callBack();
                    getBannerList();
                }
            }
            else {
                // use the cached list while it is less than an hour old
                if(mCacheItemLists.size() >= 3 && (3600 > (System.currentTimeMillis() - Long.valueOf(mCacheItemLists.get(0).cache_time)) / 1000)){
                    getCacheBannerView();
                    mRecommendAdapter.appendToList(mCacheItemLists, true );
                    mRecommendAdapter.notifyDataSetChanged();
                    mAbPullToRefreshView.onHeaderRefreshFinish();
                }
                else {
                    // A sort id already in the list means that page was asked for since the last
                    // refresh, so the call is ignored.
                    if(!mSortIdList.contains(mSortId)){
                        mItemAction = new GetDataAction<ItemModel>();
                        AbRequestParams mParams = new AbRequestParams();
                        mParams.put("cate_id", mCateId);
                        mParams.put("lang", mLanguage);
                        // Five items per page; the size < 5 test further down depends on this
                        // count.
                        mParams.put("item_count", "5");
                        mParams.put("sort_type", "desc");
                        mParams.put("sort_id", mSortId);
                        // Recorded before the request is sent, so a second scroll to the bottom
                        // during the request does not repeat it.
                        mSortIdList.add(mSortId);
                        mItemAction.getListData(mContext, "app/list", "ItemModel", mParams,
                                new BaseAction.IAnsyCallBackListData<ItemModel>() {

                                    @Override
                                    public void ansyCallBackListDataError() {
                                        mAbPullToRefreshView.onHeaderRefreshFinish();
                                        ToastUtil.showToast(mContext, R.string.network_not_work);
                                        // Removed on failure so that the same page can be
                                        // requested again.
                                        mSortIdList.remove(mSortId);
                                    }

                                    @Override
                                    public void ansyCallBackListDataSuccess(final List<ItemModel> listData) {
                                        // Finishes the header indicator on every successful
                                        // response, including pages loaded by scrolling.
                                        mAbPullToRefreshView.onHeaderRefreshFinish();
                                        if (listData.size() > 0) {
                                            // A page whose first item has a different cate_id is
                                            // not added and does not move mSortId forward.
                                            if (mCateId.equals(listData.get(0).cate_id)) {
                                                mItemLists.addAll(listData);
                                                // Only the first page, with sort id "0", feeds
                                                // banner slots 2 and 3.
                                                if(!"0".equals(mSortId)){
                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                        }
                                                    },1);
                                                }
                                                else {
                                                    mBannerPic2.setImage(listData.get(0).logo_url); //下载网络图片
                                                    mBannerTxt2.setText(listData.get(0).name);
                                                    mBannerRatingBar2.setNumStars(Integer.valueOf(listData.get(0).score));
                                                    mBannerRatingBar2.setRating(Float.valueOf(listData.get(0).score));
                                                    mBannerPic2.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("id",listData.get(0).app_id);
                                                            bundle.putString("logo",listData.get(0).logo_url);
                                                            bundle.putString("name",listData.get(0).name);
                                                            bundle.putString("pack",listData.get(0).pack);
                                                            Intent intent = new Intent(mContext, DetailActivity.class);
                                                            intent.putExtras(bundle);
                                                            mContext.startActivity(intent);
                                                        }
                                                    });
                                                    // Slot 3 needs a third item. With fewer items, only
                                                    // slot 2 is set and nothing is removed from the grid
                                                    // list.
                                                    if(listData.size() >= 3){
                                                        mBannerPic3.setImage(listData.get(2).logo_url); //下载网络图片
                                                        mBannerTxt3.setText(listData.get(2).name);
                                                        mBannerRatingBar3.setNumStars(Integer.valueOf(listData.get(2).score));
                                                        mBannerRatingBar3.setRating(Float.valueOf(listData.get(2).score));
                                                        mBannerPic3.setOnClickListener(new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("id",listData.get(2).app_id);
                                                                bundle.putString("logo",listData.get(2).logo_url);
                                                                bundle.putString("name",listData.get(2).name);
                                                                bundle.putString("pack",listData.get(2).pack);
                                                                Intent intent = new Intent(mContext, DetailActivity.class);
                                                                intent.putExtras(bundle);
                                                                mContext.startActivity(intent);
                                                            }

                                                        });
                                                        // items 0 and 2 are shown in the banner, drop them from the grid
                                                        mItemLists.remove(mItemLists.get(0));
                                                        // Removal is by object, and the first removal shifts
                                                        // the indices: [A,B,C,D,E] becomes [B,C,D,E] after A
                                                        // is removed, and get(1) is then C, leaving [B,D,E].
                                                        mItemLists.remove(mItemLists.get(1));
                                                    }
                                                }
                                                // The last item's sort_id becomes the sort_id sent
                                                // with the next request.
                                                mSortId = listData.get(listData.size() - 1).sort_id;
                                            }
                                            // Any page shorter than the 5 items asked for marks the
                                            // list as finished. Scroll-triggered loading then stops
                                            // until a header refresh clears the flag.
                                            if (listData.size() < 5) {
                                                isFinish = true;
                                            }
                                            // Runs for every non-empty page. A four-item first
                                            // page [A,B,C,D] becomes [B,D] after the banner
                                            // removals above, and both entries are then dropped
                                            // here, leaving the grid empty.
                                            if(mItemLists.size() == 2){
                                                mItemLists.remove(mItemLists.get(0));
                                                mItemLists.remove(mItemLists.get(0));
                                            }
                                            // Also called for a page rejected by the category
                                            // check; the adapter then gets the unchanged list
                                            // again.
                                            notifyView();

                                            // Writes the page to the cache off the UI thread. With
                                            // no onPostExecute, the screen does not change once
                                            // the writes end.
                                            new AsyncTask<Integer, Integer, List<String>>() {

                                                @Override
                                                protected List<String> doInBackground(Integer... params) {
                                                    for(int i=0;i<listData.size();i++){
                                                        // mCacheAppIdLists holds what initData read plus the
                                                        // banner id added below. Items saved here join it
                                                        // only at the next initData.
                                                        if(!mCacheAppIdLists.contains(listData.get(i).app_id)){
                                                            mService.save(listData.get(i));
                                                        } else{
                                                            mService.update(listData.get(i));
                                                        }
                                                        // Only mBannerLists index 0 is cached. Since the
                                                        // check sits inside the item loop, nothing is cached
                                                        // when listData is empty.
                                                        if(mBannerLists.size() > 0 && !mCacheAppIdLists.contains(mBannerLists.get(0).app_id)){
                                                            ItemModel im = new ItemModel();
                                                            im.cate_id = "1";
                                                            im.app_id = mBannerLists.get(0).app_id;
                                                            im.logo_url = mBannerLists.get(0).logo_url;
                                                            im.sort_id = mBannerLists.get(0).sort_id;
                                                            im.score = mBannerLists.get(0).score;
                                                            im.name = mBannerLists.get(0).name;
                                                            im.cache_time = mBannerLists.get(0).cache_time;

                                                            mService.save(im);
                                                            // saved once, not again for each item
                                                            mCacheAppIdLists.add(im.app_id);
                                                        }
                                                    }
                                                    return null;
                                                }

                                            }.execute();

                                        }else if( mItemLists.size() > 0 && mSortId.equals(mItemLists.get(mItemLists.size() - 1).sort_id)){
                                            // An empty page requested right after a page that set
                                            // mSortId also ends paging. Ten items therefore load
                                            // as 5 + 5, and the empty third response sets
                                            // isFinish.
                                            isFinish = true;
                                        }
                                    }
                                });
                    }
                }
            }

        }
    }

    /**
     * Reloads the cache on a background thread: items of mCateId, all cached app ids, and the
     * first cached banner. The UI thread takes the lists over in onPostExecute; getBannerList then
     * runs there, and from there the item list is loaded.
     */
    private void initData(){
        // The item and banner lists are filled in task-local lists and only assigned to the fields
        // in onPostExecute, on the UI thread.
        final List<ItemModel> cacheItemLists = new ArrayList<ItemModel>();
        final List<ItemModel> cacheBannerLists = new ArrayList<ItemModel>();
        new AsyncTask<Integer, Integer, List<ItemModel>>() {

            @Override
            protected List<ItemModel> doInBackground(Integer... params) {
                mService = new BaseCacheService(mContext);
                // Cleared and reloaded from the database, so ids saved since the last load are
                // included.
                mCacheAppIdLists.clear();
                cacheItemLists.addAll(mService.queryAllByCateId(mCateId));
                mCacheAppIdLists.addAll(mService.queryAllAppId());
                List<ItemModel> mLists = new ArrayList<ItemModel>();
                mLists = mService.queryAllBanner();
                if(mLists.size() > 0){
                    // Only the first cached banner is kept. It becomes banner index 0 ahead of the
                    // two items moved in onPostExecute.
                    cacheBannerLists.add(mLists.get(0));
                }
                return cacheItemLists;
            }

            @Override
            protected void onPostExecute(List<ItemModel> result) {
                mCacheItemLists = cacheItemLists;
                mCacheBannerLists = cacheBannerLists;
                // result is the same list as mCacheItemLists, so each removal shifts the indices.
                // For [A,B,C,D], i=0 moves A and leaves [B,C,D]; at i=1, get(1) is C. The banner
                // gets A and C and the items keep [B,D], giving [X,A,C] if a cached banner X
                // exists, or [A,C] otherwise. Two or fewer cached items move nothing.
                if( result.size() > 2 ){
                    for(int i = 0 ; i < 2; i++){
                        mCacheBannerLists.add(result.get(i));
                        mCacheItemLists.remove(result.get(i));
                    }
                }
                // Runs on the UI thread after the cache lists are in place, which getBannerList's
                // size checks depend on.
                getBannerList();
            }
        }.execute();
    }

    /**
     * Fills slots from mCacheBannerLists by size: two entries go to slots 2 and 3, three or more
     * go to slots 1 to 3, and fewer than two change nothing. With two entries, slot 1 keeps what
     * it showed before.
     */
    private void getCacheBannerView(){
        if(mCacheBannerLists.size() == 2){

            mBannerPic2.setImage(mCacheBannerLists.get(0).logo_url); //下载网络图片
            mBannerTxt2.setText(mCacheBannerLists.get(0).name);
            mBannerRatingBar2.setNumStars(Integer.valueOf(mCacheBannerLists.get(0).score));
            mBannerRatingBar2.setRating(Float.valueOf(mCacheBannerLists.get(0).score));
            mBannerPic2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id",mCacheBannerLists.get(0).app_id);
                    bundle.putString("logo",mCacheBannerLists.get(0).logo_url);
                    bundle.putString("name",mCacheBannerLists.get(0).name);
                    bundle.putString("pack",mCacheBannerLists.get(0).pack);
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });

            mBannerPic3.setImage(mCacheBannerLists.get(1).logo_url); //下载网络图片
            mBannerTxt3.setText(mCacheBannerLists.get(1).name);
            mBannerRatingBar3.setNumStars(Integer.valueOf(mCacheBannerLists.get(1).score));
            mBannerRatingBar3.setRating(Float.valueOf(mCacheBannerLists.get(1).score));
            mBannerPic3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id",mCacheBannerLists.get(1).app_id);
                    bundle.putString("logo",mCacheBannerLists.get(1).logo_url);
                    bundle.putString("name",mCacheBannerLists.get(1).name);
                    bundle.putString("pack",mCacheBannerLists.get(1).pack);
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });

        }
        else {
            if(mCacheBannerLists.size() >= 3){
                mBannerPic1.setImage(mCacheBannerLists.get(0).logo_url); //下载网络图片
                mBannerTxt1.setText(mCacheBannerLists.get(0).name);
                mBannerRatingBar1.setNumStars(Integer.valueOf(mCacheBannerLists.get(0).score));
                mBannerRatingBar1.setRating(Float.valueOf(mCacheBannerLists.get(0).score));
                mBannerPic1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(0).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(0).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(0).name);
                        bundle.putString("pack",mCacheBannerLists.get(0).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
                mBannerPic2.setImage(mCacheBannerLists.get(1).logo_url); //下载网络图片
                mBannerTxt2.setText(mCacheBannerLists.get(1).name);
                mBannerRatingBar2.setNumStars(Integer.valueOf(mCacheBannerLists.get(1).score));
                mBannerRatingBar2.setRating(Float.valueOf(mCacheBannerLists.get(1).score));
                mBannerPic2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(1).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(1).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(1).name);
                        bundle.putString("pack",mCacheBannerLists.get(1).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }

                });

                mBannerPic3.setImage(mCacheBannerLists.get(2).logo_url); //下载网络图片
                mBannerTxt3.setText(mCacheBannerLists.get(2).name);
                mBannerRatingBar3.setNumStars(Integer.valueOf(mCacheBannerLists.get(2).score));
                mBannerRatingBar3.setRating(Float.valueOf(mCacheBannerLists.get(2).score));
                mBannerPic3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id",mCacheBannerLists.get(2).app_id);
                        bundle.putString("logo",mCacheBannerLists.get(2).logo_url);
                        bundle.putString("name",mCacheBannerLists.get(2).name);
                        bundle.putString("pack",mCacheBannerLists.get(2).pack);
                        Intent intent = new Intent(mContext, DetailActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Resets paging so the next load starts again from sort id "0", then rebuilds from the cache
     * through initData. For category "0" with a null mCallBack nothing reloads, and
     * onHeaderRefreshFinish is not called here.
     */
    @Override
    public void onHeaderRefresh(MyPullToRefreshView view) {
        if(UtilHelper.isConnect(mContext)){
            mItemLists.clear();
            mSortIdList.clear();
            isFinish = false;
            mSortId = "0";

            if("0".equals(mCateId)){
                if(mCallBack != null){
                    mCallBack.callBack();
                    initData();
                }
            }
            else {
                initData();
            }
        }
        else {
            // Offline, the paging fields are left as they were, so later scrolling carries on from
            // the old mSortId.
            ToastUtil.showToast(mContext, R.string.network_not_work);
            mAbPullToRefreshView.onHeaderRefreshFinish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
