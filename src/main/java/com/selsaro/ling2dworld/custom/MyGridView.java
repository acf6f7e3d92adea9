/*
 * GridView that can place one view above its items as a header spanning every column.
 * addHeaderView wraps the view in a HeaderFrame. setAdapter then wraps the given adapter in a
 * HeaderAdapter that reserves the first row: the header at position 0, followed by invisible
 * Fillers as tall as the header. Grid positions are therefore shifted by the column count from the
 * wrapped adapter's positions.
 */
package com.selsaro.ling2dworld.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView with an optional full-width header row that scrolls with the items. The header takes
 * the first numColumns positions: position 0 shows it, the others are invisible fillers.
 */
public class MyGridView extends GridView {
	/**
	 * Column count taken from the layout attribute; the header row reserves this many positions.
	 */
	private int mColumns = 1;
	private HeaderFrame mHeaderFrame;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readColumns(attrs);
	}

	// getNumColumns() is only known after the first layout, so the attribute is read here
	private void readColumns(AttributeSet attrs) {
		int[] numColumns = { android.R.attr.numColumns };
		TypedArray a = getContext().obtainStyledAttributes(attrs, numColumns);
		// Values below 1 become 1, so the header row always has at least its own position.
		mColumns = Math.max(1, a.getInt(0, 1));
		a.recycle();
	}

	// The header is measured at the grid's inner width with a wrapped height (its own layout
	// params are replaced). Called before setAdapter.
	public void addHeaderView(View v) {
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
		mHeaderFrame = new HeaderFrame(getContext());
		mHeaderFrame.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Without a header the adapter goes in unwrapped, so positions then match the caller's
		// adapter.
		super.setAdapter(adapter == null || mHeaderFrame == null ? adapter : new HeaderAdapter(adapter));
	}

	/** Holds the header and measures it across all columns. */
	private class HeaderFrame extends FrameLayout {
		HeaderFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MyGridView.this.getMeasuredWidth() - MyGridView.this.getPaddingLeft()
					- MyGridView.this.getPaddingRight();
			// Before the grid is first measured its width is 0, and the frame keeps the spec it
			// was given.
			if (width > 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Fills the rest of the header row, as tall as the header. */
	private class Filler extends View {
		Filler(Context context) {
			super(context);
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the width the grid gives the cell and the header's last measured height, so
			// the whole first row is as tall as the header.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderFrame.getMeasuredHeight());
		}
	}

	// Puts the header row before the given adapter's items. Observers are registered on the
	// given adapter, so its notifyDataSetChanged reaches the grid.
	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter mWrapped;
		private final HeaderFrame mFrame = mHeaderFrame;
		private final int mOffset = mColumns;

		HeaderAdapter(ListAdapter wrapped) {
			mWrapped = wrapped;
		}

		@Override
		public int getCount() {
			// With 3 columns and 10 wrapped items the grid sees 13 positions, and position 4 is
			// wrapped item 1.
			return mOffset + mWrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < mOffset ? null : mWrapped.getItem(position - mOffset);
		}

		@Override
		public long getItemId(int position) {
			return position < mOffset ? -1 : mWrapped.getItemId(position - mOffset);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header and fillers are never enabled, so touches on the first row are not reported
			// as item clicks.
			return position >= mOffset && mWrapped.isEnabled(position - mOffset);
		}

		// the header and the fillers get a type each after the wrapped adapter's types
		@Override
		public int getViewTypeCount() {
			return mWrapped.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < mOffset) {
				// If the wrapped adapter has one type (0), the header is type 1 and fillers are
				// type 2, so recycled views of different kinds never mix.
				return mWrapped.getViewTypeCount() + (position == 0 ? 0 : 1);
			}
			return mWrapped.getItemViewType(position - mOffset);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return mFrame;
			} else if (position < mOffset) {
				// Only fillers have this type, so a converted view is already a Filler.
				return convertView != null ? convertView : new Filler(getContext());
			}
			return mWrapped.getView(position - mOffset, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mWrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mWrapped.unregisterDataSetObserver(observer);
		}
	}
}
