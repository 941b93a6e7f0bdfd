// Stand-in for the usage-statistics SDK's settings (com.tencent.stat), which can't be had here.
// Written from its callers (splash.SplashActivity): it only keeps the values it is given.
// Nothing is ever sent anywhere.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {

	static String appKey;
	static boolean debugEnable;
	static boolean smartReporting;
	static boolean statServiceEnabled = true;
	static int maxDaySessionNumbers;
	static int sessionTimeoutMillis;
	static boolean autoExceptionCaught;

	private StatConfig() {
	}

	public static void setAppKey(Context ctx, String key) {
		appKey = key;
	}

	public static void setDebugEnable(boolean enable) {
		debugEnable = enable;
	}

	public static void setEnableSmartReporting(boolean enable) {
		smartReporting = enable;
	}

	public static void setEnableStatService(boolean enable) {
		statServiceEnabled = enable;
	}

	public static void setMaxDaySessionNumbers(int max) {
		maxDaySessionNumbers = max;
	}

	public static void setSessionTimoutMillis(int millis) {
		sessionTimeoutMillis = millis;
	}

	public static void setAutoExceptionCaught(boolean caught) {
		autoExceptionCaught = caught;
	}
}
