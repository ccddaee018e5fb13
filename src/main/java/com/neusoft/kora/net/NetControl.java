/*
 * Maps integer request codes to endpoint URLs, posts requests asynchronously through NetUtils, and
 * relays the results to one HttpListener, tagged with the code of the latest request. Callers
 * construct it with a Context, set a listener, then call sendRequest. NetUtils calls back onFinish
 * or onError on this object, which posts to the main looper when mIsRunInMain is true and
 * otherwise delivers on the calling thread. requestDatas is a second path that sends JSON built
 * from RequestData, or in demo mode schedules data after one second. Demo mode, token and phone
 * are static and shared by every instance.
 */
package com.neusoft.kora.net;

import android.content.Context;
import android.os.Handler;

import com.neusoft.kora.utils.L;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 网络访问管理类,负责接口调用
 *
 */
public class NetControl implements NetListener {
    public  static final int DEFAULT_ID=0;//均不用

    /**
     * Request codes passed to sendRequest. getUrlWithCode has a case for each KORA_ code, and the
     * same value comes back as requestId in HttpListener callbacks, so the codes must stay
     * distinct; duplicate case labels would not compile.
     */
    public static final int KORA_IDENTIFY = 115;//获取验证码
    public static final int KORA_REGISTER = 101;//注册
    public static final int KORA_LOGIN = 100;//登录
    public static final int KORA_RESET_PWD = 118;//修改密码
    public static final int KORA_REGIONCLIENT = 125;//设备标识登入
    public static final int KORA_DELETE_ORDER = 102;//删除订单
    public static final int KORA_AUDIT_INFO_UPDATE = 112;//审核信息信息上传
    public static final int KORA_BRANCH_LIST = 111;//获取网点列表
    public static final int KORA_CAR_IN_BRANCH = 110;//获取可用车辆
    public static final int KORA_CAR_INFO = 109;//车辆详细
    public static final int KORA_ORDER = 108;//预约
    public static final int KORA_TAKE_CAR = 107;//取车
    public static final int KORA_RETURN_CAR = 106;//还车
    public static final int KORA_CUR_ORDER = 105;//订单详情
    public static final int KORA_CANCEL_ORDER = 104;//取消订单
    public static final int KORA_ORDER_LIST = 103;//历史订单列表
    public static final int KORA_HIS_ORDER = 116;//历史订单详细

    public static final int KORA_ORDER_MYORDER = 119;//我的订单
    public static final int KORA_ORDER_CONTROLVEHICLE = 120; // 车辆控制
    public static final int KORA_ORDER_COMMANDRESULT = 121; // 指令下发
    public static final int KORA_GETMYORDERSTATUS = 122; // 获取我的订单状态

    public static final int KORA_TUI_YAJIN = 123; //申请退押金

    public static final int KORA_MESSAGE_HISTORY_LIST = 124; //推送历史记录



    public static final int KORA_USER_INFO = 113;//获取用户信息
    public static final int KORA_UPDATE_USER_INFO=114;//更新用户信息

    public static final int KORA_POWER_STARTCHARGE = 126; // 开始充电接口
    public static final int KORA_POWER_STOPCHARGE = 127; // 停止充电接口



    public static final int KORA_CHARGEORDER_FINDHISTORY = 129; //充电历史订单查询接口
    public static final int KORA_CHARGEORDER_GETDETAIL = 130; //充电订单详情查询接口
    public static final int KORA_CHARGEORDER_GETINFO = 131; //充电订单实时查询接口

    public static final int KORA_MYORDER_GETDETAIL = 132; //我的订单查询接口



    public static final int KORA_POWER_CANCELCHARGE = 133; // 取消充电订单
    public static final int KORA_FEEDBACK_SUBMIT = 134; // 意见反馈接口
    public static final int KORA_RECHARGE_CREATERECHANGEORDER = 135; // 押金充值订单
    public static final int KORA_RENTALSHOP_VEHICLEANDPILECOUNT = 136; // 查询网点下的车辆数和电桩数
    public static final int KORA_PILE_FINDLIST2 = 137; // 查询网点下可用车辆数据
    public static final int KORA_PILE_FINDLIST3 = 138; // 查询网点下可用电桩数据
    public static final int KORA_ACCOUNT_DEPOSITSYNCNOTICE = 139 ; //押金充值同步通知接口

