package com.taobao.ecoupon.transaction;

public class Obfuscator {

	/**
	 * Hands back its argument: the hidden strings are left hidden, nothing is decoded here.
	 */
	public static String decrypt(String text) {
		return text;
	}
}
