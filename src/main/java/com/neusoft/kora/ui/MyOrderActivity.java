/*
 * Shows the user's current order, either a car rental or a charging order, and lets the user act
 * on it. Each request goes out through a new NetControl. Its listener parses the reply with Gson
 * into a shared field and posts a numbered message to reqhandler. That handler hides the wait
 * overlay and then either swaps in the fragment that matches the order's type and status or shows
 * a toast. For a charging order not in status "8", the bound CarFunctionService is given
 * httpListenerLock and timehandler, whose handlers refresh the charging fragment's readings and
 * advance a local charging clock. The order detail is fetched on every resume and pull-to-refresh,
 * and fetched again silently after a return, a stop-charge, or an unlock of a booked rental.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.order.ChargeOrderInfo;
import com.neusoft.kora.data.order.ChargeOrderInfoDetail;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.data.order.OrderDetail;
import com.neusoft.kora.data.register.Register;
import com.neusoft.kora.lib.RefreshableView;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.service.CarFunctionService;
import com.neusoft.kora.utils.DensityUtil;
import com.neusoft.kora.utils.L;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 *我的订单
 */
@SuppressLint("SimpleDateFormat")
public class MyOrderActivity extends BaseActivity implements RefreshableView.RefreshListener{

	private RefreshableView 			mRefreshableView;	//刷新组件
	private FrameLayout 				mFrameLayout;
	/**
	 * Set by setFragment and addFragment and null until a fragment has been shown, so
	 * clearFragment pops nothing before then.
	 */
	private FragmentManager 			fm;
	/**
	 * Each getter below replaces its field with a new instance, and onDestroy nulls all five.
	 */
	private MyOrderWaitNewFragment 		mMyOrderWaitFragment;//等待取车
	private MyOrderInUseNewFragment 	mMyOrderInUseFragment;//订单进行中
	private MyOrderNotPaidNewFragment 	mMyOrderNotPaidFragment;//已超时,未支付
	private MyOrderBreakFragment 		mMyOrderBreakFragment;//故障
	/**
	 * reqhandlerLock and timehandler write into its cdsc, dqgl, hdl and infozwjg views and skip
	 * the update while this is null.
	 */
	private MyOrderChargingFragment 	mMyOrderChargingFragment;//充电

	//header
	public TextView 					mTvTitle;		 //标题
	public ImageView 					mImageBack;		   	//返回
	public TextView 					m_tv_wait_msg; 		//等待提示语
	public RelativeLayout 				m_rlWait; 			//loading wait
	public ImageView 					m_ivWait; 			//loading wait
	public ImageView 					m_ivWait1;			//loading wait1
	/**
	 * Frame counter raised by the m_timer task every 200 ms. reqhandler case 100 takes it modulo
	 * the 19 frames, so a count of 20 selects load1.
	 */
	public int 							m_idNum; 			//loading wait fream
	/**
	 * Same frame counter for m_timer1, read by reqhandler case 200.
	 */
	public int 							m_idNum1; 			//loading wait fream

	/**
	 * Recreated by showWaitDialog and cancelled by cancelWaitDialog. Its task runs on the timer's
	 * own thread, so it only posts to reqhandler and never touches views.
	 */
	public Timer 						m_timer; 			//loading timer
	/**
	 * Recreated by showCarfunctionDialog and cancelled by cancelCarfunctionDialog, which
	 * setFragment, addFragment and onDestroy all call.
	 */
	public Timer 						m_timer1; 			//loading timer1

	/**
	 * Kept so showToast can cancel the previous toast before showing the next one.
	 */
	public Toast 						m_toast; 			//提示框
	
	protected RelativeLayout 			carfunctionrl;	//车辆控制、操作进度
	protected TextView 					carfunctioninfotv;//车辆控制、操作进度提示
	/**
	 * Shown when the detail reply fails or holds a type and status this screen has no fragment
	 * for; onRefresh hides it again.
	 */
	protected RelativeLayout 			nofindresult_rl;//没有数据
	
	/**
	 * clearFragment empties it and turns off its clicks each time the shown order is dropped.
	 */
	public TextView 					buttontv;		  //界面底部按钮

	/**
	 * Set in onServiceConnected and nulled on disconnect. Binding is asynchronous, so it can still
	 * be null when the first detail reply arrives; every use checks for null.
	 */
	public CarFunctionService			cfs;


	/**
	 * Replaced by the body of each successful detail reply. The control, return, cancel and
	 * stop-charge requests read orderId, vin and sedevId from it, and the handlers compare its
	 * type and status.
	 */
	protected Order 					mOrder = new Order();
	/**
	 * Last detail or cancel reply; reqhandler cases 1 and 3 read its result flag.
	 */
	protected OrderDetail 				mOrderDetail = new OrderDetail();
	/**
	 * Last control, return or stop-charge reply, read by reqhandler cases 2, 4 and 5.
	 */
	protected Register 					mRegister = new Register();				//请求结果
	public Register						lockState = new Register();				//开关门状态
	/**
	 * Last charging status reply, read by reqhandlerLock case 1.
	 */
	public ChargeOrderInfoDetail		mChargeOrderInfoDetail = new ChargeOrderInfoDetail();
	/**
	 * At least one integer digit and exactly two decimals: 3.5 becomes "3.50" and 0.126 becomes
	 * "0.13".
	 */
	DecimalFormat df   = new DecimalFormat("######0.00");  
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");

