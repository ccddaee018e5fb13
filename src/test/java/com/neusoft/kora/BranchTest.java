package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neusoft.kora.adapter.BranchListAdapter;
import com.neusoft.kora.adapter.CarForPilesadapter;
import com.neusoft.kora.adapter.CarForVehiclesdapter;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.data.car.CarForPiles;
import com.neusoft.kora.data.car.CarForVehicles;
import com.neusoft.kora.lib.XListView;
import com.neusoft.kora.ui.BranchDetailsNewActivity;
import com.neusoft.kora.ui.BranchListActivity;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.LoginActivity;
import com.neusoft.kora.ui.MyOrderActivity;
import com.neusoft.kora.ui.UserCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/** The branch list, branch details, booking a car, charging at a pile, navigation. */
@RunWith(RobolectricTestRunner.class)
public class BranchTest extends AppHost {

	/**
	 * Set by openMap(), either directly or lazily through details(); JUnit builds a new instance
	 * for each test, so every test starts with null here and opens its own map.
	 */
	private KoraActivity map;

	@Test
	public void branchListSortsByDistanceAndOpensDetails() throws Exception {
		// a fix about 100 m from 青年大街网点, so one branch is in metres
		setFix(41.7715, 123.4353);
		openMap();
		// The position button starts the branch list; follow() then launches whatever the map
		// started last.
		map.findViewById(R.id.btn_position).performClick();
		Activity list = follow(map);
		XListView lv = (XListView) list.findViewById(R.id.lv);
		String shown = "";
		// Builds a "name distance;" string per row, so the assertion below checks both the order
		// and each distance's format in one comparison.
		for (int i = 0; i < rows(lv); i++) {
			shown += ((TextView) row(lv, i).findViewById(R.id.title)).getText() + " " + ((TextView) row(lv, i).findViewById(R.id.jl2)).getText() + ";";
		}
		// Under a kilometre the distance is shown in metres (98米); from a kilometre up it is shown
		// in kilometres with one decimal.
		assertEquals("青年大街网点 98米;沈阳站网点 4.1公里;中街网点 4.3公里;北陵公园网点 7.5公里;浑南新区网点 10.2公里;",
				shown);
		// Clicks the second shown row, 沈阳站网点; opening its details also finishes the list, as the
		// isFinishing check asserts.
		lv.performItemClick(row(lv, 1), 2, 2);
		Activity details = follow(list);
		assertEquals("沈阳站网点", text(details, R.id.txt_name));
		assertTrue(list.isFinishing());

		// before the branches arrive the map passes no list: the empty panel shows
		Activity empty = launch(BranchListActivity.class, new Intent(map, BranchListActivity.class)
				.putExtra("list", (Serializable) null).putExtra("type", "1"));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nofindresult_rl).getVisibility());
		// rows() yields 0 when the list has no adapter at all, so this also passes if the empty
		// case never sets one.
		assertEquals(0, rows((XListView) empty.findViewById(R.id.lv)));
	}

	@Test
	public void detailsShowCountsTabsRefreshAndPaging() throws Exception {
		BranchDetailsNewActivity d = details("SY005");
		assertEquals("北陵公园网点", text(d, R.id.txt_name));
		assertTrue(text(d, R.id.txt_distance).startsWith("距离") && text(d, R.id.txt_distance).endsWith("公里"));
		// The details map shows only this branch's own marker.
		assertEquals(1, ((MapView) d.findViewById(R.id.map)).getMap().getMapScreenMarkers().size());
		assertEquals("13", text(d, R.id.tv_car));
		assertEquals("2", text(d, R.id.tv_lop));
		XListView cars = (XListView) d.findViewById(R.id.lv);
		// The first page holds 12 cars; the footer's click loads the next page, which adds one
		// (13), and a pull refreshes back to the first page of 12.
		assertEquals(12, rows(cars));
		assertEquals("荣威E50", ((TextView) row(cars, 0).findViewById(R.id.tv)).getText().toString());
		footer(cars).performClick();
		await(d);
		assertEquals(13, rows(cars));
		pull(cars);
		await(d);
		assertEquals(12, rows(cars));

		// Switching to the pile tab loads its own list, hence the await before reading lv1.
		d.findViewById(R.id.image_stop).performClick();
		await(d);
		XListView piles = (XListView) d.findViewById(R.id.lv1);
		assertEquals(View.VISIBLE, piles.getVisibility());
		assertEquals(View.GONE, cars.getVisibility());
		assertEquals(2, rows(piles));
		pull(piles);
		await(d);
		assertEquals(2, rows(piles));

		// a branch with nothing free: the tab stays empty and can be pulled again
		BranchDetailsNewActivity none = details("SY003");
		assertEquals("0", text(none, R.id.tv_car));
		XListView noCars = (XListView) none.findViewById(R.id.lv);
		assertEquals(0, rows(noCars));
		pull(noCars);
		await(none);
		assertEquals(0, rows(noCars));
	}

	/** A tab whose first load came back empty can be pulled to refresh, or dragged up to load more. */
	@Test
	public void refreshAndLoadMoreAfterAnEmptyFirstReply() throws Exception {
		// Runs twice with the gestures swapped: first refresh cars and load more piles, then the
		// reverse, so each tab is tried with both gestures.
		for (boolean refreshCars : new boolean[] { true, false }) {
			// Queues a one-off empty reply under 137; the assertion below shows the car tab then
			// starts with zero rows.
			server.replyOnce(137, "");
			BranchDetailsNewActivity d = details("SY005");
			XListView cars = (XListView) d.findViewById(R.id.lv);
			assertEquals(0, rows(cars));
			// true pulls down to refresh; false drags up at the list's end to load more.
			drag(cars, refreshCars);
			await(d);
			assertEquals(12, rows(cars));

			// Same for 138, after which the pile tab starts empty.
			server.replyOnce(138, "");
			d.findViewById(R.id.image_stop).performClick();
			await(d);
			XListView piles = (XListView) d.findViewById(R.id.lv1);
			assertEquals(0, rows(piles));
			drag(piles, !refreshCars);
			await(d);
			assertEquals(2, rows(piles));
		}
	}

	@Test
	public void bookingACarNeedsLoginThenOpensMyOrder() throws Exception {
		BranchDetailsNewActivity d = details("SY001");
		XListView cars = (XListView) d.findViewById(R.id.lv);
		// Signed out, the book button goes straight to the login screen instead of a dialog.
		row(cars, 0).findViewById(R.id.btn_ljyy).performClick();
		assertEquals(LoginActivity.class.getName(), started(d));
		// signIn() opens its own login screen; the details screen stays as it is, so its rows can
		// be clicked again.
		signIn();
		server.replyOnce(108, ""); // an empty reply is a network error
		row(cars, 0).findViewById(R.id.btn_ljyy).performClick();
		confirm("立即预约");
		// The first booking gets the empty reply queued above and shows the network-error toast.
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		row(cars, 0).findViewById(R.id.btn_ljyy).performClick();
		confirm("立即预约");
		// The second booking succeeds: the details screen finishes itself and opens
		// MyOrderActivity.
		waitFor(() -> d.isFinishing());
		assertEquals("车辆预约成功", toast());
		assertEquals(MyOrderActivity.class.getName(), started(d));
	}

	@Test
	public void uncheckedUserIsOfferedTheCheck() throws Exception {
		signIn("13800138001", "123456"); // 未审核
		BranchDetailsNewActivity d = details("SY001");
		XListView cars = (XListView) d.findViewById(R.id.lv);

		// 4109: not checked yet, the identity check is offered
		row(cars, 0).findViewById(R.id.btn_ljyy).performClick();
		confirm("立即预约");
		// After the booking dialog, a second dialog offers the identity check; confirm() returns
		// that dialog's message.
		assertEquals("您的身份尚未验证，验证通过后才能租车", confirm("立即验证"));
		assertEquals(UserCheckActivity.class.getName(), started(d));
	}

	@Test
	public void chargingAtAPileAndButtonsHideWithAnOrder() throws Exception {
		signIn();
		BranchDetailsNewActivity d = details("SY001");
		d.findViewById(R.id.image_stop).performClick();
		await(d);
		XListView piles = (XListView) d.findViewById(R.id.lv1);
		row(piles, 0).findViewById(R.id.btn_ljcd).performClick();
		confirm("立即充电");
		waitFor(() -> d.isFinishing());
		assertEquals("准备为您充电", toast());
		assertEquals(MyOrderActivity.class.getName(), started(d));

		// with that order unfinished the server refuses another, and its message is shown
		BranchDetailsNewActivity again = details("SY001");
		again.findViewById(R.id.image_stop).performClick();
		await(again);
		XListView piles2 = (XListView) again.findViewById(R.id.lv1);
		row(piles2, 0).findViewById(R.id.btn_ljcd).performClick();
		confirm("立即充电");
		waitFor(() -> "有未完成的订单，不能充电".equals(toast()));

		// the menu's order poll broadcasts the unfinished order: the rows' buttons hide, and show again
		app.sendBroadcast(new Intent("action_MenuActivity_MyOrderState").putExtra("MyOrderState", "1"));
		settle();
		// The buttons become INVISIBLE, not GONE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, row(piles2, 0).findViewById(R.id.btn_ljcd).getVisibility());
		assertEquals(View.INVISIBLE, row((XListView) again.findViewById(R.id.lv), 0).findViewById(R.id.btn_ljyy).getVisibility());
		app.sendBroadcast(new Intent("action_MenuActivity_MyOrderState").putExtra("MyOrderState", "0"));
		settle();
		assertEquals(View.VISIBLE, row(piles2, 0).findViewById(R.id.btn_ljcd).getVisibility());
	}

	@Test
	public void navigationOffersMapAppsRemembersAndFallsBack() throws Exception {
		// no location fix yet: the route cannot be planned
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last known fix leaves the app with no start point for a route.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		BranchDetailsNewActivity d = details("SY002");
		d.findViewById(R.id.txt_distance_rl).performClick();
		// The navigation dialog's Baidu entry then only toasts a failure and starts nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_baidu).performClick();
		assertEquals("百度地图路线规划失败", toast());
		assertNull(shadowOf(d).getNextStartedActivity());

		// with a fix: 高德 is not installed, so its route page opens in the browser; the choice is kept
		shadowOf(lm).simulateLocation(fix(41.8, 123.4));
		settle();
		d.findViewById(R.id.txt_distance_rl).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		((CheckBox) menu.findViewById(R.id.checkBox1)).setChecked(true);
		menu.findViewById(R.id.ll_gaode).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The route page URL runs from the simulated fix (41.8,123.4) to this branch's
		// coordinates.
		assertTrue(web.getDataString().startsWith("http://m.amap.com/?from=41.8,123.4(我的位置)&to=41.803712,123.463706"));
		menu.dismiss();
		d.findViewById(R.id.txt_distance_rl).performClick();
		// With a remembered choice the tap starts the route without showing a new dialog, so the
		// latest one is still the dismissed menu.
		assertTrue(ShadowDialog.getLatestDialog() == menu);
		assertTrue(shadowOf(d).getNextStartedActivity().getDataString().startsWith("http://m.amap.com/"));

		// with 高德 installed (Navigation looks for its data folder) the app itself opens
		File dir = new File("/data/data/com.autonavi.minimap"), top = dir;
		while (!top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		// made is false if the folder already existed or could not be created; the cleanup then
		// deletes nothing.
		boolean made = dir.mkdirs();
		try {
			d.findViewById(R.id.txt_distance_rl).performClick();
			assertTrue(shadowOf(d).getNextStartedActivity().getDataString().startsWith("androidamap://viewMap?"));
		} finally {
			// Walks up from the folder, deleting each one until it passes top, the highest folder
			// made here.
			for (File f = dir; made && !f.equals(top.getParentFile()); f = f.getParentFile()) {
				f.delete(); // only the folders made here
			}
		}
	}

	/** Rows bound from a recycled view show the new item's own values; an item with no type gets a blank row. */
	@Test
	public void rowsShowTheirOwnItem() throws Exception {
		Gson gson = new Gson();
		ListView parent = new ListView(app);
		List<Branch.BranchInfo> branches = gson.fromJson("[{car:'3',lot:'2'},{car:'',lot:''}]",
				new TypeToken<List<Branch.BranchInfo>>() {}.getType());
		BranchListAdapter list = new BranchListAdapter(app, branches);
		// Row 1 is bound into the view built for row 0, so any value left over from row 0 would
		// show; the empty car and lot give "/" only if both fields were cleared.
		View branch = list.getView(1, list.getView(0, null, parent), parent);
		assertEquals("/", text(branch, R.id.tv_car) + "/" + text(branch, R.id.tv_lop));

		CarForVehiclesdapter cars = new CarForVehiclesdapter(app, null);
		cars.setData(gson.fromJson("[{mileage:'35',initPrice:'15.00'},{mileage:'260',initPrice:'15.00',growPrice:'0.50'},{},{type:''}]",
				new TypeToken<List<CarForVehicles>>() {}.getType()));
		// Item 1 (260 km, with a grow price) reuses item 0's row; the colour and both price views
		// must be set for item 1 itself.
		View car = cars.getView(1, cars.getView(0, null, parent), parent);
		assertEquals(app.getResources().getColor(R.color.content_title), ((TextView) car.findViewById(R.id.infodqxhlc)).getCurrentTextColor());
		assertEquals(View.VISIBLE, car.findViewById(R.id.jg2).getVisibility());
		assertEquals(View.VISIBLE, car.findViewById(R.id.jg4).getVisibility());
		// An item with no fields shows an empty mileage even in a reused row.
		assertEquals("", text(cars.getView(2, car, parent), R.id.infodqxhlc));
		// An item whose type is empty still yields a row, and that row can be reused for a normal
		// item afterwards.
		View blank = cars.getView(3, null, parent);
		assertNotNull(blank);
		assertEquals("260公里", text(cars.getView(1, blank, parent), R.id.infodqxhlc));

		CarForPilesadapter piles = new CarForPilesadapter(app, null);
		// The same holds for piles: a row built for an empty type shows the next item's anchor
		// name once it is reused.
		piles.setData(gson.fromJson("[{type:''},{anchorName:'1号桩'}]", new TypeToken<List<CarForPiles>>() {}.getType()));
		View noType = piles.getView(0, null, parent);
		assertNotNull(noType);
		assertEquals("1号桩", text(piles.getView(1, noType, parent), R.id.tv));
	}

	/**
	 * View-based overload of AppHost.text(), for rows and dialogs that are not activities.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The map, then a branch's details opened with the intent its marker's info window builds. */
	private BranchDetailsNewActivity details(String shopId) throws Exception {
		if (map == null) {
			openMap();
		}
		// Each marker's object is the BranchInfo the map built it from; the loop matches it by
		// shop ID.
		for (Marker marker : ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			Branch.BranchInfo info = (Branch.BranchInfo) marker.getObject();
			if (shopId.equals(info.getRentalShopId())) {
				// NEW_TASK is set because the intent is started from the application context, not
				// from an activity; type "2" is passed as the details screen's entry type.
				BranchDetailsNewActivity d = launch(BranchDetailsNewActivity.class, new Intent(app, BranchDetailsNewActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("BranchInfo", info).putExtra("type", "2"));
				await(d);
				// The car count is filled in only once the branch's reply arrives, so waiting for
				// non-empty text shows that the reply was handled.
				waitFor(() -> text(d, R.id.tv_car).length() > 0);
				return d;
			}
		}
		throw new AssertionError("no marker " + shopId);
	}

	private static String started(Activity from) {
		// getNextStartedActivity() removes the intent it returns, so a second call sees the next
		// start, or null.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private void openMap() throws Exception {
		map = launch(KoraActivity.class, new Intent());
		MapView view = (MapView) map.findViewById(R.id.map);
		// Markers appear only once the branch list reply is handled, so every test waits for them
		// before using the map.
		waitFor(() -> !view.getMap().getMapScreenMarkers().isEmpty());
	}

	/** Waits until the screen's wait overlay is gone, i.e. the list reply has been handled. */
	private void await(Activity a) throws Exception {
		settle();
		// settle() first lets replies still in flight arrive, then the overlay's GONE state shows
		// the list reply was handled.
		waitFor(() -> a.findViewById(R.id.rl_login_wait).getVisibility() == View.GONE);
	}

	private static int rows(XListView lv) {
		// The adapter counts XListView's header and footer views, so they are subtracted; for
		// example, 14 adapter items with one header and one footer give 12 rows.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(XListView lv, int i) {
		// Builds a fresh view for the item, not the row on screen, shifted past the header views;
		// with one header, row 0 is adapter position 1.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static View footer(XListView lv) {
		// The footer is the adapter's last position; clicking it loads the next page.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** Drags the list down from the top (scrolling it back first) and lets go. */
	private static void pull(XListView lv) {
		// One gesture: down at y 10, five moves of 100 px each down to y 600, then up, 100 ms
		// apart, so XListView sees a 590 px downward pull.
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 600; y += 100) {
			lv.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Pulls the list down (refresh) or drags it up at its end (load more). */
	private static void drag(XListView lv, boolean down) {
		if (down) {
			pull(lv);
			return;
		}
		long t = SystemClock.uptimeMillis();
		// Down at y 600 and up at y 400, a 200 px upward drag that XListView reads as loading more
		// at the list's end.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 600, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 500, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** Taps the shown dialog's button with that text; returns the dialog's message. */
	private String confirm(String button) throws Exception {
		// Waits for a showing dialog with this button text, so an earlier dialog that is still the
		// latest is not tapped by mistake.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& button.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton)).getText().toString()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.findViewById(R.id.positiveButton).performClick();
		return message;
	}
}
