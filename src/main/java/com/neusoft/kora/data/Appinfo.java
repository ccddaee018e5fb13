/*
 * Process-wide mutable state held in public statics: login flag, push client id, order flag, last
 * coordinates and position. Any code can read or overwrite these. The nested classes hold constant
 * codes for where a screen was opened from and broadcast action strings.
 */
package com.neusoft.kora.data;

import com.neusoft.kora.data.branch.PositionMsgData;

public class Appinfo {
	
	public static boolean isLogin = false;  //是否登录 true 登录  false 注销
	
	public static String cid = "";  //个推CID
	public static boolean iscid = false;  //是否获取到CID true 获取到CID  false 没获取到
	
	public static boolean ishaveorder = false;  //是否有订单  true 有订单  false 没订单
	
	public static double lat,lng;  // lat维度 lng经度
	
	/**
	 * Stays null until some code assigns it.
	 */
	public static PositionMsgData position;
	
	/**
	 * Distinct int codes from 0 to 4.
	 */
	public static class FromWhere{
		public static final int fdefault = 0;
		public static final int fmyOrder = 1;
		public static final int fmyHistory = 2;
		public static final int fcar = 3;
		public static final int fmyMessage = 4;
	}

	
	/**
	 * Sender and receiver must use the same constant, or a broadcast is never matched.
	 */
	public static class BroadcastMsg {
		public static final String ACTION_SHOW_BUTTON = "action_MenuActivity_MyOrderState";
		public static final String ACTION_CLOSE_MENU = "action_close_menu";
		public static final String ACTION_UPDATE_ORDER = "action_update_order";
		public static final String ACTION_LOGIN_STATUS = "action_login_status";

	}
}
