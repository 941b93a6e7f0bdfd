/*
 * Stores JSON strings as files named by subDomain under one external-storage directory, with
 * read-only fallbacks packaged in the app assets under "dynamic/". get prefers the local file and
 * falls back to the asset when the file content is blank, while getLocalJsonStr and
 * getAssetsJsonStr each read only one source. Instances hold no state, and all of them share the
 * same directory.
 */
package com.qq.buy.cache;

import android.content.Context;
import android.os.Environment;

import com.qq.buy.util.FileUtil;
import com.qq.buy.util.IOUtils;
import com.qq.buy.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class DynamicCache {
	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ "/tencent/QQBuy/dynamicCache/";
	
	private static final String ASSETS_PATH = "dynamic/";

	/**
	 * The directory is created first so the write has a parent, and any old file is removed before
	 * writing.
	 */
	public void add(String subDomain, String json) {
		new File(FILE_PATH).mkdirs();
		File f = new File(FILE_PATH + subDomain);
		if (f.exists()) {
			f.delete();
		}
		FileUtil.writeStr(FILE_PATH + subDomain, json);
	}

	public String get(String subDomain, Context context) {
		String json = FileUtil.readStr(FILE_PATH + subDomain);
		if (StringUtils.isBlank(json)) {
			json = getAssetsContent(context, subDomain);
		}
		return json;
	}

	public void delete(String subDomain) {
		if (!StringUtils.isBlank(subDomain)) {
			File f = new File(FILE_PATH + subDomain);
			if (f.isFile() && f.exists()) {
				f.delete();
			}
		}
	}
	
	public String getLocalJsonStr(String subDomain){
		String jsonStr = FileUtil.readStr(FILE_PATH + subDomain);
		return jsonStr;
	}
	
	public String getAssetsJsonStr(String subDomain, Context context){
		String jsonStr = getAssetsContent(context, subDomain);
		return jsonStr;
	}
	
	/**
	 * Returns "" when the asset cannot be opened or read; the exception is printed, not thrown.
	 */
	private String getAssetsContent(Context context, String subDomain){
		
		String result = "";
		
		InputStream input = null;
		Reader reader = null;
		try {
			input = context.getAssets().open(ASSETS_PATH + subDomain);
			result = IOUtils.readLinesString(input);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * 删除所有活动缓存数据
	 */
	public void deleteAll(){

		 try{
			 File file = new File(FILE_PATH);
			 File []childFile = file.listFiles();
			 if(childFile == null || childFile.length == 0){
				 return;
			 }
			 
			 // Only regular files are removed; subdirectories and the directory itself are left in
			 // place.
			 for(File f : childFile){
				 if(f.isFile()){
					 f.delete();
				 }
			 }
		 }catch(Exception e){
			 
		 }
	}
}
