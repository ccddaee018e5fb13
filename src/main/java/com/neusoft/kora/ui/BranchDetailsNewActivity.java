/*
 * Shows one rental shop from the "BranchInfo" extra: header text, a map marker, car and pile
 * counts, and two paged lists, of which imageState makes one visible. Each request goes through
 * NetControl to networkResponseListener, which stores the parsed reply in a field and posts a code
 * that reqhandler handles on the main thread. Booking a car may chain: addAppointment, a 4150
 * reply, createRechargeOrder, PayActivity, depositSyncNotice on RESULT_OK, then addAppointment
 * again with vehicleIdBuf. A timer-animated overlay blocks the screen while most requests are
 * pending, and a broadcast receiver toggles the rows' buttons.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.neusoft.kora.R;
import com.neusoft.kora.adapter.CarForPilesadapter;
import com.neusoft.kora.adapter.CarForVehiclesdapter;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;
import com.neusoft.kora.data.ResultNet;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.data.branch.VehicleAndPileCount;
import com.neusoft.kora.data.car.CarForPiles;
import com.neusoft.kora.data.car.CarForVehicles;
import com.neusoft.kora.data.car.CarList;
import com.neusoft.kora.data.navigation.MapNavigationInfo;
import com.neusoft.kora.data.order.BookCar;
import com.neusoft.kora.data.order.CreateRechargeOrderDetail;
import com.neusoft.kora.lib.Navigation;
import com.neusoft.kora.lib.XListView;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.utils.L;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网点信息
 */
public class BranchDetailsNewActivity extends BaseActivity {
    private TextView mTvTitle;//标题
    private ImageView mBtnBack;//返回
    private TextView mTvname;
    private TextView mTvaddr;
    private TextView mTvdistance;
    private TextView tv_car;
    private TextView tv_lop;

    private MapView mapView;
    private AMap mAmap;

    private Branch.BranchInfo branchInfo;
    private BookCar m_result;
    private ResultNet mResultNet;

    private Toast m_toast;
    private RelativeLayout m_rlWait;
    private ImageView m_ivWait;
    /**
     * Frame counter for the wait animation. showWaitDialog resets it to 0 and each timer tick
     * raises it by one. Message 100 takes it modulo the 19 frames, so tick 20 shows load1.
     */
    private int m_idNum;
    /**
     * Non-null only while the wait overlay animates. showWaitDialog and cancelWaitDialog both
     * cancel it, so at most one timer posts message 100 at a time.
     */
    private Timer m_timer;
    /**
     * Animation frames in display order. Message 100 indexes this array with m_idNum modulo its
     * length, so adding or removing frames needs no other change.
     */
    private int[] m_waitViewId = {R.drawable.load0, R.drawable.load1, R.drawable.load2, R.drawable.load3,
            R.drawable.load4, R.drawable.load5, R.drawable.load6, R.drawable.load7, R.drawable.load8,
            R.drawable.load9, R.drawable.load10, R.drawable.load11, R.drawable.load12, R.drawable.load13,
            R.drawable.load14, R.drawable.load15, R.drawable.load16, R.drawable.load17, R.drawable.load18};
    private TextView m_tv_wait_msg;

    /**
     * Filled by addAppointment before the booking request, so that after a recharge message 7 can
     * book the same vehicle again. An empty value stops that resubmission, and a tab switch clears
     * it.
     */
    private String vehicleIdBuf = "";//预约的车辆Id
    /**
     * Changed only by a 4150 booking reply. While it is still "0.00", a successful booking opens
     * MyOrderActivity; otherwise it opens PayResultActivity with this amount. It is also the
     * amount that createRechargeOrder sends.
     */
    private String m_short_money = "0.00";// 欠费
    /**
     * Next page to request for cars; m_page2 does the same for piles. Each starts at 1, goes back
     * to 1 on pull-to-refresh, and advances only when a reply fills a whole page.
     */
    private int m_page1 = 1;
    private int m_page2 = 1;
    /**
     * Page size sent with every list request, and also the load-more threshold: a reply with fewer
     * items than this means the last page was reached.
     */
    private int m_count_per_page = 12;
    /**
     * Shared by both lists: -1 after a tab switch, 0 for pull-to-refresh, 1 for load-more.
     * Messages 1 and 2 read it to choose between replacing the list and appending to it.
     */
    private int lvType = -1;
    /**
     * Chooses which list getData requests (137 for 2, 138 for 3) and so which message code the
     * reply produces.
     */
    private int car_stop_type = 2;//类型   2车 3桩

    private ImageView image_car;
    private ImageView image_stop;
    private RelativeLayout txt_distance_rl;
    private XListView lv1;//车
    private XListView lv2;//桩
    public CarForVehiclesdapter adapter1;
    public CarForPilesadapter adapter2;