	/**
	 * Last argument given to requestMyOrder: "0" shows the wait overlay and "1" refetches without
	 * it.
	 */
	public String type = "0";
	/**
	 * Minutes subtracted from the duration before getRentalCost charges anything.
	 */
	public int minute=30;//半小时
	public String lockStateBuf = "-1";			//存储锁状态用于比较
	public String blowlockState = "-1";			//存储一键锁车状态
	public String uiState = "-1";				//存储状态
	/**
	 * Set by controlVehicle just before sending, so reqhandler case 2 knows which success toast
	 * belongs to the reply.
	 */
	public String onClickLockState = "-1";		//点击按钮(1:解锁车辆2:落锁车辆4:寻车)
	/**
	 * Milliseconds as a decimal string. It is seeded from the first non-empty chargingTime in a
	 * status reply, then raised by 1000 on each timehandler message. clearFragment clears it, and
	 * so does a reply that carries no time.
	 */
	public String mChargingTime = "";//充电时间
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.llb1:
				if("1".equals(mOrder.getOrderStatus())){//预订中,解锁前需确认取车
					myAlertDialog("解锁后，订单将生效，并开始计时，请确定取车。",
							"确定取车",
							"稍后再说",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									controlVehicle("1");
									dialog.cancel();
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
				}else{
					// Any status other than booked sends the unlock command without asking.
					controlVehicle("1");
				}
				
				break;
			case R.id.llb2:
				controlVehicle("2");
				break;
			case R.id.llb3:
				controlVehicle("4");
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 响应回调线程
	 */
	HttpListener httpListener = new HttpListener() {
		
		// Parses the reply into the shared field for that request and posts a code to reqhandler,
		// so views are touched only from that handler. The codes are 1 detail, 2 control, 3 either
		// cancel, 4 return and 5 stop charge.
		@Override
		public void onFinish(int requestId, String resData) {
			switch (requestId) {
			case NetControl.KORA_MYORDER_GETDETAIL://查询订单详情
				L.i("KORA_MYORDER_GETDETAIL:"+resData);
				mOrderDetail=new  Gson().fromJson(resData,OrderDetail.class);
				reqhandler.sendEmptyMessage(1);	
				break;
			case NetControl.KORA_ORDER_CONTROLVEHICLE:// 控制车辆(1:解锁车辆2:落锁车辆4:寻车)
				L.i("KORA_ORDER_CONTROLVEHICLE:"+resData);
				mRegister = new Gson().fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(2);
				break;
			// Car and charging-station cancels share code 3 and both parse into mOrderDetail.
			case NetControl.KORA_CANCEL_ORDER:// 轿车取消订单
			case NetControl.KORA_POWER_CANCELCHARGE:// 充电站取消订单
				L.i("KORA_CANCEL_ORDER/KORA_CHARGEORDER_CANCELORDER:"+resData);
				mOrderDetail=new  Gson().fromJson(resData,OrderDetail.class);
				reqhandler.sendEmptyMessage(3);
				break;
			case NetControl.KORA_RETURN_CAR://还车
				L.i("KORA_RETURN_CAR:"+resData);
				mRegister = new Gson().fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(4);
				break;
			case NetControl.KORA_POWER_STOPCHARGE://结束充电
				L.i("KORA_POWER_STOPCHARGE:"+resData);
				mRegister = new Gson().fromJson(resData, Register.class);
				reqhandler.sendEmptyMessage(5);
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int requestId, ErrorData eData) {
			// Any failed request from httpListener ends in the generic network-error toast, whichever
			// operation it was.
			reqhandler.sendEmptyMessage(400);
		}
	};
	
	/**
	 * Built during activity construction on the main thread, so every message is handled there.
	 * Codes 1 to 5 are replies from httpListener, 100 and 200 are spinner frames, and 400 is a
	 * failed request.
	 */
	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				cancelWaitDialog();
				// A result other than "1" shows the no-result panel. A result of "1" with a null
				// body changes nothing beyond hiding the wait overlay.
				if("1".equals(mOrderDetail.getResult())){
					mOrder = mOrderDetail.getBody();
					if(mOrder != null){
						clearFragment();
						// Rental orders (type "1") in status 1, 2, 4 or 64 each get their own
						// fragment. For example, type "1" status "4" shows the not-paid fragment,
						// while type "1" status "8" falls to the outer else and shows the
						// no-result panel.
						if("1".equals(mOrder.getOrderType()) && ("1".equals(mOrder.getOrderStatus()) || "2".equals(mOrder.getOrderStatus()) || "4".equals(mOrder.getOrderStatus()) || "64".equals(mOrder.getOrderStatus()))){
							//1预订中 2使用中 4已超时 64车辆故障
							if("1".equals(mOrder.getOrderStatus())){
								setFragment(getMyOrderWaitFragment());
								if(cfs != null){
									cfs.startCommunication(null,null,0,null);
								}
							}else if("2".equals(mOrder.getOrderStatus())){//使用中
								setFragment(getMyOrderInUseFragment());
								if(cfs != null){
									cfs.startCommunication(null,null,0,null);
								}
							}else if("4".equals(mOrder.getOrderStatus())){//已超时
								setFragment(getMyOrderNotPaidFragment());
								if(cfs != null){
									cfs.startCommunication(null,null,0,null);
								}
							}else if("64".equals(mOrder.getOrderStatus())){//车辆报故障
								setFragment(getMyOrderBreakFragment());
								if(cfs != null){
									cfs.startCommunication(null,null,0,null);
								}
							}else {
								clearFragment();
								nofindresult_rl.setVisibility(View.VISIBLE);
							}
						}else if("2".equals(mOrder.getOrderType())){
							setFragment(getMyOrderChargingFragment());
							if(cfs != null){
								// Only a charging order not in status "8" passes the order,
								// httpListenerLock and timehandler to the service. Every other branch calls
								// it with nulls and 0.
								if("8".equals(mOrder.getOrderStatus())){
									cfs.startCommunication(null,null,0,null);
								}else{
									cfs.startCommunication(mOrder,httpListenerLock,2,timehandler);
								}
							}
						}else {
							clearFragment();
							nofindresult_rl.setVisibility(View.VISIBLE);
						}
					}
				}else{
					clearFragment();
					nofindresult_rl.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				cancelWaitDialog();
				if("1".equals(mRegister.getResult())){
					// Only a successful unlock of a still-booked rental triggers a silent refetch,
					// so the screen reflects the order's new status. Lock and find only toast.
					if("1".equals(onClickLockState)&&"1".equals(mOrder.getOrderType())&&"1".equals(mOrder.getOrderStatus())){
						requestMyOrder("1");//刷新订单详情
					}
					if("1".equals(onClickLockState)){
						showToast("解锁成功");
					}else if("2".equals(onClickLockState)){
						showToast("落锁成功");
					}else if("4".equals(onClickLockState)){
						showToast("寻车成功");
					}
				}else if(mRegister!=null&&mRegister.getMsg()!=null&&mRegister.getMsg().length>0&&mRegister.getMsg()[0]!=null&&!"".equals(mRegister.getMsg()[0])){
					showToast(mRegister.getMsg()[0]);
				}
				break;
			case 3:
				cancelWaitDialog();
				// On success it broadcasts ACTION_UPDATE_ORDER, toasts and closes the activity.
				// The server message is shown only when the result is exactly "0"; any other
				// result just closes the overlay.
				if("1".equals(mOrderDetail.getResult())){
					sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER));
					showToast("订单取消成功");
					finish();
				}else if("0".equals(mOrderDetail.getResult())&&mOrderDetail!=null&&mOrderDetail.getMsg()!=null&&mOrderDetail.getMsg().length>0&&mOrderDetail.getMsg()[0]!=null&&!"".equals(mOrderDetail.getMsg()[0])){
					showToast(mOrderDetail.getMsg()[0]);
				}
				break;
			case 4:
				cancelWaitDialog();
				if("1".equals(mRegister.getResult())){
					// clearFragment pops the fragment setFragment showed before the refetch builds a
					// new one; a pop refused after the state was saved is ignored there.
					clearFragment();
					requestMyOrder("1");
					showToast("还车成功");
				}else if(mRegister!=null&&mRegister.getMsg()!=null&&mRegister.getMsg().length>0&&mRegister.getMsg()[0]!=null&&!"".equals(mRegister.getMsg()[0])){
					showToast(mRegister.getMsg()[0]);
				}
				break;
			case 5:
				cancelWaitDialog();
				// Handled like a return: the current fragment is dropped and the detail is
				// refetched silently.
				if("1".equals(mRegister.getResult())){
					clearFragment();
					requestMyOrder("1");
					showToast("已停止计费,等待结算");
				}else if(mRegister!=null&&mRegister.getMsg()!=null&&mRegister.getMsg().length>0&&mRegister.getMsg()[0]!=null&&!"".equals(mRegister.getMsg()[0])){
					showToast(mRegister.getMsg()[0]);
				}
				break;
			// The frame index wraps with modulo, so the ever-growing counter never runs past the
			// array.
			case 100: 
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum%m_waitViewId.length]);
				break;
			case 200: 
				m_ivWait1.setBackgroundResource(m_waitViewId[m_idNum1%m_waitViewId.length]);
				break;
			case 400:
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
		};
	};
	
	
	/**
	 * 充电订单状态回调
	 */
	HttpListener httpListenerLock = new HttpListener() {
		
		// Given to CarFunctionService from reqhandler case 1. Only KORA_CHARGEORDER_GETINFO
		// replies are used; they are parsed into mChargeOrderInfoDetail and posted as code 1.
		@Override
		public void onFinish(int requestId, String resData) {
			L.i("KORA_ORDER_COMMANDRESULT:"+resData);
			switch (requestId) {
			case NetControl.KORA_CHARGEORDER_GETINFO:// 获取充电订单状态信息
				mChargeOrderInfoDetail=new  Gson().fromJson(resData,ChargeOrderInfoDetail.class);
				reqhandlerLock.sendEmptyMessage(1);				
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int requestId, ErrorData eData) {
			// reqhandlerLock handles only code 1, so this 400 is dropped and a failed status
			// request shows nothing.
			reqhandlerLock.sendEmptyMessage(400);
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler reqhandlerLock = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The reply counts only when the order's type and status are both set, its result
				// is "1", and the shown order is a charging order.
				if(mChargeOrderInfoDetail!=null && mOrder!=null && mOrder.getOrderStatus()!=null && mOrder.getOrderType()!=null){
					if("1".equals(mChargeOrderInfoDetail.getResult())){
						ChargeOrderInfo mChargeOrderInfo = mChargeOrderInfoDetail.getBody();
						if("2".equals(mOrder.getOrderType())){//充电
							/**
							 * 状态为7:订单已超时,重新获取订单详情并停止通讯
							 * 状态不同:需要重新获取订单详情
							 * 状态相同:更新充电中的数据
							 */
							if("7".equals(mChargeOrderInfo.getCurStatus())) {
								// Status "7" drops the fragment, refetches the order and then
								// calls the service with nulls and 0, the same call the rental
								// branches make.
								clearFragment();
								requestMyOrder("1");
								showToast("订单已超时");
								//停止请求
								if(cfs != null){
									cfs.startCommunication(null,null,0,null);
								}
							}else if(!mOrder.getOrderStatus().equals(mChargeOrderInfo.getCurStatus())){
								requestMyOrder("1");
							}else{
								//充电中的监控：充电时间、当前功率、耗电量及费用
								if(("2".equals(mOrder.getOrderStatus()) || "4".equals(mOrder.getOrderStatus())) && mMyOrderChargingFragment != null){
									if(!"".equals(cancelNull(mChargeOrderInfo.getChargingTime()))){
										// The server time seeds mChargingTime only once. Later
										// replies leave the local clock, which timehandler
										// advances, untouched.
										if("".equals(cancelNull(mChargingTime))){
											mChargingTime = mChargeOrderInfo.getChargingTime();//本地存储充电时间
										}
										
									}else{
										// A reply with no time blanks both the display and the
										// local clock, which stops timehandler from writing it.
										mMyOrderChargingFragment.cdsc.setText("");
										mChargingTime = "";
									}
									mMyOrderChargingFragment.dqgl.setText(cancelNull(mChargeOrderInfo.getCurrentPower()));
									if(!"".equals(cancelNull(mChargeOrderInfo.getCostPower()))){
										mMyOrderChargingFragment.hdl.setText(mChargeOrderInfo.getCostPower() + "度（千瓦.时）");
										
										String price = "";
										if(!"".equals(cancelNull(mOrder.getPrice()))){
											// Cost is unit price times energy, both parsed from
											// strings: price "1.2" and costPower "10.5" give
											// "12.60". A non-numeric value throws
											// NumberFormatException out of handleMessage.
											Double unitPrice = Double.parseDouble(mOrder.getPrice());//单价
											Double energyUsed = Double.parseDouble(mChargeOrderInfo.getCostPower());//耗电量
											DecimalFormat df = new DecimalFormat("######0.00"); 
											price = df.format((unitPrice*energyUsed));
										}
										
										if(!"".equals(price)){
											mMyOrderChargingFragment.infozwjg.setText("￥" + price);
										}else{
											mMyOrderChargingFragment.infozwjg.setText("");
										}
									}else{
										mMyOrderChargingFragment.hdl.setText("");
										mMyOrderChargingFragment.infozwjg.setText("");
									}
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Given to the service together with httpListenerLock. Each code 1 message shows mChargingTime
	 * and then adds 1000 ms, so "59000" shows 00:00:59 and becomes "60000".
	 */
	@SuppressLint("HandlerLeak")
	Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				/**
				 *显示充电时长,并将本地充电时间累加一秒
				*/
				if(("2".equals(mOrder.getOrderStatus()) || "4".equals(mOrder.getOrderStatus())) && mMyOrderChargingFragment != null && (!"".equals(cancelNull(mChargingTime)))){
					mMyOrderChargingFragment.cdsc.setText(chargingTime(mChargingTime));
					long time = Long.parseLong(mChargingTime)+1000l;
					mChargingTime = String.valueOf(time);//更新时间
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	//下拉刷新
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// onRefresh posts this 200 ms after a pull, so the indicator closes whether or not the
		// detail reply has come back.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mRefreshableView.finishRefresh();// 结束下拉刷新
		}

	};

	/**
	 * Binding only starts here; the connection may complete after onResume's first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);
		initView();
		doBindService();
	}

	private void initView() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setText("我的订单");
		mImageBack = (ImageView) findViewById(R.id.btn_back);
		mImageBack.setOnClickListener(onClickListener);
		m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
		// On Android a null click listener still marks the view clickable, so touches on the
		// overlay don't reach the views under it.
		m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
		m_ivWait1 = (ImageView) findViewById(R.id.iv_login_wait1);
		m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
		
		carfunctionrl = (RelativeLayout) findViewById(R.id.carfunctionrl);
		carfunctionrl.setOnClickListener(null);
		carfunctioninfotv = (TextView) findViewById(R.id.carfunctioninfotv);
		
		nofindresult_rl = (RelativeLayout) findViewById(R.id.nofindresult_rl);
		buttontv = (TextView) findViewById(R.id.buttontv);
		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
		mRefreshableView.setRefreshListener(this);
		mFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
		
		DensityUtil du = new DensityUtil(this);
	    ViewGroup.LayoutParams Params = mFrameLayout.getLayoutParams();
		Params.width=ViewGroup.LayoutParams.MATCH_PARENT;
		Params.height=(int) (du.getHeightpx() - du.dip2px(75));
		mFrameLayout.setLayoutParams(Params);
		
	}
	
	/**
	 * The fragment is added to the back stack so clearFragment and popBackStack can remove it
	 * later. Any running car-function progress overlay is hidden first. A reply may come after the
	 * screen saved its state (home pressed), so the commit allows state loss; onResume refetches.
	 */
	public void setFragment(android.app.Fragment fragment){
		cancelCarfunctionDialog();
		fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.framelayout, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Unlike setFragment, this puts the fragment on top of whatever framelayout already holds. It
	 * is also pushed to the back stack, so clearFragment removes it.
	 */
	public void addFragment(android.app.Fragment fragment){
		cancelCarfunctionDialog();
		fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.framelayout, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Resets the local charging clock and the bottom button, then pops one back-stack entry for
	 * each entry counted. popBackStack is asynchronous, so the fragments go only when the manager
	 * runs its pending work. Any exception is swallowed.
	 */
	public void clearFragment(){
		try {
			mChargingTime = "";
			if(buttontv!=null){
				buttontv.setText("");
				buttontv.setClickable(false);
			}
			if(fm!=null){
				int backStackCount = fm.getBackStackEntryCount();  
				for (int i = 0; i < backStackCount; i++) { 
					fm.popBackStack();  
				} 
			}
		} catch (Exception e) {
		}
		
		
	}

	
	
	/*******************************向网络发送请求***************************************/
	
	/**
	 * 查询订单详情
	 */
	public void requestMyOrder(String type){
		// Without a token nothing is sent and no overlay shows. Resume and pull pass "0" to show
		// the overlay; the refetches after an action pass "1".
		this.type = type;
		if (NetControl.getToken() != null && !"".equals(NetControl.getToken())) {
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put("token", NetControl.getToken());
			NetControl mNetControl = new NetControl(getApplicationContext(),
					false);
			mNetControl.setHttpListener(httpListener);
			mNetControl.sendRequest(NetControl.KORA_MYORDER_GETDETAIL,
					hashtable);
			if("0".equals(type)){
				showWaitDialog("正在获取数据,请等待...");
			}
			
		}
	}
	
	public void returnCar() {
		// Needs both orderId and vin; the reply arrives as reqhandler code 4.
		if (mOrder.getOrderId() != null && !"".equals(mOrder.getOrderId()) && mOrder.getVin() != null && !"".equals(mOrder.getVin())) {
			if (NetControl.getToken() != null && !"".equals(NetControl.getToken())) {
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("orderId",mOrder.getOrderId());
				hashtable.put("token", NetControl.getToken());
				NetControl mNetControl = new NetControl(getApplicationContext(),
						false);
				mNetControl.setHttpListener(httpListener);
				mNetControl.sendRequest(
						NetControl.KORA_RETURN_CAR,
						hashtable);
				showWaitDialog("正在获取数据,请等待...");
			}
		}
	}
	
	/**
	 * 控制车辆
	 * 
	 * @param operationType
	 *            : 1表示解锁,2表示落锁,4表示寻车
	 */
	public void controlVehicle(String operationType) {

		// Ignored silently when the token, vin or orderId is missing. onClickLockState is set
		// before sending so that case 2 can match the reply to this command.
		if (NetControl.getToken() != null
				&& !"".equals(NetControl.getToken())
				&& mOrder.getVin() != null
				&& !"".equals(mOrder.getVin())
				&& mOrder.getOrderId() != null
				&& !"".equals(mOrder.getOrderId())) {
			onClickLockState=operationType;
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put("token", NetControl.getToken());
			hashtable.put("command", operationType);
			hashtable.put("orderId", mOrder.getOrderId());
			NetControl mNetControl = new NetControl(getApplicationContext(),
					false);
			mNetControl.setHttpListener(httpListener);
			mNetControl.sendRequest(
					NetControl.KORA_ORDER_CONTROLVEHICLE,
					hashtable);
			showWaitDialog("正在获取数据,请等待...");
		}
	}

	
	public void cancelOrder() {
		// Only the confirm button sends; the reply lands in case 3, which closes the activity on
		// success.
		if (mOrder.getOrderId() != null && !"".equals(mOrder.getOrderId())) {
			if (NetControl.getToken() != null && !"".equals(NetControl.getToken())) {
				myAlertDialog(
						"确认取消订单吗？",
						"取消订单",
						"稍后再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Hashtable<String, String> hashtable = new Hashtable<String, String>();
								hashtable.put("orderId",mOrder.getOrderId());
								hashtable.put("token", NetControl.getToken());
								NetControl mNetControl = new NetControl(getApplicationContext(),
										false);
								mNetControl.setHttpListener(httpListener);
								mNetControl.sendRequest(
										NetControl.KORA_CANCEL_ORDER,
										hashtable);
								showWaitDialog("正在获取数据,请等待...");
								dialog.cancel();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
			}
		}
	}
	
	public void cancelChargerOrder() {
		// Also requires sedevId, although only orderId and token are sent. The reply comes back
		// under KORA_POWER_CANCELCHARGE, which shares case 3 with the car cancel.
		if (mOrder.getSedevId() != null && !"".equals(mOrder.getSedevId())) {
			if (mOrder.getOrderId() != null
					&& !"".equals(mOrder.getOrderId())) {
				if (NetControl.getToken() != null
						&& !"".equals(NetControl.getToken())) {
					myAlertDialog(
							"确认取消订单吗？",
							"取消订单",
							"稍后再说",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Hashtable<String, String> hashtable = new Hashtable<String, String>();
									hashtable.put("orderId",
											mOrder.getOrderId());
									hashtable.put("token", NetControl.getToken());
									NetControl mNetControl = new NetControl(getApplicationContext(),
											false);
									mNetControl.setHttpListener(httpListener);
									mNetControl.sendRequest(
											NetControl.KORA_POWER_CANCELCHARGE,
											hashtable);
									showWaitDialog("正在获取数据,请等待...");
									dialog.cancel();
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
				}
			}
		}
	}
	
	public void stopCharge() {
		// After confirmation it sends sedevId, orderId and token; the reply is case 5.
		if (mOrder.getSedevId() != null && !"".equals(mOrder.getSedevId())) {
			if (mOrder.getOrderId() != null
					&& !"".equals(mOrder.getOrderId())) {
				if (NetControl.getToken() != null
						&& !"".equals(NetControl.getToken())) {
					myAlertDialog(
							"确认结束充电吗？",
							"结束充电",
							"稍后再说",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Hashtable<String, String> hashtable = new Hashtable<String, String>();
									hashtable.put("sedevId",
											mOrder.getSedevId());
									hashtable.put("token", NetControl.getToken());
									hashtable.put("orderId", mOrder.getOrderId());
									NetControl mNetControl = new NetControl(getApplicationContext(),
											false);
									mNetControl.setHttpListener(httpListener);
									mNetControl.sendRequest(
											NetControl.KORA_POWER_STOPCHARGE,
											hashtable);
									showWaitDialog("正在停止充电,请等待...");
									dialog.cancel();
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
				}
			}
		}
	}
	
	/**********************************绑定服务**********************************/
	
	
	boolean mIsBound = false;
	/**
	 * cfs holds the service only between connect and disconnect. The cast expects the binder to be
	 * CarFunctionService's LocalBinder.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {  
			CarFunctionService.LocalBinder binder = (CarFunctionService.LocalBinder) service;  
			cfs = binder.getService();  
		}  
		  
		public void onServiceDisconnected(ComponentName className) {  
			cfs = null;  
		}  
	};
	
	public void doBindService() {  
		// mIsBound tells doUnbindService in onDestroy to unbind. The connection itself arrives
		// later through mConnection.
		bindService(new Intent(this, CarFunctionService.class), mConnection, Context.BIND_AUTO_CREATE);  
		mIsBound = true;  
	}
	  
	public void doUnbindService() {  
		if (mIsBound) {  
			unbindService(mConnection);  
			mIsBound = false;  
		}  
	}
	
	/**********************************Tool**********************************/
	
	public String chargingTime(String time){
		// Formats milliseconds as [N天]HH:MM:SS: 90061000 gives "1天01:01:01" and 3723000 gives
		// "01:02:03". Splitting off days first keeps the hours below 24. Null or unparsable text
		// returns "", and a negative value gives "00:00:00".
		StringBuffer value = new StringBuffer("");
		if(time!=null)
		try {
			long ltime=Long.parseLong(time);
			if(ltime/86400000L>0){//天
				value.append(ltime/86400000L + "天");
				ltime = ltime%86400000L;//剩余的时间
			}
			if(ltime/3600000L>0){//小时
				long timebuf = ltime/3600000L;
				if(timebuf>9){//取出的小时是两位以上,无需小时前0
					value.append(timebuf + ":");
				}else{//取出来的是1位,需要小时前面补0
					value.append("0"+timebuf+":");
				}
				ltime = ltime%3600000L;//剩余的时间
			}else{
				value.append("00:");
			}
			if(ltime/60000L>0){//分
				long timebuf = ltime/60000L;
				if(timebuf>9){//取出来的分是两位以上,无需分前0
					value.append(timebuf + ":");
				}else{//取出来的是1位,需要分前面补0
					value.append("0"+timebuf+":");
				}
				ltime = ltime%60000L;//剩余的时间
			}else{
				value.append("00:");
			}
			if(ltime/1000L>0){//秒
				long timebuf = ltime/1000L;
				if(timebuf>9){//取出来的秒是两位以上,无需秒前0
					value.append(timebuf);
				}else{//取出来的是1位,需要秒前面补0
					value.append("0"+timebuf);
				}
			}else{
				value.append("00");
			}
		} catch (Exception e) {
		}
		return value.toString();
	}
	
	/**
	 * Cancelling the old toast first means a new message replaces the last one instead of waiting
	 * behind it.
	 */
	public void showToast(String message) {
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}
	
	/**
	 * 打开等待
	 */
	public void showWaitDialog(String msg) {
		// Restarts the spinner: any previous timer is cancelled and the frame counter reset, then
		// a new timer posts code 100 every 200 ms, starting after 200 ms.
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		m_idNum = 0;
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {

			public void run() {
				m_idNum++;
				reqhandler.sendEmptyMessage(100);
			}
		}, 200, 200);
	}
	
	/**
	 * 取消等待
	 */
	public void cancelWaitDialog() {
		// Works when no overlay is showing, which matters because reqhandler calls it for every
		// reply.
		m_rlWait.setVisibility(View.GONE);
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	/**
	 * 车辆控制、操作进度
	 */
	public void showCarfunctionDialog(String msg) {
		// Same scheme as showWaitDialog, but with m_timer1, m_idNum1 and code 200.
		carfunctionrl.setVisibility(View.VISIBLE);
		carfunctioninfotv.setText(msg);
		if (m_timer1 != null) {
			m_timer1.cancel();
			m_timer1 = null;
		}
		m_idNum1 = 0;
		m_timer1 = new Timer();
		m_timer1.schedule(new TimerTask() {

			public void run() {
				m_idNum1++;
				reqhandler.sendEmptyMessage(200);
			}
		}, 200, 200);
	}
	
	/**
	 * 车辆控制、操作进度
	 */
	public void cancelCarfunctionDialog() {
		carfunctionrl.setVisibility(View.GONE);
		if (m_timer1 != null) {
			m_timer1.cancel();
			m_timer1 = null;
		}
	}
	
	/** 
	 * 根据手机的分辨率从dp转成px 
	 */  
	public int dip2px(Context context, float dpValue) {
	      // Rounds to the nearest pixel by adding 0.5 before truncating: 75 dp at density 2.75 is
	      // 206.25, plus 0.5 gives 206.
	      float scale = context.getResources().getDisplayMetrics().density;  
	      return (int) (dpValue * scale + 0.5f);  
	}
	
	public String cancelNull(String string) {
		// Treats null and the literal text "null" as empty; the handlers use this to test for
		// missing server fields.
		if (string == null || "null".equals(string)) {
			return "";
		} else {
			return string;
		}
	}
	
	public String getRentalCost() {
		// The first `minute` (30) minutes are free, so duration "45" at pricePerMinute "0.5" gives
		// ￥7.50 and any duration up to 30 gives ￥0.00. A missing price or duration yields "", and
		// a non-integer duration throws.
		String result = "￥";
		if (mOrder.getPricePerMinute() != null	&& !"".equals(mOrder.getPricePerMinute())&& mOrder.getDuration() != null&& !"".equals(mOrder.getDuration())) {
			if((Integer.parseInt(mOrder.getDuration())-minute)>0){
				double pricePerMinute = Double.parseDouble(mOrder.getPricePerMinute());
				int chargedMinutes = Integer.parseInt(mOrder.getDuration())-minute;
				result += df.format(pricePerMinute * chargedMinutes);
			}else{
				result="￥0.00";
			}
			
		} else {
			result = "";
		}		
		return result;
	}
	
	public String getmCost() {
		String result = "";
		// Adds addFee and firstUnitFee, so "2" and "10.5" give ￥12.50; the result is "" when
		// either is missing.
		if (mOrder.getAddFee() != null&& !"".equals(mOrder.getAddFee())&& mOrder.getFirstUnitFee() != null&& !"".equals(mOrder.getFirstUnitFee())) {
			double addFee = Double.parseDouble(mOrder.getAddFee());
			double firstUnitFee = Double.parseDouble(mOrder.getFirstUnitFee());
			result = "￥" + df.format(addFee + firstUnitFee);
		}
		return result;
	}
	
	public String getMoneyText(String money) {
		// These helpers only attach units without checking the value, so null becomes the text
		// "null".
		return "￥" + money;
	}
	
	public String getPriceText(String price) {
		return getMoneyText(price) + "/h";
	}
	
	public String getMileageText(String mileage) {
		return mileage + "/km";
	}
	
	
	public String getElectricityText(String electricity) {
		return electricity + "%";
	}
	
	public String getDistanceText(String distance) {
		return distance + "m";
	}
	
	
	/***********************************提示框**********************************/
	/**
	 * 
	 * @param msg			     	    提示内容
	 * @param buttonText1	  		        按钮1代表内容
	 * @param buttonText2				按钮2代表内容
	 * @param listener1			        按钮1事件
	 * @param listener2		            按钮2事件
	 */
	public void alertDialog(String msg,String buttonText1,String buttonText2,DialogInterface.OnClickListener listener1,DialogInterface.OnClickListener listener2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		// A button is added only when its text is non-empty; null text is skipped too, because
		// "".equals(null) is false and the null check then fails.
		if (!"".equals(buttonText1) && buttonText1 != null) {
			builder.setPositiveButton(buttonText1, listener1);
		}
		if (!"".equals(buttonText2) && buttonText2 != null) {
			builder.setNegativeButton(buttonText2, listener2);
		}
		builder.create().show();
	}
	/**
	 * 
	 * @param msg			     	    提示内容
	 * @param buttonText1	  		        按钮1代表内容
	 * @param buttonText2				按钮2代表内容
	 * @param listener1			        按钮1事件
	 * @param listener2		            按钮2事件
	 */
	public void myAlertDialog(String msg,String buttonText1,String buttonText2,DialogInterface.OnClickListener listener1,DialogInterface.OnClickListener listener2) {
		// Same button rules as alertDialog, but built with MyDialog and without the title.
		MyDialog.Builder builder = new MyDialog.Builder(this);
		builder.setMessage(msg);
		if (!"".equals(buttonText1) && buttonText1 != null) {
			builder.setPositiveButton(buttonText1, listener1);
		}
		if (!"".equals(buttonText2) && buttonText2 != null) {
			builder.setNegativeButton(buttonText2, listener2);
		}
		builder.create().show();
	}

	/***********************************初始化fragment**********************************/
	public MyOrderWaitNewFragment getMyOrderWaitFragment() {
		// Each getter builds a new fragment and keeps it in its field, so a refetch never reuses
		// the previous instance.
		mMyOrderWaitFragment = new MyOrderWaitNewFragment();
		return mMyOrderWaitFragment;
	}
	
	public MyOrderNotPaidNewFragment getMyOrderNotPaidFragment() {
		mMyOrderNotPaidFragment = new MyOrderNotPaidNewFragment();
		return mMyOrderNotPaidFragment;
	}
	
	public MyOrderInUseNewFragment getMyOrderInUseFragment() {
		mMyOrderInUseFragment = new MyOrderInUseNewFragment();
		return mMyOrderInUseFragment;
	}
	
	public MyOrderBreakFragment getMyOrderBreakFragment() {
		mMyOrderBreakFragment = new MyOrderBreakFragment();
		return mMyOrderBreakFragment;
	}
	
	public MyOrderChargingFragment getMyOrderChargingFragment() {
		mMyOrderChargingFragment = new MyOrderChargingFragment();
		return mMyOrderChargingFragment;
	}
	
	/** 下拉刷新的接口回调方法*/
	@Override
	public void onRefresh(RefreshableView view) {
			//刷新全部订单
			clearFragment();
			// The old view is cleared first so a stale order isn't shown while the reload is
			// running.
			nofindresult_rl.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(1, 200);
			requestMyOrder("0");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
	
	@Override
	protected void onResume() {
		// Fetches with the wait overlay each time the screen comes back into view.
		requestMyOrder("0");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Calls the service with nulls and 0 before pausing, the same call the rental branches
		// make.
		if(cfs != null){
			cfs.startCommunication(null,null,0,null);
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Both spinner timers are stopped because their threads would otherwise keep posting to
		// reqhandler. The activity then unbinds and drops the fragment references.
		cancelWaitDialog();
		cancelCarfunctionDialog();
		doUnbindService();
		mMyOrderWaitFragment = null;
		mMyOrderInUseFragment = null;
		mMyOrderNotPaidFragment = null;
		mMyOrderBreakFragment = null;
		mMyOrderChargingFragment = null;
		super.onDestroy();
	}


	/** loading等待动画的帧资源  */
	public int[] m_waitViewId = { R.drawable.load0, R.drawable.load1,
			R.drawable.load2, R.drawable.load3, R.drawable.load4,
			R.drawable.load5, R.drawable.load6, R.drawable.load7,
			R.drawable.load8, R.drawable.load9, R.drawable.load10,
			R.drawable.load11, R.drawable.load12, R.drawable.load13,
			R.drawable.load14, R.drawable.load15, R.drawable.load16,
			R.drawable.load17, R.drawable.load18 };
	
}
