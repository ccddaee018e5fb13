/*
 * Sends requests through NetControl to an in-process JDK HttpServer on a loopback port and checks
 * what arrives and what reaches the HttpListener. setUp starts a server whose one handler records
 * the request path and URL-decoded body and always answers a fixed success JSON. Each test points
 * ActionConst.httpserverIp at that port, and tearDown restores the saved address for other tests.
 * The listener's callbacks write fields that the test thread polls while idling Robolectric's main
 * looper, where replies are delivered.
 */
package com.neusoft.kora.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/** NetControl through NetUtils to a loopback listener and back. */
@RunWith(RobolectricTestRunner.class)
public class NetControlTest {

	private HttpServer server;
	private String path, body;
	private String saved;
	/**
	 * Both stay null until a callback fires; waitForReply polls on finishedCode.
	 */
	private Integer finishedCode, errorCode;
	private String reply;
	/**
	 * A thread-safe list because the callbacks and the polling loop need not share a thread;
	 * offMain records whether any onFinish ran off the main looper.
	 */
	private final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
	private boolean offMain;

	@Before
	public void setUp() throws Exception {
		saved = ActionConst.httpserverIp;
		// Port 0 takes any free port, read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			// The \A delimiter reads the whole body as one token; decoding it lets tests look for
			// raw text such as "好 & 坏".
			body = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
			byte[] out = "{\"result\":\"1\",\"msg\":[\"成功\"]}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		ActionConst.httpserverIp = saved;
	}

	private NetControl control() {
		// A fresh NetControl whose listener fills the test's fields.
		NetControl net = new NetControl(RuntimeEnvironment.getApplication());
		net.setHttpListener(new HttpListener() {
			@Override
			public void onError(int requestId, ErrorData errorData) {
				finishedCode = requestId;
				errorCode = errorData.getErrorcode();
			}

			@Override
			public void onFinish(int requestId, String responseData) {
				finishedCode = requestId;
				reply = responseData;
				codes.add(requestId);
				// |= keeps offMain true once any reply arrives off the main thread.
				offMain |= Looper.myLooper() != Looper.getMainLooper();
			}
		});
		return net;
	}

	private void waitForReply() throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s; each round idles the main looper so a reply
		// posted there is delivered.
		for (int i = 0; i < 200 && finishedCode == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void formFieldsArriveAndTheReplyReachesTheListener() throws Exception {
		ActionConst.httpserverIp = "http://127.0.0.1:" + server.getAddress().getPort() + "/rental-app";
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("phoneNo", "13800138000");
		params.put("content", "好 & 坏");
		control().sendRequest(NetControl.KORA_LOGIN, params);
		waitForReply();
		// KORA_LOGIN goes to services/user/login under the configured prefix.
		assertEquals("/rental-app/services/user/login", path);
		assertTrue(body, body.contains("phoneNo=13800138000"));
		// The ampersand and spaces survive the form encoding and come back as typed.
		assertTrue(body, body.contains("content=好 & 坏"));
		assertEquals(Integer.valueOf(NetControl.KORA_LOGIN), finishedCode);
		assertEquals("{\"result\":\"1\",\"msg\":[\"成功\"]}", reply);
		assertNull(errorCode);
	}

	/** Another instance's thread choice leaves this one's alone; a reply keeps its own request's code. */
	@Test
	public void eachReplyComesOnTheMainThreadWithItsOwnCode() throws Exception {
		ActionConst.httpserverIp = "http://127.0.0.1:" + server.getAddress().getPort() + "/rental-app";
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("phoneNo", "13800138000");
		NetControl net = control();
		// A second instance built with false must not change how the first delivers replies.
		new NetControl(RuntimeEnvironment.getApplication(), false);
		net.sendRequest(NetControl.KORA_LOGIN, params);
		// Spin without idling the main looper until the first reply is queued there, so the second
		// request goes out while that reply is still pending.
		for (int i = 0; i < 200 && codes.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(25); // until the first reply waits on the main thread
		}
		net.sendRequest(NetControl.KORA_REGISTER, params);
		for (int i = 0; i < 200 && codes.size() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Replies arrive in order, each with its own request code, and none off the main thread.
		assertEquals(Arrays.asList(NetControl.KORA_LOGIN, NetControl.KORA_REGISTER), codes);
		assertFalse(offMain);
	}
}
