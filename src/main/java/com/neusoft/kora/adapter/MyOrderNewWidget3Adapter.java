/*
 * Lists an order's timeline, one Operation per row with its label in tv2 and its time in tv3.
 * setData replaces the list and asks for a redraw; getView reuses rows by caching both TextViews
 * in a holder on the row's tag.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.order.Operation;

import java.util.List;

/**
 * 订单时间轴适配器：每行一个说明和时间。
 */
public class MyOrderNewWidget3Adapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Operation> data;

	public MyOrderNewWidget3Adapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<Operation> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero rows until setData gives a list.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.widget3_item, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.tv2);
			holder.time = (TextView) convertView.findViewById(R.id.tv3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Operation operation = data.get(position);
		// Both fields are set on every bind so a reused row shows only this entry's values.
		holder.label.setText(operation.getLabel());
		holder.time.setText(operation.getTime());
		return convertView;
	}

	class ViewHolder {
		TextView label;
		TextView time;
	}
}
