/*
 * Collects an ID-card number, an ID-card photo and a driving-license photo, then uploads them for
 * verification. Each photo tile opens SelectPicPopupWindow with its own request code, and
 * onActivityResult scales the returned picture and stores it in the matching bitmap field. The
 * upload button runs checkInPut first, then uploadUserCheck shows an animated wait overlay and
 * sends the request through NetControl. requestListener parses the reply with Gson into mRegister
 * and posts a code to reqhandler, which runs on the main thread to stop the overlay and show the
 * outcome. On success the audit flag is saved and a login-status broadcast sent before the screen
 * closes.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.register.Register;
import com.neusoft.kora.lib.ClearEditText;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;
import com.neusoft.kora.utils.StringTool;
import com.neusoft.kora.utils.Utils;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class UserCheckActivity extends BaseActivity implements OnClickListener{
	
	private RelativeLayout m_rl_get_pic;
	private ClearEditText m_et_user_number;
	private ImageView m_iv_people_front,m_iv_people_back;
	private ImageView m_iv_license;
	private Button m_btn_upload;
	
	/**
	 * Scaled photos set by onActivityResult, null until a picture is picked. Front and license
	 * must be set before upload; the back photo is kept and shown but not sent.
	 */
	private Bitmap m_bm_people_front = null,m_bm_people_back = null;;
	private Bitmap m_bm_license = null;
	private String m_user_number = null;
	private Bitmap image;
	
	private ImageView m_ivBack;
	private TextView m_tvTitle;
	
	// 等待动画视图
	private RelativeLayout m_rlWait;
	// 等待动画图标
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	private Timer m_timer;
	/**
	 * Frame counter raised on the Timer thread and read by reqhandler modulo m_waitViewId.length.
	 */
	private int m_idNum;
	private Toast m_toast;
	private int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };
	/**
	 * Replaced by the parsed server reply in requestListener, so reqhandler reads the latest
	 * response from here.
	 */
	private Register mRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_check);
		initView();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mRegister = new Register();
	}
	
	private void initView(){
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// Setting a listener, even null, makes the overlay clickable, so taps on it do not reach
		// the form beneath while waiting.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		
		m_ivBack = (ImageView)findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		
		m_tvTitle = (TextView)findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.user_check);
		
		m_rl_get_pic = (RelativeLayout)findViewById(R.id.get_pic);
		m_et_user_number = (ClearEditText)findViewById(R.id.user_number);
		m_iv_people_front = (ImageView)findViewById(R.id.iv_people_front);
		m_iv_people_front.setOnClickListener(this);
		m_iv_people_back = (ImageView)findViewById(R.id.iv_people_back);
		m_iv_people_back.setOnClickListener(this);
		
		m_iv_license = (ImageView)findViewById(R.id.iv_license);
		m_iv_license.setOnClickListener(this);
		
		m_btn_upload =(Button)findViewById(R.id.btn_upload);
		m_btn_upload.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == m_ivBack){
			onBackPressed();	
		}else if(v == m_iv_people_front || v == m_iv_people_back || v == m_iv_license){
			// The request code names the slot that onActivityResult fills: 1 front, 2 back, 3
			// license.
			int requestCode = 0;
			if(v == m_iv_people_front){
				requestCode = 1;
			}else if(v == m_iv_people_back){
				requestCode = 2;
			}else if(v == m_iv_license){
				requestCode = 3;
			}
			Intent mIntent = new Intent(UserCheckActivity.this, SelectPicPopupWindow.class);
			startActivityForResult(mIntent, requestCode);
		}else if(v == m_btn_upload){
			if(checkInPut()){
				uploadUserCheck();
			}
		}
	}
	
	//验证图片及输入框的内容
	private boolean checkInPut(){
		// Every check runs, and a later failure overwrites msg, so only the last problem is shown.
		// Example: no photos and an empty number gives the enter-ID-number prompt, not a photo
		// prompt.
		Boolean result = true;
		String msg = null;
		if(m_bm_license == null){
			msg = "请上传驾驶证正副本照片";
			result = false;
		}
		if(m_bm_people_front == null){
			msg = "请上传身份证正面照片";
			result = false;
		}
		m_user_number = m_et_user_number.getText().toString().trim();
		if(m_user_number != null && !"".equals(m_user_number)){
			if(!StringTool.isPeopleNum(m_user_number)){
				msg = "请输入正确的身份证号码";
				result = false;
			}
		}else{
			msg = "请输入身份证号码";
			result = false;
		}
		if(msg != null){
			showToast(msg);
		}
		return result;
	}
	
    /**
     * 验证过程
     */
    private void uploadUserCheck(){
    	showWaitDialog("正在上传验证信息,请等待...");
		// Hashtable rejects null values, so this relies on checkInPut having confirmed the number
		// and both bitmaps are set.
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("token", NetControl.getToken());
		hashtable.put("idNo", m_user_number);
		hashtable.put("idPicture", Utils.bitmapToString(m_bm_people_front));
		hashtable.put("drivingLicense", Utils.bitmapToString(m_bm_license));
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(requestListener);
		mNetControl.sendRequest(NetControl.KORA_AUDIT_INFO_UPDATE, hashtable);
    }
	
	HttpListener requestListener = new HttpListener() {
		@Override
		public void onFinish(int requestId, String resData) {
			L.i("KORA_AUDIT_INFO_UPDATE:" + resData);
			switch (requestId) {
			case NetControl.KORA_AUDIT_INFO_UPDATE:
				Gson gson = new Gson();
				mRegister = gson.fromJson(resData, Register.class);
				// Gson returns null for an empty body, which is treated the same as a network
				// error (400).
				reqhandler.sendEmptyMessage(mRegister == null ? 400 : 1);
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
		public void handleMessage(Message message) {
			switch (message.what) {
			// Timer tick: m_idNum picks the frame and wraps, e.g. m_idNum 20 gives 20 % 19 = 1,
			// frame load1.
			case 100:
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 1:
				cancelWaitDialog();
				// If the reply has no result code, the overlay closes and no toast is shown.
				if (mRegister.getResult() != null) {
					// "1" is success. It stores auditFlag "2" (等待认证) in the "user" preferences and
					// broadcasts action_login_status before closing.
					if ("1".equals(mRegister.getResult())) {
						showToast("信息上传成功");	
						SharedPreferences mySharedPreferences= getSharedPreferences("user", Activity.MODE_PRIVATE);
						Editor editor = mySharedPreferences.edit();
						editor.putString("auditFlag", "2");
						editor.commit();
						sendBroadcast(new Intent(
								Appinfo.BroadcastMsg.ACTION_LOGIN_STATUS));
						finish();
						overridePendingTransition(R.anim.default_out, R.anim.right_out);
					} else {
						// Message source order: the text ResultInfo maps to the result code, else
						// the first non-empty server msg entry, else an empty toast.
						String msg = ResultInfo
								.getResult(mRegister.getResult());
						if (msg == null || msg.length() == 0) {
							if (mRegister != null
									&& mRegister.getMsg() != null
									&& mRegister.getMsg().length > 0
									&& mRegister.getMsg()[0] != null
									&& !"".equals(mRegister.getMsg()[0])) {
								msg = mRegister.getMsg()[0];
							} else {
								msg = "";
							}
						}
						showToast(msg);
					}
				}
				break;
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
		};
	};
	
	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle; the path is read from the
		// first row's DATA column.
		Cursor cursor = managedQuery(uri, proj,
				null, null, null);

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
	
	/**
	 * Toast
	 */
	private void showToast(String message) {
		// Cancelling the previous toast makes a new message replace it at once instead of queuing
		// behind it.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(UserCheckActivity.this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}
	
	/**
	 * 等待动画
	 * 
	 * @param msg
	 */
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// 开始执行动画
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		// Any running timer is dropped first so only one drives the animation; the new one ticks
		// every 200 ms and only posts message 100, leaving view changes to reqhandler on the main
		// thread.
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}
	
	/**
	 * 关闭等待动画
	 */
	private void cancelWaitDialog() {
		// Stopping the timer here ends the message-100 ticks, so the hidden overlay no longer
		// changes frames.
		m_rlWait.setVisibility(View.GONE);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs the slide-out transition after the default back handling.
		finish();
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker's RESULT_PICTURE is handled. Any other code leaves the slot's previous
		// photo in place.
		switch(resultCode) {
			case SelectPicPopupWindow.RESULT_PICTURE:
	            if (data != null) {
	                Uri mImageCaptureUri = data.getData();
	                if (mImageCaptureUri != null) {	                   
	                    try {
	                        image = MediaStore.Images.Media.getBitmap(
	                                getContentResolver(), mImageCaptureUri);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                } else {
	                	// Without a URI, the picture is taken from a Bitmap extra under "data", if
	                	// present.
	                	Bundle extras = data.getExtras(); 
	                	if (extras != null) { 
	                		image = extras.getParcelable("data"); 
	                	} 
	                }
	                // image is cleared after every use, so a failed decode leaves it null and the
	                // slot keeps its earlier photo.
	                if(image != null){
	                	Bitmap bitmap = Utils.CutPicture(image, 800, 480);
	                	image.recycle();
	                	// 已回收的图片不再保留, 避免下次被重复使用
	                	image = null;
	                	// Same request codes as onClick; an unknown code discards the scaled
	                	// bitmap without storing it.
	                	switch(requestCode){
	                		case 1:
	                			m_iv_people_front.setImageBitmap(bitmap);
	                			m_bm_people_front = bitmap;
	                			break;
	                		case 2:
	                			m_iv_people_back.setImageBitmap(bitmap);
	                			m_bm_people_back = bitmap;
	                			break;
	                		case 3:
	                			m_iv_license.setImageBitmap(bitmap);
	                			m_bm_license = bitmap;
	                			break;
	                	}
	                }
	            }
	            break;
		}
	}
	
	
}
