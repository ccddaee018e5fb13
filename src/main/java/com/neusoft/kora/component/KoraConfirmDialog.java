/*
 * Shows a confirm dialog whose content comes from a layout resource id given to the constructor.
 * That layout must contain views with the ids cancelBtn and confirmBtn (FrameLayouts) and
 * cancelBtnText and confirmBtnText (TextViews). onCreate inflates the layout and then calls init,
 * which finds those views and attaches the click listeners. A click runs the optional ConfirmEvent
 * callback, recolors both labels and dismisses the dialog. setConfirmEvent can be called any time
 * before a click, because the listeners read the field only when clicked.
 */
package com.neusoft.kora.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.component.event.ConfirmEvent;

public class KoraConfirmDialog extends Dialog {
	/**
	 * Holds this same instance so the anonymous listeners can call dismiss.
	 */
	private KoraConfirmDialog dialog;
	private Context context;
	private ConfirmEvent confirmEvent;
	private FrameLayout cancelBtn;
	private FrameLayout confirmBtn;
	private TextView cancelBtnText;
	private TextView confirmBtnText;
	/**
	 * A layout resource id that onCreate inflates, not a view id.
	 */
	private int id;

	public KoraConfirmDialog(Context context, int id) {
		super(context, R.style.confirm_dialog);
		this.context = context;
		this.dialog = this;
		this.id = id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(id, null);
		// The content is fixed at 800 by 300 pixels, whatever the screen size.
		addContentView(contentView, new ViewGroup.LayoutParams(800, 300));
		// Must come after addContentView, because findViewById only searches the content already
		// added; called earlier, the buttons would be null and setting their listeners would
		// throw.
		init();
	}
	
	private void init(){
		this.cancelBtn = (FrameLayout) this.findViewById(R.id.cancelBtn);
		this.confirmBtn = (FrameLayout) this.findViewById(R.id.confirmBtn);
		this.cancelBtnText = (TextView) this.findViewById(R.id.cancelBtnText);
		this.confirmBtnText = (TextView) this.findViewById(R.id.confirmBtnText);
		this.setCancelBtnListener();
		this.setConfirmBtnListener();
	}
	
	private void setCancelBtnListener() {
		this.cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before dismiss; with no callback set, the click only recolors
				// the labels and closes the dialog.
				if (confirmEvent != null) confirmEvent.executeCancel();
				cancelBtnText.setTextColor(context.getResources().getColor(R.color.dialog_btn_focus));
				confirmBtnText.setTextColor(context.getResources().getColor(R.color.dialog_btn_blur));
				dialog.dismiss();
			}
				
		});
	}
	
	private void setConfirmBtnListener() {
		this.confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the cancel handler, with the focus and blur colors swapped.
				if (confirmEvent != null) confirmEvent.executeConfirm();
				cancelBtnText.setTextColor(context.getResources().getColor(R.color.dialog_btn_blur));
				confirmBtnText.setTextColor(context.getResources().getColor(R.color.dialog_btn_focus));
				dialog.dismiss();
			}
				
		});
	}
	
	public void setConfirmEvent(ConfirmEvent confirmEvent) {
		this.confirmEvent = confirmEvent;
	}
	
}
