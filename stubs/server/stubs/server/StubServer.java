/* Stand-in for every server the app calls: one plain JDK server on localhost:18080 that answers HTTP and TLS on the
 * same port. Its data is stubs/server/data.txt, its key store stubs/server/localhost.p12 (paths from the project root). */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.TreeMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
	public static final int PORT = 18080;
	private static final String DIR = "stubs/server/";
	private static final char[] KEY_STORE_PASSWORD = "stubserver".toCharArray();
	private static final Pattern IMAGE = Pattern.compile("/img/(.+)_(\\d+)x(\\d+)\\.(png|jpg)");
	private static StubServer sRunning;
	/** Tests' switches (see offerUpdate, holdDownloads), in system properties: whichever sandbox's copy of this class holds the port obeys them. */
	private static final String UPDATE = "stubserver.update", HOLD = "stubserver.hold";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	record City(String id, String name, String pinyin, double lat, double lon) {}
	/** A district, a trade area or a category: id, the id above it ("" for none), name. */
	record Node(String id, String parent, String name) {}
	record Shop(String id, String trade, String cat, String name, String address, double lat, double lon) {}
	record Coupon(String id, String store, String title, double price, double face, int sold, String start) {}
	record Pt(double lat, double lon) {}
	/** A quote: the unit price, the total after promotions, the points that may pay part of it, the promotions' entries. */
	record Quote(Coupon coupon, double price, double total, double points, List<Object> promInfo) {}
	/** An answer; headers are extra header lines, each starting with CRLF. */
	record Resp(int status, String type, byte[] body, String headers) {
		Resp(int status, String type, byte[] body) { this(status, type, body, ""); }
	}
	interface Route { Resp handle(Req r) throws Exception; }
	/** One mtop API: the answer's data from the call's data and the session's user (null when the call has none). */
	interface MtopApi { Object handle(Map<String, String> data, String user) throws Exception; }
	/** An mtop API and whether it needs a logged-in session. */
	record Mtop(boolean session, MtopApi api) {}
	/** Thrown by an mtop API to answer its ret, "CODE::message", instead of SUCCESS, and data with it. */
	static final class MtopFail extends Exception {
		final Object data;
		MtopFail(String ret) { this(ret, obj()); }
		MtopFail(String ret, Object data) { super(ret); this.data = data; }
	}

	static final class Req {
		String method, path, body = "";
		final Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
		String param(String name) { return params.getOrDefault(name, ""); }
		String header(String name) { return headers.getOrDefault(name.toLowerCase(Locale.ROOT), ""); }
		/** The server as the client addressed it, for absolute URLs in answers. */
		String base() { return "http://" + (header("Host").isEmpty() ? "localhost:" + PORT : header("Host")); }
	}

	private final Map<String, List<String[]>> mRows = new HashMap<>();
	private final List<City> mCities = new ArrayList<>();
	private final Map<String, Node> mAreas = new LinkedHashMap<>(), mTrades = new LinkedHashMap<>(), mCats = new LinkedHashMap<>();
	private final List<Shop> mShops = new ArrayList<>();
	private final Map<String, List<Coupon>> mCoupons = new HashMap<>();
	/** Devices (by Device-Id) and push tokens (by tquid) sent while the server runs. */
	private final Map<String, Map<String, Object>> mDevices = new ConcurrentHashMap<>();
	private final Map<String, String> mTokens = new ConcurrentHashMap<>();
	/** Push server: device tokens by app id and device id, and the messages waiting for each token. */
	private final Map<String, String> mDeviceTokens = new ConcurrentHashMap<>();
	private final Map<String, Queue<String>> mPushes = new ConcurrentHashMap<>();
	private final Map<String, Route> mRoutes = new HashMap<>();
	/** The mtop gateway's APIs by name, and the logged-in sessions: sid -> user. */
	private final Map<String, Mtop> mMtop = new HashMap<>();
	private final Map<String, String> mSessions = new ConcurrentHashMap<>();
	/** Login: getAppToken's token -> {username, private key}; auto-login token -> user; failed passwords and the pending
	 * check code {id, code} by username; each user's orders (maps with an Integer "status", OrderInfo.ECouponStatus). */
	private final Map<String, Object[]> mAppTokens = new ConcurrentHashMap<>();
	private final Map<String, String> mLoginTokens = new ConcurrentHashMap<>();
	private final Map<String, Integer> mFailures = new ConcurrentHashMap<>();
	private final Map<String, String[]> mCheckCodes = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, Object>>> mOrders = new ConcurrentHashMap<>();
	/** Group-buy keys given out: key -> the coupon it joins; the last order number. */
	private final Map<String, String> mJuKeys = new ConcurrentHashMap<>();
	private final AtomicLong mLastOrder = new AtomicLong(7000000000L);
	private final ExecutorService mPool = Executors.newFixedThreadPool(8, r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private SSLSocketFactory mTls;
	private ServerSocket mSocket;

	/** Starts the server unless it runs already; a port taken by a copy from another class loader counts as running. */
	public static synchronized void start() throws Exception {
		if (sRunning != null) {
			return;
		}
		StubServer server = new StubServer();
		try {
			server.listen();
			sRunning = server;
		} catch (BindException e) {
			server.mPool.shutdownNow();
		}
	}

	/** Queues a push message for a device token that the server gave out; false for an unknown token. */
	public static boolean queuePush(String deviceToken, String message) {
		Queue<String> queue = sRunning.mPushes.get(deviceToken);
		return queue != null && queue.add(message);
	}

	/** Takes the push token sent for tquid (null when none came since); the device info last sent with Device-Id id. */
	public static String takePushToken(String tquid) {
		return sRunning.mTokens.remove(tquid);
	}

	public static Map<String, Object> device(String id) {
		return sRunning.mDevices.get(id);
	}

	/** The update check answers from the data's update row of this version (null: its first row) until the next call. */
	public static void offerUpdate(String version) {
		set(UPDATE, version);
	}

	/** Downloads stop after this many bytes of their answer until the next call; a negative count lets them go on. */
	public static void holdDownloads(int bytes) {
		set(HOLD, bytes < 0 ? null : String.valueOf(bytes));
	}

	private static void set(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	public static synchronized void stop() throws IOException {
		if (sRunning != null) {
			sRunning.mSocket.close();
			sRunning.mPool.shutdownNow();
			sRunning = null;
		}
	}

	/** Opens a session for user and gives its sid. */
	public static synchronized String openSession(String user) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sRunning.mSessions.put(sid, user);
		return sid;
	}

	/** The orders of user, to be filled by the order APIs (and tests); a live list. */
	public static synchronized List<Map<String, Object>> orders(String user) {
		return sRunning.mOrders.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
	}

	/** The code that user's check-code image (or the one of user|auctionId, on a quote) shows, as a person reads it off; null when none is pending. */
	public static synchronized String checkCode(String user) {
		String[] pending = sRunning.mCheckCodes.get(user);
		return pending == null ? null : pending[1];
	}

	/** Marks an unpaid order paid, as the payment would; false when there is no such unpaid order. */
	public static synchronized boolean payOrder(String bizOrderId) {
		Map<String, Object> order = sRunning.order(bizOrderId);
		if (order == null || !order.get("status").equals(1)) {
			return false;
		}
		order.put("status", 2);
		order.put("payTime", System.currentTimeMillis());
		order.put("codes", newCodes((Integer) order.get("buyamount")));
		return true;
	}

	/** Gives user the data's orders again, with their codes and use records, in place of any others. */
	public static synchronized void seedOrders(String user) {
		List<Map<String, Object>> orders = orders(user);
		orders.clear();
		orders.addAll(sRunning.seeded(user));
	}

	/** Runs the server alone: java -cp target/test-classes stubs.server.StubServer (from the project root). */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server on http://localhost:" + PORT + " and https://localhost:" + PORT);
		Thread.sleep(Long.MAX_VALUE);
	}

	private StubServer() throws IOException {
		for (String line : Files.readAllLines(Path.of(DIR + "data.txt"), UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] f = line.split("\\|", -1);
				mRows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
			}
		}
		for (String[] f : rows("city")) mCities.add(new City(f[1], f[2], f[3], num(f[4]), num(f[5])));
		for (String[] f : rows("area")) mAreas.put(f[1], new Node(f[1], f[2], f[3]));
		for (String[] f : rows("trade")) mTrades.put(f[1], new Node(f[1], f[2], f[3]));
		for (String[] f : rows("cat")) mCats.put(f[1], new Node(f[1], f[2], f[3]));
		for (String[] f : rows("shop")) mShops.add(new Shop(f[1], f[2], f[3], f[4], f[5], num(f[6]), num(f[7])));
		for (String[] f : rows("coupon")) {
			mCoupons.computeIfAbsent(f[2], k -> new ArrayList<>())
					.add(new Coupon(f[1], f[2], f[3], num(f[4]), num(f[5]), Integer.parseInt(f[6]), f[7]));
		}
		mRoutes.put("/api/location", this::location);
		mRoutes.put("/api/send_device_info", this::sendDeviceInfo);
		mRoutes.put("/api/send_push_token", this::sendPushToken);
		mRoutes.put("/api/cancel_user_device", this::cancelUserDevice);
		mRoutes.put("/api/update_check", this::updateCheck);
		mRoutes.put("/api/query_category", this::queryCategory);
		mRoutes.put("/api/search_store_list", this::searchStoreList);
		mRoutes.put("/api/query_operate_activity", this::queryOperateActivity);
		mRoutes.put("/api/store_ecoupon", this::storeEcoupon);
		mRoutes.put("/api/query_hot_keyword", this::queryHotKeyword);
		mRoutes.put("/api/query_store_suggest", this::queryStoreSuggest);
		mRoutes.put("/img/", this::image);
		mRoutes.put("/api/my_userinfo", this::myUserInfo);
		mRoutes.put("/api/checkcode", this::checkCodeImage);
		mRoutes.put("/rest/api3.do", this::mtop);
		mMtop.put("mtop.shop.getWapShopInfo", new Mtop(false, this::wapShopInfo));
		mMtop.put("mtop.wdetail.getItemRates", new Mtop(false, this::itemRates));
		mRoutes.put("/push_status.html", r -> new Resp(200, "text/html", "ok".getBytes(UTF_8)));
		mRoutes.put("/api/v1/push/register", this::pushRegister);
		mRoutes.put("/api/v1/push/pull", this::pushPull);
		mRoutes.put("/download/", this::download);
		mRoutes.put("/api/feedback", this::feedback);
		mRoutes.put("/recommend.html", this::recommend);
		mMtop.put("mtop.user.getAppToken", new Mtop(false, this::appToken));
		mMtop.put("mtop.user.loginV2", new Mtop(false, this::loginV2));
		mMtop.put("mtop.user.autoLogin", new Mtop(false, this::autoLogin));
		mRoutes.put("/api/ecoupon_detail", this::ecouponDetail);
		mRoutes.put("/api/ecoupon_more_store", this::ecouponMoreStore);
		mRoutes.put("/h5/item.html", this::h5Item);
		mRoutes.put("/api/ecoupon_sku_list", this::skuList);
		mRoutes.put("/api/order_status_check", this::orderStatusCheck);
		mRoutes.put("/cashier/", this::cashier);
		mMtop.put("mtop.ju.group.join", new Mtop(false, this::joinJuGroup));
		mMtop.put("mtop.trade.queryTradeBuy", new Mtop(true, this::queryTradeBuy));
		mMtop.put("mtop.trade.createTradeOrder", new Mtop(true, this::createTradeOrder));
		mMtop.put("mtop.order.doPay", new Mtop(true, this::doPay));
		rows("order").forEach(f -> mOrders.computeIfAbsent(f[2], this::seeded));
		mRoutes.put("/api/order_list", this::orderList);
		mRoutes.put("/api/order_detail", this::orderDetail);
		mRoutes.put("/api/code_list", this::codeList);
		mRoutes.put("/api/order_resend_code", this::resendCode);
		mRoutes.put("/api/order_alipay_tradeid", this::alipayTradeId);
	}

	// ---- routes: one method each ----

	/** Reverse geocode: the nearest city to Gps-X/Gps-Y (else Use-X/Use-Y), with the trade area of its nearest shop. */
	private Resp location(Req r) {
		Pt gps = point(r, "Gps"), at = gps != null ? gps : point(r, "Use");
		if (at == null) {
			return json(obj("detail", obj("addressInfo", "", "cityName", "", "cityId", "")));
		}
		City city = mCities.stream().min(Comparator.comparingDouble(c -> km(at, c.lat, c.lon))).get();
		String address = city.name + "市" + mShops.stream().filter(s -> cityOf(s).equals(city.id))
				.min(Comparator.comparingDouble(s -> km(at, s.lat, s.lon)))
				.map(s -> mAreas.get(mTrades.get(s.trade).parent).name + mTrades.get(s.trade).name + "附近").orElse("");
		return json(obj("detail", obj("addressInfo", address, "cityName", city.name, "cityId", city.id)));
	}

	private Resp sendDeviceInfo(Req r) {
		Map<String, Object> device = obj("deviceType", r.param("deviceType"), "resolution", r.param("resolution"), "sType", r.param("sType"),
				"deviceName", r.header("Device-Name"), "version", r.header("Version"), "osVersion", r.header("Os-Version"));
		mDevices.put(r.header("Device-Id"), device);
		return json(obj("success", true, "deviceId", r.header("Device-Id"), "device", device));
	}

	private Resp sendPushToken(Req r) {
		if (r.param("tquid").isEmpty() || r.param("token").isEmpty()) {
			return json(obj("success", false, "message", "tquid and token are required"));
		}
		mTokens.put(r.param("tquid"), r.param("token"));
		return json(obj("success", true, "tquid", r.param("tquid"), "token", r.param("token"), "appType", r.param("appType")));
	}

	/** Forgets the device of Device-Id and its push token, and ends the session of sid. */
	private Resp cancelUserDevice(Req r) {
		String id = r.header("Device-Id");
		mSessions.remove(r.header("sid"));
		boolean removed = mDevices.remove(id) != null | mTokens.remove(id) != null;
		return json(obj("success", true, "deviceId", id, "sid", r.header("sid"), "removed", removed));
	}

	/** Push register (signed): the device token of appId on deviceId, the same for each register. */
	private Resp pushRegister(Req r) throws Exception {
		List<String[]> form = pairs(r.body);
		if (!signed(r, form)) {
			return new Resp(401, "application/json", json(obj("error", "bad signature")).body);
		}
		if (r.param("appId").isEmpty() || r.param("deviceId").isEmpty()) {
			return new Resp(400, "application/json", json(obj("error", "appId and deviceId are required")).body);
		}
		String token = mDeviceTokens.computeIfAbsent(r.param("appId") + "|" + r.param("deviceId"),
				k -> UUID.randomUUID().toString().replace("-", ""));
		mPushes.putIfAbsent(token, new ConcurrentLinkedQueue<>());
		return html(obj("deviceToken", token));
	}

	/** Push pull (signed): the queued messages of each deviceToken given, taken off the queue; tokens with none are left out. */
	private Resp pushPull(Req r) throws Exception {
		List<String[]> form = pairs(r.body);
		if (!signed(r, form)) {
			return new Resp(401, "application/json", json(obj("error", "bad signature")).body);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		for (String[] p : form) {
			Queue<String> queue = p[0].equals("deviceToken") ? mPushes.get(p[1]) : null;
			List<String> messages = new ArrayList<>();
			for (String m; queue != null && (m = queue.poll()) != null; ) messages.add(m);
			if (!messages.isEmpty()) out.put(p[1], messages);
		}
		return html(out);
	}

	/**
	 * The joyapi-signature header is the hex SHA-256 (the native stand-in's calcSig) of "METHOD&url&query", url and
	 * query URL-encoded, the query being the form's name=value pairs with joyapi-nonce and joyapi-ts, sorted by name then value.
	 */
	private static boolean signed(Req r, List<String[]> form) throws Exception {
		if (r.header("joyapi-nonce").isEmpty() || r.header("joyapi-ts").isEmpty() || r.header("joyapi-signature").isEmpty()) {
			return false;
		}
		List<String[]> all = new ArrayList<>(form);
		all.add(new String[] {"joyapi-nonce", r.header("joyapi-nonce")});
		all.add(new String[] {"joyapi-ts", r.header("joyapi-ts")});
		all.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
		String query = all.stream().map(p -> p[0] + "=" + p[1]).collect(Collectors.joining("&"));
		String text = r.method + "&" + URLEncoder.encode(r.base() + r.path, UTF_8) + "&" + URLEncoder.encode(query, UTF_8);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
		return HexFormat.of().formatHex(digest).equals(r.header("joyapi-signature"));
	}

	/** An update only when the data's latest version (offerUpdate's row) is newer than clientVersion; its size is the served file's. */
	private Resp updateCheck(Req r) throws IOException {
		String latest = System.getProperty(UPDATE);
		String[] u = rows("update").stream().filter(f -> latest == null || f[1].equals(latest)).findFirst().orElse(null);
		if (u == null || compareVersions(r.param("clientVersion"), u[1]) >= 0) {
			return json(obj("detail", obj("needupdate", "0")));
		}
		return json(obj("detail", obj("needupdate", u[2], "message", u[3], "url", r.base() + u[4], "version", u[1],
				"updateTime", u[5], "softwareSize", String.format(Locale.US, "%.1fK", Files.size(Path.of(row("file", u[4]).get()[2])) / 1024f))));
	}

	/** Categories and districts that have shops in the Use-City, with the sort orders and distances. */
	private Resp queryCategory(Req r) {
		String city = city(r).id;
		List<Object> cats = new ArrayList<>(), areas = new ArrayList<>();
		for (Node top : children(mCats, "")) {
			if (mShops.stream().anyMatch(s -> topCat(s).equals(top.id) && cityOf(s).equals(city))) {
				List<Object> subs = new ArrayList<>();
				for (Node sub : children(mCats, top.id)) {
					if (mShops.stream().anyMatch(s -> s.cat.equals(sub.id) && cityOf(s).equals(city))) subs.add(obj("id", sub.id, "name", sub.name));
				}
				cats.add(obj("id", top.id, "name", top.name, "subList", subs));
			}
		}
		for (Node area : children(mAreas, city)) {
			List<Object> trades = new ArrayList<>();
			for (Node trade : children(mTrades, area.id)) trades.add(obj("id", trade.id, "name", trade.name));
			areas.add(obj("id", area.id, "name", area.name, "subList", trades));
		}
		return json(obj("cateList", cats, "areaList", areas,
				"sortList", rows("sort").stream().map(f -> obj("sort", f[1], "name", f[2])).toList(),
				"distList", rows("dist").stream().map(f -> obj("distance", f[1], "name", f[2])).toList()));
	}

	/**
	 * Shops around Use-X/Use-Y (else Gps-X/Gps-Y when Gps-City is the Use-City, else the city's centre): by keyword in
	 * the city, else by category and one of distance (metres from the point), tradarea, area or the whole city; sorted
	 * by sort; paged by pageNo/pageSize.
	 */
	private Resp searchStoreList(Req r) {
		City city = city(r);
		Pt gps = r.header("Gps-City").equals(city.id) ? point(r, "Gps") : null;
		Pt at = point(r, "Use") != null ? point(r, "Use") : gps != null ? gps : new Pt(city.lat, city.lon);
		String keyword = r.param("keyword"), cat = r.param("category"), distance = r.param("distance"), trade = r.param("tradarea"), area = r.param("area");
		Predicate<Shop> in;
		if (!keyword.isEmpty()) {
			in = s -> cityOf(s).equals(city.id) && matches(s, keyword);
		} else if (!distance.isEmpty()) {
			in = s -> km(at, s.lat, s.lon) * 1000 <= num(distance);
		} else if (!trade.isEmpty()) {
			in = s -> s.trade.equals(trade);
		} else if (!area.isEmpty()) {
			in = s -> mTrades.get(s.trade).parent.equals(area);
		} else {
			in = s -> cityOf(s).equals(city.id);
		}
		if (keyword.isEmpty() && !cat.isEmpty()) {
			in = in.and(s -> s.cat.equals(cat) || topCat(s).equals(cat));
		}
		Comparator<Shop> near = Comparator.comparingDouble(s -> km(at, s.lat, s.lon));
		Comparator<Shop> order = switch (r.param("sort")) {
			case "start-desc" -> Comparator.comparing((Shop s) -> coupons(s.id).stream().map(Coupon::start).max(String::compareTo).get())
					.reversed().thenComparing(near);
			case "price-asc" -> Comparator.comparingDouble((Shop s) -> best(s).price).thenComparing(near);
			case "sale-desc" -> Comparator.comparingInt((Shop s) -> best(s).sold).reversed().thenComparing(near);
			default -> near;
		};
		List<Shop> found = mShops.stream().filter(in).sorted(order).toList();
		return json(obj("totalCount", found.size(), "list", page(r, found).map(s -> {
			Coupon c = best(s);
			return obj("storeId", s.id, "storeName", s.name, "address", s.address, "posx", s.lon, "posy", s.lat,
					"distance", Math.round(km(at, s.lat, s.lon) * 1000) / 1000.0, "auctionId", c.id, "couponCount", coupons(s.id).size(),
					"lowPrice", c.price, "pictureUrl", picture(r, c), "mainCategoryId", Integer.parseInt(topCat(s)),
					"itemTitle", c.title, "discount", discount(c), "monthQuantity", c.sold);
		}).toList()));
	}

	/** The banners of bannerType for the Use-City valid today, by orderNum (the app shows the last). */
	private Resp queryOperateActivity(Req r) {
		String city = city(r).id;
		LocalDate today = LocalDate.now();
		return json(obj("list", rows("banner").stream()
				.filter(f -> f[2].equals(r.param("bannerType")) && (f[3].isEmpty() || f[3].equals(city))
						&& !today.isBefore(LocalDate.parse(f[6])) && !today.isAfter(LocalDate.parse(f[7])))
				.sorted(Comparator.comparingInt(f -> Integer.parseInt(f[8])))
				.map(f -> obj("actionLink", r.base() + f[5], "imageLink", r.base() + "/img/banner" + f[1] + "_640x100.png",
						"id", Long.parseLong(f[1]), "title", f[4], "orderNum", Integer.parseInt(f[8]),
						"startValidTime", millis(LocalDate.parse(f[6])), "endValidTime", millis(LocalDate.parse(f[7]).plusDays(1)) - 1))
				.toList()));
	}

	/** The coupons of storeId, best sellers first, paged by pageNo/pageSize. */
	private Resp storeEcoupon(Req r) {
		List<Coupon> list = coupons(r.param("storeId")).stream().sorted(Comparator.comparingInt((Coupon c) -> c.sold).reversed()).toList();
		return json(obj("totalCount", list.size(), "list", page(r, list).map(c -> obj("itemTitle", c.title,
				"pictureUrl", picture(r, c), "auctionId", c.id, "lowPrice", c.price, "faceValue", c.face,
				"discount", discount(c), "monthQuantity", c.sold)).toList()));
	}

	/** The data's hot keywords that find some shop in the Use-City. */
	private Resp queryHotKeyword(Req r) {
		String city = city(r).id;
		return json(obj("list", rows("hot").stream().map(f -> f[1])
				.filter(word -> mShops.stream().anyMatch(s -> cityOf(s).equals(city) && matches(s, word))).toList()));
	}

	/** Up to 10 shop names and coupon titles of the Use-City containing q, those starting with it first. */
	private Resp queryStoreSuggest(Req r) {
		String q = r.param("q").trim().toLowerCase(Locale.ROOT), city = city(r).id;
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (Shop s : mShops) {
			if (cityOf(s).equals(city)) {
				names.add(s.name);
				coupons(s.id).forEach(c -> names.add(c.title));
			}
		}
		return json(obj("result", q.isEmpty() ? List.of() : names.stream().filter(n -> n.toLowerCase(Locale.ROOT).contains(q))
				.sorted(Comparator.comparing(n -> !n.toLowerCase(Locale.ROOT).startsWith(q))).limit(10).toList()));
	}

	/** The web page of coupon id: its offer and store, links into the app, and the store's other coupons. */
	private Resp h5Item(Req r) {
		Coupon c = mCoupons.values().stream().flatMap(List::stream).filter(x -> x.id.equals(r.param("id"))).findFirst().orElse(null);
		if (c == null) {
			return new Resp(404, "text/html;charset=UTF-8", "<html><head><title>券券</title></head><body>没有这张券</body></html>".getBytes(UTF_8));
		}
		Shop s = mShops.stream().filter(x -> x.id.equals(c.store)).findFirst().get();
		StringBuilder others = new StringBuilder();
		coupons(s.id).stream().filter(x -> x != c).forEach(x -> others.append(String.format("<li><a href=\"%s/h5/item.html?id=%s\">%s</a></li>",
				r.base(), x.id, esc(x.title))));
		String html = String.format("<html><head><meta charset=\"utf-8\"><title>%1$s</title></head><body><h1>%1$s</h1>"
				+ "<p>¥%2$.2f <del>¥%3$.2f</del> %4$s折 已售%5$d</p><p>%6$s %7$s</p><p><a href=\"taobaolife://item?id=%8$s\">在券券中购买</a> "
				+ "<a href=\"taobaolife://seller?id=%9$s\">查看商户</a> <a href=\"taobaolife://login\">登录</a></p><ul>%10$s</ul></body></html>",
				esc(c.title), c.price, c.face, discount(c), c.sold, esc(s.name), esc(s.address), c.id, s.id, others);
		return new Resp(200, "text/html;charset=UTF-8", html.getBytes(UTF_8));
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** /img/NAME_WxH.png or .jpg: a W x H picture in a colour taken from NAME. */
	private Resp image(Req r) throws IOException {
		Matcher m = IMAGE.matcher(r.path);
		if (!m.matches()) {
			return notFound(r);
		}
		int w = Math.min(Integer.parseInt(m.group(2)), 1024), h = Math.min(Integer.parseInt(m.group(3)), 1024);
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[img.getWidth() * img.getHeight()];
		Arrays.fill(pixels, Color.HSBtoRGB((m.group(1).hashCode() & 0xff) / 255f, 0.45f, 0.9f));
		img.setRGB(0, 0, img.getWidth(), img.getHeight(), pixels, 0, img.getWidth());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean jpg = m.group(4).equals("jpg");
		ImageIO.write(img, jpg ? "jpeg" : "png", out);
		return new Resp(200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
	}

	/**
	 * The mtop gateway: api names the API, data is the JSON of its arguments. A call that sends a sid must send a live
	 * one; an API that needs a session refuses a call without one.
	 */
	private Resp mtop(Req r) throws Exception {
		Mtop m = mMtop.get(r.param("api"));
		String user = mSessions.get(r.param("sid")), ret = "SUCCESS::调用成功";
		Object data = obj();
		if (!r.param("sid").isEmpty() && user == null) {
			ret = "ERR_SID_INVALID::登录已过期，请重新登录";
		} else if (m == null) {
			ret = "FAIL_API_NOT_FOUND::接口不存在";
		} else if (m.session && user == null) {
			ret = "userNotLogin::请先登录";
		} else {
			try {
				data = m.api.handle(flatJson(r.param("data")), user);
			} catch (MtopFail e) {
				ret = e.getMessage();
				data = e.data;
			}
		}
		return json(obj("api", r.param("api"), "v", r.param("v"), "ret", List.of(ret), "data", data));
	}

	/** The seller of sellerId: nick, credit rank, start date, the number of its store's coupons and its shop scores. */
	private Object wapShopInfo(Map<String, String> data, String user) throws MtopFail {
		String[] f = rows("seller").stream().filter(s -> s[1].equals(data.get("sellerId"))).findFirst()
				.orElseThrow(() -> new MtopFail("FAIL_SHOP_NOT_FOUND::店铺不存在"));
		return obj("nick", f[3], "rankType", f[4], "rankNum", f[5], "isMall", f[6], "starts", f[7],
				"productCount", String.valueOf(coupons(f[2]).size()), "shopDSRScore", obj("merchandisScore", f[8], "mg", f[9],
						"serviceScore", f[10], "sg", f[11], "consignmentScore", f[12], "cg", f[13], "sellerGoodPercent", f[14]));
	}

	/** The id of the seller that runs coupon c's store. */
	private String seller(Coupon c) {
		return rows("seller").stream().filter(s -> s[2].equals(c.store)).map(s -> s[1]).findFirst().orElse("");
	}

	/** The ratings of the coupon auctionNumId, newest first, paged by pageNo/pageSize. */
	private Object itemRates(Map<String, String> data, String user) {
		List<String[]> rates = rows("rate").stream().filter(f -> f[1].equals(data.get("auctionNumId")))
				.sorted(Comparator.comparing((String[] f) -> f[5]).reversed()).toList();
		int size = Integer.parseInt(data.getOrDefault("pageSize", "10")), no = Integer.parseInt(data.getOrDefault("pageNo", "1"));
		return obj("totalPage", (rates.size() + size - 1) / size, "rateList", rates.stream().skip((long) (no - 1) * size).limit(size)
				.map(f -> obj("userNick", f[2], "userStar", Integer.parseInt(f[3]), "rateType", Integer.parseInt(f[4]),
						"feedbackDate", f[5], "feedback", f[6])).toList());
	}

	/** A file row's file, whole or from the first byte of a Range header (206, or 416 past its end). */
	private Resp download(Req r) throws IOException {
		String[] f = rows("file").stream().filter(x -> x[1].equals(r.path)).findFirst().orElse(null);
		if (f == null) {
			return notFound(r);
		}
		byte[] all = Files.readAllBytes(Path.of(f[2]));
		Matcher m = RANGE.matcher(r.header("Range"));
		if (!m.matches()) {
			return new Resp(200, f[3], all);
		}
		int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(m.group(2)), all.length - 1);
		if (from > to) {
			return new Resp(416, f[3], new byte[0], "\r\nContent-Range: bytes */" + all.length);
		}
		return new Resp(206, f[3], Arrays.copyOfRange(all, from, to + 1), "\r\nContent-Range: bytes " + from + "-" + to + "/" + all.length);
	}

	/** Feedback: ok when the text is there and digest is the MD5 of the other fields (sorted k=v&...) and the app's secret. */
	private Resp feedback(Req r) throws Exception {
		StringBuilder signed = new StringBuilder();
		new TreeMap<>(r.params).forEach((k, v) -> {
			if (!k.equals("digest")) signed.append(signed.length() > 0 ? "&" : "").append(k).append('=').append(v);
		});
		byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + "YOUR_DIGEST_SECRET").getBytes(UTF_8));
		String digest = String.format("%032x", new BigInteger(1, md5));
		if (!digest.equals(r.param("digest"))) return json(obj("status", "fail", "message", "digest mismatch"));
		if (r.param("feedback").isBlank()) return json(obj("status", "fail", "message", "feedback is empty"));
		return json(obj("status", "ok"));
	}

	/** The recommended apps page: the data's app rows. */
	private Resp recommend(Req r) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>推荐应用</title></head><body><ul>");
		rows("app").forEach(f -> html.append("<li><b>").append(f[1]).append("</b><br>").append(f[2]).append("</li>"));
		return new Resp(200, "text/html;charset=UTF-8", html.append("</ul></body></html>").toString().getBytes(UTF_8));
	}

	/** A fresh RSA key pair for the password of the next loginV2: the public key (X.509, Base64) and its token. */
	private Object appToken(Map<String, String> data, String user) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String token = newId();
		mAppTokens.put(token, new Object[] { data.getOrDefault("username", ""), pair.getPrivate() });
		return obj("pubKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), "token", token);
	}

	/**
	 * Checks username and the password, RSA-encrypted with the key of token. From the third failed password on, each
	 * answer carries a new check code and a login must send the pending one.
	 */
	private Object loginV2(Map<String, String> data, String user) throws Exception {
		String name = data.getOrDefault("username", ""), token = data.getOrDefault("token", "");
		if (name.isEmpty() || data.getOrDefault("password", "").isEmpty()) throw new MtopFail("FAIL_EMPTY::用户名或密码不能为空");
		if (token.isEmpty()) throw new MtopFail("FAIL_TOKEN_EMPTY::token为空，请查询是否请求了token函数");
		Object[] key = mAppTokens.remove(token);
		if (key == null || !key[0].equals(name)) throw new MtopFail("FAIL_TOKEN_INVALID::动态密钥读取失败，请重新尝试登录。");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) key[1]);
		String password = new String(rsa.doFinal(Base64.getDecoder().decode(data.get("password"))), UTF_8);
		if (mFailures.getOrDefault(name, 0) >= 3) {
			String[] pending = mCheckCodes.get(name);
			if (data.get("checkCodeId") == null) throw checkCodeFail(name, "ERR_NEED_CHECKCODE::为了您的账号安全，请输入验证码。");
			if (pending == null || !pending[0].equals(data.get("checkCodeId")) || !pending[1].equalsIgnoreCase(data.get("checkCode"))) {
				throw checkCodeFail(name, "ERR_CHECKCODE::验证码错误，请重新输入。");
			}
		}
		String[] u = user(name);
		if (u == null) throw new MtopFail("FAIL_USER_NOT_EXIST::该账户名不存在");
		if (!u[2].equals(password)) {
			String wrong = "ERR_PASSWORD::您输入的密码和账户名不匹配。";
			throw mFailures.merge(name, 1, Integer::sum) >= 3 ? checkCodeFail(name, wrong) : new MtopFail(wrong);
		}
		mFailures.remove(name);
		mCheckCodes.remove(name);
		String autoToken = newId();
		mLoginTokens.put(autoToken, name);
		return loggedIn(u, autoToken);
	}

	/** Logs in again with a token that loginV2 gave. */
	private Object autoLogin(Map<String, String> data, String user) throws MtopFail {
		String name = mLoginTokens.get(data.getOrDefault("token", ""));
		if (name == null) throw new MtopFail("FAIL_AUTOLOGIN::非法的自动登录token");
		return loggedIn(user(name), data.get("token"));
	}

	/** The user row of username (user|username|password|userId|buyerScore|credit title|credit link), or null. */
	private String[] user(String username) {
		return rows("user").stream().filter(f -> f[1].equals(username)).findFirst().orElse(null);
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private Map<String, Object> loggedIn(String[] u, String token) {
		return obj("ecode", newId(), "sid", openSession(u[1]), "nick", u[1], "token", token, "userId", u[3]);
	}

	/** A failure that issues name a new 4-digit check code, replacing the pending one. */
	private MtopFail checkCodeFail(String name, String ret) {
		String id = newId();
		mCheckCodes.put(name, new String[] { id, String.format("%04d", new Random().nextInt(10000)) });
		return new MtopFail(ret, obj("checkCodeId", id, "checkCodeUrl", "http://localhost:" + PORT + "/api/checkcode?id=" + id));
	}

	/** The check code of id as seven-segment digits, dark on white. */
	private Resp checkCodeImage(Req r) throws IOException {
		String code = mCheckCodes.values().stream().filter(c -> c[0].equals(r.param("id"))).map(c -> c[1]).findFirst().orElse(null);
		if (code == null) return notFound(r);
		BufferedImage img = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < code.length(); i++) {
			for (int s = 0; s < 7; s++) {
				if ((DIGIT_SEGMENTS[code.charAt(i) - '0'] >> s & 1) != 0) {
					g.fillRect(8 + 24 * i + SEGMENTS[4 * s], 6 + SEGMENTS[4 * s + 1], SEGMENTS[4 * s + 2], SEGMENTS[4 * s + 3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Resp(200, "image/png", out.toByteArray());
	}

	/** Segments a-g (top, top right, bottom right, bottom, bottom left, top left, middle) as x, y, w, h; the digits' segments as bits. */
	private static final int[] SEGMENTS = { 0, 0, 16, 3, 13, 0, 3, 15, 13, 13, 3, 15, 0, 25, 16, 3, 0, 13, 3, 15, 0, 0, 3, 15, 0, 12, 16, 3 };
	private static final int[] DIGIT_SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

	/**
	 * The session's user: buyer score, picture, credit banner and the counts of its unpaid (1) and available (2) orders;
	 * a session opened for a name without a user row has score 0 and no banner.
	 */
	private Resp myUserInfo(Req r) {
		String name = mSessions.get(r.header("sid"));
		if (name == null) {
			return json(obj("error", 1, "message", "登录已过期，请重新登录"));
		}
		String[] u = user(name) != null ? user(name) : new String[] { "user", name, "", "", "0", "", "" };
		List<Map<String, Object>> orders = mOrders.getOrDefault(name, List.of());
		Map<String, Object> detail = obj("buyerScore", Integer.parseInt(u[4]), "picUrl", r.base() + "/img/avatar" + u[3] + "_100x100.png",
				"notPaycount", orders.stream().filter(o -> o.get("status").equals(1)).count(),
				"availableCount", orders.stream().filter(o -> o.get("status").equals(2)).count());
		if (!u[5].isEmpty()) {
			detail.put("activity", obj("title", u[5], "link", r.base() + u[6], "img", r.base() + "/img/credit" + u[3] + "_640x100.png"));
		}
		return json(obj("detail", detail));
	}

	private Resp notFound(Req r) {
		return new Resp(404, "application/json", json(obj("error", "no route for " + r.path)).body);
	}

	// ---- a coupon's detail and its stores ----

	/**
	 * One coupon's detail with the nearest of its stores to the user (Gps-X/Y, else Use-X/Y) and its data's extras; asked
	 * with an orderId, a coupon no longer on sale brings its snapshot. An unknown coupon gets an empty detail.
	 */
	private Resp ecouponDetail(Req r) {
		Coupon c = coupon(r.param("auctionId"));
		if (c == null) {
			return json(obj("detail", obj()));
		}
		List<Shop> stores = stores(c);
		String[] d = detail(c.id);
		Pt user = point(r, "Gps") != null ? point(r, "Gps") : point(r, "Use");
		Shop near = user == null ? stores.get(0) : stores.stream().min(Comparator.comparingDouble(s -> km(user, s.lat, s.lon))).get();
		int status = Integer.parseInt(d[2]);
		long end = d[6].isEmpty() ? Long.parseLong(d[7]) : millis(LocalDate.parse(d[7]).plusDays(1)) - 1;
		Map<String, Object> detail = obj("auctionId", c.id, "auctionStatus", status, "itemType", Integer.parseInt(d[3]),
				"hasSku", Integer.parseInt(d[4]), "limitNum", Integer.parseInt(d[5]), "sellerId", seller(c),
				"sellerNick", d[9].isEmpty() ? stores.get(0).name : d[9], "storeNum", stores.size(), "title", c.title, "longName", "",
				"description", d[13], "picUrl", picture(r, c), "faceValue", c.face, "price", c.price,
				"availableBeginDate", d[6].isEmpty() ? 0 : millis(LocalDate.parse(d[6])), "availableEndDate", end,
				"discountBeginDate", d[8].isEmpty() ? millis(LocalDate.parse(c.start))
						: LocalDateTime.parse(d[8].replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				"discountEndDate", end, "store", store(near, user), "itemProperties", d[11].isEmpty() ? List.of() : List.of(d[11].split(",")),
				"buyNotes", d[12], "salesVolume", String.valueOf(c.sold), "merchandisAvgScore", d[10]);
		row("refund", c.id).ifPresent(f -> detail.put("itemExtends", obj(
				"saleRefund", obj("refundDesc", (f[2].equals("1") ? "支持" : "不支持") + "随时退款", "isSupport", f[2]),
				"overdueRefund", obj("refundDesc", (f[3].equals("1") ? "支持" : "不支持") + "过期退款", "isSupport", f[3]),
				"reminder", f[4], "descLink", f[5].isEmpty() ? "" : r.base() + f[5])));
		List<Object> umps = rows("ump").stream().filter(f -> f[1].equals(c.id)).map(f -> (Object) obj("name", f[2], "desc", f[3],
				"itemPrice", f[4], "oriItemPrice", c.price, "limitNum", Integer.parseInt(f[5]))).toList();
		if (!umps.isEmpty()) {
			detail.put("umpActList", umps);
		}
		if (!r.param("orderId").isEmpty() && status != 0) {
			detail.put("snapshot", row("snapshot", c.id).map(f -> f[2]).orElse(""));
		}
		return json(obj("detail", detail));
	}

	/** A coupon's stores, nearest to Use-X/Use-Y first, with their distances from the user (Gps-X/Y, else Use-X/Y), paged. */
	private Resp ecouponMoreStore(Req r) {
		Coupon c = coupon(r.param("auctionId"));
		Pt at = point(r, "Use"), user = point(r, "Gps") != null ? point(r, "Gps") : at;
		List<Shop> stores = c == null ? List.of() : at == null ? stores(c)
				: stores(c).stream().sorted(Comparator.comparingDouble(s -> km(at, s.lat, s.lon))).toList();
		return json(obj("totalCount", stores.size(), "list", page(r, stores).map(s -> store(s, user)).toList()));
	}

	/** A coupon of the lists or an unlisted one (sold out or taken down), else null. */
	private Coupon coupon(String id) {
		return Stream.concat(mCoupons.values().stream().flatMap(List::stream), rows("unlisted").stream()
				.map(f -> new Coupon(f[1], f[2], f[3], num(f[4]), num(f[5]), Integer.parseInt(f[6]), f[7])))
				.filter(c -> c.id.equals(id)).findFirst().orElse(null);
	}

	/** Where a coupon is valid: its shop, then the shop's branches. */
	private List<Shop> stores(Coupon c) {
		return Stream.concat(mShops.stream().filter(s -> s.id.equals(c.store)), rows("branch").stream().filter(f -> f[2].equals(c.store))
				.map(f -> new Shop(f[1], "", "", f[3], f[4], num(f[5]), num(f[6])))).toList();
	}

	private Map<String, Object> store(Shop s, Pt user) {
		return obj("storeId", s.id, "storeName", s.name, "address", s.address, "posx", s.lon, "posy", s.lat,
				"distance", user == null ? null : Math.round(km(user, s.lat, s.lon) * 1000) / 1000.0,
				"mobile", row("phone", s.id).map(f -> f[2]).orElse(""));
	}

	/** The detail line of a coupon; without one: on sale, plain, valid 90 days from the purchase, sold by the shop. */
	private String[] detail(String id) {
		return row("detail", id).orElse(new String[] {"detail", id, "0", "0", "0", "0", "", "90", "", "", "", "", "", ""});
	}

	private Optional<String[]> row(String kind, String id) {
		return rows(kind).stream().filter(f -> f[1].equals(id)).findFirst();
	}

	// ---- buying: SKUs, quotes, orders, the cashier page and the pay status ----

	/** The SKUs of auctionId (sku rows) with the coupon's title; an unknown coupon gets an empty detail. */
	private Resp skuList(Req r) {
		Coupon c = coupon(r.param("auctionId"));
		return json(obj("detail", c == null ? obj() : obj("title", c.title, "skuList", rows("sku").stream().filter(f -> f[1].equals(c.id))
				.map(f -> obj("skuId", Long.parseLong(f[2]), "quantity", Long.parseLong(f[3]), "price", num(f[4]),
						"propertyList", Arrays.stream(f[5].split(";")).map(p -> p.split(":")).map(p -> obj("propertyId",
								Long.parseLong(p[0]), "propertyText", p[1], "valueId", Long.parseLong(p[2]), "valueText", p[3])).toList()))
				.toList())));
	}

	/** Joins the group buy of a Ju coupon on sale: a key (URL-encoded) that its quote and order must bring. */
	private Object joinJuGroup(Map<String, String> data, String user) throws MtopFail {
		String[] d = detail(data.getOrDefault("itemId", ""));
		if (coupon(d[1]) == null || !d[3].equals("1")) throw new MtopFail("FAIL_NOT_JU::该券不是聚划算团购");
		if (!d[2].equals("0")) throw new MtopFail("FAIL_JU_SOLD_OUT::该团购已抢光");
		String key = "jhs:" + newId();
		mJuKeys.put(key, d[1]);
		return obj("key", URLEncoder.encode(key, UTF_8));
	}

	/**
	 * Prices quantity of itemId (of skuId) for user: within the coupon's limit for each user (counting the user's orders of it
	 * that are not invalid) and the SKU's stock; a Ju coupon needs its group key (key). With offer, every promotion
	 * applies (item promotion: its price for up to its limitNum units; 满X减Y: Y off a total of X); otherwise only those whose ids the
	 * order brings.
	 */
	private Quote quote(Map<String, String> data, String user, String key, boolean offer) throws MtopFail {
		Coupon c = coupon(data.getOrDefault("itemId", ""));
		String[] d = detail(c == null ? "" : c.id);
		if (c == null || !d[2].equals("0")) throw new MtopFail("FAIL_ITEM_NOT_ON_SALE::该券已下架或已售完");
		if (d[3].equals("1") && !c.id.equals(mJuKeys.get(data.getOrDefault(key, "")))) throw new MtopFail("ERR_JU_KEY::请先参加团购");
		String[] sku = rows("sku").stream().filter(f -> f[1].equals(c.id) && f[2].equals(data.get("skuId"))).findFirst().orElse(null);
		if (sku == null && rows("sku").stream().anyMatch(f -> f[1].equals(c.id))) throw new MtopFail("ERR_SKU::请选择券的规格");
		int quantity = Integer.parseInt(data.getOrDefault("quantity", "0")), limit = Integer.parseInt(d[5]);
		int bought = mOrders.getOrDefault(user, List.of()).stream().filter(o -> c.id.equals(o.get("auctionId")) && !o.get("status").equals(4))
				.mapToInt(o -> (Integer) o.get("buyamount")).sum();
		if (quantity < 1) throw new MtopFail("ERR_QUANTITY::购买数量不能小于1");
		if (limit > 0 && bought + quantity > limit) {
			throw new MtopFail("ERR_LIMIT::每人限购" + limit + "份" + (bought > 0 ? "，您已购买" + bought + "份" : ""));
		}
		if (sku != null && quantity > Integer.parseInt(sku[3])) throw new MtopFail("ERR_STOCK::库存不足，仅剩" + sku[3] + "份");
		double price = sku != null ? num(sku[4]) : c.price, total = price * quantity;
		List<Object> prom = new ArrayList<>();
		List<String[]> umps = d[3].equals("2") ? rows("ump").stream().filter(f -> f[1].equals(c.id)).toList() : List.of();
		for (int i = 0; i < umps.size(); i++) {
			String[] u = umps.get(i);
			String id = c.id + "-" + (i + 1), kind = u[4].isEmpty() ? "Shop" : "Item";
			Matcher m = Pattern.compile("满(\\d+)减(\\d+)").matcher(u[2]);
			double off = !u[4].isEmpty() ? (price - num(u[4])) * (u[5].equals("0") ? quantity : Math.min(quantity, Integer.parseInt(u[5])))
					: m.matches() && total >= num(m.group(1)) ? num(m.group(2)) : 0;
			if (off > 0 && (offer || id.equals(data.get("ump" + kind + "PromId")))) {
				total -= off;
				prom.add(obj("type", "label", "key", "ump" + kind, "name", u[2], "value", "-" + money(off)));
				prom.add(obj("type", "hidden", "key", "ump" + kind + "PromId", "value", id));
			}
		}
		double points = Math.min(total, rows("point").stream().filter(f -> f[1].equals(c.id)).mapToDouble(f -> num(f[2])).sum());
		if (points > 0) prom.add(obj("type", "checkButton", "key", "point", "name", "积分抵扣", "feature", obj("price", money(points))));
		return new Quote(c, price, total, points, prom);
	}

	/**
	 * The quote of an order: the unit price and the total with the points taken off, the promotions, and a check code (spike
	 * rows) that the user's order must answer.
	 */
	private Object queryTradeBuy(Map<String, String> data, String user) throws MtopFail {
		Quote q = quote(data, user, "tgKey", true);
		Coupon c = q.coupon;
		Map<String, Object> out = obj("itemInfo", obj("price", money(q.price), "promPrice", money(q.total - q.points),
				"quantity", data.get("quantity")), "promInfo", q.promInfo);
		if (row("spike", c.id).isPresent()) {
			String[] code = mCheckCodes.computeIfAbsent(user + "|" + c.id, k -> new String[] { newId(), String.format("%04d", new Random().nextInt(10000)) });
			out.put("extInfo", obj("checkCode", "http://localhost:" + PORT + "/api/checkcode?id=" + code[0]));
		}
		return out;
	}

	/**
	 * Creates an unpaid order of the user at the quote's price (the points pay the part that point asks, none by default), for
	 * an 11-digit mobile and the right check code where one is pending; it pays on the cashier page (nextUrl), by a friend with helpPay.
	 */
	private Object createTradeOrder(Map<String, String> data, String user) throws MtopFail {
		Quote q = quote(data, user, "jhsKey", false);
		Coupon c = q.coupon;
		String mobile = data.getOrDefault("receiveMobile", "");
		if (!mobile.matches("1\\d{10}")) throw new MtopFail("ERR_MOBILE::请输入正确的手机号码");
		String[] code = mCheckCodes.get(user + "|" + c.id);
		if (code != null && !code[1].equals(data.get("checkCode"))) throw new MtopFail("ERR_CHECKCODE::验证码错误，请重新输入");
		mCheckCodes.remove(user + "|" + c.id);
		double fee = q.total - Math.min(q.points, num(data.getOrDefault("point", "0")));
		String[] d = detail(c.id);
		long now = System.currentTimeMillis();
		long start = d[6].isEmpty() ? now : millis(LocalDate.parse(d[6]));
		long end = d[6].isEmpty() ? now + Long.parseLong(d[7]) * 86400000L : millis(LocalDate.parse(d[7]).plusDays(1)) - 1;
		String id = String.valueOf(mLastOrder.incrementAndGet());
		Map<String, Object> order = new ConcurrentHashMap<>(obj("bizOrderId", id, "alipayTradeNo", "2013" + id, "auctionId", c.id,
				"skuId", data.getOrDefault("skuId", ""), "title", c.title, "picUrl", "http://localhost:" + PORT + "/img/item" + c.id + "_310x310.jpg",
				"auctionPrice", money(q.price), "costPrice", money(c.face), "actualPaidFee", Math.round(fee * 100) / 100.0,
				"buyamount", Integer.parseInt(data.get("quantity")), "mobile", mobile, "helpPay", "true".equals(data.get("helpPay")),
				"status", 1, "createTime", now, "startDate", start, "endDate", end));
		orders(user).add(order);
		return obj("bizOrderId", id, "alipayOrderId", order.get("alipayTradeNo"), "nextUrl", cashierUrl(id));
	}

	/** The cashier page of an unpaid order of the user. */
	private Object doPay(Map<String, String> data, String user) throws MtopFail {
		Map<String, Object> order = mOrders.getOrDefault(user, List.of()).stream().filter(o -> data.getOrDefault("orderId", "").equals(o.get("bizOrderId")))
				.findFirst().orElseThrow(() -> new MtopFail("FAIL_ORDER_NOT_FOUND::订单不存在"));
		if (!order.get("status").equals(1)) throw new MtopFail("FAIL_ORDER_PAID::该订单不需要付款");
		return obj("alipayUrl", cashierUrl((String) order.get("bizOrderId")));
	}

	private static String cashierUrl(String orderId) {
		return "http://localhost:" + PORT + "/cashier/pay?orderId=" + orderId;
	}

	/**
	 * /cashier/pay: what an unpaid order costs, and a done link to /cashier/pay_result. Paying cannot be had here, so the order
	 * stays unpaid; pay_result tells its status.
	 */
	private Resp cashier(Req r) {
		Map<String, Object> o = order(r.param("orderId"));
		boolean unpaid = o != null && o.get("status").equals(1);
		String body;
		if (o == null) {
			body = "<p>订单不存在</p>";
		} else if (r.path.endsWith("/pay_result")) {
			body = "<p>订单" + (unpaid ? "尚未付款" : "已付款") + "</p>";
		} else if (!unpaid) {
			body = "<p>该订单不需要付款</p>";
		} else {
			body = "<h3>" + o.get("title") + " " + o.get("buyamount") + "份</h3><p>应付：￥" + money((Double) o.get("actualPaidFee")) + "</p><p>"
					+ (Boolean.TRUE.equals(o.get("helpPay")) ? "请把本页发给朋友，由朋友代付。" : "") + "本收银台暂不能付款。</p>"
					+ "<a href=\"/cashier/pay_result?orderId=" + o.get("bizOrderId") + "\">完成</a>";
		}
		String html = "<html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>" + body + "</body></html>";
		return new Resp(200, "text/html;charset=UTF-8", html.getBytes(UTF_8));
	}

	/** The pay status of an order: fee, mobile, amount, status (1 unpaid, 2 available...) and the time its coupons take effect. */
	private Resp orderStatusCheck(Req r) {
		Map<String, Object> o = order(r.param("orderId"));
		if (o == null) {
			return json(obj("error", 1, "message", "订单不存在"));
		}
		return json(obj("detail", obj("bizOrderId", o.get("bizOrderId"), "actualPaidFee", o.get("actualPaidFee"), "mobile", o.get("mobile"),
				"buyamount", o.get("buyamount"), "status", o.get("status"), "availableTime", o.get("startDate"))));
	}

	/** Any user's order of this number, or null. */
	private Map<String, Object> order(String bizOrderId) {
		return mOrders.values().stream().flatMap(List::stream).filter(o -> bizOrderId.equals(o.get("bizOrderId"))).findFirst().orElse(null);
	}

	// ---- my orders: the lists, an order's detail, its codes and use records, resending them, its trade number ----

	/** The data's orders of user (order rows with their code and use rows), the coupon's price paid for each unit. */
	private List<Map<String, Object>> seeded(String user) {
		List<Map<String, Object>> orders = new CopyOnWriteArrayList<>();
		for (String[] f : rows("order")) {
			if (!f[2].equals(user)) continue;
			Coupon c = coupon(f[3]);
			int amount = Integer.parseInt(f[5]);
			long bought = time(f[7]);
			Map<String, Object> o = new ConcurrentHashMap<>(obj("bizOrderId", f[1], "alipayTradeNo", "2013" + f[1], "auctionId", c.id, "skuId", "",
					"title", c.title, "picUrl", "http://localhost:" + PORT + "/img/item" + c.id + "_310x310.jpg", "auctionPrice", money(c.price),
					"costPrice", money(c.face), "actualPaidFee", Math.round(c.price * amount * 100) / 100.0, "buyamount", amount, "mobile", f[6],
					"helpPay", false, "status", Integer.parseInt(f[4]), "createTime", bought, "startDate", millis(LocalDate.parse(f[8])),
					"endDate", millis(LocalDate.parse(f[9]).plusDays(1)) - 1,
					"codes", rows("code").stream().filter(x -> x[1].equals(f[1])).map(x -> obj("code", x[2], "num", Integer.parseInt(x[3]))).toList(),
					"uses", rows("use").stream().filter(x -> x[1].equals(f[1]))
							.map(x -> obj("verifiedCount", Integer.parseInt(x[2]), "verifiedDate", time(x[3]))).toList()));
			if (!f[4].equals("1")) o.put("payTime", bought + 60000);
			orders.add(o);
		}
		return orders;
	}

	/** A paid order's codes: one a unit, 12 digits, each good for one use. */
	private static List<Map<String, Object>> newCodes(int amount) {
		Random random = new Random();
		return Stream.generate(() -> obj("code", String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000)), "num", 1))
				.limit(amount).toList();
	}

	private static long time(String dateTime) {
		return LocalDateTime.parse(dateTime.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> order, String key) {
		return (List<Map<String, Object>>) order.getOrDefault(key, List.of());
	}

	/** An order as the lists give it: the uses recorded (verified) and those its codes have left (availableNum). */
	private static Map<String, Object> orderJson(Map<String, Object> o) {
		Map<String, Object> json = obj();
		for (String key : new String[] { "bizOrderId", "auctionId", "title", "costPrice", "auctionPrice", "actualPaidFee", "mobile", "buyamount",
				"picUrl", "startDate", "endDate", "status" }) {
			json.put(key, o.get(key));
		}
		json.put("verified", list(o, "uses").stream().mapToInt(u -> (Integer) u.get("verifiedCount")).sum());
		json.put("availableNum", list(o, "codes").stream().mapToInt(c -> (Integer) c.get("num")).sum());
		return json;
	}

	/** The user of the session: the sid parameter, else the sid header; null for none. */
	private String sessionUser(Req r) {
		return mSessions.get(r.param("sid").isEmpty() ? r.header("sid") : r.param("sid"));
	}

	/** The order orderId of the session's user, or null. */
	private Map<String, Object> myOrder(Req r) {
		String user = sessionUser(r);
		return user == null ? null : orders(user).stream().filter(o -> r.param("orderId").equals(o.get("bizOrderId"))).findFirst().orElse(null);
	}

	/** The codes of a paid, still valid order that have uses left. */
	private static List<Map<String, Object>> availableCodes(Map<String, Object> o) {
		return o.get("status").equals(2) ? list(o, "codes").stream().filter(c -> (Integer) c.get("num") > 0).toList() : List.of();
	}

	/** The session's orders of status, newest first, paged by pageNo/pageSize. */
	private Resp orderList(Req r) {
		String user = sessionUser(r);
		if (user == null) return json(obj("error", 1, "message", "登录已过期，请重新登录"));
		List<Map<String, Object>> list = orders(user).stream().filter(o -> r.param("status").equals(String.valueOf(o.get("status"))))
				.sorted(Comparator.comparing((Map<String, Object> o) -> (Long) o.getOrDefault("createTime", 0L)).reversed()).toList();
		return json(obj("totalCount", list.size(), "list", page(r, list).map(StubServer::orderJson).toList()));
	}

	/**
	 * One order of the session's user with the store of its coupon nearest to the user (Gps-X/Y, else Use-X/Y), the number of
	 * stores, its use records (paged) and the coupon's refund terms.
	 */
	private Resp orderDetail(Req r) {
		Map<String, Object> o = myOrder(r);
		if (o == null) return json(obj("error", 1, "message", "订单不存在"));
		Coupon c = coupon((String) o.get("auctionId"));
		List<Shop> stores = stores(c);
		Pt user = point(r, "Gps") != null ? point(r, "Gps") : point(r, "Use");
		Shop near = user == null ? stores.get(0) : stores.stream().min(Comparator.comparingDouble(s -> km(user, s.lat, s.lon))).get();
		String nick = detail(c.id)[9];
		Map<String, Object> detail = orderJson(o);
		detail.putAll(obj("sellerId", seller(c), "sellerNick", nick.isEmpty() ? stores.get(0).name : nick, "store", store(near, user),
				"storeNum", stores.size(), "verifiedList", page(r, list(o, "uses")).toList(), "verifiedCount", list(o, "uses").size()));
		row("refund", c.id).ifPresent(f -> detail.put("itemExtends", obj(
				"saleRefund", obj("refundDesc", (f[2].equals("1") ? "支持" : "不支持") + "随时退款", "isSupport", f[2]),
				"overdueRefund", obj("refundDesc", (f[3].equals("1") ? "支持" : "不支持") + "过期退款", "isSupport", f[3]),
				"reminder", f[4], "descLink", f[5].isEmpty() ? "" : r.base() + f[5])));
		return json(obj("detail", detail));
	}

	/** The codes of the session's order that can still be used, with the uses each has left (the app asks over https). */
	private Resp codeList(Req r) {
		Map<String, Object> o = myOrder(r);
		if (o == null) return json(obj("error", 1, "message", "订单不存在"));
		return json(obj("totalCount", availableCodes(o).size(), "list", availableCodes(o)));
	}

	/** Sends the usable codes of the session's order (sid, orderId; over https) to its mobile again; the message says where. */
	private Resp resendCode(Req r) {
		Map<String, Object> o = myOrder(r);
		int codes = o == null ? 0 : availableCodes(o).size();
		String mobile = o == null ? "" : (String) o.get("mobile");
		String message = o == null ? "订单不存在" : codes == 0 ? "该订单没有可用的券码"
				: "已将" + codes + "个券码发送到" + mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
		return json(obj("detail", obj("message", message, "success", codes > 0 ? 1 : 0)));
	}

	/** The trade number of an unpaid order of the session's user. */
	private Resp alipayTradeId(Req r) {
		Map<String, Object> o = myOrder(r);
		return json(o == null || !o.get("status").equals(1) ? obj("error", 1, "message", "订单不存在或不需要付款")
				: obj("detail", obj("alipayTradeNo", o.get("alipayTradeNo"))));
	}

	private static String money(double yuan) {
		return String.format(Locale.ROOT, "%.2f", yuan);
	}

	// ---- data helpers ----

	private List<String[]> rows(String kind) {
		return mRows.getOrDefault(kind, List.of());
	}

	private static List<Node> children(Map<String, Node> nodes, String parent) {
		return nodes.values().stream().filter(n -> n.parent.equals(parent)).toList();
	}

	private String cityOf(Shop s) {
		return mAreas.get(mTrades.get(s.trade).parent).parent;
	}

	private String topCat(Shop s) {
		Node cat = mCats.get(s.cat);
		return cat.parent.isEmpty() ? cat.id : cat.parent;
	}

	private List<Coupon> coupons(String storeId) {
		return mCoupons.getOrDefault(storeId, List.of());
	}

	/** The shop's cheapest coupon, the one its list row shows. */
	private Coupon best(Shop s) {
		return coupons(s.id).stream().min(Comparator.comparingDouble(Coupon::price)).get();
	}

	/** Every word of the keyword in the shop's name, address, trade area, district, categories or coupon titles. */
	private boolean matches(Shop s, String keyword) {
		Node cat = mCats.get(s.cat), trade = mTrades.get(s.trade);
		StringBuilder text = new StringBuilder(s.name).append(s.address).append(trade.name).append(mAreas.get(trade.parent).name)
				.append(cat.name).append(cat.parent.isEmpty() ? "" : mCats.get(cat.parent).name);
		coupons(s.id).forEach(c -> text.append(c.title));
		String all = text.toString().toLowerCase(Locale.ROOT);
		return Arrays.stream(keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")).allMatch(all::contains);
	}

	/** The Use-City, one that the data lacks with nothing in it; without one, the city nearest to Use-X/Use-Y, else the first city. */
	private City city(Req r) {
		Pt at = point(r, "Use");
		if (!r.header("Use-City").isEmpty()) {
			return mCities.stream().filter(c -> c.id.equals(r.header("Use-City"))).findFirst()
					.orElse(new City(r.header("Use-City"), "", "", at == null ? 0 : at.lat, at == null ? 0 : at.lon));
		}
		return at == null ? mCities.get(0) : mCities.stream().min(Comparator.comparingDouble(c -> km(at, c.lat, c.lon))).get();
	}

	private static Pt point(Req r, String prefix) {
		try {
			return new Pt(Double.parseDouble(r.header(prefix + "-Y")), Double.parseDouble(r.header(prefix + "-X")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in km. */
	private static double km(Pt a, double lat, double lon) {
		double dLat = Math.toRadians(lat - a.lat), dLon = Math.toRadians(lon - a.lon);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static <T> Stream<T> page(Req r, List<T> all) {
		int size = r.param("pageSize").isEmpty() ? 10 : Integer.parseInt(r.param("pageSize"));
		int no = r.param("pageNo").isEmpty() ? 1 : Integer.parseInt(r.param("pageNo"));
		return all.stream().skip((long) Math.max(no - 1, 0) * size).limit(size);
	}

	/** Price over face value on the 0-10 scale, unrounded, so that the app's price / discount gives the face value. */
	private static double discount(Coupon c) {
		return c.price / c.face * 10;
	}

	/** The app swaps the trailing size for the one it wants (160x160 or 80x80). */
	private static String picture(Req r, Coupon c) {
		return r.base() + "/img/item" + c.id + "_310x310.jpg";
	}

	private static long millis(LocalDate day) {
		return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static double num(String s) {
		return Double.parseDouble(s);
	}

	private static final Pattern JSON_MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

	/** The members of a flat JSON object, its strings unescaped and other values as written. */
	private static Map<String, String> flatJson(String json) {
		Map<String, String> map = new HashMap<>();
		for (Matcher m = JSON_MEMBER.matcher(json); m.find();) {
			map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
		}
		return map;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// ---- JSON writer (non-ASCII as \\u escapes, so any reader charset decodes it) ----

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static Resp json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return new Resp(200, "application/json;charset=UTF-8", sb.toString().getBytes(UTF_8));
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map<?, ?> map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				sb.append(sep);
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append(map.isEmpty() ? "{}" : "}");
		} else if (v instanceof Collection<?> list) {
			String sep = "[";
			for (Object item : list) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(list.isEmpty() ? "[]" : "]");
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	/** JSON with &, < and > as HTML entities: the push client reads its answers through Html.fromHtml. */
	private static Resp html(Object value) {
		String text = new String(json(value).body, UTF_8).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return new Resp(200, "text/html;charset=UTF-8", text.getBytes(UTF_8));
	}

	// ---- HTTP/1.1 and TLS on one port ----

	private void listen() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(DIR + "localhost.p12"))) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		// The JDK's own provider: a test run may put another TLS provider first.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		mTls = context.getSocketFactory();
		// JSSE reads the EC groups from the first EC provider on its first socket; a test run may have put one first that
		// cannot read them all (binary curves), so the first socket is made while the JDK's own providers lead.
		List<Provider> ahead = new ArrayList<>();
		for (Provider p : Security.getProviders()) {
			if (p.getName().equals("SUN")) break;
			ahead.add(p);
		}
		ahead.forEach(p -> Security.removeProvider(p.getName()));
		try {
			mTls.createSocket().close();
		} finally {
			for (int i = 0; i < ahead.size(); i++) Security.insertProviderAt(ahead.get(i), i + 1);
		}
		mSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!mSocket.isClosed()) {
				try {
					Socket s = mSocket.accept();
					try {
						mPool.execute(() -> serve(s));
					} catch (RejectedExecutionException e) {
						s.close(); // accepted while stop() ran: the client sees the connection end
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stub-server-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** One request a connection: peeks the first byte, 0x16 opens a TLS handshake. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 1);
			int first = in.read();
			if (first < 0) {
				return;
			}
			in.unread(first);
			boolean tls = first == 0x16;
			try (Socket conn = tls ? mTls.createSocket(s, new ByteArrayInputStream(new byte[] {0x16}), true) : s) {
				Req r = read(tls ? conn.getInputStream() : in);
				Resp resp;
				try {
					Route route = mRoutes.getOrDefault(r.path, mRoutes.get(r.path.substring(0, r.path.lastIndexOf('/') + 1)));
					resp = route == null ? notFound(r) : route.handle(r);
				} catch (Exception e) {
					e.printStackTrace();
					resp = new Resp(500, "application/json", json(obj("error", String.valueOf(e))).body);
				}
				OutputStream out = conn.getOutputStream();
				out.write(("HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : resp.status == 206 ? " Partial Content" : resp.status == 404 ? " Not Found" : " Error")
						+ "\r\nContent-Type: " + resp.type + "\r\nContent-Length: " + resp.body.length + resp.headers
						+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
				String hold = r.path.startsWith("/download/") ? System.getProperty(HOLD) : null;
				int at = hold == null ? resp.body.length : Math.min(resp.body.length, Integer.parseInt(hold));
				out.write(resp.body, 0, at);
				out.flush();
				long end = System.currentTimeMillis() + 30000;
				while (at < resp.body.length && System.getProperty(HOLD) != null && System.currentTimeMillis() < end) {
					LockSupport.parkNanos(20_000_000);
				}
				out.write(resp.body, at, resp.body.length - at);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static Req read(InputStream in) throws IOException {
		Req r = new Req();
		String[] requestLine = line(in).split(" ");
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		r.method = requestLine[0];
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			int colon = header.indexOf(':');
			if (colon > 0) r.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
		}
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) form(target.substring(q + 1), r.params);
		if (!r.header("Content-Length").isEmpty() && r.header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
			r.body = new String(in.readNBytes(Integer.parseInt(r.header("Content-Length"))), UTF_8);
			form(r.body, r.params);
		}
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') bytes.write(b);
		}
		return bytes.toString(UTF_8);
	}

	private static void form(String encoded, Map<String, String> into) {
		for (String[] p : pairs(encoded)) into.put(p[0], p[1]);
	}

	/** The decoded name, value pairs of a query or form body, in order, repeated names kept. */
	private static List<String[]> pairs(String encoded) {
		List<String[]> pairs = new ArrayList<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				pairs.add(new String[] {URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8)});
			}
		}
		return pairs;
	}
}
