package com.neusoft.kora.net;

/**
 * 常量声明类
 */
public class ActionConst {
	
	/**
	 * 网络响应Action
	 */
	public static final String ACTION_RESPONSE = "android.intent.action.MYNET_RESPONSE";
	
	
	
	/**
	 * 服务器IP地址
	 */
	public static  String serverIp = "203.0.113.10";

	/**
	 * 服务器端口
	 */
	public static  int connServerPort = 8089;
	/**
	 * 服务器地址
	 */
	public static  String httpserver = "http://203.0.113.20:10081";

	/**
	 * 服务器ip
	 */
	public static  String httpserverIp = httpserver + "/rental-app";
	
}
