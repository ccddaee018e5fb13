/*
 * Bound service that runs a one-second ticker thread while a client is bound. Binding starts the
 * thread with no order, listener or handler. The client then calls startCommunication again
 * through LocalBinder to supply them, and the running thread reads the new values on its next
 * tick. Each tick sends message 1 to the handler; in state 2 it also counts ticks and periodically
 * requests order info, whose reply reaches httpListener. Unbinding stops the thread and resets
 * state to 0.
 */
package com.neusoft.kora.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;

import java.util.Hashtable;

/**
 * 小车功能Service
 */
public class CarFunctionService extends Service {
	private HttpListener httpListener;
	private Order mOrder;
	private MyThread mMyThread;
	private Handler timehandler;

	/**
	 * Ticks between two order-info requests in state 2.
	 */
	private int CHARGER_COUNT = 10;
	/**
	 * Current position in the tick cycle. It starts at the limit, so the first state-2 tick sends
	 * a request at once.
	 */
	private int charger_count = 10;
	private int state = 0;

	@Override
	public void onCreate() {

	}

	public class LocalBinder extends Binder {
		public CarFunctionService getService() {
			return CarFunctionService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// State 0 makes startCommunication skip the order-status checks, so the null order is
		// never dereferenced here.
		startCommunication(null, null, 0, null);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopCommunication();
		return super.onUnbind(intent);
	}

	/**
	 * 
	 * <b>描述：</b>启动通讯线程.
	 * 
	 * @param mOrder
	 *            订单参数
	 * @param httpListener
	 *            网络监听器
	 * @param state
	 *            充电状态
	 * @param timehandler
	 */
	public void startCommunication(Order mOrder, HttpListener httpListener, int state,
			Handler timehandler) {
		this.mOrder = mOrder;
		this.httpListener = httpListener;
		this.state = state;
		this.timehandler = timehandler;
		// Order status 1 or 4 sets a 5-tick interval and status 2 a 10-tick interval. Any other
		// status keeps the previous interval. The state test comes first, so the order is read
		// only in state 2.
		if (state == 2 && "1".equals(mOrder.getOrderStatus())) {
			CHARGER_COUNT = 5;
			charger_count = 5;
		} else if (state == 2 && "2".equals(mOrder.getOrderStatus())) {
			CHARGER_COUNT = 10;
			charger_count = 10;
		} else if (state == 2 && "4".equals(mOrder.getOrderStatus())) {
			CHARGER_COUNT = 5;
			charger_count = 5;
		}
		// One thread ticks at a time. Later calls just replace the fields it reads on each tick;
		// stopCommunication clears mMyThread, so the next call starts a new thread while the
		// stopped one ends after its sleep.
		if (mMyThread == null) {
			mMyThread = new MyThread();
			mMyThread.setIsrun(true);
			mMyThread.start();
		}
	}

	public void stopCommunication() {
		// With state 0, any later tick of the old thread skips the counting and request branch.
		state = 0;
		if (mMyThread != null) {
			mMyThread.setIsrun(false);
			mMyThread = null;
		}
	}

	class MyThread extends Thread {
		private boolean isrun = false;

		public void setIsrun(boolean isrun) {
			this.isrun = isrun;
		}

		@Override
		public void run() {
			try {
				while (isrun) {

					if (state == 2) {
						// Example with limit 5: the counter at 5 resets to 1 and sends a request,
						// then counts 2, 3, 4, 5 over the next four ticks, so a request goes out
						// every fifth second.
						if (charger_count < CHARGER_COUNT) {
							charger_count++;
						} else {
							charger_count = 1;
							chargeOrderGetInfo();
						}
					}

					// Message 1 is sent on every tick, whatever the state.
					if (timehandler != null) {
						timehandler.sendEmptyMessage(1);
					}
					sleep(1000);
				}
				// The reference is cleared only if no newer thread has replaced it, so a restart
				// made meanwhile is kept.
				if (mMyThread == this) {
					mMyThread = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 订单状态查询服务
	 */
	public void chargeOrderGetInfo() {
		// 获取订单相关信息,继续查询
		if (mOrder == null || httpListener == null) {
			// Without an order or a listener there is nothing to query or report to. The token and
			// order-id checks below likewise skip the request when either value is null or empty.
			return;
		}
		if (NetControl.getToken() == null) {
			return;
		}
		if ("".equals(NetControl.getToken())) {
			return;
		}
		if (mOrder.getOrderId() == null) {
			return;
		}
		if ("".equals(mOrder.getOrderId())) {
			return;
		}
		// A new NetControl is built for each request. The answer reaches the caller only through
		// httpListener, not as a return value.
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("token", NetControl.getToken());
		hashtable.put("orderId", mOrder.getOrderId());
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_CHARGEORDER_GETINFO, hashtable);
	}

	public Order getmOrder() {
		return mOrder;
	}

	public void setmOrder(Order mOrder) {
		this.mOrder = mOrder;
	}

	public HttpListener getHttpListener() {
		return httpListener;
	}

	public void setHttpListener(HttpListener httpListener) {
		this.httpListener = httpListener;
	}

}
