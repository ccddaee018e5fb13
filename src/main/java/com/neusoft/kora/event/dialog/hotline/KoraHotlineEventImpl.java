/*
 * Dialog confirm/cancel handler: cancelling does nothing, while confirming starts a phone call to
 * a fixed number from the activity passed to the constructor.
 */
package com.neusoft.kora.event.dialog.hotline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.neusoft.kora.component.event.ConfirmEvent;

/**
 * <pre>
 *  Dialog的事件监听实现类
 * </pre>
 * 
 */
public class KoraHotlineEventImpl implements ConfirmEvent {

	private Activity target;

	public KoraHotlineEventImpl(Activity target) {
		this.target = target;
	}

	/** 取消时的处理 */
	@Override
	public void executeCancel() {
		
	}

	/** 确认时的处理 */
	@Override
	public void executeConfirm() {

		// ACTION_CALL dials straight away instead of opening the dialer, and Android requires the
		// CALL_PHONE permission for it.
		Intent intent = new Intent(
				Intent.ACTION_CALL,
				Uri.parse("tel:010-00000000"));
		this.target.startActivity(intent);
	}

}
