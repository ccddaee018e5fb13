/*
 * Binds a list of Branch.BranchInfo records to list rows, one row per record, and reuses inflated
 * rows through a ViewHolder kept in each row's tag. Each bind first restores default colors and
 * icons, then switches the car or lot column to grey text and an alternate icon when that count is
 * zero or below. The pointImage text color is shared by both checks, so either count at zero or
 * below changes it. Null name and distance strings show as empty text through cancalNull.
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
import com.neusoft.kora.data.branch.Branch;

import java.util.List;

/**
 * 门店列表适配器
 */
public class BranchListAdapter extends BaseAdapter {
	/**
	 * Kept by reference from the constructor; getCount treats null as an empty list.
	 */
	private List<Branch.BranchInfo> data;
	private LayoutInflater mInflater = null;

	public BranchListAdapter(Context context, List<Branch.BranchInfo> data) {
		mInflater = LayoutInflater.from(context);
		this.data = data;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.branch_item, null);
			holder.pointImage = (TextView) convertView
					.findViewById(R.id.pointImage);
			holder.title = (TextView) convertView.findViewById(R.id.title);

			holder.image_car = (ImageView) convertView
					.findViewById(R.id.image_car);
			holder.tv_car = (TextView) convertView.findViewById(R.id.tv_car);
			holder.image_stop = (ImageView) convertView
					.findViewById(R.id.image_stop);
			holder.tv_lop = (TextView) convertView.findViewById(R.id.tv_lop);

			holder.jl2 = (TextView) convertView.findViewById(R.id.jl2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The title binds first. The lines that follow reset colors and icons because a recycled
		// row may still show the zero-count look of its previous item.
		holder.title.setText(cancalNull(data.get(position).getRentalShopName()));
		// 初始化
		holder.tv_car.setTextColor(-14702981);
		holder.tv_lop.setTextColor(-14702981);
		holder.pointImage.setTextColor(-14702981);
		holder.image_car.setImageResource(R.drawable.cark);
		holder.image_stop.setImageResource(R.drawable.positionk);
		if (data.get(position).getCar() != null
				&& !"".equals(data.get(position).getCar())) {
			holder.tv_car.setText(data.get(position).getCar());
			// Integer.valueOf throws NumberFormatException for a non-numeric count. A count of "0"
			// or "-3" takes this branch, while "5" keeps the defaults.
			if (Integer.valueOf(data.get(position).getCar()) <= 0
					&& Integer.valueOf(data.get(position).getCar()) <= 0) {
				holder.tv_car.setTextColor(-6710887);
				holder.pointImage.setTextColor(-2277078);

				holder.image_car.setImageResource(R.drawable.carkg1);
			}
		} else {
			// An empty or null count clears the text but keeps the default color and icon set
			// above.
			holder.tv_car.setText("");
		}
		if (data.get(position).getLot() != null
				&& !"".equals(data.get(position).getLot())) {
			holder.tv_lop.setText(data.get(position).getLot());
			// Same rule as the car count. It also sets pointImage's color, so pointImage changes
			// if either count is zero or below.
			if (Integer.valueOf(data.get(position).getLot()) <= 0
					&& Integer.valueOf(data.get(position).getLot()) <= 0) {
				holder.tv_lop.setTextColor(-6710887);
				holder.pointImage.setTextColor(-2277078);

				holder.image_stop.setImageResource(R.drawable.positionkg1);
			}
		} else {
			holder.tv_lop.setText("");
		}

		holder.jl2.setText((cancalNull(data.get(position).getDistance())));
		return convertView;
	}

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	public String cancalNull(String string) {
		if (string == null)
			return "";
		return string;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView pointImage;
		TextView title;
		ImageView image_car;
		TextView tv_car;
		ImageView image_stop;
		TextView tv_lop;
		TextView jl2;
	}

}
