/*
 * Settings screen that only runs the base onCreate and sets no layout of its own.
 */
package com.neusoft.kora.ui;

import android.os.Bundle;

/**
 * 设置主界面
 *
 */
public class SettingActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
}
