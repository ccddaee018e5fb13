package com.neusoft.kora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.net.ActionConst;
import com.neusoft.kora.net.NetControl;
import com.neusoft.kora.service.CarFunctionService;
import com.neusoft.kora.ui.AppManager;
import com.neusoft.kora.ui.LoginActivity;
import com.neusoft.kora.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import rentalserver.RentalServer;

/**
 * The host's part, shared by the start and the tests: the rental server's stand-in on a loopback
 * port with the app pointed at it, the manifest's permissions granted, the app's service bound as
 * the system binds it, a location fix and mounted shared storage on the device, the app's static state as a fresh process has it, and helpers to follow the screens.
 */
public abstract class AppHost {

	/** The user in the server stand-in's seed data. */
	protected static final String SEED_PHONE = "13800138000";

	protected RentalServer server;
	protected Application app;
	protected CarFunctionService carService;

	@Before
	public void startHost() throws Exception {
		server = new RentalServer(0);
		server.start();
		ActionConst.httpserver = "http://127.0.0.1:" + server.getPort();
		ActionConst.httpserverIp = ActionConst.httpserver + "/rental-app";
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		carService = Robolectric.setupService(CarFunctionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarFunctionService.class),
				carService.onBind(null));
		setFix(Constants.SHENYANG.latitude, Constants.SHENYANG.longitude);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's shared storage
		Appinfo.isLogin = false;
		Appinfo.cid = "";
		Appinfo.iscid = false;
		Appinfo.ishaveorder = false;
		Appinfo.lat = 0;
		Appinfo.lng = 0;
		Appinfo.position = null;
		NetControl.setToken("");
		NetControl.setPhone("");
		PayTask.setPaidForTest(false);
		PayTask.answerNextForTest(null);
		Field stack = AppManager.class.getDeclaredField("activityStack");
		stack.setAccessible(true);
		((List<?>) stack.get(null)).clear();
	}

	@After
	public void stopHost() {
		carService.onUnbind(null);
		server.stop();
	}

	/** Runs the main looper until the condition holds, letting NetUtils' thread answer meanwhile. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Lets the replies in flight arrive and be handled. */
	protected void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return launch(cls, next);
	}

	/** Signs in through the login screen, as a user would; the seed user by default. */
	protected void signIn() throws Exception {
		signIn(SEED_PHONE, "123456");
	}

	protected void signIn(String phone, String password) throws Exception {
		Activity login = launch(LoginActivity.class, new Intent());
		((TextView) login.findViewById(R.id.login_phone)).setText(phone);
		((TextView) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> Appinfo.isLogin);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A GPS fix at that point, taken now. */
	protected static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The device's last known location becomes a fix at that point. */
	protected void setFix(double lat, double lon) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
	}

	/** Sets up the server's state as the signed-in user's own requests (or another client of the account) would. */
	protected JsonObject call(String service, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ActionConst.httpserverIp + "/services/" + service).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("token=" + NetControl.getToken() + "&" + params).getBytes("UTF-8"));
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}
}
