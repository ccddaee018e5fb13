package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.neusoft.kora.imagecache.ImageCacheManager;
import com.neusoft.kora.net.ActionConst;
import com.neusoft.kora.service.CarFunctionService;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.MyHistoryOrderActivity;
import com.neusoft.kora.ui.MyOrderActivity;
import com.neusoft.kora.ui.OrderDetailChargingNewActivityCancel;
import com.neusoft.kora.ui.OrderDetailNewActivityCancel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The current order and its actions, live charging, history and details. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppHost {

	/** Reserved, in use and unpaid car orders with the car's picture; unlock after a confirm, lock, find; return; pay. */
	@Test
	public void carOrderFromReservationToPayment() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		final MyOrderActivity act = myOrder();
		waitFor(() -> "取消订单".equals(text(act, R.id.buttontv)));
		waitFor(() -> pictureWidth(act) == 120);
		assertEquals("比亚迪e5 辽A·D1001 沈阳站网点 ￥15.00 ￥0.00 预约时间",
				texts(act, R.id.tv, R.id.info, R.id.take_brunch, R.id.jg1, R.id.infozwjg) + " " + row(act, 0, R.id.tv2));
		act.findViewById(R.id.llb1).performClick();
		confirm();
		waitFor(() -> "还车".equals(text(act, R.id.buttontv)));
		assertEquals("解锁成功", toast());
		assertEquals("使用中 取车时间", text(act, R.id.tv_state) + " " + row(act, 1, R.id.tv2));
		waitFor(() -> "1分钟 ￥15.00".equals(texts(act, R.id.infodqxhlc, R.id.infozwjg)));
		act.findViewById(R.id.llb2).performClick();
		waitFor(() -> "落锁成功".equals(toast()));
		act.findViewById(R.id.llb3).performClick();
		waitFor(() -> "寻车成功".equals(toast()));
		act.findViewById(R.id.buttontv).performClick();
		confirm();
		waitFor(() -> "立即支付".equals(text(act, R.id.buttontv)));
		assertEquals("还车成功", toast());
		assertEquals("未支付 ￥15.00", texts(act, R.id.tv_state, R.id.infozwjg));
		waitFor(() -> pictureWidth(act) == 120);
		assertEquals(1, server.picturesServed()); // fetched once, then from the cache
		act.findViewById(R.id.buttontv).performClick();
		assertPay(act, "15.00", "1");
	}

	/** Cancelling a reservation (104) or a charging order not yet started (133) tells the app and closes. */
	@Test
	public void cancelReservationAndChargingOrder() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		final MyOrderActivity car = myOrder();
		waitFor(() -> "取消订单".equals(text(car, R.id.buttontv)));
		car.findViewById(R.id.buttontv).performClick();
		confirm();
		waitFor(car::isFinishing);
		assertEquals("订单取消成功", toast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action_update_order".equals(i.getAction())));
		call("power/startCharge", "sedevId=P1002");
		final MyOrderActivity charge = myOrder();
		waitFor(() -> shows(charge, R.id.infozwjg1, "准备计费"));
		assertEquals("沈阳站2号桩 SYZ-02 ￥1.20 取消订单", texts(charge, R.id.tv, R.id.info, R.id.dj, R.id.buttontv));
		charge.findViewById(R.id.buttontv).performClick();
		confirm();
		waitFor(charge::isFinishing);
		assertEquals("订单取消成功", toast());
	}

	/** Live charging through CarFunctionService's polls (131), stop (127), paying the settled order. */
	@Test
	public void chargingRunsLiveStopsAndPays() throws Exception {
		signIn();
		call("power/startCharge", "sedevId=P1001");
		final MyOrderActivity act = myOrder();
		waitFor(() -> shows(act, R.id.infozwjg1, "准备计费"));
		server.passTime(5000 + 3600000);
		act.findViewById(R.id.buttontv).performClick();
		confirm();
		waitFor(() -> "当前订单状态不能取消".equals(toast()));
		assertTrue(!act.isFinishing());
		pull(act.findViewById(R.id.refresh_root));
		waitFor(() -> "结束充电".equals(text(act, R.id.buttontv)));
		assertEquals("正在充电 60.00", texts(act, R.id.tv_state, R.id.dqgl));
		final String first = text(act, R.id.cdsc);
		assertTrue(first, first.startsWith("01:00:"));
		waitFor(() -> !first.equals(text(act, R.id.cdsc)));
		double kwh = num(text(act, R.id.hdl));
		server.passTime(3600000);
		act.cfs.chargeOrderGetInfo();
		waitFor(() -> num(text(act, R.id.hdl)) > kwh + 59);
		assertEquals(String.format("￥%.2f", 1.6 * num(text(act, R.id.hdl))), text(act, R.id.infozwjg));
		act.findViewById(R.id.buttontv).performClick();
		confirm();
		waitFor(() -> shows(act, R.id.tv_state, "正在结束充电"));
		assertEquals("已停止计费,等待结算", toast());
		server.passTime(5000);
		pull(act.findViewById(R.id.refresh_root));
		waitFor(() -> "立即支付".equals(text(act, R.id.buttontv)));
		assertEquals("未支付 实付费用", texts(act, R.id.tv_state, R.id.infozwjg1));
		String price = text(act, R.id.infozwjg).substring(1);
		act.findViewById(R.id.buttontv).performClick();
		assertPay(act, price, "2");
	}

	/** The service's one-second tick goes on when it is stopped and started again within that second. */
	@Test
	public void serviceTicksAfterAQuickStopAndStart() throws Exception {
		final int[] ticks = { 0 };
		Handler tick = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ticks[0]++;
			}
		};
		carService.stopCommunication();
		carService.startCommunication(null, null, 0, tick);
		waitFor(() -> ticks[0] >= 2);
	}

	/** No order shows the empty panel; a pull after the maximum rental time shows billing ended; returning from there. */
	@Test
	public void emptyPanelThenBillingEnded() throws Exception {
		signIn();
		final MyOrderActivity act = myOrder();
		waitFor(() -> act.findViewById(R.id.nofindresult_rl).getVisibility() == View.VISIBLE);
		call("rentalOrder/create", "vehicleId=V1001");
		call("vehicleControl/sendCommand", "command=1&orderId=" + orderId());
		server.passTime(1440 * 60000L);
		pull(act.findViewById(R.id.refresh_root));
		waitFor(() -> "还车".equals(text(act, R.id.buttontv)));
		assertEquals("终止计费", text(act, R.id.tv_state));
		assertEquals(View.GONE, act.findViewById(R.id.nofindresult_rl).getVisibility());
		assertEquals("1441分钟 ￥720.50", texts(act, R.id.infodqxhlc, R.id.infozwjg));
		act.findViewById(R.id.buttontv).performClick();
		waitFor(() -> "立即支付".equals(text(act, R.id.buttontv)));
		assertEquals("还车成功", toast());
		assertEquals("￥720.50", text(act, R.id.infozwjg));
	}

	/** The order's details and a return answered while the screen is in the background (home) are shown when it comes back. */
	@Test
	public void repliesWhileStoppedShownOnReturn() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		call("vehicleControl/sendCommand", "command=1&orderId=" + orderId());
		ActivityController<MyOrderActivity> c;
		synchronized (server) { // the server stand-in answers nothing while the test holds it
			c = Robolectric.buildActivity(MyOrderActivity.class, new Intent(app, MyOrderActivity.class)).setup();
			c.pause().stop().saveInstanceState(new Bundle());
		}
		settle();
		c.restart().resume();
		final MyOrderActivity act = c.get();
		waitFor(() -> "还车".equals(text(act, R.id.buttontv)));
		synchronized (server) {
			act.findViewById(R.id.buttontv).performClick();
			confirm();
			c.pause().stop().saveInstanceState(new Bundle());
		}
		settle();
		c.restart().resume();
		waitFor(() -> "立即支付".equals(text(act, R.id.buttontv)));
		assertEquals("未支付", text(act, R.id.tv_state));
	}

	/** A charging step with no time is left out, the others listed, also when the fragment is shown again from the back stack. */
	@Test
	public void chargingStepsWithoutTimeAndFromBackStack() throws Exception {
		signIn();
		call("power/startCharge", "sedevId=P1002");
		server.passTime(5000);
		JsonObject reply = call("myOrder/getDetail", "");
		reply.getAsJsonObject("body").getAsJsonArray("chargeOperationSteps").get(1).getAsJsonObject().remove("chargeTime");
		server.replyOnce(132, reply.toString());
		final MyOrderActivity act = myOrder();
		waitFor(() -> "结束充电".equals(text(act, R.id.buttontv)));
		assertEquals(1, rows((ListView) act.findViewById(R.id.lv)));
		assertEquals("提交充电订单", row(act, 0, R.id.tv2));
		assertEquals(1, rows(overAndBack(act)));
	}

	/** A car order past the maximum rental time, shown again from the back stack, still lists its times. */
	@Test
	public void billingEndedStepsFromBackStack() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		call("vehicleControl/sendCommand", "command=1&orderId=" + orderId());
		server.passTime(1440 * 60000L);
		final MyOrderActivity act = myOrder();
		waitFor(() -> shows(act, R.id.tv_state, "终止计费"));
		assertEquals(2, rows(overAndBack(act)));
	}

	/** History's car tab from the menu (type "1"), 12 a page, the footer loading the next page; details by status. */
	@Test
	public void historyCarTabPagesAndOpensDetails() throws Exception {
		signIn();
		for (int i = 0; i < 11; i++) {
			call("rentalOrder/create", "vehicleId=V1002");
			call("rentalOrder/cancel", "orderId=" + orderId());
		}
		Activity map = launch(KoraActivity.class, new Intent());
		((ListView) map.findViewById(R.id.listTab)).performItemClick(null, 1, 1);
		final MyHistoryOrderActivity history = follow(map);
		final ListView lv = (ListView) history.findViewById(R.id.lv);
		assertEquals(View.GONE, history.findViewById(R.id.lv1).getVisibility());
		waitFor(() -> rows(lv) == 12);
		assertEquals("北汽EV160 辽A·D1002 已取消", row(lv, 1, R.id.sycl, R.id.cphm, R.id.state));
		footer(lv).performClick();
		waitFor(() -> rows(lv) == 13);
		assertEquals("比亚迪e5 已完成 38.00元", row(lv, 13, R.id.sycl, R.id.state, R.id.xfje));
		assertEquals(View.GONE, footer(lv).findViewById(R.id.xlistview_footer_content).getVisibility());
		lv.performItemClick(null, 1, 1);
		Activity cancelled = follow(history);
		assertEquals(OrderDetailNewActivityCancel.class, cancelled.getClass());
		assertEquals("北汽EV160 预约时间 订单取消", text(cancelled, R.id.tv) + " " + row(cancelled, 0, R.id.tv2) + " "
				+ row(cancelled, 1, R.id.tv3));
		lv.performItemClick(null, 13, 13);
		final Activity done = follow(history);
		waitFor(() -> "76".equals(text(done, R.id.infodqxhlc)));
		assertEquals("￥15.00 ￥23.00 ￥38.00 ￥38.00 沈阳站网点", texts(done, R.id.jg1, R.id.infozwjg, R.id.infoxfje, R.id.sfk, R.id.return_brunch));
		assertEquals("取车时间 2024-06-01 09:10:00", row(done, 1, R.id.tv2, R.id.tv3));
	}

	/** History's charging tab (129), its last page at once; charging details (130) with the steps, and the cancelled one. */
	@Test
	public void historyChargingTabOpensDetails() throws Exception {
		signIn();
		call("power/startCharge", "sedevId=P1002");
		call("power/cancelCharge", "orderId=" + orderId());
		Intent menu = new Intent(app, MyHistoryOrderActivity.class).putExtra("type", "1");
		final MyHistoryOrderActivity history = launch(MyHistoryOrderActivity.class, menu);
		waitFor(() -> rows((ListView) history.findViewById(R.id.lv)) > 0); // the car tab loaded, as a user sees it
		history.findViewById(R.id.image_stop).performClick();
		final ListView lv = (ListView) history.findViewById(R.id.lv1);
		waitFor(() -> rows(lv) == 2);
		assertEquals(View.GONE, footer(lv).findViewById(R.id.xlistview_footer_content).getVisibility());
		assertEquals("沈阳站2号桩 已取消", row(lv, 1, R.id.tcw, R.id.state));
		assertEquals("沈阳站网点 已完成 64.00元", row(lv, 2, R.id.cdwd, R.id.state, R.id.xfje));
		lv.performItemClick(null, 2, 2);
		final Activity done = follow(history);
		waitFor(() -> rows((ListView) done.findViewById(R.id.lv)) == 5);
		assertEquals("沈阳站1号桩 ￥1.60 00小时40分00秒 40.00度（千瓦.时） ￥64.00 ￥64.00", texts(done, R.id.tv, R.id.jg1, R.id.infocdsc, R.id.infohdl, R.id.infoxfje, R.id.sfk));
		assertEquals("支付完成 2024-06-02 14:45:00", row(done, 4, R.id.tv2, R.id.tv3));
		lv.performItemClick(null, 1, 1);
		Activity cancelled = follow(history);
		assertEquals(OrderDetailChargingNewActivityCancel.class, cancelled.getClass());
		assertEquals("沈阳站2号桩 订单开始 订单取消", text(cancelled, R.id.tv) + " " + row(cancelled, 0, R.id.tv2) + " "
				+ row(cancelled, 1, R.id.tv3));
	}

	/** The image cache answers each caller with its own picture, also while an earlier download is still running. */
	@Test
	public void pictureGoesToTheCallerThatAskedForIt() throws Exception {
		ImageCacheManager icm = new ImageCacheManager(app);
		String url = ActionConst.httpserver + "/kora_upload_files/vehicle/car.png?";
		List<String> got = new ArrayList<String>();
		for (final String caller : new String[] { "first", "second" }) {
			icm.getBitmap(url + caller, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					got.add(caller + " " + ((Bitmap) msg.getData().getParcelable("picture")).getWidth());
				}
			});
		}
		waitFor(() -> got.size() == 2);
		Collections.sort(got);
		assertEquals("[first 120, second 120]", got.toString());
	}

	/** The width of the car picture my order shows: 120 px is the server's picture, 90 px the layout's own. */
	private int pictureWidth(Activity act) {
		Drawable picture = ((ImageView) act.findViewById(R.id.img)).getDrawable();
		return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
	}

	private MyOrderActivity myOrder() {
		return launch(MyOrderActivity.class, new Intent(app, MyOrderActivity.class));
	}

	private void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
	}

	/** PayActivity was opened for the current order with the price and type. */
	private void assertPay(Activity act, String price, String type) throws Exception {
		Intent pay = shadowOf(act).getNextStartedActivity();
		assertEquals(String.join(" ", ".ui.PayActivity 支付", SEED_PHONE, price, orderId(), type), String.join(" ",
				pay.getComponent().getShortClassName(), pay.getStringExtra("subject"), pay.getStringExtra("body"),
				pay.getStringExtra("price"), pay.getStringExtra("out_trade_no"), pay.getStringExtra("type")));
	}

	private String orderId() throws Exception {
		return call("myOrder/getDetail", "").getAsJsonObject("body").get("orderId").getAsString();
	}

	/** Shows another fragment over the order's and goes back to it, as the back stack does; then the order's step list. */
	private static ListView overAndBack(Activity act) {
		FragmentManager fm = act.getFragmentManager();
		fm.beginTransaction().replace(R.id.framelayout, new Fragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		return (ListView) act.findViewById(R.id.lv);
	}

	/** Pulls the view down and lets go, as a finger would. */
	private void pull(View v) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 50, 10 + 400 * i, 0));
		}
	}

	private static boolean shows(Activity act, int id, String text) {
		View v = act.findViewById(id);
		return v != null && text.equals(((TextView) v).getText().toString());
	}

	private static double num(String text) {
		return Double.parseDouble(text.replaceAll("^\\D*([0-9.]+).*$", "$1"));
	}

	private static int rows(ListView lv) {
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View footer(ListView lv) {
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** The texts of the views, joined by spaces. */
	private static String texts(Activity act, int... ids) {
		return join(act.getWindow().getDecorView(), ids);
	}

	/** The row at the list's position, header included. */
	private static String row(ListView lv, int position, int... ids) {
		return join(lv.getAdapter().getView(position, null, lv), ids);
	}

	private static String row(Activity act, int position, int... ids) {
		return row((ListView) act.findViewById(R.id.lv), position, ids);
	}

	private static String join(View root, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(b.length() > 0 ? " " : "").append(((TextView) root.findViewById(id)).getText());
		}
		return b.toString();
	}
}
