/*
 * Robolectric tests that drive the registration, login, auto-login, password reset, user info,
 * identity check and deposit screens by clicking views and reading toasts, texts and started
 * intents. AppHost helpers launch and follow the activities. server.replyOnce makes the reply to
 * one request empty, and waitFor is used wherever an outcome depends on a background request.
 * returnTo joins a screen that finishes with a result to the screen that started it.
 */
package com.neusoft.kora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.net.ActionConst;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.ui.DepositActivity;
import com.neusoft.kora.ui.KoraActivity;
import com.neusoft.kora.ui.LoadingActivity;
import com.neusoft.kora.ui.MyOrderActivity;
import com.neusoft.kora.ui.UserCheckActivity;
import com.neusoft.kora.ui.UserInfoActivity;
import com.neusoft.kora.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The account screens from the map's menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

	private static final String NEW_PHONE = "13912345678";

	/** Register: the code button's checks, the 60 s countdown, the field checks in order, a wrong code, success, 4102. */
	@Test
	public void register() throws Exception {
		Activity map = launch(KoraActivity.class, new Intent());
		Activity login = open(map, R.id.rl_user);
		Activity reg = open(login, R.id.register);
		// The code button checks the phone field first: an empty field, then a malformed number.
		click(reg, R.id.btn_getregcode);
		assertEquals("请输入手机号码！", toast());
		set(reg, R.id.login_phone, "12345");
		click(reg, R.id.btn_getregcode);
		assertEquals("您填写的手机号码有误", toast());
		// Each check overwrites the one before, so the first field in the form wins.
		int[] fields = { R.id.login_phone, R.id.login_phone, R.id.reg_code, R.id.reg_code, R.id.reg_pwd,
				R.id.reg_pwd, R.id.reg_pwd2 };
		// Trace: step 2 fills the phone, so the empty code is reported; step 5 sets a short
		// password and step 6 a valid one, which moves the error to the empty confirmation. The
		// last step leaves the confirmation as abc124, which is corrected further down.
		String[] values = { "", NEW_PHONE, "12", "1234", "123", "abc123", "abc124" };
		String[] msgs = { "请输入手机号码", "请输入验证码", "请输入4位验证码", "请输入密码", "密码格式输入有误", "请输入验证密码",
				"两次密码输入不一致" };
		for (int i = 0; i < msgs.length; i++) {
			set(reg, fields[i], values[i]);
			click(reg, R.id.btn_register);
			assertEquals(msgs[i], toast());
		}
		click(reg, R.id.btn_getregcode);
		// The code is sent for the valid phone that the loop left in place.
		waitFor(() -> "验证码已发送".equals(toast()));
		shadowOf(Looper.getMainLooper()).idle();
		// One idle pass shows the first tick of the countdown, with the phone field locked.
		assertEquals("59s", text(reg, R.id.btn_getregcode));
		assertFalse(reg.findViewById(R.id.login_phone).isEnabled());
		// After the full 60 s, the button text and the phone field are restored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", text(reg, R.id.btn_getregcode));
		assertTrue(reg.findViewById(R.id.login_phone).isEnabled());

		// The code the server holds for NEW_PHONE under type 1.
		String code = server.verifyCode(NEW_PHONE, "1");
		set(reg, R.id.reg_pwd2, "abc123");
		// An empty reply is a network error.
		server.replyOnce(115, "");
		// With the next 115 reply empty, the code button fails with the network-error toast.
		click(reg, R.id.btn_getregcode);
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		set(reg, R.id.reg_code, code);
		// The previous step left a network-error toast; clearing it means the next wait depends on
		// the register request's own failure.
		ShadowToast.reset();
		server.replyOnce(101, "");
		click(reg, R.id.btn_register);
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		set(reg, R.id.reg_code, code.equals("0000") ? "1111" : "0000");
		// The substitute code is chosen to differ from the real one, so the server must answer
		// with the code error.
		click(reg, R.id.btn_register);
		waitFor(() -> ResultContent.CODE_ERROR.equals(toast()));
		set(reg, R.id.reg_code, code);
		click(reg, R.id.btn_register);
		waitFor(reg::isFinishing);
		assertEquals("用户注册成功，请登录", toast());
		// The login screen gets the new phone number through the register screen's result.
		returnTo(login, reg);
		assertEquals(NEW_PHONE, text(login, R.id.login_phone));

		// 4102: the phone is taken; the dialog offers to go back to login with it.
		reg = open(login, R.id.register);
		set(reg, R.id.reg_pwd, "abc123");
		set(reg, R.id.reg_pwd2, "abc123");
		set(reg, R.id.login_phone, SEED_PHONE);
		set(reg, R.id.reg_code, "1234");
		// Any four-digit code passes the field checks; the server's reply for the already
		// registered SEED_PHONE is what opens the dialog.
		click(reg, R.id.btn_register);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(ResultContent.PHONE_ERROR, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// The positive button finishes registration and returns SEED_PHONE to login, the same way
		// a success does.
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(reg.isFinishing());
		returnTo(login, reg);
		assertEquals(SEED_PHONE, text(login, R.id.login_phone));
	}

	/** Login: field checks, a network error, a wrong password, then success going on to my order (fromwhere 1). */
	@Test
	public void login() throws Exception {
		Activity map = launch(KoraActivity.class, new Intent());
		ListView menu = (ListView) map.findViewById(R.id.listTab);
		// Menu row 0 leads to the login screen while logged out.
		menu.performItemClick(null, 0, 0);
		Activity login = follow(map);
		String[][] checks = { { "", "", "请输入手机号码" }, { "12345", "", "您填写的手机号码有误" },
				{ SEED_PHONE, "", "请输入密码" }, { SEED_PHONE, "123", "密码格式输入有误" } };
		// Each round sets both fields, so every message comes from the first check that the pair
		// fails.
		for (String[] c : checks) {
			set(login, R.id.login_phone, c[0]);
			set(login, R.id.login_pwd, c[1]);
			click(login, R.id.btn_login);
			assertEquals(c[2], toast());
		}
		String live = ActionConst.httpserverIp;
		// Pointing the base address at port 1 on the local machine makes the request fail to
		// connect; the live address is restored right after.
		ActionConst.httpserverIp = "http://127.0.0.1:1/rental-app";
		set(login, R.id.login_pwd, "123456");
		click(login, R.id.btn_login);
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		ActionConst.httpserverIp = live;
		set(login, R.id.login_pwd, "654321");
		click(login, R.id.btn_login);
		// A wrong password gets the server's message and leaves the user logged out.
		waitFor(() -> "密码错误".equals(toast()));
		assertFalse(Appinfo.isLogin);

		set(login, R.id.login_pwd, "123456");
		click(login, R.id.btn_login);
		waitFor(() -> Appinfo.isLogin);
		assertTrue(login.isFinishing());
		assertEquals("登录成功", toast());
		assertEquals(MyOrderActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The user prefs keep the phone, the password as Tools.encode produces it, the audit flag,
		// and the same token that NetControl holds.
		SharedPreferences user = prefs();
		assertEquals(SEED_PHONE, user.getString("phone", null));
		assertEquals(Tools.encode(new String[] { "123456" }), user.getString("password", null));
		assertEquals("4", user.getString("auditFlag", null));
		assertEquals(NetControl.getToken(), user.getString("token", null));
		assertFalse(NetControl.getToken().isEmpty());
		assertEquals(SEED_PHONE, NetControl.getPhone());
		settle();
		// After settling, the map's name row shows the phone with its middle four digits masked.
		assertEquals("138****8000", text(map, R.id.txt_name));
	}

	/** Auto-login: a saved user and a fresh process: the splash's resume logs in again, and the map shows it. */
	@Test
	public void autoLogin() throws Exception {
		signIn();
		String oldToken = NetControl.getToken();
		// Only the in-memory login flag and token are cleared; the saved user prefs remain, as in
		// a new process.
		Appinfo.isLogin = false;
		NetControl.setToken("");
		// Marks the help as already shown before the splash starts.
		app.getSharedPreferences("kora", Context.MODE_PRIVATE).edit().putBoolean("helpShown", true).commit();
		Activity splash = launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> Appinfo.isLogin);
		// The resumed splash must get a new token, different from the one signIn got, and save it.
		assertFalse(NetControl.getToken().isEmpty() || NetControl.getToken().equals(oldToken));
		assertEquals(prefs().getString("token", null), NetControl.getToken());
		// After 2.1 s the splash has started its next screen, which shows the masked phone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("138****8000", text(follow(splash), R.id.txt_name));
	}

	/** Reset password: code with type 2, reset, back to login with the phone, which logs in with the new password. */
	@Test
	public void resetPassword() throws Exception {
		Activity login = open(launch(KoraActivity.class, new Intent()), R.id.rl_user);
		Activity reset = open(login, R.id.findPwd);
		set(reset, R.id.login_phone, SEED_PHONE);
		click(reset, R.id.btn_getregcode);
		waitFor(() -> "验证码已发送".equals(toast()));
		set(reset, R.id.reg_code, server.verifyCode(SEED_PHONE, "2"));
		set(reset, R.id.reg_pwd, "654321");
		set(reset, R.id.reg_pwd2, "654321");
		// The first submit gets an empty 118 reply and fails; the second, with the same code,
		// succeeds.
		server.replyOnce(118, "");
		click(reset, R.id.btn_register);
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		click(reset, R.id.btn_register);
		waitFor(reset::isFinishing);
		assertEquals("密码重置成功，请登录", toast());
		returnTo(login, reset);
		assertEquals(SEED_PHONE, text(login, R.id.login_phone));
		set(login, R.id.login_pwd, "654321");
		// The new password logs in, which shows that the reset took effect.
		click(login, R.id.btn_login);
		waitFor(() -> Appinfo.isLogin);
	}

	/** User info: phone and audit state from 113, the check row closed once checked, logout through MyDialog. */
	@Test
	public void userInfoAndLogout() throws Exception {
		signIn();
		Activity info = open(launch(KoraActivity.class, new Intent()), R.id.rl_user);
		assertEquals(UserInfoActivity.class, info.getClass());
		// The info screen fills its fields from request 113 in the background, hence the wait.
		waitFor(() -> "已认证".equals(text(info, R.id.check_yn)));
		assertEquals(SEED_PHONE, text(info, R.id.user_phone));
		click(info, R.id.lin2);
		// Once the user is checked, the check row starts no activity.
		assertNull(shadowOf(info).getNextStartedActivity());
		click(info, R.id.logout);
		// Confirming logout in the MyDialog clears the login flag, the token and the saved
		// credentials, and closes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(Appinfo.isLogin);
		assertEquals("", NetControl.getToken());
		assertNull(prefs().getString("phone", null));
		assertNull(prefs().getString("password", null));
		assertTrue(info.isFinishing());
	}

	/** User info: each audit state, and whether the check row still opens the identity check. */
	@Test
	public void auditStates() throws Exception {
		// Each row holds a phone, the expected audit text, and whether the check row opens a
		// screen ("open") or not (empty).
		String[][] states = { { "13800138001", "未审核", "open" }, { "13800138002", "等待认证", "" },
				{ "13800138008", "认证失败", "open" } };
		for (String[] s : states) {
			// Clearing the prefs and the login flag makes each signIn a fresh login for that
			// phone.
			prefs().edit().clear().commit();
			Appinfo.isLogin = false;
			signIn(s[0], "123456");
			Activity info = launch(UserInfoActivity.class, new Intent());
			waitFor(() -> s[1].equals(text(info, R.id.check_yn)));
			click(info, R.id.lin2);
			Intent next = shadowOf(info).getNextStartedActivity();
			// The phone is the failure message; the started activity must be null exactly when the
			// third column is empty.
			assertEquals(s[0], s[2].isEmpty(), next == null);
		}
	}

	/** Identity check: photo slots through the picture chooser, the upload checks, 112, the new state on return. */
	@Test
	public void identityCheck() throws Exception {
		signIn("13800138001", "123456");
		// Built through a controller so the info screen can be paused and resumed around the
		// check.
		ActivityController<UserInfoActivity> infoc = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup();
		Activity info = infoc.get();
		waitFor(() -> "未审核".equals(text(info, R.id.check_yn)));
		Activity check = open(info, R.id.lin2);
		// Paused as it would be while the check screen covers it.
		infoc.pause();
		// Upload checks run in form order: ID number, front photo, then licence photo.
		click(check, R.id.btn_upload);
		assertEquals("请输入身份证号码", toast());
		set(check, R.id.user_number, "210102199001015678");
		click(check, R.id.btn_upload);
		assertEquals("请上传身份证正面照片", toast());
		pick(check, R.id.iv_people_front);
		click(check, R.id.btn_upload);
		assertEquals("请上传驾驶证正副本照片", toast());
		pick(check, R.id.iv_license);
		// The first upload gets an empty 112 reply; the retry succeeds.
		server.replyOnce(112, "");
		click(check, R.id.btn_upload);
		waitFor(() -> ResultContent.NET_ERROR.equals(toast()));
		click(check, R.id.btn_upload);
		waitFor(check::isFinishing);
		assertEquals("信息上传成功", toast());
		shadowOf(Looper.getMainLooper()).idle();
		// The info screen shows the waiting state without any result being handed back to it.
		assertEquals("等待认证", text(info, R.id.check_yn));
		infoc.resume();
		// Resuming reloads the state, which the server now reports as checked.
		waitFor(() -> "已认证".equals(text(info, R.id.check_yn)));
	}

	/** Deposit: the deposit row hands 113's figures to DepositActivity; refund (123) turns into waiting. */
	@Test
	public void depositRefund() throws Exception {
		signIn();
		Activity info = launch(UserInfoActivity.class, new Intent());
		waitFor(() -> "已认证".equals(text(info, R.id.check_yn)));
		Activity deposit = open(info, R.id.lin3);
		assertEquals(DepositActivity.class, deposit.getClass());
		// The amount text and the refund label come from 113's figures passed to DepositActivity.
		assertEquals("押金  ￥500.00", text(deposit, R.id.yajin));
		assertEquals("申请退款", text(deposit, R.id.tui_yajin));
		click(deposit, R.id.tui_yajin);
		waitFor(() -> "退款申请提交成功".equals(toast()));
		// After the refund request the button shows the waiting state and no longer accepts
		// clicks.
		assertEquals("待退款", text(deposit, R.id.tui_yajin));
		assertFalse(deposit.findViewById(R.id.tui_yajin).isClickable());
	}

	private SharedPreferences prefs() {
		// The user prefs file where login saves the phone, password, audit flag and token.
		return app.getSharedPreferences("user", Activity.MODE_PRIVATE);
	}

	/**
	 * Sets a field's text through TextView, which EditText fields extend.
	 */
	private void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Clicks a view and follows to the activity that the click starts.
	 */
	private Activity open(Activity from, int id) throws Exception {
		click(from, id);
		return follow(from);
	}

	/** Hands the finished screen's result to the one that started it for a result. */
	private void returnTo(Activity caller, Activity done) {
		// done.getIntent() is the intent the caller started; it identifies the pending request
		// when the result is delivered.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Fills a photo slot: the chooser, the camera's picture, back to the slot. */
	private void pick(Activity check, int slot) throws Exception {
		Activity chooser = open(check, slot);
		click(chooser, R.id.btn_take_photo);
		Intent camera = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a 1600x960 bitmap in the data extra, where the chooser's
		// caller looks for it.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(1600, 960, Bitmap.Config.ARGB_8888));
		shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, photo);
		assertTrue(chooser.isFinishing());
		returnTo(check, chooser);
		// The slot's image ends up 800 px wide, half the width of the returned photo.
		assertEquals(800, ((ImageView) check.findViewById(slot)).getDrawable().getIntrinsicWidth());
	}
}
