/*
 * Shows one rental order whose billing has ended, reading every value from the host
 * MyOrderActivity's mOrder. onCreateView inflates the layout, then initView binds the widgets and
 * the operation list, and initViewDate fills them in. initViewDate also turns the host's buttontv
 * into a button that calls returnCar. zjyjMoney1 then replaces the duration text and sets the fee
 * text, using the billing start and end times together with the host's minute threshold and its
 * formatter and df.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MyOrderBreakFragment extends Fragment {

	private View				view;
	private MyOrderActivity		mMyOrderActivity;
	protected String			tv_state_wait_value	= "";
	private TextView			take_brunch;
	private RelativeLayout		ll5, llb1, llb2, llb3;

	private MyOrderNewWidget3Adapter	adapter;

	private ListView			lv;

	private TextView			btn_xsyh, infodqxhlc, infozwjg1, infozwjg, jg1, jg2, jg3, jg4;
	private List<Operation>		mOperations;

	protected TextView			tv_state, tv_state1, tv_state2, tv;
	private ImageView			img;
	private ImageCacheManager	icm;

	/**
	 * Only clicks on R.id.buttontv do anything. initViewDate attaches this listener to the host's
	 * buttontv, so a click hands the return to the activity.
	 */
	View.OnClickListener		onClickListener	= new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														switch (v.getId()) {
														case R.id.buttontv:
															mMyOrderActivity.returnCar();
															break;
														default:
															break;
														}
													}
												};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_order_new_fragment, container, false);
		// The cast fails with ClassCastException unless the host is a MyOrderActivity. Every later
		// step reads mOrder, cancelNull and the other helpers from this reference.
		mMyOrderActivity = (MyOrderActivity) getActivity();
		initView();
		// initViewDate reads the fields that initView assigns, so initView has to run first.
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

		// A fresh list is made on each view creation, so operations never carry over into a
		// recreated view. The adapter, in contrast, is reused while this fragment instance lives.
		mOperations = new ArrayList<Operation>();
		lv = (ListView) view.findViewById(R.id.lv);
		if (adapter == null) {
			adapter = new MyOrderNewWidget3Adapter(mMyOrderActivity);
		}
		lv.setAdapter(adapter);
		adapter.setData(mOperations);

		ll5 = (RelativeLayout) view.findViewById(R.id.ll5);
		ll5.setVisibility(View.GONE);
		llb1 = (RelativeLayout) view.findViewById(R.id.llb1);
		// Clicks on these three rows go to the activity's own listener, not to the one in this
		// fragment.
		llb1.setOnClickListener(mMyOrderActivity.onClickListener);
		llb2 = (RelativeLayout) view.findViewById(R.id.llb2);
		llb2.setOnClickListener(mMyOrderActivity.onClickListener);
		llb3 = (RelativeLayout) view.findViewById(R.id.llb3);
		llb3.setOnClickListener(mMyOrderActivity.onClickListener);
	}

	/**
	 * Assigned in initView; initViewDate sets it to the order's vno.
	 */
	protected TextView	info;

	protected void initViewDate() {
		tv_state.setText("终止计费");
		tv_state1.setVisibility(View.GONE);
		tv_state2.setVisibility(View.GONE);
		tv.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getVehicleModel()));
		info.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getVno()));
		if (mMyOrderActivity.mOrder.getPictureUrl() != null && !"".equals(mMyOrderActivity.mOrder.getPictureUrl())) {
			// The image loads asynchronously and arrives through this Handler as the "picture"
			// parcelable. A null bitmap leaves the ImageView unchanged.
			icm.getBitmap(mMyOrderActivity.mOrder.getPictureUrl(), new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					Bitmap bitmap = (Bitmap) b.getParcelable("picture");
					if (null != bitmap) {
						img.setImageBitmap(bitmap);
					}
				}
			});
		}
		// The first-unit and per-minute prices are shown only when both are non-empty. Otherwise
		// all four price labels are cleared.
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getPricePerMinute()))
				&& !"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getFirstUnitFee()))) {
			jg1.setText("￥" + mMyOrderActivity.mOrder.getFirstUnitFee());
			jg3.setText("+￥" + mMyOrderActivity.mOrder.getPricePerMinute());
		} else {
			jg1.setText("");
			jg2.setText("");
			jg3.setText("");
			jg4.setText("");
			btn_xsyh.setVisibility(View.INVISIBLE);
		}
		// The isCheaper check runs after the price block and decides btn_xsyh's final visibility.
		// Only "2" shows it, even when the price block hid it; any other value, or an empty one,
		// hides it.
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getIsCheaper()))) {
			if ("1".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
				btn_xsyh.setVisibility(View.INVISIBLE);
			} else if ("2".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
				btn_xsyh.setVisibility(View.VISIBLE);
			} else {
				btn_xsyh.setVisibility(View.INVISIBLE);
			}
		} else {
			btn_xsyh.setVisibility(View.INVISIBLE);
		}
		// When zjyjMoney1 computes successfully, it overwrites this duration text with the
		// computed minutes.
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getDuration()))) {
			infodqxhlc.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getDuration()) + "分钟");
		} else {
			infodqxhlc.setText("");
		}
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getStartRentalShopName()))) {
			take_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getStartRentalShopName()));
		} else {
			take_brunch.setText("");
		}
		// Entries are added in a fixed order, booking time then billing start time, and each one
		// only when its time is non-empty.
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getBookTime()))) {
			mOperations.add(new Operation(mMyOrderActivity.mOrder.getBookTime(), "预约时间"));
		}
		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getBillingStartTime()))) {
			mOperations.add(new Operation(mMyOrderActivity.mOrder.getBillingStartTime(), "取车时间"));
		}
		adapter.setData(mOperations);

		mMyOrderActivity.buttontv.setText("还车");
		mMyOrderActivity.buttontv.setClickable(true);
		mMyOrderActivity.buttontv.setOnClickListener(onClickListener);
		infozwjg1.setText("终止计费");
		// infozwjg is made visible only when billing start, first-unit fee and per-minute price
		// are all present. Otherwise it keeps its layout visibility.
		if (mMyOrderActivity.mOrder.getBillingStartTime() != null
				&& !"".equals(mMyOrderActivity.mOrder.getBillingStartTime())
				&& mMyOrderActivity.mOrder.getFirstUnitFee() != null
				&& !"".equals(mMyOrderActivity.mOrder.getFirstUnitFee())
				&& mMyOrderActivity.mOrder.getPricePerMinute() != null
				&& !"".equals(mMyOrderActivity.mOrder.getPricePerMinute())) {
			infozwjg.setVisibility(View.VISIBLE);
		}
		zjyjMoney1();
	}

	Calendar				calendar;
	/**
	 * Counts calls to zjyjMoney1 on this instance. Each call pushes the end time one second
	 * further than the last.
	 */
	int	i	= 0;

	/**
	 * Runs only when all four order fields are present. A parse error, or a non-numeric price
	 * inside money, lands in the catch, which clears the fee text.
	 */
	private void zjyjMoney1() {
		if (mMyOrderActivity.mOrder.getBillingStartTime() != null
				&& !"".equals(mMyOrderActivity.mOrder.getBillingStartTime())
				&& mMyOrderActivity.mOrder.getBillingEndTime() != null
				&& !"".equals(mMyOrderActivity.mOrder.getBillingEndTime())
				&& mMyOrderActivity.mOrder.getFirstUnitFee() != null
				&& !"".equals(mMyOrderActivity.mOrder.getFirstUnitFee())
				&& mMyOrderActivity.mOrder.getPricePerMinute() != null
				&& !"".equals(mMyOrderActivity.mOrder.getPricePerMinute())) {
			String endDateString = mMyOrderActivity.mOrder.getBillingEndTime();
			String beginDateString = mMyOrderActivity.mOrder.getBillingStartTime();
			try {
				Date dateStart = mMyOrderActivity.formatter.parse(beginDateString);
				calendar = Calendar.getInstance();
				Date dateEnd = mMyOrderActivity.formatter.parse(endDateString);
				calendar.setTime(dateEnd);
				i+=1;
				// On the first call, i is 1, so the end time moves forward one second. Example:
				// start 10:00:00 and end 10:05:30 become a 331 s difference.
				calendar.add(Calendar.SECOND, i);
				long diff = calendar.getTime().getTime() - dateStart.getTime();
				long diffSeconds = diff / 1000;
				// Splitting into days, hours and minutes and then recombining gives the total
				// whole minutes. For 331 s that is 0 days, 0 hours and 5 minutes, so minute
				// becomes 6.
				long days = diffSeconds / (24 * 3600);
				long hour = diffSeconds % (24 * 3600) / 3600;
				long minutes = (diffSeconds % (24 * 3600)) % 3600 / 60;
				// billed minutes: whole minutes elapsed plus one
				long minute = (days * 24 * 60) + (hour * 60) + minutes + 1;
				// Beyond the host's minute threshold, only the extra minutes are charged on top of
				// the first-unit fee. Example: with a threshold of 5, minute 6, first fee 10 and
				// per-minute 0.5, money(1) gives 10.5 before df formatting. At or below the
				// threshold, only the first-unit fee is shown.
				if (minute > mMyOrderActivity.minute) {
					infozwjg.setText(money(minute - mMyOrderActivity.minute));
					infodqxhlc.setText(minute + "分钟");
				} else {
					infozwjg.setText("￥" + mMyOrderActivity.mOrder.getFirstUnitFee());
					infodqxhlc.setText(minute + "分钟");
				}
			} catch (Exception exp) {
				System.out.println(exp.getMessage());
				infozwjg.setText("");
			}
		} else {
			infozwjg.setText("");
		}
	}

	/**
	 * Parses both prices with Double.parseDouble, which throws NumberFormatException on
	 * non-numeric text. The result is minute × per-minute price plus the first-unit fee, formatted
	 * by the host's df and prefixed with the yuan sign.
	 */
	private String money(long minute) {
		double firstUnitFee = Double.parseDouble(mMyOrderActivity.mOrder.getFirstUnitFee());
		double pricePerMinute = Double.parseDouble(mMyOrderActivity.mOrder.getPricePerMinute());
		return "￥" + mMyOrderActivity.df.format((minute * pricePerMinute + firstUnitFee));
	}

	@SuppressLint("HandlerLeak")
	Handler	mhandler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								int i = msg.what;

							}

						};


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
