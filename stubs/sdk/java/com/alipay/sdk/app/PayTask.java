// Stand-in for the Alipay (支付宝) mobile SDK com.alipay.sdk.app.PayTask. No payment is made: pay()
// answers "not paid" (resultStatus 6001, user cancelled) unless a test has called setPaidForTest(true),
// then it answers paid (9000) with the order echoed back as the SDK does, after posting the trade notice
// (out_trade_no, trade_status TRADE_SUCCESS) to the order's notify_url, as Alipay's server would. A test
// may set the status the next pay() alone answers (answerNextForTest, e.g. 8000: result being confirmed).
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static volatile boolean paid = false;
	private static volatile String nextStatus;

	/** Test hook: true makes every later pay() succeed. */
	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	/** Test hook: the next pay() answers this resultStatus and nothing else; null: none. */
	public static void answerNextForTest(String resultStatus) {
		nextStatus = resultStatus;
	}

	public PayTask(Activity activity) {
	}

	/** Blocking call (run it off the main thread); returns "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo) {
		String status = nextStatus;
		nextStatus = null;
		if (status != null) {
			return "resultStatus={" + status + "};memo={};result={}";
		}
		if (paid) {
			String notifyUrl = field(orderInfo, "notify_url");
			if (notifyUrl != null) {
				notifyServer(notifyUrl, field(orderInfo, "out_trade_no"));
			}
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	private static String field(String orderInfo, String key) {
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : null;
	}

	private static void notifyServer(String notifyUrl, String outTradeNo) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(notifyUrl).openConnection();
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(("out_trade_no=" + URLEncoder.encode(outTradeNo, "UTF-8") + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
			out.close();
			c.getResponseCode();
			c.disconnect();
		} catch (IOException e) {
			// the merchant's server is down: Alipay would retry later; the payment itself stands
		}
	}
}
