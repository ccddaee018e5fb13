/*
 * Shows a clear icon as the right compound drawable: init loads and hides it, onFocusChanged and
 * onTextChanged recompute whether it shows, and onTouchEvent clears the text when a tap ends on
 * it. Whether slot 2 holds a drawable is what onTouchEvent uses to tell that the icon is showing.
 */
package com.neusoft.kora.lib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.neusoft.kora.R;

/**
 * 带清除按钮的输入框：有焦点且有内容时右边显示清除图标，点它清空内容。
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		// Passing editTextStyle keeps the normal EditText look when the view is inflated from XML.
		super(context, attrs, android.R.attr.editTextStyle);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearDrawable = getResources().getDrawable(R.drawable.x);
		// A drawable given to setCompoundDrawables needs explicit bounds, otherwise it is drawn
		// with zero size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and replaces only the right one.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	private void updateClearIcon() {
		// onTextChanged can run from the superclass constructor before init has loaded the
		// drawable, so that early call is skipped.
		if (mClearDrawable != null) {
			setClearIconVisible(hasFocus() && length() > 0);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()
				&& getCompoundDrawables()[2] != null) {
			// 点在清除图标上
			if (event.getX() > getWidth() - getTotalPaddingRight()
					&& event.getX() < getWidth() - getPaddingRight()) {
				// Reached only when the tap ended between the total right padding, which includes
				// the icon, and the plain right padding: with width 300, total 60 and padding 10,
				// x from 240 to 290. The event still goes to super for normal cursor handling.
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}
}
