/*
 * Shows CarForPiles records in a list: a record with a null or empty type gets a blank placeholder
 * view, and a record of type "2" gets a full row with name, number, power, standard, price and an
 * action button. setData swaps the list and rebinds it, while setShowButton rebinds only when the
 * flag actually changes. Each bind attaches a fresh LvButtonListener that forwards the row's
 * position and type to the LJYY listener given to the constructor. The separator line shows only
 * under the last row.
 */
package com.neusoft.kora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.car.CarForPiles;
import com.neusoft.kora.utils.DensityUtil;

import java.util.List;

/**
 * 桩数据适配器
 */
public class CarForPilesadapter extends BaseAdapter {

	/**
	 * Null until setData is called, and getCount reports zero until then.
	 */
	private List<CarForPiles> data;
	private LayoutInflater mInflater = null;
	/**
	 * Starts true, so the action button shows until setShowButton(false) is called.
	 */
	private boolean isShowButton = true;
	/**
	 * Receives each action-button click along with the row's position and type.
	 */
	public LJYY ljyy;

	public List<CarForPiles> getData() {
		return data;
	}

	public void setData(List<CarForPiles> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	public CarForPilesadapter(final Context context, LJYY listener) {
		ljyy = listener;
		mInflater = LayoutInflater.from(context);
	}

	public void setShowButton(boolean isShowButton) {
		// Skipping the rebind when the flag is unchanged avoids redrawing every visible row for
		// nothing.
		if (isShowButton != this.isShowButton) {
			this.isShowButton = isShowButton;
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only type "2" rows get a view inflated here. A null or empty type gets a blank view, and a
	 * recycled blank view (it has no holder) is not reused for a type "2" row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (data.get(position).getType() == null
				|| "".equals(data.get(position).getType())) {
			// A bare View has no tag, which is why the branch below inflates anew whenever the tag
			// is null.
			convertView = new View(parent.getContext());
		} else {
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();

				// For a non-empty type other than "2", the holder is left unfilled and the binding
				// block below is skipped as well.
				if ("2".equals(data.get(position).getType())) {
					convertView = mInflater.inflate(
							R.layout.charging_new_item, null);

					holder.tv = (TextView) convertView.findViewById(R.id.tv);
					holder.info = (TextView) convertView
							.findViewById(R.id.info);
					// setSelected(true) starts text scrolling if the layout gives this view
					// marquee ellipsizing.
					holder.info.setSelected(true);

					holder.lxgl = (TextView) convertView
							.findViewById(R.id.lxgl);
					holder.jkbz = (TextView) convertView
							.findViewById(R.id.jkbz);
					holder.jg1 = (TextView) convertView.findViewById(R.id.jg1);

					holder.btn_xsyh = (TextView) convertView.findViewById(R.id.btn_xsyh);
					holder.btn_ljcd = (TextView) convertView.findViewById(R.id.btn_ljcd);
					
					holder.sep_line6 = (TextView) convertView.findViewById(R.id.sep_line6);
					convertView.setTag(holder);
				} 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if ("2".equals(data.get(position).getType())) {
				// A new listener on every bind captures the current position, so a recycled button
				// reports the row it now shows.
				holder.btn_ljcd.setOnClickListener(new LvButtonListener(
						position, data.get(position).getType()));
				// 控制显示按钮
				if (!isShowButton && Appinfo.isLogin) {
					// The button is hidden only when buttons are switched off and Appinfo.isLogin
					// is true. INVISIBLE keeps the button's space, so the row layout does not
					// shift.
					holder.btn_ljcd.setVisibility(View.INVISIBLE);
				} else {
					holder.btn_ljcd.setVisibility(View.VISIBLE);
				}
				holder.tv.setText(cancalNull(data.get(position)
						.getAnchorName()));
				holder.info
						.setText(cancalNull(data.get(position).getPileNum()));
				// Power gets a KW suffix, so "7" shows as "7KW". A null or empty value shows
				// nothing.
				if (!"".equals(cancalNull(data.get(position).getPilePower())))
					holder.lxgl.setText(cancalNull(data.get(position)
							.getPilePower()) + "KW");
				else
					holder.lxgl.setText("");
				// A null or empty standard clears the text, so a recycled row never keeps the old
				// value.
				if (!"".equals(cancalNull(data.get(position).getPileStandard())))
					holder.jkbz.setText(cancalNull(data.get(position)
							.getPileStandard()));
				else
					holder.jkbz.setText("");
				if (data.get(position).getPilePrice() != null
						&& !"".equals(data.get(position).getPilePrice())) {
					// The price gets a ￥ prefix, so "1.5" shows as "￥1.5".
					holder.jg1.setText("￥" + data.get(position).getPilePrice());
				} else {
					holder.jg1.setText("");
				}
				// btn_xsyh is always hidden for these rows, though its text size is still adjusted
				// below.
				holder.btn_xsyh.setVisibility(View.GONE);
				
				// At 320 dpi or lower, the btn_xsyh text drops to 10sp. Nothing resets it for
				// higher densities.
				if(DensityUtil.getDmDensityDpi() <= 320)
					holder.btn_xsyh.setTextSize(10);
				// getCount() - 1 is the last index. With 4 records, only position 3 shows
				// sep_line6, and every other row sets it INVISIBLE so a recycled row does not
				// carry it over.
				if((getCount() - 1) == position){
					holder.sep_line6.setVisibility(View.VISIBLE);
				}else{
					holder.sep_line6.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	}

	public String cancalNull(String string) {
		if (string == null)
			return "";
		return string;
	}

	/**
	 * Captures the position and type at bind time and passes them to the adapter's LJYY listener
	 * on click.
	 */
	class LvButtonListener implements View.OnClickListener {
		private int position;
		private String type;

		LvButtonListener(int pos, String type) {
			position = pos;
			this.type = type;
		}

		public void onClick(View v) {
			ljyy.ljyy(position, type);
		}
	}

	/**
	 * Implemented by the adapter's owner, which gets the clicked row's index in data and its type
	 * string.
	 */
	public interface LJYY {
		public void ljyy(int position, String type);
	}

	private class ViewHolder {
		public TextView tv;
		public TextView info;
		public TextView lxgl;
		public TextView jkbz;
		public TextView jg1;
		public TextView btn_xsyh;
		public TextView btn_ljcd;
		public TextView sep_line6;
	}
}
