/*
 * Shows a finished order that still awaits payment and starts payment from the activity's shared
 * bottom button. onCreateView inflates the same layout as the in-use screen and takes the hosting
 * MyOrderActivity, then initView binds the views and the list adapter, and initViewDate fills them
 * from the activity's mOrder. There is no timer here: the total is the order's actual payment as
 * stored. A click on the button opens PayActivity with the amount and the order id, but only when
 * both are present.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.MyOrderNewWidget3Adapter;
import com.neusoft.kora.data.order.Operation;
import com.neusoft.kora.imagecache.ImageCacheManager;
import com.neusoft.kora.net.NetControl;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MyOrderNotPaidNewFragment extends Fragment {

    /**
     * Hosting activity, set in onCreateView. initView, initViewDate and the click listener all
     * read its order and its shared button, so they work only after that point.
     */
    private MyOrderActivity mMyOrderActivity;
    private TextView jg1, jg2, jg3, jg4, infodqxhlc, infozwjg1, infozwjg,
            take_brunch, return_brunch;
    private ListView lv;
    private RelativeLayout llb1, llb2, llb3, ll5, ll6;
    private TextView btn_xsyh;

    private MyOrderNewWidget3Adapter adapter;
    private List<Operation> mOperations;

    private ImageCacheManager icm;

    protected TextView tv, info, tv_state, tv_state1, tv_state2;
    private ImageView img;
    private View view;
    protected String tv_state_wait_value = "";

    /**
     * Attached to the activity's shared buttontv by initViewDate; only that id is handled.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttontv:

                    // Payment starts only when the actual payment and the order id are both
                    // non-null and non-empty. Otherwise the click does nothing and gives the user
                    // no message.
                    if (!(null == mMyOrderActivity.mOrder.getActualPayment()
                            || "".equals(mMyOrderActivity.mOrder
                                    .getActualPayment())
                            || null == mMyOrderActivity.mOrder.getOrderId() || ""
                            .equals(mMyOrderActivity.mOrder.getOrderId()))) {
                        // Passes five extras to PayActivity: a fixed subject, the phone number
                        // from NetControl as the body, the amount as the price, the order id as
                        // out_trade_no, and type "1". Their key names must match what PayActivity
                        // reads.
                        Intent oIntent = new Intent();
                        oIntent.setClass(mMyOrderActivity, PayActivity.class);
                        oIntent.putExtra("subject", "支付");
                        oIntent.putExtra("body", NetControl.getPhone());
                        oIntent.putExtra("price",
                                mMyOrderActivity.mOrder.getActualPayment());
                        oIntent.putExtra("out_trade_no",
                                mMyOrderActivity.mOrder.getOrderId());

                        oIntent.putExtra("type", "1");
                        startActivity(oIntent);
                        // Sets the slide animation for the switch to PayActivity; it has to follow
                        // startActivity to take effect.
                        mMyOrderActivity.overridePendingTransition(
                                R.anim.right_in, R.anim.default_out);
                    }

                    break;

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.my_order_new_fragment, container,
                false);
        // The cast assumes the host is MyOrderActivity; any other host throws ClassCastException
        // here.
        mMyOrderActivity = (MyOrderActivity) getActivity();
        // initView must come first, because initViewDate writes into the views and the adapter
        // that it creates.
        initView();
        initViewDate();

        return view;
    }

    private void initView() {
        tv_state = (TextView) view.findViewById(R.id.tv_state);
        tv_state1 = (TextView) view.findViewById(R.id.tv_state1);
        tv_state2 = (TextView) view.findViewById(R.id.tv_state2);
        tv = (TextView) view.findViewById(R.id.tv);
        info = (TextView) view.findViewById(R.id.info);
        img = (ImageView) view.findViewById(R.id.img);
        icm = new ImageCacheManager(mMyOrderActivity);
        btn_xsyh = (TextView) view.findViewById(R.id.btn_xsyh);
        jg1 = (TextView) view.findViewById(R.id.jg1);
        jg2 = (TextView) view.findViewById(R.id.jg2);
        jg3 = (TextView) view.findViewById(R.id.jg3);
        jg4 = (TextView) view.findViewById(R.id.jg4);
        infodqxhlc = (TextView) view.findViewById(R.id.infodqxhlc);
        infozwjg1 = (TextView) view.findViewById(R.id.infozwjg1);
        infozwjg = (TextView) view.findViewById(R.id.infozwjg);
        take_brunch = (TextView) view.findViewById(R.id.take_brunch);
        return_brunch = (TextView) view.findViewById(R.id.return_brunch);
        // A new list on each call keeps a rebuilt view from repeating timeline rows. The adapter
        // is kept across calls and is given the new list.
        mOperations = new ArrayList<Operation>();
        lv = (ListView) view.findViewById(R.id.lv);
        if (null == adapter) {
            adapter = new MyOrderNewWidget3Adapter(mMyOrderActivity);
        }
        lv.setAdapter(adapter);
        adapter.setData(mOperations);

        // Hiding ll5 and showing ll6 switches the layout shared with the in-use screen to its
        // unpaid form.
        ll5 = (RelativeLayout) view.findViewById(R.id.ll5);
        ll5.setVisibility(View.GONE);
        llb1 = (RelativeLayout) view.findViewById(R.id.llb1);
        llb2 = (RelativeLayout) view.findViewById(R.id.llb2);
        llb3 = (RelativeLayout) view.findViewById(R.id.llb3);
        ll6 = (RelativeLayout) view.findViewById(R.id.ll6);
        ll6.setVisibility(View.VISIBLE);

    }

    protected void initViewDate() {

        tv_state.setText("未支付");

        tv_state1.setVisibility(View.GONE);
        tv_state2.setVisibility(View.GONE);

        tv.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getVehicleModel()));
        info.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getVno()));

        if (mMyOrderActivity.mOrder.getPictureUrl() != null
                && !"".equals(mMyOrderActivity.mOrder.getPictureUrl())) {
            icm.getBitmap(mMyOrderActivity.mOrder.getPictureUrl(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            Bitmap result = message.getData().getParcelable(
                                    "picture");
                            if (result != null) {
                                img.setImageBitmap(result);
                            }
                        }
                    });
        }

        // The fee labels are filled only when both fee fields are non-empty after cancelNull.
        // Otherwise all four are cleared.
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getPricePerMinute()))
                && !"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                        .getFirstUnitFee()))) {
            jg1.setText("￥" + mMyOrderActivity.mOrder.getFirstUnitFee());
            jg3.setText("+￥" + mMyOrderActivity.mOrder.getPricePerMinute());

        } else {
            jg1.setText("");
            jg2.setText("");
            jg3.setText("");
            jg4.setText("");
            btn_xsyh.setVisibility(View.INVISIBLE);
        }

        // Sets the final visibility of btn_xsyh, whatever the block above did. It is visible only
        // when isCheaper is exactly "2".
        if ("".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getIsCheaper()))) {
            btn_xsyh.setVisibility(View.INVISIBLE);
        } else {
            if ("1".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
                btn_xsyh.setVisibility(View.INVISIBLE);
            } else if ("2".equals(mMyOrderActivity.mOrder.getIsCheaper())) {
                btn_xsyh.setVisibility(View.VISIBLE);
            } else {
                btn_xsyh.setVisibility(View.INVISIBLE);
            }
        }

        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getDuration()))) {
            infodqxhlc.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                    .getDuration())
                    + "分钟");
        } else {
            infodqxhlc.setText("");
        }

        // Here the label reads as a total. The amount shown is the order's actual payment with the
        // currency sign, or empty text when it is missing.
        infozwjg1.setText("费用合计");

        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getActualPayment()))) {
            infozwjg.setText("￥"
                    + mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                            .getActualPayment()));
        } else {
            infozwjg.setText("");
        }
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getStartRentalShopName()))) {
            take_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                    .getStartRentalShopName()));
        } else {
            take_brunch.setText("");
        }
        // A missing return shop shows a dash, while a missing pick-up shop above shows empty text.
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getEndRentalShopName()))) {
            return_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                    .getEndRentalShopName()));
        } else {
            return_brunch.setText("—");
        }

        // Adds up to three rows in a fixed order, booking, pick-up and then return, each only when
        // its time is non-empty.
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getBookTime()))) {
            mOperations.add(new Operation(mMyOrderActivity.mOrder.getBookTime(),
                    "预约时间"));
        }
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getBillingStartTime()))) {
            mOperations.add(new Operation(
                    mMyOrderActivity.mOrder.getBillingStartTime(), "取车时间"));
        }
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getBillingEndTime()))) {
            mOperations.add(new Operation(
                    mMyOrderActivity.mOrder.getBillingEndTime(), "还车时间"));
        }
        adapter.setData(mOperations);

        // buttontv is shared with the activity's other fragments, so the last initViewDate call
        // sets its text and its click handler.
        mMyOrderActivity.buttontv.setText("立即支付");
        mMyOrderActivity.buttontv.setClickable(true);
        mMyOrderActivity.buttontv.setOnClickListener(onClickListener);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
