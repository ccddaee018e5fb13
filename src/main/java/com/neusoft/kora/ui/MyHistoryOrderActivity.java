/*
 * Shows a user's order history in two paged lists, rental orders and charge orders, with two image
 * tabs that switch which list is visible. A tab click asks for a page only when that tab's list is
 * still empty; scrolling to the bottom of the visible list asks for the next page. Each request
 * goes through NetControl, and the shared httpListener parses the JSON reply into the mResult
 * field. The listener then posts message 1 or 2 to reqhandler, which adds the new rows, sets up
 * the adapter and moves the page counter forward. While a request is pending, a Timer posts
 * message 100 every 200 ms to animate the wait overlay.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.OrderListHAdapter;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.data.order.OrderList;
import com.neusoft.kora.lib.XListView;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyHistoryOrderActivity extends BaseActivity implements
		View.OnClickListener {

	// loading图片
	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	/**
	 * Exists only while the wait overlay is shown. Each tick raises m_idNum, and the handler shows
	 * frame m_idNum % 19, so tick 20 shows load1.
	 */
	private Timer m_timer;
	private int m_idNum;
	private int[] m_waitViewId = {
			R.drawable.load0, R.drawable.load1, R.drawable.load2,
			R.drawable.load3, R.drawable.load4, R.drawable.load5,
			R.drawable.load6, R.drawable.load7, R.drawable.load8,
			R.drawable.load9, R.drawable.load10, R.drawable.load11,
			R.drawable.load12, R.drawable.load13, R.drawable.load14,
			R.drawable.load15, R.drawable.load16, R.drawable.load17,
			R.drawable.load18 };

	ImageView m_ivBack;
	TextView m_tvTitle;

	private ImageView image_car;
	private ImageView image_stop;

	/**
	 * Both request types write their reply here, and the handler reads whatever reply was parsed
	 * last.
	 */
	private OrderList mResult;
	private OrderListHAdapter adapter1;// Car
	/**
	 * Stays null until the first successful rental reply. The handler reads null as "nothing ever
	 * loaded" when deciding to show the no-result panel.
	 */
	private List<Order> mOrderList1 = null;
	private XListView carListView = null;
	/**
	 * Page number for the next rental request. It starts at 1 and rises only after a reply with a
	 * full page.
	 */
	private int m_page1 = 1;
	private OrderListHAdapter adapter2;// Stop
	private List<Order> mOrderList2 = null;
	private XListView stopListView = null;
	private int m_page2 = 1;
	/**
	 * Page size sent to the server. A reply with fewer rows than this marks the last page.
	 */
	private int m_count_per_page = 12;
	private RelativeLayout m_nofindresult_rl;
	/**
	 * Also passed to OrderListHAdapter, so each adapter takes the tab value current when it is
	 * built or refilled.
	 */
	private int car_stop_type = 1; // 1，用车 2，停车
	private TextView sep_line1;

	private Toast m_toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car_list);
		initView();
		mResult = new OrderList();
		setListener();
		// "type" "1" opens the car tab; otherwise the screen opens on the charging tab.
		if ("1".equals(getIntent().getStringExtra("type"))) {
			this.onclickImageCar();
		} else {
			this.onclickImageStop();
		}
	}

	private void initView() {

		m_rlWait = (RelativeLayout) this.findViewById(R.id.rl_login_wait);
		m_rlWait.setOnClickListener(null);// 此处主要防止clickable造成的问题
		m_ivWait = (ImageView) this.findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) this.findViewById(R.id.tv_wait_msg);

		m_ivBack = (ImageView) this.findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) this.findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.order_history);

		// Both lists load by pulling up only. Their listeners' toRequest starts the next page
		// fetch.
		carListView = (XListView) findViewById(R.id.lv);
		carListView.setPullLoadEnable(true);
		carListView.setXListViewListener(carListListener);
		carListView.setPullRefreshEnable(false);// 没有下拉刷新

		stopListView = (XListView) findViewById(R.id.lv1);
		stopListView.setPullLoadEnable(true);
		stopListView.setXListViewListener(stopListListener);
		stopListView.setPullRefreshEnable(false);// 没有下拉刷新
		sep_line1 = (TextView) this.findViewById(R.id.sep_line1);

		image_car = (ImageView) findViewById(R.id.image_car);
		image_stop = (ImageView) findViewById(R.id.image_stop);
		image_car.setOnClickListener(this);
		image_stop.setOnClickListener(this);

		m_nofindresult_rl = (RelativeLayout) findViewById(R.id.nofindresult_rl);
		m_nofindresult_rl.setVisibility(View.GONE);

	}

	private void setListener() {
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (Appinfo.isLogin) {
					// The row position is lowered by one before indexing mOrderList1, so row
					// position 1 maps to the first loaded order.
					Order order = mOrderList1.get(position - 1);
					if (order != null) {
						// Status "8" opens the finished-order detail screen; any other status
						// opens the cancel variant. Both get the whole Order as a Serializable
						// extra.
						if (order.getOrderStatus().equals("8")) {
							// 完成
							intent = new Intent(getApplication(),
									OrderDetailNewActivity.class);
						} else {
							intent = new Intent(getApplication(),
									OrderDetailNewActivityCancel.class);
						}
						Bundle b = new Bundle();
						b.putSerializable("order", order);
						intent.putExtras(b);
						startActivity(intent);
						MyHistoryOrderActivity.this.overridePendingTransition(
								R.anim.right_in, R.anim.default_out);
					}
				} else {
					// When logged out, a tap opens the login screen instead, and no order is
					// passed.
					Intent intent = new Intent(getApplication(),
							LoginActivity.class);
					startActivity(intent);
					MyHistoryOrderActivity.this.overridePendingTransition(
							R.anim.right_in, R.anim.default_out);
				}
			}
		});
		stopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (Appinfo.isLogin) {
					Order order = mOrderList2.get(position - 1);
					if (order != null) {
						// The charge list works the same way, but "16" is the finished status
						// here.
						if (order.getOrderStatus().equals("16")) {
							// 充电完成
							intent = new Intent(getApplication(),
									OrderDetailChargingNewActivity.class);
						} else {
							intent = new Intent(getApplication(),
									OrderDetailChargingNewActivityCancel.class);
						}
						Bundle b = new Bundle();
						b.putSerializable("order", order);
						intent.putExtras(b);
						startActivity(intent);
						MyHistoryOrderActivity.this.overridePendingTransition(
								R.anim.right_in, R.anim.default_out);
					}
				} else {
					Intent intent = new Intent(getApplication(),
							LoginActivity.class);
					startActivity(intent);
					MyHistoryOrderActivity.this.overridePendingTransition(
							R.anim.right_in, R.anim.default_out);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_car:
			this.onclickImageCar();
			break;
		case R.id.image_stop:
			this.onclickImageStop();
			break;
		case R.id.btn_back:
			this.onBackPressed();
			break;
		}
	}

	private void onclickImageCar() {
		sep_line1.setVisibility(View.VISIBLE);
		m_nofindresult_rl.setVisibility(View.GONE);
		// Switching back to a tab that already has rows sends no request and keeps the pages
		// loaded so far.
		if (mOrderList1 == null || mOrderList1.size() == 0) {
			getData();
		}
		imageState(R.id.image_car);
	}

	private void onclickImageStop() {
		sep_line1.setVisibility(View.VISIBLE);
		m_nofindresult_rl.setVisibility(View.GONE);
		if (mOrderList2 == null || mOrderList2.size() == 0) {
			getChargingData();
		}
		imageState(R.id.image_stop);
	}

	/**
	 * Marks the active tab by making it unclickable, so tapping it again does nothing. Only the
	 * other tab stays clickable to switch back.
	 */
	public void imageState(int id) {
		switch (id) {
		case R.id.image_car:
			car_stop_type = 1;
			image_car.setClickable(false);
			image_stop.setClickable(true);
			image_car.setImageResource(R.drawable.cark1g);
			image_stop.setImageResource(R.drawable.positionk1);
			carListView.setVisibility(View.VISIBLE);
			stopListView.setVisibility(View.GONE);
			break;
		case R.id.image_stop:
			car_stop_type = 2;
			image_car.setClickable(true);
			image_stop.setClickable(false);
			image_car.setImageResource(R.drawable.cark1);
			image_stop.setImageResource(R.drawable.positionk1g);
			carListView.setVisibility(View.GONE);
			stopListView.setVisibility(View.VISIBLE);
		}
	}

	XListView.IXListViewListener carListListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
		}

		@Override
		public void toRequest(int page, int countPerPage) {
			// The page and size arguments are ignored; the request uses m_page1 and
			// m_count_per_page instead.
			getData();
		}
	};

	/**
	 * Sends the rental history request for page m_page1 with the session token, then shows the
	 * wait overlay until the handler cancels it.
	 */
	private void getData() {
		Hashtable<String, String> body = new Hashtable<String, String>();

		body.put("countPerPage", String.valueOf(m_count_per_page));
		body.put("page", String.valueOf(m_page1));
		body.put("token", NetControl.getToken());

		// A new NetControl is made for each request, but they all report to the same httpListener,
		// which tells the replies apart by request type.
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_ORDER_LIST, body);
		
		showWaitDialog("正在获取数据,请等待...");
	}

	XListView.IXListViewListener stopListListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
		}

		@Override
		public void toRequest(int page, int countPerPage) {
			getChargingData();
		}
	};

	private void getChargingData() {
		Hashtable<String, String> body = new Hashtable<String, String>();

		body.put("countPerPage", String.valueOf(m_count_per_page));
		body.put("page", String.valueOf(m_page2));
		body.put("token", NetControl.getToken());

		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_CHARGEORDER_FINDHISTORY, body);
		showWaitDialog("正在获取数据,请等待...");
	}

	HttpListener httpListener = new HttpListener() {

		@Override
		public void onError(int requestType, ErrorData eData) {
			// Failures of either request type end up as message 400, so the handler cannot tell
			// which list failed.
			MyHistoryOrderActivity.this.reqhandler.sendEmptyMessage(400);
		}

		@Override
		public void onFinish(int requestType, String resData) {
			switch (requestType) {
			case NetControl.KORA_ORDER_LIST:
				L.i("KORA_ORDER_LIST:" + resData);
				Gson gson = new Gson();
				// The listener only parses and stores the reply; all view changes happen in
				// reqhandler.
				mResult = gson.fromJson(resData, OrderList.class);
				MyHistoryOrderActivity.this.reqhandler.sendEmptyMessage(1);
				break;
			case NetControl.KORA_CHARGEORDER_FINDHISTORY:
				L.i("KORA_CHARGEORDER_FINDHISTORY:" + resData);
				Gson gson1 = new Gson();
				mResult = gson1.fromJson(resData, OrderList.class);
				MyHistoryOrderActivity.this.reqhandler.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 请求失败！
			case 400:
				// Both checks hide the same separator, so it disappears if either list has never
				// loaded.
				if (mOrderList1 == null) {
					sep_line1.setVisibility(View.GONE);
				}
				if (mOrderList2 == null) {
					sep_line1.setVisibility(View.GONE);
				}
				MyHistoryOrderActivity.this.cancelWaitDialog();
				MyHistoryOrderActivity.this.showToast(ResultContent.NET_ERROR);
				break;
			// Timer tick: the wait image is changed here, in the handler, not in the TimerTask.
			case 100:
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 1:// order
				MyHistoryOrderActivity.this.cancelWaitDialog();
				// Result "1" means success; any other value, or a null parse, takes the error
				// branch.
				if (mResult != null && "1".equals(mResult.getResult())) {
					sep_line1.setVisibility(View.VISIBLE);
					m_nofindresult_rl.setVisibility(View.GONE);
					// 请求成功
					if (mOrderList1 == null) {
						// 初始化数据列表mOrderList
						mOrderList1 = new ArrayList<Order>();
					}
					if (adapter1 == null) {
						// 初始化数据分配器
						adapter1 = new OrderListHAdapter(
								MyHistoryOrderActivity.this, car_stop_type);
						carListView.setAdapter(adapter1);
					}

					// When the reply has no rental list, nothing is added. The last-page test
					// below is then false, so load-more stays on and m_page1 still advances.
					if (mResult.getBody().getHistoryRentalOrders() != null) {// 返回了数据
						mOrderList1.addAll(mResult.getBody()
								.getHistoryRentalOrders());
						adapter1.setData(mOrderList1, car_stop_type);
						sep_line1.setVisibility(View.VISIBLE);
					}
					// 判断是否是最后一页
					if (mResult.getBody().getHistoryRentalOrders() != null
							&& mResult.getBody().getHistoryRentalOrders()
									.size() < m_count_per_page) {
						carListView.setPullLoadEnable(false);
					} else {
						carListView.setPullLoadEnable(true);
						m_page1++;
					}
				} else {
					// 请求失败
					if (mResult != null && mResult.getResult() != null
							&& mResult.getMsg() != null) {
						// Result "12" only stops further paging and shows no message.
						if ("12".equals(mResult.getResult())) {
							carListView.setPullLoadEnable(false);
						} else {// 弹出系统提供的错误解析信息
							// The text from ResultInfo for the result code wins. Otherwise the
							// first server message is shown if it is not empty.
							String msgStr = ResultInfo.getResult(mResult
									.getResult());
							if (msgStr != null) {
								MyHistoryOrderActivity.this.showToast(msgStr);
							} else if (mResult != null
									&& mResult.getMsg() != null
									&& mResult.getMsg().length > 0
									&& mResult.getMsg()[0] != null
									&& !"".equals(mResult.getMsg()[0])) {
								MyHistoryOrderActivity.this
										.showToast(mResult.getMsg()[0]);
							}
						}
					}
				}
				// 页面显示无结果控制
				if (mOrderList1 == null) {
					m_nofindresult_rl.setVisibility(View.VISIBLE);
					sep_line1.setVisibility(View.GONE);
				}
				break;
			case 2:// 2 OrderChargings
				MyHistoryOrderActivity.this.cancelWaitDialog();
				if (mResult != null && "1".equals(mResult.getResult())) {
					sep_line1.setVisibility(View.VISIBLE);
					m_nofindresult_rl.setVisibility(View.GONE);
					// 请求成功
					if (mOrderList2 == null) {
						// 初始化数据列表mOrderList
						mOrderList2 = new ArrayList<Order>();
					}
					if (adapter2 == null) {
						// 初始化数据分配器
						adapter2 = new OrderListHAdapter(
								MyHistoryOrderActivity.this, car_stop_type);
						stopListView.setAdapter(adapter2);
					}

					// Same flow as the rental branch, using the charge list, adapter2 and m_page2.
					if (mResult.getBody().getChargeOrders() != null) {// 返回了数据
						mOrderList2.addAll(mResult.getBody().getChargeOrders());
						adapter2.setData(mOrderList2, car_stop_type);
						sep_line1.setVisibility(View.VISIBLE);
					}
					// 判断是否是最后一页
					if (mResult.getBody().getChargeOrders() != null
							&& mResult.getBody().getChargeOrders().size() < m_count_per_page) {
						stopListView.setPullLoadEnable(false);
					} else {
						stopListView.setPullLoadEnable(true);
						m_page2++;
					}
				} else {
					// 请求失败
					if (mResult != null && mResult.getResult() != null
							&& mResult.getMsg() != null) {
						// Here too, result "12" ends paging without a message.
						if ("12".equals(mResult.getResult())) {
							stopListView.setPullLoadEnable(false);
						} else {// 弹出系统提供的错误解析信息
							String msgStr = ResultInfo.getResult(mResult
									.getResult());
							if (msgStr != null) {
								MyHistoryOrderActivity.this.showToast(msgStr);
							} else if (mResult != null
									&& mResult.getMsg() != null
									&& mResult.getMsg().length > 0
									&& mResult.getMsg()[0] != null
									&& !"".equals(mResult.getMsg()[0])) {
								MyHistoryOrderActivity.this
										.showToast(mResult.getMsg()[0]);
							}
						}
					}
				}
				// 页面显示无结果控制
				if (mOrderList2 == null) {
					m_nofindresult_rl.setVisibility(View.VISIBLE);
					sep_line1.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	// 弹出toast提示信息
	private void showToast(String message) {
		// 移除之前的提示信息
		if (m_toast != null) {
			// The previous toast is cancelled first, so a new message replaces the old one instead
			// of waiting in a queue.
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(MyHistoryOrderActivity.this, message,
				Toast.LENGTH_LONG);
		m_toast.show();
	}

	/**
	 * Shows the overlay with msg and starts a new animation timer. Any older timer is cancelled
	 * first, so only one posts ticks.
	 */
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		// The first tick comes after 200 ms and then every 200 ms. The task only counts and posts
		// message 100, leaving the image change to reqhandler.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_idNum++;
				MyHistoryOrderActivity.this.reqhandler
						.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	/**
	 * Hides the overlay and stops the ticks. The handler calls this before handling any reply or
	 * error.
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Calls finish() and plays the slide-out exit animation after the default back handling.
		super.onBackPressed();
		this.finish();
		MyHistoryOrderActivity.this.overridePendingTransition(
				R.anim.default_out, R.anim.right_out);
	}
}
