/*
 * Base activity for the app's screens. On create it initialises DensityUtil and registers with
 * AppManager, and on destroy it asks AppManager to finish it. On every resume, if Appinfo.isLogin
 * is false, it attempts a silent login with the phone and password stored in the "user"
 * preferences. The NetControl listener parses the reply with Gson into mLogin and posts message 1
 * to reqhandler, which on the main thread records the token, configures NetControl and broadcasts
 * the login status. mySharedPreferences is assigned in autoLogin before the request is sent, and
 * the handler reads it later.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.login.Login;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.DensityUtil;
import com.neusoft.kora.utils.L;
import com.neusoft.kora.utils.Tools;

import java.util.Hashtable;

public class BaseActivity extends FragmentActivity {

	private SharedPreferences mySharedPreferences;
	private Login mLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DensityUtil.getDensityUtil(this);
		AppManager.getAppManager().addActivity(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		try {
			// Any exception from the login attempt is passed to L.e and swallowed, so
			// super.onResume still runs.
			autoLogin();
		} catch (Exception e) {
			L.e("***autoLogin:" + e.getMessage());
		}
		super.onResume();
	}

	private void autoLogin() {
		// Re-checked on every resume, so a failed or unsuccessful login is retried the next time
		// any subclass screen resumes.
		if (!Appinfo.isLogin) {
			mySharedPreferences = this.getSharedPreferences("user",
					MODE_PRIVATE);
			requestLogin();
		}
	}

	private void requestLogin() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyMgr.getDeviceId();// imei码
		String phoneNo = Tools.encode(new String[]{mySharedPreferences.getString("phone", "")});
		String password = mySharedPreferences.getString("password","");
		// If either stored credential is empty, no request is sent and the app stays logged out.
		if (phoneNo==null || "".equals(phoneNo) || password==null || "".equals(password)){
			return;
		}
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		try {
			hashtable.put("phoneNo", phoneNo);
			hashtable.put("password", password);
		} catch (Exception e) {

		}
		NetControl mNetControl = new NetControl(getApplicationContext(),false);
		mNetControl.setHttpListener(baseHttpListener);
		mNetControl.sendRequest(NetControl.KORA_LOGIN, hashtable);
	}

	HttpListener baseHttpListener = new HttpListener() {
		@Override
		public void onFinish(int requestCode, String resultJson) {
			switch (requestCode) {
			case NetControl.KORA_LOGIN:
				// the response carries the login token, so it is not logged
				L.i("KORA_LOGIN: response received");
				Gson gson = new Gson();
				mLogin = gson.fromJson(resultJson, Login.class);
				// Hands the parsed result to the main-thread handler through the shared mLogin
				// field.
				reqhandler.sendEmptyMessage(1);
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(int requestCode, ErrorData result) {
			// Code 400 reaches the handler's default branch, which ignores it.
			reqhandler.sendEmptyMessage(400);

		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Only a result of "1" counts as success; any other value leaves isLogin false for
				// the next resume.
				if ("1".equals(mLogin.getResult())) {
					Appinfo.isLogin = true;// app登录标识改为已登录
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					editor.putString("token", mLogin.getBody().getToken());
					editor.commit();
					// The token is read back from preferences after commit, so NetControl gets the
					// value just stored.
					NetControl.setToken(mySharedPreferences.getString("token", ""));
					NetControl.setPhone(mySharedPreferences.getString("phone", ""));
					sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS));
				}
				break;
			default:
				break;
			}
		}

	};
}