    public static final int KORA_HELP_LIST = 140 ; //帮助中心用户协议查询接口



    /**
     * Set by the constructors; true makes every callback hop to the main looper of mContext.
     */
    private boolean mIsRunInMain = true;//是否主线程
    /**
     * Static, so setDemoMode switches every instance at once, including one with a request in
     * flight; onCancel reads it at cancel time.
     */
    private static boolean mIsDemo = false;
    private HttpListener httpListener;
    private Context mContext;
    /**
     * Used only in demo mode: holds the delayed demo runnable and is cleared when that runnable
     * ends or is cancelled.
     */
    private Handler mHandler = null;
    private Runnable mDemoRun = null;
    /**
     * NetUtils for the latest request; it is replaced per request and nulled by onCancel.
     */
    private NetUtils mNet = null;
    /**
     * Parameter table of the latest requestCommon call.
     */
    private Hashtable<String, String> hashTableData = new Hashtable<String, String>();
    /**
     * Process-wide session values kept in statics, so every NetControl and caller sees the same
     * token and phone.
     */
    private static String token = "";
    private static String phone="";
    public static String getPhone() {
        return phone;
    }

    public static void setPhone(String phone) {
        NetControl.phone = phone;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        NetControl.token = token;
    }


    /**
     * Callbacks are delivered on the main thread by default.
     */
    public NetControl(Context context) {
        onInitWithPrivate(context, true);
    }

    /**
     * Pass false to receive HttpListener callbacks on whatever thread NetUtils reports from.
     */
    public NetControl(Context context, boolean isRunInMain) {
        onInitWithPrivate(context, isRunInMain);
    }

    /**
     * 设置Demo模式
     *
     * @param isDemo true：Demo，false：API
     */
    public static void setDemoMode(boolean isDemo) {
        // Takes effect for the next requestDatas or onCancel on any instance.
        mIsDemo = isDemo;
    }

    /**
     * 获得Demo模式
     *
     * @return
     */
    public static boolean getDemoMode() {
        return mIsDemo;
    }

    /**
     * Shared by both constructors; the Context is kept only to reach its main looper.
     */
    private void onInitWithPrivate(Context context, boolean isRunInMain) {
        this.mContext = context;
        this.mIsRunInMain = isRunInMain;
    }

    public HttpListener getHttpListener() {
        return httpListener;
    }

    public void setHttpListener(HttpListener httpListener) {
        this.httpListener = httpListener;
    }

    /**
     * Log label of the most recent URL lookup; a code with no case leaves the previous label in
     * place.
     */
    private String apiName = "";

