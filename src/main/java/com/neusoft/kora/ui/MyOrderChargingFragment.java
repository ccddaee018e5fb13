/*
 * Shows one charging order held by the host MyOrderActivity and drives the activity's shared
 * action button for it. onCreateView inflates the layout and takes the host, then initView binds
 * the views and attaches the step list. initViewDate fills the fields for the order's status
 * string ("1", "2", "4" or "8") and lists the charge steps. On a click, onClickListener reads
 * mOrder's status again, so the status at click time decides whether the order is cancelled,
 * charging is stopped or PayActivity opens. mOrder must already be set on the host before the view
 * is created.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.data.order.OptList;
import com.neusoft.kora.net.NetControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 我的订单——充电中
 */
@SuppressLint("SimpleDateFormat")
public class MyOrderChargingFragment extends Fragment {
	private ListView lv;
	public TextView cdsc;
	private TextView cdsc1;
	public TextView dqgl;
	private TextView dqgl1;
	public TextView infozwjg;
	private TextView infozwjg1;
	public TextView dj;
	private TextView dj1;
	public TextView hdl;
	private TextView hdl1;
	private TextView take_brunch;
	protected TextView tv_state, tv_state1, tv_state2;
	private MyOrderActivity mMyOrderActivity;
	private List<Operation> mOperations;
	private MyOrderNewWidget3Adapter adapter;
	private View view;
	protected TextView tv, info;
	// 状态为1时显示的时间（首个操作时间加两分钟）
	protected String tv_state_wait_value = "";
	/**
	 * Turns step chargeTime values, which are epoch milliseconds, into text in the device's
	 * default time zone.
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.my_order_charging_fragment, container,
				false);
		// The host must be a MyOrderActivity or this cast throws ClassCastException. It has to run
		// before initView, because the adapter is built with this activity.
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
		cdsc1 = (TextView) view.findViewById(R.id.cdsc1);
		cdsc = (TextView) view.findViewById(R.id.cdsc);
		dqgl1 = (TextView) view.findViewById(R.id.dqgl1);
		dqgl = (TextView) view.findViewById(R.id.dqgl);
		dj1 = (TextView) view.findViewById(R.id.dj1);
		dj = (TextView) view.findViewById(R.id.dj);
		hdl1 = (TextView) view.findViewById(R.id.hdl1);
		hdl = (TextView) view.findViewById(R.id.hdl);
		infozwjg1 = (TextView) view.findViewById(R.id.infozwjg1);
		infozwjg = (TextView) view.findViewById(R.id.infozwjg);
		take_brunch = (TextView) view.findViewById(R.id.take_brunch);
		mOperations = new ArrayList<Operation>();
		lv = (ListView) view.findViewById(R.id.lv);
		// The adapter survives if the fragment instance recreates its view, but mOperations is a
		// fresh empty list on every call.
		if (adapter == null) {
			adapter = new MyOrderNewWidget3Adapter(mMyOrderActivity);
		}
		lv.setAdapter(adapter);
		// The adapter gets the same list instance that initViewDate fills afterwards.
		adapter.setData(mOperations);
	}

	protected void initViewDate() {
		// 等待开始充电（可取消订单）
		if ("1".equals(mMyOrderActivity.mOrder.getOrderStatus())) {

			// Stays 0, so only the first operation step sets the wait time.
			int i = 0;

			if (mMyOrderActivity.mOrder.getChargeOperationSteps() != null) {
				if (mMyOrderActivity.mOrder.getChargeOperationSteps().size() > 0
						&& mMyOrderActivity.mOrder.getChargeOperationSteps().get(i)
								.getChargeTime() != null
						&& !"".equals(mMyOrderActivity.mOrder.getChargeOperationSteps().get(i)
								.getChargeTime())) {
					// Only ParseException is caught. A chargeTime that is not numeric makes
					// parseLong throw NumberFormatException, which goes past this block.
					try {
						Calendar calendar = Calendar.getInstance();
						// The step's millisecond time is formatted with sf and parsed back with
						// the activity's formatter. Two minutes are added and the result is
						// formatted with formatter1. A step at 10:05:30 gives 10:07:30 in
						// formatter1's pattern.
						Date date = mMyOrderActivity.formatter.parse(sf
								.format(Long.parseLong(mMyOrderActivity.mOrder.getChargeOperationSteps()
										.get(i).getChargeTime())));
						calendar.setTime(date);
						calendar.add(Calendar.MINUTE, 2);
						date = calendar.getTime();

						tv_state_wait_value = mMyOrderActivity.formatter1.format(date) + "";
					} catch (ParseException e) {
						tv_state_wait_value = "";
					}

				}
			}
			// With no steps or a blank first time, this shows whatever tv_state_wait_value already
			// holds, which is "" on a new instance.
			tv_state.setText(tv_state_wait_value);
			cdsc.setText("00:00:00");
			dqgl.setText("0.00");
			hdl.setText("0.00度（千瓦.时）");
			infozwjg1.setText("准备计费");
			infozwjg.setText("￥0.0");
			mMyOrderActivity.buttontv.setText("取消订单");
			mMyOrderActivity.buttontv.setClickable(true);
			mMyOrderActivity.buttontv.setOnClickListener(onClickListener);
		}
		// 正在充电状态
		if ("2".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
			// Statuses 2, 4 and 8 hide both secondary state lines. Status 1 leaves them as the
			// layout has them.
			tv_state1.setVisibility(View.GONE);
			tv_state2.setVisibility(View.GONE);
			tv_state.setText("正在充电");

			// Each value is shown only when cancelNull gives a non-empty result, otherwise the
			// field is blanked. The duration is passed through the activity's chargingTime for
			// display.
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getChargingTime()))) {
				cdsc.setText(mMyOrderActivity.chargingTime(mMyOrderActivity.mOrder.getChargingTime()) + "");
			} else {
				cdsc.setText("");
			}
			dqgl.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCurrentPower()));
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCostPower()))) {
				hdl.setText(mMyOrderActivity.mOrder.getCostPower() + "度（千瓦.时）");
			} else {
				hdl.setText("");
			}
			infozwjg1.setText("计费中");
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCurrentPrice()))) {
				// While charging, the amount shown comes from getCurrentPrice.
				infozwjg.setText("￥" + mMyOrderActivity.mOrder.getCurrentPrice());
			} else {
				infozwjg.setText("");
			}
			mMyOrderActivity.buttontv.setText("结束充电");
			mMyOrderActivity.buttontv.setClickable(true);
			mMyOrderActivity.buttontv.setOnClickListener(onClickListener);
		}
		// 充电结束状态（正在结束）
		if ("4".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
			tv_state1.setVisibility(View.GONE);
			tv_state2.setVisibility(View.GONE);
			tv_state.setText("正在结束充电");

			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getChargingTime()))) {
				cdsc.setText(mMyOrderActivity.chargingTime(mMyOrderActivity.mOrder.getChargingTime()) + "");
			} else {
				cdsc.setText("");
			}
			dqgl.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCurrentPower()));
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCostPower()))) {
				hdl.setText(mMyOrderActivity.mOrder.getCostPower() + "度（千瓦.时）");
			} else {
				hdl.setText("");
			}
			infozwjg1.setText("计费中");
			// Unlike status 2, this status shows getCostMoney as the amount.
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCostMoney()))) {
				infozwjg.setText("￥" + mMyOrderActivity.mOrder.getCostMoney());
			} else {
				infozwjg.setText("");
			}
			// The button is blanked and made unclickable, but no listener is removed here.
			mMyOrderActivity.buttontv.setText("");
			mMyOrderActivity.buttontv.setClickable(false);
		}
		// 未支付
		if ("8".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
			tv_state1.setVisibility(View.GONE);
			tv_state2.setVisibility(View.GONE);
			tv_state.setText("未支付");

			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getChargingTime()))) {
				cdsc.setText(mMyOrderActivity.chargingTime(mMyOrderActivity.mOrder.getChargingTime()) + "");
			} else {
				cdsc.setText("");
			}
			// An unpaid order always shows zero current power, whatever the order holds.
			dqgl.setText("0.00");
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getCostPower()))) {
				hdl.setText(mMyOrderActivity.mOrder.getCostPower() + "度（千瓦.时）");
			} else {
				hdl.setText("");
			}
			infozwjg1.setText("实付费用");
			if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getActualPayment()))) {
				// The amount shown is getActualPayment, the same value the click handler sends as
				// the price.
				infozwjg.setText("￥" + mMyOrderActivity.mOrder.getActualPayment());
			} else {
				infozwjg.setText("");
			}
			mMyOrderActivity.buttontv.setText("立即支付");
			mMyOrderActivity.buttontv.setClickable(true);
			mMyOrderActivity.buttontv.setOnClickListener(onClickListener);
		}

		// The name, pile, unit price and shop below are filled for every status, including
		// statuses the branches above do not handle.
		tv.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getAnchorName()));
		info.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getPileId()));

		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getPrice()))) {
			// cancelNull receives the already prefixed string here, so the empty check on the line
			// before is what decides between the price and a blank.
			dj.setText(mMyOrderActivity.cancelNull("￥" + mMyOrderActivity.mOrder.getPrice()));
		} else {
			dj.setText("");
		}

		if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getRentalShopName()))) {

			take_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder.getRentalShopName()));
		} else {

			take_brunch.setText("");
		}

		// A step with a blank chargeTime is skipped; every other one must parse as a long. Each
		// step becomes one list row, in the order the order supplies them.
		if (mMyOrderActivity.mOrder.getChargeOperationSteps() != null) {
			for (OptList operationStep : mMyOrderActivity.mOrder.getChargeOperationSteps()) {
				if (!"".equals(mMyOrderActivity.cancelNull(operationStep.getChargeTime()))) {
					mOperations.add(new Operation(sf
							.format(Long.parseLong(operationStep.getChargeTime())),
							operationStep.getStep()));
				}
			}
			// 更新列表数据
			adapter.setData(mOperations);

		}

	}

	/**
	 * Set on the button only for statuses 1, 2 and 8. The action is chosen from the order's status
	 * when the click happens, not when the listener was attached.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the button id is handled. Clicks from any other view fall through without
			// effect.
			switch (v.getId()) {
			case R.id.buttontv:

				if ("1".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
					mMyOrderActivity.cancelChargerOrder();
				} else if ("2".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
					mMyOrderActivity.stopCharge();
				} else if ("8".equals(mMyOrderActivity.mOrder.getOrderStatus())) {
					// Payment starts only when both the payment amount and the order id are
					// non-null and non-empty. Otherwise the click does nothing.
					if (mMyOrderActivity.mOrder.getActualPayment() != null
							&& !"".equals(mMyOrderActivity.mOrder.getActualPayment())
							&& mMyOrderActivity.mOrder.getOrderId() != null
							&& !"".equals(mMyOrderActivity.mOrder.getOrderId())) {
						// The extras are subject, body (the phone from NetControl), price,
						// out_trade_no and type "2", all passed to PayActivity.
						Intent oIntent = new Intent();
						oIntent.setClass(mMyOrderActivity, PayActivity.class);
						oIntent.putExtra("subject", "支付");
						oIntent.putExtra("body",
								NetControl.getPhone());
						oIntent.putExtra("price", mMyOrderActivity.mOrder.getActualPayment());
						oIntent.putExtra("out_trade_no", mMyOrderActivity.mOrder.getOrderId());
						oIntent.putExtra("type", "2");
						startActivity(oIntent);
						// Called after startActivity so that PayActivity opens with the right-in
						// animation.
						mMyOrderActivity.overridePendingTransition(R.anim.right_in,
								R.anim.default_out);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {

		// Does nothing beyond the superclass call. The fields are filled only once, from
		// onCreateView, and are not refreshed on resume.
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing of the order or the step list is saved here, so a recreated fragment rebuilds
		// everything from the host's mOrder.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
