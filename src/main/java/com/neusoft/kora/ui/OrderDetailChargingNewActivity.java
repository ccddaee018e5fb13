/*
 * Shows the details of one charging order: the order passed in the intent supplies the id, a
 * network request fetches the full record, and the returned record fills the screen. onCreate
 * reads the "order" extra and calls getData, which starts the request and shows an animated wait
 * overlay. httpListener parses the reply into mOrderDetail and posts a message to reqhandler,
 * which runs on the thread that created the activity. reqhandler either calls setData to fill the
 * views and the step list, or closes the screen. A Timer also posts message 100 to reqhandler to
 * step the overlay animation, because the timer thread cannot touch views itself.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.neusoft.kora.data.order.OptList;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.data.order.OrderDetail;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderDetailChargingNewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView m_ivBack;

    private TextView m_tvTitle;
    protected TextView tv, info;
    private TextView jg1, jg2,
            infocdsc, infohdl, infoxfje, infowtjsw,
            info5, qtth, info6, tjwd, info7, ye, sfk, take_brunch;
    private RelativeLayout ll7, ll8, ll9;
    private RelativeLayout m_rlWait;
    private ListView lv;
    private ImageView m_ivWait;
    private MyOrderNewWidget3Adapter adapter;
    /**
     * Holds the parsed server reply; written inside httpListener and read by reqhandler when it
     * handles message 1.
     */
    private OrderDetail mOrderDetail;
    /**
     * Backing list for the step ListView; the adapter receives this same instance in initView and
     * again at the end of setData.
     */
    private List<Operation> mOperations;
    // 订单信息
    private Order mOrder;
    private TextView m_tv_wait_msg;
    /**
     * Counts animation ticks; the timer thread increments it, and handleMessage maps it onto a
     * frame with modulo.
     */
    private int m_idNum;
    private Timer m_timer;
    /**
     * 19 animation frames; message 100 shows frame m_idNum % 19, so the animation loops after
     * frame 18.
     */
    private int m_waitViewId[] = { R.drawable.load0, R.drawable.load1, R.drawable.load2, R.drawable.load3,
            R.drawable.load4, R.drawable.load5, R.drawable.load6, R.drawable.load7, R.drawable.load8,
            R.drawable.load9, R.drawable.load10, R.drawable.load11, R.drawable.load12, R.drawable.load13,
            R.drawable.load14, R.drawable.load15, R.drawable.load16, R.drawable.load17, R.drawable.load18 };

    private Toast m_toast;

    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sf1 = new SimpleDateFormat("HH小时mm分ss秒");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_detail_charging_new);
        // Views must be looked up before anything writes into them.
        initView();
        mOrder = new Order();
        // The new Order is replaced at once, so the intent must carry a Serializable Order under
        // "order", because getData reads its id on the next call.
        mOrder = (Order) getIntent().getSerializableExtra("order");
        // 获取订单详情
        getData();
    }

    /**
     * 
     * 初始化控件
     * 
     */
    private void initView() {
        m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
        // Setting a click listener, even null, makes the overlay clickable, so while it is visible
        // it absorbs taps instead of passing them to the views beneath.
        m_rlWait.setOnClickListener(null);

        m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);

        m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);

        m_ivBack = (ImageView) findViewById(R.id.btn_back);

        m_ivBack.setOnClickListener(this);

        m_tvTitle = (TextView) findViewById(R.id.tv_title);

        m_tvTitle.setText(R.string.order_detail);

        tv = (TextView) findViewById(R.id.tv);
        info = (TextView) findViewById(R.id.info);
        jg1 = (TextView) findViewById(R.id.jg1);
        jg2 = (TextView) findViewById(R.id.jg2);
        infocdsc = (TextView) findViewById(R.id.infocdsc);//充电时长
        infohdl = (TextView) findViewById(R.id.infohdl);//充电电量
        infoxfje = (TextView) findViewById(R.id.infoxfje);//消费金额
        infowtjsw = (TextView) findViewById(R.id.infowtjsw);

        ll7 = (RelativeLayout) findViewById(R.id.ll7);
        ll8 = (RelativeLayout) findViewById(R.id.ll8);
        ll9 = (RelativeLayout) findViewById(R.id.ll9);
        info5 = (TextView) findViewById(R.id.info5);
        info6 = (TextView) findViewById(R.id.info6);
        info7 = (TextView) findViewById(R.id.info7);
        qtth = (TextView) findViewById(R.id.qtth);
        tjwd = (TextView) findViewById(R.id.tjwd);
        ye = (TextView) findViewById(R.id.ye);
        sfk = (TextView) findViewById(R.id.sfk);//实付款

        take_brunch=(TextView) findViewById(R.id.take_brunch);//租借网点
        

        mOperations = new ArrayList<Operation>();
        lv = (ListView) findViewById(R.id.lv);
        if (adapter == null) {
            adapter = new MyOrderNewWidget3Adapter(this);
            lv.setAdapter(adapter);
        }
        adapter.setData(mOperations);

    }

    /**
     * 
     * 设置数据
     * 
     */
    private void setData() {
        // cancelNull turns null and the literal text "null" into "", so missing server fields show
        // as blank rather than as "null".
        tv.setText(cancelNull(mOrder.getAnchorName()));
        info.setText(cancelNull(mOrder.getPileId()));

        if ((!"".equals(cancelNull(mOrder.getPrice()))) && (!"".equals(cancelNull(mOrder.getPrice())))) {
            jg1.setText("￥" + mOrder.getPrice());
        } else {
            jg1.setText("");
            jg2.setText("");
        }

        // chargingTime receives a millisecond count as a string and returns an "HH小时mm分ss秒" style
        // text, or "" if it cannot parse it.
        if (!"".equals(cancelNull(mOrder.getChargingTime())))
            infocdsc.setText(chargingTime(mOrder.getChargingTime()) + "");
        else
            infocdsc.setText("");

        if (!"".equals(cancelNull(mOrder.getCostPower())))
            infohdl.setText(cancelNull(mOrder.getCostPower() + "度（千瓦.时）"));
        else
            infohdl.setText("");

        
        if (!"".equals(cancelNull(mOrder.getCostMoney()))){
            infoxfje.setText("￥" + cancelNull(mOrder.getCostMoney()));}
        else
            infoxfje.setText("");

        if (!"".equals(cancelNull(mOrder.getActualPayment())))
            sfk.setText("￥" + cancelNull(mOrder.getActualPayment()));
        else
            sfk.setText("");
        // The discount row is written only when both amounts are present; otherwise infowtjsw
        // keeps whatever text the layout gave it.
        if (("".equals(cancelNull(mOrder.getActualPayment()))|| ("".equals(cancelNull(mOrder.getCostMoney()))))){
            
        }else {
            Double costmoney=Double.parseDouble(mOrder.getCostMoney());
            Double actualpayment=Double.parseDouble(mOrder.getActualPayment());
            DecimalFormat df = new DecimalFormat("######0.00");   
            // Example: costMoney "12.5" and actualPayment "10" give 2.5, which is formatted to two
            // decimals as "-￥2.50". parseDouble throws if either amount is not numeric.
            infowtjsw.setText("-￥"+df.format(costmoney-actualpayment));

        }

            // These label/value pairs are always cleared, and their three rows ll7–ll9 are hidden,
            // whatever the order contains.
            info5.setText("");
            qtth.setText("");

            info6.setText("");
            tjwd.setText("");

            info7.setText("");//-
            ye.setText("");

            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            
            
            
       if (!"".equals(cancelNull(mOrder.getRentalShopName())))
            take_brunch.setText(cancelNull(mOrder.getRentalShopName()));
       else
            take_brunch.setText("");


        // A step with a blank chargeTime is skipped; every other one must be a numeric millisecond
        // string, or parseLong throws.
        for (OptList operationStep : mOrder.getChargeOperationSteps()) {
            if (!"".equals(cancelNull(operationStep.getChargeTime()))) {
                mOperations.add(new Operation(sf.format(Long.parseLong(operationStep.getChargeTime())), operationStep.getStep()));
            }
        }
        // Hands the now-filled list back to the adapter so the ListView shows the new step rows.
        adapter.setData(mOperations);
    }

    @Override
    public void onClick(View v) {
        if (v == m_ivBack) {
            onBackPressed();
        }
    }

    /**
     * 
     * 获取数据
     * 
     */
    private void getData() {
        // 请求参数
        Hashtable<String, String> param = new Hashtable<String, String>();
        // The orderId comes from the order passed in the intent, not from the server reply.
        param.put("orderId", mOrder.getOrderId());
        // 请求的Token
        param.put("token", NetControl.getToken());
        // 请求订单详情
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(httpListener);
        // 130 is the request id that httpListener.onFinish switches on.
        mNetControl.sendRequest(NetControl.KORA_CHARGEORDER_GETDETAIL, param);
        // The overlay and its timer stay active until reqhandler handles message 1 or 400, which
        // both call cancelWaitDialog.
        showWaitDialog("正在获取数据,请等待...");
    }

    // 加载订单详情
    HttpListener httpListener = new HttpListener() {
        @Override
        public void onFinish(int id, String resData) {
            switch (id) {
            case NetControl.KORA_CHARGEORDER_GETDETAIL:
                L.i("KORA_CHARGEORDER_GETDETAIL:" + resData);
                // Replies with other ids are ignored. Parsing happens here, and only the result is
                // handed to the handler, so the views are updated on the handler's thread.
                mOrderDetail = new Gson().fromJson(resData, OrderDetail.class);
                reqhandler.sendEmptyMessage(1);
                break;
            default:
                break;
            }
        }

        @Override
        public void onError(int id, ErrorData eData) {
            // 网络异常
            reqhandler.sendEmptyMessage(400);
        }
    };

    @SuppressLint("HandlerLeak")
    Handler reqhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                // Sent by the showWaitDialog timer every 200 ms; it swaps the overlay image to the
                // next frame.
                m_ivWait.setBackgroundResource(m_waitViewId[m_idNum % m_waitViewId.length]);
                break;
            case 400: // 网络异常
                cancelWaitDialog();
                // The screen closes before the toast is shown; the toast uses this activity as its
                // context, so it is still created.
                onBackPressed();
                showToast(ResultContent.NET_ERROR);
                break;
            case 1:
                cancelWaitDialog();
                // Only result "1" with a non-null body fills the screen. If the result is "1" but
                // the body is null, the overlay is removed and the screen stays blank.
                if (mOrderDetail != null && "1".equals(mOrderDetail.getResult())) {
                    mOrder = mOrderDetail.getBody();
                    if (mOrder != null) {
                        setData();
                    }
                }else{
                    // Any other reply shows the first server message if it is non-empty, then
                    // closes the screen; a null or empty msg array closes it silently.
                    if (mOrderDetail != null && mOrderDetail.getMsg() != null && mOrderDetail.getMsg().length > 0
                            && mOrderDetail.getMsg()[0] != null && !"".equals(mOrderDetail.getMsg()[0])) {
                        showToast(mOrderDetail.getMsg()[0]);
                    }
                    onBackPressed();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Splits milliseconds into days, hours, minutes and seconds, zero-padding each part below 10.
     * Days appear only when there is at least one day. Example: "3725000" gives "01小时02分05秒";
     * "90000000" gives "1天01小时00分00秒".
     */
    public String chargingTime(String time) {
        StringBuffer value = new StringBuffer("");
        long ltime = 0;
        if (time != null) {
            // A non-numeric string throws inside parseLong, before anything is appended, and the
            // empty catch makes the method return "". A null input also returns "".
            try {
                ltime = Long.parseLong(time);
                if (ltime / (24 * 3600 * 1000) > 0) {
                    value.append(ltime / (24 * 3600 * 1000) + "天");
                    ltime %= (24 * 3600 * 1000);
                }
                if (ltime / (3600 * 1000) > 0) {
                    long timebuf = ltime / (3600 * 1000);
                    // Values of 10 and more are written as they are; values from 1 to 9 get a
                    // leading "0", and a zero part is written as "00".
                    if (timebuf > 9) {
                        value.append(timebuf + "小时");
                    } else
                        value.append("0" + timebuf + "小时");
                    ltime %= (3600 * 1000);
                } else
                    value.append("00" + "小时");
                if (ltime / (1000 * 60) > 0) {
                    long timebuf = ltime / (1000 * 60);
                    if (timebuf > 9) {
                        value.append(timebuf + "分");
                    } else
                        value.append("0" + timebuf + "分");
                    ltime %= (60 * 1000);
                } else
                    value.append("00" + "分");
                if (ltime / (1000) > 0) {
                    long timebuf = ltime / (1000);
                    if (timebuf > 9) {
                        value.append(timebuf + "秒");
                    } else
                        value.append("0" + timebuf + "秒");
                } else 
                    value.append("00" + "秒");
            } catch (Exception e) {
            }

        }
        return value.toString();
    }

    /**
     * 
     * 显示提示
     * 
     * @param message
     */
    private void showToast(String message) {
        // Cancels the previous toast so a new message replaces it at once instead of waiting in
        // the queue behind it.
        if (m_toast != null) {
            m_toast.cancel();
            m_toast = null;
        }
        m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        m_toast.show();
    }

    /**
     * 
     * 显示等待框
     * 
     */
    private void showWaitDialog(String msg) {
        m_rlWait.setVisibility(View.VISIBLE);
        m_tv_wait_msg.setText(msg);
        // Stops any earlier timer first, so only one animation ever ticks, and restarts the
        // animation from frame 0.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        m_idNum = 0;
        m_timer = new Timer();
        // The first tick comes 200 ms after the call, then one every 200 ms. The task only posts
        // message 100, because view changes must run on the handler's thread.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_idNum++;
                reqhandler.sendEmptyMessage(100);
            }
        }, 200, 200);
    }

    /**
     * 
     * 取消等待框
     * 
     */
    private void cancelWaitDialog() {
        m_rlWait.setVisibility(View.GONE);
        if (m_timer != null) {
            // Cancelling the Timer ends its thread; without this the animation messages would keep
            // arriving after the overlay is hidden.
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * 
     * 信息框
     * 
     */
    protected void alertDialog(String msg) {
        // The confirm button's handler is empty, so tapping it simply closes the dialog.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Only null and the exact text "null" are blanked; every other string, including whitespace,
     * is returned unchanged.
     */
    public String cancelNull(String string) {
        if (string == null || "null".equals(string)) {
            return "";
        }
        return string;
    }

    @Override
    public void onBackPressed() {
        // Called both from the back button and from reqhandler's error paths. It also applies the
        // exit animation after finishing.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.default_out, R.anim.right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