    /**
     * Starts from ActionConst.httpserverIp, read at call time, and appends the path for the code.
     * For example, KORA_LOGIN (100) yields httpserverIp + "/services/user/login". An unknown code
     * such as DEFAULT_ID returns the bare base path.
     */
    private String getUrlWithCode(int requestCode) {
        String result = ActionConst.httpserverIp;
        switch (requestCode) {
            case KORA_LOGIN:
                apiName = "用户登录接口";
                result += "/services/user/login";
                break;

            case KORA_REGISTER:
                apiName = "注册接口";
                result += "/services/user/regist";
                break;

            case KORA_DELETE_ORDER:
                apiName = "删除订单";
                result += "/services/order/deleteOrder";
                break;

            case KORA_ORDER_LIST:
                apiName = "历史订单列表";
                result += "/services/rentalOrder/findHistory";
                break;

            case KORA_CANCEL_ORDER:
                apiName = "取消订单";
                result += "/services/rentalOrder/cancel";
                break;

            case KORA_CUR_ORDER:
                apiName = "订单详细";
                result += "/services/order/getCurrentOrder";
                break;

            case KORA_RETURN_CAR:
                apiName = "还车";
                result += "/services/rentalOrder/returnVehicle";
                break;
            case KORA_TAKE_CAR:
                apiName = "取车";
                result += "/services/order/takeCar";
                break;
            case KORA_ORDER:
                apiName = "预约车辆";
                result += "/services/rentalOrder/create";
                break;
            case KORA_CAR_INFO:
                apiName = "车辆详细信息";
                result += "/services/car/getCarDetailInfo";
                break;
            case KORA_CAR_IN_BRANCH:
                apiName = "获取可用车辆";
                result += "/services/branch/getCarInBranchList";
                break;
            case KORA_BRANCH_LIST:
                apiName = "获取网点信息";
                result += "/services/thirdparty/findRentalShop";
                break;
            case KORA_AUDIT_INFO_UPDATE:
                apiName = "审核信息上传";
                result += "/services/user/validation";
                break;
            case KORA_USER_INFO:
                apiName = "用户信息获取";
                result += "/services/user/getUserInfo";
                break;
            case KORA_UPDATE_USER_INFO:
                apiName = "用户信息更新";
                result += "/services/register/updateUserInfo";
                break;
            case KORA_IDENTIFY:
                apiName = "获取验证码";
                result += "/services/indentify/getVerifyCode";
                break;
            case KORA_HIS_ORDER:
                apiName = "历史订单详细";
                result += "/services/rentalOrder/getDetail";
                break;

            case KORA_RESET_PWD:
                apiName = "重置密码";
                result += "/services/user/resetPassword";
                break;
            case KORA_ORDER_MYORDER:
                apiName = "我的订单";
                result += "/services/order/getMyOrderDetail";
                break;
            case KORA_ORDER_CONTROLVEHICLE:
                apiName = "车辆控制";
                result += "/services/vehicleControl/sendCommand";
                break;
            case KORA_ORDER_COMMANDRESULT:
                apiName = "指令下发";
                result += "/services/order/commandResult";
                break;
            case KORA_GETMYORDERSTATUS:
                apiName = "获取我的订单状态";
                result += "/services/myOrder/checkUncompletedOrder";
                break;
            case KORA_TUI_YAJIN:
                apiName = "申请退押金";
                result += "/services/account/applyForRefund";
                break;

            case KORA_MESSAGE_HISTORY_LIST:
                apiName = "推送历史记录";
                result += "/services/message/findHistory";
                break;
            case KORA_REGIONCLIENT:
                apiName = "设备标识登入接口";
                result += "/services/device/regist";
                break;
            case KORA_POWER_STARTCHARGE:
                apiName = "开始充电命令控制接口";
                result += "/services/power/startCharge";
                break;
            case KORA_POWER_STOPCHARGE:
                apiName = "停止充电命令控制接口";
                result += "/services/power/stopCharge";
                break;
            case KORA_CHARGEORDER_FINDHISTORY:
                apiName = "充电历史订单查询";
                result += "/services/chargeOrder/findHistory";
                break;
            case KORA_CHARGEORDER_GETDETAIL:
                apiName = "充电订单详情查询";
                result += "/services/chargeOrder/getDetail";
                break;
            case KORA_CHARGEORDER_GETINFO:
                apiName = "充电订单实时查询接口";
                result += "/services/chargeOrder/getLivingInfo";
                break;

            case KORA_MYORDER_GETDETAIL:
                apiName = "我的订单查询接口";
                result += "/services/myOrder/getDetail";
                break;

            case KORA_POWER_CANCELCHARGE:
                apiName = "取消充电订单";
                result += "/services/power/cancelCharge";
                break;
            case KORA_FEEDBACK_SUBMIT:
                apiName = "意见反馈接口";
                result += "/services/feedback/submit";
                break;
            case KORA_RECHARGE_CREATERECHANGEORDER:
                apiName = "押金充值订单";
                result += "/services/account/depositRecharge";
                break;
            case KORA_RENTALSHOP_VEHICLEANDPILECOUNT:
                apiName = "查询网点下的车辆数和电桩数";
                result += "/services/rentalShop/getVehicleAndPileCount";
                break;
            case KORA_PILE_FINDLIST2:
                apiName = "查询网点下可用车辆数据";
                result += "/services/rentalShop/findVehicle";
                break;
            case KORA_PILE_FINDLIST3:
                apiName = "查询网点下可用电桩数据";
                result += "/services/rentalShop/findPile";
                break;

            case KORA_ACCOUNT_DEPOSITSYNCNOTICE:
                apiName = "押金充值同步通知接口";
                result += "/services/account/depositSyncNotice";
                break;

            case KORA_HELP_LIST:
                apiName = "帮助中心用户协议查询接口";
                result += "/services/helpcenter/find";
                break;



            // No path is appended, so the request still goes to the base URL.
            default:
                break;
        }

        L.i("调用接口：" + apiName);

        return result;
    }

