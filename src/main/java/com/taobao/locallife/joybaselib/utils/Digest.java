/*
 * Computes the MD5 hash of a string and returns it as uppercase hexadecimal, or null if the
 * charset or digest lookup throws.
 */
package com.taobao.locallife.joybaselib.utils;

import java.security.MessageDigest;
import java.util.Locale;

public class Digest {
	
	public static String digestMD5(String info) {
		return digestMD5(info, "utf-8");
	}
	
	public static String digestMD5(String message, String format) {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			md.update(message.getBytes(format));
			byte[] byteArray = md.digest();

			StringBuffer sb = new StringBuffer();
			for (byte b : byteArray) {
				// OR-ing with 0xFFFFFF00 forces eight hex digits, so substring(6) keeps the last
				// two with a leading zero: byte 0x0A gives ffffff0a, then 0a.
				sb.append(Integer.toHexString((0x00FF & b) | 0xFFFFFF00).substring(6));
			}
			return sb.toString().toUpperCase(Locale.ENGLISH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
