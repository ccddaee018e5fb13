/*
 * Shows the logged-in user's phone number and audit state, and keeps balance, deposit and refund
 * amounts to hand on to the deposit screen. Every onResume sends a user-info request through
 * NetControl with the stored token. userInfoListener parses the JSON into mUser and posts message
 * 1 or 400 to reqhandler, which updates the views on the main thread. While the request is
 * pending, a Timer posts message 100 every 200 ms to cycle the loading frames. A receiver
 * registered in onCreate and unregistered in onDestroy reloads the audit flag from the "user"
 * preferences when login status changes, and logout clears the token, phone and those preferences,
 * then closes the screen.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.user.User;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	
	/**
	 * Frames of the wait animation; message 100 shows frame m_idNum modulo 19, so the 19th tick
	 * wraps back to load0.
	 */
	private int[] m_waitViewId = {R.drawable.load0, R.drawable.load1, R.drawable.load2,
			R.drawable.load3, R.drawable.load4, R.drawable.load5, R.drawable.load6, R.drawable.load7, R.drawable.load8,
			R.drawable.load9, R.drawable.load10, R.drawable.load11, R.drawable.load12,
			R.drawable.load13, R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18};

	private Toast m_toast;
	private Timer m_timer;
	/**
	 * Count of timer ticks since showWaitDialog reset it to 0; incremented on the Timer thread and
	 * read by reqhandler.
	 */
	private int m_idNum;

	private ImageView m_ivBack;
	private TextView m_tvTitle;
	private Button m_btnLogout;
	private User mUser;
	private ImageView m_iv_user_img;
	private TextView m_tv_user_phone;
	private TextView m_tv_check_yn;
	private RelativeLayout m_rl_lin2;
	private RelativeLayout m_rl_lin3;
	private ImageView m_iv_goto_check;
	private ImageView m_iv_goto_yajin;
	/**
	 * Amounts start at "0.00" and are replaced only by non-empty server values, then passed as
	 * extras to DepositActivity.
	 */
	private String m_yajin = "0.00";
	private String m_ye = "0.00";
	private String m_refund = "0.00";
	private IntentFilter filter = null;
	private myBroadcastReceiver receiver = null;
	/**
	 * Parallel arrays: a stored flag matching AuditFlags[i] is shown with AuditFlagsTest[i], so
	 * both must keep the same order and length.
	 */
	public String[] AuditFlags = {"1", "2", "4", "8"};
	public String[] AuditFlagsTest = {"未审核", "等待认证", "已认证", "认证失败"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);
		initView();
		mUser = new User();
		//注册广播
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS);
		registerReceiver(receiver, filter);
	}

	private void initView() {
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// A null listener still makes the overlay clickable, so it takes touches meant for the
		// views beneath it while waiting.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);

		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.user_info);
		m_btnLogout = (Button) findViewById(R.id.logout);
		m_btnLogout.setOnClickListener(this);
		m_iv_user_img = (ImageView) findViewById(R.id.user_img);
		m_tv_user_phone = (TextView) findViewById(R.id.user_phone);
		m_tv_check_yn = (TextView) findViewById(R.id.check_yn);
		m_rl_lin2 = (RelativeLayout) findViewById(R.id.lin2);
		m_rl_lin2.setOnClickListener(this);
		m_rl_lin3 = (RelativeLayout) findViewById(R.id.lin3);
		m_rl_lin3.setOnClickListener(this);
		m_iv_goto_check = (ImageView) findViewById(R.id.iv_goto_check);
		m_iv_goto_yajin = (ImageView) findViewById(R.id.iv_goto_yajin);
	}

	/**
	 * Views are matched by identity; lin2 only reaches here while its listener is attached, which
	 * flags 2 and 4 remove.
	 */
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		} else if (v == m_rl_lin3) {
			Intent intent = new Intent(this, DepositActivity.class);
			// These are the strings last stored by setData, or "0.00" if no response has set them
			// yet.
			intent.putExtra("yajin", m_yajin);
			intent.putExtra("ye", m_ye);
			intent.putExtra("refund", m_refund);
			startActivity(intent);
			super.overridePendingTransition(R.anim.right_in,
					R.anim.default_out);
		} else if (v == m_btnLogout) {
			alertDialog("您将退出登录，确定吗？");
		} else if (v == m_rl_lin2) {
			Intent intent = new Intent(this, UserCheckActivity.class);
			startActivity(intent);
			super.overridePendingTransition(R.anim.right_in,
					R.anim.default_out);
		}
	}

	private void setData(User.Body body) {

		// A non-empty picture URL only sets a fixed drawable; the URL itself is never loaded.
		if (body.getHeadPictUrl() != null && body.getHeadPictUrl().length() > 0) {

			m_iv_user_img.setBackgroundResource(R.drawable.main_green_def);

		}
		
		// The phone comes from NetControl's stored value, not from the response body.
		m_tv_user_phone.setText(NetControl.getPhone());

		if (body.getAuditFlag() != null && body.getAuditFlag().length() > 0) {
			// parseInt throws NumberFormatException on a non-numeric flag, and numbers other than
			// 1, 2, 4 and 8 reach default and leave the previous label.
			switch (Integer.parseInt(body.getAuditFlag())) {
			case 1:// 未审核
				m_tv_check_yn.setText("未审核");
				m_tv_check_yn.setTextColor(Color.RED);
				m_iv_goto_check.setVisibility(View.VISIBLE);

				break;

			case 2:// 等待认证
				m_tv_check_yn.setText("等待认证");
				m_tv_check_yn.setTextColor(Color.BLACK);
				m_iv_goto_check.setVisibility(View.INVISIBLE);
				// Cleared; a failed check attaches the listener again.
				m_rl_lin2.setOnClickListener(null);
				break;

			case 4:// 已认证
				m_tv_check_yn.setText("已认证");
				m_tv_check_yn.setTextColor(Color.BLACK);
				m_iv_goto_check.setVisibility(View.INVISIBLE);
				m_rl_lin2.setOnClickListener(null);
				break;

			case 8:// 认证失败
				m_tv_check_yn.setText("认证失败");
				m_tv_check_yn.setTextColor(Color.BLACK);
				m_iv_goto_check.setVisibility(View.VISIBLE);
				m_rl_lin2.setOnClickListener(this);
				break;

			default:
				break;

			}
		} else {
			
			// A null or empty flag shows the unaudited label in red, but unlike case 1 it leaves
			// the arrow and the lin2 listener as they were.
			m_tv_check_yn.setText("未审核");
			m_tv_check_yn.setTextColor(Color.RED);
		}

		// Each amount keeps its previous value when its field is null or empty; for example, a
		// missing deposit on the first load leaves m_yajin at "0.00".
		if (!TextUtils.isEmpty(body.getAccountBalance())){
			
			m_ye = body.getAccountBalance();
		}
		
		if (!TextUtils.isEmpty(body.getDeposit())){
			
			m_yajin = body.getDeposit();
		}
		
		if (!TextUtils.isEmpty(body.getRefund())){
			
			m_refund = body.getRefund();
		}
	}

	private void logOut() {
		Appinfo.isLogin = false;
		Appinfo.iscid = false;
		// 清空token,手机号码
		NetControl.setToken("");
		NetControl.setPhone("");
		// 清空sp
		SharedPreferences mySharedPreferences = this.getSharedPreferences(
				"user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// Putting null removes the key, so the receiver later reads auditFlag as null and it
		// matches no entry in AuditFlags.
		editor.putString("phone", null);
		editor.putString("password", null);
		editor.putString("nickName", null);
		editor.putString("headPictureUrl", null);
		editor.putString("auditFlag", null);
		editor.putString("token", null);
		// commit writes synchronously, so the preferences are already cleared when the screen
		// closes.
		editor.commit();

		Appinfo.isLogin = false;

		onBackPressed();
	}

	/**
	 * Shows the overlay first; the reply comes back through userInfoListener, and each call builds
	 * a new NetControl.
	 */
	private void getUserInfo() {
		showWaitDialog("正在获取用户信息,请等待...");
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("token", NetControl.getToken());

		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(userInfoListener);
		mNetControl.sendRequest(NetControl.KORA_USER_INFO, hashtable);
	}

	HttpListener userInfoListener = new HttpListener() {

		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_USER_INFO:
				L.i("KORA_USER_INFO:" + resData);

				Gson gson = new Gson();
				// Gson returns null for empty input, which is why reqhandler checks mUser for null
				// before use.
				mUser = gson.fromJson(resData, User.class);
				// Posting to reqhandler moves view changes onto the thread that created the
				// handler.
				reqhandler.sendEmptyMessage(1);
				break;
			}
		}

		@Override
		public void onError(int requestId, ErrorData eData) {
			// Every error, whatever its requestId, hides the overlay and shows the network error
			// toast.
			reqhandler.sendEmptyMessage(400);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				cancelWaitDialog();
				// Result "1" means success; otherwise the first message is shown only if it exists
				// and is non-empty, and nothing is shown for anything else.
				if (mUser != null && "1".equals(mUser.getResult())) {
					
					setData(mUser.getBody());
				} else {
					
					if (mUser != null && mUser.getMsg() != null && mUser.getMsg().length > 0 
							&& mUser.getMsg()[0] != null && !"".equals(mUser.getMsg()[0])) {
						
						showToast(mUser.getMsg()[0]);
					}
				}
				break;
			case 100:
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
		}

	};

	private void showToast(String message) {
		// Cancelling the old toast makes a new message replace it rather than queue behind it.
		if (null != m_toast) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// Cancelling first keeps repeated calls, one per onResume, from running two timers on the
		// same counter.
		if (null != m_timer) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		// The first tick comes after 200 ms, then every 200 ms on the Timer thread, which only
		// posts message 100.
		m_timer.schedule(new TimerTask() {

			@Override
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}

		}, 200, 200);
	}

	/**
	 * Ticks already posted may still change the hidden image after the timer stops.
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		if (null != m_timer) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/**
	 * 退出登录确认
	 * 
	 */
	protected void alertDialog(String msg) {
		// Confirming closes the dialog and then logs out, while cancelling only closes the dialog.
		myAlertDialog(msg, "确定", "取消",
				new DialogInterface.OnClickListener() {
					// 事件监听器
					public void onClick(DialogInterface dialog, int which) {
						// 关闭对话框
						dialog.cancel();
						// 逻辑处理

						logOut();
					}
				}, new DialogInterface.OnClickListener() {
					// 事件监听器
					public void onClick(DialogInterface dialog, int which) {
						// 关闭对话框
						dialog.cancel();
					}
				});
	}

	/**
	 * 创建自定义的提示对话框
	 */
	public void myAlertDialog(String msg, String positive, String negative,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// 实例化自定义的对话框

		MyDialog.Builder customBuilder = new MyDialog.Builder(this);
		// 设置要显示的信息
		customBuilder.setMessage(msg);

		// A null or empty label leaves that button out.
		if (!"".equals(positive) && positive != null) {
			customBuilder.setPositiveButton(positive, positiveListener);
		}

		if (!"".equals(negative) && negative != null) {
			customBuilder.setNegativeButton(negative, negativeListener);
		}

		customBuilder.create().show();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the slide-out animation after finishing.
		super.overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}

	@Override
	protected void onResume() {
		// Fetching on each resume refreshes the data when returning from DepositActivity or
		// UserCheckActivity.
		getUserInfo();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销广播
		unregisterReceiver(receiver);
	}

	private class myBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS)) {

				// Acts only while logged in, and reads the flag from preferences instead of the
				// network. Unlike setData, flag "1" here leaves lin2's listener unchanged, and an
				// unknown or null flag changes nothing.
				if (Appinfo.isLogin) {

					SharedPreferences spLogin = getSharedPreferences("user",
							Activity.MODE_PRIVATE);
					String auditFlag = spLogin.getString("auditFlag", null);
					if (AuditFlags[0].equals(auditFlag)) { // 未审核
						m_tv_check_yn.setText(AuditFlagsTest[0]);
						m_tv_check_yn.setTextColor(Color.RED);
						m_iv_goto_check.setVisibility(View.VISIBLE);
						
					} else if (AuditFlags[1].equals(auditFlag)) { // 等待认证
						m_tv_check_yn.setText(AuditFlagsTest[1]);
						m_tv_check_yn.setTextColor(Color.BLACK);
						m_iv_goto_check.setVisibility(View.INVISIBLE);
						m_rl_lin2.setOnClickListener(null);
					} else if (AuditFlags[2].equals(auditFlag)) { // 已认证
						m_tv_check_yn.setText(AuditFlagsTest[2]);
						m_tv_check_yn.setTextColor(Color.BLACK);
						m_iv_goto_check.setVisibility(View.INVISIBLE);
						m_rl_lin2.setOnClickListener(null);
					} else if (AuditFlags[3].equals(auditFlag)) { // 认证失败
						m_tv_check_yn.setText(AuditFlagsTest[3]);
						m_tv_check_yn.setTextColor(Color.BLACK);
						m_iv_goto_check.setVisibility(View.VISIBLE);
						m_rl_lin2.setOnClickListener(UserInfoActivity.this);
					}
				}

			}
		}

	}
}
