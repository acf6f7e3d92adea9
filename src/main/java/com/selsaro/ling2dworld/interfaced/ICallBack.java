package com.selsaro.ling2dworld.interfaced;

/**
 * 回調接口
 * 
 * 
 */
public interface ICallBack {
	/**
	 * 执行回调
	 */
	public void callBack();
}
