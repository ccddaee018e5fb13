/*
 * Shows an order that is booked but not yet started. Every value is read from the hosting
 * MyOrderActivity: its mOrder, its formatter and formatter1, and its cancelNull helper, so the
 * fragment only works inside a MyOrderActivity whose order is already loaded. onCreateView
 * inflates the layout, then initView binds the views and the operations list, then initViewDate
 * fills them; initViewDate depends on initView having run first. The three row clicks go to the
 * activity's listener, while the activity's buttontv is rewired to this fragment's listener so
 * that it cancels the order.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.imagecache.ImageCacheManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 已预约订单
 */
@SuppressLint("SimpleDateFormat")
public class MyOrderWaitNewFragment extends Fragment {
	private View view;

	protected TextView tv_state;
	protected TextView tv_state1;
	protected TextView tv_state2;
	/**
	 * Display time for tv_state; stays empty when the book time is missing or fails to parse.
	 */
	protected String tv_state_wait_value = "";
	protected TextView tv;
	protected TextView info;
	private ImageView img;
	private ImageCacheManager icm;
	private MyOrderActivity mMyOrderActivity;
	private RelativeLayout llb1;
	private RelativeLayout llb2;
	private RelativeLayout llb3;
	private TextView jg1;
	private TextView jg2;
	private TextView jg3;
	private TextView jg4;
	private TextView infodqxhlc;
	private TextView infozwjg1;
	private TextView infozwjg;
	private TextView take_brunch;

