/*
 * Shows the installed app's version name and loads a user agreement page from the server into a
 * WebView. While the page loads, a full-screen waiting overlay plays a frame animation. The
 * WebChromeClient's progress callbacks start and stop that overlay. A Timer thread advances a
 * shared frame counter every 200 ms and posts message 100 to waitHandler, which swaps the overlay
 * image on the main thread. initView must run before getData, because getData writes to the views
 * that initView looks up.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.kora.R;
import com.neusoft.kora.net.ActionConst;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView m_ivBack,m_ivWait;

    private TextView m_tvTitle,m_tv_wait_msg;

    private TextView version;

    private Toast m_toast;
    private RelativeLayout m_rlWait;
    /**
     * At most one timer is alive: showWaitDialog cancels any previous one before creating another,
     * and cancelWaitDialog cancels and clears it.
     */
    private Timer m_timer;
    /**
     * Written on the Timer thread and read on the main thread, where it is reduced modulo the
     * frame count.
     */
    private int m_idNum;
    /**
     * Nineteen frames; frame index is m_idNum % 19, so m_idNum 20 shows load1.
     */
    private int[] m_waitViewId = {R.drawable.load0, R.drawable.load1, R.drawable.load2, R.drawable.load3,
            R.drawable.load4, R.drawable.load5, R.drawable.load6, R.drawable.load7, R.drawable.load8,
            R.drawable.load9, R.drawable.load10, R.drawable.load11, R.drawable.load12, R.drawable.load13,
            R.drawable.load14, R.drawable.load15, R.drawable.load16, R.drawable.load17, R.drawable.load18 };
    private WebView webView;
    //注册协议
    private String url = ActionConst.httpserver+"/kora_upload_files/useragreement/useragreement.html";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        initView();
        getData();
    }

    private void initView() {
        m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
        // Setting a listener, even null, makes the overlay clickable, so while visible it consumes
        // touches meant for views beneath it.
        m_rlWait.setOnClickListener(null);
        m_ivWait = (ImageView)findViewById(R.id.iv_login_wait);
        m_tv_wait_msg = (TextView)findViewById(R.id.tv_wait_msg);
        m_ivBack = (ImageView) findViewById(R.id.btn_back);
        m_ivBack.setOnClickListener(this);
        m_tvTitle = (TextView) findViewById(R.id.tv_title);
        m_tvTitle.setText(R.string.menu_about);
        version = (TextView) findViewById(R.id.version);
        webView = (WebView) findViewById(R.id.webView);
        
        webView.setWebChromeClient(new WebChromeClient() {  
        	
            @Override
            public void onProgressChanged(WebView view, int newProgress) {  
                // The client calls this repeatedly during a load; every call below 100 restarts
                // the timer and resets the frame to load0.
                if (newProgress == 100) {
                	cancelWaitDialog();
                } else {
                	showWaitDialog("正在获取数据,请等待...");
                }
            }
        });         
    }

    private void getData() {
        // getVersion returns an empty string on failure, in which case the label reads just "Ver
        // ".
        version.setText("Ver  " + getVersion());
        webView.loadUrl(url);
    }
    
	/**
	 * 获得版本号
	 */
	public String getVersion() {
		String versionName = "";
		PackageManager manager;
		PackageInfo info;
        try
        {
        	manager = this.getPackageManager();
        	// Flags 0 request only the basic package info, which includes versionName.
        	info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return versionName;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so the given animations replace the default exit transition.
        overridePendingTransition(R.anim.default_out, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        if (v == m_ivBack) {
            onBackPressed();
        }
    }

    /**
     * Toast 显示提醒消息
     * 
     * @param message
     */
    public void showToast(String message) {

        // Cancels the previous toast so a new message replaces it instead of queuing behind it.
        if (m_toast != null) {

            m_toast.cancel();
            m_toast = null;
        }

        m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        m_toast.show();
    }

	/**
	 * 显示等待对话框
	 * 
	 */
	private void showWaitDialog(String msg) {

		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);

		if (m_timer != null) {

			m_timer.cancel();
			m_timer = null;
		}

		m_idNum = 0;

		m_timer = new Timer();
		// First tick after 200 ms, then every 200 ms; the task runs off the main thread, so it
		// only bumps the counter and leaves view changes to the handler.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				m_idNum++;
				waitHandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}

	/**
	 * 取消等待对话框
	 * 
	 */
	private void cancelWaitDialog() {

		m_rlWait.setVisibility(View.GONE);

		if (m_timer != null) {

			m_timer.cancel();
			m_timer = null;
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// Uses the latest counter value, so frames skipped between messages are simply not
				// shown.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum % m_waitViewId.length]);
				break;
			default:
				break;
			}
		};
	};
}
