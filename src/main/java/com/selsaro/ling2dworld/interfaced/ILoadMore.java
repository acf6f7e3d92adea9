/*
 * Callback telling a listener whether more items can be loaded.
 */
package com.selsaro.ling2dworld.interfaced;

public interface ILoadMore {
	public void loadMore(boolean more);
}
