/*
 * Reads the current screen width in pixels from the display metrics of the given context.
 */
package com.neusoft.kora.utils;

import android.content.Context;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

	private Context context;

	public ScreenUtils(Context context) {
		this.context = context;
	}

	public int getWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
