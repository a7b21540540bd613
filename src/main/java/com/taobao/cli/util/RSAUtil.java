package com.taobao.cli.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

	/**
	 * RSA/ECB/PKCS1Padding encryption of the UTF-8 bytes of plain. pubKey is the Base64 text of an
	 * X.509 (SubjectPublicKeyInfo) encoded public key; the result is Base64 without line breaks.
	 */
	public static String encode(String plain, String pubKey) throws Exception {
		byte[] keyBytes = Base64.decode(pubKey, Base64.DEFAULT);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
