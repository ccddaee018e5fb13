// Stand-in for the Alipay (支付宝) mobile SDK com.alipay.sdk.app.PayTask. No payment is made: pay()
// answers "not paid" (resultStatus 6001, user cancelled) unless a test has called setPaidForTest(true),
// then it answers paid (9000) with the order echoed back as the SDK does.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid = false;

	/** Test hook: true makes every later pay() succeed. */
	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	public PayTask(Activity activity) {
	}

	/** Blocking call (run it off the main thread); returns "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
