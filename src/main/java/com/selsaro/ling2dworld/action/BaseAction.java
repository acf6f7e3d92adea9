/*
 * Groups the two callback shapes that GetDataAction reports to. One receives a parsed list and the
 * other one ResultModel, and each has an error method for any failure.
 */
package com.selsaro.ling2dworld.action;

import com.selsaro.ling2dworld.model.ResultModel;

import java.util.List;

/**
 * Callback interfaces for the store requests. Every callback runs on the main thread.
 */
public class BaseAction {

	/**
	 * Answer of a request that returns a JSON array.
	 */
	public interface IAnsyCallBackListData<T> {
		void ansyCallBackListDataSuccess(List<T> listData);

		void ansyCallBackListDataError();
	}

	/**
	 * Answer of a request that returns one JSON object.
	 */
	public interface IAnsyCallBackResultData {
		void ansyCallBackListDataSuccess(ResultModel resultData);

		void ansyCallBackResultDataError();
	}
}
