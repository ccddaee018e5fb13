/*
 * Robolectric tests that drive the splash screen, the map of branches, the marker info window and
 * the slide menu against the test server held by the base class. Each test launches an activity,
 * then waits on the main looper, either by idling it for a set time or by polling with waitFor,
 * until the asynchronous reply has landed. It then checks view visibility, the markers on the map,
 * toasts, or the intent the activity started next. The private helpers at the end find a marker by
 * its shop id, read back which drawable a marker's picture came from, and dispatch synthetic touch
 * events.
 */
package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.lib.LeftSliderLayout;
import com.neusoft.kora.ui.BranchDetailsNewActivity;
import com.neusoft.kora.ui.BranchListActivity;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.LoadingActivity;
import com.neusoft.kora.ui.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The splash, the map, the info window, the slide menu, and the location fix. */
@RunWith(RobolectricTestRunner.class)
public class MapAndMenuTest extends AppHost {

	/** A later start: the guide was shown on the first (OtherScreensTest.introPages). */
	@Test
	public void splashOpensMapAfterTwoSeconds() throws Exception {
		// Marks the guide as already shown so the splash goes to the map; commit writes
		// synchronously, so the value is stored before the splash reads it.
		app.getSharedPreferences("kora", Context.MODE_PRIVATE).edit().putBoolean("helpShown", true).commit();
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		// 1900 ms is just under the two-second delay, so nothing may have started yet; the next
		// 200 ms brings the clock to 2100 ms, past the delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.get().isFinishing());
		Activity map = follow(splash.get());
		assertTrue(map instanceof KoraActivity);
		splash.pause().stop().destroy(); // the update check runs here
	}

	@Test
	public void mapShowsBranchesAndOpensTheList() throws Exception {
		KoraActivity kora = loadMap();
		MapView map = (MapView) kora.findViewById(R.id.map);
		// One marker per branch the server holds; the icon colour is checked by the drawable's
		// file name, and the branch data by the object attached to the marker.
		assertEquals(5, map.getMap().getMapScreenMarkers().size());
		assertEquals("mark_green", icon(marker(map, "SY001")));
		assertEquals("2", info(marker(map, "SY001")).getLot());
		assertEquals("mark_red", icon(marker(map, "SY003")));
		assertEquals("mark_grey", icon(marker(map, "SY004")));
		assertEquals("2.8公里", info(marker(map, "SY001")).getDistance());
		assertEquals(View.GONE, kora.findViewById(R.id.rl_login_wait).getVisibility());

		kora.findViewById(R.id.btn_position).performClick();
		BranchListActivity list = follow(kora);
		// The list screen gets every branch as one serializable extra rather than fetching them
		// again, so the count matches the five markers.
		assertEquals(5, ((List<?>) list.getIntent().getSerializableExtra("list")).size());
		assertEquals(View.GONE, list.findViewById(R.id.nofindresult_rl).getVisibility());
	}

	/** A reload (action_update_order) replaces the markers: 中街网点 turns red once its one pile is taken. */
	@Test
	public void reloadReplacesTheMarkers() throws Exception {
		KoraActivity kora = loadMap();
		MapView map = (MapView) kora.findViewById(R.id.map);
		assertEquals("mark_green", icon(marker(map, "SY002")));
		signIn();
		// Starting a charge on P2001 takes SY002's only pile, so the next reload should paint that
		// marker red.
		call("power/startCharge", "sedevId=P2001");
		kora.sendBroadcast(new Intent("action_update_order"));
		// The reload is asynchronous, so this polls until SY002's marker has turned red instead of
		// checking once.
		waitFor(() -> map.getMap().getMapScreenMarkers().stream()
				.anyMatch(m -> "SY002".equals(info(m).getRentalShopId()) && "mark_red".equals(icon(m))));
		// Still five markers after the reload, so the old markers were replaced rather than the
		// new ones being added beside them.
		assertEquals(5, map.getMap().getMapScreenMarkers().size());
		assertEquals("mark_red", icon(marker(map, "SY002")));
	}

	@Test
	public void noBranchesAndNetworkErrorAreToasted() throws Exception {
		// Reflection empties the server's private branch list before the map loads, so the first
		// reply carries no branches.
		Field shops = server.getClass().getDeclaredField("shops"); // a server with no branches
		shops.setAccessible(true);
		((List<?>) shops.get(server)).clear();
		KoraActivity kora = launch(KoraActivity.class, new Intent());
		waitFor(() -> "没有获取到网点信息".equals(toast()));
		assertTrue(((MapView) kora.findViewById(R.id.map)).getMap().getMapScreenMarkers().isEmpty());

		// With the server stopped, the reload request fails and is reported as the network-error
		// toast.
		server.stop();
		kora.sendBroadcast(new Intent("action_update_order"));
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
	}