    /**
     * 统一请求接口
     *
     * @param requestCode   请求代码
     * @param requestParams 请求参数
     */
    public void sendRequest(int requestCode, Hashtable<String, String> requestParams) {
        requestCommon(requestCode, requestParams);
    }

    /**
     * Code of the last request issued, read by the callbacks when they fire. If a second request
     * starts before the first returns, both results carry the second code.
     */
    protected int mRequestId = 0;

    public void requestCommon(int requestCode, Hashtable<String, String> requestParams) {
        // Recorded before the network call so the callbacks, which may run on another thread, can
        // tag their result.
        mRequestId = requestCode;
        hashTableData = requestParams;
        String url = getUrlWithCode(requestCode);
        L.i("请求地址：" + url);
        // Logs only the parameter names, not their values; a null table logs null.
        L.i("请求参数：" + (requestParams == null ? null : requestParams.keySet()));

        // A new NetUtils is made per call and the previous one is dropped without being cancelled;
        // call onCancel first to stop it.
        mNet = new NetUtils(url, 1);

        mNet.setUrl(url);
        mNet.setPostData(requestParams);

        // Registers this object so NetUtils results come back through onFinish and onError below.
        mNet.setListense(this);
        mNet.requestWithAsyn();
    }

    /**
     * Path for RequestData. Demo mode feeds DemoModel data back after a delay; otherwise the JSON
     * from BuildControl goes to the URL chosen by servicetype. It does not set mRequestId, so
     * callbacks carry whatever code the last requestCommon left.
     */
    protected void requestDatas(final RequestData requestData) {
        if (L.isDebug) {
            L.i("--------------------------------------------------");
            L.i("[Params]:" + requestData.toString());
            L.i("--------------------------------------------------");
        }

        if (mIsDemo) {
            // Created on the calling thread, so that thread needs a Looper; the runnable runs on
            // it after 1000 ms.
            mHandler = new Handler();
            mDemoRun = new Runnable() {
                @Override
                public void run() {
                    String result = DemoModel.getDemoData(requestData);

                    // A null result is reported as error code 0. Otherwise the text is wrapped in
                    // a stream so it follows the same onFinish(InputStream) path as a network
                    // response.
                    if (result != null) {
                        ByteArrayInputStream buf = new ByteArrayInputStream(result.getBytes());
                        onFinish(buf);
                    } else {
                        onError(0);
                    }

                    // Clearing the handler marks the demo request done, so a later onCancel has
                    // nothing to remove.
                    mHandler = null;
                }
            };

            mHandler.postDelayed(mDemoRun, 1000);
        } else {

            // 组装参数
            BuildControl bControl = new BuildControl();
            // Produces the reqHeader/reqBody JSON string. getHttpUrl below also needs a non-null
            // servicetype.
            String paramsString = bControl.buildRequest(requestData);

            // 网络访问
            mNet =new NetUtils(paramsString, 1);

            L.i("paramsString=" + paramsString);
            String httpurl=getHttpUrl(requestData.getServicetype());

            L.i("httpurl=" + httpurl);
            mNet.setUrl(httpurl);
            // The JSON is sent as the request text, whereas requestCommon passes its parameter
            // table through setPostData.
            mNet.setRequestStr(paramsString);
            mNet.setListense(this);
            mNet.requestWithAsyn();

        }
    }


