/*
 * Shows history orders in one of two row layouts chosen by type: 2 means charging orders, any
 * other value car orders. setData swaps the list and the type together, so the whole list switches
 * kind at once. getView fills the shared fields (time, status, amount) plus the fields of the
 * current kind. Status codes become finished, cancelled or timed-out text, other codes stay blank,
 * and times arrive as millisecond strings that formatTime turns into dates.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.order.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 历史订单列表适配器。
 * type 1：用车订单(order_item_history)，状态8完成、16取消、32超时；
 * type 2：充电订单(order_item_charging_history)，状态16完成、32取消、64超时。
 * 订单里的时间是毫秒数的字符串。
 */
public class OrderListHAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Order> data;
	private int type;
	/**
	 * Uses the device's default time zone and locale, so the same millisecond value can show a
	 * different clock time on devices in other zones.
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public OrderListHAdapter(Context context, int type) {
		mInflater = LayoutInflater.from(context);
		this.type = type;
	}

	public void setData(List<Order> data, int type) {
		this.data = data;
		this.type = type;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView keep charging rows and car rows in separate recycle
		// pools, so a convertView handed back has the layout and holder fields of its own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the same view type because the type belongs to the whole adapter; after
		// setData switches it, rows built for the old layout are not handed back as convertView,
		// so the holder never lacks the fields used below.
		return type == 2 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The holder fields of the other kind stay null, so the binding below must use this
			// same type test.
			if (type == 2) {
				convertView = mInflater.inflate(R.layout.order_item_charging_history, null);
				holder.cdwd = (TextView) convertView.findViewById(R.id.cdwd);
				holder.tcw = (TextView) convertView.findViewById(R.id.tcw);
			} else {
				convertView = mInflater.inflate(R.layout.order_item_history, null);
				holder.sycl = (TextView) convertView.findViewById(R.id.sycl);
				holder.cphm = (TextView) convertView.findViewById(R.id.cphm);
				holder.take_brunch = (TextView) convertView.findViewById(R.id.take_brunch);
			}
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.xfje = (TextView) convertView.findViewById(R.id.xfje);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Order order = data.get(position);
		if (type == 2) {
			holder.order_time.setText(formatTime(order.getOrderStime()));
			holder.cdwd.setText(cancalNull(order.getRentalShopName()));
			holder.tcw.setText(cancalNull(order.getAnchorName()));
			// Comparing from the literal side means a null status matches nothing and leaves the
			// label blank.
			if ("16".equals(order.getOrderStatus())) {
				holder.state.setText("已完成");
			} else if ("32".equals(order.getOrderStatus())) {
				holder.state.setText("已取消");
			} else if ("64".equals(order.getOrderStatus())) {
				holder.state.setText("已超时");
			} else {
				holder.state.setText("");
			}
		} else {
			holder.order_time.setText(formatTime(order.getBookTime()));
			holder.sycl.setText(cancalNull(order.getVehicleModel()));
			holder.cphm.setText(cancalNull(order.getVno()));
			holder.take_brunch.setText(cancalNull(order.getStartRentalShopName()));
			// Car orders use a different code set from charging orders, so "16" reads as cancelled
			// here but as finished above.
			if ("8".equals(order.getOrderStatus())) {
				holder.state.setText("已完成");
			} else if ("16".equals(order.getOrderStatus())) {
				holder.state.setText("已取消");
			} else if ("32".equals(order.getOrderStatus())) {
				holder.state.setText("已超时");
			} else {
				holder.state.setText("");
			}
		}
		// An amount of "12.5" shows as "12.5元"; a null or empty amount clears the field so a
		// reused row drops the old figure.
		if (!"".equals(cancalNull(order.getActualPayment()))) {
			holder.xfje.setText(order.getActualPayment() + "元");
		} else {
			holder.xfje.setText("");
		}
		return convertView;
	}

	/**
	 * 毫秒数的字符串转成"yyyy-MM-dd HH:mm"，空的显示为空串
	 */
	private String formatTime(String time) {
		// Null and "" give ""; any other text must be a whole number of milliseconds since the
		// epoch, since Long.parseLong throws NumberFormatException on anything else, such as
		// "1.5e12".
		if ("".equals(cancalNull(time))) {
			return "";
		}
		return sf.format(new Date(Long.parseLong(time)));
	}

	private String cancalNull(String string) {
		return string == null ? "" : string;
	}

	class ViewHolder {
		TextView order_time;
		TextView state;
		TextView xfje;
		// 用车
		TextView sycl;
		TextView cphm;
		TextView take_brunch;
		// 充电
		TextView cdwd;
		TextView tcw;
	}
}