	/** A branch reply without a result clears the map; one that is not JSON is the network error. */
	@Test
	public void malformedBranchRepliesCloseTheWait() throws Exception {
		// The next branch reply is an empty JSON object, with no result in it and no error.
		server.replyOnce(111, "{}");
		KoraActivity kora = launch(KoraActivity.class, new Intent());
		// No toast is expected here, so the test waits on the wait overlay closing instead.
		waitFor(() -> kora.findViewById(R.id.rl_login_wait).getVisibility() == View.GONE);
		assertTrue(((MapView) kora.findViewById(R.id.map)).getMap().getMapScreenMarkers().isEmpty());

		server.replyOnce(111, "<html>busy</html>");
		kora.sendBroadcast(new Intent("action_update_order"));
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		assertEquals(View.GONE, kora.findViewById(R.id.rl_login_wait).getVisibility());
	}

	/** The platform's fix goes through LocationService into Appinfo and the distances. */
	@Test
	public void locationFixGivesDistancesAndTheButtonAsksAgain() throws Exception {
		// The fix is set before the map loads, so the first distances are measured from SY005: 0米
		// to itself and 5.4公里 to SY001.
		setFix(41.838012, 123.423577); // at 北陵公园网点 (SY005)
		KoraActivity kora = loadMap();
		MapView map = (MapView) kora.findViewById(R.id.map);
		assertEquals(41.838012, Appinfo.lat, 1e-9);
		assertEquals(123.423577, Appinfo.lng, 1e-9);
		assertEquals("0米", info(marker(map, "SY005")).getDistance());
		assertEquals("5.4公里", info(marker(map, "SY001")).getDistance());

		setFix(41.794331, 123.395908); // the user walked to 沈阳站网点 (SY001)
		kora.findViewById(R.id.btn_location).performClick();
		// 300 ms gives the new fix time to reach Appinfo and the camera move time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(41.794331, Appinfo.lat, 1e-9);
		LatLng camera = map.getMap().getCameraPosition().target;
		assertEquals(41.794331, camera.latitude, 1e-9);
		assertEquals(123.395908, camera.longitude, 1e-9);
	}

	@Test
	public void markerTapShowsInfoWindowThatOpensDetails() throws Exception {
		KoraActivity kora = loadMap();
		MapView map = (MapView) kora.findViewById(R.id.map);
		View pop = kora.findViewById(R.id.pop);
		// The marker's LatLng is projected to screen pixels, so the tap hits the marker wherever
		// the camera has placed it.
		Point at = map.getMap().getProjection().toScreenLocation(marker(map, "SY001").getPosition());
		tap(map, at.x, at.y - 5);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("沈阳站网点", text(kora, R.id.address));
		assertEquals("距离2.8公里", text(kora, R.id.distance));
		assertEquals("2可用电桩", text(kora, R.id.title));

		pop.performClick();
		BranchDetailsNewActivity details = follow(kora);
		assertEquals("SY001", ((Branch.BranchInfo) details.getIntent().getSerializableExtra("BranchInfo")).getRentalShopId());
		assertEquals("沈阳站网点", text(details, R.id.txt_name));

		// Tapping empty map starts hiding the window; the 300 ms idle lets it finish before
		// visibility is checked.
		tap(map, 5, 5); // no marker there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, pop.getVisibility());

		tap(map, at.x, at.y - 5);
		touch(map, 5, 5, 5, 5); // a tap where no marker is, then a drag while the window shrinks away
		// A drag from (100,100) to (200,200) is not a tap on a marker, so the window must stay
		// hidden.
		touch(map, 100, 100, 200, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, pop.getVisibility());
	}

	@Test
	public void menuOpensAndSendsLoggedOutUserToLogin() throws Exception {
		KoraActivity kora = loadMap();
		View open = kora.findViewById(R.id.btn_open);
		LeftSliderLayout slider = (LeftSliderLayout) kora.findViewById(R.id.main_slider_layout);
		open.performClick();
		assertTrue(slider.isOpen());
		assertEquals(View.VISIBLE, kora.findViewById(R.id.coverLayer).getVisibility());
		open.performClick();
		assertFalse(slider.isOpen());
		assertEquals(View.GONE, kora.findViewById(R.id.coverLayer).getVisibility());

		ListView rows = (ListView) kora.findViewById(R.id.listTab);
		// The expected fromwhere extra for each of the first three rows, which send a logged-out
		// user to login; rows 3 to 5 open their screens directly.
		int[] fromwhere = { 1, 2, 4 };
		for (int i = 0; i < 3; i++) {
			Intent next = clickRow(kora, rows, i);
			assertEquals("com.neusoft.kora.ui.LoginActivity", next.getComponent().getClassName());
			assertEquals(fromwhere[i], next.getIntExtra("fromwhere", -1));
		}
		assertEquals("com.neusoft.kora.ui.FeedBackActivity", clickRow(kora, rows, 3).getComponent().getClassName());
		assertEquals("com.neusoft.kora.ui.AboutActivity", clickRow(kora, rows, 4).getComponent().getClassName());
		assertEquals("com.neusoft.kora.ui.HelpNewActivity", clickRow(kora, rows, 5).getComponent().getClassName());
		kora.findViewById(R.id.rl_user).performClick();
		// The user header also leads to login while nobody is signed in.
		assertEquals("com.neusoft.kora.ui.LoginActivity", shadowOf(kora).getNextStartedActivity().getComponent().getClassName());

		kora.findViewById(R.id.rl_call).performClick();
		Dialog hotline = ShadowDialog.getLatestDialog();
		assertTrue(hotline.isShowing());
		hotline.findViewById(R.id.confirmBtn).performClick();
		Intent call = shadowOf(kora).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-00000000", call.getDataString());
		// Clicking confirm switches its label to the focus colour, places the call and dismisses
		// the dialog.
		assertEquals(kora.getResources().getColor(R.color.dialog_btn_focus),
				((TextView) hotline.findViewById(R.id.confirmBtnText)).getCurrentTextColor());
		assertFalse(hotline.isShowing());
	}