    /**
     * (非 Javadoc)
     * <p/>
     * Title: onCancel
     * 取消
     *
     * @see com.neusoft.kora.net.NetListener#onCancel()
     */
    @Override
    public void onCancel() {
        // The mode is read now, not when the request was made.
        if (mIsDemo) {
            if (mHandler != null) {
                // Removes the pending demo runnable, so neither callback fires.
                mHandler.removeCallbacks(mDemoRun);
                mHandler = null;
            }
        } else {
            if (mNet != null) {
                // Delegates to NetUtils; nulling the reference makes a second onCancel do nothing.
                mNet.cancelRequest();
                mNet = null;
            }
        }

    }

    /**
     * (非 Javadoc)
     * <p/>
     * Title: onError
     * 错误信息回调
     *
     * @param errorCode 错误代码
     * @see com.neusoft.kora.net.NetListener#onError(int)
     */
    @Override
    public void onError(final int errorCode) {
        // Captured now, so the posted runnable reports the code current when the error arrived
        // even if another request starts before it runs.
        final int requestId = mRequestId;
        if (mIsRunInMain) {
            // 初始化主线程
            final Handler handler = new Handler(mContext.getMainLooper());

            // 发送信息到主线程
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 创建解析类并解析数据
                    ParseControl pControl = new ParseControl();
                    // parseError only wraps the code, so the listener gets the same number
                    // NetUtils reported.
                    final ErrorData eData = pControl.parseError(errorCode);
                    if (httpListener != null) {
                        // 消息送出
                        httpListener.onError(requestId, eData);
                    }
                }

            });
        } else {
            // 创建解析类并解析数据
            ParseControl pControl = new ParseControl();
            final ErrorData eData = pControl.parseError(errorCode);

            if (httpListener != null) {
                // 消息送出
                httpListener.onError(mRequestId, eData);
            }
        }
    }

    /**
     * (非 Javadoc)
     * <p/>
     * Title: onFinish
     * 成功信息回调
     *
     * @param data 返回数据流
     * @see com.neusoft.kora.net.NetListener#onFinish(java.io.InputStream)
     */
    @Override
    public void onFinish(final InputStream data) {
        // Same capture as in onError: the code current at arrival is used even if the runnable
        // runs later.
        final int requestId = mRequestId;
        if (mIsRunInMain) {
            // 初始化主线程
            final Handler handler = new Handler(mContext.getMainLooper());

            // 发送信息到主线程
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 创建解析类并解析数据
                    ParseControl pControl = new ParseControl();
                    // The stream is read here, so with mIsRunInMain the whole response is read on
                    // the main thread; a read failure gives an empty string.
                    final String resData = pControl.parseResults(data);


                    if (httpListener != null) {
                        // 消息送出
                        httpListener.onFinish(requestId, resData);
                    }
                }

            });
        } else {
            // 创建解析类并解析数据
            ParseControl pControl = new ParseControl();
            // Read on the NetUtils callback thread, with the same empty-string result on an
            // IOException.
            final String resData = pControl.parseResults(data);
            if (httpListener != null) {
                // 消息送出
                httpListener.onFinish(mRequestId, resData);
            }
        }
    }

    /**
     * Only "0001" adds a path (httpserverIp + "/mass/api/login.json"); any other type returns the
     * base path. A null type throws from equals.
     */
    private String getHttpUrl(String servicetype) {
        String httpurl = ActionConst.httpserverIp;
        if (servicetype.equals("0001")) {
            httpurl = httpurl + "/mass/api/login.json";
        }

        return httpurl;
    }

    /**
     * Variant for a response that is already text: it passes the string through unparsed, with the
     * same thread rule and request-code capture as onFinish(InputStream).
     */
    @Override
    public void onFinish(final String data) {
        final int requestId = mRequestId;
        if (mIsRunInMain) {
            // 初始化主线程
            final Handler handler = new Handler(mContext.getMainLooper());

            // 发送信息到主线程
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (httpListener != null) {
                        // 消息送出
                        httpListener.onFinish(requestId, data);
                    }
                }

            });
        } else {
            if (httpListener != null) {
                // 消息送出
                httpListener.onFinish(mRequestId, data);
            }
        }
    }
}
