/*
 * Runs the account registration screen: it checks the phone number, asks the server for a
 * verification code, then sends phone, password and code to register. Both requests report to the
 * same listener, which parses the reply into mRegister and posts a code to reqhandler (1 register,
 * 2 code, 400 failure), so the UI changes on the main thread. While a request is pending, a Timer
 * animates a wait overlay. After a code is sent, a self-reposting runnable counts down before the
 * code button works again. On success the phone number goes back to the caller via setResult.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView m_btnBack;
	private Button m_btnRegister;
	private ClearEditText m_etPhone;
	private ClearEditText m_etPwd;
	private ClearEditText m_etPwd2;
	private EditText m_etCode;

	private Register mRegister;	//注册/验证码接口返回结果
	private TextView m_tvTitle; // 标题

	private Button m_btnCode;
	private RelativeLayout m_rlWait;	//等待图标
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	
	private RelativeLayout rl_register;

	private int m_idNum;
	private Timer m_timer;

	private Toast m_toast;

	/**
	 * Static, so it is shared by every instance of this screen; it is overwritten with the phone
	 * field's text just before the result intent is built.
	 */
	private static String m_phone = "";

	/**
	 * Frames of the wait animation, picked by m_idNum modulo the array length (19 frames).
	 */
	private int[] m_waitViewId = { R.drawable.load0,
			R.drawable.load1, R.drawable.load2, R.drawable.load3,
			R.drawable.load4, R.drawable.load5, R.drawable.load6,
			R.drawable.load7, R.drawable.load8, R.drawable.load9,
			R.drawable.load10, R.drawable.load11, R.drawable.load12,
			R.drawable.load13, R.drawable.load14, R.drawable.load15,
			R.drawable.load16, R.drawable.load17, R.drawable.load18 };

	/**
	 * Seconds left on the code-button countdown; the runnable resets it to 60 when it finishes.
	 */
	private int cnt = 60;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		initView();
		mRegister = new Register();
	}

	private void initView() {
		m_rlWait = (RelativeLayout)findViewById(R.id.rl_login_wait);
		// Setting a listener marks the overlay clickable, so while it is visible it takes taps
		// that would otherwise reach the views below it.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView)findViewById(R.id.tv_wait_msg);		

		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.register);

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
		
		rl_register = (RelativeLayout)findViewById(R.id.rl_register);
		rl_register.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == m_btnBack) {
			goBack();
		} else if (v == m_btnRegister) {
			checkInPut();
		} else if (v == m_btnCode) {
			String phone = m_etPhone.getText().toString();
			// toString never returns null, so the real checks here are empty and whitespace-only
			// input; only then is the mobile-number format tested.
			if(phone!=null&&!"".equals(phone)&&phone.trim().length() != 0){
				if(StringTool.isMobile(phone)){
					getCode(phone);
				}else{
					showToast("您填写的手机号码有误");
				}
				
			}else{
				showToast("请输入手机号码！");
			}
		} else if(v == rl_register) {
			//开关软键盘
			InputMethodManager mgr = (InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
			// Toggles rather than hides, so tapping the background opens the keyboard if it is
			// closed.
			mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// goBack finishes the activity, and the key event is still passed on to super
			// afterwards.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every check runs and later ones overwrite checkMsg, so the last failing check wins. Priority
	 * is: phone empty, code empty, code length not 4, password empty, password under 6, repeat
	 * empty, mismatch. For example, an empty phone with the password "abc" shows the phone prompt,
	 * not the password-format message.
	 */
	private void checkInPut() {

		String phone = m_etPhone.getText().toString();
		String pwd = m_etPwd.getText().toString();
		String pwd2 = m_etPwd2.getText().toString();
		String code = m_etCode.getText().toString();

		String checkMsg = null;
		if (!pwd.equals(pwd2)) {
			checkMsg = "两次密码输入不一致";
		}
		if (pwd2 == null || "".equals(pwd2) || pwd2.trim().length() == 0) {
			checkMsg = "请输入验证密码";
		}
		if(pwd.length()<6){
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
	 * Called with false while a code request or countdown is running, so the number cannot change;
	 * true unlocks both and restores the normal text colour.
	 */
	protected void inputLock(boolean enabled) {
		m_btnCode.setEnabled(enabled);
		m_etPhone.setEnabled(enabled);
		if(enabled){
			m_etPhone.setTextColor(Color.parseColor("#808080"));
		}else {
			m_etPhone.setTextColor(Color.parseColor("#cccccc"));
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode(String signPhone) {
		m_etCode.requestFocus();
		inputLock(false);
		showWaitDialog("正在发送验证码,请等待...");
		Hashtable<String, String> params = new Hashtable<String, String>();
		try {
			// The phone is encoded with Tools.encode; type "1" is sent with it to the identify
			// endpoint.
			params.put("phoneNo", Tools.encode(new String[]{signPhone}));
			params.put("type","1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		NetControl mNetControl = new NetControl(getApplicationContext(),false);
		mNetControl.setHttpListener(httpListener);
		// The reply arrives in httpListener.onFinish under KORA_IDENTIFY, which leads to message 2
		// on success.
		mNetControl.sendRequest(NetControl.KORA_IDENTIFY, params);
	}

	/**
	 * 注册
	 */
	private void register(String phone, String pwd, String code) {
		showWaitDialog("正在注册,请等待...");
		Hashtable<String, String> params = new Hashtable<String, String>();
		try {
			params.put("phoneNo", Tools.encode(new String[]{phone}));
			// Phone and password are encoded, while the verification code below is sent as typed.
			params.put("password", Tools.encode(new String[]{pwd}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("verifyCode", code);

		NetControl mNetControl = new NetControl(getApplicationContext(),false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_REGISTER, params);
	}

	/**
	 * 60s倒计时
	 */
	protected void countDown() {
		// The first run happens at once; after that the runnable schedules itself every second.
		handler.post(runnable);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Trace: starting at 60, the first run shows "59s". The run that finds cnt equal to 2
			// shows "1s". The next run sees 1, resets to 60, restores the button label and unlocks
			// input, so the lock lasts about 59 seconds.
			if (cnt > 1) {
				handler.postDelayed(this, 1000);
				cnt--;
				m_btnCode.setText(cnt + "s");
			} else {
				cnt = 60;
				m_btnCode.setText(R.string.getregcode);
				inputLock(true);
			}
		}
	};

	private void showToast(String message) {
		// Cancelling the current toast lets a new message replace it at once instead of queuing
		// behind it.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	/** 显示滚动条 */
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		m_etPwd.setEnabled(false);
		m_etPwd2.setEnabled(false);
		m_etCode.setEnabled(false);
		// Any earlier timer is cancelled so only one animation timer ever ticks.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's thread, so it only bumps the counter and leaves the
				// view update to reqhandler on the main thread.
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	/** 取消滚动条 */
	private void cancelWaitDialog() {
		// The phone field and code button are left alone here; they are restored only through
		// inputLock.
		m_rlWait.setVisibility(View.GONE);
		m_etPwd.setEnabled(true);
		m_etPwd2.setEnabled(true);
		m_etCode.setEnabled(true);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/** 显示提示 */
	protected void dialog(String content) {
		myAlertDialog(
				content,
				"确定",
				"返回",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming gives the caller the phone number, the same way a successful
						// registration does.
						m_phone = m_etPhone.getText().toString();
						Intent intent = new Intent();
						intent.putExtra("phone", m_phone);
						setResult(RESULT_OK, intent);
						goBack();
					}

				},
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						
					}
				});
	}
	public void myAlertDialog(String msg,
                              String positive, String negative,
                              android.content.DialogInterface.OnClickListener positiveListener,
                              android.content.DialogInterface.OnClickListener negativeListener) {
		MyDialog.Builder builder = new MyDialog.Builder(this);
			builder.setMessage(msg);
		// A button is added only when its label is non-empty.
		if (!"".equals(positive) && positive != null) {
			builder.setPositiveButton(positive, positiveListener);
		}
		if (!"".equals(negative) && negative != null) {
			builder.setNegativeButton(negative, negativeListener);
		}
		builder.create().show();
	}


	protected void goBack() {
		finish();
		// Sets the exit animation for the finish call just before it.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}


	Handler reqhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				// For example, m_idNum 20 with 19 frames shows frame 1.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 1:
				//注册
				cancelWaitDialog();
				// A result of "1" means the server accepted the request; anything else is turned
				// into text by ResultInfo.
				if ("1".equals(mRegister.getResult())) {// 注册成功
					showToast("用户注册成功，请登录");
					m_phone = m_etPhone.getText().toString();
					Intent intent = new Intent();
					intent.putExtra("phone", m_phone);
					setResult(RESULT_OK, intent);
					goBack();
					
				} else {
					String content = ResultInfo.getResult(mRegister
							.getResult());
					// For 4102, the dialog offers a return to login with the phone number, unless
					// ResultInfo has no text and the server sent a message, which is then shown as
					// a toast.
					if ("4102".equals(mRegister.getResult())) {
						//是否返回登录
						if (("".equals(content) || null == content)
								&& mRegister != null
								&& mRegister.getMsg() != null
								&& mRegister.getMsg().length > 0
								&& mRegister.getMsg()[0] != null
								&& !"".equals(mRegister.getMsg()[0])) {
							showToast(mRegister.getMsg()[0]);
						}else{
							dialog(content);
						}
					}else{
						// For other failure codes, the server's first message is shown only when
						// ResultInfo gives no text.
						if (("".equals(content) || null == content)
								&& mRegister != null
								&& mRegister.getMsg() != null
								&& mRegister.getMsg().length > 0
								&& mRegister.getMsg()[0] != null
								&& !"".equals(mRegister.getMsg()[0])) {
							showToast(mRegister.getMsg()[0]);
						}else{
							showToast(content);
						}
					}					
				}
				break;
			case 2:
				//获取验证码
				cancelWaitDialog();
				String str = "";
				if ("1".equals(mRegister.getResult())) {// 获取验证码成功
					str = "验证码已发送";
					showToast(str);
					countDown();				//启动倒计时
				}else{
					String content = ResultInfo.getResult(mRegister
							.getResult());
					// A non-null mapped text is shown even if empty. Either way, input is unlocked
					// so the user can ask again.
					if (content != null) {
						showToast(content);
					}else if(mRegister != null
							&& mRegister.getMsg() != null
							&& mRegister.getMsg().length > 0
							&& mRegister.getMsg()[0] != null
							&& !"".equals(mRegister.getMsg()[0])){
						showToast(mRegister.getMsg()[0]);
					}
					inputLock(true);
				}
				
				break;
			// Posted both by onError and when a reply parses to null.
			case 400:			//请求失败
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				inputLock(true);
				break;
			}
		}
	};

	HttpListener httpListener = new HttpListener() {
		// Each reply is parsed into the shared mRegister field, which reqhandler then reads. A
		// reply therefore replaces the result of the other request type.
		Gson gson;

		@Override
		public void onFinish(int id, String responseString) {
			switch (id) {
			case NetControl.KORA_REGISTER:
				//注册
				L.i("KORA_REGISTER:"+responseString);
				gson = new Gson();
				mRegister = gson.fromJson(responseString,Register.class);
				// A null parse result is treated as a network failure rather than a server answer.
				reqhandler.sendEmptyMessage(mRegister == null ? 400 : 1);
				break;
			case NetControl.KORA_IDENTIFY:
				//获取验证码
				L.i("KORA_IDENTIFY:"+responseString);
				gson = new Gson();
				mRegister = gson.fromJson(responseString, Register.class);
				reqhandler.sendEmptyMessage(mRegister == null ? 400 : 2);
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int id,ErrorData eData) {
			reqhandler.sendEmptyMessage(400);	//请求失败
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the animation timer and removes any pending countdown step, so neither touches
		// views after the activity is gone.
		cancelWaitDialog();
		super.onDestroy();
		handler.removeCallbacks(runnable);
	}
}