    /**
     * Holds the latest car or pile list reply. Both list requests write it, and the handler reads
     * it under the message code that its request produced.
     */
    private CarList mResult;
    private List<CarForVehicles> mCarList1;
    private List<CarForPiles> mCarList2;
    /**
     * Reply to the recharge-order request, read by message 5 for the recharge id.
     */
    private CreateRechargeOrderDetail mCreateRechargeOrderDetail;

    public MyPopMenu myPopMenu;

    /**
     * Reply to the count request, read by message 6.
     */
    private VehicleAndPileCount mVehicleAndPileCount;

    /**
     * Bound to the main looper and used only to delay switching the map to satellite view.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Recharge id of the created recharge order, saved by gotoPayActivity and sent by
     * depositSyncNotice. While it is null or empty, the notice is not sent.
     */
    private String out_trade_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves this null, in which case initData and the marker block below do
        // nothing.
        branchInfo = (Branch.BranchInfo) getIntent().getSerializableExtra("BranchInfo");
        // Must come before initView, whose findViewById calls need this layout.
        setContentView(R.layout.branch_details_new);

        initView();
        initData();

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must get onCreate with the saved state before getMap is used. onResume,
        // onPause, onSaveInstanceState and onDestroy pass the rest of the lifecycle on to it.
        mapView.onCreate(savedInstanceState);

        if (mAmap == null) {
            mAmap = mapView.getMap();
            mAmap.moveCamera(CameraUpdateFactory.zoomTo(15));
            mAmap.setMapTextZIndex(2);
        }

