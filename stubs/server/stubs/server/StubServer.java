/* Stand-in for every server the app calls: one plain JDK server on localhost:18080 that answers HTTP and TLS on the
 * same port. Its data is stubs/server/data.txt, its key store stubs/server/localhost.p12 (paths from the project root). */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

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

	record City(String id, String name, String pinyin, double lat, double lon) {}
	/** A district, a trade area or a category: id, the id above it ("" for none), name. */
	record Node(String id, String parent, String name) {}
	record Shop(String id, String trade, String cat, String name, String address, double lat, double lon) {}
	record Coupon(String id, String store, String title, double price, double face, int sold, String start) {}
	record Pt(double lat, double lon) {}
	record Resp(int status, String type, byte[] body) {}
	interface Route { Resp handle(Req r) throws Exception; }

	static final class Req {
		String path;
		final Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
		String p(String name) { return params.getOrDefault(name, ""); }
		String h(String name) { return headers.getOrDefault(name.toLowerCase(Locale.ROOT), ""); }
		/** The server as the client addressed it, for absolute URLs in answers. */
		String base() { return "http://" + (h("Host").isEmpty() ? "localhost:" + PORT : h("Host")); }
	}

	private final Map<String, List<String[]>> mRows = new HashMap<>();
	private final List<City> mCities = new ArrayList<>();
	private final Map<String, Node> mAreas = new LinkedHashMap<>(), mTrades = new LinkedHashMap<>(), mCats = new LinkedHashMap<>();
	private final List<Shop> mShops = new ArrayList<>();
	private final Map<String, List<Coupon>> mCoupons = new HashMap<>();
	/** Devices (by Device-Id) and push tokens (by tquid) sent while the server runs. */
	private final Map<String, Map<String, Object>> mDevices = new ConcurrentHashMap<>();
	private final Map<String, String> mTokens = new ConcurrentHashMap<>();
	private final Map<String, Route> mRoutes = new HashMap<>();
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

	public static synchronized void stop() throws IOException {
		if (sRunning != null) {
			sRunning.mSocket.close();
			sRunning.mPool.shutdownNow();
			sRunning = null;
		}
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
		Map<String, Object> device = obj("deviceType", r.p("deviceType"), "resolution", r.p("resolution"), "sType", r.p("sType"),
				"deviceName", r.h("Device-Name"), "version", r.h("Version"), "osVersion", r.h("Os-Version"));
		mDevices.put(r.h("Device-Id"), device);
		return json(obj("success", true, "deviceId", r.h("Device-Id"), "device", device));
	}

	private Resp sendPushToken(Req r) {
		if (r.p("tquid").isEmpty() || r.p("token").isEmpty()) {
			return json(obj("success", false, "message", "tquid and token are required"));
		}
		mTokens.put(r.p("tquid"), r.p("token"));
		return json(obj("success", true, "tquid", r.p("tquid"), "token", r.p("token"), "appType", r.p("appType")));
	}

	/** Forgets the device of Device-Id and its push token. */
	private Resp cancelUserDevice(Req r) {
		String id = r.h("Device-Id");
		boolean removed = mDevices.remove(id) != null | mTokens.remove(id) != null;
		return json(obj("success", true, "deviceId", id, "sid", r.h("sid"), "removed", removed));
	}

	/** An update only when the data's latest version is newer than clientVersion. */
	private Resp updateCheck(Req r) {
		String[] u = rows("update").isEmpty() ? null : rows("update").get(0);
		if (u == null || compareVersions(r.p("clientVersion"), u[1]) >= 0) {
			return json(obj("detail", obj("needupdate", "0")));
		}
		return json(obj("detail", obj("needupdate", u[2], "message", u[3], "url", r.base() + u[4], "version", u[1],
				"updateTime", u[5], "softwareSize", u[6])));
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
		Pt gps = r.h("Gps-City").equals(city.id) ? point(r, "Gps") : null;
		Pt at = point(r, "Use") != null ? point(r, "Use") : gps != null ? gps : new Pt(city.lat, city.lon);
		String keyword = r.p("keyword"), cat = r.p("category"), distance = r.p("distance"), trade = r.p("tradarea"), area = r.p("area");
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
		Comparator<Shop> order = switch (r.p("sort")) {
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
				.filter(f -> f[2].equals(r.p("bannerType")) && (f[3].isEmpty() || f[3].equals(city))
						&& !today.isBefore(LocalDate.parse(f[6])) && !today.isAfter(LocalDate.parse(f[7])))
				.sorted(Comparator.comparingInt(f -> Integer.parseInt(f[8])))
				.map(f -> obj("actionLink", r.base() + f[5], "imageLink", r.base() + "/img/banner" + f[1] + "_640x100.png",
						"id", Long.parseLong(f[1]), "title", f[4], "orderNum", Integer.parseInt(f[8]),
						"startValidTime", millis(LocalDate.parse(f[6])), "endValidTime", millis(LocalDate.parse(f[7]).plusDays(1)) - 1))
				.toList()));
	}

	/** The coupons of storeId, best sellers first, paged by pageNo/pageSize. */
	private Resp storeEcoupon(Req r) {
		List<Coupon> list = coupons(r.p("storeId")).stream().sorted(Comparator.comparingInt((Coupon c) -> c.sold).reversed()).toList();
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
		String q = r.p("q").trim().toLowerCase(Locale.ROOT), city = city(r).id;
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

	private Resp notFound(Req r) {
		return new Resp(404, "application/json", json(obj("error", "no route for " + r.path)).body);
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

	/** The Use-City when the data knows it, else the city nearest to Use-X/Use-Y, else the first city. */
	private City city(Req r) {
		Pt at = point(r, "Use");
		return mCities.stream().filter(c -> c.id.equals(r.h("Use-City"))).findFirst()
				.orElseGet(() -> at == null ? mCities.get(0) : mCities.stream().min(Comparator.comparingDouble(c -> km(at, c.lat, c.lon))).get());
	}

	private static Pt point(Req r, String prefix) {
		try {
			return new Pt(Double.parseDouble(r.h(prefix + "-Y")), Double.parseDouble(r.h(prefix + "-X")));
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
		int size = r.p("pageSize").isEmpty() ? 10 : Integer.parseInt(r.p("pageSize"));
		int no = r.p("pageNo").isEmpty() ? 1 : Integer.parseInt(r.p("pageNo"));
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
		mSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!mSocket.isClosed()) {
				try {
					Socket s = mSocket.accept();
					mPool.execute(() -> serve(s));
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
				out.write(("HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : resp.status == 404 ? " Not Found" : " Error")
						+ "\r\nContent-Type: " + resp.type + "\r\nContent-Length: " + resp.body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
				out.write(resp.body);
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
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			int colon = header.indexOf(':');
			if (colon > 0) r.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
		}
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) form(target.substring(q + 1), r.params);
		if (!r.h("Content-Length").isEmpty() && r.h("Content-Type").startsWith("application/x-www-form-urlencoded")) {
			form(new String(in.readNBytes(Integer.parseInt(r.h("Content-Length"))), UTF_8), r.params);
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
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
	}
}
