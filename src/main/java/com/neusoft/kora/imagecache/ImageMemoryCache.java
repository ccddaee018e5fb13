/*
 * Holds decoded bitmaps in memory keyed by url, in an LruCache whose limit is counted in bytes.
 */
package com.neusoft.kora.imagecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片的内存缓存：按url存Bitmap，最多用应用可用内存的1/8，超出时丢掉最久没用的。
 */
public class ImageMemoryCache {

	private LruCache<String, Bitmap> mLruCache;

	public ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes, so a class of 64 gives 1024*1024*64/8 = 8,388,608 bytes,
		// about 8 MB.
		int cacheSize = 1024 * 1024 * memClass / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizing each entry by its bitmap's bytes makes the limit above a byte count
				// rather than an entry count.
				return value.getByteCount();
			}
		};
	}

	/**
	 * 从缓存中获取图片，没有时返回null
	 */
	public Bitmap getBitmapFromCache(String url) {
		return mLruCache.get(url);
	}

	/**
	 * 添加图片到缓存
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		// LruCache throws on a null value, so a failed download is simply not cached.
		if (bitmap != null) {
			mLruCache.put(url, bitmap);
		}
	}
}
