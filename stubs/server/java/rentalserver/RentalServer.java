/*
 * Stand-in for the app's rental server (ActionConst.httpserver / httpserverIp, "/rental-app/services/..."),
 * the back end that signs users in and commands cars and charging piles. The real one can't be had, so
 * this plain server on a loopback port lets the app's code run: it keeps users, tokens, verify codes,
 * orders, charging orders, deposits, messages, feedback and client ids in memory, and computes every
 * reply from the requests and the seed file /rentalserver/seed.json (unless a test has set the next
 * body for a request, replyOnce). It also serves the user-agreement
 * and help pages, the cars' picture (/rentalserver/car.png, a placeholder) and takes Alipay's trade
 * notices. Verify codes are printed on stdout in place of the SMS gateway.
 * Replies are {"result":..,"msg":[..],"body":..} shaped by the app's reply classes (com.neusoft.kora.data).
 */
package rentalserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.kora.data.order.OptList;
import com.neusoft.kora.data.order.Order;
import com.neusoft.kora.utils.Tools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RentalServer {

	private static final String BASE = "/rental-app/services";
	private static final Map<String, Integer> CODES = new HashMap<String, Integer>();
	static {
		Object[] api = { 100, "/user/login", 101, "/user/regist", 103, "/rentalOrder/findHistory",
				104, "/rentalOrder/cancel", 106, "/rentalOrder/returnVehicle", 108, "/rentalOrder/create",
				111, "/thirdparty/findRentalShop", 112, "/user/validation", 113, "/user/getUserInfo",
				115, "/indentify/getVerifyCode", 116, "/rentalOrder/getDetail", 118, "/user/resetPassword",
				120, "/vehicleControl/sendCommand", 122, "/myOrder/checkUncompletedOrder",
				123, "/account/applyForRefund", 124, "/message/findHistory", 125, "/device/regist",
				126, "/power/startCharge", 127, "/power/stopCharge", 129, "/chargeOrder/findHistory",
				130, "/chargeOrder/getDetail", 131, "/chargeOrder/getLivingInfo", 132, "/myOrder/getDetail",
				133, "/power/cancelCharge", 134, "/feedback/submit", 135, "/account/depositRecharge",
				136, "/rentalShop/getVehicleAndPileCount", 137, "/rentalShop/findVehicle",
				138, "/rentalShop/findPile", 139, "/account/depositSyncNotice", 140, "/helpcenter/find" };
		for (int i = 0; i < api.length; i += 2) {
			CODES.put(BASE + api[i + 1], (Integer) api[i]);
		}
	}

	static class Shop {
		JsonObject data;
		List<Item> cars = new ArrayList<Item>();
		List<Item> piles = new ArrayList<Item>();
	}

	/** A car or a pile; held by the order that uses it. */
	static class Item {
		JsonObject data;
		Shop shop;
		Ord holder;
	}

	static class User {
		String phone, password, nickName, auditFlag = "1", idNo, refund = "1", cid;
		double deposit, balance;
		List<JsonObject> messages = new ArrayList<JsonObject>();
	}

	/** type 1 car order, 2 charging order; times in ms, 0 = not yet. start/end: billing or charging. */
	static class Ord {
		String id, phone, padlock;
		int type, status;
		Item item;
		long book, start, end, paid;
	}

	static class Recharge {
		String id, phone;
		double amount;
		boolean credited;
	}

	private final int port;
	private HttpServer http;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private final JsonObject seed;
	private final double requiredDeposit;
	private final long firstUnitMinutes, reserveMs, maxRentalMs, startDelayMs, settleMs;

	private final List<Shop> shops = new ArrayList<Shop>();
	private final Map<String, Item> cars = new HashMap<String, Item>();
	private final Map<String, Item> piles = new HashMap<String, Item>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> verifyCodes = new HashMap<String, String>();
	private final List<Ord> orders = new ArrayList<Ord>();
	private final Map<String, Recharge> recharges = new HashMap<String, Recharge>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private int seq = 100100;
	private long skew;
	private String host; // host:port the current request was sent to, for the URLs in replies
	private int picturesServed;
	private final Map<Integer, String> bodies = new HashMap<Integer, String>();

	public RentalServer(int port) {
		this.port = port;
		InputStream in = RentalServer.class.getResourceAsStream("/rentalserver/seed.json");
		if (in == null) {
			throw new IllegalStateException("/rentalserver/seed.json not on the class path");
		}
		seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject set = seed.getAsJsonObject("settings");
		requiredDeposit = set.get("requiredDeposit").getAsDouble();
		firstUnitMinutes = set.get("firstUnitMinutes").getAsLong();
		reserveMs = set.get("reserveMinutes").getAsLong() * 60000L;
		maxRentalMs = set.get("maxRentalMinutes").getAsLong() * 60000L;
		startDelayMs = set.get("chargeStartSeconds").getAsLong() * 1000L;
		settleMs = set.get("settleSeconds").getAsLong() * 1000L;
		for (JsonElement e : seed.getAsJsonArray("branches")) {
			Shop s = new Shop();
			s.data = e.getAsJsonObject();
			addItems(s, "cars", s.cars, cars, "vehicleId");
			addItems(s, "piles", s.piles, piles, "sedevId");
			shops.add(s);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject j = e.getAsJsonObject();
			User u = new User();
			u.phone = str(j, "phoneNo");
			u.password = str(j, "password");
			u.nickName = str(j, "nickName");
			u.auditFlag = str(j, "auditFlag");
			u.idNo = str(j, "idNo");
			u.refund = str(j, "refund");
			u.deposit = j.get("deposit").getAsDouble();
			u.balance = j.get("accountBalance").getAsDouble();
			for (JsonElement m : j.getAsJsonArray("messages")) {
				u.messages.add(0, m.getAsJsonObject());
			}
			users.put(u.phone, u);
		}
		for (JsonElement e : seed.getAsJsonArray("orders")) {
			JsonObject j = e.getAsJsonObject();
			Ord o = new Ord();
			o.id = str(j, "orderId");
			o.phone = str(j, "phoneNo");
			o.type = Integer.parseInt(str(j, "orderType"));
			o.status = Integer.parseInt(str(j, "orderStatus"));
			o.item = o.type == 1 ? cars.get(str(j, "vehicleId")) : piles.get(str(j, "sedevId"));
			o.book = parseTime(str(j, "bookTime"));
			o.start = parseTime(str(j, o.type == 1 ? "billingStartTime" : "chargeStartTime"));
			o.end = parseTime(str(j, o.type == 1 ? "billingEndTime" : "chargeEndTime"));
			o.paid = parseTime(str(j, "paidTime"));
			orders.add(o);
		}
	}

	private void addItems(Shop s, String key, List<Item> list, Map<String, Item> index, String idKey) {
		for (JsonElement e : s.data.getAsJsonArray(key)) {
			Item it = new Item();
			it.data = e.getAsJsonObject();
			it.shop = s;
			list.add(it);
			index.put(str(it.data, idKey), it);
		}
	}

	public void start() {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** For tests: lets ms pass on the server's clock (charging starts, settles, reservations and rentals time out). */
	public synchronized void passTime(long ms) {
		skew += ms;
	}

	/** The last verify code sent to phone for type ("1" register, "2" reset password), or null. */
	public synchronized String verifyCode(String phone, String type) {
		return verifyCodes.get(phone + "/" + type);
	}

	/** For tests: leaves the user a message, as the server's own events do. */
	public synchronized void message(String phone, String title, String content) {
		message(users.get(phone), title, content);
	}

	/** For tests: how many times a car picture was fetched. */
	public synchronized int picturesServed() {
		return picturesServed;
	}

	/** For tests: the feedback received so far, each with the fields the app sent. */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<Map<String, String>>(feedback);
	}

	/** For tests: the next request with that code (NetControl's) is answered with this body as it is, e.g. "" or text that is not JSON. */
	public synchronized void replyOnce(int code, String body) {
		bodies.put(code, body);
	}

	private synchronized String takeBody(Integer code) {
		return bodies.remove(code);
	}

	public static void main(String[] args) {
		RentalServer server = new RentalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Rental server stand-in: http://127.0.0.1:" + server.getPort() + "/rental-app");
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + getPort();
			}
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			Integer code = CODES.get(path);
			String body = takeBody(code);
			if (path.equals("/kora_upload_files/vehicle/car.png")) {
				synchronized (this) {
					picturesServed++;
				}
				reply(ex, 200, "image/png", readAll(RentalServer.class.getResourceAsStream("/rentalserver/car.png")));
			} else if (path.startsWith("/kora_upload_files/")) {
				String html = page(path);
				reply(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? "Not found" : html);
			} else if (path.equals("/rental-app/alipay/notify")) {
				synchronized (this) {
					payNotice(s(p, "out_trade_no"), s(p, "trade_status"), System.currentTimeMillis() + skew);
				}
				reply(ex, 200, "text/plain; charset=UTF-8", "success");
			} else if (code == null) {
				reply(ex, 404, "text/plain; charset=UTF-8", "Not found");
			} else if (body != null) {
				reply(ex, 200, "application/json; charset=UTF-8", body);
			} else {
				JsonObject r;
				synchronized (this) {
					long now = System.currentTimeMillis() + skew;
					for (Ord o : orders) {
						advance(o, now);
					}
					r = serve(code, p, host, now);
				}
				reply(ex, 200, "application/json; charset=UTF-8", gson.toJson(r));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null && s.length() > 0) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private String page(String path) {
		String title = null, content = null;
		if (path.equals("/kora_upload_files/useragreement/useragreement.html")) {
			title = "用户协议";
			content = str(seed, "userAgreement");
		} else if (path.matches("/kora_upload_files/help/\\d+\\.html")) {
			JsonArray help = seed.getAsJsonArray("help");
			int i = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
			if (i >= 0 && i < help.size()) {
				title = str(help.get(i).getAsJsonObject(), "title");
				content = "<h3>" + title + "</h3><p>" + str(help.get(i).getAsJsonObject(), "content") + "</p>";
			}
		}
		return title == null ? null : "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body>" + content + "</body></html>";
	}

	// ------------------------------------------------------------------ requests

	private JsonObject serve(int code, Map<String, String> p, String host, long now) {
		this.host = host;
		User u = users.get(tokens.get(p.get("token")));
		switch (code) {
		case 115: return getVerifyCode(dec(p.get("phoneNo")), s(p, "type"));
		case 101: return register(dec(p.get("phoneNo")), dec(p.get("password")), s(p, "verifyCode"));
		case 118: return resetPassword(dec(p.get("phoneNo")), dec(p.get("password")), s(p, "verifyCode"));
		case 100: return login(dec(p.get("phoneNo")), dec(p.get("password")));
		case 111: return branchList();
		case 136: case 137: case 138: return branchItems(code, p);
		case 140: return helpList(host);
		case 134: return feedback(u, p, now);
		default: break;
		}
		if (u == null) {
			return fail("11", "token错误，请重新登录");
		}
		switch (code) {
		case 113: return userInfo(u);
		case 112: return validation(u, p);
		case 123: return applyForRefund(u);
		case 125: u.cid = s(p, "cid"); return ok(null);
		case 124: return messages(u, p);
		case 122: return checkUncompleted(u);
		case 132: {
			Ord o = current(u);
			return o == null ? fail("12", "当前没有订单") : ok(toOrder(o, now, false));
		}
		case 108: return bookCar(u, s(p, "vehicleId"), now);
		case 126: return startCharge(u, s(p, "sedevId"), now);
		case 135: return createRecharge(u, s(p, "rechargeAmount"));
		case 139: return depositSyncNotice(u, s(p, "rechargeId"));
		case 103: case 129: return history(u, code == 103 ? 1 : 2, p, now);
		default: break;
		}
		Ord o = find(u, s(p, "orderId"), code == 116 || code == 131 || code == 130 ? 0 : code <= 120 ? 1 : 2);
		if (o == null) {
			return fail(code == 104 || code == 133 ? "0" : "12", "订单不存在");
		}
		switch (code) {
		case 116: case 130: return ok(toOrder(o, now, false));
		case 131: return livingInfo(o, now);
		case 120: return command(o, s(p, "command"), now);
		case 106: return returnCar(u, o, now);
		case 104: case 133: return cancel(o, now);
		case 127: return stopCharge(o, now);
		default: return fail("2", "处理失败");
		}
	}

	private JsonObject getVerifyCode(String phone, String type) {
		if (!phone.matches("1\\d{10}")) {
			return fail("103", "手机号码格式错误");
		}
		if ("1".equals(type) && users.containsKey(phone)) {
			return fail("4102", "该手机号已经注册");
		}
		if ("2".equals(type) && !users.containsKey(phone)) {
			return fail("104", "手机号码不存在");
		}
		String code = String.format("%04d", random.nextInt(10000));
		verifyCodes.put(phone + "/" + type, code);
		System.out.println("[SMS] " + phone + " 验证码(type " + type + "): " + code);
		return ok(resultMsg("验证码已发送"));
	}

	private JsonObject register(String phone, String password, String code) {
		if (users.containsKey(phone)) {
			return fail("4102", "您填写的手机号已经注册了会员");
		}
		if (!code.equals(verifyCodes.get(phone + "/1"))) {
			return fail("101", "验证码错误");
		}
		if (!phone.matches("1\\d{10}") || password.length() == 0) {
			return fail("401", "缺少参数");
		}
		verifyCodes.remove(phone + "/1");
		User u = new User();
		u.phone = phone;
		u.password = password;
		u.nickName = phone.substring(0, 3) + "****" + phone.substring(7);
		users.put(phone, u);
		message(u, "注册成功", "欢迎使用，租车前请完成身份验证并缴纳押金。");
		return ok(resultMsg("注册成功"));
	}

	private JsonObject resetPassword(String phone, String password, String code) {
		User u = users.get(phone);
		if (u == null) {
			return fail("104", "手机号码不存在");
		}
		if (!code.equals(verifyCodes.get(phone + "/2"))) {
			return fail("101", "验证码错误");
		}
		if (password.length() == 0) {
			return fail("401", "缺少参数");
		}
		verifyCodes.remove(phone + "/2");
		u.password = password;
		return ok(resultMsg("密码重置成功"));
	}

	private JsonObject login(String phone, String password) {
		User u = users.get(phone);
		if (u == null) {
			return fail("150", "用户名不存在");
		}
		if (!u.password.equals(password)) {
			return fail("151", "密码错误");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, phone);
		JsonObject b = new JsonObject();
		b.addProperty("nickName", u.nickName);
		b.addProperty("headPictureUrl", "");
		b.addProperty("auditFlag", u.auditFlag);
		b.addProperty("token", token);
		return ok(b);
	}

	private JsonObject userInfo(User u) {
		JsonObject b = new JsonObject();
		b.addProperty("headPictUrl", "");
		b.addProperty("auditFlag", u.auditFlag);
		b.addProperty("accountBalance", money(u.balance));
		b.addProperty("deposit", money(u.deposit));
		b.addProperty("refund", u.refund);
		return ok(b);
	}

	/** The identity check: the stand-in's reviewer approves at once (auditFlag 4). */
	private JsonObject validation(User u, Map<String, String> p) {
		if (s(p, "idNo").length() == 0 || s(p, "idPicture").length() == 0 || s(p, "drivingLicense").length() == 0) {
			return fail("401", "缺少参数");
		}
		if (current(u) != null) {
			return fail("301", "有未完成的订单,不能修改身份信息");
		}
		u.idNo = s(p, "idNo");
		u.auditFlag = "4";
		message(u, "身份验证通过", "您的身份信息已审核通过，可以租车了。");
		return ok(resultMsg("信息上传成功"));
	}

	private JsonObject applyForRefund(User u) {
		if (u.deposit <= 0) {
			return fail("2", "没有可退还的押金");
		}
		if ("2".equals(u.refund) || "4".equals(u.refund)) {
			return fail("2", "退款申请已提交，请勿重复申请");
		}
		if (current(u) != null) {
			return fail("2", "有未完成的订单，不能退押金");
		}
		u.refund = "2";
		message(u, "退押金申请已受理", "您申请退还押金" + money(u.deposit) + "元，我们将尽快处理。");
		return ok(resultMsg("退款申请提交成功"));
	}

	private JsonObject messages(User u, Map<String, String> p) {
		List<JsonObject> page = page(u.messages, p);
		if (page.isEmpty()) {
			return fail("12", "没有消息");
		}
		return ok(list("messages", page));
	}

	private JsonObject checkUncompleted(User u) {
		JsonObject b = new JsonObject();
		b.addProperty("symbol", current(u) == null ? "0" : "1");
		return ok(b);
	}

	private JsonObject feedback(User u, Map<String, String> p, long now) {
		if (s(p, "content").length() == 0) {
			return fail("401", "缺少参数");
		}
		Map<String, String> f = new HashMap<String, String>(p);
		f.remove("token");
		f.put("phoneNo", u == null ? "" : u.phone);
		f.put("time", fmt.format(new Date(now)));
		feedback.add(f);
		System.out.println("[feedback] " + f);
		return ok(null);
	}

	private JsonObject helpList(String host) {
		JsonArray items = new JsonArray();
		JsonArray help = seed.getAsJsonArray("help");
		for (int i = 0; i < help.size(); i++) {
			JsonObject h = new JsonObject();
			h.addProperty("title", str(help.get(i).getAsJsonObject(), "title"));
			h.addProperty("url", "http://" + host + "/kora_upload_files/help/" + (i + 1) + ".html");
			items.add(h);
		}
		JsonObject b = new JsonObject();
		b.add("items", items);
		return ok(b);
	}

	// ------------------------------------------------------------------ branches

	private static boolean free(Item it) {
		return it.holder == null && it.shop.data.get("status").getAsInt() == 4
				&& (!it.data.has("available") || it.data.get("available").getAsBoolean());
	}

	private List<JsonObject> freeOf(List<Item> items, String type) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (Item it : items) {
			if (free(it)) {
				JsonObject j = it.data.deepCopy();
				j.remove("vin");
				j.remove("available");
				if (j.has("pictureUrl")) {
					j.addProperty("pictureUrl", picture(it.data));
				}
				j.addProperty("type", type);
				r.add(j);
			}
		}
		return r;
	}

	private JsonObject branchList() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Shop s : shops) {
			JsonObject j = new JsonObject();
			for (String k : Arrays.asList("rentalShopId", "rentalShopName", "address", "latitude", "longitude", "status")) {
				j.add(k, s.data.get(k));
			}
			j.addProperty("car", String.valueOf(freeOf(s.cars, "1").size()));
			j.addProperty("lot", String.valueOf(freeOf(s.piles, "2").size()));
			list.add(j);
		}
		return list.isEmpty() ? fail("12", "没有网点") : ok(list("rentalShops", list));
	}

	private JsonObject branchItems(int code, Map<String, String> p) {
		Shop shop = null;
		for (Shop s : shops) {
			if (str(s.data, "rentalShopId").equals(s(p, "rentalShopId"))) {
				shop = s;
			}
		}
		if (shop == null) {
			return fail("12", "网点不存在");
		}
		if (code == 136) {
			JsonObject b = new JsonObject();
			b.addProperty("vehicle", String.valueOf(freeOf(shop.cars, "1").size()));
			b.addProperty("pile", String.valueOf(freeOf(shop.piles, "2").size()));
			return ok(b);
		}
		// an empty page is still a list (BranchDetailsNewActivity refreshes and pages the list it got)
		List<JsonObject> page = page(code == 137 ? freeOf(shop.cars, "1") : freeOf(shop.piles, "2"), p);
		return ok(list(code == 137 ? "vehicles" : "piles", page));
	}

	// ------------------------------------------------------------------ orders

	/** Time-driven changes: reservations expire, rentals hit the maximum time, charging starts and settles. */
	private void advance(Ord o, long now) {
		if (o.type == 1 && o.status == 1 && now - o.book >= reserveMs) {
			o.status = 32;
			o.end = o.book + reserveMs;
			o.item.holder = null;
			message(users.get(o.phone), "预约已超时", "订单" + o.id + "超时未取车，已自动取消。");
		} else if (o.type == 1 && o.status == 2 && now - o.start >= maxRentalMs) {
			o.status = 64;
			o.end = o.start + maxRentalMs;
			message(users.get(o.phone), "已终止计费", "订单" + o.id + "已达到最长租车时间，已终止计费，请尽快还车。");
		} else if (o.type == 2 && o.status == 1 && now - o.book >= startDelayMs) {
			o.status = 2;
			o.start = o.book + startDelayMs;
		} else if (o.type == 2 && o.status == 4 && now - o.end >= settleMs) {
			o.status = 8;
			message(users.get(o.phone), "充电订单待支付", "订单" + o.id + "已结算，应付" + money(chargeMoney(o, now)) + "元。");
		}
	}

	private static boolean active(Ord o) {
		return o.type == 1 ? o.status == 1 || o.status == 2 || o.status == 4 || o.status == 64
				: o.status == 1 || o.status == 2 || o.status == 4 || o.status == 8;
	}

	private Ord current(User u) {
		for (int i = orders.size() - 1; i >= 0; i--) {
			Ord o = orders.get(i);
			if (o.phone.equals(u.phone) && active(o)) {
				return o;
			}
		}
		return null;
	}

	/** The user's order with that id; type 0 = either kind. */
	private Ord find(User u, String id, int type) {
		for (Ord o : orders) {
			if (o.id.equals(id) && o.phone.equals(u.phone) && (type == 0 || o.type == type)) {
				return o;
			}
		}
		return null;
	}

	private JsonObject bookCar(User u, String vehicleId, long now) {
		Item car = cars.get(vehicleId);
		if (car == null) {
			return fail("12", "车辆不存在");
		}
		if (current(u) != null) {
			return fail("302", "有未完成的订单，不能预约");
		}
		if (!"4".equals(u.auditFlag)) {
			return fail("4109", "2".equals(u.auditFlag) ? "身份信息正在审核，审核通过后才能租车" : "您的身份尚未验证，验证通过后才能租车");
		}
		if (u.deposit < requiredDeposit) {
			JsonObject r = fail("4150", "押金余额不足以租车，请先缴纳押金");
			JsonObject b = new JsonObject();
			b.addProperty("shortMoney", money(requiredDeposit - u.deposit));
			r.add("body", b);
			return r;
		}
		if (!free(car)) {
			return fail("201", "下单失败,车辆已经被别人抢先预约");
		}
		Ord o = newOrder(u, 1, car, now);
		message(u, "预约成功", "您已预约" + str(car.data, "plateNo") + "，请在" + reserveMs / 60000 + "分钟内到"
				+ str(car.shop.data, "rentalShopName") + "取车。");
		return ok(resultMsg("预约成功，订单号" + o.id));
	}

	private JsonObject startCharge(User u, String sedevId, long now) {
		Item pile = piles.get(sedevId);
		if (pile == null) {
			return fail("12", "电桩不存在");
		}
		if (current(u) != null) {
			return fail("302", "有未完成的订单，不能充电");
		}
		if (!free(pile)) {
			return fail("2", "电桩正在使用中，请选择其他电桩");
		}
		newOrder(u, 2, pile, now);
		return ok(resultMsg("准备为您充电"));
	}

	private Ord newOrder(User u, int type, Item item, long now) {
		Ord o = new Ord();
		o.id = String.valueOf(++seq);
		o.phone = u.phone;
		o.type = type;
		o.status = 1;
		o.item = item;
		o.book = now;
		item.holder = o;
		orders.add(o);
		return o;
	}

	private JsonObject command(Ord o, String command, long now) {
		if (!Arrays.asList("1", "2", "4").contains(command)) {
			return fail("401", "缺少参数");
		}
		if (o.status != 1 && o.status != 2) {
			return fail("2", "当前订单状态不能控制车辆");
		}
		if ("1".equals(command) && o.status == 1) {
			o.status = 2;
			o.start = now;
		}
		if (!"4".equals(command)) {
			o.padlock = command;
		}
		return ok(resultMsg("1".equals(command) ? "解锁成功" : "2".equals(command) ? "落锁成功" : "寻车成功"));
	}

	private JsonObject returnCar(User u, Ord o, long now) {
		if (o.status != 2 && o.status != 64) {
			return fail("2", "当前订单状态不能还车");
		}
		if (o.status == 2) {
			o.end = now;
		}
		o.status = 4;
		o.item.holder = null;
		message(u, "还车成功", "订单" + o.id + "已还车，用车" + minutes(o, now) + "分钟，应付" + money(carFee(o, now)) + "元。");
		return ok(resultMsg("还车成功"));
	}

	private JsonObject cancel(Ord o, long now) {
		if (o.status != 1) {
			return fail("0", "当前订单状态不能取消");
		}
		o.status = o.type == 1 ? 16 : 32;
		o.end = now;
		o.item.holder = null;
		return ok(toOrder(o, now, false));
	}

	private JsonObject stopCharge(Ord o, long now) {
		if (o.status != 2) {
			return fail("2", "当前订单不在充电中");
		}
		o.status = 4;
		o.end = now;
		o.item.holder = null;
		return ok(resultMsg("已停止充电"));
	}

	private JsonObject livingInfo(Ord o, long now) {
		Order r = toOrder(o, now, false);
		JsonObject b = new JsonObject();
		b.addProperty("curStatus", String.valueOf(o.status));
		b.addProperty("costPower", r.getCostPower());
		b.addProperty("chargingTime", r.getChargingTime());
		b.addProperty("currentPower", r.getCurrentPower());
		return ok(b);
	}

	/** Car history: 8 completed, 16 cancelled, 32 reservation expired. Charging: 16 completed, 32 cancelled. */
	private JsonObject history(User u, int type, Map<String, String> p, long now) {
		List<Order> all = new ArrayList<Order>();
		for (Ord o : orders) {
			if (o.phone.equals(u.phone) && o.type == type && (o.status == 16 || o.status == 32 || (type == 1 && o.status == 8))) {
				all.add(toOrder(o, now, true));
			}
		}
		Collections.reverse(all);
		List<Order> page = page(all, p);
		if (page.isEmpty()) {
			return fail("12", "没有历史订单");
		}
		return ok(list(type == 1 ? "historyRentalOrders" : "chargeOrders", page));
	}

	// ------------------------------------------------------------------ deposit and payment

	private JsonObject createRecharge(User u, String amount) {
		double a;
		try {
			a = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			a = 0;
		}
		if (a <= 0) {
			return fail("401", "充值金额错误");
		}
		Recharge r = new Recharge();
		r.id = String.valueOf(++seq);
		r.phone = u.phone;
		r.amount = a;
		recharges.put(r.id, r);
		JsonObject b = new JsonObject();
		b.addProperty("rechargeId", r.id);
		return ok(b);
	}

	/** Credits the top-up once. Failures carry no message: the app re-sends while msg[0] has text. */
	private JsonObject depositSyncNotice(User u, String rechargeId) {
		Recharge r = recharges.get(rechargeId);
		if (r == null || !r.phone.equals(u.phone)) {
			JsonObject f = fail("12", "");
			f.add("msg", new JsonArray());
			return f;
		}
		credit(r);
		return ok(null);
	}

	private void credit(Recharge r) {
		if (!r.credited) {
			r.credited = true;
			User u = users.get(r.phone);
			u.deposit += r.amount;
			if (!"2".equals(u.refund) && !"4".equals(u.refund)) {
				u.refund = "1";
			}
			message(u, "押金充值成功", "您已成功缴纳押金" + money(r.amount) + "元。");
		}
	}

	/**
	 * Alipay's trade notice at the order string's notify_url: out_trade_no is "A" + car order id,
	 * "B" + charging order id or "C" + recharge id (PayActivity). A returned car (4) or a settled
	 * charging order (8) becomes paid and completed; a top-up is credited once.
	 */
	private void payNotice(String outTradeNo, String status, long now) {
		if (!"TRADE_SUCCESS".equals(status) || outTradeNo.length() < 2) {
			return;
		}
		String id = outTradeNo.substring(1);
		char kind = outTradeNo.charAt(0);
		if (kind == 'C' && recharges.containsKey(id)) {
			credit(recharges.get(id));
		}
		for (Ord o : orders) {
			if (o.id.equals(id) && (kind == 'A' && o.type == 1 && o.status == 4 || kind == 'B' && o.type == 2 && o.status == 8)) {
				o.status = o.type == 1 ? 8 : 16;
				o.paid = now;
			}
		}
	}

	// ------------------------------------------------------------------ order figures

	private long minutes(Ord o, long now) {
		return ((o.end > 0 ? o.end : now) - o.start) / 60000L + 1;
	}

	private double carFee(Ord o, long now) {
		return num(o.item.data, "initPrice") + Math.max(0, minutes(o, now) - firstUnitMinutes) * num(o.item.data, "growPrice");
	}

	private double kwh(Ord o, long now) {
		if (o.start == 0) {
			return 0;
		}
		return Math.round(num(o.item.data, "pilePower") * ((o.end > 0 ? o.end : now) - o.start) / 36000.0) / 100.0;
	}

	private double chargeMoney(Ord o, long now) {
		return Math.round(kwh(o, now) * num(o.item.data, "pilePrice") * 100) / 100.0;
	}

	/** The order as the app's Order class; msTimes: car times as epoch ms (history lists) instead of text. */
	private Order toOrder(Ord o, long now, boolean msTimes) {
		Order r = new Order();
		JsonObject d = o.item.data, shop = o.item.shop.data;
		r.setOrderId(o.id);
		r.setOrderStatus(String.valueOf(o.status));
		r.setOrderType(String.valueOf(o.type));
		r.setBranchID(str(shop, "rentalShopId"));
		if (o.type == 1) {
			r.setVehicleId(str(d, "vehicleId"));
			r.setVin(str(d, "vin"));
			r.setVno(str(d, "plateNo"));
			r.setVehicleModel(str(d, "name"));
			r.setVehicleMileage(str(d, "mileage"));
			r.setPictureUrl(picture(d));
			r.setFirstUnitFee(str(d, "initPrice"));
			r.setPricePerMinute(str(d, "growPrice"));
			r.setIsCheaper(str(d, "isCheaper"));
			r.setUnitBilling("分钟");
			r.setPadlockStatus(o.padlock);
			r.setStartRentalShopName(str(shop, "rentalShopName"));
			r.setRentalStartBrunchLat(str(shop, "latitude"));
			r.setRentalStartBrunchLon(str(shop, "longitude"));
			r.setBookTime(time(o.book, msTimes));
			if (o.start > 0) {
				double fee = carFee(o, now);
				r.setBillingStartTime(time(o.start, msTimes));
				r.setBillingEndTime(time(o.end > 0 ? o.end : now, msTimes));
				r.setDuration(String.valueOf(minutes(o, now)));
				r.setAddFee(money(fee - num(d, "initPrice")));
				r.setRentalCost(money(fee));
				if (o.status == 4 || o.status == 8) {
					r.setActualPayment(money(fee));
					r.setEndRentalShopName(str(shop, "rentalShopName"));
					r.setRentalEndBrunchLat(str(shop, "latitude"));
					r.setRentalEndBrunchLon(str(shop, "longitude"));
				}
			}
		} else {
			double kwh = kwh(o, now), cost = chargeMoney(o, now);
			r.setSedevId(str(d, "sedevId"));
			r.setPileId(str(d, "pileNum"));
			r.setAnchorName(str(d, "anchorName"));
			r.setPrice(str(d, "pilePrice"));
			r.setRentalShopName(str(shop, "rentalShopName"));
			r.setOrderStime(String.valueOf(o.book));
			r.setChargingTime(String.valueOf(o.start > 0 ? (o.end > 0 ? o.end : now) - o.start : 0));
			r.setCostPower(money(kwh));
			r.setCurrentPower(o.status == 2 ? money(num(d, "pilePower")) : "0.00");
			r.setCurrentPrice(money(cost));
			if (o.status == 4 || o.status == 8 || o.status == 16) {
				r.setCostMoney(money(cost));
			}
			if (o.status == 8 || o.status == 16) {
				r.setActualPayment(money(cost));
			}
			List<OptList> steps = new ArrayList<OptList>();
			step(steps, "提交充电订单", o.book);
			if (o.status == 32) {
				step(steps, "取消订单", o.end);
			} else {
				step(steps, "开始充电", o.start);
				step(steps, "结束充电", o.end);
				step(steps, "结算完成", o.status == 8 || o.status == 16 ? o.end + settleMs : 0);
				step(steps, "支付完成", o.status == 16 ? o.paid : 0);
			}
			r.setChargeOperationSteps(steps);
		}
		return r;
	}

	private static void step(List<OptList> steps, String name, long at) {
		if (at > 0) {
			OptList s = new OptList();
			s.setStep(name);
			s.setChargeTime(String.valueOf(at));
			steps.add(s);
		}
	}

	// ------------------------------------------------------------------ helpers

	private void message(User u, String title, String content) {
		JsonObject m = new JsonObject();
		m.addProperty("title", title);
		m.addProperty("date", fmt.format(new Date()));
		m.addProperty("content", content);
		u.messages.add(0, m);
	}

	private JsonObject ok(Object body) {
		JsonObject r = new JsonObject();
		r.addProperty("result", "1");
		JsonArray msg = new JsonArray();
		msg.add("处理成功");
		r.add("msg", msg);
		if (body != null) {
			r.add("body", body instanceof JsonElement ? (JsonElement) body : gson.toJsonTree(body));
		}
		return r;
	}

	private static JsonObject fail(String result, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("result", result);
		JsonArray msg = new JsonArray();
		msg.add(message);
		r.add("msg", msg);
		return r;
	}

	private static JsonObject resultMsg(String text) {
		JsonObject b = new JsonObject();
		b.addProperty("resultMsg", text);
		return b;
	}

	private JsonObject list(String name, List<?> items) {
		JsonObject b = new JsonObject();
		b.add(name, gson.toJsonTree(items));
		return b;
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int page = 1, per = 12;
		try {
			page = Integer.parseInt(s(p, "page"));
			per = Integer.parseInt(s(p, "countPerPage"));
		} catch (NumberFormatException e) {
			// defaults: first page of 12
		}
		int from = (page - 1) * per;
		if (page < 1 || per < 1 || from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + per)));
	}

	private static String s(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** phoneNo / password arrive as Tools.encode(new String[]{x}). */
	private static String dec(String v) {
		if (v == null || v.length() == 0) {
			return "";
		}
		try {
			return Tools.decode(v)[0];
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The car's picture as a URL on the address this server was reached at. */
	private String picture(JsonObject car) {
		return "http://" + host + str(car, "pictureUrl");
	}

	private static String str(JsonObject j, String key) {
		return j.has(key) && !j.get(key).isJsonNull() ? j.get(key).getAsString() : "";
	}

	private static double num(JsonObject j, String key) {
		return Double.parseDouble(str(j, key));
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private String time(long ms, boolean asMs) {
		return asMs ? String.valueOf(ms) : fmt.format(new Date(ms));
	}

	private long parseTime(String text) {
		try {
			return text.length() == 0 ? 0 : fmt.parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("seed time " + text, e);
		}
	}
}
