/*
 * Gathers device, app and network facts: the Q-UA string built from the package version, manifest
 * channel and Build fields, a per-device key hashed from ANDROID_ID, the active network type,
 * manifest meta-data, sdcard directories, one display-style preference and a share intent. QUA and
 * UUID are public statics that stay null until assigned; initQ_UA is what fills QUA, so it must
 * run before QUA is read. PackageManager lookups fall back to "" or 0 instead of throwing.
 */
package com.qq.buy.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.qq.buy.App;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 系统、设备、网络相关的工具类。
 */
public class SysUtil {

	// 终端标识（Q-UA），由initQ_UA生成
	public static String QUA = null;

	// 设备唯一标识，由UUIDCreator生成
	public static String UUID = null;

	// 网购在sdcard上的目录
	private static final String QQBUY_DIR = "tencent" + File.separator + "QQBuy";

	// 渠道号、MTA AppKey所在的manifest meta-data
	private static final String META_CHANNEL = "InstallChannel";
	private static final String META_MTA_KEY = "TA_APPKEY";

	// 搜索结果显示方式（1：列表，2：大图）
	private static final String PREF_NAME = "com.qq.buy.settings";
	private static final String PREF_DISPLAY_STYLE = "displayStyle";

	public static void initQ_UA(Context context) {
		QUA = getQUA(context, null);
	}

	/**
	 * 终端标识，形如 "QQBuy_Android_1.3.0/13_0&Android/4.4&Nexus".
	 *
	 * @param channelId 渠道号，null时取manifest中的渠道号
	 */
	public static String getQUA(Context context, String channelId) {
		if (channelId == null) {
			channelId = getChannelId(context);
		}
		StringBuilder sb = new StringBuilder("QQBuy_Android_");
		// With no manifest channel, getChannelId gives "" and the text reads "<code>_&Android/";
		// an unreadable package gives an empty version name and code 0.
		sb.append(getVersion(context)).append('/').append(getVersionCode(context));
		sb.append('_').append(channelId);
		sb.append("&Android/").append(Build.VERSION.RELEASE);
		sb.append('&').append(Build.MODEL);
		return sb.toString();
	}

	public static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// getActiveNetworkInfo is null when there is no default network; a network that exists but
		// is still connecting also gives false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型："WIFI"；移动网络为接入点名称（小写，如 "cmwap"、"3gnet"）；
	 * 没有网络或无法识别时为 "unknow"。
	 */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "unknow";
		}
		// Any non-Wi-Fi type, not only mobile, is named by its extra info; Util.getPicQuality
		// treats the "unknow" result like Wi-Fi.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return Constant.NETWORK_WIFI;
		}
		String extra = info.getExtraInfo();
		if (StringUtils.isBlank(extra)) {
			return "unknow";
		}
		// Locale.US keeps the lowercasing independent of the device language, so a name such as
		// CMWAP becomes "cmwap".
		return extra.toLowerCase(Locale.US);
	}

	/**
	 * 应用当前的网络类型，同getNetType。
	 */
	public static String getCurrentNetwork() {
		App app = App.getApp();
		if (app == null) {
			// Returns null, not "unknow", while App.getApp() has no instance.
			return null;
		}
		return getNetType(app);
	}

	/**
	 * 设备的mk：ANDROID_ID（取不到时用系统信息）的MD5。同一设备不变。
	 */
	public static String generateMkey(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Without an ANDROID_ID the key comes from model, brand, release and SDK level, so devices
		// sharing those four values share the key.
		String src = StringUtils.isBlank(androidId) ? getSysInfo() : androidId;
		byte[] md5 = FileUtil.getMD5(src.getBytes());
		StringBuilder sb = new StringBuilder();
		if (md5 != null) {
			for (byte b : md5) {
				// Masks each byte to 0..255 and prints two lowercase hex digits, so 0x0f and 0xf0
				// become "0f" and "f0"; a null digest yields "".
				sb.append(String.format("%02x", b & 0xff));
			}
		}
		return sb.toString();
	}

	public static String getMTAKey(Context context) {
		return getMetaData(context, META_MTA_KEY);
	}

	public static String getChannelId(Context context) {
		return getMetaData(context, META_CHANNEL);
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = ai.metaData;
			// String.valueOf also turns non-string meta-data, such as a number, into text; a
			// missing key, a missing bundle or a failed lookup gives "".
			if (meta != null && meta.get(name) != null) {
				return String.valueOf(meta.get(name));
			}
		} catch (Exception e) {
			// 取不到时为空
		}
		return "";
	}

	/**
	 * 版本名，如 "3.6.1 261"
	 */
	public static String getVersion(Context context) {
		PackageInfo pi = getPackageInfo(context);
		return (pi == null || pi.versionName == null) ? "" : pi.versionName;
	}

	/**
	 * 显示给用户的版本信息（设置、反馈页）
	 */
	public static String getPackName(Context context) {
		return getVersion(context);
	}

	private static int getVersionCode(Context context) {
		PackageInfo pi = getPackageInfo(context);
		// 0 when the package cannot be read, and getQUA prints that 0.
		return pi == null ? 0 : pi.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * sdcard上的网购目录（不存在时创建）。sdcard不可用时返回null，目录无法创建时抛出IOException。
	 */
	public static File getQQBuyDirectoryOnSdcard() throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), QQBUY_DIR);
		// A failed mkdirs is reported as an IOException, unlike the null returned for an unmounted
		// card.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("can not create " + dir.getPath());
		}
		return dir;
	}

	/**
	 * 网购目录下的子目录，已存在且可写或新建成功时返回，否则返回null。
	 */
	public static File genDirInSdcard(String subDir) {
		try {
			File dir = getQQBuyDirectoryOnSdcard();
			if (dir != null) {
				// subDir may contain separators because mkdirs creates every missing parent, so
				// "img/cache" makes both levels under tencent/QQBuy.
				File file = new File(dir.getPath() + File.separator + subDir);
				// An existing entry is reused only if writable; a read-only one, a failed create
				// or an IOException from the parent lookup all give null.
				if ((file.exists() && file.canWrite()) || (!file.exists() && file.mkdirs())) {
					return file;
				}
			}
		} catch (IOException e) {
			// sdcard不可用
		}
		return null;
	}

	/**
	 * 设备信息，如 "Nexus|google|4.4|19"
	 */
	public static String getSysInfo() {
		return Build.MODEL + "|" + Build.BRAND + "|" + Build.VERSION.RELEASE + "|"
				+ Build.VERSION.SDK_INT;
	}

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	/**
	 * 搜索结果显示方式：1列表（缺省），2大图
	 */
	public static int readDisplayStyleFromPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Returns 1 (list) when nothing has been stored yet.
		return prefs.getInt(PREF_DISPLAY_STYLE, 1);
	}

	public static void writeDisplayStyleToPref(Context context, int style) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		prefs.edit().putInt(PREF_DISPLAY_STYLE, style).commit();
	}

	/**
	 * 用系统分享发送图片和文字，imageFile不存在时只发文字。
	 */
	public static void shareImageWithText(Context context, File imageFile, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imageFile != null && imageFile.exists()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		} else {
			intent.setType("text/plain");
		}
		// The text is attached in both branches, so the image case sends the image and the text
		// together.
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
}
