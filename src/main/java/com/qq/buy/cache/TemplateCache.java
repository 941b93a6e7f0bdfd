/*
 * Caches JSON strings as files under an external-storage directory, naming each file by the MD5
 * hex of its location string, so any location maps to a fixed-length file name. add replaces an
 * existing file, and getLocalJsonStr reads it back with no fallback.
 */
package com.qq.buy.cache;

import android.os.Environment;

import com.qq.buy.util.FileUtil;
import com.qq.buy.util.StringUtils;

import java.io.File;

public class TemplateCache {
	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ "/tencent/QQBuy/templateCache/";

	public static void add(String location, String json) {
		new File(FILE_PATH).mkdirs();
		String fileName = FileUtil.getMD5Hex(location);
		File f = new File(FILE_PATH + fileName);
		if (f.exists()) {
			f.delete();
		}
		FileUtil.writeStr(FILE_PATH + fileName, json);
	}

	public static void delete(String location) {
		if (!StringUtils.isBlank(location)) {
			File f = new File(FILE_PATH + FileUtil.getMD5Hex(location));
			if (f.isFile() && f.exists()) {
				f.delete();
			}
		}
	}
	
	public static String getLocalJsonStr(String location){
		String fileName = FileUtil.getMD5Hex(location);
		String jsonStr = FileUtil.readStr(FILE_PATH + fileName);
		return jsonStr;
	}
}
