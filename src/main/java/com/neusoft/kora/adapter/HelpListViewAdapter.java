/*
 * Feeds a ListView with help titles: setData swaps in a list and asks for a redraw, getView binds
 * one title per row, and a tap on a row is passed to the ButtonYY callback with that row's
 * position. A null list shows as an empty list.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.help.Help;

import java.util.List;

/**
 * 帮助中心列表适配器：每行一个帮助标题，点一行回调ButtonYY.mButtonYY(该行位置)。
 */
public class HelpListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Help> data;
	/**
	 * Called from each row's click listener, so it must be non-null for taps to work; onClick
	 * calls it directly.
	 */
	private ButtonYY buttonYY;

	public HelpListViewAdapter(Context context, ButtonYY buttonYY) {
		mInflater = LayoutInflater.from(context);
		this.buttonYY = buttonYY;
	}

	public void setData(List<Help> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Before setData is first called data is null, so zero rows are reported instead of an
		// exception.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Only a new row is inflated and searched for its TextView; the holder is then kept in
			// the view's tag so a reused row skips findViewById.
			convertView = mInflater.inflate(R.layout.helplist_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String title = data.get(position).getTitle();
		// A null title becomes an empty string, so a reused row never keeps the title of the row
		// it showed before.
		holder.title.setText(title == null ? "" : title);
		// The listener is set again on every bind because a reused view's old listener would
		// report the position it was first built for; position is final so the anonymous class can
		// capture it.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonYY.mButtonYY(position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView title;
	}

	/**
	 * 点击某一行的回调
	 */
	public interface ButtonYY {
		void mButtonYY(int position);
	}
}
