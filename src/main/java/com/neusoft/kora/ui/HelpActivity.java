/*
 * Shows a four-page swipeable intro built from layouts inflated once and kept in mListViews. The
 * pager adapter adds and removes those same view instances by position, so the list's order and
 * size define the pages. A page-change listener swaps the picture in the activity's own R.id.img
 * view to match the selected page and records the index in pageNum. A button found inside the last
 * page opens KoraActivity and closes this screen.
 */
package com.neusoft.kora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.neusoft.kora.R;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助页面
 *
 */
public class HelpActivity extends BaseActivity {

	/**
	 * Pages in display order; the adapter indexes into this list by position and takes its page
	 * count from its size.
	 */
	private List<View> mListViews;
	private LayoutInflater mInflater;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
	private View layout1=null;
	private View layout2=null;
	private View layout3=null;
	private View layout4=null;
	private Button btn_in;
	/**
	 * Starts at 1 from onCreate, then holds the selected page index (0 to 3) written by the
	 * page-change listener.
	 */
	private int pageNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setPageNum(1);
		if(null==this.mListViews){
			this.mListViews = new ArrayList<View>();
		}
		
		mInflater = getLayoutInflater();
		//实例化view
		layout1 = mInflater.inflate(R.layout.help_01, null);
		layout2 = mInflater.inflate(R.layout.help_02, null);
		layout3 = mInflater.inflate(R.layout.help_03, null);
		layout4 = mInflater.inflate(R.layout.help_04, null);
		
		//添加view
		mListViews.add(layout1);
		mListViews.add(layout2);
		mListViews.add(layout3);
		mListViews.add(layout4);
		
		if(null==this.myAdapter){
			myAdapter = new MyPagerAdapter();
		}
		// The list is fully filled before setAdapter, since getCount reads its size when the pager
		// first lays out.
		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		myViewPager.setAdapter(myAdapter);
		//显示第一页
		myViewPager.setCurrentItem(0);
		//设置监听事件
		myViewPager.setOnPageChangeListener(new PageChangeListener());
		//获取下面的按钮，并设置监听事件
		btn_in = (Button)layout4.findViewById(R.id.bt_in);
		btn_in.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//进入首页
				Intent oIntent=new Intent();
				oIntent.setClass(HelpActivity.this, KoraActivity.class);
				startActivity(oIntent);
				// Finishing removes this screen from the back stack, so Back from KoraActivity
				// does not return to the intro.
				finish();
			}
		});
		
	}
	/**
	 * 把图片和文字添加进去
	 *
	 */
	 private class MyPagerAdapter extends PagerAdapter {
	        /**
	         * Detaches the page's view but keeps it in mListViews, so instantiateItem can attach
	         * the same instance again later.
	         */
	        @Override
	        public void destroyItem(View container, int position, Object object) {        
	            ((ViewPager) container).removeView(mListViews.get(position));
	        }

	        @Override
	        public void finishUpdate(View container) {
	        }


	        @Override
	        public int getCount() {
	                return mListViews.size();
	        }


	        /**
	         * Returns the view itself as the page key, which isViewFromObject then matches by
	         * identity.
	         */
	        @Override
	        public Object instantiateItem(View container, int position) {            
	                ((ViewPager) container).addView(mListViews.get(position), 0);
	                return mListViews.get(position);
	        }

	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	                return view == object;
	        }

	        @Override
	        public void restoreState(Parcelable state, ClassLoader loader) {
	        }

	        @Override
	        public Parcelable saveState() {
	            // No state is saved; the pages are rebuilt from mListViews.
	            return null;
	        }

	        @Override
	        public void startUpdate(View container) {
	        }
	    }
	 /**
	  * ViewPager页面改变事件
	  *
	  */
	 private class PageChangeListener implements ViewPager.OnPageChangeListener {
		 /**
		  * Page index maps to the image one higher, e.g. page 2 shows slide_3; any index outside 0
		  * to 3 leaves both image and pageNum unchanged.
		  */
		 @Override
		 public void onPageSelected(int pageID) {
		     ImageView imageView = (ImageView)findViewById(R.id.img);
		     if (pageID == 0) {
		        setPageNum(pageID);
		        imageView.setImageResource(R.drawable.slide_1);
		     }else if (pageID == 1) {
		        setPageNum(pageID);
		        imageView.setImageResource(R.drawable.slide_2);
		     }else if (pageID == 2) {
		        setPageNum(pageID);
		        imageView.setImageResource(R.drawable.slide_3);
		     }else if (pageID == 3) {
		        setPageNum(pageID);
		        imageView.setImageResource(R.drawable.slide_4);
		     }
		 }
		
		 @Override
		 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Scroll callbacks only log and do not affect paging.
			L.d("k","onPageScrolled - " + position);
		 }
		
		 @Override
		 public void onPageScrollStateChanged(int state) {
		     L.d("k","onPageScrollStateChanged - " + state);
		 }
	}

	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
}
