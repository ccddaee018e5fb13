/*
 * Shows an order that is currently in use and keeps its running fee up to date. onCreateView
 * inflates the layout and takes the hosting MyOrderActivity, then initView binds the views and the
 * list adapter, and initViewDate fills them from the activity's mOrder. The activity and its order
 * must therefore exist before the view is built. initViewDate also takes over the activity's
 * shared bottom button for returning the car and starts a one-second Timer. Each tick posts a
 * message to mhandler, which calls zjyjMoney1 to recompute the elapsed minutes and the fee;
 * onDestroy stops the timer.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class MyOrderInUseNewFragment extends Fragment {

    /**
     * Hosting activity, set in onCreateView. Every other method reads the order, the date
     * formatter, the decimal format and the shared button from it, so none of them may run before
     * onCreateView.
     */
    private MyOrderActivity mMyOrderActivity;
    private TextView jg1, jg2, jg3, jg4, infodqxhlc, infozwjg1, infozwjg,
            take_brunch;
    private ListView lv;
    private RelativeLayout llb1, llb2, llb3;
    private TextView btn_xsyh;

    private MyOrderNewWidget3Adapter adapter;
    /**
     * Timeline rows for the list. initView builds a new list on each call, so a rebuilt view does
     * not repeat rows.
     */
    private List<Operation> mOperations;

    private ImageCacheManager icm;

    protected TextView tv, info, tv_state, tv_state1, tv_state2;
    private ImageView img;
    private View view;
    protected String tv_state_wait_value = "";
    /**
     * Scratch value for zjyjMoney1, replaced by a fresh instance on every tick, so nothing carries
     * over between ticks.
     */
    Calendar calendar;

    /**
     * Created only while null, so a second initViewDate call does not start a second timer.
     * onDestroy cancels it and sets it back to null.
     */
    Timer timer;
    TimerTask task = null;

    /**
     * Handles clicks on the activity's shared buttontv once initViewDate has attached it. Any
     * other view id falls through and does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttontv:
                    // The first listener asks the activity to return the car and then closes the
                    // dialog. The second only closes it, so the order stays in use.
                    mMyOrderActivity.myAlertDialog(
                            "请确认\n" + "1. 车门已经落锁\n" + "2. 车钥匙留在车内\n"
                                    + "3. 车辆接入网点的充电桩", "确定还车", "继续用车",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    mMyOrderActivity.returnCar();
                                    dialog.cancel();

                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
                    break;

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.my_order_new_fragment, container,
                false);
        // The cast assumes this fragment is only attached to MyOrderActivity; any other host
        // throws ClassCastException here.
        mMyOrderActivity = (MyOrderActivity) getActivity();
        // initView must run first, because initViewDate writes into the views and the adapter that
        // it sets up.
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
        mOperations = new ArrayList<Operation>();
        lv = (ListView) view.findViewById(R.id.lv);
        // The adapter is created once per instance and attached to each new list view. Later calls
        // only swap its data list.
        if (null == adapter) {
            adapter = new MyOrderNewWidget3Adapter(mMyOrderActivity);
        }
        lv.setAdapter(adapter);
        adapter.setData(mOperations);

        llb1 = (RelativeLayout) view.findViewById(R.id.llb1);
        // The three rows share the activity's listener rather than one defined in this fragment.
        llb1.setOnClickListener(mMyOrderActivity.onClickListener);
        llb2 = (RelativeLayout) view.findViewById(R.id.llb2);
        llb2.setOnClickListener(mMyOrderActivity.onClickListener);
        llb3 = (RelativeLayout) view.findViewById(R.id.llb3);
        llb3.setOnClickListener(mMyOrderActivity.onClickListener);

    }

    protected void initViewDate() {

        tv_state.setText("使用中");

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

        // Both fee fields must be non-empty after cancelNull before the fee labels are filled.
        // Otherwise all four fee labels are cleared.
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

        // Sets the final visibility of btn_xsyh, whatever the block above did. It is shown only
        // when isCheaper is exactly "2" and is hidden for "1", for an empty value or for any other
        // value.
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

        // The stored duration shows only until the first tick. If the billing times and fees are
        // present, zjyjMoney1 then overwrites infodqxhlc with a computed minute count.
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getDuration()))) {
            infodqxhlc.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                    .getDuration())
                    + "分钟");
        } else {
            infodqxhlc.setText("");
        }
        if (!"".equals(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                .getStartRentalShopName()))) {
            take_brunch.setText(mMyOrderActivity.cancelNull(mMyOrderActivity.mOrder
                    .getStartRentalShopName()));
        } else {
            take_brunch.setText("");
        }
        // Rows are added in a fixed order, booking time before pick-up time, and each only when
        // its time is non-empty. The list can therefore hold zero, one or two rows.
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

        adapter.setData(mOperations);
        // buttontv belongs to the activity and is shared with its fragments, so whichever fragment
        // ran initViewDate last owns its text and click handler.
        mMyOrderActivity.buttontv.setText("还车");
        mMyOrderActivity.buttontv.setClickable(true);
        mMyOrderActivity.buttontv.setOnClickListener(onClickListener);

        infozwjg1.setText("计费中");

        // Tick once per second to refresh the running fee
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1000;
                    mhandler.sendMessage(message);
                }
            };
            // The first run comes after one second, then one every second. The task only posts a
            // message, because TimerTask runs on the timer's own thread and not on the UI thread.
            timer.schedule(task, 1000, 1000);
        }

    }

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that creates the
     * fragment. The timer thread hands its work to this handler instead of touching views itself.
     */
    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:

                    // Reveals the fee label only when the billing start, the first unit fee and
                    // the per-minute price are all non-null and non-empty. Nothing in this
                    // fragment hides it again.
                    if (!(null == mMyOrderActivity.mOrder.getBillingStartTime()
                            || "".equals(mMyOrderActivity.mOrder
                                    .getBillingStartTime())
                            || null == mMyOrderActivity.mOrder.getFirstUnitFee()
                            || "".equals(mMyOrderActivity.mOrder.getFirstUnitFee())
                            || null == mMyOrderActivity.mOrder
                                    .getPricePerMinute() || "".equals(mMyOrderActivity.mOrder
                            .getPricePerMinute()))) {
                        infozwjg.setVisibility(View.VISIBLE);
                    }

                    zjyjMoney1();
                    break;

                default:
                    break;

            }
        }

    };

    /**
     * Takes the minutes from billing start to billing end plus the seconds counted by tick, and
     * writes both the minute count and the fee to the view. If any time or fee is missing, it
     * clears the fee text and leaves the minute label as it was. If either date or either fee
     * fails to parse, the catch also clears the fee text.
     */
    private void zjyjMoney1() {
        if (!(null == mMyOrderActivity.mOrder.getBillingStartTime()
                || "".equals(mMyOrderActivity.mOrder.getBillingStartTime())
                || null == mMyOrderActivity.mOrder.getBillingEndTime()
                || "".equals(mMyOrderActivity.mOrder.getBillingEndTime())
                || null == mMyOrderActivity.mOrder.getFirstUnitFee()
                || "".equals(mMyOrderActivity.mOrder.getFirstUnitFee())
                || null == mMyOrderActivity.mOrder.getPricePerMinute() || "".equals(mMyOrderActivity.mOrder
                .getPricePerMinute()))) {

            String endDateString = mMyOrderActivity.mOrder.getBillingEndTime();
            String beginDateString = mMyOrderActivity.mOrder
                    .getBillingStartTime();
            try {
                Date beginDate;
                Date endDate;

                beginDate = mMyOrderActivity.formatter.parse(beginDateString);
                calendar = Calendar.getInstance();
                endDate = mMyOrderActivity.formatter.parse(endDateString);
                calendar.setTime(endDate);
                // 系统时间多的时间进行累加
                tick++;
                calendar.add(Calendar.SECOND, tick);

                long deltaSec = (calendar.getTime().getTime() - beginDate
                        .getTime()) / 1000;
                // Adds the whole hours within the day, the whole minutes within the hour and the
                // whole days. For non-negative seconds this equals deltaSec / 60, and the final 1
                // makes a started minute count in full. Example: 90061 seconds gives 60 + 1 + 1440
                // + 1 = 1502 minutes.
                long deltaMin = (deltaSec % 86400 / 3600 * 60)
                        + (deltaSec % 3600 / 60)
                        + (deltaSec / 86400 * 24 * 60) + 1;

                // Minutes up to the activity's minute are covered by the first unit fee alone, and
                // only the minutes beyond it are priced per minute. Example: with minute 30,
                // deltaMin 42, fee "10" and price "0.5", money(12) gives 10 + 12 × 0.5 = 16.
                if (deltaMin > mMyOrderActivity.minute) {
                    infozwjg.setText(money(deltaMin - mMyOrderActivity.minute));
                    infodqxhlc.setText(deltaMin + "分钟");
                } else {
                    infozwjg.setText("￥"
                            + mMyOrderActivity.mOrder.getFirstUnitFee());
                    infodqxhlc.setText(deltaMin + "分钟");
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
                infozwjg.setText("");
            }

        } else {

            infozwjg.setText("");

        }

    }

    /**
     * Parses both fee strings as doubles, adds delta times the per-minute price to the first unit
     * fee, formats the sum with the activity's df and prefixes the currency sign. A non-numeric
     * fee throws NumberFormatException, which the catch in zjyjMoney1 turns into an empty fee
     * label.
     */
    private String money(long delta) {
        double firstUnitFee;
        double pricePerMinute;
        firstUnitFee = Double.parseDouble(mMyOrderActivity.mOrder.getFirstUnitFee());
        pricePerMinute = Double.parseDouble(mMyOrderActivity.mOrder.getPricePerMinute());
        return "￥" + mMyOrderActivity.df.format(firstUnitFee + delta * pricePerMinute);
    }

    /**
     * Number of ticks handled so far. It is never reset, so it keeps counting even if the view is
     * rebuilt while the fragment lives.
     */
    int tick = 0;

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

    /**
     * Cancels the timer and its task before calling super, so no further ticks are scheduled once
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != task) {
            task.cancel();
            task = null;

        }

        super.onDestroy();
    }

}