        if (branchInfo != null) {
            Marker marker = mAmap.addMarker(new MarkerOptions().position(new LatLng(branchInfo.getLatitude().floatValue(), branchInfo.getLongitude().floatValue())));
            // The marker is green when the shop reports at least one car and grey otherwise. The
            // count is a string, and one that is not an integer makes Integer.valueOf throw
            // NumberFormatException out of onCreate.
            if (Integer.valueOf(branchInfo.getCar()) > 0) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_location_green));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_location_grey));
            }
            LatLng latLng = new LatLng(branchInfo.getLatitude().floatValue(), branchInfo.getLongitude().floatValue());
            // Centres the map on the shop at zoom 15, the level already set above, animating from
            // the starting position.
            mAmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }

        UiSettings settings = mAmap.getUiSettings();
        settings.setZoomControlsEnabled(false);

        // Empty placeholder until the first list reply replaces it.
        mResult = new CarList();
        // car_stop_type starts at 2, so the first fetch is page 1 of cars, sent together with the
        // count request.
        getData();
        getVehicleAndPileCount();

        // Runs once, one second after creation, on the main looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAmap.setMapType(AMap.MAP_TYPE_SATELLITE);// 卫星地图模式
            }
        }, 1000);

        // Paired with the unregister call in onDestroy; each must run exactly once per instance.
        registerBoradcastReceiver();
    }


    /**
     * Binds views and listeners from branch_details_new. Both lists start with refresh and
     * load-more enabled; carListListener drives lv1 and pileListListener drives lv2.
     */
    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("网点信息");

        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(onClickListener);

        mTvname = (TextView) findViewById(R.id.txt_name);
        mTvaddr = (TextView) findViewById(R.id.txt_addr);
        mTvdistance = (TextView) findViewById(R.id.txt_distance);
        tv_car = (TextView) findViewById(R.id.tv_car);
        tv_lop = (TextView) findViewById(R.id.tv_lop);

        m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
        // Passing null still makes the overlay clickable, so while it is visible it takes touches
        // instead of the views beneath it.
        m_rlWait.setOnClickListener(null);
        m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
        m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);

        image_car = (ImageView) findViewById(R.id.image_car);
        image_stop = (ImageView) findViewById(R.id.image_stop);
        image_car.setOnClickListener(onClickListener);
        image_stop.setOnClickListener(onClickListener);

        txt_distance_rl = (RelativeLayout) findViewById(R.id.txt_distance_rl);
        txt_distance_rl.setOnClickListener(onClickListener);


        lv1 = (XListView) findViewById(R.id.lv);
        lv1.setPullLoadEnable(true);
        lv1.setXListViewListener(carListListener);
        lv1.setPullRefreshEnable(true);

        lv2 = (XListView) findViewById(R.id.lv1);
        lv2.setPullLoadEnable(true);
        lv2.setXListViewListener(pileListListener);
        lv2.setPullRefreshEnable(true);
    }

    /**
     * Fills the header from branchInfo. The count views are blanked here and later filled by
     * message 6.
     */
    private void initData() {
        if (branchInfo != null) {
            mTvname.setText(branchInfo.getRentalShopName());
            if (branchInfo.getAddress() != null)
                mTvaddr.setText(StringFilter(ToDBC(branchInfo.getAddress())));
            mTvdistance.setText("距离" + branchInfo.getDistance());
            tv_car.setText("");
            tv_lop.setText("");
        }
    }

    /**
     * Tab taps switch the visible list through imageState. They fetch only when that list has no
     * items yet, so a list already loaded is shown as it is, with its page counter unchanged.
     * Tapping the distance row opens navigation or the map chooser.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_distance_rl:
                    showCusPopUp();
                    break;
                case R.id.image_car:
                    // imageState sets car_stop_type first, so getData below requests the tab that
                    // was just selected.
                    imageState(R.id.image_car);
                    if (mCarList1 == null || mCarList1.size() == 0) {
                        getData();
                        getVehicleAndPileCount();
                    }
                    break;
                case R.id.image_stop:
                    imageState(R.id.image_stop);
                    if (mCarList2 == null || mCarList2.size() == 0) {
                        getData();
                        getVehicleAndPileCount();
                    }
                    break;
                case R.id.btn_back:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Replies are parsed here and passed on as message codes to reqhandler: 136→6, 137→1, 138→2,
     * 108→3, 126→4, 135→5, 139→7, and any error→400. Each reply is stored in a field that the
     * handler reads when the message is processed. Requests 137 and 138 share mResult, and
     * requests 126 and 139 share mResultNet.
     */
    HttpListener networkResponseListener = new HttpListener() {

        @Override
        public void onFinish(int requestId, String resData) {
            Gson gson = new Gson();
            switch (requestId) {
                case NetControl.KORA_RENTALSHOP_VEHICLEANDPILECOUNT:
                    L.i("KORA_RENTALSHOP_VEHICLEANDPILECOUNT:" + resData);
                    mVehicleAndPileCount = gson.fromJson(resData, VehicleAndPileCount.class);
                    reqhandler.sendEmptyMessage(6);
                    break;
                case NetControl.KORA_PILE_FINDLIST2:
                    L.i("KORA_PILE_FINDLIST2:" + resData);
                    mResult = gson.fromJson(resData, CarList.class);
                    reqhandler.sendEmptyMessage(1);
                    break;
                case NetControl.KORA_PILE_FINDLIST3:
                    L.i("KORA_PILE_FINDLIST3:" + resData);
                    mResult = gson.fromJson(resData, CarList.class);
                    reqhandler.sendEmptyMessage(2);
                    break;
                case NetControl.KORA_ORDER:
                    L.i("KORA_ORDER:" + resData);
                    m_result = gson.fromJson(resData, BookCar.class);
                    reqhandler.sendEmptyMessage(m_result == null ? 400 : 3);
                    break;
                case NetControl.KORA_POWER_STARTCHARGE:
                    L.i("KORA_POWER_STARTCHARGE:" + resData);
                    mResultNet = gson.fromJson(resData, ResultNet.class);
                    reqhandler.sendEmptyMessage(4);
                    break;
                case NetControl.KORA_RECHARGE_CREATERECHANGEORDER:// 创建充值订单
                    L.i("KORA_RECHARGE_CREATERECHANGEORDER:" + resData);
                    mCreateRechargeOrderDetail = gson.fromJson(resData, CreateRechargeOrderDetail.class);
                    reqhandler.sendEmptyMessage(5);
                    break;
                case NetControl.KORA_ACCOUNT_DEPOSITSYNCNOTICE:// 充值异步通知账户余额
                    L.i("KORA_ACCOUNT_DEPOSITSYNCNOTICE:" + resData);
                    mResultNet = gson.fromJson(resData, ResultNet.class);
                    reqhandler.sendEmptyMessage(7);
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
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 1:
                    if (mResult != null && "1".equals(mResult.getResult())) {
                        // lvType -1 (first load or tab switch) and 0 (pull-to-refresh) replace the
                        // list. 1 (load more) appends to it, or sets it when no earlier reply has.
                        if (lvType == -1 || lvType == 0 || mCarList1 == null) {
                            mCarList1 = mResult.getBody().getVehicles();
                        } else if (lvType == 1) {
                            mCarList1.addAll(mResult.getBody().getVehicles());
                        }

                        // Created on the first successful car reply; later replies only replace
                        // its data. The callback sends button taps to ljyygn with the index of the
                        // tapped row.
                        if (adapter1 == null) {
                            adapter1 = new CarForVehiclesdapter(BranchDetailsNewActivity.this, new CarForVehiclesdapter.LJYY() {
                                @Override
                                public void ljyy(int id, String buttonName) {
                                    ljyygn(id, buttonName);
                                }
                            });
                            lv1.setAdapter(adapter1);
                        }

                        adapter1.setData(mCarList1);
                        // Row action buttons are hidden while an order exists; the broadcast
                        // receiver can change this later.
                        adapter1.setShowButton(!Appinfo.ishaveorder);

                        // Example: a reply of 12 vehicles with m_page1 at 1 keeps load-more on and
                        // makes the next request ask for page 2. A reply of 5 vehicles turns
                        // load-more off and leaves the page where it is.
                        if (mResult.getBody().getVehicles().size() < m_count_per_page) {
                            lv1.setPullLoadEnable(false);
                        } else {
                            lv1.setPullLoadEnable(true);
                            m_page1++;
                        }
                        if (lv1 != null) {
                            lv1.stopLoadMore();
                            lv1.stopRefresh();
                        }
                        cancelWaitDialog();
                    } else {
                        if (mResult != null) {
                            // ResultInfo maps known result codes to a message. Only when it
                            // returns null is the server's first msg entry shown, and only if that
                            // entry is non-empty. A null reply, which Gson returns for empty
                            // input, shows nothing.
                            String error = ResultInfo.getResult(mResult.getResult());
                            if (error != null) {
                                showToast(error);
                            } else {
                                if (mResult != null && mResult.getMsg() != null && mResult.getMsg().length > 0 && mResult.getMsg()[0] != null && !"".equals(mResult.getMsg()[0])) {
                                    showToast(mResult.getMsg()[0]);
                                }
                            }
                        }
                        // The overlay and list animations are stopped on every outcome, so the
                        // user can pull again.
                        cancelWaitDialog();
                        if (lv1 != null) {
                            lv1.stopLoadMore();
                            lv1.stopRefresh();
                        }
                    }
                    break;

                // Same handling as message 1, applied to the pile list with m_page2, adapter2 and
                // the piles of the reply.
                case 2:
                    if (mResult != null && "1".equals(mResult.getResult())) {
                        if (lvType == -1 || lvType == 0 || mCarList2 == null) {
                            mCarList2 = mResult.getBody().getPiles();
                        } else if (lvType == 1) {
                            mCarList2.addAll(mResult.getBody().getPiles());
                        }

                        if (adapter2 == null) {
                            adapter2 = new CarForPilesadapter(BranchDetailsNewActivity.this, new CarForPilesadapter.LJYY() {
                                @Override
                                public void ljyy(int id, String buttonName) {
                                    ljyygn(id, buttonName);
                                }
                            });
                            lv2.setAdapter(adapter2);
                        }

                        adapter2.setData(mCarList2);
                        adapter2.setShowButton(!Appinfo.ishaveorder);

                        if (mResult.getBody().getPiles().size() < m_count_per_page) {
                            lv2.setPullLoadEnable(false);
                        } else {
                            lv2.setPullLoadEnable(true);
                            m_page2++;
                        }
                        if (lv2 != null) {
                            lv2.stopLoadMore();
                            lv2.stopRefresh();
                        }
                        cancelWaitDialog();
                    } else {
                        if (mResult != null) {
                            String error = ResultInfo.getResult(mResult.getResult());
                            if (error != null) {
                                showToast(error);
                            } else {
                                if (mResult != null && mResult.getMsg() != null && mResult.getMsg().length > 0 && mResult.getMsg()[0] != null && !"".equals(mResult.getMsg()[0])) {
                                    showToast(mResult.getMsg()[0]);
                                }
                            }
                        }
                        cancelWaitDialog();
                        if (lv2 != null) {
                            lv2.stopLoadMore();
                            lv2.stopRefresh();
                        }
                    }
                    break;
                case 3:// 预约
                    // m_result is non-null here, because a null parse posts 400 instead.
                    cancelWaitDialog();
                    if ("1".equals(m_result.getResult())) {
                        // A value other than "0.00" means this booking followed a recharge, so the
                        // result page shows the amount paid. Otherwise the user goes straight to
                        // the order list.
                        if (!"0.00".equals(m_short_money)) {
                            Intent mIntent = new Intent(BranchDetailsNewActivity.this, PayResultActivity.class);
                            mIntent.putExtra("price", m_short_money);//支付金额
                            mIntent.putExtra("subject", "车辆预约");
                            mIntent.putExtra("result", "成功");
                            // This activity is finished before the next one starts, so back
                            // navigation does not return to this shop.
                            AppManager.getAppManager().finishActivity(BranchDetailsNewActivity.class);
                            finish();
                            startActivity(mIntent);
                            overridePendingTransition(R.anim.right_in, R.anim.default_out);
                            showToast("车辆预约成功");
                        } else {
                            Intent mIntent = new Intent(BranchDetailsNewActivity.this, MyOrderActivity.class);
                            AppManager.getAppManager().finishActivity(BranchDetailsNewActivity.class);
                            finish();
                            startActivity(mIntent);
                            overridePendingTransition(R.anim.right_in, R.anim.default_out);
                            showToast("车辆预约成功");
                        }
                    } else if ("4109".equals(m_result.getResult())) {
                        if (m_result != null && m_result.getMsg() != null && m_result.getMsg().length > 0 && m_result.getMsg()[0] != null && !"".equals(m_result.getMsg()[0])) {
                            myAlertDialog(m_result.getMsg()[0], "立即验证", "稍后再说", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(BranchDetailsNewActivity.this, UserCheckActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.right_in, R.anim.default_out);
                                    dialog.cancel();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        }
                    } else if ("4150".equals(m_result.getResult())) {
                        if (m_result.getBody().getShortMoney() != null && !"".equals(m_result.getBody().getShortMoney())) {
                            m_short_money = m_result.getBody().getShortMoney();
                            createRechargeOrder();
                        }

                    } else {
                        // Any other code shows the first message in a one-button dialog, because
                        // an empty second label adds no negative button.
                        if (m_result != null && m_result.getMsg() != null && m_result.getMsg().length > 0 && m_result.getMsg()[0] != null && !"".equals(m_result.getMsg()[0])) {
                            myAlertDialog(m_result.getMsg()[0], "确定", "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }, null);
                        }
                    }
                    break;
                case 4:// 直接充电
                    cancelWaitDialog();
                    // On success this activity closes and the order list opens. On failure only
                    // the server message is shown, if there is one.
                    if (mResultNet != null && "1".equals(mResultNet.getResult())) {
                        Intent mIntent = new Intent(BranchDetailsNewActivity.this, MyOrderActivity.class);
                        AppManager.getAppManager().finishActivity(BranchDetailsNewActivity.class);
                        finish();
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.right_in, R.anim.default_out);
                        showToast("准备为您充电");
                    } else {
                        if (mResultNet != null && mResultNet.getMsg() != null && mResultNet.getMsg().length > 0 && mResultNet.getMsg()[0] != null && !"".equals(mResultNet.getMsg()[0])) {
                            showToast(mResultNet.getMsg()[0]);
                        }
                    }
                    break;
                case 5:// 创建充值订单
                    cancelWaitDialog();
                    // A success without a recharge id does nothing further. A failure shows the
                    // first message.
                    if (mCreateRechargeOrderDetail != null && mCreateRechargeOrderDetail.getBody() != null && "1".equals(mCreateRechargeOrderDetail.getResult())) {
                        if (mCreateRechargeOrderDetail.getBody().getRechargeId() != null && !"".equals(mCreateRechargeOrderDetail.getBody().getRechargeId())) {
                            gotoPayActivity(mCreateRechargeOrderDetail.getBody().getRechargeId());
                        }
                    } else if (mCreateRechargeOrderDetail != null && mCreateRechargeOrderDetail.getMsg() != null && mCreateRechargeOrderDetail.getMsg().length > 0 && mCreateRechargeOrderDetail.getMsg()[0] != null && !"".equals(mCreateRechargeOrderDetail.getMsg()[0])) {
                        showToast(mCreateRechargeOrderDetail.getMsg()[0]);
                    }
                    break;
                case 6:
                    // Fills the two counters from the reply. A null field leaves that counter as
                    // it was, and a failed reply changes nothing.
                    if (mVehicleAndPileCount != null && "1".equals(mVehicleAndPileCount.getResult())) {
                        if (mVehicleAndPileCount.getBody() != null && mVehicleAndPileCount.getBody().getVehicle() != null) {
                            tv_car.setText(mVehicleAndPileCount.getBody().getVehicle());
                        }
                        if (mVehicleAndPileCount.getBody() != null && mVehicleAndPileCount.getBody().getPile() != null) {
                            tv_lop.setText(mVehicleAndPileCount.getBody().getPile());
                        }
                    } else {
                        if (mVehicleAndPileCount != null && mVehicleAndPileCount.getMsg() != null && mVehicleAndPileCount.getMsg().length > 0 && mVehicleAndPileCount.getMsg()[0] != null && !"".equals(mVehicleAndPileCount.getMsg()[0])) {
                        }
                    }
                    break;
                case 7:// 充值异步通知账户余额
                    cancelWaitDialog();
                    // After a confirmed top-up, the saved vehicle is booked again. That returns to
                    // message 3 and, because m_short_money is now set, goes on to
                    // PayResultActivity.
                    if (mResultNet != null && "1".equals(mResultNet.getResult())) {
                        if (!"".equals(vehicleIdBuf)) {
                            addAppointment(vehicleIdBuf);
                        }
                    } else {
                        // A failure carrying a non-empty message sends the notice again with the
                        // same recharge id. A failure without a message ends the chain.
                        if (mResultNet != null && mResultNet.getMsg() != null && mResultNet.getMsg().length > 0 && mResultNet.getMsg()[0] != null && !"".equals(mResultNet.getMsg()[0])) {
                            depositSyncNotice();
                        }
                    }
                    break;
                case 100:
                    // Runs on the main thread for each timer tick, cycling through m_waitViewId.
                    m_ivWait.setBackgroundResource(m_waitViewId[m_idNum % m_waitViewId.length]);
                    break;
                // Posted for transport errors and for booking replies that parse to null. It
                // resets both lists because the failed request could belong to either one.
                case 400:
                    if (lv1 != null) {
                        lv1.stopLoadMore();
                        lv1.stopRefresh();
                    }
                    if (lv2 != null) {
                        lv2.stopLoadMore();
                        lv2.stopRefresh();
                    }
                    cancelWaitDialog();
                    showToast(ResultContent.NET_ERROR);
                    break;
                default:
                    cancelWaitDialog();
                    break;
            }
        }
    };

    /**
     * Handles a row button from either adapter. Without login it opens LoginActivity instead.
     * buttonName "1" confirms and books the car at index id of mCarList1; "2" confirms and starts
     * charging the pile at index id of mCarList2; any other value does nothing. The list item is
     * read when the user confirms, not at the tap.
     */
    public void ljyygn(final int id, String buttonName) {
        if (Appinfo.isLogin) {
            if (buttonName != null) {
                if ("1".equals(buttonName)) {
                    myAlertDialog("是否立即预约？", "立即预约", "稍后预约", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addAppointment(mCarList1.get(id).getVehicleId());
                            dialog.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                } else if ("2".equals(buttonName)) {
                    myAlertDialog("是否立即充电？", "立即充电", "稍后充电", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCharge(mCarList2.get(id).getSedevId());
                            dialog.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }
            }
        } else {
            Intent i = new Intent(getApplication(), LoginActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.right_in, R.anim.default_out);
        }
    }

    /**
     * Switches the visible tab and the request type. Both branches reset lvType to -1, so the next
     * reply replaces the list. Both also clear vehicleIdBuf, so a pending recharge no longer
     * rebooks. The active tab's image is made unclickable, so tapping it again does nothing.
     */
    public void imageState(int id) {
        switch (id) {
            case R.id.image_car:
                lvType = -1;
                car_stop_type = 2;
                vehicleIdBuf = "";
                image_car.setClickable(false);
                image_stop.setClickable(true);
                image_car.setImageResource(R.drawable.carkg);
                image_stop.setImageResource(R.drawable.positionk);
                tv_car.setTextColor(Color.WHITE);
                tv_lop.setTextColor(0xff53bb97);
                lv1.setVisibility(View.VISIBLE);
                lv2.setVisibility(View.GONE);
                break;
            case R.id.image_stop:
                lvType = -1;
                car_stop_type = 3;
                vehicleIdBuf = "";
                image_car.setClickable(true);
                image_stop.setClickable(false);
                image_car.setImageResource(R.drawable.cark);
                image_stop.setImageResource(R.drawable.positionkg);
                tv_car.setTextColor(0xff53bb97);
                tv_lop.setTextColor(Color.WHITE);
                lv1.setVisibility(View.GONE);
                lv2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * branchInfo must be non-null here because it is dereferenced without a check. car_stop_type
     * picks the shown tab: 2 asks for cars (137, page m_page1), 3 for piles (138, page m_page2).
     * The overlay shown after sending is hidden by message 1 or 2, or by message 400.
     */
    private void getData() {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("rentalShopId", branchInfo.getRentalShopId());
        hashtable.put("page", String.valueOf(car_stop_type == 2 ? m_page1 : m_page2));
        hashtable.put("countPerPage", String.valueOf(m_count_per_page));
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(car_stop_type == 2 ? 137 : 138, hashtable);
        showWaitDialog("正在获取数据,请等待...");
    }

    /**
     * Sent with every list fetch. Its reply, message 6, updates tv_car and tv_lop without touching
     * the overlay. An empty shop id skips the request.
     */
    private void getVehicleAndPileCount() {
        if (branchInfo.getRentalShopId() == null || "".equals(branchInfo.getRentalShopId()))
            return;
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("rentalShopId", branchInfo.getRentalShopId());
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(NetControl.KORA_RENTALSHOP_VEHICLEANDPILECOUNT, hashtable);
    }

    /**
     * Books a vehicle, returning silently when the shop id, login token or vehicle id is empty.
     * The id is kept in vehicleIdBuf before sending. The reply arrives as message 3, or as 400 if
     * it cannot be parsed.
     */
    private void addAppointment(String vehicleid) {
        if (branchInfo.getRentalShopId() == null || "".equals(branchInfo.getRentalShopId()))
            return;
        if (NetControl.getToken() == null || "".equals(NetControl.getToken()))
            return;
        if (vehicleid == null || "".equals(vehicleid))
            return;
        vehicleIdBuf = vehicleid;

        showWaitDialog("正在预约,请等待...");
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("token", NetControl.getToken());
        hashtable.put("vehicleId", vehicleid);
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(NetControl.KORA_ORDER, hashtable);
    }


    /**
     * Starts charging a pile. If the pile id or token is empty, it returns without any feedback.
     * The reply arrives as message 4.
     */
    private void startCharge(String sedevId) {
        if (sedevId == null || "".equals(sedevId))
            return;
        if (NetControl.getToken() == null || "".equals(NetControl.getToken()))
            return;
        showWaitDialog("正在充电,请等待...");
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("token", NetControl.getToken());
        hashtable.put("sedevId", sedevId);
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(NetControl.KORA_POWER_STARTCHARGE, hashtable);
    }

    /**
     * Creates a recharge order for m_short_money; the reply arrives as message 5. The overlay is
     * shown with no text.
     */
    private void createRechargeOrder() {
        if (NetControl.getToken() == null || "".equals(NetControl.getToken()))
            return;
        if (m_short_money == null || "".equals(m_short_money))
            return;
        showWaitDialog("");
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("token", NetControl.getToken());
        hashtable.put("rechargeAmount", m_short_money);
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(NetControl.KORA_RECHARGE_CREATERECHANGEORDER, hashtable);
    }

    // 充值异步通知账户余额
    private void depositSyncNotice() {
        // Reports the completed payment for out_trade_no; the reply arrives as message 7. If the
        // token or recharge id is empty it returns silently, no overlay is shown and the chain
        // stops.
        if (NetControl.getToken() == null || "".equals(NetControl.getToken()))
            return;
        if (out_trade_no == null || "".equals(out_trade_no))
            return;
        showWaitDialog("");
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("token", NetControl.getToken());
        hashtable.put("rechargeId", out_trade_no);
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(networkResponseListener);
        mNetControl.sendRequest(NetControl.KORA_ACCOUNT_DEPOSITSYNCNOTICE, hashtable);
    }

    /**
     * Holds the navigation preference file, which is reopened on every tap of the distance row.
     */
    private SharedPreferences mySharedPreferences;

    /**
     * Reads the saved navigation choice. With no value or an unknown one, it resets the key to
     * empty and shows MyPopMenu. With one of the two known values, it opens that navigation
     * directly; when that call returns false, it falls back to the browser variant with the same
     * destination.
     */
    private void showCusPopUp() {
        mySharedPreferences = getSharedPreferences("kora_popmenu_map", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        String select = mySharedPreferences.getString("select", "");
        if (select == null || "".equals(select)) {
            editor.putString("select", "");
            editor.commit();
            myPopMenu = new MyPopMenu.Builder(BranchDetailsNewActivity.this, branchInfo).create();
            myPopMenu.show();
        } else {
            if ("baidu".equals(select)) {
                if (!new Navigation().openBaiDuMap(BranchDetailsNewActivity.this, new MapNavigationInfo(Appinfo.position, branchInfo.getRentalShopName(), branchInfo.getLatitude() + "", branchInfo.getLongitude() + ""))) {
                    new Navigation().openBrowserBaiDuMap(BranchDetailsNewActivity.this, new MapNavigationInfo(Appinfo.position, branchInfo.getRentalShopName(), branchInfo.getLatitude() + "", branchInfo.getLongitude() + ""));
                }
            } else if ("gaode".equals(select)) {
                if (!new Navigation().openGaoDeMap(BranchDetailsNewActivity.this, new MapNavigationInfo(Appinfo.position, branchInfo.getRentalShopName(), branchInfo.getLatitude() + "", branchInfo.getLongitude() + ""))) {
                    new Navigation().openBrowserGaoDeMap(BranchDetailsNewActivity.this, new MapNavigationInfo(Appinfo.position, branchInfo.getRentalShopName(), branchInfo.getLatitude() + "", branchInfo.getLongitude() + ""));
                }
            } else {
                editor.putString("select", "");
                editor.commit();
                myPopMenu = new MyPopMenu.Builder(BranchDetailsNewActivity.this, branchInfo).create();
                myPopMenu.show();
            }
        }
    }

    /**
     * Opens PayActivity for the owed amount, taken from the booking reply, with the recharge id as
     * out_trade_no. Request code 1 is used, but onActivityResult looks only at the result code.
     */
    private void gotoPayActivity(String out_trade_no) {
        Intent mIntent = new Intent(BranchDetailsNewActivity.this, PayActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("subject", "预约");
        mBundle.putString("body", NetControl.getPhone());
        mBundle.putString("price", m_result.getBody().getShortMoney());
        mBundle.putString("out_trade_no", out_trade_no);
        this.out_trade_no = out_trade_no;
        mIntent.putExtras(mBundle);
        startActivityForResult(mIntent, 1);
        overridePendingTransition(R.anim.right_in, R.anim.default_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request, sends the deposit notice. Other results leave the
        // booking unfinished.
        switch (resultCode) {
            case Activity.RESULT_OK:
                depositSyncNotice();
                break;
        }
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Appinfo.BroadcastMsg.ACTION_SHOW_BUTTON);
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    public void unregisterBoradcastReceiver() {
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Reacts to ACTION_SHOW_BUTTON in each adapter that exists: a MyOrderState of "1" hides the
     * row buttons and "0" shows them. Other values change nothing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Appinfo.BroadcastMsg.ACTION_SHOW_BUTTON)) {
                if (adapter1 != null) {
                    if ("1".equals(intent.getStringExtra("MyOrderState"))) {
                        adapter1.setShowButton(false);
                    } else if ("0".equals(intent.getStringExtra("MyOrderState"))) {
                        adapter1.setShowButton(true);
                    }
                }
                if (adapter2 != null) {
                    if ("1".equals(intent.getStringExtra("MyOrderState"))) {
                        adapter2.setShowButton(false);
                    } else if ("0".equals(intent.getStringExtra("MyOrderState"))) {
                        adapter2.setShowButton(true);
                    }
                }
            }
        }
    };

    /**
     * Builds a MyDialog and adds each button only when its label is non-null and non-empty.
     * Passing "" or null omits that button together with its listener.
     */
    public void myAlertDialog(String msg, String buttonText1, String buttonText2, DialogInterface.OnClickListener listener1,
                              DialogInterface.OnClickListener listener2) {
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setMessage(msg);
        if (!"".equals(buttonText1) && buttonText1 != null)
            builder.setPositiveButton(buttonText1, listener1);
        if (!"".equals(buttonText2) && buttonText2 != null)
            builder.setNegativeButton(buttonText2, listener2);
        builder.create().show();
    }

    /**
     * Cancels any visible toast first, so a new message replaces the old one at once instead of
     * queueing after it.
     */
    public void showToast(String message) {
        if (m_toast != null) {
            m_toast.cancel();
            m_toast = null;
        }
        m_toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        m_toast.show();
    }

    public void cancalToast() {
        if (m_toast != null) {
            m_toast.cancel();
            m_toast = null;
        }
    }

    /**
     * Shows the blocking overlay with msg and starts the animation. Any running timer is cancelled
     * first. After 200 ms, and then every 200 ms, the timer thread bumps m_idNum and posts message
     * 100.
     */
    public void showWaitDialog(String msg) {
        m_rlWait.setVisibility(View.VISIBLE);
        m_tv_wait_msg.setText(msg);
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        m_idNum = 0;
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
     * Hides the overlay and stops the animation timer. When nothing is showing, the only effect is
     * setting an already hidden view to GONE.
     */
    public void cancelWaitDialog() {
        m_rlWait.setVisibility(View.GONE);
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Converts full-width characters to their ASCII forms. The ideographic space 12288 (U+3000)
     * becomes a space, and characters 65281 to 65374 (U+FF01 to U+FF5E) are shifted down by 65248.
     * Example: full-width '！' is 65281, and 65281 − 65248 = 33, the ASCII '!'. A null input throws
     * NullPointerException.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * Replaces 【, 】, ！ and ： with ASCII equivalents, deletes 『 and 』, and trims both ends. After
     * ToDBC only the brackets and the deleted marks still change, since ！ and ： are already ASCII
     * by then.
     */
    public static String StringFilter(String str) {
        str = str.replaceAll("【", "[").replaceAll("】", "]").
                replaceAll("！", "!").replaceAll("：", ":");//替换中文标号
        String regEx = "[『』]"; // 清除掉特殊字符  
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Converts dp to pixels with rounding. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
     * truncated to 28.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the right_out exit animation, the reverse of the right_in used when opening other
        // screens.
        overridePendingTransition(R.anim.default_out, R.anim.right_out);
    }

    @Override
    protected void onResume() {
        // Dismisses the navigation menu when the user comes back, for example after a map app was
        // opened from it.
        if (myPopMenu != null) {
            myPopMenu.cancel();
        }
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Sends ACTION_UPDATE_ORDER with onlyUpdateMap set to "1" as this screen closes.
        Intent mIntent = new Intent(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER);
        mIntent.putExtra("onlyUpdateMap", "1");
        sendBroadcast(mIntent);
        unregisterBoradcastReceiver();
        // Stops the timer so it cannot keep posting message 100 after the activity is gone.
        cancelWaitDialog();
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Pull gestures on the car list; lv1 is pullable only while it is visible, which is when
     * car_stop_type is 2, so getData requests cars.
     */
    XListView.IXListViewListener carListListener = new XListView.IXListViewListener() {
        @Override
        public void toRequest(int page, int countPerPage) {
        }

        // Restarts at page 1 and disables load-more until the reply decides. The shown list, if an
        // earlier reply made one, is emptied meanwhile.
        @Override
        public void onRefresh() {
            lvType = 0;
            m_page1 = 1;
            lv1.setPullLoadEnable(false);
            if (mCarList1 != null) {
                mCarList1.clear();
                adapter1.notifyDataSetChanged();
            }
            getData();
            getVehicleAndPileCount();
        }

        @Override
        public void onLoadMore() {
            // Keeps m_page1, which the last full reply already advanced, and sets lvType to 1 so
            // the reply is appended.
            lvType = 1;
            getData();
            getVehicleAndPileCount();
        }
    };

    /**
     * Same as carListListener, but for the pile list, with m_page2, lv2 and adapter2.
     */
    XListView.IXListViewListener pileListListener = new XListView.IXListViewListener() {
        @Override
        public void toRequest(int page, int countPerPage) {
        }

        @Override
        public void onRefresh() {
            lvType = 0;
            m_page2 = 1;
            lv2.setPullLoadEnable(false);
            if (mCarList2 != null) {
                mCarList2.clear();
                adapter2.notifyDataSetChanged();
            }
            getData();
            getVehicleAndPileCount();
        }

        @Override
        public void onLoadMore() {
            // Keeps m_page2 as the last full pile reply left it, and sets lvType to 1 so the piles
            // are appended.
            lvType = 1;
            getData();
            getVehicleAndPileCount();
        }
    };
}
