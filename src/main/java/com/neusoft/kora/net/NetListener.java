package com.neusoft.kora.net;

import java.io.InputStream;

/**
 * Http访问结果监听器
 */
public interface NetListener {
	
	/**
	 * 错误结果监听
	 * 
	 * @param errorCode 错误代码
	 */
	void onError(int errorCode);
	
	/**
	 * 成功结果监听
	 * 
	 * @param data 服务器返回数据流
	 */
	void onFinish(InputStream data);
	
	/**
	 * 成功结果监听
	 * 
	 * @param data 返回数据
	 */
	void onFinish(String data);
	
	/**
	 * 取消请求
	 */
	void onCancel();
	
}
