/*
 * Holds one update check result, and saves and restores it in a private preferences file keyed by
 * the field names.
 */
package com.qq.buy.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * 检查更新的结果。最近一次的结果保存在preferences "com.qq.buy.update"中。
 */
public class UpdateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String SP_NAME = "com.qq.buy.update";

	/** 0 没有更新，1 有更新（不强制），2 重要更新（必须更新） */
	public int flag = 0;

	/** 更新说明 */
	public String tips = "";

	/** 新版本安装包地址 */
	public String url = "";

	/** 新版本号 */
	public int versionCode = 0;

	/**
	 * 读取最近一次检查的结果，没有检查过返回null
	 */
	public static UpdateInfo readFromSp(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// The presence of "flag" shows that writeToSp has run, since it writes all four keys
		// together.
		if (!sp.contains("flag")) {
			return null;
		}
		UpdateInfo info = new UpdateInfo();
		info.flag = sp.getInt("flag", 0);
		info.tips = sp.getString("tips", "");
		info.url = sp.getString("url", "");
		info.versionCode = sp.getInt("versionCode", 0);
		return info;
	}

	/**
	 * 保存本次检查的结果
	 */
	public void writeToSp(Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("flag", flag);
		editor.putString("tips", tips);
		editor.putString("url", url);
		editor.putInt("versionCode", versionCode);
		// commit writes synchronously; UpdateTask calls this from its background thread.
		editor.commit();
	}
}
