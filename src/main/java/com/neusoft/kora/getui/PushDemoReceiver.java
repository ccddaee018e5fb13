/*
 * Receives Getui push broadcasts and dispatches on the integer "action" extra. Action 10001
 * carries a pass-through message: the receiver sends a delivery receipt, decodes the payload bytes
 * to text, parses it as JSON into a GetuiResult and, for category "1" while the user is logged in,
 * posts a system notification. Action 10002 delivers the client id, which is stored in the static
 * Appinfo.cid. mNotification sets the shared mGetuiResult field that showNotification then reads,
 * so the two must run in that order. The notification is built from the activity AppManager
 * reports as current.
 */
package com.neusoft.kora.getui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.ui.AppManager;
import com.neusoft.kora.utils.L;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 继承 BroadcastReceiver, 编写自己的广播接收器.
 * 
 * @Description: 第三方应用自定义广播接收器
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PushDemoReceiver extends BroadcastReceiver {

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	@SuppressLint("SimpleDateFormat") private SimpleDateFormat sf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private GetuiResult mGetuiResult;
	public static StringBuilder payloadData = new StringBuilder();

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		// A bundle without an "action" key yields 0 from getInt, which falls through to the
		// default branch and is ignored.
		L.d("GetuiSdk", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			// The task and message ids identify the message in the receipt call; its boolean
			// result is only printed.
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用"
					+ (result ? "成功" : "失败"));

			if (payload != null) {
				// The String constructor decodes with the platform default charset, which is UTF-8
				// on Android.
				String data = new String(payload);
				System.out.println(data + "");
				mNotification(data);

			}
			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");

			// A later 10002 broadcast overwrites this static value.
			Appinfo.cid = cid;
			break;

		default:
			break;
		}
	}

	/**
	 * 创建通知方法
	 * 
	 */
	public void mNotification(String data) {
		// Any parse or notification error is caught and logged, so a malformed payload produces
		// no notification.
		try {
			Gson gson = new Gson();
			// Gson returns null for an empty string, which is why the result is null-checked
			// before use.
			mGetuiResult = gson.fromJson(data, GetuiResult.class);
			if(mGetuiResult!=null){
				if(mGetuiResult.getCategory() != null && "1".equals(mGetuiResult.getCategory())){
					// Category "1" messages that arrive while Appinfo.isLogin is false are dropped
					// without a notification.
					if(Appinfo.isLogin){
						showNotification();
					}
				}else if(mGetuiResult.getCategory() != null && "2".equals(mGetuiResult.getCategory())){
					if(mGetuiResult.getCategory() != null && "201".equals(mGetuiResult.getLevel())){
					}else if(mGetuiResult.getCategory() != null && "202".equals(mGetuiResult.getLevel())){
					}
				}
			}
		} catch (Exception e) {
			L.e("GetuiSdk", "mNotification() failed: " + e);
		}

	}

	/**
	 * Reads mGetuiResult, so mNotification must have parsed a message first; package name, system
	 * service and builder context all come from the current activity.
	 */
	private void showNotification() {
		RemoteViews bigView = new RemoteViews(AppManager.getAppManager()
				.currentActivity().getPackageName(), R.layout.notification_layout_big);
		mNotificationManager = (NotificationManager) AppManager
				.getAppManager().currentActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new NotificationCompat.Builder(AppManager
				.getAppManager().currentActivity())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(mGetuiResult.getTitle())
				.setContentText(mGetuiResult.getContent())
				.setDefaults(Notification.DEFAULT_ALL).build();
		// The expanded layout replaces the big view, and its title, time and content text views
		// are filled from the parsed message.
		mNotification.bigContentView = bigView;
		mNotification.bigContentView.setTextViewText(R.id.notify_title, mGetuiResult.getTitle());
		if (mGetuiResult.getDate() != null && !"".equals(mGetuiResult.getDate())) {
			// The date is taken as milliseconds since the epoch and formatted in the device time
			// zone; a non-numeric value throws NumberFormatException, which mNotification catches.
			mNotification.bigContentView.setTextViewText(R.id.notify_time,sf.format(new Date(Long.parseLong(mGetuiResult.getDate()))));
		}
		mNotification.bigContentView.setTextViewText(R.id.notify_content, mGetuiResult.getContent());
		// The id is always 0, so each new notification replaces the previous one.
		mNotificationManager.notify(0, mNotification);
	}

}
