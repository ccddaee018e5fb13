/*
 * Shows CarForVehicles records in a list. A record with a null or empty type gets a blank
 * placeholder view, and a record of type "1" gets a full row with picture, name, plate, range,
 * seats, prices, a btn_xsyh label and an action button. setData swaps the list and rebinds it,
 * while setShowButton rebinds only when the flag changes. Pictures load through ImageCacheManager:
 * each bind shows a bundled placeholder, tags the ImageView with the url, and the Handler reply
 * replaces the placeholder only if that tag still matches. Button clicks go through a per-bind
 * LvButtonListener to the LJYY listener given at construction.
 */
package com.neusoft.kora.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.car.CarForVehicles;
import com.neusoft.kora.imagecache.ImageCacheManager;
import com.neusoft.kora.utils.DensityUtil;

import java.util.List;

/**
 * 车数据适配器
 */

public class CarForVehiclesdapter extends BaseAdapter {

	private List<CarForVehicles> data;
	/**
	 * The application context from the constructor, used for color and drawable lookups and for
	 * building the image cache.
	 */
	private Context mycontext = null;
	/**
	 * Each adapter builds its own cache manager from the application context.
	 */
	private ImageCacheManager icm;

	private LayoutInflater mInflater = null;
	private boolean isShowButton = true;
	public LJYY ljyy;

	public List<CarForVehicles> getData() {
		return data;
	}

