/*
 * Pages through a list of image URLs, one MyImageView per page. instantiateItem inflates a page,
 * loads its image, adds it to the container and returns the view itself as the page key. That is
 * why isViewFromObject compares by identity and destroyItem can cast the key back to a View to
 * remove it.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.MyImageView;

import java.util.ArrayList;

public class DetailAapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> picsList;
	private ViewPager viewPager;
	private LayoutInflater layoutInflater;

	public DetailAapter(Context c, ArrayList<String> list, ViewPager view) {
		context = c;
		if (list != null) {
			picsList = list;
		}
		viewPager = view;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return picsList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page is inflated fresh rather than reused, and its holder is not kept once the
		// image is set.
		View view = layoutInflater.inflate(R.layout.detail_viewpager_item, null);
		HoldView hv = new HoldView(view);
		hv.iv_pic.setImage(picsList.get(position));
		container.addView(view);
		return view;
	}

	public class HoldView {
		public MyImageView iv_pic;

		public HoldView(View v) {
			iv_pic = (MyImageView) v.findViewById(R.id.iv_detail_item);
		}
	}
}
