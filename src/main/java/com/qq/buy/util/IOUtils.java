/*
 * Reads an InputStream to its end as bytes, as a default-charset or named-charset string, or as
 * UTF-8 lines, and writes a string to an OutputStream. Both toString variants decode the result of
 * toByteArray, and no method closes the stream it is given.
 */
package com.qq.buy.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 流读写工具类。toString/toByteArray/write与commons-io的同名方法含义相同，不关闭传入的流。
 */
public class IOUtils {

	private static final int BUFFER_SIZE = 4096;

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		// Loops until read reports -1, so a stream that never ends keeps the caller blocked; each
		// chunk is at most 4096 bytes.
		while ((n = input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * 按系统默认字符集读成字符串
	 */
	public static String toString(InputStream input) throws IOException {
		return new String(toByteArray(input));
	}

	public static String toString(InputStream input, String encoding) throws IOException {
		if (encoding == null) {
			return toString(input);
		}
		return new String(toByteArray(input), encoding);
	}

	/**
	 * 按系统默认字符集写出字符串，null不写。
	 */
	public static void write(String data, OutputStream output) throws IOException {
		if (data != null) {
			output.write(data.getBytes());
		}
	}

	/**
	 * 按utf-8逐行读取，行之间用换行符连接。
	 */
	public static String readLinesString(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		boolean first = true;
		// readLine strips \n, \r and \r\n, and the separator goes before every line after the
		// first, so "a\r\nb\n" gives "a\nb" with no trailing newline.
		while ((line = reader.readLine()) != null) {
			if (!first) {
				sb.append('\n');
			}
			sb.append(line);
			first = false;
		}
		return sb.toString();
	}
}
