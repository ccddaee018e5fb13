/*
 * Walks PayActivity through the PayTask SDK class, whose outcome tests switch with setPaidForTest
 * and answerNextForTest, and then the result screens that follow it. Each test builds an order or
 * a booking through call() against the fake server, clicks bt_pay, polls until the activity
 * finishes or a toast appears, then checks both the screens and the server state. Without either
 * hook pay() answers 6001, not paid; with the paid flag it answers 9000 and first posts
 * TRADE_SUCCESS to the order's notify_url, which is how the server learns of the payment.
 */
package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.amap.api.maps.MapView;
import com.google.gson.JsonObject;
import com.neusoft.kora.lib.XListView;
import com.neusoft.kora.ui.BranchDetailsNewActivity;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.LoginActivity;
import com.neusoft.kora.ui.MyHistoryOrderActivity;
import com.neusoft.kora.ui.MyOrderActivity;
import com.neusoft.kora.ui.PayActivity;
import com.neusoft.kora.ui.PayResultActivity;
import com.neusoft.kora.ui.PayResultActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** PayActivity through Alipay's stand-in, and the two result screens. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppHost {

	/** An order's payment of its own amount: unpaid by default to PayResultActivity, the order unchanged;
	 *  paid to PayResultActivity2, the server told, the order completed in history and a new booking allowed. */
	@Test
	public void payOrder() throws Exception {
		signIn();
		// Creating the order, sending command 1 and returning the vehicle leaves an order that
		// MyOrderActivity offers to pay.
		call("rentalOrder/create", "vehicleId=V1001");
		String id = call("myOrder/getDetail", "").getAsJsonObject("body").get("orderId").getAsString();
		call("vehicleControl/sendCommand", "command=1&orderId=" + id);
		call("rentalOrder/returnVehicle", "orderId=" + id);
		MyOrderActivity order = launch(MyOrderActivity.class, new Intent());
		waitFor(() -> "立即支付".equals(text(order, R.id.buttontv)));

		order.findViewById(R.id.buttontv).performClick();
		PayActivity pay = follow(order);
		assertEquals("支付", text(pay, R.id.tv_title));
		// The amount shown is the order's own charge, 15.00.
		assertEquals("￥15.00", text(pay, R.id.tv_pay_amt));
		// With no hook set, pay() answers 6001, so PayActivity finishes with the failure toast and
		// opens PayResultActivity.
		pay.findViewById(R.id.bt_pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals("支付失败", toast());
		PayResultActivity failed = follow(pay);
		assertEquals("支付失败", text(failed, R.id.tv_result));
		assertEquals("￥15.00", text(failed, R.id.tv_pay_amt));
		assertEquals("返回", text(failed, R.id.bt_pay));
		// The failure screen's button only finishes it and starts nothing.
		failed.findViewById(R.id.bt_pay).performClick();
		assertTrue(failed.isFinishing());
		assertNull(shadowOf(failed).getNextStartedActivity());
		// The failed attempt leaves the server's order at status 4.
		assertEquals("4", call("myOrder/getDetail", "").getAsJsonObject("body").get("orderStatus").getAsString());

		// From here on every pay() succeeds and notifies the server first.
		PayTask.setPaidForTest(true);
		order.findViewById(R.id.buttontv).performClick();
		PayActivity pay2 = follow(order);
		pay2.findViewById(R.id.bt_pay).performClick();
		waitFor(pay2::isFinishing);
		assertEquals("支付成功", toast());
		// A successful payment also finishes the order screen it came from.
		assertTrue(order.isFinishing());
		PayResultActivity2 paid = follow(pay2);
		assertEquals("支付成功", text(paid, R.id.tv_result));
		assertEquals("￥15.00", text(paid, R.id.tv_pay_amt));
		assertEquals("查看历史订单", text(paid, R.id.bt_pay));
		// The current-order lookup now answers 12, which ResultInfo maps to NO_DATA_ERROR: no
		// current order remains.
		assertEquals("12", call("myOrder/getDetail", "").get("result").getAsString());
		// The newest history entry is this order, with status 8 and an actual payment of 15.00.
		JsonObject done = call("rentalOrder/findHistory", "page=1&countPerPage=12").getAsJsonObject("body")
				.getAsJsonArray("historyRentalOrders").get(0).getAsJsonObject();
		assertEquals(id + " 8 15.00", done.get("orderId").getAsString() + " " + done.get("orderStatus").getAsString()
				+ " " + done.get("actualPayment").getAsString());
		// A new booking for V1002 answers 1, so the completed order no longer blocks booking.
		assertEquals("1", call("rentalOrder/create", "vehicleId=V1002").get("result").getAsString());
		paid.findViewById(R.id.bt_pay).performClick();
		// The button opens history with type "1" and broadcasts action_close_menu.
		Intent history = shadowOf(paid).getNextStartedActivity();
		assertEquals(MyHistoryOrderActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("1", history.getStringExtra("type"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action_close_menu".equals(i.getAction())));
	}

	/** Paying again after Alipay's "result being confirmed" (8000) kept the screen open: the same trade number, the order completed. */
	@Test
	public void payAgainAfterPendingResult() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		String id = call("myOrder/getDetail", "").getAsJsonObject("body").get("orderId").getAsString();
		call("vehicleControl/sendCommand", "command=1&orderId=" + id);
		call("rentalOrder/returnVehicle", "orderId=" + id);
		// PayActivity is launched directly with the order id as out_trade_no and price 15.00.
		Intent intent = new Intent(app, PayActivity.class).putExtra("subject", "支付").putExtra("body", SEED_PHONE)
				.putExtra("price", "15.00").putExtra("out_trade_no", id).putExtra("type", "1");
		PayActivity pay = launch(PayActivity.class, intent);
		// Only the next pay() answers 8000; the screen must stay open and show the confirming
		// toast.
		PayTask.answerNextForTest("8000");
		pay.findViewById(R.id.bt_pay).performClick();
		waitFor(() -> "支付结果确认中".equals(toast()));
		// The second attempt pays with the same trade number and completes the order, so the
		// current-order lookup answers 12.
		PayTask.setPaidForTest(true);
		pay.findViewById(R.id.bt_pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals("支付成功", toast());
		assertEquals("12", call("myOrder/getDetail", "").get("result").getAsString());
	}

	/** Booking with too little deposit: the shortfall paid, credited once (notice and the branch's sync), OK back to the branch, which books. */
	@Test
	public void topUpReturnsToBranch() throws Exception {
		// This account's deposit is short of what a booking needs.
		signIn("13900139000", "123456");
		KoraActivity map = launch(KoraActivity.class, new Intent());
		// Branch markers must be on the map before the branch list opens.
		waitFor(() -> !((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers().isEmpty());
		map.findViewById(R.id.btn_position).performClick();
		Activity list = follow(map);
		ListView rows = (ListView) list.findViewById(R.id.lv);
		// Position 1 of the branch list is expected to be 沈阳站网点.
		rows.performItemClick(null, 1, 1);
		BranchDetailsNewActivity branch = follow(list);
		assertEquals("沈阳站网点", text(branch, R.id.txt_name));
		XListView cars = (XListView) branch.findViewById(R.id.lv);
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() > 2);
		// Row 1's book button, then the dialog's confirm, makes the branch start PayActivity for
		// the shortfall.
		cars.getAdapter().getView(1, null, cars).findViewById(R.id.btn_ljyy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> shadowOf(branch).peekNextStartedActivity() != null);

		// peek leaves the intent queued for follow; the copy is kept to hand the result back
		// later.
		Intent payIntent = shadowOf(branch).peekNextStartedActivity();
		PayActivity pay = follow(branch);
		assertEquals("充值", text(pay, R.id.tv_title));
		assertEquals("￥500.00", text(pay, R.id.tv_pay_amt));
		PayTask.setPaidForTest(true);
		pay.findViewById(R.id.bt_pay).performClick();
		waitFor(pay::isFinishing);
		// A top-up finishes with RESULT_OK and opens no result screen of its own.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertNull(shadowOf(pay).getNextStartedActivity());

		// The result is delivered to the branch by hand with the original intent; the branch then
		// books and opens the booked screen.
		shadowOf(branch).receiveResult(payIntent, Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(branch).peekNextStartedActivity() != null);
		PayResultActivity booked = follow(branch);
		assertEquals("车辆预约成功", text(booked, R.id.tv_result));
		assertEquals("￥500.00", text(booked, R.id.tv_pay_amt));
		// The deposit on the server is 500.00, credited once.
		assertEquals("500.00", call("user/getUserInfo", "").getAsJsonObject("body").get("deposit").getAsString());
		booked.findViewById(R.id.bt_pay).performClick();
		assertEquals(MyOrderActivity.class.getName(),
				shadowOf(booked).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logged out, paying opens the login screen and pays nothing. */
	@Test
	public void payNeedsLogin() throws Exception {
		// Not signed in, and without price or body extras.
		Intent intent = new Intent(app, PayActivity.class);
		intent.putExtra("subject", "支付");
		intent.putExtra("out_trade_no", "100003");
		intent.putExtra("type", "1");
		PayActivity pay = launch(PayActivity.class, intent);
		pay.findViewById(R.id.bt_pay).performClick();
		settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
		// Nothing is paid, so no toast appears.
		assertNull(toast());
	}
}
