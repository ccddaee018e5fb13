/*
 * Extends ListView with a collapsible header row for pull-to-refresh and a footer row that loads
 * further pages. onTouchEvent changes the header's layout height directly and tracks the upward
 * pull at the bottom in mPullUp, which drives the footer hint. Refreshing and loading are flags
 * set by startRefresh and startLoadMore. They are cleared by stopRefresh, stopLoadMore,
 * setPullLoadEnable or an adapter data change, and while a flag is set its gesture is ignored.
 */
package com.neusoft.kora.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.kora.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 第0行是下拉刷新的头部(xlistview_header)，所以数据行的position比数据下标大1；
 * 最后一行是"查看更多"的底部(xlistview_footer)。
 * 下拉超过头部高度后松开：onRefresh()。
 * 点击底部、滑到底部停下、或在底部上拉后松开：onLoadMore()，再toRequest(下一页, 每页条数)。
 * 加载中的状态在stopLoadMore()、setPullLoadEnable()或列表数据变化时结束。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 每页条数，下一页 = 已有条数 / 每页条数 + 1 */
	private static final int COUNT_PER_PAGE = 12;
	/** 手指移动距离与头部拉开距离之比 */
	private static final float OFFSET_RADIO = 1.8f;
	/** 在底部上拉超过这个距离(px)松开就加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderContainer;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Declared height of the header content; a release with the header pulled open beyond it
	 * starts a refresh.
	 */
	private int mHeaderContentHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mIsFooterReady = false;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	/**
	 * -1 marks that no move baseline is set; the next event then sets it.
	 */
	private float mLastY = -1;
	/**
	 * Upward drag in px accumulated while the footer is visible; it is reset on each down event
	 * and on each release.
	 */
	private float mPullUp = 0;

	private ListAdapter mAdapter;
	/**
	 * setAdapter registers this observer on the current adapter and moves it to the new one when
	 * the adapter is replaced.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// 新数据到了，加载结束
			stopLoadMore();
		}
	};

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// The list watches its own scroll state so that stopping on the footer loads the next
		// page.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		// 头部：外层LinearLayout的高度决定露出多少，初始为0
		LinearLayout header = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, null);
		// The container starts at height 0, so the header row takes no space until it is pulled.
		header.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		mHeaderContentHeight = mHeaderContent.getLayoutParams().height;
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，放在所有数据之后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter so that the list's wrapped adapter has the footer
			// after the data rows.
			addFooterView(mFooterView, null, false);
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 启用/禁用下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 启用/禁用加载更多，同时结束正在进行的加载
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Clearing the loading flag here ends any load in progress, and the footer always returns
		// to its idle hint.
		mPullLoading = false;
		setFooterState(false);
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterView.setClickable(enable);
	}

	/**
	 * 结束下拉刷新，收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
			setHeaderState(false);
			// The header state is set while the height is still the content height, so it shows
			// the normal hint; the row then collapses.
			setHeaderHeight(0);
		}
	}

	/**
	 * 结束加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
			// mAdapter is the adapter that was passed in, not the list's wrapped one, so the count
			// excludes the header and footer. 25 rows give page 25 / 12 + 1 = 3; no rows or no
			// adapter give page 1.
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			mListViewListener.toRequest(count / COUNT_PER_PAGE + 1, COUNT_PER_PAGE);
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(true);
		// Holding the header open at exactly its content height keeps the loading content visible
		// while the refresh runs.
		setHeaderHeight(mHeaderContentHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private int getHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Negative heights are clamped to 0, so dragging back up cannot go past fully closed.
		lp.height = height < 0 ? 0 : height;
		mHeaderContainer.setLayoutParams(lp);
	}

	/** 头部状态：刷新中，或按拉开的高度显示"下拉刷新"/"松开刷新数据" */
	private void setHeaderState(boolean refreshing) {
		if (refreshing) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			if (getHeaderHeight() > mHeaderContentHeight) {
				mHeaderArrow.setImageResource(R.drawable.xlistview_arrow_up);
				mHeaderHint.setText(R.string.xlistview_header_hint_ready);
			} else {
				mHeaderArrow.setImageResource(R.drawable.xlistview_arrow);
				mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			}
		}
	}

	/** 底部状态：加载中显示进度条，否则显示"查看更多"/"松开载入更多" */
	private void setFooterState(boolean loading) {
		if (loading) {
			mFooterHint.setVisibility(View.INVISIBLE);
			mFooterProgressBar.setVisibility(View.VISIBLE);
		} else {
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterHint.setText(mPullUp > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private boolean isFooterShown() {
		// getCount includes the header and footer rows, so this is true when the footer row is the
		// last one on screen.
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A move counts as a pull-down while position 0 is on screen and either the header is
			// already open or the finger moved down, so moving back up also shrinks an open
			// header.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：拉开头部
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				setHeaderState(false);
				// Keeps the header row pinned to the top while its height changes.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && isFooterShown()) {
				// 在底部上拉
				mPullUp -= deltaY;
				setFooterState(false);
			}
			break;
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > 0) {
				// A release beyond the content height starts a refresh; otherwise the partly
				// opened header snaps shut.
				if (getHeaderHeight() > mHeaderContentHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mPullUp > PULL_LOAD_MORE_DELTA && isFooterShown()) {
				mPullUp = 0;
				startLoadMore();
			}
			mPullUp = 0;
			// Puts the footer hint back to normal unless a load has just started.
			if (!mPullLoading) {
				setFooterState(false);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载下一页
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && isFooterShown()) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();

		/**
		 * 加载更多时请求下一页
		 * @param page 下一页的页码(从1开始)
		 * @param countPerPage 每页条数
		 */
		void toRequest(int page, int countPerPage);
	}
}
