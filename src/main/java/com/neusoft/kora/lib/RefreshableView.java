/*
 * Places a pull-down refresh header above the content in a vertical LinearLayout and hides it with
 * a negative top margin equal to its height. Touches are intercepted only after the content child
 * can no longer scroll up and the finger has moved down past the touch slop. From then on
 * onTouchEvent turns the drag into the header's margin. A release with the margin at zero or more
 * enters the refreshing state and calls the listener, and finishRefresh must then be called to
 * hide the header and allow new pulls.
 */
package com.neusoft.kora.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.kora.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的容器(竖直的LinearLayout)。
 * 自己在最上面加一个刷新头(refresh_top_item)，平时用负的topMargin藏起来；
 * 内容(布局里写的第一个子View)滚到顶后继续下拉，拉出整个刷新头再松开就回调onRefresh，
 * 调用finishRefresh()后收起。
 */
public class RefreshableView extends LinearLayout {

	private RefreshListener mRefreshListener;

	private View mRefreshView;
	private ImageView mIndicator;
	private ProgressBar mProgress;
	private TextView mRefreshHint;
	private TextView mRefreshTime;
	/**
	 * Taken from the header layout's declared height, so hiding the header and the drag range both
	 * assume a fixed pixel height there.
	 */
	private int mRefreshHeight;

	private boolean mIsRefreshing = false;
	private int mTouchSlop;
	private float mDownY;

	public RefreshableView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Inflated against this view without attaching it, so its layout params are LinearLayout
		// params that carry the XML height and margins.
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, this, false);
		mIndicator = (ImageView) mRefreshView.findViewById(R.id.indicator);
		mProgress = (ProgressBar) mRefreshView.findViewById(R.id.progress);
		mRefreshHint = (TextView) mRefreshView.findViewById(R.id.refresh_hint);
		mRefreshTime = (TextView) mRefreshView.findViewById(R.id.refresh_time);
		LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
		mRefreshHeight = lp.height;
		lp.topMargin = -mRefreshHeight;
		// Index 0 keeps the header above the content, which is why isContentAtTop looks at child
		// 1.
		addView(mRefreshView, 0, lp);
	}

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * 结束刷新，收起刷新头
	 */
	public void finishRefresh() {
		// Cleared before setTopMargin so that the arrow and the pull-down hint come back as the
		// header hides.
		mIsRefreshing = false;
		mRefreshTime.setText(getContext().getString(R.string.xlistview_header_last_time)
				+ new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		mProgress.setVisibility(View.GONE);
		mIndicator.setVisibility(View.VISIBLE);
		setTopMargin(-mRefreshHeight);
	}

	private void setTopMargin(int margin) {
		LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
		lp.topMargin = margin;
		mRefreshView.setLayoutParams(lp);
		// While refreshing, the loading hint set on release stays in place.
		if (!mIsRefreshing) {
			// 拉出整个刷新头后提示松开
			boolean ready = margin >= 0;
			mIndicator.setImageResource(ready ? R.drawable.xlistview_arrow_up : R.drawable.xlistview_arrow);
			mRefreshHint.setText(ready ? R.string.refresh_release_text : R.string.refresh_down_text);
		}
	}

	/** 内容已经在顶部，不能再往上滚 */
	private boolean isContentAtTop() {
		if (getChildCount() < 2) {
			return true;
		}
		// Child 0 is the header; with no content child the view counts as being at the top.
		return !getChildAt(1).canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Upward drags, and drags shorter than the slop, stay with the content.
			if (!mIsRefreshing && ev.getRawY() - mDownY > mTouchSlop && isContentAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIsRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// 手指移动一半的距离，最多拉出两倍刷新头高度
			int margin = (int) ((ev.getRawY() - mDownY) / 2) - mRefreshHeight;
			setTopMargin(Math.max(-mRefreshHeight, Math.min(margin, mRefreshHeight)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
			if (lp.topMargin >= 0) {
				mIsRefreshing = true;
				setTopMargin(0);
				mIndicator.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				mRefreshHint.setText(R.string.xlistview_header_hint_loading);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh(this);
				}
			} else {
				setTopMargin(-mRefreshHeight);
			}
			return true;
		}
		return false;
	}

	/**
	 * 下拉刷新的回调
	 */
	public interface RefreshListener {
		void onRefresh(RefreshableView view);
	}
}
