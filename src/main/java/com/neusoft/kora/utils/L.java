/*
 * Static logging facade that forwards messages to MyLog under either the fixed tag or a tag the
 * caller gives. It drops every message while isDebug is false.
 */
package com.neusoft.kora.utils;

import com.neusoft.kora.lib.MyLog;

public class L {
	/**
	 * Throws so that even a reflective call cannot create an instance.
	 */
	private L() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * Public and mutable, and read on each call, so a change applies to all later messages.
	 */
	public static boolean isDebug = true;// 是否需要打印bug，可以在application的onCreate函数里面初始化
	private static final String TAG = "kora";

	public static void i(String msg) {
		if (isDebug)
			MyLog.i(TAG, msg);
	}

	public static void d(String msg) {
		if (isDebug)
			MyLog.d(TAG, msg);
	}

	public static void e(String msg) {
		if (isDebug)
			MyLog.e(TAG, msg);
	}

	public static void v(String msg) {
		if (isDebug)
			MyLog.v(TAG, msg);
	}

	public static void w(String msg) {
		if (isDebug)
			MyLog.w(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			MyLog.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			MyLog.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			MyLog.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (isDebug)
			MyLog.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (isDebug)
			MyLog.w(tag, msg);
	}

}
