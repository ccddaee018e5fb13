/*
 * Maps a numeric result code to a fixed Chinese message through one switch. Codes 204, 206, 400
 * and 401 share the same generic failure text.
 */
package com.neusoft.kora.net;

/**
 * 错误码处理类
 * 
 */
public class ResultCode {

	public static String returnMsg(int code) {
		// Any code without a case is returned as this empty string, never null.
		String msg = "";
		switch (code) {
		case 200:
			msg = "成功";
			break;
		case 204:
			msg = "服务器处理失败";
			break;
		case 206:
			msg = "服务器处理失败";
			break;
		case 400:
			msg = "服务器处理失败";
			break;
		case 401:
			msg = "服务器处理失败";
			break;
		case 402:
			msg = "服务器处理失败,用户身份验证错误";
			break;
		case 403:
			msg = "服务器处理失败,用户服务已停用,无法使用服务";
			break;
		case 404:
			msg = "服务器处理失败,用户登录超时,需要重新登录";
			break;
		case 405:
			msg = "服务器处理失败,用户未激活";
			break;
		case 406:
			msg = "服务器处理失败,sessionId无效";
			break;
		case 500:
			msg = "服务器处理失败,服务器内部错误";
			break;
		case 501:
			msg = "服务器处理失败,服务器链接数据库失败";
			break;
		case 601:
			msg = "登录失败，用户名或密码错误";
			break;
		}
		return msg;
	}
}
