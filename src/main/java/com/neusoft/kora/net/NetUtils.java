/*
 * Sends one HTTP POST on a new background thread and reports the outcome to the NetListener from
 * that thread. The body is requestStr sent as JSON when it is set, and otherwise postData encoded
 * as a form. cancelRequest sets a volatile flag and disconnects, and that flag suppresses every
 * later callback.
 */
package com.neusoft.kora.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Http访问类,在后台线程以表单方式POST请求,结果交给NetListener
 */
public class NetUtils {

	private String url;
	private Hashtable<String, String> postData;
	private String requestStr;
	private NetListener listener;
	private volatile boolean canceled = false;
	private HttpURLConnection conn;

	public NetUtils(String url, int requestType) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPostData(Hashtable<String, String> postData) {
		this.postData = postData;
	}

	public void setRequestStr(String requestStr) {
		this.requestStr = requestStr;
	}

	public void setListense(NetListener listener) {
		this.listener = listener;
	}

	/**
	 * 异步请求
	 */
	public void requestWithAsyn() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request();
			}
		}, "NetUtils").start();
	}

	private void request() {
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read waits are 15 s and 30 s; a timeout throws and is reported as
			// onError(-1).
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", requestStr != null ? "application/json; charset=UTF-8"
					: "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write((requestStr != null ? requestStr : formData()).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Skips the callbacks if cancelRequest ran while the request was in flight.
			if (canceled) {
				return;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 reports that status code and reads no body.
				listener.onError(code);
				return;
			}
			InputStream in = conn.getInputStream();
			// The whole body is read into memory before the connection is released, and the
			// listener gets a new in-memory stream of it.
			String data = StreamUtils.toString(in);
			in.close();
			if (!canceled) {
				listener.onFinish(new ByteArrayInputStream(data.getBytes()));
			}
		} catch (Exception e) {
			// The disconnect in cancelRequest makes the pending I/O throw; that case ends up here
			// and is not reported.
			if (!canceled) {
				listener.onError(-1);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String formData() throws Exception {
		StringBuilder buf = new StringBuilder();
		if (postData != null) {
			for (Map.Entry<String, String> e : postData.entrySet()) {
				if (buf.length() > 0) {
					buf.append('&');
				}
				// Example: key a with value "x y" becomes a=x+y, with pairs joined by &. Hashtable
				// order is not fixed, and with no postData the body is empty.
				buf.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return buf.toString();
	}

	/**
	 * 取消请求,结果不再回调
	 */
	public void cancelRequest() {
		canceled = true;
		if (conn != null) {
			conn.disconnect();
		}
	}
}
