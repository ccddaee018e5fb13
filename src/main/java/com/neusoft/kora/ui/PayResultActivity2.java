/*
 * Shows the success screen PayActivity opens after a confirmed payment, built from the "price",
 * "subject", "result" and optional "type" extras, with type defaulting to "1". Both buttons
 * broadcast ACTION_CLOSE_MENU and ACTION_UPDATE_ORDER and then finish; bt_pay also opens
 * MyHistoryOrderActivity with the same type, while bt_map only closes. Unlike PayResultActivity,
 * the broadcasts go out on a click, not on creation, so leaving by the back key sends none.
 */
package com.neusoft.kora.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;

public class PayResultActivity2  extends BaseActivity implements View.OnClickListener{
	
	// 控件
	private TextView m_tvTitle;
	private ImageView m_ivBack;
	private TextView m_tv_pay_amt;
	private RelativeLayout m_rlWait;
	private Button m_btn_ok;
	private Button m_bt_map;
	private TextView m_tv_result;
	private ImageView m_iv_ok;

	private String m_order_id;
	private String m_pay_amt;
	private String m_pay_business;
	private String m_pay_result;
	/**
	 * Passed through from PayActivity so the history list opens for the same order kind.
	 */
	private String type="1";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pay_result2);
      //获取支付信息
        Intent intent = getIntent();
        // A missing extra is null and is joined as the text "null", e.g. a missing price shows
        // "￥null".
        m_pay_amt = intent.getStringExtra("price");
        m_pay_business = intent.getStringExtra("subject");
        m_pay_result = intent.getStringExtra("result");
        if(intent.getStringExtra("type")!=null){
        	type=intent.getStringExtra("type");
        }
		initView();		
	}
    
    private void initView(){
    	m_rlWait = (RelativeLayout)findViewById(R.id.rl_login_wait);
    	m_rlWait.setOnClickListener(null);
		//标题栏
		m_ivBack = (ImageView)findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView)findViewById(R.id.tv_title);
		m_tvTitle.setText(m_pay_business);
		m_tv_result = (TextView)findViewById(R.id.tv_result);
		// Joins subject and result, e.g. "充值" and "成功" give "充值成功".
		m_tv_result.setText(m_pay_business+m_pay_result);
		//支付金额
		m_tv_pay_amt = (TextView)findViewById(R.id.tv_pay_amt);
		m_tv_pay_amt.setText("￥"+m_pay_amt);
		m_btn_ok=(Button)findViewById(R.id.bt_pay);
		m_btn_ok.setOnClickListener(this);

		// Only an exact "成功" keeps the success icon; otherwise it is hidden and the button reads
		// "返回", yet a click still opens the history list.
		if("成功".equals(m_pay_result)){
			m_btn_ok.setText("查看历史订单");
		}else{
			m_btn_ok.setText("返回");
			m_iv_ok=(ImageView)findViewById(R.id.iv_ok);
			m_iv_ok.setVisibility(View.GONE);
		}
		m_bt_map=(Button)findViewById(R.id.bt_map);
		m_bt_map.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
    	if (v == m_ivBack) {
			onBackPressed();
		}else if(v==m_btn_ok){
			// Broadcasts go out before finish() so the listeners learn of the payment before the
			// next screen shows.
			sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_CLOSE_MENU));
			sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER));
			// Finishing before starting the history screen keeps this result screen out of the
			// back stack.
			finish();
			Intent oIntent = new Intent();
			oIntent.setClass(PayResultActivity2.this,MyHistoryOrderActivity.class);
			oIntent.putExtra("type", type);
			startActivity(oIntent);
			overridePendingTransition(R.anim.right_in, R.anim.default_out);
		}else if(v==m_bt_map){
			// The map button sends the same broadcasts but only closes this screen.
			sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_CLOSE_MENU));
			sendBroadcast(new Intent(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER));
			finish();
		}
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
		// Back only animates out, sending neither broadcast.
		overridePendingTransition(R.anim.default_out, R.anim.right_out);
		finish();
	}
}
