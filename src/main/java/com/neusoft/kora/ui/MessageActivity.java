/*
 * Shows a paged list of messages fetched from the server. onCreate builds the views and requests
 * page one, and each later toRequest call asks for the current m_page. historyListener parses the
 * JSON reply into mResult and posts message 1 to reqhandler, or 400 on error, and reqhandler does
 * all the view work. While a request is pending, a Timer posts message 100 every 200 ms to step
 * the loading animation until cancelWaitDialog stops it.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MessageListViewAdapter;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.message.MyMessage;
import com.neusoft.kora.data.message.MyMessageList;
import com.neusoft.kora.lib.XListView;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageActivity extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {

	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	private Timer m_timer;
	/**
	 * Counts timer ticks; the frame shown is m_idNum modulo the 19 frames, so tick 20 shows load1
	 * again.
	 */
	private int m_idNum;
	private int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };
	private Toast m_toast;

	ImageView m_ivBack;
	TextView m_tvTitle;
	
	private MyMessageList mResult;
	private MessageListViewAdapter adapter;
	/**
	 * Stays null until the first successful reply, so null later means nothing has ever loaded and
	 * the no-result view is shown.
	 */
	private List<MyMessage> mMyMessages = null;
	private XListView lv = null;

	/**
	 * One-based page number, sent with countPerPage 12 and advanced only after a full page
	 * arrives.
	 */
	private int m_page = 1;
	private int m_count_per_page = 12;
	private TextView sep_line1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagelist);

		initView();
		mResult = new MyMessageList();
		getData();
	}

	private void initView() {
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// A click listener, even a null one, makes the overlay clickable, so it swallows taps
		// meant for the list while waiting.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText("消息");
		lv = (XListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		lv.setXListViewListener(this);
		// Pull-down refresh is off; further pages come only through toRequest.
		lv.setPullRefreshEnable(false);
		sep_line1 = (TextView) findViewById(R.id.sep_line1);
	}

	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		}
	}

	/**
	 * 获取消息列表
	 */
	private void getData() {
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("countPerPage", String.valueOf(m_count_per_page));
		hashtable.put("page", String.valueOf(m_page));
		hashtable.put("token", NetControl.getToken());
		final NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(historyListener);
		mNetControl.sendRequest(NetControl.KORA_MESSAGE_HISTORY_LIST, hashtable);
		// Restarts the loading animation from zero; reqhandler hides it once the reply is handled.
		showWaitDialog("正在获取数据,请等待...");
	}
	
	
	HttpListener historyListener = new HttpListener() {

		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_MESSAGE_HISTORY_LIST:
				// 根据返回的json结果来判断成功或失败
				L.i("KORA_MESSAGE_HISTORY_LIST:" + resData);
				Gson gson = new Gson();
				// Gson gives null for an empty reply, which reqhandler reports as a network error.
				mResult = gson.fromJson(resData, MyMessageList.class);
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
	Handler reqhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				cancelWaitDialog();
				// Result code "1" is success; each page's messages are appended to the accumulated
				// list.
				if (mResult != null && "1".equals(mResult.getResult())) {// 请求成功
					if(mMyMessages==null){
						mMyMessages = new ArrayList<MyMessage>();
					}
					if (adapter == null) {
						adapter = new MessageListViewAdapter(MessageActivity.this);
						lv.setAdapter(adapter);
					}
					if (mResult.getBody().getMessages() != null) {
						mMyMessages.addAll(mResult.getBody().getMessages());
						adapter.setData(mMyMessages);
						sep_line1.setVisibility(View.VISIBLE);
					}
					
					// A page shorter than 12 ends paging: 7 messages disable pull-load and leave
					// m_page as is, while 12 move m_page from 1 to 2.
					if (mResult.getBody().getMessages() != null
							&& mResult.getBody().getMessages().size() < m_count_per_page) {
						lv.setPullLoadEnable(false);
					}else{
						m_page++;
					}

				} else if (mResult == null || mResult.getResult() == null) {
					// An empty reply, or one without a result, is shown as the network error.
					showToast(ResultContent.NET_ERROR);
				} else if (mResult.getResult().equals("12")) {
					// Result code "12" stops further loading without a toast.
					lv.setPullLoadEnable(false);
				} else {
					// A known result code is shown as its mapped text; otherwise the first
					// non-empty msg entry is shown, if any.
					String content = ResultInfo.getResult(mResult.getResult());
					if (content != null) {
						showToast(content);
					} else if (mResult != null
							&& mResult.getMsg() != null
							&& mResult.getMsg().length > 0
							&& mResult.getMsg()[0] != null
							&& !"".equals(mResult.getMsg()[0])) {
						showToast(mResult.getMsg()[0]);
					}
				}
				if(mMyMessages==null){
					RelativeLayout m_nofindresult_rl=(RelativeLayout)findViewById(R.id.nofindresult_rl);
					m_nofindresult_rl.setVisibility(View.VISIBLE);
					sep_line1.setVisibility(View.GONE);

				}
				break;
			case 100:
				// Example: after 5 ticks m_idNum is 5, so load5 is shown.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			
			case 400:
				// The separator is hidden only when no page has ever loaded; lines already shown
				// stay.
				if(mMyMessages==null){
					sep_line1.setVisibility(View.GONE);
				}
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void toRequest(int page, int countperpage) {
		getData();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Replaces the default transition with the slide-out animation.
		overridePendingTransition(R.anim.default_out,
				R.anim.right_out);
	}

	/**
	 * 显示Toast
	 */
	private void showToast(String message) {
		// Cancelling the previous toast makes a new message replace it rather than queue behind
		// it.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	/**
	 * 显示等待框
	 */
	private void showWaitDialog(String message) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(message);
		// Cancels any running timer first so two timers never advance m_idNum together.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		// Runs on the Timer's thread, so it only counts and posts message 100; reqhandler changes
		// the image. The first tick comes after 200 ms, then one every 200 ms.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	/**
	 * 取消等待框
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		// Stops the ticks, so no more frame messages are posted after the overlay is hidden.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

}
