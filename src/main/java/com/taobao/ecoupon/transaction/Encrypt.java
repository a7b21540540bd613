package com.taobao.ecoupon.transaction;

import java.io.UnsupportedEncodingException;

public class Encrypt {

	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;

	/**
	 * TEA (32 rounds) over the UTF-8 bytes of plain, zero-padded to a multiple of 8 bytes, each block
	 * read as two big-endian ints; key is the four 32-bit key words. Result is lowercase hex.
	 */
	public static String encryptByTea(String plain, int[] key) throws UnsupportedEncodingException {
		byte[] bytes = plain.getBytes("UTF-8");
		byte[] data = new byte[(bytes.length + 7) / 8 * 8];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (int off = 0; off < data.length; off += 8) {
			int v0 = readInt(data, off);
			int v1 = readInt(data, off + 4);
			int sum = 0;
			for (int i = 0; i < ROUNDS; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
				v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			}
			hex.append(String.format("%08x%08x", v0, v1));
		}
		return hex.toString();
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
