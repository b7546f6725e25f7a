/*
 * Round-trips strings through gzip and Base64. zip gzips the UTF-8 bytes and encodes them on one
 * line, and unzip reverses both steps. Null and empty input come back unchanged, and IO or
 * decoding errors produce null.
 */
package com.caltevo.haieryl.common.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩:gzip后转Base64文本
 */
public class ZipUtils {

	/**
	 * 压缩,空串原样返回
	 */
	public static String zip(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(StandardCharsets.UTF_8));
			// close must come before toByteArray, because closing writes the gzip trailer; reading
			// the buffer earlier would give truncated data.
			gzip.close();
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解压,数据不是压缩格式时返回null
	 */
	public static String unzip(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		try {
			// DEFAULT decoding also accepts line-wrapped Base64. Malformed text throws
			// IllegalArgumentException, which is caught below.
			byte[] data = Base64.decode(str, Base64.DEFAULT);
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 only at end of stream, so the loop stops there.
			while ((n = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			gzip.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
