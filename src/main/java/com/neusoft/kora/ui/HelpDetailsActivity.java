/*
 * Shows a title and a web page taken from the launching intent's "title" and "url" extras. The
 * WebView keeps link navigation inside itself, and its progress callback shows a loading overlay
 * until progress reaches 100. The overlay animates through a Timer that increments m_idNum every
 * 200 ms on a background thread and sends message 100 to waitHandler, which sets the frame on the
 * thread that created the handler.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.kora.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 帮助页面详情页
 *
 */
public class HelpDetailsActivity extends BaseActivity implements
		View.OnClickListener{
	private TextView m_tvTitle;
	private ImageView m_ivBack;
	private RelativeLayout m_rlWait;
	private Toast m_toast;
	private TextView m_tv_wait_msg;
	private ImageView m_ivWait;
	/**
	 * Nineteen loading frames; the shown frame is m_idNum modulo the length, so m_idNum 20 gives
	 * index 1 (load1).
	 */
	private int m_waitViewId[] = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };
	
	@SuppressLint("HandlerLeak")
	public Handler waitHandler=new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch(message.what){
			
			case 100:
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum%m_waitViewId.length]);
			    break;
			default:
				break;
			}
		}
	};
	private Timer m_timer;
	private int m_idNum;
	private WebView webView;
	private String title;
	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, which is required for it to
		// apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helpdetails);
		initView();
		getData();
	}
	private void initView(){
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// Setting any click listener, even null, makes the overlay clickable, so it takes touches
		// that would otherwise reach the page underneath.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		
		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		// Left blank until getData finds a non-empty "title" extra.
		m_tvTitle.setText("");
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the link in this same WebView and returns true so the navigation is not
				// handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Each progress report below 100 calls showWaitDialog again, which restarts the
				// timer and resets the animation to frame 0.
				if(newProgress == 100)
					cancelWaitDialog();
			    else
			    	showWaitDialog("正在获取数据,请等待...");
			}
		});
	}
	private void getData() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		if (title != null && !"".equals(title)) {
			m_tvTitle.setText(title);
		}
		// A missing or empty "url" extra leaves the WebView unloaded and the overlay hidden.
		if (url != null && !"".equals(url)) {
			webView.loadUrl(url);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Exit animation runs after finish, replacing the default transition.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
	
	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		}
	}	
	public void showToast(String message) {
		// The previous toast is cancelled first so repeated messages replace it instead of
		// queueing.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}

	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// Any running timer is cancelled so only one task ticks at a time.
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
				waitHandler.sendEmptyMessage(100);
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
}
