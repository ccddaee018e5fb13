// Stand-in for the Getui (个推) push SDK com.igexin.sdk.PushManager. initialize() registers at once and
// hands the app its client id as the SDK does: a broadcast with action ACTION (the manifest routes it to
// the app's receiver), extras "action" = 10002 and "clientid". The client id is made once per install.
// No push server: payloads (action 10001) arrive only if someone sends that broadcast.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	public static final String ACTION = "com.igexin.sdk.action.kora";
	private static final PushManager instance = new PushManager();
	private String clientId;

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences sp = context.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
		clientId = sp.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}

	/** The receipt goes out only once registered and for a message that names its task and id. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return clientId != null && taskid != null && messageid != null;
	}
}
