/*
 * Fetches the help topic list from the server through NetControl with request id KORA_HELP_LIST
 * and shows it in a ListView. Tapping an item opens HelpDetailsActivity with that item's title and
 * url. The network callback parses the JSON into mResult with Gson and sends a message to
 * reqhandler, which does all UI work: 1 for a response, 400 for a failure, 100 for a
 * loading-animation frame from the timer. The helps list is created once and refilled in place by
 * the handler, and item taps index into it by position.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.HelpListViewAdapter;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.help.Help;
import com.neusoft.kora.data.help.HelpDetail;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelpNewActivity extends BaseActivity implements View.OnClickListener {
	private TextView m_tvTitle; 
	private ImageView m_ivBack;
	private RelativeLayout m_rlWait;
	
	private TextView m_tv_wait_msg;
	private ImageView m_ivWait;
	private TextView line1;
	private TextView line2;
	private int m_waitViewId[] = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };
	private Toast m_toast;
	private Timer m_timer;
	private int m_idNum;
	private ListView lv = null;
	private HelpListViewAdapter adapter;
	private HelpDetail mResult = new HelpDetail();
	private List<Help> helps;
	
	/**
	 * Callbacks only store the parsed result and signal reqhandler; views are changed in the
	 * handler. Responses with any other request id are ignored.
	 */
	HttpListener httpListener = new HttpListener() {
		
		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_HELP_LIST:
				L.i("KORA_HELP_LIST:" + resData);
				Gson gson = new Gson();
				mResult = 	gson.fromJson(resData, HelpDetail.class);
				reqhandler.sendEmptyMessage(1);
				break;
			}
		}
		
		@Override
		public void onError(int requestId, ErrorData eData) {
			// Any error, for any request id, is reported the same way, as message 400.
			reqhandler.sendEmptyMessage(400);
		}
	}; 
	
	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				cancelWaitDialog();
				// A result of "1" counts as success; otherwise the first server message is shown,
				// if present and non-empty. A null mResult, e.g. from an empty response, shows
				// nothing.
				if(mResult != null && "1".equals(mResult.getResult())){
					if(mResult.getBody()!=null&&mResult.getBody().getItems()!=null){
						// Cleared and refilled rather than reassigned, so the instance given to
						// the adapter and read by goToHelpDetails stays the same and positions
						// match the newest response.
						helps.clear();
						helps.addAll(mResult.getBody().getItems());
						// Separator lines appear only once at least one item has arrived.
						if(helps.size()>0){
							showLine();
						}
						adapter.notifyDataSetChanged();
					}
				}else 
					if(mResult!=null&&mResult.getMsg()!=null&&mResult.getMsg().length>0&&mResult.getMsg()[0]!=null&&!"".equals(mResult.getMsg()[0])){
						showToast(mResult.getMsg()[0]);
					}
				break;
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			case 100:
                // The frame is picked here on the main thread; m_idNum is advanced by the timer
                // task.
                m_ivWait.setBackgroundResource(m_waitViewId[m_idNum%m_waitViewId.length]);
                break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, which is required for it to
		// apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helpnew);
		initView();
		getData();
	}
	private void initView() {
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.menu_help);
		
		lv = (ListView) findViewById(R.id.lv);
		
		line1 = (TextView) findViewById(R.id.line1);
		line2 = (TextView) findViewById(R.id.line2);
		if(null == helps){
			helps = new ArrayList<Help>();
		}
		// The adapter is built once, with an item callback that forwards the tapped position to
		// goToHelpDetails.
		if (adapter == null) {
			adapter = new HelpListViewAdapter(this, new HelpListViewAdapter.ButtonYY() {

				@Override
				public void mButtonYY(int position) {
					goToHelpDetails(position);
				}
			});
			adapter.setData(helps);
			lv.setAdapter(adapter);
		}
	}
	/**
	 * Position is used directly as an index into helps, so it must come from rows built from the
	 * current list.
	 */
	protected void goToHelpDetails(int position) {
		if(helps!=null){
			Intent oIntent=new Intent();
			oIntent.setClass(HelpNewActivity.this, HelpDetailsActivity.class);
			oIntent.putExtra("title", helps.get(position).getTitle());
			oIntent.putExtra("url", helps.get(position).getUrl());
			startActivity(oIntent);
			// Slides the detail screen in from the right; HelpDetailsActivity pairs this with
			// right_out when going back.
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
		}
	}
	private void getData() {
		// Empty parameter table: the list request sends no parameters of its own.
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_HELP_LIST, hashtable);
		// The overlay is shown after the request is sent and hidden by reqhandler on message 1 or
		// 400.
		showWaitDialog("正在获取数据,请等待...");
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Exit animation runs after finish, replacing the default transition.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
	protected void showLine() {
		line1.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		}
	}	
	public void showToast(String message) {
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	private void showWaitDialog(String msg) {
		// Same overlay as the detail screen: cancels any running timer, resets the frame count and
		// ticks every 200 ms, posting message 100.
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200L, 200L);
	}
	
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here keeps it from posting frame messages after the activity is gone.
		cancelWaitDialog();
		super.onDestroy();
	}
}
