/*
 * Drives the message list, feedback form, help center, about page, first-start intro pages and
 * push receiver under Robolectric, using the fake server and helpers inherited from AppHost. Each
 * test seeds server state or signs in, launches a screen, then polls with waitFor or settle so
 * background replies reach the main looper before it asserts on views, toasts or what the server
 * recorded. The rows helper counts only data rows behind the list's header-wrapping adapter. The
 * push helper builds the broadcast the push SDK's receiver listens for.
 */
package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.net.ActionConst;
import com.neusoft.kora.ui.AboutActivity;
import com.neusoft.kora.ui.FeedBackActivity;
import com.neusoft.kora.ui.HelpActivity;
import com.neusoft.kora.ui.HelpDetailsActivity;
import com.neusoft.kora.ui.HelpNewActivity;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.LoadingActivity;
import com.neusoft.kora.ui.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Messages, feedback, help center, about, intro pages, push receiver. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppHost {

	/** 12 a page; the footer loads the rest, then stops. */
	@Test
	public void messagesPage() throws Exception {
		signIn();
		// Twelve seeded messages fill the first page; the count of 14 expected after the footer
		// click means the server holds two more messages for this phone.
		for (int i = 0; i < 12; i++) {
			server.message(SEED_PHONE, "消息" + i, "内容" + i);
		}
		MessageActivity messages = launch(MessageActivity.class, new Intent());
		ListView lv = (ListView) messages.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 12);
		// Adapter position 1 is expected to hold the last-seeded message, 消息11.
		assertEquals("消息11", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.msg_title)).getText().toString());
		// The footer is the last adapter position; clicking it asks for the next page.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.performClick();
		waitFor(() -> rows(lv) == 14);
		// A second footer click after everything is loaded must add nothing, so the count stays at
		// 14.
		footer.performClick();
		settle();
		assertEquals(14, rows(lv));
		// Rows exist, so the empty-result panel must stay hidden.
		assertEquals(View.GONE, messages.findViewById(R.id.nofindresult_rl).getVisibility());
	}

	@Test
	public void noMessagesShowsEmptyPanel() throws Exception {
		// A second account that has no messages on the server.
		signIn("13900139000", "123456");
		// Snapshot the toast count so the final assertion proves an empty list shows the panel
		// without any toast.
		int toasts = ShadowToast.shownToastCount();
		MessageActivity messages = launch(MessageActivity.class, new Intent());
		waitFor(() -> messages.findViewById(R.id.nofindresult_rl).getVisibility() == View.VISIBLE);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** An empty reply, or one without a result, crashes no screen: messages show the network error, feedback still sends. */
	@Test
	public void emptyRepliesAreNoCrash() throws Exception {
		signIn();
		// Each pass overrides one reply for request code 124 and relaunches the message screen;
		// both an empty body and a JSON object without a result must end on the empty panel with
		// the NET_ERROR toast.
		for (String body : new String[] { "", "{}" }) {
			server.replyOnce(124, body);
			MessageActivity messages = launch(MessageActivity.class, new Intent());
			waitFor(() -> messages.findViewById(R.id.nofindresult_rl).getVisibility() == View.VISIBLE);
			assertEquals(ResultContent.NET_ERROR, toast());
		}
		server.replyOnce(132, ""); // the current order
		// Feedback must still reach its success toast even though its current-order lookup got an
		// empty body, so submitting does not depend on that lookup.
		FeedBackActivity feedback = launch(FeedBackActivity.class, new Intent());
		settle();
		((TextView) feedback.findViewById(R.id.content)).setText("车内很干净");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "反馈信息提交成功".equals(toast()));
	}

	/** The current order's car and branch go with the feedback; no content sends nothing. */
	@Test
	public void feedback() throws Exception {
		signIn();
		// Creating a rental order for V1001 gives the feedback screen a current order whose plate
		// and branch go out with the feedback.
		call("rentalOrder/create", "vehicleId=V1001");
		int toasts = ShadowToast.shownToastCount();
		FeedBackActivity feedback = launch(FeedBackActivity.class, new Intent());
		settle();
		// Submitting with empty content must neither reach the server nor show a toast.
		feedback.findViewById(R.id.btn_submit).performClick();
		settle();
		assertTrue(server.feedback().isEmpty());
		assertEquals(toasts, ShadowToast.shownToastCount());

		((TextView) feedback.findViewById(R.id.title)).setText("13800138000");
		((TextView) feedback.findViewById(R.id.content)).setText("车内很干净");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "反馈信息提交成功".equals(toast()));
		// After a successful send the content field is cleared.
		assertEquals("", text(feedback, R.id.content));
		// The first recorded feedback carries the typed content, the order's plate and branch
		// name, and SEED_PHONE as phoneNo.
		Map<String, String> sent = server.feedback().get(0);
		assertEquals("车内很干净", sent.get("content"));
		assertEquals("辽A·D1001", sent.get("vno"));
		assertEquals("沈阳站网点", sent.get("rentalShopName"));
		assertEquals(SEED_PHONE, sent.get("phoneNo"));
	}

	@Test
	public void helpCenter() throws Exception {
		HelpNewActivity help = launch(HelpNewActivity.class, new Intent());
		ListView lv = (ListView) help.findViewById(R.id.lv);
		// The help list is expected to have four rows; clicking position 2 opens its details,
		// which here load 3.html under the help folder.
		waitFor(() -> lv.getAdapter().getCount() == 4);
		lv.getAdapter().getView(2, null, lv).performClick();
		HelpDetailsActivity details = follow(help);
		assertEquals("计费规则", text(details, R.id.tv_title));
		assertEquals(ActionConst.httpserver + "/kora_upload_files/help/3.html",
				shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void about() throws Exception {
		AboutActivity about = launch(AboutActivity.class, new Intent());
		// The agreement URL is built on ActionConst.httpserver, so it follows whatever server the
		// app is pointed at.
		assertEquals("Ver  1.0", text(about, R.id.version));
		assertEquals(ActionConst.httpserver + "/kora_upload_files/useragreement/useragreement.html",
				shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The first start: the splash opens the four intro pages, each with its indicator; the last page's button opens the map. */
	@Test
	public void introPages() throws Exception {
		// Launched with ACTION_MAIN as on a first start; idling the main looper for 2.1 s lets the
		// splash's delayed step run before following it.
		Activity splash = launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		HelpActivity intro = follow(splash);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpagerLayout);
		assertEquals(4, pager.getAdapter().getCount());
		int[] slides = { R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3, R.drawable.slide_4 };
		// Pages 1 to 3 are checked: for each, the activity's page number and the indicator image's
		// drawable resource must match the page.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			assertEquals(page, intro.getPageNum());
			assertEquals(slides[page], shadowOf(((ImageView) intro.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		}
		// bt_in is found inside the pager, so it belongs to a page view; its click must start
		// KoraActivity and finish the intro.
		pager.findViewById(R.id.bt_in).performClick();
		assertEquals(KoraActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	/** A notice (category 1) is shown only while logged in; the receipt goes out either way. */
	@Test
	public void pushPayloadNotification() throws Exception {
		// The map screen is open while logged out for the first push.
		launch(KoraActivity.class, new Intent());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String payload = "{\"category\":\"1\",\"title\":\"还车提醒\",\"content\":\"请按时还车\",\"date\":\"1717200000000\"}";
		// System.out is redirected to a UTF-8 buffer so the receipt log lines can be counted, and
		// restored in finally so a failing assertion cannot leave it redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			push(payload);
			// Logged out, the notice produces no notification.
			assertTrue(nm.getActiveNotifications().length == 0);
			signIn();
			push(payload);
		} finally {
			System.setOut(out);
		}
		// split with limit -1 keeps trailing empty pieces, so two receipt lines give three pieces;
		// one receipt is logged per push, shown or not.
		assertEquals(2, log.toString("UTF-8").split("第三方回执接口调用成功", -1).length - 1);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Only the signed-in push produced a notification.
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("还车提醒", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("请按时还车", n.extras.getString(Notification.EXTRA_TEXT));
		// The expanded RemoteViews are inflated to read its custom title, time and content views.
		View big = n.bigContentView.apply(app, null);
		assertEquals("还车提醒", ((TextView) big.findViewById(R.id.notify_title)).getText().toString());
		// The expected time formats the payload's epoch milliseconds as yyyy-MM-dd HH:mm:ss in the
		// JVM's default time zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1717200000000L)),
				((TextView) big.findViewById(R.id.notify_time)).getText().toString());
		assertEquals("请按时还车", ((TextView) big.findViewById(R.id.notify_content)).getText().toString());
	}

	/** A payload broadcast as the Getui SDK sends it. */
	private void push(String payload) throws Exception {
		// The action code 10001 with payload bytes, taskid and messageid is what the receiver
		// reads; setPackage keeps delivery within this app.
		Intent intent = new Intent(PushManager.ACTION);
		intent.setPackage(app.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload.getBytes("UTF-8"));
		intent.putExtra("taskid", "T1");
		intent.putExtra("messageid", "M1");
		app.sendBroadcast(intent);
		// settle lets the receiver run before the caller asserts.
		settle();
	}

	private int rows(ListView lv) {
		// With a footer or header the list hands out a HeaderViewListAdapter whose wrapped adapter
		// excludes them; a list with no adapter yet counts as zero.
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		return a == null ? 0 : a.getWrappedAdapter().getCount();
	}
}
