/*
 * State lives in mIsOpen and in the second child's translationX: open, close and the drag code
 * move that child through moveTo and report through setState, which notifies the listener only on
 * a real change. A touch passes onInterceptTouchEvent first, which takes the gesture once a
 * horizontal drag in the allowed direction passes the touch slop, then onTouchEvent, which follows
 * the finger and snaps open or closed on release. With fewer than two children every move is
 * ignored.
 */
package com.neusoft.kora.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左侧滑动菜单的容器，子View叠放(同FrameLayout)：第一个子View是菜单，第二个是主界面，盖在菜单上。
 * 打开时把主界面向右移开宽度的4/5，露出下面的菜单；关闭时移回原位，菜单隐藏(不接收触摸)。
 * 打开后点菜单露出的部分由菜单处理；点主界面(监听器要求拦截时)关闭菜单。
 * 允许滑动时，可以用手指左右拖动主界面来打开/关闭。
 */
public class LeftSliderLayout extends FrameLayout {

	/** closedelay()等待多久再关闭(毫秒) */
	private static final int CLOSE_DELAY = 500;

	/**
	 * May be null; both listener calls check for that.
	 */
	private OnLeftSliderLayoutStateListener mListener;
	private boolean mIsOpen = false;
	private boolean mEnableSlide = true;

	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * The offset at touch-down; a drag is measured from it, so a drag that starts while open
	 * continues from the open position.
	 */
	private int mDownOffset;
	private boolean mIsDragging = false;

	/**
	 * A single Runnable instance, so open, close and closedelay can cancel a pending delayed close
	 * with removeCallbacks.
	 */
	private Runnable mCloseRunnable = new Runnable() {
		@Override
		public void run() {
			close();
		}
	};

	public LeftSliderLayout(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public LeftSliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLeftSliderLayoutListener(OnLeftSliderLayoutStateListener listener) {
		mListener = listener;
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	/** 主界面打开时移开的距离 */
	private int getOpenWidth() {
		// A width of 1000 px gives 800.
		return getWidth() * 4 / 5;
	}

	/** 主界面现在移开的距离 */
	private int getOffset() {
		return getChildCount() < 2 ? 0 : (int) getChildAt(1).getTranslationX();
	}

	/** 把主界面移开x，移开时才显示菜单 */
	private void moveTo(int x) {
		if (getChildCount() < 2) {
			return;
		}
		getChildAt(1).setTranslationX(x);
		getChildAt(0).setVisibility(x > 0 ? VISIBLE : INVISIBLE);
	}

	public void open() {
		// Cancelling a pending delayed close keeps an earlier closedelay from shutting the menu
		// right after it opens.
		removeCallbacks(mCloseRunnable);
		moveTo(getOpenWidth());
		setState(true);
	}

	public void close() {
		removeCallbacks(mCloseRunnable);
		moveTo(0);
		setState(false);
	}

	/**
	 * 稍后关闭(让菜单项打开的新界面先盖上来)
	 */
	public void closedelay() {
		removeCallbacks(mCloseRunnable);
		postDelayed(mCloseRunnable, CLOSE_DELAY);
	}

	/**
	 * 启用/禁用手指拖动
	 */
	public void enableSlide(boolean enable) {
		mEnableSlide = enable;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Places the main view at 0 and hides the menu as soon as the children exist, before the
		// first layout.
		moveTo(0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 宽度确定(或改变)后，打开状态按新宽度摆放
		if (mIsOpen && !mIsDragging) {
			moveTo(getOpenWidth());
		}
	}

	private void setState(boolean open) {
		// Calling close twice notifies the listener only once.
		if (mIsOpen != open) {
			mIsOpen = open;
			if (mListener != null) {
				mListener.OnLeftSliderLayoutStateChanged(open);
			}
		}
	}

	/** 触点在露出的菜单上(主界面已移开的部分) */
	private boolean isOnMenu(MotionEvent ev) {
		// With offset 800 a touch at x=500 is on the menu; when closed the offset is 0 and no
		// touch is.
		return ev.getX() < getOffset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = getOffset();
			mIsDragging = false;
			if (isOnMenu(ev)) {
				// Returning false leaves the touch to the children without asking the listener.
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Opening needs a rightward drag and closing a leftward one, and the drag must be more
			// horizontal than vertical, so vertical scrolling in the main view is left alone.
			if (mEnableSlide && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (mIsOpen ? dx < 0 : dx > 0)) {
				mIsDragging = true;
				return true;
			}
			break;
		}
		// Otherwise the listener decides; true sends this and later events of the gesture to
		// onTouchEvent here, for example to close on a tap while open.
		return mListener != null && mListener.OnLeftSliderLayoutInterceptTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isOnMenu(ev)) {
				// 交给下面的菜单
				return false;
			}
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = getOffset();
			mIsDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Once past the slop the drag lasts for the rest of the gesture; this path checks no
			// direction, so the view can move either way within the clamp.
			if (!mIsDragging && mEnableSlide && Math.abs(dx) > mTouchSlop) {
				mIsDragging = true;
			}
			if (mIsDragging) {
				// With an open width of 800, a drag starting at offset 800 with dx -300 gives x =
				// 500, kept within 0..800.
				int x = (int) (mDownOffset + dx);
				moveTo(Math.max(0, Math.min(getOpenWidth(), x)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On width 1000 the half mark is 400, so a release at offset 450 opens and one at 300
			// closes; CANCEL is handled like UP so an interrupted drag still snaps to an end.
			if (mIsDragging) {
				// 拖过一半就打开，否则关闭
				if (getOffset() > getOpenWidth() / 2) {
					open();
				} else {
					close();
				}
			} else if (mIsOpen) {
				// 打开时点主界面关闭菜单
				close();
			}
			// Cleared so onLayout again places an open menu at the current width.
			mIsDragging = false;
			return true;
		}
		// Other actions, such as extra pointers, are consumed so the gesture stays with this view.
		return true;
	}

	/**
	 * 菜单状态的监听
	 */
	public interface OnLeftSliderLayoutStateListener {
		/** 菜单打开(true)或关闭(false)了 */
		void OnLeftSliderLayoutStateChanged(boolean bIsOpen);

		/** 返回true时由本容器拦截这个触摸事件 */
		boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev);
	}
}
