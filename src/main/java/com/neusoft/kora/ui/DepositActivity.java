/*
 * Shows the user's balances and refund state, received as Intent extras, and lets the user send
 * one refund request. initView turns the extras into labels and decides whether the refund label
 * is shown and clickable. A click runs tuiYajin, which shows the wait overlay and sends a tokened
 * request. refundListener parses the reply into mRegister and posts message 1 to reqhandler, which
 * updates the UI on the handler's thread. While the overlay is up, a Timer posts message 100 every
 * 200 ms to advance the loading frame.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.register.Register;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DepositActivity extends BaseActivity implements View.OnClickListener{
	TextView m_tvTitle;
	ImageView m_ivBack;
	Button m_btnLogin;
	TextView m_tv_tui_yajin;
	TextView m_tv_yajin;
	TextView m_tv_ye;
	private String m_ye;
	private String m_refund;
	private TextView m_tv_wait_msg;
	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private int m_idNum;
	private Timer m_timer;
	private Toast m_toast;
	private Register mRegister;
	private String m_yajin;
	/**
	 * Loading-animation frames, cycled in order by reqhandler's message 100 while the wait overlay
	 * is visible.
	 */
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
	/**
	 * Refund-state labels chosen by index in initView and on success in reqhandler; only indexes 0
	 * to 3 are used in this class.
	 */
	private String[] yjstate = {"申请退款","待退款","退款中","已退款","审核失败","退款失败"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_yajin);
		Intent intent = getIntent();
		// All three extras are read once; m_yajin and m_ye go to Double.parseDouble in initView,
		// so each must be a numeric string or the activity fails while starting.
		m_yajin = intent.getStringExtra("yajin");
		m_ye = intent.getStringExtra("ye");
		m_refund=intent.getStringExtra("refund");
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
		m_tvTitle.setText(R.string.user_deposit);
		// A label is filled in only for a positive amount; otherwise the layout's own text stays
		// and m_tv_yajin remains null.
		if(Double.parseDouble(m_yajin)>0){
			m_tv_yajin=(TextView) findViewById(R.id.yajin);
			m_tv_yajin.setText("押金  ￥"+m_yajin);
		}
		if(Double.parseDouble(m_ye)>0){
			m_tv_ye=(TextView) findViewById(R.id.ye);
			m_tv_ye.setText("余额  ￥"+m_ye);
		}
		m_tv_tui_yajin=(TextView) findViewById(R.id.tui_yajin);
		// Hidden and non-clickable by default; only the branches below reveal it, so an unknown or
		// absent refund code leaves it hidden.
		m_tv_tui_yajin.setVisibility(View.INVISIBLE);
		m_tv_tui_yajin.setOnClickListener(this);
		m_tv_tui_yajin.setClickable(false);
		if("1".equals(m_refund)){//申请退款
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setBackgroundColor(getResources().getColor(R.color.red));
				m_tv_tui_yajin.setText(yjstate[0]);
				m_tv_tui_yajin.setClickable(true);
			}
		}else if("2".equals(m_refund)){//待退款
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setText(yjstate[1]);
			}
		}else if("4".equals(m_refund)){//退款中
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setText(yjstate[2]);
			}
		}else if("8".equals(m_refund)){//已退款
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setBackgroundColor(getResources().getColor(R.color.red));
				m_tv_tui_yajin.setText(yjstate[0]);
				m_tv_tui_yajin.setClickable(true);
			}else{
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setText(yjstate[3]);
			}
		}else if("16".equals(m_refund)){
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setBackgroundColor(getResources().getColor(R.color.red));
				m_tv_tui_yajin.setText(yjstate[0]);
				m_tv_tui_yajin.setClickable(true);
			}
		}else if("32".equals(m_refund)){
			if(Double.parseDouble(m_yajin)>0){
				m_tv_tui_yajin.setVisibility(View.VISIBLE);
				m_tv_tui_yajin.setBackgroundColor(getResources().getColor(R.color.red));
				m_tv_tui_yajin.setText(yjstate[0]);
				m_tv_tui_yajin.setClickable(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Compares view references, so only the two views registered in initView take effect.
		if (v == m_ivBack) {
			onBackPressed();
		}else if(v == m_tv_tui_yajin){//退押金
			tuiYajin();
		}
	}
	/**退押金*/
	HttpListener refundListener = new HttpListener() {
		@Override
		public void onFinish(int requestId, String resData) {
			L.i("Register:"+resData);
			switch (requestId) {
			case NetControl.KORA_TUI_YAJIN:
				Gson gson = new Gson();
				// Stored in a field that reqhandler case 1 reads after the message arrives.
				mRegister = gson.fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(1);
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
	private void tuiYajin(){
		// The overlay appears before sending so a second tap is blocked; the overlay itself
		// swallows clicks because it has a null listener.
		showWaitDialog("正在提交申请,请等待...");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("token", NetControl.getToken());
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(refundListener);
		mNetControl.sendRequest(NetControl.KORA_TUI_YAJIN, params);
	}
	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				cancelWaitDialog();
				// On success the label moves to yjstate[1] and becomes grey and non-clickable, so
				// the request cannot be sent twice from this screen.
				if(mRegister!=null && "1".equals(mRegister.getResult())){
					showToast("退款申请提交成功");
					m_tv_tui_yajin.setVisibility(View.VISIBLE);
					m_tv_tui_yajin.setText(yjstate[1]);
					m_tv_tui_yajin.setClickable(false);
					m_tv_tui_yajin.setBackgroundColor(DepositActivity.this.getResources().getColor(R.color.grey_d_color));
					return;
				}
				// Error text comes first from ResultInfo for the result code, then from the first
				// non-empty server message; if neither is present, nothing is shown.
				String errorinfo = mRegister != null ? ResultInfo.getResult(mRegister.getResult()) : null;
				if((null != errorinfo) && (errorinfo.length() > 0)){
					showToast(errorinfo);
				} else if(mRegister != null && mRegister.getMsg() != null
					&& mRegister.getMsg().length > 0
					&& mRegister.getMsg()[0] != null
					&& !"".equals(mRegister.getMsg()[0])){
					showToast(mRegister.getMsg()[0]);
				}
				break;
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			case 100:
				// Example: after 20 ticks m_idNum is 20, and 20 % 19 = 1 picks load1, so the 19
				// frames loop every 3.8 s.
				m_ivWait.setBackgroundResource(
	                    m_waitViewId[m_idNum % m_waitViewId.length]);
				break;
			}
		}
	};

	private void showToast(String msg){
		// Cancels the previous toast so that quick successive messages replace each other instead
		// of queueing.
		if(m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(DepositActivity.this, msg, Toast.LENGTH_LONG);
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
		// Runs on the Timer's own thread, so it only bumps the counter and leaves the view change
		// to reqhandler.
		m_timer.schedule(new TimerTask() {
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}
	private void cancelWaitDialog(){
		m_rlWait.setVisibility(View.GONE);
		if(m_timer != null){
			m_timer.cancel();
			m_timer = null;
		}
	}
	public void onBackPressed() {
		super.onBackPressed();
		DepositActivity.this.finish();
		// Applied after finish so the exit uses these animations instead of the default
		// transition.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so that no tick messages are posted after the activity is gone.
		cancelWaitDialog();
		super.onDestroy();
	}
}
