/*
 * Shows rental branches on an AMap map. onCreate sets up the map, registers an Overlay3DService as
 * the map's marker, info-window, click and camera listener, sets a LocationService as its location
 * source, and then requests the branch list. NetControl replies reach httpListener, which parses
 * the JSON with Gson into mBranch and signals reqhandler. On result "1" the handler stops the wait
 * animation, keeps the shop list and draws one marker per branch. An ACTION_UPDATE_ORDER broadcast
 * repeats the request with type 2, and the position button opens BranchListActivity with the last
 * list received.
 */
package com.neusoft.kora.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.net.ErrorData;
import com.neusoft.kora.net.HttpListener;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.service.map.LocationService;
import com.neusoft.kora.service.map.Overlay3DService;
import com.neusoft.kora.utils.Constants;
import com.neusoft.kora.utils.L;
import com.neusoft.kora.utils.StringTool;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KoraActivity extends MenuActivity {
    private static final String MASTERSECRET = "YOUR_MASTER_SECRET";

    /**
     * Frames of the wait animation; reqhandler shows frame m_idNum % 19, so a full cycle at one
     * frame per 200 ms lasts 3.8 s.
     */
    private int[] m_waitViewId = new int[]{R.drawable.load0, R.drawable.load1,
            R.drawable.load2, R.drawable.load3, R.drawable.load4,
            R.drawable.load5, R.drawable.load6, R.drawable.load7,
            R.drawable.load8, R.drawable.load9, R.drawable.load10,
            R.drawable.load11, R.drawable.load12, R.drawable.load13,
            R.drawable.load14, R.drawable.load15, R.drawable.load16,
            R.drawable.load17, R.drawable.load18};

    private Timer m_timer;
    /**
     * Incremented by the timer task and read by reqhandler when it handles message 100; reset to 0
     * whenever a new wait starts.
     */
    private int m_idNum;
    private RelativeLayout m_rlWait;
    private ImageView m_ivWait;
    private TextView m_tv_wait_msg;
    private Button mImageRent;
    private TextView mImageBack;
    private ImageView mImagePosition;
    private ImageView mBtnposition;
    TextView tv_title;
    private TextView mTvmsg;
    ImageView btn_back;
    private TextView mTvTitle;
    ImageView register;
    private AMap aMap;
    private MapView mapView;
    private View infoWindow;
    private Overlay3DService overlay;
    private LocationService location;
    private Toast m_toast;
    /**
     * Set by requestBranch: 0 for type 1 and 1 for any other type.
     */
    private int showType = 0;
    private Branch mBranch = null;

    private String clickMarkerid = "";// 点击marker点id
    private int ZOOM = 12;// 地图缩放比例
    /**
     * Last type passed to requestBranch, forwarded as a string to BranchListActivity.
     */
    private int iType = 1;// 获取网点信息类型
    // 广播接收器
    private myBroadcastReceiver receiver = null;
    private IntentFilter filter1; // 意图过滤器
    private Context self;
    /**
     * Stays null until the first response whose result is "1".
     */
    private List<Branch.BranchInfo> branchinfos;
    /**
     * Alpha, on a 0–255 scale, applied to the location button's background.
     */
    private int ALPHAVALUE = 243;
    /**
     * These three keep their empty defaults when the manifest carries no meta-data.
     */
    private String appkey = "";
    private String appsecret = "";
    private String appid = "";

    private WindowManager wm;
    private int screenWidth;

    private float _x;
    private float hw;
    private int left = 0;
    /**
     * Chooses which count a marker shows: 1 uses the car count and 2 the lot count; it is also
     * copied onto each branch.
     */
    private int intentKind = 2;
    private int coverWidth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kora);
        // 隐藏内容区域图层
        frameLayout = (FrameLayout) findViewById(R.id.coverLayer);
        self = this.getApplicationContext();
        initView();
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before initMapSetting asks it for
        // its map.
        mapView.onCreate(savedInstanceState);
        initMapSetting();
        if (receiver == null) {
            receiver = new myBroadcastReceiver();
        }
        // 广播相关
        filter1 = new IntentFilter(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter1);


        // Tapping the cover layer while the left slider is open closes the slider and hides the
        // cover.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (leftSliderLayout.isOpen()){
                    isOpen = false;
                    leftSliderLayout.close();
                    frameLayout.setVisibility(View.GONE);
                }
                // Returning false leaves the touch unconsumed, so it still reaches other handlers.
                return false;
            }
        });


        wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        // Type 1 is the initial load; broadcasts use type 2.
        requestBranch(1);
    }

    /**
     * 初始化元件
     */
    private void initView() {
        // 注册PUSH服务
        PushManager.getInstance().initialize(getApplicationContext());
        // 获取APPKEY
        String packageName = getApplicationContext().getPackageName();
        // Reads the push credentials from the application's manifest meta-data.
        ApplicationInfo appInfo;
        try {
            appInfo = getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appid = appInfo.metaData.getString("PUSH_APPID");
                appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
                // Using get() with toString() also accepts a value the manifest stores as a
                // number; a missing key gives null.
                appkey = appInfo.metaData.get("PUSH_APPKEY") != null ? appInfo.metaData
                        .get("PUSH_APPKEY").toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        m_rlWait = (RelativeLayout) findViewById(R.id.rl_login_wait);
        // Setting a click listener, even a null one, makes the overlay clickable, so while it is
        // shown it absorbs taps meant for views beneath it.
        m_rlWait.setOnClickListener(null);
        m_ivWait = (ImageView) findViewById(R.id.iv_login_wait);
        m_tv_wait_msg = (TextView) findViewById(R.id.tv_wait_msg);
        mImageRent = (Button) findViewById(R.id.btn_rent_car);
        mImageBack = (TextView) findViewById(R.id.btn_back_car);
        mImagePosition = (ImageView) findViewById(R.id.btn_location);
        mBtnposition = (ImageView) findViewById(R.id.btn_position);
        // 243 of 255 leaves the background slightly translucent.
        mImagePosition.getBackground().setAlpha(ALPHAVALUE);
        mImageRent.setOnClickListener(onClickListener);
        mImageBack.setOnClickListener(onClickListener);
        mImagePosition.setOnClickListener(onClickListener);
        mBtnposition.setOnClickListener(onClickListener);
        mTvmsg = (TextView) findViewById(R.id.tv_msg);
        mTvmsg.setVisibility(View.GONE);
    }

    /**
     * 初始化AMap对象
     */
    private void initMapSetting() {
        // The map is fetched and set up only once; later calls only reapply the UI settings and
        // the zoom.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(Constants.BEIJING));
            setUpMap();
        }
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        // Zoom level 12 is applied after centring the camera on Constants.BEIJING.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM));
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // A single overlay object serves as every map listener, so marker clicks, info windows and
        // camera moves share its state.
        overlay = new Overlay3DService(this, aMap);
        overlay.setResources(getResources());
        View infoWindow = findViewById(R.id.pop);
        // The popup view starts hidden; the overlay shows it and hides it through hidePop.
        infoWindow.setVisibility(View.INVISIBLE);
        overlay.setInfoViewStyle(infoWindow);
        aMap.setOnMapLoadedListener(overlay);
        aMap.setOnMarkerClickListener(overlay);
        aMap.setOnInfoWindowClickListener(overlay);
        aMap.setInfoWindowAdapter(overlay);
        aMap.setOnMapClickListener(overlay);
        aMap.setOnCameraChangeListener(overlay);

        location = new LocationService(this, aMap);
        // LocationService supplies the positions behind the my-location layer, which is drawn with
        // the location_pot icon.
        aMap.setLocationSource(location);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_pot));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each lifecycle call forwarded to it, here and in onPause,
        // onSaveInstanceState and onDestroy.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 定位按钮按下请求刷新地图
     */
    private void requestLocation() {
        location.reLocalAdress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterReceiver(receiver);
    }

    private class myBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 这里进行广播处理相关操作
            String action = intent.getAction();
            if (action.equals(Appinfo.BroadcastMsg.ACTION_UPDATE_ORDER)) {
                // A broadcast reloads the branches as type 2, which sets showType to 1.
                requestBranch(2);
            }
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_location:
                    // Hides any open branch popup before re-centring on the user's position.
                    overlay.hidePop();
                    requestLocation();
                    break;

                case R.id.btn_position:
                    gotoBranchList();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 打开branch列表画面
     */
    private void gotoBranchList() {
        Intent oIntent = new Intent();
        oIntent.setClass(this, BranchListActivity.class);
        Bundle bundle = new Bundle();
        // The list is null if no load has succeeded yet, and then the extra is null.
        bundle.putSerializable("list", (Serializable) branchinfos);
        // Passed as "1" or "2", the type of the last request.
        bundle.putString("type", iType + "");
        oIntent.putExtras(bundle);
        startActivity(oIntent);
        overridePendingTransition(R.anim.right_in, R.anim.default_out);
    }


    /**
     * 请求获取Branch数据
     */

    private void requestBranch(int type) {
        getResources().getColorStateList(
                R.color.titlebtn_nor);
        getResources().getColorStateList(
                R.color.titlebtn_press);

        // Type 1 maps to showType 0; any other value maps to 1.
        if (type == 1) {
            showType = 0;

        } else {
            showType = 1;
        }

        iType = type;
        Hashtable<String, String> table = new Hashtable<String, String>();
        // Each request sends the fixed parameter name=tower.
        table.put("name", "tower");
        // 网络部分
        NetControl mNetControl = new NetControl(getApplicationContext(), false);
        mNetControl.setHttpListener(httpListener);
        mNetControl.sendRequest(NetControl.KORA_BRANCH_LIST, table);
        // The wait overlay stays up until reqhandler receives message 1 or 400.
        showWaitDialog("正在获取网点信息,请等待");
    }

    HttpListener httpListener = new HttpListener() {

        @Override
        public void onFinish(int requestId, String resData) {
            L.i("KORA_BRANCH_LIST:" + resData);
            switch (requestId) {
                case NetControl.KORA_BRANCH_LIST:
                    // 数据解析
                    Gson gson = new Gson();
                    // mBranch is replaced on every reply, and reqhandler reads it after message 1
                    // arrives.
                    mBranch = gson.fromJson(resData, Branch.class);
                    reqhandler.sendEmptyMessage(1);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int requestId, ErrorData eData) {
            // Any request error is shown as the generic network error.
            reqhandler.sendEmptyMessage(400);
        }
    };

    /********************************************** handler部分 ***********************************************************************************/
    @SuppressLint("HandlerLeak")
    Handler reqhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 means a parsed reply, 400 means a failed request, and 100 is one
            // wait-animation tick.
            switch (msg.what) {
                case 1:
                    cancelWaitDialog();
                    // Result "1" keeps the shop list and redraws the markers from scratch.
                    if (mBranch != null
                            && "1".equals(mBranch.getResult())) {
                       // 数据保持
                        branchinfos = mBranch.getBody().getRentalShops();
                        // 在地图中添加MARKER
                        aMap.clear();
                        addMarkersToMap();
                    } else if (mBranch != null
                            && "12".equals(mBranch.getResult())) {
                        aMap.clear();
                        showToast("没有获取到网点信息");
                    } else {
                        aMap.clear();
                        // Any other result clears the map and shows the server's first message,
                        // but only when it is present and non-empty.
                        if (mBranch != null && mBranch.getMsg() != null
                                && mBranch.getMsg().length > 0
                                && mBranch.getMsg()[0] != null
                                && !"".equals(mBranch.getMsg()[0])) {
                            showToast(mBranch.getMsg()[0]);
                        }
                    }
                    break;
                case 400:
                    cancelWaitDialog();
                    // 显示网络出错信息;
                    showToast(ResultContent.NET_ERROR);
                    break;
                case 100:
                    // For example, m_idNum 20 gives 20 % 19 = 1, so load1 is shown.
                    m_ivWait.setBackgroundResource(m_waitViewId[m_idNum
                            % m_waitViewId.length]);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 在地图中添加Marker点
     */

    private void addMarkersToMap() {
        try {
            // Uses branchinfos as stored by reqhandler; each branch becomes one marker.
            for (int i = 0; i < branchinfos.size(); i++) {
                Branch.BranchInfo info = branchinfos.get(i);
                MarkerOptions markerOption = new MarkerOptions();
                markerOption
                        .position(new LatLng(info
                                .getLatitude().floatValue(), info
                                .getLongitude().floatValue()));
                markerOption.title("");
                // A status other than 4 gives a grey marker with no text. With status 4, a
                // positive count gives green with the count and anything else gives red "0".
                if (info.getStatus() != 4) {
                    markerOption.icon(BitmapDescriptorFactory
                            .fromBitmap(drawTextAtBitmap(
                                    R.drawable.mark_grey, "")));
                } else {
                    // With intentKind at its initial 2, a lot value of "3" gives a green marker
                    // reading 3, and "0" gives red "0". A non-numeric value throws and ends the
                    // loop.
                    if (intentKind == 1
                            && Integer.parseInt(info
                            .getCar()) > 0) {
                        markerOption.icon(BitmapDescriptorFactory
                                .fromBitmap(drawTextAtBitmap(
                                        R.drawable.mark_green,
                                        info.getCar())));
                    } else if (intentKind == 2
                            && Integer.parseInt(info
                            .getLot()) > 0) {
                        markerOption.icon(BitmapDescriptorFactory
                                .fromBitmap(drawTextAtBitmap(
                                        R.drawable.mark_green,
                                        info.getLot())));
                    } else {
                        markerOption.icon(BitmapDescriptorFactory
                                .fromBitmap(drawTextAtBitmap(
                                        R.drawable.mark_red,
                                        "0")));
                    }
                }

                // Coordinates are narrowed to float before building the LatLng.
                Marker marker = aMap.addMarker(markerOption);
                info.setKind(intentKind);
                float distance = 0;
                // With no location yet (lat or lng is 0), the distance stays 0.
                if (Appinfo.lat != 0 && Appinfo.lng != 0) {
                    LatLng latlng = new LatLng(Appinfo.lat, Appinfo.lng);
                    // The straight-line distance from the last stored position in Appinfo, in
                    // metres, before StringTool formats it.
                    distance = AMapUtils.calculateLineDistance(latlng,
                            new LatLng(info.getLatitude()
                                    .floatValue(), info.getLongitude()
                                    .floatValue()));
                }

                info.setDistance(StringTool.getDistance(distance));
                // Attaches the branch to its marker so code handling that marker can read it back.
                marker.setObject(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示Toast信息
     *
     * @param msg 提示信息
     */
    private void showToast(String msg) {
        // Cancelling the previous toast makes a new message replace it instead of queuing behind
        // it.
        if (m_toast != null) {
            m_toast.cancel();
            m_toast = null;
        }
        m_toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        m_toast.show();
    }

    /**
     * 等待效果
     *
     * @param msg     提示信息
     */
    private void showWaitDialog(String msg) {
        m_rlWait.setVisibility(View.VISIBLE);
        m_tv_wait_msg.setText(msg);
        // Cancels any running timer so only one drives the animation.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        m_idNum = 0;
        m_timer = new Timer();
        // The first tick comes after 200 ms and then one every 200 ms; each tick posts message 100
        // so the frame changes on reqhandler's thread.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_idNum++;
                reqhandler.sendEmptyMessage(100);
            }
        }, 200, 200);
    }

    /**
     * 取消等待动画效果
     */
    private void cancelWaitDialog() {
        // Hides the overlay and stops the timer; the counter is reset only when the next wait
        // starts.
        m_rlWait.setVisibility(View.GONE);
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * 在地图中添加文字Bitmap 方法
     *
     * @param resource int 画像资源
     * @param text     String 空余数
     * @return Bitmap
     */
    private Bitmap drawTextAtBitmap(int resource, String text) {
        Drawable imageDrawable = getResources().getDrawable(resource);
        BitmapDrawable bd = (BitmapDrawable) imageDrawable;
        Bitmap bitmap = bd.getBitmap();
        Bitmap bitmapCreate = null;

        // Null or empty text returns the resource's own bitmap without drawing on it.
        if (text != null && !"".equals(text)) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Draws on a new ARGB_8888 bitmap the same size as the icon, so the text sits on top
            // of the original image.
            bitmapCreate = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapCreate);
            Paint paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            // "0" is drawn in red, and any other count in green.
            if ("0".equals(text)) {
                paint.setColor(Color.parseColor("#DD4129"));
            } else {
                paint.setColor(Color.parseColor("#00B601"));
            }
            paint.setTextSize(24f);
            float textWidth = paint.measureText(text);

            // Roughly centres the text: with width 60 and textWidth 14, x = (60 − 14 − 2) / 2 =
            // 22, and the baseline sits at half the height.
            canvas.drawText(text, (width - textWidth - 2) / 2, (height) / 2, paint);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } else {
            bitmapCreate = bitmap;
        }

        return bitmapCreate;
    }

}
