// Stand-in for the core framework's AESGetPuid: turns the advertising id into the "puid" sent to the
// backend. Here it is the hex of AES/ECB/PKCS5Padding under a fixed key, so the same id always gives
// the same puid.
package com.igaworks.core;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESGetPuid {

	private static final byte[] KEY = "StandInPuidKey16".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
