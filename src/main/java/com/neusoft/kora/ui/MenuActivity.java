/*
 * Runs a left slide-out menu screen. onCreate registers one receiver for three broadcasts and
 * builds the hotline dialog. Each onResume rebinds the views, sets up a six-entry list and calls
 * refreshUser. refreshUser updates the header for the login state and restarts a Timer; while the
 * user is logged in, the Timer asks for the order status every 18 s and keeps sending the cid
 * until that succeeds. httpListener stores each parsed reply in a field and posts a message number
 * to reqhandler, which updates the adapter's order badge on the thread that created the activity.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.ListItem;
import com.neusoft.kora.adapter.ListViewAdapter;
import com.neusoft.kora.component.KoraConfirmDialog;
import com.neusoft.kora.component.event.ConfirmEvent;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.message.MyMessageDetail;
import com.neusoft.kora.data.order.CheckUncompletedOrderDetail;
import com.neusoft.kora.event.dialog.hotline.KoraHotlineEventImpl;
import com.neusoft.kora.lib.LeftSliderLayout;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

public class MenuActivity extends Activity implements
		LeftSliderLayout.OnLeftSliderLayoutStateListener {
	private final static String TAG = "BaseActivity";

	/**
	 * Double-back-press window: two presses less than 2000 ms apart leave the app.
	 */
	private long waitTime = 2000;
	/**
	 * Starts at 0, so the first back press always shows the toast, since currentTime minus 0 is at
	 * least 2000.
	 */
	private long touchTime = 0;
	/**
	 * The same receiver is registered under three filters and unregistered once in onDestroy.
	 */
	private myBroadcastReceiver receiver = null;
	private IntentFilter filter;
	private IntentFilter filter1;
	private IntentFilter filter2;

	protected LeftSliderLayout leftSliderLayout;
	protected FrameLayout frameLayout;

	private ImageView mOpenButton;
	private TextView mTitleText;

	private ListView mListView;
	private List<ListItem> mDataList;
	private FinalBitmap fb;
	private ImageView mImageuser;// 头像
	private TextView mTvName;// 用户名
	private RelativeLayout mRlLogin;// 登陆
	private TextView mTvlogin;// 登陆
	private RelativeLayout mRlCall;// 呼叫

	private CheckUncompletedOrderDetail orderStatus;
	private MyMessageDetail cidStatus;

	private ListViewAdapter listViewAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppManager.getAppManager().addActivity(this);
		receiver = new myBroadcastReceiver();
		// onReceive tells the three registrations apart by the intent's action.
		filter = new IntentFilter(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS);// 登录状态变化时刷新用户信息
		filter1 = new IntentFilter(Appinfo.BroadcastMsg.ACTION_CLOSE_MENU);// 关闭左滑菜单
		filter2 = new IntentFilter(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER);// 订单更新时清除订单提示
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter1);
		registerReceiver(receiver, filter2);
		self = this;

		// The dialog is built once here and only shown later, when rl_call is clicked.
		dialog = new KoraConfirmDialog(self, R.layout.dialog_hotline);
		ConfirmEvent confirmEvent = new KoraHotlineEventImpl(this);
		dialog.setConfirmEvent(confirmEvent);
	}

	/**
	 * Looks up views in the content view already set when onResume runs; it runs on every resume,
	 * so the click listeners are reattached each time.
	 */
	private void bindView() {
		leftSliderLayout = (LeftSliderLayout) findViewById(R.id.main_slider_layout);
		leftSliderLayout.setOnLeftSliderLayoutListener(this);
		mOpenButton = (ImageView) findViewById(R.id.btn_open);
		mTitleText = (TextView) findViewById(R.id.tv_title);

		mListView = (ListView) findViewById(R.id.listTab);
		mImageuser = (ImageView) findViewById(R.id.image_user);
		mTvName = (TextView) findViewById(R.id.txt_name);
		mRlLogin = (RelativeLayout) findViewById(R.id.rl_user);
		mTvlogin = (TextView) findViewById(R.id.txt_login);
		mRlCall = (RelativeLayout) findViewById(R.id.rl_call);
		mOpenButton.setOnClickListener(onClickListener);
		mRlLogin.setOnClickListener(onClickListener);
		mRlCall.setOnClickListener(onClickListener);

	}

	/**
	 * Builds six items whose image type equals their position (0 to 5), matching the cases in
	 * onItemClick.
	 */
	private void initialDataList() {
		mDataList = new ArrayList<ListItem>();
		for (int i = 0; i < 6; i++) {
			ListItem listItem = new ListItem();
			listItem.setImageType(i);
			mDataList.add(listItem);
		}
	}

	/**
	 * Index i of AuditFlags pairs with the label at index i of AuditFlagsTest; for example, code
	 * "2" pairs with the authenticated label.
	 */
	public String[] AuditFlags = { "0", "1", "2", "3" };
	// 0未提交
	// 1等待认证
	// 2已认证
	// 3认证失败
	public String[] AuditFlagsTest = { "未提交", "等待认证", "已认证", "认证失败" };

	private TimerTask timertask = null;
	private Timer timer = null;

	/**
	 * Shared by both requests: requestId picks the reply type, and the parsed result goes into
	 * orderStatus or cidStatus before message 1 or 2 is posted. Errors post 400, which
	 * handleMessage ignores through its default case.
	 */
	HttpListener httpListener = new HttpListener() {
		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_GETMYORDERSTATUS:
				L.i("KORA_GETMYORDERSTATUS:" + resData);
				Gson gson = new Gson();
				orderStatus = gson.fromJson(resData,
						CheckUncompletedOrderDetail.class);
				reqhandler.sendEmptyMessage(1);
				break;
			case NetControl.KORA_REGIONCLIENT:
				L.i("KORA_REGIONCLIENT:" + resData);
				Gson gsonCid = new Gson();
				cidStatus = gsonCid.fromJson(resData, MyMessageDetail.class);
				reqhandler.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int requestId, ErrorData eData) {
			reqhandler.sendEmptyMessage(400);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				Intent mIntent = new Intent(Appinfo.BroadcastMsg.ACTION_SHOW_BUTTON);
				// Acts only when result is "1". A symbol of "1" shows the order badge and
				// broadcasts MyOrderState "1"; any other symbol hides it and sends "0". Any other
				// result sends no broadcast and leaves the badge as it is.
				if (orderStatus != null && orderStatus.getResult().equals("1")) {
					if (orderStatus.getBody().getSymbol() != null
							&& orderStatus.getBody().getSymbol().equals("1")) {
						listViewAdapter.setShowMyorderStatus(true);
						mIntent.putExtra("MyOrderState", "1");
					} else {
						listViewAdapter.setShowMyorderStatus(false);
						mIntent.putExtra("MyOrderState", "0");
					}
					sendBroadcast(mIntent);
				}
				break;
			case 2:
				// 再判断提交后的返回结果
				if ((cidStatus != null)
						&& (cidStatus.getResult().equals("1"))) {
					// Once this is true, TimerTaskTest stops calling sendCid on later ticks.
					Appinfo.iscid = true;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing when Appinfo.cid is empty; otherwise it posts the token and cid, and the reply
	 * comes back through httpListener as message 2.
	 */
	public void sendCid() {
		if (!"".equals(Appinfo.cid)) {
			Hashtable<String, String> table = new Hashtable<String, String>();
			NetControl mNetControl = new NetControl(getApplicationContext(),
					false);
			table.put("token", NetControl.getToken());
			table.put("cid", Appinfo.cid);
			mNetControl.setHttpListener(httpListener);
			mNetControl.sendRequest(NetControl.KORA_REGIONCLIENT, table);
		}
	}

	// 每隔18秒查询有没有未完成的订单
	class TimerTaskTest extends TimerTask {

		/**
		 * Runs on the Timer's thread; when logged out it sends nothing, although the timer keeps
		 * ticking.
		 */
		@Override
		public void run() {
			if (Appinfo.isLogin) {
				Hashtable<String, String> table = new Hashtable<String, String>();
				NetControl mNetControl = new NetControl(
						getApplicationContext(), false);
				table.put("token", NetControl.getToken());
				mNetControl.setHttpListener(httpListener);
				mNetControl.sendRequest(NetControl.KORA_GETMYORDERSTATUS, table);
				// iscid is only set on a successful reply, so the cid is sent again on every tick
				// until one succeeds.
				if (!Appinfo.iscid) {
					sendCid();
				}
			}
		}

	}

	/**
	 * fromwhere tells the login screen which menu entry led there; every goTo method uses the same
	 * right_in/default_out transition.
	 */
	private void goToLoginPage(int fromwhere) {
		Intent oIntent = new Intent();
		oIntent.putExtra("fromwhere", fromwhere);
		oIntent.setClass(MenuActivity.this, LoginActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToUserCenter() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, UserInfoActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToOrderHistory() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, MyHistoryOrderActivity.class);
		// The history screen receives type "1" as a string extra.
		oIntent.putExtra("type", "1");
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToMyOrder() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, MyOrderActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToAbout() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, AboutActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToFeedBack() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, FeedBackActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToMessage() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, MessageActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	private void goToHelpActivity() {
		Intent oIntent = new Intent();
		oIntent.setClass(MenuActivity.this, HelpNewActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

	/**
	 * One listener serves btn_open, rl_user and rl_call, told apart by view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_user:// 头像点击跳转
				if (Appinfo.isLogin) {
					goToUserCenter();
				} else {
					goToLoginPage(Appinfo.FromWhere.fdefault);
				}
				break;
			case R.id.rl_call:// 热线电话
				dialog.show();
				break;
			case R.id.btn_open:
				// isOpen is set before open or close so touch interception matches the new state;
				// when opening, the overlay is shown with background alpha 10 of 255, and it is
				// hidden on close.
				if (leftSliderLayout.isOpen() == true) {
					isOpen = false;
					leftSliderLayout.close();
					frameLayout.setVisibility(View.GONE);
				} else {
					isOpen = true;
					leftSliderLayout.open();
					frameLayout.getBackground().setAlpha(10);
					frameLayout.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * When logged in, shows the masked phone number read from the "user" preferences; when logged
	 * out, shows the login prompt and the default avatar and clears the order badge, which needs
	 * listViewAdapter, created in onResume before refreshUser.
	 */
	private void dealUser() {

		if (Appinfo.isLogin) {
			mTvlogin.setVisibility(View.GONE);
			mTvName.setVisibility(View.VISIBLE);
			SharedPreferences mySharedPreferences = getSharedPreferences("user",
					Activity.MODE_PRIVATE);
			String phone = mySharedPreferences.getString("phone", null);
			mySharedPreferences.getString("headPictureUrl", null);
			mySharedPreferences.getString("auditFlag", null);
			mySharedPreferences.getString("token", null);

			// Keeps the first 3 characters and everything from index 7, replacing 4 characters;
			// for example, 13812345678 becomes 138****5678.
			phone = phone.substring(0, 3)
					+ "****"
					+ phone.substring(7, phone.length());

			mTvName.setText(phone);
		} else {
			mTvlogin.setVisibility(View.VISIBLE);
			mTvName.setVisibility(View.INVISIBLE);
			mImageuser.setImageResource(R.drawable.default_myuser_icon);

			listViewAdapter.setShowMyorderStatus(false);
		}

	}

	private class myBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS)) {
				refreshUser();

			}

			if (intent.getAction().equals(Appinfo.BroadcastMsg.ACTION_CLOSE_MENU)) {
				openLeftSlider(false);
			}

			if (intent.getAction().equals(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER)) {
				// An order update clears the badge unless the extra onlyUpdateMap is "1".
				if (!"1".equals(intent.getStringExtra("onlyUpdateMap"))) {
					listViewAdapter.setShowMyorderStatus(false);
				}

			}

		}

	}

	/* 电话对话框 */
	private AlertDialog.Builder builder;
	private KoraConfirmDialog dialog;
	private Context self;

	/**
	 * Cancels any running timer before making a new one, so repeated resumes or login broadcasts
	 * leave a single polling timer. The first run starts at once (delay 0), then repeats every
	 * 18000 ms.
	 */
	private void refreshUser() {
		dealUser();
		if (timertask != null) {
			timertask.cancel();
			timertask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTaskTest(), 0, 18000); // 立即执行，之后每隔18秒查询一次
	}

	// 打开/关闭菜单
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		// Keeps isOpen in step when the slider opens or closes by dragging rather than by the
		// button.
		if (bIsOpen) {
			L.d(TAG, " leftsilder is open");
			isOpen = true;
		} else {
			L.d(TAG, " leftsilder is close");
			isOpen = false;
		}
	}

	// 是否拦截事件
	protected boolean isOpen = false;

	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		// While the menu is open, returning true makes the slider intercept touches.
		return isOpen;
	}

	/**
	 * Used with false when ACTION_CLOSE_MENU arrives; unlike the btn_open branch, it leaves
	 * frameLayout alone.
	 */
	public void openLeftSlider(boolean isToOpen) {
		if (isToOpen == true) {
			isOpen = true;
			leftSliderLayout.open();
		} else {
			isOpen = false;
			leftSliderLayout.close();
		}
	}

	// 启用/禁用侧滑
	public void enableSlider(boolean isEnable) {
		if (isEnable == true) {
			leftSliderLayout.enableSlide(true);
		} else {
			leftSliderLayout.enableSlide(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		bindView();
		initialDataList();
		// The adapter is created only on the first resume, so badge state survives later resumes
		// even though mDataList is rebuilt each time.
		if (listViewAdapter == null) {
			listViewAdapter = new ListViewAdapter(MenuActivity.this, mDataList);
			mListView.setAdapter(listViewAdapter);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 2 need a login and otherwise open the login page with a matching
				// FromWhere value; positions 3 to 5 open directly. All six use closedelay, while
				// any other position closes at once.
				switch (position) {
				case 0:// 我的订单
					leftSliderLayout.closedelay();
					if (Appinfo.isLogin) {
						goToMyOrder();
					} else {
						goToLoginPage(Appinfo.FromWhere.fmyOrder);
					}
					break;
				case 1:// 订单历史
					leftSliderLayout.closedelay();
					if (Appinfo.isLogin) {
						goToOrderHistory();
					} else {
						goToLoginPage(Appinfo.FromWhere.fmyHistory);
					}
					break;
				case 2:// 消息
					leftSliderLayout.closedelay();
					if (Appinfo.isLogin) {
						goToMessage();
					} else {
						goToLoginPage(Appinfo.FromWhere.fmyMessage);
					}
					break;
				case 3:// 反馈
					leftSliderLayout.closedelay();
					goToFeedBack();
					break;
				case 4:// 关于我们
					leftSliderLayout.closedelay();
					goToAbout();
					break;
				case 5:
					leftSliderLayout.closedelay();
					goToHelpActivity();
					break;
				default:
					leftSliderLayout.close();
					break;
				}
			}

		});
		fb = FinalBitmap.create(MenuActivity.this);
		// Called last so listViewAdapter exists before dealUser may clear the badge.
		refreshUser();// 启用定时器，无需进入登陆页面即可看到相应登陆状态

	}

	@Override
	public void onBackPressed() {
		// For example, a first press at t=10000 shows the toast and sets touchTime=10000. A press
		// at 11500 (difference 1500) goes to the home screen and calls System.exit(0). A press at
		// 12500 (difference 2500) would show the toast again instead.
		long currentTime = System.currentTimeMillis();
		if ((currentTime - touchTime) >= waitTime) {
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			touchTime = currentTime;
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// 为Intent分类
			intent.addCategory(Intent.CATEGORY_HOME);
			// 发送Intent
			startActivity(intent);
			System.exit(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; cancelling the timer stops further polling ticks
		// after the activity is gone.
		unregisterReceiver(receiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
