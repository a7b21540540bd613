package com.taobao.wireless.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class ParameterDigestUtils {

	/**
	 * MD5 (lowercase hex) of the UTF-8 bytes of "k1=v1&k2=v2&...&kn=vn" + secret, keys in ascending
	 * String order, values as String.valueOf (so null gives "null", as the form sender does).
	 */
	public static String digest(Map<String, Object> params, String secret) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
		}
		sb.append(secret);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(md5.length * 2);
			for (byte b : md5) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
