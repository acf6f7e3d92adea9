/*
 * Linear layout that adds pull-down refresh to the AdapterView declared inside it. It watches
 * touches without taking them until a downward drag passes the touch slop while the list is at its
 * top. From then on it moves the header by changing its top margin. Releasing with the header
 * fully visible starts a refresh and calls the listener, which must end it with
 * onHeaderRefreshFinish; releasing earlier slides the header back out of sight.
 */
package com.selsaro.ling2dworld.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;

/**
 * Vertical layout around one AdapterView (declared in the layout) that adds pull-down refresh.
 * The header sits above the top, hidden by a negative top margin equal to its height.
 */
public class MyPullToRefreshView extends LinearLayout {
	private HeaderView mHeaderView;
	private int mHeaderHeight;
	private AdapterView<?> mAdapterView;
	private boolean mPullRefreshEnable = true;
	// stored only: nothing pulls up, paging is driven by the grid's scroll listener
	private boolean mLoadMoreEnable = true;
	/**
	 * True from a refresh-starting release until onHeaderRefreshFinish; while it is set, no new
	 * pull can start.
	 */
	private boolean mRefreshing = false;
	/**
	 * Whether the current gesture is a pull; it is reset on each ACTION_DOWN and on release.
	 */
	private boolean mPulling = false;
	/**
	 * Raw screen Y of the gesture's ACTION_DOWN; raw coordinates stay steady while the header
	 * shifts the content.
	 */
	private float mDownY;
	private int mTouchSlop;
	private ValueAnimator mAnimator;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public MyPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mHeaderView = new HeaderView(getContext());
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Measured once without limits, so the header height (padding plus the taller of image and
		// text) is fixed for the life of the view.
		mHeaderView.measure(unspecified, unspecified);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		// the layout's own children are added after it
		addView(mHeaderView, 0, lp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			// If several AdapterViews are children, the last one is used.
			if (getChildAt(i) instanceof AdapterView)
				mAdapterView = (AdapterView<?>) getChildAt(i);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getRawY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			mPulling = canPull(ev.getRawY() - mDownY);
		}
		// Returning true takes the gesture away from the AdapterView, which gets ACTION_CANCEL;
		// later events go to onTouchEvent.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float distance = ev.getRawY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mPulling || (mPulling = canPull(distance))) {
				// the header follows half the drag distance
				setHeaderTopMargin(Math.max(-mHeaderHeight, -mHeaderHeight + (int) (distance / 2)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release and cancel are treated alike, so an interrupted gesture past the threshold
			// still starts a refresh.
			if (mPulling && getHeaderTopMargin() >= 0) {
				// released fully shown: it stays shown while refreshing
				mRefreshing = true;
				slideHeaderTo(0);
				mHeaderView.mProgress.startAnimation(
						AnimationUtils.loadAnimation(getContext(), R.anim.round_loading));
				if (mOnHeaderRefreshListener != null)
					mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (mPulling) {
				slideHeaderTo(-mHeaderHeight);
			}
			mPulling = false;
			break;
		}
		// Always consumes the event, so touches that reach this layout are not passed on to its
		// parent.
		return true;
	}

	// pulling down is allowed while the AdapterView shows its top, or is empty
	private boolean canPull(float distance) {
		if (!mPullRefreshEnable || mRefreshing || distance <= mTouchSlop || mAdapterView == null)
			return false;
		// A list with no children, or whose first child sits at or below the top padding, counts
		// as being at its top.
		return mAdapterView.getChildCount() == 0 || mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.topMargin = topMargin;
		mHeaderView.setLayoutParams(lp);
	}

	private void slideHeaderTo(int topMargin) {
		// Cancelling first keeps two animations from writing the margin in turn. The new one
		// starts from the current margin, wherever the last one stopped.
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = ValueAnimator.ofInt(getHeaderTopMargin(), topMargin).setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderTopMargin((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	// hides the header again and stops the progress animation
	public void onHeaderRefreshFinish() {
		mRefreshing = false;
		mHeaderView.mProgress.clearAnimation();
		slideHeaderTo(-mHeaderHeight);
	}

	public HeaderView getHeaderView() {
		return mHeaderView;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	public void setLoadMoreEnable(boolean enable) {
		mLoadMoreEnable = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(MyPullToRefreshView view);
	}

	/** A progress image and the loading text, side by side, built in code. */
	public class HeaderView extends LinearLayout {
		private ImageView mProgress;

		public HeaderView(Context context) {
			super(context);
			float density = getResources().getDisplayMetrics().density;
			int padding = (int) (10 * density);
			setGravity(Gravity.CENTER);
			setPadding(padding, padding, padding, padding);
			mProgress = new ImageView(context);
			addView(mProgress, new LayoutParams((int) (30 * density), (int) (30 * density)));
			TextView text = new TextView(context);
			text.setText(R.string.loading);
			text.setPadding(padding, 0, 0, 0);
			addView(text);
		}

		public void setHeaderProgressBarDrawable(Drawable drawable) {
			mProgress.setImageDrawable(drawable);
		}
	}
}