	@Test
	public void loggedInMenuShowsUserOrderBadgeAndRegistersClient() throws Exception {
		signIn();
		call("rentalOrder/create", "vehicleId=V1001");
		// Built through a controller rather than launch so the test can later pause and resume
		// this same activity.
		ActivityController<KoraActivity> controller = Robolectric.buildActivity(KoraActivity.class, new Intent()).setup();
		KoraActivity kora = controller.get();
		ListView rows = (ListView) kora.findViewById(R.id.listTab);
		// The menu's poll sets this flag once it sees the order created above.
		waitFor(() -> Appinfo.ishaveorder);
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.pointImage).getVisibility());
		// A null convertView builds a fresh view for row 0; passing that view back for row 1
		// checks that the badge is hidden again when a view is reused.
		View recycled = rows.getAdapter().getView(0, null, rows); // the order row, then bound to history
		assertEquals(View.GONE, rows.getAdapter().getView(1, recycled, rows).findViewById(R.id.pointImage).getVisibility());
		// The signed-in phone number, with its middle four digits masked.
		assertEquals("138****8000", text(kora, R.id.txt_name));
		assertEquals(View.GONE, kora.findViewById(R.id.txt_login).getVisibility());
		kora.findViewById(R.id.rl_user).performClick();
		assertEquals("com.neusoft.kora.ui.UserInfoActivity", shadowOf(kora).getNextStartedActivity().getComponent().getClassName());

		// Getui's client id may come after the first poll; the next poll (back on the map) sends it.
		call("rentalOrder/cancel", "orderId=100101");
		// Pause and resume trigger the next poll, which sees the cancelled order and sends the
		// client id.
		controller.pause().resume();
		waitFor(() -> !Appinfo.ishaveorder && Appinfo.iscid);
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.pointImage).getVisibility());
	}

	/** Leaving the map for good stops the menu's 18 s poll. */
	@Test
	public void destroyedMapStopsThePoll() throws Exception {
		ActivityController<KoraActivity> controller = Robolectric.buildActivity(KoraActivity.class, new Intent()).setup();
		// The poll's Timer is a private field of MenuActivity, read through reflection from the
		// map activity.
		Field field = MenuActivity.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer poll = (Timer) field.get(controller.get());
		controller.pause().stop().destroy();
		try {
			// java.util.Timer throws IllegalStateException when asked to schedule after cancel, so
			// reaching fail means destroy left the timer running.
			poll.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			fail("the poll's timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/**
	 * Returns once at least one marker is on screen, which means the first branch reply has been
	 * drawn.
	 */
	private KoraActivity loadMap() throws Exception {
		KoraActivity kora = launch(KoraActivity.class, new Intent());
		MapView map = (MapView) kora.findViewById(R.id.map);
		waitFor(() -> !map.getMap().getMapScreenMarkers().isEmpty());
		return kora;
	}

	/**
	 * A linear scan over the markers on screen; an unknown shop id fails the test with that id in
	 * the message.
	 */
	private Marker marker(MapView map, String shopId) {
		for (Marker m : map.getMap().getMapScreenMarkers()) {
			if (shopId.equals(info(m).getRentalShopId())) {
				return m;
			}
		}
		throw new AssertionError("no marker " + shopId);
	}

	/**
	 * Each marker carries its branch as its object; the map code sets it, and every lookup above
	 * depends on it.
	 */
	private Branch.BranchInfo info(Marker m) {
		return (Branch.BranchInfo) m.getObject();
	}

	/** The drawable the marker's picture was made from. */
	private String icon(Marker m) {
		// The shadow bitmap's description ends with the resource path; the text after the last '/'
		// is the drawable name, or the whole text when there is no '/'.
		String d = shadowOf(m.getIcons().get(0).getBitmap()).getDescription();
		return d.substring(d.lastIndexOf('/') + 1);
	}

	private void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart count as a tap; the idle then runs
		// whatever the tap posted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down at one point and up at another, the map not yet redrawn. */
	private void touch(View v, float x0, float y0, float x1, float y1) {
		// Unlike tap, this does not idle the looper, so posted work waits until the caller idles
		// it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private Intent clickRow(Activity kora, ListView rows, int i) {
		// The child view at i is passed with i as both position and id; getNextStartedActivity
		// consumes the intent, so each call sees only the activity that this click started.
		rows.performItemClick(rows.getChildAt(i), i, i);
		return shadowOf(kora).getNextStartedActivity();
	}
}
