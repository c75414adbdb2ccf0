/*
 * Encrypts request text with AES/CBC/PKCS5Padding under a fixed built-in key and IV and encodes
 * the result as Base64; it also decrypts fields and computes lowercase hex MD5. Each call builds a
 * fresh Cipher through cipher(), so the class keeps no mutable state. Failures are swallowed:
 * getEncryption returns an empty map, getEncryptionGet and getMD5 return an empty string, and
 * getDecode returns its input.
 */
package com.hk515.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密：AES/CBC/PKCS5Padding，密文Base64；摘要为MD5（小写十六进制）。
 * 服务端用同一密钥与向量解开请求，并用它加密返回的敏感字段（见 getDecode）。
 */
public class Encryption {
	/**
	 * Both KEY and IV must be 16 bytes, because AES requires it; any other length makes init
	 * throw.
	 */
	private static final byte[] KEY = "hk515cnbook@2014".getBytes();
	private static final byte[] IV = "0102030405060708".getBytes();

	private static byte[] cipher(int mode, byte[] data) throws Exception {
		// A new Cipher is made on each call because Cipher instances cannot be shared between
		// threads.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

	/**
	 * 加密请求参数
	 * @return CBCString 为密文
	 */
	public static Map<String, String> getEncryption(String json) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// NO_WRAP leaves out the line breaks that DEFAULT inserts every 76 characters; on
			// failure the map has no CBCString key.
			map.put("CBCString", Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, json.getBytes("UTF-8")), Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * GET请求用的加密串，可直接放在地址里
	 */
	public static String getEncryptionGet(String plain) {
		try {
			// URL_SAFE writes - and _ instead of + and /, and NO_PADDING drops the trailing =, so
			// this text differs from what getEncryption produces for the same input.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, plain.getBytes("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getMD5(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(json.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a byte of -1 into 255, printed as ff, and %02x pads to two
				// digits, so the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 解开服务端加密的字段，空串原样返回
	 */
	public static String getDecode(String cipher) {
		if (cipher == null || "".equals(cipher)) {
			return "";
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, Base64.decode(cipher, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			// Text that is not valid Base64 or does not decrypt comes back unchanged, so plain
			// values pass straight through.
			return cipher;
		}
	}
}
