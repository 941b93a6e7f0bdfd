// Stand-in for the location SDK (com.tencent.lbsapi), which can't be had here, nor can a location
// device. Written from its caller lbs.LbsManagerV2.
// The position comes from Java system properties, with a plain default:
//   qqbuy.lbs.province (广东省), qqbuy.lbs.city (深圳市), qqbuy.lbs.road (深南大道),
//   qqbuy.lbs.lat (22.54), qqbuy.lbs.lon (113.95).
// Every callback runs on the main thread: startLocation() gives onLocationNotification(1), and
// requestGetCurrentPosition() gives onResponseGetCurPosition() with that position, or
// onResponseError() when lat/lon are not numbers. stopLocation() drops a pending location
// notification; release() drops everything still pending.
package com.tencent.lbsapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbsapi.model.QLBSGPSInfo;
import com.tencent.lbsapi.model.QLBSPosition;

public class QLBSService {

	private final QLBSNotification notification;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private boolean locating = false;

	private boolean released = false;

	public QLBSService(Context ctx, QLBSNotification notification, String user, String password, String ua) {
		this.notification = notification;
	}

	public void startLocation() {
		locating = true;
		mainHandler.post(new Runnable() {
			public void run() {
				if (locating && !released) {
					locating = false;
					notification.onLocationNotification(1);
				}
			}
		});
	}

	public void stopLocation() {
		locating = false;
	}

	public void release() {
		locating = false;
		released = true;
	}

	public void requestGetCurrentPosition(final int requestId, String key, int flag) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (released) {
					return;
				}
				QLBSPosition position;
				try {
					QLBSGPSInfo gps = new QLBSGPSInfo(
							Double.parseDouble(System.getProperty("qqbuy.lbs.lat", "22.54")),
							Double.parseDouble(System.getProperty("qqbuy.lbs.lon", "113.95")));
					position = new QLBSPosition(System.getProperty("qqbuy.lbs.province", "广东省"),
							System.getProperty("qqbuy.lbs.city", "深圳市"),
							System.getProperty("qqbuy.lbs.road", "深南大道"), gps);
				} catch (NumberFormatException e) {
					notification.onResponseError(requestId, -1, "bad position setting: " + e.getMessage());
					return;
				}
				notification.onResponseGetCurPosition(requestId, position);
			}
		});
	}
}
