/*
 * Resets an account password in two network steps: it requests a verification code for a phone
 * number, then submits the phone, new password and code. Button clicks validate input and send
 * requests through NetControl with one shared HttpListener. That listener parses each reply into
 * mRegister and posts a message code to reqhandler, which updates the UI on the main thread. The
 * same handler advances a Timer-driven loading animation, while a separate Handler runs a
 * 60-second countdown that keeps the phone field and code button locked until it ends. Leaving
 * always returns the last entered phone to the caller.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.register.Register;
import com.neusoft.kora.lib.ClearEditText;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;
import com.neusoft.kora.utils.StringTool;
import com.neusoft.kora.utils.Tools;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 重置密码
 */
@SuppressLint("HandlerLeak")
public class ResetPWDActivity extends BaseActivity implements View.OnClickListener {
	private ImageView m_btnBack;
	private TextView m_tvTitle;
	private Button m_btnRegister;
	private Button m_btnCode;
	private RelativeLayout rl_register;
	private ClearEditText m_etPhone;
	private ClearEditText m_etPwd;
	private ClearEditText m_etPwd2;
	private EditText m_etCode;
	private Register mRegister;
	/** 等待动画的控件组 */
	private ImageView m_ivWait;
	/** 背景控件 */
	private RelativeLayout m_rlWait;
	/** 等待提示文字 */
	private TextView m_tv_wait_msg;
	/** 定时器，循环显示动画 */
	private Timer m_timer;
	/** 变量，标识目前的显示动画位置 */
	private int m_idNum;
	/**
	 * Frames of the loading animation; reqhandler shows frame m_idNum modulo these 19 entries.
	 */
	private int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18, };

	/**
	 * Static, so the value outlives this instance and is shared by every instance; goBack returns
	 * it to the caller as the "phone" extra.
	 */
	private static String phone = "";

	/**
	 * Seconds left before a new code may be requested; runnable counts it down from 60 and resets
	 * it to 60 at the end.
	 */
	private int cnt = 60;
	/**
	 * Posts the countdown runnable on the thread that created the activity, so runnable may touch
	 * views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept so showToast can cancel the previous toast before showing a new one.
	 */
	private Toast m_toast;

	@Override
	public void onClick(View v) {
		if (v == m_btnBack) { // 返回
			goBack();
		} else if (v == m_btnRegister) { // 重置密码
			checkInPut();
		} else if (v == m_btnCode) { // 获取验证码
			// Stored in the static field, so goBack can return it even if the code request fails.
			phone = m_etPhone.getText().toString();
			if (phone == null || "".equals(phone)
					|| phone.trim().length() == 0) {
				showToast("请输入手机号码！");
			} else {
				if (StringTool.isMobile(phone)) {
					getCode(phone);
				} else {
					showToast("您填写的手机号码有误");
				}
			}

		} else if (v == rl_register) {
			// Tapping the layout background toggles the soft keyboard.
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pwd);

		initView();
		// Placeholder; each server reply replaces it in httpListener.
		mRegister = new Register();
	}

	private void initView() {
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		m_rlWait.setOnClickListener(null);// 动画显示后获取不到点击事件
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);

		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.reset_pwd);

		m_btnBack = (ImageView) findViewById(R.id.btn_back);
		m_btnBack.setOnClickListener(this);

		m_btnRegister = (Button) findViewById(R.id.btn_register);
		m_btnRegister.setOnClickListener(this);

		m_etPhone = (ClearEditText) findViewById(R.id.login_phone);
		m_etPwd = (ClearEditText) findViewById(R.id.reg_pwd);
		m_etPwd2 = (ClearEditText) findViewById(R.id.reg_pwd2);
		m_etCode = (EditText) findViewById(R.id.reg_code);

		m_btnCode = (Button) findViewById(R.id.btn_getregcode);
		m_btnCode.setOnClickListener(this);

		rl_register = (RelativeLayout) findViewById(R.id.rl_register);
		rl_register.setOnClickListener(this);
	}

	/**
	 * 返回键时返回上一页
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// goBack already finishes with a result, and the key still passes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 输入检查
	 */
	private void checkInPut() {
		phone = m_etPhone.getText().toString();
		String pwd = m_etPwd.getText().toString();
		String pwd2 = m_etPwd2.getText().toString();
		String code = m_etCode.getText().toString();
		// Each later failing check overwrites checkMsg, so the last failing check wins and an
		// empty phone outranks everything. For example, with a valid phone and code, pwd "abc" and
		// pwd2 "abd" show the length message rather than the mismatch.
		String checkMsg = null;
		if (!pwd.equals(pwd2)) {
			checkMsg = "两次密码输入不一致";
		}
		if (pwd2 == null || "".equals(pwd2) || pwd2.trim().length() == 0) {
			checkMsg = "请输入验证密码";
		}
		if (pwd.length() < 6) {
			checkMsg = "密码格式输入有误";
		}
		if (pwd == null || "".equals(pwd) || pwd.trim().length() == 0) {
			checkMsg = "请输入密码";
		}
		if (code.length() != 4) {
			checkMsg = "请输入4位验证码";
		}
		if (code == null || "".equals(code) || code.trim().length() == 0) {
			checkMsg = "请输入验证码";
		}
		if (phone == null || "".equals(phone) || phone.trim().length() == 0) {
			checkMsg = "请输入手机号码";
		}
		if (checkMsg == null) {
			register(phone, pwd, code);
		} else {
			showToast(checkMsg);
		}
	}

	/**
	 * true unlocks and false locks the phone field and the code button together; the phone text is
	 * greyed while locked.
	 */
	protected void inputLock(boolean enabled) {
		m_btnCode.setEnabled(enabled);
		m_etPhone.setEnabled(enabled);
		if (enabled) {
			m_etPhone.setTextColor(Color.parseColor("#808080"));
		} else {
			m_etPhone.setTextColor(Color.parseColor("#cccccc"));
		}
	}

	/**
	 * 循环执行计时，显示重新获取验证码所需的倒计时
	 */
	protected void countDown() {
		// Runs runnable at once; it reposts itself each second, so the lock set in getCode lasts
		// about 59 seconds.
		handler.post(runnable);
	}

	/**
	 * 获取验证码
	 * 
	 * @param phoneNo
	 */

	private void getCode(String phoneNo) {
		// Locks the phone and the button immediately; reqhandler unlocks them on failure, and
		// runnable unlocks them when the countdown ends.
		m_etCode.requestFocus();
		inputLock(false);
		showWaitDialog("正在发送验证码,请等待...");
		Hashtable<String, String> map = new Hashtable<String, String>();

		try {
			// If encode throws, neither phoneNo nor type is added, but the request is still sent.
			map.put("phoneNo", Tools.encode(new String[] { phoneNo }));
			map.put("type", "2");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new NetControl is made for each request; httpListener tells the replies apart by
		// request id.
		NetControl mNetControl = new NetControl(
				getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_IDENTIFY, map);
	}

	/**
	 * 
	 * 重置密码
	 * 
	 * @param phoneNo
	 * @param pwd
	 * @param code
	 */
	private void register(String phoneNo, String pwd, String code) {
		showWaitDialog("正在重置密码,请等待...");
		Hashtable<String, String> map = new Hashtable<String, String>();
		try {
			map.put("phoneNo", Tools.encode(new String[] { phoneNo }));
			map.put("password", Tools.encode(new String[] { pwd }));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Added outside the try, so the code is sent even if encoding the phone or password
		// failed.
		map.put("verifyCode", code);

		NetControl mNetControl = new NetControl(
				getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_RESET_PWD, map);
	}

	private void showToast(String message) {
		// Cancels any visible toast so quick messages replace each other instead of queueing.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	/**
	 * 显示loading
	 */
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// 为防止重复提交
		m_etPwd.setEnabled(false);
		// Phone and code button are handled separately by inputLock.
		m_etPwd2.setEnabled(false);
		m_etCode.setEnabled(false);
		// 设置动画显示
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		// Restarts at frame 0. The TimerTask runs on the Timer thread every 200 ms, only bumps
		// m_idNum and messages reqhandler, which swaps the image on the main thread.
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	/**
	 * 关闭Loading
	 */
	private void cancelWaitDialog() {
		// Called on every reply path and in onDestroy; cancelling the Timer stops new animation
		// messages.
		m_rlWait.setVisibility(View.GONE);
		m_etPwd.setEnabled(true);
		m_etPwd2.setEnabled(true);
		m_etCode.setEnabled(true);
		// 关闭定时器
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/**
	 * The positive button leaves through goBack, and the negative one only dismisses the dialog.
	 */
	protected void dialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}
				});

		builder.setNegativeButton("返回",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Finishes with RESULT_OK and the phone extra whether or not the reset succeeded;
	 * overridePendingTransition after finish sets the exit animation.
	 */
	protected void goBack() {
		Intent intent = new Intent();
		try {
			intent.putExtra("phone", phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.setResult(RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}

	/**
	 * 网络请求返回
	 */
	HttpListener httpListener = new HttpListener() {
		// Recreated for each reply.
		Gson gson;

		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_IDENTIFY:// 获取验证码返回
				L.i("KORA_IDENTIFY:" + resData);
				gson = new Gson();
				// Replaces mRegister, which reqhandler reads later. A null parse, as Gson gives
				// for empty input, maps to message 400, the same as a network error.
				mRegister = gson.fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(mRegister == null ? 400 : 2);
				break;
			case NetControl.KORA_RESET_PWD:// 重置密码返回
				L.i("KORA_RESET_PWD:" + resData);
				gson = new Gson();
				mRegister = gson.fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(mRegister == null ? 400 : 1);
			}
		}

		@Override
		public void onError(int what, ErrorData arg1) {
			// Any transport error becomes message 400.
			reqhandler.sendEmptyMessage(400);

		}
	};

	/**
	 * 处理网络请求结果及等待动画更新
	 */
	Handler reqhandler = new Handler() {
		// Codes: 1 is the reset reply, 2 the code reply, 100 an animation frame and 400 a failure.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 重置密码结果
				cancelWaitDialog();
				// Result "1" means success and closes the screen; otherwise the first server
				// message, if not empty, is shown and the form stays open.
				if (mRegister != null && "1".equals(mRegister.getResult())) {
					showToast("密码重置成功，请登录");
					goBack();
				} else {
					if (mRegister != null && mRegister.getMsg() != null
							&& mRegister.getMsg().length > 0
							&& mRegister.getMsg()[0] != null
							&& !"".equals(mRegister.getMsg()[0])) {
						showToast(mRegister.getMsg()[0]);
					}
				}
				break;
			case 2: // 获取验证码结果
				cancelWaitDialog();
				if (mRegister != null && "1".equals(mRegister.getResult())) {
					showToast("验证码已发送");
					countDown();
				} else {
					// ResultInfo maps the result code to a text first, and only when it gives null
					// is the server message shown; in both cases the phone and button unlock.
					String content = mRegister != null ? ResultInfo.getResult(mRegister.getResult()) : null;
					if (content != null) {
						showToast(content);
					} else {
						if (mRegister != null && mRegister.getMsg() != null
								&& mRegister.getMsg().length > 0
								&& mRegister.getMsg()[0] != null
								&& !"".equals(mRegister.getMsg()[0])) {
							showToast(mRegister.getMsg()[0]);
						}
					}
					inputLock(true);
				}
				break;
			case 100: // 动画更新
				// m_idNum keeps growing, and the modulo keeps the index in range; for example,
				// m_idNum 20 shows frame 1.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 400:
				cancelWaitDialog();
				// Also unlocks the phone and code button so the user can retry.
				showToast(ResultContent.NET_ERROR);
				inputLock(true);
				break;
			}
		}
	};
	// 重新获取验证码时间计算
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Starting at 60, the first run shows "59s", and the run that finds cnt at 1 ends the
			// countdown about 59 seconds after it began.
			if (cnt > 1) {
				handler.postDelayed(this, 1000);
				cnt--;
				m_btnCode.setText(cnt + "s");
			} else {
				// Restores 60 so the next countDown runs a full period.
				cnt = 60;
				m_btnCode.setText(R.string.getregcode);
				inputLock(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the animation Timer; removing runnable keeps the countdown from touching views
		// after destruction.
		cancelWaitDialog();
		super.onDestroy();
		handler.removeCallbacks(runnable);
	}
}
