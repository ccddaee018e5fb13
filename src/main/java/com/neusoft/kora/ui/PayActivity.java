/*
 * Runs one payment: it reads the price, subject, body, trade number and type from the launching
 * intent, shows the amount, and on confirm (logged in, Alipay option checked) builds a payment
 * string and runs the Alipay SDK's PayTask on a worker thread. The raw result string is posted to
 * reqhandler on the main thread, which parses its status and either returns RESULT_OK to the
 * caller, opens PayResultActivity2 on success, opens PayResultActivity on failure, or only shows a
 * toast while the result is pending. The same handler also swaps the wait animation frames that a
 * Timer ticks.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.neusoft.kora.R;
import com.neusoft.kora.alipay.AliPay;
import com.neusoft.kora.alipay.PayResult;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.utils.L;

import java.util.Timer;
import java.util.TimerTask;

public class PayActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message code for the payment result, kept apart from 400 (request failure) and 100
	 * (animation tick) in reqhandler.
	 */
	private static final int SDK_PAY_FLAG = 10;
	
	// 控件
	private TextView m_tvTitle;
	private ImageView m_ivBack;
	private TextView m_tv_pay_amt;
	private Timer m_timer;
	private RelativeLayout m_rlWait;
	private TextView m_tv_wait_msg;
	private ImageView m_ivWait;
	private Button m_btn_ok;
	private RadioButton m_rb_weixin;
	private RadioButton m_rb_alipay;
	
	/**
	 * Frame counter that the timer thread increments; the handler reduces it modulo the frame
	 * count, so it can keep growing between restarts.
	 */
	private int m_idNum;
	private String m_price;
	private String m_subject;
	private String m_body;
	private String m_out_trade_no;
	
	/**
	 * 19 animation frames shown in order, load0 through load18.
	 */
	private int[] m_waitViewId = {
			R.drawable.load0, R.drawable.load1,R.drawable.load2,R.drawable.load3, R.drawable.load4,
			R.drawable.load5,R.drawable.load6,R.drawable.load7, R.drawable.load8,R.drawable.load9,
			R.drawable.load10, R.drawable.load11,R.drawable.load12,R.drawable.load13, R.drawable.load14,
			R.drawable.load15,R.drawable.load16,R.drawable.load17, R.drawable.load18
	};
	/**
	 * True when the subject arrived as "预约"; success then returns RESULT_OK to the caller instead
	 * of opening a result screen.
	 */
	private boolean appoint_yn=false;
	/**
	 * Written on the main thread in onClick just before the worker thread starts, and read by
	 * payRunnable.
	 */
	private String payInfo;
	private Thread payThread;
	/**
	 * Defaults to "1" unless the intent carries "type"; it picks the A or B trade-number prefix
	 * and is forwarded to PayResultActivity2.
	 */
	private String type="1";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pay);
        
        Intent mIntent = getIntent();
        m_price = mIntent.getStringExtra("price");
        m_subject = mIntent.getStringExtra("subject");
        m_body = mIntent.getStringExtra("body");
        m_out_trade_no = mIntent.getStringExtra("out_trade_no");
        L.e("out_trade_no:"+m_out_trade_no);
        
        // Relabelling to "充值" makes the title and the trade-number prefix treat a reservation as a
        // recharge, while appoint_yn remembers where it came from.
        if("预约".equals(m_subject)){
        	m_subject="充值";
        	appoint_yn=true;
        }
        if(mIntent.getStringExtra("type")!=null){
        	type=mIntent.getStringExtra("type");
        }
		initView();	
		payThread=new Thread(payRunnable);
	}
	/**
	 * 支付宝异步
	 */
	Runnable payRunnable=new Runnable() {
		
		@Override
		public void run() {
			// 构造PayTask 对象
			try{
			// PayTask.pay waits until the payment flow returns, so it runs here off the main
			// thread; if it throws, no message is posted and the screen stays as it is.
			PayTask alipay = new PayTask(PayActivity.this);
			// 调用支付接口，获取支付结果
			String result = alipay.pay(payInfo);
			L.e("result:"+result);
			
			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			msg.obj = result;
			// reqhandler is created with the activity on the main thread, so handleMessage runs
			// there and may touch views.
			reqhandler.sendMessage(msg);
			}catch(Exception e){
				L.i("支付宝异常:"+e.getMessage());
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler reqhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 400:{// 请求失败
				// Hides the wait overlay and stops its timer before reporting the network error.
				cancelWaitDialog();
				showToast(ResultContent.NET_ERROR);
				break;
			}
			case SDK_PAY_FLAG:
				try {
					// PayResult parses the raw SDK string; only the status code decides the branch
					// below.
					PayResult payResult = new PayResult((String) message.obj);
					// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
					payResult.getResult();
					String resultStatus = payResult.getResultStatus();
	
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						if(appoint_yn){
							L.i("支付宝异常:充值成功");
							// Reservation flow: the caller gets RESULT_OK and this screen closes
							// without a result screen.
							setResult(RESULT_OK);
							finish();
						}else{
							L.i("支付宝异常:支付成功");
							// MyOrderActivity is closed through AppManager before the success
							// screen opens.
							AppManager.getAppManager().finishActivity(MyOrderActivity.class);
							gotoResult(true);
						}
						
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {
							// Pending status: no navigation, the user stays on this screen.
							Toast.makeText(PayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
							L.i("支付宝异常:支付结果确认中");
						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
							gotoResult(false);
							L.i("支付宝异常:支付失败");
						}
					}
				} catch (Exception e) {
					L.i("支付宝异常:"+e.getMessage());
				}
				break;
			case 100:
				// Example: m_idNum 25 gives index 25 % 19 = 6, so load6 is shown.
				m_ivWait.setBackgroundResource(m_waitViewId[m_idNum % m_waitViewId.length]);
				break;
			}
		};
	};
    private void initView(){
    	m_rlWait = (RelativeLayout)findViewById(R.id.rl_login_wait);
    	// Setting a listener, even null, marks the overlay clickable, so it swallows taps meant
    	// for the views under it.
    	m_rlWait.setOnClickListener(null);
		m_ivWait = (ImageView)findViewById(R.id.iv_login_wait);
		m_tv_wait_msg = (TextView)findViewById(R.id.tv_wait_msg);
		//标题栏
		m_ivBack = (ImageView)findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView)findViewById(R.id.tv_title);
		m_tvTitle.setText(m_subject);
		//支付金额
		m_tv_pay_amt = (TextView)findViewById(R.id.tv_pay_amt);
		m_tv_pay_amt.setText("￥"+m_price);
		m_btn_ok=(Button)findViewById(R.id.bt_pay);
		m_btn_ok.setOnClickListener(this);
		//支付方式
		m_rb_weixin=(RadioButton)findViewById(R.id.rb_weixin);
		m_rb_weixin.setOnClickListener(this);
		m_rb_alipay=(RadioButton)findViewById(R.id.rb_alipay);
		m_rb_alipay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    	if (v == m_ivBack) {
			onBackPressed();
		}else if(v==m_btn_ok){
			// Without login the user is sent to LoginActivity and no payment starts; they must
			// press pay again after returning.
			if(Appinfo.isLogin){//登录
				if(m_rb_alipay.isChecked()){
					AliPay pay=new AliPay();
					// Prefix rules: "充值" gets C; "支付" gets A for type "1" and B for type "2"; any
					// other subject or type keeps the raw number, e.g. "支付", type "2", number
					// "123" gives "B123".
					String out_trade_no=m_out_trade_no;
					if("充值".equals(m_subject)){
						out_trade_no="C"+m_out_trade_no;
					}else if("支付".equals(m_subject)){
						if("1".equals(type)){
							out_trade_no="A"+m_out_trade_no;
						}else if("2".equals(type)){
							out_trade_no="B"+m_out_trade_no;
						}
					}
					payInfo=pay.pay(m_subject,m_body,m_price,out_trade_no);
					// A fresh Thread for each press, since a Java Thread cannot be started twice.
					payThread=new Thread(payRunnable);
					payThread.start();
				}else if(m_rb_weixin.isChecked()){
					
				}
			}else{
				Intent loginIntent = new Intent(PayActivity.this,LoginActivity.class); 
				startActivity(loginIntent);
				overridePendingTransition(R.anim.right_in, R.anim.default_out);
			}
		}else if(v==m_rb_alipay){
			// The two radio buttons are kept mutually exclusive by hand here.
			m_rb_alipay.setChecked(true);
			m_rb_weixin.setChecked(false);
		}else if(v==m_rb_weixin){
			m_rb_alipay.setChecked(false);
			m_rb_weixin.setChecked(true);
		}
	}
    /**
     * Success opens PayResultActivity2 and also passes type, failure opens PayResultActivity; both
     * get price and subject, and finish() removes the pay screen from the back stack.
     */
    protected void gotoResult(Boolean result){
    	Intent intent =null;
    	if(result){
    		intent = new Intent(PayActivity.this,PayResultActivity2.class);
    		intent.putExtra("type", type);
    		intent.putExtra("result", "成功");
    	}else{
    		 intent = new Intent(PayActivity.this,PayResultActivity.class);
    		 intent.putExtra("result", "失败");
    	}
    	intent.putExtra("price", m_price);
    	intent.putExtra("subject", m_subject);
    	startActivity(intent);
    	overridePendingTransition(R.anim.right_in, R.anim.default_out);
    	finish();
    }
    private Toast m_toast;
	private void showToast(String message) {
		// Cancelling the previous toast keeps repeated messages from queuing up.
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		m_toast.show();
	}
	
	/**
	 * 显示等待界面
	 */
	private void showWaitDialog(String msg) {
		// Shows the overlay and restarts the animation: after 200 ms, and every 200 ms after that,
		// the timer thread bumps m_idNum and posts message 100.
		m_rlWait.setVisibility(View.VISIBLE);
		m_tv_wait_msg.setText(msg);
		if(m_timer!=null){
			m_timer.cancel();
			m_timer=null;
		}
		// Restarting from zero makes each wait begin at load0.
		m_idNum=0;
		m_timer = new Timer();
   	 	m_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					m_idNum++;
					reqhandler.sendEmptyMessage(100);
				}
			}, 200, 200);
		}
	/**
	 * 取消等待界面
	 */
	private void cancelWaitDialog() {
		m_rlWait.setVisibility(View.GONE);
		// Cancelling the Timer ends its thread, so no more frame messages reach the handler.
		if(m_timer!=null){
			m_timer.cancel();
			m_timer=null;
		}
	}
	
	protected void alertDialog(String msg){
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog's confirm button leaves the screen just as the back key does.
				onBackPressed();
			}
		}).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Exit animation runs after finish(), so the screen slides out instead of using the
		// default transition.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
	}
}
