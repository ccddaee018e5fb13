/*
 * Chooses the screen that follows the splash from a "helpShown" flag kept in the private "kora"
 * preferences. textRun reposts itself on textHandler every second until the 2000 ms launch
 * callback removes it. onDestroy asks the Umeng update agent to check for an update.
 */
package com.neusoft.kora.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.neusoft.kora.R;
import com.umeng.update.UmengUpdateAgent;

/**
 * Splash screen that shows for 2 s, then opens the four-page guide HelpActivity on the app's first
 * start and KoraActivity on every later start, and finishes.
 */
public class LoadingActivity extends BaseActivity {
	private int temp = 0;
	private ImageView load_text;
	Handler textHandler = new Handler();
	Runnable textRun = new Runnable() {
		@Override
		public void run() {
			turnText();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				 startKora();
				 // Removing textRun stops its self-rescheduling loop once the next screen has been
				 // started.
				 textHandler.removeCallbacks(textRun);	// 卸载循环计算器
			}
		}, 2000);
		// Starts the one-second loop at once; turnText keeps it going.
		textHandler.post(textRun);	// 文字切换
	}

	/**
	 * 启动koraActivity（首次启动先显示引导页HelpActivity）
	 */
	public void startKora() {
		SharedPreferences mySharedPreferences = getSharedPreferences("kora", MODE_PRIVATE);
		Intent oIntent = new Intent();
		// A missing flag counts as false, so a fresh install gets the guide.
		if (mySharedPreferences.getBoolean("helpShown", false)) {
			oIntent.setClass(this, KoraActivity.class);
		} else {
			// The flag is written before the guide opens, so later starts go straight to
			// KoraActivity.
			mySharedPreferences.edit().putBoolean("helpShown", true).commit();
			oIntent.setClass(this, HelpActivity.class);
		}
		startActivity(oIntent);
		// Finishing the splash keeps it out of the back stack.
		this.finish();

	}
	
	/**
	 * 每秒循环执行
	 */
	public void turnText() {
		// Reposts textRun after 1000 ms; it does nothing else on each pass.
		textHandler.postDelayed(textRun, 1000);	// 再次设置延迟
	}
	@Override
    protected void onDestroy() {
        // Asks the Umeng update agent to check for a newer app version as the splash closes.
        UmengUpdateAgent.update(this);
        super.onDestroy();
    }
}
