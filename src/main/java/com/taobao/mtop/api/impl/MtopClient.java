/*
 * invoke finds an interface method by name and parameter count, reads each parameter's Param key
 * and the method's annotations, and hands them to send; call skips the reflection and passes its
 * keys directly. send builds the JSON data and an ordered parameter map, encodes it once, then
 * either appends it to the URL for GET or writes it as a form body for POST, and parses the text
 * readBody returns. No state is kept between calls; each request opens and disconnects its own
 * connection.
 */
package com.taobao.mtop.api.impl;

import android.net.Uri;

import com.taobao.cli.annotation.API;
import com.taobao.cli.annotation.HttpMethodType;
import com.taobao.cli.annotation.MTopParam;
import com.taobao.cli.annotation.MtopLoginAuth;
import com.taobao.cli.annotation.Param;
import com.taobao.cli.annotation.URL;
import com.taobao.cli.annotation.Version;
import com.taobao.cli.util.Environment;
import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.cli.vo.TopApiResponse;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one mtop call into an HTTP request to the gateway and its body into a TopApiResponse.
 * Parameters: api, v, data (JSON of the keyed arguments, nulls left out), appKey, ttid, t (epoch
 * seconds) and, for calls that need the login, the session: sid (UserInfo) and ecode (SecurityInfo).
 * Any IO failure gives null.
 */
final class MtopClient {

	/** The placeholder host in the @URL annotations; such a link falls back to the configured gateway. */
	private static final String PLACEHOLDER_HOST = "api.mtop.example";
	/**
	 * Milliseconds; a timeout surfaces as an IOException, so send returns null.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private MtopClient() {
	}

	/**
	 * Calls the method of the annotated interface api that has this name and as many parameters as
	 * args.
	 */
	static ApiResponse invoke(Class<?> api, String name, Object... args) {
		// The match uses only name and count, so overloads must differ in arity: createTrade with
		// 8 arguments resolves to the checkCode overload.
		Method method = findMethod(api, name, args.length);
		// A parameter without Param keeps a null key, and send then leaves its argument out of
		// data.
		String[] keys = new String[args.length];
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < args.length; i++) {
			for (Annotation a : annotations[i]) {
				if (a instanceof Param) {
					keys[i] = ((Param) a).key();
				}
			}
		}
		// Missing MTopParam gives the data key "data", missing HttpMethodType means GET, and
		// missing MtopLoginAuth sends no sid or ecode; API and Version have no fallback, so the
		// method must carry both.
		MTopParam dataParam = method.getAnnotation(MTopParam.class);
		HttpMethodType httpMethod = method.getAnnotation(HttpMethodType.class);
		URL url = method.getAnnotation(URL.class);
		MtopLoginAuth loginAuth = method.getAnnotation(MtopLoginAuth.class);
		String link = null;
		// The host is compared ignoring case, so a link on API.MTOP.EXAMPLE also leaves link null;
		// a link with no host compares as unequal and is kept.
		if (url != null && !PLACEHOLDER_HOST.equalsIgnoreCase(Uri.parse(url.link()).getHost())) {
			link = url.link();
		}
		return send(link, httpMethod != null && "POST".equalsIgnoreCase(httpMethod.value()),
				method.getAnnotation(API.class).name(), method.getAnnotation(Version.class).value(),
				dataParam != null ? dataParam.key() : "data",
				loginAuth != null && loginAuth.loginAuth(), keys, args);
	}

	/**
	 * A GET call without login to the configured gateway, for APIs that have no annotated interface.
	 * keys[i] is the data key of args[i].
	 */
	static ApiResponse call(String api, String version, String[] keys, Object... args) {
		// The same defaults invoke gives an unannotated method: GET, data key "data", no session
		// fields, configured gateway.
		return send(null, false, api, version, "data", false, keys, args);
	}

	private static Method findMethod(Class<?> api, String name, int paramCount) {
		for (Method m : api.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == paramCount) {
				return m;
			}
		}
		throw new IllegalArgumentException(api.getName() + "." + name + " with " + paramCount + " parameters");
	}

	private static ApiResponse send(String link, boolean post, String api, String version, String dataKey,
			boolean loginAuth, String[] keys, Object[] args) {
		HttpURLConnection connection = null;
		try {
			// An argument is put only when both its key and value are non-null, so keys
			// {"sellerId"} with args {null} sends data as {}.
			JSONObject data = new JSONObject();
			for (int i = 0; i < args.length; i++) {
				if (keys[i] != null && args[i] != null) {
					data.put(keys[i], args[i]);
				}
			}
			// Insertion order fixes the query order: api, v, the data key, appKey, ttid, t, then
			// sid and ecode.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("api", api);
			params.put("v", version);
			params.put(dataKey, data.toString());
			params.put("appKey", SecurityInfo.getSecurityInfo().getAppKey());
			params.put("ttid", Environment.getTtid());
			// Whole seconds, truncated: 12,345 ms becomes "12".
			params.put("t", String.valueOf(System.currentTimeMillis() / 1000));
			if (loginAuth) {
				params.put("sid", UserInfo.getSid());
				params.put("ecode", SecurityInfo.getSecurityInfo().getEcode());
			}
			// encode drops null values, so an absent sid or appKey is left out rather than sent
			// empty.
			String query = encode(params);
			String to = link != null ? link : GlobalConfig.getMtopApiUtl();
			if (!post) {
				// The separator depends on whether the base already has a query: a base ending in
				// "?x=1" gets "&api=...", one without gets "?api=...".
				to = to + (to.indexOf('?') < 0 ? "?" : "&") + query;
			}
			connection = (HttpURLConnection) new java.net.URL(to).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (post) {
				// The body is the same encoded string as for GET; fixed-length streaming needs its
				// exact byte count before writing.
				byte[] body = query.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// getInputStream throws IOException for an HTTP error status, so such replies also
			// give null.
			return new TopApiResponse().edcode(readBody(connection.getInputStream()));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the null returns.
				connection.disconnect();
			}
		}
	}

	/**
	 * URLEncoder form-encodes keys and values, so {a: "x y", b: null} gives "a=x+y".
	 */
	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Bytes are gathered first and decoded as UTF-8 once, so a multibyte character split across
	 * 4096-byte reads stays intact; the stream is closed even if a read fails.
	 */
	private static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
