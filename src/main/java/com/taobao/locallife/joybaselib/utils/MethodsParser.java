/*
 * Dispatches a URI to a handler chosen by its authority. parse looks the authority up in the
 * supplied map and, if a handler is found, builds a name-to-value map of the query parameters and
 * passes it with the context to invoke.
 */
package com.taobao.locallife.joybaselib.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MethodsParser {

	public interface Method {
		public void invoke(Context context, Map<String, String> args);
	}

	public static void parse(Context context, Uri uri, Map<String, Method> methods) {
		if (uri == null || context == null) { return; }
		String methodName = uri.getAuthority();
		// An authority with no entry in the map does nothing.
		Method method = methods.get(methodName);
		if (method != null) {
			Map<String, String> args = new HashMap<String, String>();
			Set<String> parametersName = getParameterNames(uri);
			for (String name : parametersName) {
				// getQueryParameter returns the first value of a repeated name, so only that value
				// is kept.
				args.put(name, uri.getQueryParameter(name));
			}
			method.invoke(context, args);
		}
	}

	static Set<String> getParameterNames(Uri uri) {
		Set<String> tempSet = new HashSet<String>();
		String query = uri.getQuery();
		if (query != null) {
			String queries[] = query.split("&");
			for (String param : queries) {
				// Skips empty pieces, such as those from "&&" or a leading "&".
				if (TextUtils.isEmpty(param)) {
					continue;
				}
				// Removes the first "=" and everything after it, so both "a=1" and "a" yield the
				// name "a".
				tempSet.add(param.replaceFirst("=.*", ""));
			}
			return tempSet;
		}
		return tempSet;
	}

}
