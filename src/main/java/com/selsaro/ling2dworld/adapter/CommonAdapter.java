/*
 * Binds list rows that show an app's name, logo and star rating, and opens DetailActivity with the
 * row's id, name, package and logo URL when the logo is tapped. getExView1 fills the row and tags
 * the logo with its ItemModel. The base DAdapter then sets the download button state, and the
 * holder wires that button to the download actions. A touch listener darkens the logo while it is
 * pressed and starts the same detail screen on release.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.activity.DetailActivity;
import com.selsaro.ling2dworld.custom.MyImageView;
import com.selsaro.ling2dworld.model.ItemModel;

public class CommonAdapter extends DAdapter {
	private Context mContext;
	private ItemModel im;

	public CommonAdapter(Context c) {
		super(c);
		mContext = c;
	}

	@Override
	public int getDButtonId() {
		return R.id.iv_tj_zt;
	}

	/**
	 * Returns true for every event, so the view gets no separate click and the release itself
	 * opens the detail screen. The touched view must be a MyImageView whose tag is an ItemModel,
	 * or the casts fail.
	 */
	public View.OnTouchListener onTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				changeLight((MyImageView)v,-10);
				break;
			case MotionEvent.ACTION_UP:
				changeLight((MyImageView)v,0);
				ItemModel mCommonModel = (ItemModel) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("id", mCommonModel.app_id);
				bundle.putString("name", mCommonModel.name);
				bundle.putString("pack", mCommonModel.pack);
				bundle.putString("logo", mCommonModel.logo_url);
				Intent intent = new Intent(mContext, DetailActivity.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				break;
			case MotionEvent.ACTION_MOVE:
				changeLight((MyImageView)v,0);
				break;
			case MotionEvent.ACTION_CANCEL:
				changeLight((MyImageView)v,0);
				break;
			case MotionEvent.ACTION_SCROLL:
				changeLight((MyImageView)v,0);
				break;
			}
			return true;
		}
    	
    };
    
/**
 * Adds brightness to the red, green and blue offsets of an otherwise identity colour matrix. With
 * -10, a pixel with red 200 is drawn at 190, and 0 restores the original colours.
 */
private void changeLight(MyImageView imageview, int brightness) {
	ColorMatrix matrix = new ColorMatrix();
	matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0,
			brightness, 0, 0, 0, 1, 0, });
	imageview.setColorFilter(new ColorMatrixColorFilter(matrix));
}

	@Override
	public View getExView1(int position, View view, ViewGroup parent) {
		HoldView holdView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.list_item_test, null);
			holdView = new HoldView(this, view);
			view.setTag(holdView);
		} else {
			holdView = (HoldView) view.getTag();
		}
		// The logo is tagged with this ItemModel so the click reads the row's own item, since the
		// im field is overwritten by whichever row is bound next.
		im = (ItemModel) getItem(position);
		holdView.tv_name.setText(im.name);
		holdView.iv_logo.setImage(im.logo_url);
		// score must be a whole-number string such as "4", which gives four stars at rating 4.0,
		// because Integer.valueOf throws on "4.5".
		holdView.score.setNumStars(Integer.valueOf(im.score));
		holdView.score.setRating(Float.valueOf(im.score));
		holdView.iv_logo.setTag(im);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemModel mCommonModel = (ItemModel) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("id", mCommonModel.app_id);
				bundle.putString("name", mCommonModel.name);
				bundle.putString("pack", mCommonModel.pack);
				bundle.putString("logo", mCommonModel.logo_url);
				Intent intent = new Intent(mContext, DetailActivity.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		};
		holdView.iv_logo.setOnClickListener(l );
		return view;
	}

	public class HoldView extends DViewHolder {
		public MyImageView iv_logo;
		public TextView tv_name;
		public RatingBar score;

		public HoldView(DAdapter adapter, View v) {
			super(adapter, v, mContext);
			iv_logo = (MyImageView) v.findViewById(R.id.tj_logo);
			tv_name = (TextView) v.findViewById(R.id.tj_name);
			score = (RatingBar) v.findViewById(R.id.score);
		}
	}
}
