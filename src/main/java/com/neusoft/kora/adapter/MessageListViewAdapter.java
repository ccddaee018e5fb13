/*
 * Shows the user's messages in a ListView, one row per MyMessage with its date, title and content.
 * setData replaces the list and asks the view to redraw; getView reuses rows through a ViewHolder
 * kept in the row's tag, and cancalNull turns missing fields into empty text.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.message.MyMessage;

import java.util.List;

/**
 * 消息列表适配器：每行一条消息的日期、标题和内容。
 */
public class MessageListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MyMessage> data;

	public MessageListViewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<MyMessage> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no list set yet, zero rows are reported.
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
			// Only a new row is inflated and looked up; its three TextViews are then kept in the
			// holder stored as the view's tag.
			convertView = mInflater.inflate(R.layout.messagelist_item, null);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.msg_date);
			holder.title = (TextView) convertView.findViewById(R.id.msg_title);
			holder.content = (TextView) convertView.findViewById(R.id.msg_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three fields are rebound on every call, with null shown as "", so a reused row never
		// shows an earlier message's text.
		MyMessage message = data.get(position);
		holder.date.setText(cancalNull(message.getDate()));
		holder.title.setText(cancalNull(message.getTitle()));
		holder.content.setText(cancalNull(message.getContent()));
		return convertView;
	}

	/**
	 * null显示为空串
	 */
	private String cancalNull(String string) {
		return string == null ? "" : string;
	}

	class ViewHolder {
		TextView date;
		TextView title;
		TextView content;
	}
}
