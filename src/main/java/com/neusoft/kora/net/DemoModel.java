package com.neusoft.kora.net;

/**
 * 测试数据模拟类
 */
public class DemoModel {
	
	
	/**
	 * 获得模拟数据
	 * 
	 * @param requestData 请求的数据实体
	 * @return
	 */
	public static String getDemoData(RequestData requestData){
		return "";
	}
}
