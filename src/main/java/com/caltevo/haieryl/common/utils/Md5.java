/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes.
 */
package com.caltevo.haieryl.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	/**
	 * MD5加密,返回32位小写十六进制字符串
	 */
	public static String getMd5Value(String sSecret) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(sSecret.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte becomes two hex digits, high half first, and the mask drops sign
				// extension. For example, byte -1 gives ff and byte 10 gives 0a.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
