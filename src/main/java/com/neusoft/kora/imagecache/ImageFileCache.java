/*
 * Keeps bitmaps as PNG files on external storage so they outlive the process. getFile maps a url
 * to a file, saveBitmap writes through it and getImage decodes from it; both do nothing when
 * storage is not mounted or the url is null.
 */
package com.neusoft.kora.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片的文件缓存：存在SD卡的kora/ImgCach目录下，文件名取自url最后的部分加上url的hash。
 * SD卡不可用时什么也不存，也取不到。
 */
public class ImageFileCache {

	private static final String CACHE_DIR = "kora/ImgCach";

	/**
	 * 从文件缓存中获取图片，没有时返回null
	 */
	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		// decodeFile returns null when the file can't be decoded, so callers get null for a
		// damaged entry just as for a missing one.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * 将图片存入文件缓存
	 */
	public void saveBitmap(Bitmap bm, String url) {
		File file = getFile(url);
		if (bm == null || file == null) {
			return;
		}
		File dir = file.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** url对应的缓存文件，SD卡不可用时为null */
	private File getFile(String url) {
		if (url == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + name);
	}
}
