/*
 * Shows a cancelled or timed-out charging order using only the Order passed in the intent, without
 * any network request. onCreate looks up the views, reads the order and calls setData. setData
 * fills the name and pile fields and builds a short operation list for MyOrderNewWidget3Adapter: a
 * start-time row and a row describing the order's status.
 */
package com.neusoft.kora.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.data.order.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDetailChargingNewActivityCancel extends BaseActivity implements View.OnClickListener {
    private ImageView m_ivBack;

    private TextView m_tvTitle;
    protected TextView tv,
            info;

    private ListView lv;
    private MyOrderNewWidget3Adapter adapter;
    /**
     * The same list instance is given to the adapter in initView and again after setData adds its
     * rows.
     */
    private List<Operation> mOperations;
	// 订单信息
    private Order mOrder;

    

    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.order_detail_charging_new_cancel);
        initView();
        mOrder = new Order();
        // The intent must carry a Serializable Order under "order"; setData reads it directly.
        mOrder = (Order) getIntent().getSerializableExtra("order");
        // 显示订单信息
        setData();
    }

    /**
     * 
     * 初始化控件
     * 
     */
    private void initView() {
        m_ivBack = (ImageView) findViewById(R.id.btn_back);

        m_ivBack.setOnClickListener(this);

        m_tvTitle = (TextView) findViewById(R.id.tv_title);

        m_tvTitle.setText(R.string.order_detail);

        tv = (TextView) findViewById(R.id.tv);
        info = (TextView) findViewById(R.id.info);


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
        tv.setText(cancelNull(mOrder.getAnchorName()));
        info.setText(cancelNull(mOrder.getPileId()));

        // The order start time is a millisecond timestamp string that becomes a "yyyy-MM-dd
        // HH:mm:ss" row. It is skipped when blank, and parseLong throws if it is not numeric.
        if (!"".equals(cancelNull(mOrder.getOrderStime())))
            mOperations.add(new Operation(sf.format(new Date(Long.parseLong(mOrder.getOrderStime()))),
                    "订单开始"));

        // Status "32" adds a cancelled row and "64" a timed-out row; any other value adds no
        // status row. getOrderStatus must not be null here.
        if(mOrder.getOrderStatus().equals("32")){
            mOperations.add(new Operation("订单取消","订单状态"));
        }else if(mOrder.getOrderStatus().equals("64")){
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

    /**
     * 
     * 信息框
     * 
     */
    protected void alertDialog(String msg) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public String cancelNull(String string) {
        // Treats null and the literal text "null" as missing, so the text views show "" instead.
        if (string == null || "null".equals(string)) {
            return "";
        }
        return string;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        // Finishes the activity and plays the exit animation; used both by the back key and by the
        // back button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.default_out, R.anim.right_out);
    }
}
