/*
 * Adapter for the recommend grid; it changes nothing in its parent and only passes the context on.
 */
package com.selsaro.ling2dworld.adapter;

import android.content.Context;

/**
 * Adapter of the recommend grid: the same rows, download button and detail opening as
 * CommonAdapter.
 */
public class RecommendAdapter extends CommonAdapter {

	public RecommendAdapter(Context c) {
		super(c);
	}
}
