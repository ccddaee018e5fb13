/*
 * Bitmap helpers: JPEG-plus-Base64 encoding for upload, and downscaling to fit a bounding box.
 */
package com.neusoft.kora.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片处理
 */
public class Utils {

	/**
	 * 图片转JPEG的Base64字符串,用于上传
	 */
	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return new String(Base64.encode(out.toByteArray()));
	}

	/**
	 * 按比例缩小到不超过width*height,返回新图片(原图由调用者回收)
	 */
	public static Bitmap CutPicture(Bitmap image, int width, int height) {
		// Never enlarges. For example, 1600x960 into 800x800 uses scale 0.5 and gives 800x480,
		// with each side at least 1 px.
		float scale = Math.min(1f, Math.min((float) width / image.getWidth(), (float) height / image.getHeight()));
		int w = Math.max(1, Math.round(image.getWidth() * scale));
		int h = Math.max(1, Math.round(image.getHeight() * scale));
		Bitmap bitmap = Bitmap.createScaledBitmap(image, w, h, true);
		// createScaledBitmap may return the same bitmap when the size is unchanged; copying keeps
		// the result separate from the original.
		return bitmap == image ? image.copy(image.getConfig(), false) : bitmap;
	}
}
