/*
 * Runs the phone-and-password login screen. A login tap is validated by checkInput, then
 * requestLogin shows the wait overlay and sends an encoded request through NetControl. Its
 * listener runs off the UI thread, so it only stores the parsed Login and posts a message code to
 * reqhandler: 1 for a response, 400 for an error. The wait timer also posts code 100 for each
 * animation frame. On success the handler saves the session to the "user" preferences and to
 * NetControl, then finishes and opens the screen named by fromwhere.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.login.Login;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Registered as click targets in initView and compared by reference in onClick.
	 */
	ImageView m_ivBack;
	TextView m_tvTitle;
	TextView m_tvRegister;
	Button m_btnLogin;
	/**
	 * Captured by checkInput and read again after the response arrives, to save the phone and
	 * re-encode the password.
	 */
	private String phone,pwd;
	ClearEditText m_etPhone,m_etPwd;
	
	private Timer m_timer;
	private RelativeLayout m_rlWait;
    private ImageView m_ivWait;
    private TextView m_tv_wait_msg;
	/**
	 * Frame counter that the timer thread increments and reqhandler reads modulo the frame count.
	 */
	private int m_idNum;
	/**
	 * Nineteen frames, load0 through load18, that the wait overlay cycles through.
	 */
	private int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,R.drawable.load11, R.drawable.load12, R.drawable.load13, 
			R.drawable.load14,R.drawable.load15, R.drawable.load16, R.drawable.load17,R.drawable.load18 };
	/**
	 * Holds the last toast so a new message cancels it instead of queuing behind it.
	 */
	private Toast m_toast;
	
	private Login mLogin;
	private TextView m_tv_findPwd;
	
	private FrameLayout rl_login;
	/**1,订单首页；2，历史订单；4，消息*/
	private int fromwhere = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.login);
		
		// Falls back to the default value when the caller passes no origin, which makes
		// nextFunction start nothing.
		fromwhere = this.getIntent().getIntExtra("fromwhere", Appinfo.FromWhere.fdefault);
		
		initView();
		mLogin = new Login();
	}

	private void initView() {
		m_rlWait=(RelativeLayout)findViewById(R.id.rl_login_wait);
		// Setting even a null listener makes the overlay clickable, so touches on it do not reach
		// the fields underneath while it is shown.
		m_rlWait.setOnClickListener(null);
        m_ivWait=(ImageView)findViewById(R.id.iv_login_wait);
        m_tv_wait_msg=(TextView)findViewById(R.id.tv_wait_msg);
        
		m_ivBack = (ImageView)findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		
		m_tvTitle = (TextView)findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.login);
		m_tvRegister = (TextView)findViewById(R.id.register);
		m_tvRegister.setOnClickListener(this);
		
		m_tv_findPwd=(TextView)findViewById(R.id.findPwd);
        m_tv_findPwd.setOnClickListener(this);

		m_btnLogin = (Button)findViewById(R.id.btn_login);
		m_btnLogin.setOnClickListener(this);
		
        m_etPhone = (ClearEditText) findViewById(R.id.login_phone);
        m_etPwd = (ClearEditText) findViewById(R.id.login_pwd);
        
        rl_login = (FrameLayout) findViewById(R.id.rl_login);
        
        rl_login.setOnClickListener(this);
	}

	/**
	 * Dispatches on the view's identity. Register and reset-password both start for a result, with
	 * codes 1 and 2, and onActivityResult treats both the same way.
	 */
	@Override
	public void onClick(View v) {

		if (v == m_ivBack) {
			onBackPressed();
		} else if (v == m_tvRegister) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					 Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
		} else if (v == m_btnLogin) {
			if(checkInput()){
				requestLogin();
			}
		}else if(v == rl_login){
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					 Context.INPUT_METHOD_SERVICE);
			// Tapping the background toggles the keyboard with HIDE_NOT_ALWAYS rather than hiding
			// it for a specific window.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}else if(v == m_tv_findPwd){
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
   				 Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			Intent intent = new Intent(LoginActivity.this,ResetPWDActivity.class);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
			
		}
		
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is shown. Blank phone comes first,
	 * then a phone StringTool.isMobile rejects, then a blank password, then a password shorter
	 * than six characters. For example, a valid phone with password "12345" fails only on length.
	 */
	private boolean checkInput(){
		boolean flag = false;
		phone = m_etPhone.getText().toString();
		pwd = m_etPwd.getText().toString();
		if(phone == null || "".equals(phone) || phone.trim().length() == 0){
			showToast("请输入手机号码");
		}else if(!StringTool.isMobile(phone)){
			showToast("您填写的手机号码有误");
		}else if(pwd == null || "".equals(pwd) || pwd.trim().length() == 0){
			showToast("请输入密码");
		}else if(pwd.length() < 6){
			showToast("密码格式输入有误");
		}else{
			flag = true;
		}
		return flag;
	}
	
	private void requestLogin(){
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    /**
         * TelephonyManager.getDeviceId() 获取的是手机的IMEI号.
	     */
	    mTelephonyMgr.getDeviceId();
		
		showWaitDialog("正在登录,请等待...");
		// Both values go through Tools.encode before sending. The same encoding of the password is
		// stored on success.
		Hashtable<String, String> reqParams = new Hashtable<String, String>();
		try {
			reqParams.put("phoneNo", Tools.encode(new String[]{phone}));
			reqParams.put("password", Tools.encode(new String[]{pwd}));
		} catch (Exception e) {
			
		}
		
		// A new NetControl is created for each attempt. The listener is attached before
		// sendRequest so the result is not missed.
		NetControl mNetControl = new NetControl(getApplicationContext(),false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_LOGIN, reqParams);
	}
	
	HttpListener httpListener = new HttpListener() {
		
		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_LOGIN:
				Gson gson = new Gson();
				// Replaces the Login created in onCreate with the parsed response. The UI work is
				// left to reqhandler.
				mLogin = gson.fromJson(resData, Login.class);
				reqhandler.sendEmptyMessage(1);
				break;
			}
		}
		
		@Override
		public void onError(int requestId, ErrorData eData) {
			reqhandler.sendEmptyMessage(400);
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler reqhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				cancelWaitDialog();
				
				// Treats only a result of "1" as success. Any other result, or a null parse, falls
				// through to showing the server's first message, if there is one.
				if(mLogin != null && "1".equals(mLogin.getResult())){
					Appinfo.isLogin=true;
					SharedPreferences mySharedPreferences= getSharedPreferences("user", 
						Activity.MODE_PRIVATE); 
					SharedPreferences.Editor editor = mySharedPreferences.edit(); 
					try {
						editor.putString("phone", phone);
						editor.putString("password", Tools.encode(new String[]{pwd}));
					} catch (Exception e) {
						e.printStackTrace();
					}
					editor.putString("nickName", mLogin.getBody().getNickName());
					editor.putString("headPictureUrl", mLogin.getBody().getHeadPictureUrl());
					editor.putString("auditFlag", mLogin.getBody().getAuditFlag());
					editor.putString("token", mLogin.getBody().getToken());
					// Sets the static token and phone on NetControl as well as storing them, so
					// later requests can use them without reading preferences.
					NetControl.setToken(mLogin.getBody().getToken());
					NetControl.setPhone(phone);
					editor.commit(); 
				
					// The broadcast goes out before this screen closes, so listeners see the new
					// login state. onBackPressed finishes this activity, and nextFunction then
					// opens the target screen.
					sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS));
					onBackPressed();
					nextFunction();
					showToast("登录成功");
					
				}else{   
					if(mLogin != null && mLogin.getMsg() != null && mLogin.getMsg().length > 0 && mLogin.getMsg()[0] != null && !"".equals(mLogin.getMsg()[0])){
						showToast(mLogin.getMsg()[0]);
					}
				}
				
				break;
				
			case 100:
				// Example: after 20 ticks m_idNum is 20, and 20 % 19 = 1 selects load1. The
				// animation loops about every 3.8 seconds at 200 ms per tick.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum % m_waitViewId.length]);
				break;
				
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
		};
	};
	
	/**
	 * Maps fromwhere to the screen the user wanted before logging in. Any unmatched value leaves
	 * only the close from onBackPressed.
	 */
	private void nextFunction() {
		Intent oIntent = new Intent();
		switch (fromwhere) {
		case Appinfo.FromWhere.fmyOrder:
			oIntent.setClass(LoginActivity.this, MyOrderActivity.class);
			startActivity(oIntent);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
			break;
		case Appinfo.FromWhere.fmyHistory:
			oIntent.setClass(LoginActivity.this, MyHistoryOrderActivity.class);
			// The history screen is opened with a type extra of "1".
			oIntent.putExtra("type", "1");
			startActivity(oIntent);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
			break;

		case Appinfo.FromWhere.fmyMessage:
			oIntent.setClass(LoginActivity.this, MessageActivity.class);
			startActivity(oIntent);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);

			break;
			
		}
	}
		

	private void showToast(String message) {
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		
		m_toast = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}
	
	/**
	 * 显示等待对话框
	 * 
	 * @param msg
     *            提示文字
	 */
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// The inputs are disabled while a request is in flight and re-enabled only by
		// cancelWaitDialog.
		m_etPhone.setEnabled(false);
		m_etPwd.setEnabled(false);
		// Cancels any earlier timer first so two timers never tick together and double the frame
		// rate.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum=0;
		m_timer = new Timer();
		// The timer thread only bumps the counter and posts code 100. The frame change itself
		// happens on the main thread in reqhandler.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
                m_idNum++;
                reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}
	
	/**
	 * 取消等待对话框
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		m_etPhone.setEnabled(true);
		m_etPwd.setEnabled(true);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Fills the phone returned by registration or reset only if it passes the mobile check. It
		// then clears the password and moves focus there, ready for a fresh login.
		if (resultCode == RESULT_OK ) {
			String returnedPhone = data.getExtras().getString("phone");
			if(StringTool.isMobile(returnedPhone)){
				m_etPhone.setText(data.getExtras().getString("phone"));
				m_etPwd.setText("");
				m_etPwd.requestFocus();
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// peekDecorView can return null if the window has no decor yet, hence the check before
		// hiding the keyboard.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		finish();
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so it does not keep posting frame messages after the activity is gone.
		cancelWaitDialog();
		super.onDestroy();
	}
}
