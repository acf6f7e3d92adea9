/*
 * Base list adapter that keeps its own BaseModel list and answers count, item and id from it.
 * Every row is handed to the subclass's getExView. Callers fill the list with appendToList and
 * must call notifyDataSetChanged themselves. The inflater is ready for subclasses to build rows.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsaro.ling2dworld.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over its own copy of a BaseModel list. Subclasses build the rows in getExView.
 */
public abstract class MBaseAdapter extends BaseAdapter {
	protected LayoutInflater layoutInflater;
	private List<BaseModel> mList = new ArrayList<BaseModel>();

	public MBaseAdapter(Context c) {
		layoutInflater = LayoutInflater.from(c);
	}

	/**
	 * The adapter's own list. BaseView writes download info into its items.
	 */
	public List<BaseModel> getAdapteData() {
		return mList;
	}

	/**
	 * Copies the items in, so callers may hand the same list in again. Clear empties the list
	 * first; a null list adds nothing. Call notifyDataSetChanged afterwards.
	 */
	public void appendToList(List<? extends BaseModel> list, boolean clear) {
		if (clear) {
			mList.clear();
		}
		if (list != null) {
			mList.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after the list is cleared and refilled the same id can name a
		// different item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Adds no work of its own; subclasses implement getExView instead of overriding getView.
		return getExView(position, convertView, parent);
	}

	public abstract View getExView(int position, View convertView, ViewGroup parent);
}