	public void setData(List<CarForVehicles> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	public CarForVehiclesdapter(final Context context, LJYY listener) {
		mycontext = context.getApplicationContext();
		ljyy = listener;
		mInflater = LayoutInflater.from(context);
		icm = new ImageCacheManager(mycontext);
	}

	public void setShowButton(boolean isShowButton) {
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
	 * Only type "1" rows get a view inflated here. A null or empty type gets a blank view, and a
	 * recycled blank view (it has no holder) is not reused for a type "1" row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (data.get(position).getType() == null
				|| "".equals(data.get(position).getType())) {
			convertView = new View(parent.getContext());
		} else {
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();

				if ("1".equals(data.get(position).getType())) {
					convertView = mInflater.inflate(R.layout.car_new_item, null);

					holder.img = (ImageView) convertView.findViewById(R.id.img);
					holder.tv = (TextView) convertView.findViewById(R.id.tv);
					holder.info = (TextView) convertView.findViewById(R.id.info);
					holder.infodqxhlc = (TextView) convertView.findViewById(R.id.infodqxhlc);
					holder.infozwjg = (TextView) convertView.findViewById(R.id.infozwjg);

					holder.jg1 = (TextView) convertView.findViewById(R.id.jg1);
					holder.jg3 = (TextView) convertView.findViewById(R.id.jg3);
					holder.jg2 = (TextView) convertView.findViewById(R.id.jg2);
					holder.jg4 = (TextView) convertView.findViewById(R.id.jg4);
					
					holder.btn_xsyh = (TextView) convertView.findViewById(R.id.btn_xsyh);
					holder.btn_ljyy = (TextView) convertView.findViewById(R.id.btn_ljyy);
					
					holder.sep_line6 = (TextView) convertView.findViewById(R.id.sep_line6);
					convertView.setTag(holder);
				} 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if ("1".equals(data.get(position).getType())) {
				// A fresh listener on each bind captures the current position, so a recycled
				// button reports the row it now shows.
				holder.btn_ljyy.setOnClickListener(new LvButtonListener(
						position, data.get(position).getType()));
				// 控制显示按钮
				if (!isShowButton && Appinfo.isLogin) {
					// INVISIBLE rather than GONE keeps the button's space, so the row layout does
					// not shift when buttons are switched off for a logged-in user.
					holder.btn_ljyy.setVisibility(View.INVISIBLE);
				} else {
					holder.btn_ljyy.setVisibility(View.VISIBLE);
				}
				// A null url makes setImg do nothing, so the ImageView keeps whatever bitmap it
				// last held.
				holder.setImg(data.get(position).getPictureUrl());
				holder.tv.setText(cancalNull(data.get(position).getName()));
				holder.info.setText(cancalNull(data.get(position)
						.getPlateNo()));
				// 当前续航公里
				if (data.get(position).getMileage() != null
						&& !"".equals(data.get(position).getMileage())) {
					// A mileage of "120" shows as "120公里". A null or empty value clears the text.
					holder.infodqxhlc.setText(data.get(position).getMileage() + "公里");
				} else {
					holder.infodqxhlc.setText("");
				}
				
				// A range below 50 uses R.color.new_red and anything else uses content_title, so
				// "30" turns red and "80" does not. A non-numeric mileage makes parseDouble throw
				// NumberFormatException. Both branches set a color because recycled rows keep the
				// previous one.
				if(data.get(position).getMileage() != null
						&& !"".equals(data.get(position).getMileage())
						&& Double.parseDouble(data.get(position).getMileage()) < 50){
					holder.infodqxhlc.setTextColor(mycontext.getResources().getColorStateList(R.color.new_red));
				}else{
					holder.infodqxhlc.setTextColor(mycontext.getResources().getColorStateList(R.color.content_title));
				}
				
				// 座位加厢
				String zuo = "";
				String xiang = "";
				// The slash appears only when both parts are present: seat "5" and model "3" give
				// "5座/3厢", seat "5" alone gives "5座", and neither gives an empty string.
				String separator = "/";
				if(data.get(position).getSeat() != null
						&& !"".equals(data.get(position).getSeat())){
					zuo = data.get(position).getSeat() + "座";
				}else{
					separator = "";
				}
				if(data.get(position).getModel() != null
						&& !"".equals(data.get(position).getModel())){
						xiang = data.get(position).getModel() + "厢";
				}else{
					separator = "";
				}
				holder.infozwjg.setText(zuo + separator + xiang);

				if (data.get(position).getInitPrice() != null
						&& !"".equals(data.get(position).getInitPrice())) {
					// Prices get a ￥ prefix. An empty result here also drives the jg2 and jg4
					// check further down.
					holder.jg1.setText("￥" + data.get(position).getInitPrice());
				} else {

					holder.jg1.setText("");
				}

				if (data.get(position).getGrowPrice() != null
						&& !"".equals(data.get(position).getGrowPrice())) {
					holder.jg3.setText("￥" + data.get(position).getGrowPrice());
				} else {
					holder.jg3.setText("");
				}

				// 优惠活动
				if (data.get(position).getIsCheaper() != null
						&& !"".equals(data.get(position).getIsCheaper())) {
					// isCheaper "1" hides btn_xsyh and "2" shows it. Any other non-empty value
					// leaves the visibility from the row's previous bind, while null or empty
					// hides it.
					if ("1".equals(data.get(position).getIsCheaper())) {
						holder.btn_xsyh.setVisibility(View.GONE);
					} else if ("2".equals(data.get(position).getIsCheaper())) {
						holder.btn_xsyh.setVisibility(View.VISIBLE);
					}
				} else {
					holder.btn_xsyh.setVisibility(View.GONE);
				}

				// At 320 dpi or lower, the btn_xsyh text drops to 10sp. Nothing resets it for
				// higher densities.
				if(DensityUtil.getDmDensityDpi() <= 320)
					holder.btn_xsyh.setTextSize(10);
				
				// 价格为空时隐藏价格旁的文字
				if("".equals(holder.jg1.getText().toString()) || "".equals(holder.jg3.getText().toString())){
					// This reads the TextViews just set above, so it must stay after the price
					// steps. jg2 and jg4 show only when both jg1 and jg3 hold text.
					holder.jg2.setVisibility(View.INVISIBLE);
					holder.jg4.setVisibility(View.INVISIBLE);
				} else {
					holder.jg2.setVisibility(View.VISIBLE);
					holder.jg4.setVisibility(View.VISIBLE);
				}
				
				// 区分底部灰线
				if((getCount() - 1) == position){
					// Only the last index, getCount() - 1, shows sep_line6. Other rows set it
					// INVISIBLE so a recycled row does not carry it over.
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

	public interface LJYY {
		public void ljyy(int position, String type);
	}

	private class ViewHolder {
		public ImageView img;
		public TextView tv;
		public TextView info;
		public TextView infodqxhlc;
		public TextView infozwjg;

		public TextView jg1;
		public TextView jg2;
		public TextView jg3;
		public TextView jg4;
		public TextView btn_xsyh;
		public TextView btn_ljyy;
		public TextView sep_line6;
		
		
		/**
		 * Shows the bundled car_picture first so a recycled row does not keep showing its old
		 * picture, then tags the view with the url for the reply check. The no-argument Handler
		 * binds to the calling thread's Looper, which is the UI thread when called from getView.
		 */
		@SuppressLint("HandlerLeak")
		public void setImg(String url) {
			// 取出图片
			if (img != null && url != null) {
				img.setImageBitmap(BitmapFactory.decodeResource(mycontext.getResources(), R.drawable.car_picture));
				img.setTag(url);
				icm.getBitmap(url, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The reply carries the bitmap under "picture" and an int under "type".
						// When type is 3 the whole list is rebound. A reply for a url the row no
						// longer shows (it was recycled meanwhile) is dropped.
						Bitmap bitmap = msg.getData().getParcelable("picture");
						int type = msg.getData().getInt("type");
						if (bitmap != null && url.equals(img.getTag())) {
							img.setImageBitmap(bitmap);
							if (type == 3) {
								CarForVehiclesdapter
										.this.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}
	}
}