	/**
	 * Survives view recreation: the null check in initView reuses the same adapter when
	 * onCreateView runs again on this instance.
	 */
	private MyOrderNewWidget3Adapter adapter;
	private List<Operation> mOperations;
	private ListView lv;
	private TextView btn_xsyh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_order_new_fragment, container,
				false);
		// The cast throws ClassCastException under any other host activity, and both init methods
		// depend on this reference.
		mMyOrderActivity = (MyOrderActivity) getActivity();

		initView();
		initViewDate();

		return view;
	}

	private void initView() {
		tv_state = (TextView) view.findViewById(R.id.tv_state);
		tv_state1 = (TextView) view.findViewById(R.id.tv_state1);
		tv_state2 = (TextView) view.findViewById(R.id.tv_state2);
		tv = (TextView) view.findViewById(R.id.tv);
		info = (TextView) view.findViewById(R.id.info);
		img = (ImageView) view.findViewById(R.id.img);
		icm = new ImageCacheManager(mMyOrderActivity);

		btn_xsyh = (TextView) view.findViewById(R.id.btn_xsyh);

		jg1 = (TextView) view.findViewById(R.id.jg1);
		jg2 = (TextView) view.findViewById(R.id.jg2);
		jg3 = (TextView) view.findViewById(R.id.jg3);
		jg4 = (TextView) view.findViewById(R.id.jg4);
		infodqxhlc = (TextView) view.findViewById(R.id.infodqxhlc);
		infozwjg1 = (TextView) view.findViewById(R.id.infozwjg1);
		infozwjg = (TextView) view.findViewById(R.id.infozwjg);
		take_brunch = (TextView) view.findViewById(R.id.take_brunch);

		// A fresh list each time the view is built, so the book-time entry added by initViewDate
		// is not carried into a rebuilt view.
		mOperations = new ArrayList<Operation>();
		lv = (ListView) view.findViewById(R.id.lv);
		if (adapter == null) {
			adapter = new MyOrderNewWidget3Adapter(mMyOrderActivity);
		}
		lv.setAdapter(adapter);
		// Binds the still-empty list now; initViewDate fills it and passes it to the adapter
		// again.
		adapter.setData(mOperations);

		llb1 = (RelativeLayout) view.findViewById(R.id.llb1);
		// All three rows share one listener owned by the activity, so their click handling lives
		// there.
		llb1.setOnClickListener(mMyOrderActivity.onClickListener);
		llb2 = (RelativeLayout) view.findViewById(R.id.llb2);
		llb2.setOnClickListener(mMyOrderActivity.onClickListener);
		llb3 = (RelativeLayout) view.findViewById(R.id.llb3);
		llb3.setOnClickListener(mMyOrderActivity.onClickListener);
	}

	protected void initViewDate() {
		if (mMyOrderActivity.mOrder.getBookTime() != null
				&& !"".equals(mMyOrderActivity.mOrder.getBookTime())) {
			try {
				Calendar calendar = Calendar.getInstance();
				Date date = mMyOrderActivity.formatter
						.parse(mMyOrderActivity.mOrder.getBookTime());
				calendar.setTime(date);
				// Shows the book time moved forward two hours: a book time parsed as 10:30 is
				// displayed as 12:30 in formatter1's pattern. A parse failure resets the value to
				// empty instead of keeping a partial result.
				calendar.add(Calendar.HOUR, 2);
				date = calendar.getTime();
				tv_state_wait_value = "" + mMyOrderActivity.formatter1
						.format(date);
			} catch (ParseException e) {
				tv_state_wait_value = "";
			}
		}
		tv_state.setText(tv_state_wait_value);
		tv.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getVehicleModel()));
		info.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getVno()));
		if (mMyOrderActivity.mOrder.getPictureUrl() != null
				&& !"".equals(mMyOrderActivity.mOrder.getPictureUrl())) {
			// The Handler is created on the main thread, so handleMessage runs there and may
			// update img; a null bitmap under "picture" leaves the layout's default image.
			icm.getBitmap(mMyOrderActivity.mOrder.getPictureUrl(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bundle b = msg.getData();
							Bitmap bitmap = b.getParcelable("picture");
							if (bitmap != null) {
								img.setImageBitmap(bitmap);
							}
						}
					});

		}
		// If either the per-minute price or the first-unit fee is empty after cancelNull, all four
		// price views are cleared; otherwise only jg1 and jg3 get text, each with the currency
		// sign prefixed.
		if ("".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getPricePerMinute()))
				|| "".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
						.getFirstUnitFee()))) {
			jg1.setText("");
			jg2.setText("");
			jg3.setText("");
			jg4.setText("");
			// This visibility is superseded by the discount check that follows, which sets
			// btn_xsyh in every branch.
			btn_xsyh.setVisibility(View.INVISIBLE);
		} else {
			jg1.setText("￥" + mMyOrderActivity.mOrder.getFirstUnitFee());
			jg3.setText("+￥" + mMyOrderActivity.mOrder.getPricePerMinute());
		}
		// 设置是否显示折扣icon
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getIsCheaper()))) {
			// 1普通价、2折扣价
			if ("1".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
				// Only "2" shows the badge; "1", any other value, or an empty value hides it.
				btn_xsyh.setVisibility(View.INVISIBLE);
			} else if ("2".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
				btn_xsyh.setVisibility(View.VISIBLE);
			} else {
				btn_xsyh.setVisibility(View.INVISIBLE);
			}
		} else {
			btn_xsyh.setVisibility(View.INVISIBLE);
		}
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getDuration()))) {
			// The duration gets a minutes suffix, so a duration of 30 is shown as "30分钟".
			infodqxhlc.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
					.getDuration()) + "分钟");
		} else {
			infodqxhlc.setText("");
		}
		// Fixed texts rather than order values: the current-fee view always reads ￥0.00 for this
		// order state.
		infozwjg1.setText("取车后计费");
		infozwjg.setText("￥0.00");
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getStartRentalShopName()))) {
			take_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
					.getStartRentalShopName()));
		} else {
			take_brunch.setText("");
		}
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
				.getBookTime()))) {
			// Only the book time becomes a timeline entry, labelled with the fixed "预约时间" caption.
			mOperations.add(new Operation(mMyOrderActivity.mOrder.getBookTime(),
					"预约时间"));
		}
		// Hands the list over again after the append so the adapter works with the filled list.
		adapter.setData(mOperations);

		mMyOrderActivity.buttontv.setText("取消订单");
		mMyOrderActivity.buttontv.setClickable(true);
		// Replaces any listener the activity's shared button had, so once this view is built the
		// button cancels the order.
		mMyOrderActivity.buttontv.setOnClickListener(onClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 取消订单按钮事件监听
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on view id, so only a click from the view with id buttontv calls the
			// activity's cancelOrder; any other id is ignored.
			switch (v.getId()) {
			case R.id.buttontv:
				mMyOrderActivity.cancelOrder();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	// 保存状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; every time onCreateView runs, the views are rebuilt from the
		// activity's order.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
