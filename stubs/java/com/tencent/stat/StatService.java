// Stand-in for the usage-statistics SDK (com.tencent.stat), which can't be had here.
// Written from its callers (splash.SplashActivity, login.*, util.HttpUtils and the other
// downloaders): each event is kept in memory (the newest MAX_EVENTS) and logged. No network.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StatService {

	private static final String TAG = "StatService";

	private static final int MAX_EVENTS = 1000;

	private static final List<String> events = new ArrayList<String>();

	private StatService() {
	}

	public static void startStatService(Context ctx, String appKey, String sdkVersion) {
		record("start appKey=" + appKey + " version=" + sdkVersion);
	}

	public static void trackCustomKVEvent(Context ctx, String eventId, Properties props) {
		record("event " + eventId + " " + props);
	}

	public static void reportAppMonitorStat(Context ctx, StatAppMonitor monitor) {
		record("monitor " + monitor);
	}

	public static void reportQQ(Context ctx, String qq) {
		record("qq " + qq);
	}

	public static void reportException(Context ctx, Throwable e) {
		record("exception " + e);
	}

	private static void record(String event) {
		synchronized (events) {
			if (events.size() >= MAX_EVENTS) {
				events.remove(0);
			}
			events.add(event);
		}
		Log.d(TAG, event);
	}
}
