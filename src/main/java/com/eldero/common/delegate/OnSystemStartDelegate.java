package com.eldero.common.delegate;

/**
 * 系统启动和停止时的回调，由平台在启动后调用所有实现该接口的bean
 */
public interface OnSystemStartDelegate {

	/**
	 * 系统启动
	 */
	public void onStart();

	/**
	 * 系统停止
	 */
	public void onDestroyed();
}
