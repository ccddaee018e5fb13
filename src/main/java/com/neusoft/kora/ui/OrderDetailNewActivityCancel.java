/*
 * Shows the details of an order taken from the launching intent, with no network request. onCreate
 * binds the views, then setData fills the vehicle model, the getVno value, the image and a
 * timeline straight from the Order. Time fields are epoch-millisecond strings and are formatted as
 * "yyyy-MM-dd HH:mm:ss". Status codes "16" and "32" each add an extra status row.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.imagecache.ImageCacheManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class OrderDetailNewActivityCancel extends BaseActivity implements
		View.OnClickListener {
	
	private ImageView img;
 	private ListView lv;
	private ImageView m_ivBack;
	private ImageCacheManager icm;
	private MyOrderNewWidget3Adapter adapter;
	private TextView m_tvTitle;
	private Order mOrder;
	private List<Operation> mOperations;
 
	protected TextView tv;  
	protected TextView info;
	// Formats timeline times in the device's default time zone.
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail_new_cancel);
		
		initView();
		
		mOrder=new Order();
		// The intent extra must be an Order, because setData reads it straight away.
		mOrder=(Order)getIntent().getSerializableExtra("order");
		setData();
	}

	private void initView() {
		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.order_detail);
		
		tv=(TextView)findViewById(R.id.tv);
		info=(TextView)findViewById(R.id.info);
		img=(ImageView)findViewById(R.id.img);
		
		icm=new ImageCacheManager(this);
		
		// The adapter is given this same list, which setData later fills before passing it to the
		// adapter again.
		mOperations=new ArrayList<Operation>();
		lv=(ListView)findViewById(R.id.lv);
		if (adapter == null) {
			this.adapter = new MyOrderNewWidget3Adapter(this);
			this.lv.setAdapter(this.adapter);
		}
		this.adapter.setData(mOperations);
	}

	private void setData(){
		tv.setText(cancelNull(mOrder.getVehicleModel()));
		info.setText(cancelNull(mOrder.getVno()));
		if(mOrder.getPictureUrl()!=null&&!"".equals(mOrder.getPictureUrl())){
			// The bitmap arrives under the key "picture"; a null bitmap leaves the image view
			// unchanged.
			icm.getBitmap(mOrder.getPictureUrl(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bitmap bitmap = msg.getData().getParcelable("picture");
					if (bitmap != null) {
						img.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		// Each non-blank time must be a whole number of milliseconds since the epoch, because
		// Long.parseLong throws NumberFormatException on anything else. For example, "1000" is
		// formatted as one second after the epoch in local time.
		if(!"".equals(cancelNull(mOrder.getBookTime()))){
			mOperations.add(new Operation(sf.format(new Date(Long.parseLong(mOrder.getBookTime()))),"预约时间"));
		}
		if(!"".equals(cancelNull(mOrder.getBillingStartTime()))){
			mOperations.add(new Operation(sf.format(new Date(Long.parseLong(mOrder.getBillingStartTime()))),"取车时间"));
		}
		if(!"".equals(cancelNull(mOrder.getBillingEndTime()))){
			mOperations.add(new Operation(sf.format(new Date(Long.parseLong(mOrder.getBillingEndTime()))),"还车时间"));
		}
		
		// Expects a non-null status. "16" and "32" each add a status row with its own label, and
		// any other status adds none.
		if(mOrder.getOrderStatus().equals("16")){
			mOperations.add(new Operation("订单取消","订单状态"));
		} else if(mOrder.getOrderStatus().equals("32")){
			mOperations.add(new Operation("订单超时","订单状态"));
		}
		
		adapter.setData(mOperations);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		}
	}
	
	// Maps null and the literal text "null" to "", so blank fields add no timeline row.
	public String cancelNull(String str){
		if(str==null||"null".equals(str)){
			return "";
		}
		return str;
	}

	// Shows msg with a single confirm button that only dismisses the dialog.
	protected void alertDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
