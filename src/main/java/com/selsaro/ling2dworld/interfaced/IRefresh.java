/*
 * Callback asking a listener to refresh, given an int position.
 */
package com.selsaro.ling2dworld.interfaced;

public interface IRefresh {
	public void refresh(int pos);
}
