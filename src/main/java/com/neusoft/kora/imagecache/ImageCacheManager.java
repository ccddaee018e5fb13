/*
 * Fetches a bitmap for a URL through three tiers: the memory cache, then the file cache, then an
 * HTTP download. Each outcome is sent to the caller's Handler as a Message whose Bundle holds
 * "picture" and a "type" of 1 for a memory hit, 2 for a file hit or 3 for a download. File hits
 * are promoted into memory, and downloaded bitmaps are saved to both caches. The handler field is
 * shared by all calls and names the reply target for returnPicture.
 */
package com.neusoft.kora.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * <pre>
 *  图片获取和缓存类
 * </pre>
 *
 */
public class ImageCacheManager {
	
	/** handler */
	private Handler handler;
	/**  内存缓存   */
	private ImageMemoryCache memoryCache;
	/** 文件缓存 */
	private ImageFileCache fileCache;
	
	public ImageCacheManager(Context context) {
		memoryCache=new ImageMemoryCache(context);
		fileCache=new ImageFileCache();
	}
	
	/**
	 * 通过URL获取图片
	 * @param url
	 * @param handler
	 */
	public void getBitmap(String url,Handler handler){
		// Replies go to the handler passed with this call; a download's reply goes to the handler
		// of the call that started it.
		this.handler = handler;
		Bitmap bitmap=memoryCache.getBitmapFromCache(url);
		if(bitmap==null){
			bitmap=fileCache.getImage(url);
			if(bitmap==null){
				ImageGetFromHttp getPhoto=new  ImageGetFromHttp();
				final Handler requester = handler;
				getPhoto.downloadBitmap(url, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Another getBitmap call may have replaced the handler field while this
						// download ran, so the original requester is restored before replying.
						ImageCacheManager.this.handler = requester;
						downloadHandler.handleMessage(msg);
					}
				});
			}else{
				memoryCache.addBitmapToCache(url, bitmap);
				returnPicture(bitmap,2);
			}
		}else{
			returnPicture(bitmap,1);
		}
	}
	
	/**
	 * 异步请求 回调 方法
	 */
	@SuppressLint("HandlerLeak")
	private Handler downloadHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = msg.getData().getParcelable("picture");
			String url=msg.getData().getString("url");
			if(bitmap!=null){
				fileCache.saveBitmap(bitmap, url);
				memoryCache.addBitmapToCache(url, bitmap);
			}	
			// A failed download still replies with type 3 and a null picture, so callers must
			// check for null.
			returnPicture(bitmap,3);
		}
	};
	
	public void returnPicture(Bitmap bitmap,int type) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putParcelable("picture", bitmap);
		b.putInt("type",type);
		msg.setData(b);
		// The handler field is set only by getBitmap, so calling returnPicture before any
		// getBitmap call fails.
		handler.sendMessage(msg);
		
	}
	
}
