/*
 * Reads a whole input stream into a String, and wraps a String as an input stream. Both directions
 * use the platform default charset.
 */
package com.neusoft.kora.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流的转换类
 * 
 */
public class StreamUtils {

	public static final int DEFAULT_BUF_SIZE = 4096;

	public static String toString(InputStream is) throws IOException {
		return toString(is, DEFAULT_BUF_SIZE);
	}

	/**
	 * Read the content of is as a String
	 */
	public static String toString(InputStream is, int bufSize)
			throws IOException {
		byte[] buf = new byte[bufSize];
		ByteArrayOutputStream bufArray = new ByteArrayOutputStream();
		int count = 0;
		// Stops when read returns 0 or -1. A bufSize of 0 makes read return 0 at once, so the
		// result is an empty string.
		while ((count = is.read(buf, 0, buf.length)) > 0) {
			bufArray.write(buf, 0, count);
		}
		// Decoding runs once over all the bytes, so a multi-byte character split across two chunks
		// still decodes whole.
		return new String(bufArray.toByteArray());
	}

	/**
	 * String转换为InputStream流
	 */
	public static InputStream String2InputStream(String in) {
		return new ByteArrayInputStream(in.getBytes());
	}

}
