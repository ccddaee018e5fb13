/*
 * Feeds the side-menu list from ListItem entries, mapping each item's image type to an icon, a
 * title string and the bottom line's visibility. setShowMyorderStatus controls the dot on the
 * type-0 row. It writes the flag to this adapter and to the static Appinfo.ishaveorder, then
 * rebinds so the dot appears or disappears. Rows are reused through a ViewHolder kept in each
 * view's tag.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;

import java.util.List;

/**
 * Side menu list. Each item's image type from 0 to 5 selects a fixed icon and title. Other values
 * leave the row's icon, title and line as they were inflated or recycled.
 */
public class ListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ListItem> mDataList;
	/**
	 * Starts false, so the order dot stays hidden until setShowMyorderStatus(true) is called.
	 */
	private boolean isShowMyorderStatus = false;
	
	public boolean isShowMyorderStatus() {
		return isShowMyorderStatus;
	}

	public void setShowMyorderStatus(boolean isShowMyorderStatus) {
		// Writes the static Appinfo.ishaveorder as well, so any code that reads it sees the same
		// flag as this adapter.
		Appinfo.ishaveorder = isShowMyorderStatus;
		this.isShowMyorderStatus = isShowMyorderStatus;
		this.notifyDataSetChanged();
	}

	/**
	 * @param context
	 *            上下文
	 * @param list
	 *            数据实体。包括图片，文字
	 */
	public ListViewAdapter(Context context, List<ListItem> list) {
		super();
		mInflater = LayoutInflater.from(context);
		// Kept by reference, so changes to the list show only after notifyDataSetChanged.
		mDataList = list;

	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this reads mDataList directly, so it needs a non-null list and a
		// position inside it.
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// 获得每一项的实体数据
		ListItem entity = mDataList.get(position);
		// Only fresh rows inflate and look up their children. Recycled rows take the holder back
		// from the tag set below.
		if (convertView == null) {
			// 初始化convertView
			convertView = mInflater.inflate(R.layout.list_item, null);
			viewHolder = new ViewHolder();
			// 初始化组件
			viewHolder.picIcon = (ImageView) convertView
					.findViewById(R.id.iconImage);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.itemText);
			viewHolder.pointImage = (ImageView) convertView
					.findViewById(R.id.pointImage);
			viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The order dot belongs to case 0 only, so a recycled row starts without it.
		viewHolder.pointImage.setVisibility(View.GONE);
		// The image type picks the row's content. For example, 2 gives the message icon and title
		// and is the only case that makes bottomLine visible.
		switch (entity.getImageType()) {
		case 0:
			viewHolder.picIcon.setImageResource(R.drawable.file_text_o);
			viewHolder.title.setText(R.string.menu_order);
			// The dot follows isShowMyorderStatus, so after setShowMyorderStatus(true) rebinds,
			// the type-0 row shows it.
			if(isShowMyorderStatus)
				viewHolder.pointImage.setVisibility(View.VISIBLE);
			else
				viewHolder.pointImage.setVisibility(View.GONE);
			viewHolder.bottomLine.setVisibility(View.INVISIBLE);
			break;
		case 1:
			viewHolder.picIcon.setImageResource(R.drawable.history_v1);
			viewHolder.title.setText(R.string.menu_history_order);
			viewHolder.bottomLine.setVisibility(View.INVISIBLE);
			break;
		case 2:
			viewHolder.picIcon.setImageResource(R.drawable.envelope_square);
			viewHolder.title.setText(R.string.menu_msg);
			viewHolder.bottomLine.setVisibility(View.VISIBLE);
			break;
		case 3:
			viewHolder.picIcon.setImageResource(R.drawable.comments_o);
			viewHolder.title.setText(R.string.menu_feedback);
			viewHolder.bottomLine.setVisibility(View.INVISIBLE);
			break;
		case 4:
			viewHolder.picIcon.setImageResource(R.drawable.info_circle);
			viewHolder.title.setText(R.string.menu_about);
			viewHolder.bottomLine.setVisibility(View.INVISIBLE);
			break;
		case 5:
			viewHolder.picIcon.setImageResource(R.drawable.ion_help_buoy_256_0_53bb96_none);
			viewHolder.title.setText(R.string.menu_help);
			viewHolder.bottomLine.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Caches the icon, title, dot and line views of a row so recycled rows skip the lookups.
	 */
	class ViewHolder {
		public ImageView picIcon;
		public TextView title;
		public ImageView pointImage;
		public View bottomLine;
	}
}
