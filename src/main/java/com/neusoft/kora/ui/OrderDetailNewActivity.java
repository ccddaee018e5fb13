/*
 * Shows one finished order's details. onCreate takes an Order from the launching intent, uses its
 * orderId to request the full record from the server through NetControl, and covers the screen
 * with an animated wait overlay meanwhile. httpListener parses the reply with Gson and hands off
 * to reqhandler, which either fills the views through setData or closes the screen. reqhandler is
 * shared: a Timer thread also posts message 100 to it to step the overlay animation. The timer
 * runs until cancelWaitDialog, which both reply paths and onDestroy call.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.data.order.OrderDetail;
import com.neusoft.kora.imagecache.ImageCacheManager;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class OrderDetailNewActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView img;
	private TextView jg1, jg2, jg3, jg4;
	private TextView info5, qtth, info6, tjwd, info7, ye;
    private RelativeLayout ll7, ll8, ll9;
	private TextView infodqxhlc, infodqxhlc2, infozwjg;
	private TextView infoxfje, sfk;
	private TextView take_brunch,return_brunch;
 	private ListView lv;
	private ImageView m_ivBack;
	private ImageCacheManager icm;
	private MyOrderNewWidget3Adapter adapter;
	private TextView m_tvTitle;
	private Order mOrder;
	private List<Operation> mOperations;
	private Toast m_toast;
	private RelativeLayout m_rlWait;
	private ImageView m_ivWait;
	private TextView m_tv_wait_msg;
	/**
	 * Frame counter for the wait animation; showWaitDialog resets it to 0 and the timer task adds
	 * 1 every 200 ms.
	 */
	private int m_idNum;
	private Timer m_timer;
	/**
	 * Frames are shown in order and wrap around by taking m_idNum modulo the 19 entries.
	 */
	private int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };

	/**
	 * Parsed server reply; reqhandler reads it when it handles message 1.
	 */
	private OrderDetail mOrderDetail;
	
	protected TextView tv;
	protected TextView info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail_new);
		
		initView();
		
		mOrder=new Order();
		// The intent extra must be an Order that carries an orderId, because getData reads it
		// straight away.
		mOrder=(Order)getIntent().getSerializableExtra("order");
		getData();
	}

	private void initView() {
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// A null listener still makes the overlay clickable, so it takes the taps meant for the
		// views beneath it while loading.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);

		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.order_detail);
		
		tv=(TextView)findViewById(R.id.tv);
		info=(TextView)findViewById(R.id.info);
		img=(ImageView)findViewById(R.id.img);
		jg1=(TextView)findViewById(R.id.jg1);
		jg2=(TextView)findViewById(R.id.jg2);
		jg3=(TextView)findViewById(R.id.jg3);
		jg4=(TextView)findViewById(R.id.jg4);
		infodqxhlc=(TextView)findViewById(R.id.infodqxhlc);
		infodqxhlc2=(TextView)findViewById(R.id.infodqxhlc2);
		infozwjg=(TextView)findViewById(R.id.infozwjg);
		infoxfje=(TextView)findViewById(R.id.infoxfje);
        ll7=(RelativeLayout)findViewById(R.id.ll7);
        ll8=(RelativeLayout)findViewById(R.id.ll8);
        ll9=(RelativeLayout)findViewById(R.id.ll9);
		info5=(TextView)findViewById(R.id.info5);
		info6=(TextView)findViewById(R.id.info6);
		info7=(TextView)findViewById(R.id.info7);
		qtth=(TextView)findViewById(R.id.qtth);
		tjwd=(TextView)findViewById(R.id.tjwd);
		ye=(TextView)findViewById(R.id.ye);
		sfk=(TextView)findViewById(R.id.sfk);
		take_brunch=(TextView)findViewById(R.id.take_brunch);
		return_brunch=(TextView)findViewById(R.id.return_brunch);
		
		
		// The adapter is given this same list, which setData later fills before passing it to the
		// adapter again.
		mOperations=new ArrayList<Operation>();
		lv=(ListView)findViewById(R.id.lv);
		if (adapter == null) {
			this.adapter = new MyOrderNewWidget3Adapter(this);
			this.lv.setAdapter(this.adapter);
		}
		this.adapter.setData(mOperations);
		icm=new ImageCacheManager(this);
		
	}

	/**
	 * Copies mOrder into the views, using cancelNull so that null or "null" fields show as blank.
	 * reqhandler calls it on the main thread after it swaps mOrder for the server body.
	 */
	private void setData(){
		tv.setText(cancelNull(mOrder.getVehicleModel()));
		info.setText(cancelNull(mOrder.getVno()));
		if(mOrder.getPictureUrl()!=null&&!"".equals(mOrder.getPictureUrl())){
			// The bitmap arrives in a Handler message under the key "picture"; a null bitmap
			// leaves the image view unchanged.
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
		
		// The price shows only when both fees are present. For example, a first-unit fee of "10"
		// and a per-minute fee of "0.5" give "￥10" and "+￥0.5".
		if("".equals(cancelNull(mOrder.getPricePerMinute()))||"".equals(cancelNull(mOrder.getFirstUnitFee()))){
			jg1.setText("");
			jg2.setText("");
			jg3.setText("");
			jg4.setText("");
			
		}else{
			jg1.setText("￥"+mOrder.getFirstUnitFee());
			jg3.setText("+￥"+mOrder.getPricePerMinute());
		}
		
		if(!"".equals(cancelNull(mOrder.getDuration()))){
			infodqxhlc.setText(cancelNull(mOrder.getDuration()));
		}else{
			infodqxhlc.setText("");
			infodqxhlc2.setText("");
		}
		
		
		if(!"".equals(cancelNull(mOrder.getAddFee()))){
			infozwjg.setText("￥"+cancelNull(mOrder.getAddFee()));
		}else{
			infozwjg.setText("");
		}
			
		if(!"".equals(cancelNull(mOrder.getRentalCost()))){
			infoxfje.setText("￥"+cancelNull(mOrder.getRentalCost()));
		}else{
			infoxfje.setText("");
		}
		
		if(!"".equals(cancelNull(mOrder.getActualPayment()))){
			sfk.setText("￥"+cancelNull(mOrder.getActualPayment()));
		}else{
			sfk.setText("");
		}
		
		// These rows and the three layouts below are always blanked or hidden, whatever the order
		// holds.
		info5.setText("");
		qtth.setText("");
		info6.setText("");
		tjwd.setText("");
		info7.setText("");
		ye.setText("");
		
		ll7.setVisibility(View.GONE);
		ll8.setVisibility(View.GONE);
		ll9.setVisibility(View.GONE);
		
		if(!"".equals(cancelNull(mOrder.getStartRentalShopName()))){
			take_brunch.setText(cancelNull(mOrder.getStartRentalShopName()));
		}else{
			take_brunch.setText("");
		}
			
		if(!"".equals(cancelNull(mOrder.getEndRentalShopName()))){
			return_brunch.setText(cancelNull(mOrder.getEndRentalShopName()));	
		}else{
			// A missing return shop shows a dash rather than a blank.
			return_brunch.setText("—");
		}
			
		// Timeline rows are added in booking, pickup and return order, each only when its time is
		// non-blank, and show the times as the server sent them.
		if(!"".equals(cancelNull(mOrder.getBookTime()))){
			mOperations.add(new Operation(mOrder.getBookTime(),"预约时间"));
		} 
		if(!"".equals(cancelNull(mOrder.getBillingStartTime()))){
			mOperations.add(new Operation(mOrder.getBillingStartTime(),"取车时间"));
		}
		if(!"".equals(cancelNull(mOrder.getBillingEndTime()))){
			mOperations.add(new Operation(mOrder.getBillingEndTime(),"还车时间"));
		} 
		adapter.setData(mOperations);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		}
	}
	
	/**
	 * Requests the details of the current order.
	 */
	private void getData() {
		// The request is keyed by order id and session token, and its reply comes back to
		// httpListener under the id KORA_HIS_ORDER.
		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("orderId", mOrder.getOrderId());
		param.put("token", NetControl.getToken());
		NetControl mNetControl = new NetControl(getApplicationContext(), false);
		mNetControl.setHttpListener(httpListener);
		mNetControl.sendRequest(NetControl.KORA_HIS_ORDER, param);
		showWaitDialog("正在获取数据,请等待...");
	}

	
	/**
	 * Network results become reqhandler messages: 1 for any finished reply and 400 for any error,
	 * so all view work runs through reqhandler.
	 */
	HttpListener httpListener = new HttpListener() {
		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_HIS_ORDER:
				L.i("KORA_HIS_ORDER:"+resData);
				mOrderDetail = new Gson().fromJson(resData, OrderDetail.class);
				reqhandler.sendEmptyMessage(1);
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(int requestId, ErrorData eData) {
			reqhandler.sendEmptyMessage(400);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// For example, with m_idNum at 20, 20 % 19 = 1 selects frame load1.
			case 100:
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
						% m_waitViewId.length]);
				break;
			case 1:
				cancelWaitDialog();
				// Only a result of "1" with a non-null body fills the screen. Otherwise the first
				// server message is shown as a toast if it is non-empty, and the screen closes.
				if (mOrderDetail != null && "1".equals(mOrderDetail.getResult())) {
					mOrder = mOrderDetail.getBody();
					if (mOrder != null) {
						setData();
					}
				} else {
					if (mOrderDetail != null && mOrderDetail.getMsg() != null
							&& mOrderDetail.getMsg().length > 0
							&& mOrderDetail.getMsg()[0] != null
							&& !"".equals(mOrderDetail.getMsg()[0]))
						showToast(mOrderDetail.getMsg()[0]);
					onBackPressed();
				}
				break;
			// On a network error the wait overlay closes, the screen closes, and the generic
			// network error toast is shown.
			case 400:
				cancelWaitDialog();
				onBackPressed();
				showToast(ResultContent.NET_ERROR);

				break;
			default:
				break;
			}
		};
	};

/*************** Toast ***************/

	private void showToast(String msg) {
		// The previous toast is cancelled so that a new message replaces it instead of queueing
		// behind it.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}

		m_toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		m_toast.show();
	}

	/*************** WaitDialog ***************/
	private void showWaitDialog(String msg) {
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		// Any running timer is cancelled first, so only one timer steps the animation; its first
		// tick comes after 200 ms and then every 200 ms.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_idNum += 1;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);

	}

	/**
	 * A null timer is skipped, so both the reply handling and onDestroy can call this without a
	 * prior showWaitDialog.
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/**
	 * Shows msg with a single confirm button that only dismisses the dialog.
	 */
	protected void alertDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	/**
	 * Maps null and the literal text "null" to "", so "null" gives "" and "A1" gives "A1".
	 */
	public String cancelNull(String str){
		if(str==null||"null".equals(str)){
			return "";
		}
		return str;
	}
	
	/**
	 * Also finishes the activity explicitly and plays the right-exit animation; the reply handling
	 * calls it to leave the screen.
	 */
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

	@Override
	protected void onDestroy() {
		// Stops the timer so that it no longer posts animation frames to reqhandler after the
		// activity ends.
		cancelWaitDialog();
		super.onDestroy();
	}
}
