/*
 * Each call starts its own thread, so several downloads can run at once; the result reaches the
 * handler's thread as a Message, where the bitmap can be used.
 */
package com.neusoft.kora.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络下载图片：在新线程里下载，完成后给handler发一个消息，
 * 其Bundle里"picture"是图片(失败时为null)，"url"是图片地址。
 */
public class ImageGetFromHttp {

	public void downloadBitmap(final String url, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Any status other than 200 leaves bitmap null, and so does any exception (bad
					// url, timeout, undecodable data).
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putParcelable("picture", bitmap);
				b.putString("url", url);
				msg.setData(b);
				// Sent after the finally block, so the handler hears back even when the download
				// failed; the url lets it match the picture to its request.
				handler.sendMessage(msg);
			}
		}.start();
	}
}
