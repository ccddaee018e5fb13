/*
 * Converts between dp and pixel units and reports screen width and height in both, using display
 * metrics and the window manager read from the application context. The constructor fills static
 * fields, so every instance shares the same scale, density and window manager, and the latest
 * constructor call sets them. The instance returned by getDensityUtil is built once and then
 * reused.
 */
package com.neusoft.kora.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtil {
	private static final String TAG = "KORA";
	private static DisplayMetrics dm;
	private static float dmDensityDpi = 0.0f;
	private static float scale = 0.0f; // 屏幕密度 例如：1.5
	private static WindowManager wm;

	private static volatile DensityUtil instance = null;

	public static DensityUtil getDensityUtil(Context context) { // 双重校验机制 单例模式
		if (instance == null) {
			synchronized (DensityUtil.class) {
				if (instance == null) {
					instance = new DensityUtil(context);
				}
			}
		}
		return instance;
	}

	public DensityUtil(Context context) {
		super();
		dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		setDmDensityDpi(dm.densityDpi);
		scale = context.getResources().getDisplayMetrics().density;
		wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}

	public static float getDmDensityDpi() {
		return dmDensityDpi;
	}

	public static void setDmDensityDpi(float dmDensityDpi) {
		DensityUtil.dmDensityDpi = dmDensityDpi;
	}

	public float getWidthdp() {
		return px2dip(wm.getDefaultDisplay().getWidth());
	}

	public float getHeightdp() {
		return px2dip(wm.getDefaultDisplay().getHeight());
	}

	public float getWidthpx() {
		return wm.getDefaultDisplay().getWidth();
	}

	public float getHeightpx() {
		return wm.getDefaultDisplay().getHeight();
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dipValue) {
		// Adds 0.5 before truncating, which rounds to the nearest pixel: at scale 1.5, 10 dp gives
		// 15.5, which truncates to 15.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(float pxValue) {
		// Uses the same rounding in reverse: 100 px at scale 1.5 is 66.67, plus 0.5 truncates to
		// 67.
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public String toString() {
		return " dmDensityDpi:" + dmDensityDpi;
	}
}
