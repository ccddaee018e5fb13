/*
 * Collects a feedback message and posts it together with app, OS and current-order details. On
 * start, requestMyOrder fetches the logged-in user's order so that vno and rentalShopName can be
 * attached later. submitData sends the form through the same feedbackListener, which parses each
 * reply by request id into a field and posts a message code to reqhandler. reqhandler applies the
 * order fields, reports the submit result, and advances the loading animation driven by a 200 ms
 * Timer.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.neusoft.kora.data.ResultNet;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.data.order.OrderDetail;
import com.neusoft.kora.lib.ClearEditText;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	private ClearEditText title;
	private ClearEditText content;
	private Button btn_submit;
	private ResultNet mResultNet;
	private ImageView m_ivBack;
	private TextView m_tvTitle;
	private TextView m_tv_wait_msg;
	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private int m_idNum;
	private Timer m_timer;
	/**
	 * Public, unlike the other fields, and replaced on each showToast call.
	 */
	public Toast m_toast;
	private int[] m_waitViewId = {
	        R.drawable.load0, R.drawable.load1,
	        R.drawable.load2, R.drawable.load3,
	        R.drawable.load4, R.drawable.load5,
	        R.drawable.load6, R.drawable.load7,
	        R.drawable.load8, R.drawable.load9,
	        R.drawable.load10, R.drawable.load11,
	        R.drawable.load12, R.drawable.load13,
	        R.drawable.load14, R.drawable.load15,
	        R.drawable.load16, R.drawable.load17,
	        R.drawable.load18};
	
	private OrderDetail mOrderDetail = new OrderDetail();
	private Order mOrder = new Order();
	/**
	 * Stay empty until reqhandler case 2 fills them from the order reply; a submit sent before
	 * that reply omits them.
	 */
	private String vno = "";
	private String rentalShopName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		initView();
	}
	private void initView(){
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		m_ivBack = (ImageView) findViewById(R.id.btn_back);//返回
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText("反馈");
		title = (ClearEditText) findViewById(R.id.title);
		content = (ClearEditText) findViewById(R.id.content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		// The order lookup starts right after the views are bound, so a reply can arrive before
		// the user submits.
		requestMyOrder();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_submit://提交
			submitData();
			break;
		case R.id.btn_back://返回
			onBackPressed();
			break;
		}
	}
	private void submitData(){
		// An empty content field sends nothing and shows no message.
		if(content.getText().toString() != null && 
				!"".equals(content.getText().toString())){
			String message = "正在获取数据,请等待...";
			Hashtable<String, String> params = new Hashtable<String, String>();
			// Optional values are added only when non-empty; Hashtable also throws on null values,
			// so these checks keep the put calls from failing.
			if(NetControl.getToken() != null && !"".equals(NetControl.getToken())){
				params.put("token",NetControl.getToken());
			}
			if(vno != null && !"".equals(vno)){
				params.put("vno",vno);
			}
			if(rentalShopName != null && !"".equals(rentalShopName)){
				params.put("rentalShopName",rentalShopName);
			}
			// Contact type and content are always sent, even when the title field is empty.
			params.put("contactType", title.getText().toString());
			params.put("content", content.getText().toString());
			params.put("appVersion", getVersion());
			// Fixed values for this client; osVersion is the numeric API level, for example "23",
			// not a release name.
			params.put("osType", "1");
			params.put("type", "1");
			params.put("osVersion", Build.VERSION.SDK_INT+"");
			NetControl mNetControl = new NetControl(this.getApplicationContext(),false);
			mNetControl.setHttpListener(feedbackListener);
			mNetControl.sendRequest(NetControl.KORA_FEEDBACK_SUBMIT,params);
			// The overlay is shown after the request is handed off; its reply is handled later
			// through reqhandler message 1.
			showWaitDialog(message);
		}
	}
	public void requestMyOrder() {
		// Skipped when not logged in or without a token, which leaves vno and rentalShopName empty
		// for every submit.
		if(Appinfo.isLogin && NetControl.getToken() != null && 
				!"".equals(NetControl.getToken())){
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("token", NetControl.getToken());
			NetControl mNetControl = new NetControl(this.getApplicationContext(),false);
			mNetControl.setHttpListener(feedbackListener);
			mNetControl.sendRequest(NetControl.KORA_MYORDER_GETDETAIL,params);
		}
	}
	
	/**
	 * Shared by both requests; requestId decides which field is filled and which message is
	 * posted.
	 */
	HttpListener feedbackListener = new HttpListener() {
		@Override
		public void onFinish(int requestId, String resData) {
			Gson gson = new Gson();
			switch (requestId) {
			case NetControl.KORA_MYORDER_GETDETAIL://我的行程详情
				L.i("KORA_MYORDER_GETDETAIL", resData);
				// Replaces the default OrderDetail; a null parse result is guarded against in case
				// 2.
				mOrderDetail = gson.fromJson(resData, OrderDetail.class);
				reqhandler.sendEmptyMessage(2);
				break;
			case NetControl.KORA_FEEDBACK_SUBMIT://提交反馈
				L.i("KORA_FEEDBACK_SUBMIT:"+resData);
				mResultNet = gson.fromJson(resData, ResultNet.class);
				reqhandler.sendEmptyMessage(1);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onError(int requestId, ErrorData eData) {
			// Any error, from either request, maps to 400, which only hides the overlay and shows
			// no message.
			reqhandler.sendEmptyMessage(400);
		}
	};
	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				cancelWaitDialog();
				// A null parsed reply counts as failure; a non-success result with no message
				// shows nothing.
				if(mResultNet != null){
					if("1".equals(mResultNet.getResult())){
						title.setText("");
						content.setText("");
						showToast("反馈信息提交成功");
					}else if(mResultNet != null && mResultNet.getMsg() != null && 
							mResultNet.getMsg().length > 0 && mResultNet.getMsg()[0] != null 
							&& !"".equals(mResultNet.getMsg()[0])){
						showToast(mResultNet.getMsg()[0]);
					}
				}else{
					showToast("反馈信息提交失败~");
				}
				break;
			case 2:// 我的行程数据返回
				// Only a result of "1" with a body updates the fields; empty order values never
				// overwrite earlier ones.
				if (mOrderDetail != null && "1".equals(mOrderDetail.getResult())) {
					mOrder = mOrderDetail.getBody();
					if (mOrder != null) {
						if (mOrder.getVno() != null
								&& !"".equals(mOrder.getVno())){
							vno = mOrder.getVno();
						}
						// Example: orderType "1" takes the start shop name, "2" takes
						// rentalShopName, and any other type leaves it unchanged.
						if ("1".equals(mOrder.getOrderType())
								&& mOrder.getStartRentalShopName() != null
								&& !"".equals(mOrder.getStartRentalShopName())) {
							rentalShopName = mOrder.getStartRentalShopName();
						}
						if ("2".equals(mOrder.getOrderType())
								&& mOrder.getRentalShopName() != null
								&& !"".equals(mOrder.getRentalShopName())) {
							rentalShopName = mOrder.getRentalShopName();
						}
					}
				}
				// falls through to refresh the wait animation
			case 100:
				// Also runs after case 2, setting the frame for the current m_idNum even when no
				// overlay is shown.
				m_ivWait.setBackgroundResource(
	                    m_waitViewId[m_idNum % m_waitViewId.length]);
				break;
			case 400:
				cancelWaitDialog();
				break;
			}
		}
	};
	/**
	 * Returns "" if the package info cannot be read, so appVersion is always put as a non-null
	 * value.
	 */
	public String getVersion() {
		String version ="";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return version;
	}
	public void showToast(String msg){
		if(m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(FeedBackActivity.this, msg, Toast.LENGTH_LONG);
		m_toast.show();
	}
	
	private void showWaitDialog(String msg){
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		if(m_timer != null){
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		// Ticks run on the Timer thread and post message 100 instead of touching views directly.
		m_timer.schedule(new TimerTask() {
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	private void cancelWaitDialog(){
		m_rlWait.setVisibility(View.GONE);
		// Re-enables both input fields whenever the overlay is hidden, on success or on error.
		title.setEnabled(true);
		content.setEnabled(true);
		if(m_timer != null){
			m_timer.cancel();
			m_timer = null;
		}
	}
	public void onBackPressed() {
		super.onBackPressed();
		FeedBackActivity.this.finish();
		// Sets the exit animation after finishing, the same pair used by the deposit screen.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
}
