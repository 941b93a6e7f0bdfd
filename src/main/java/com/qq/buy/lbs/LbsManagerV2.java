/*
 * Runs a one-shot cell-based location lookup through the LBS SDK and keeps the last result. A
 * caller calls init and then start. onLocationNotification(1) requests the current position, and
 * onResponseGetCurPosition builds an LbsLocation, saves it on a worker thread, then stops and
 * releases the service. A finished or failed response releases the service, so init must run again
 * before the next start.
 */
package com.qq.buy.lbs;

import android.content.Context;
import android.util.Log;

import com.tencent.lbsapi.QLBSNotification;
import com.tencent.lbsapi.QLBSService;
import com.tencent.lbsapi.model.QLBSGPSInfo;
import com.tencent.lbsapi.model.QLBSPoiInfoBatch;
import com.tencent.lbsapi.model.QLBSPosition;

/**
 * lbs管理类 使用idata lbs api初始化
 * 
 */
public class LbsManagerV2 implements QLBSNotification {

	/** 计费帐号 */
	private static final String QLBS_USR = "YOUR_QLBS_USER";
	/** 计费密码 */
	private static final String QLBS_PWD = "YOUR_QLBS_PASSWORD";

	private static final String QLBS_UA = "QQBuy2012_android_1.0";

	private static final String TAG = "LbsManagerV2";

	// 单例模式实现
	private static LbsManagerV2 instance = null;

	/**
	 * Creates the shared instance lazily under a class lock. If construction throws
	 * UnsatisfiedLinkError, it returns null and the next call tries again, so callers must check
	 * for null.
	 */
	public static LbsManagerV2 getInstance() {
		if (instance == null) {
			synchronized (LbsManagerV2.class) {
				if (instance == null) {
					try {
						instance = new LbsManagerV2();
					} catch (UnsatisfiedLinkError e) {
						// so文件加载失败时不创建实例
						instance = null;
					}
				}
			}
		}
		return instance;
	}

	private Context ctx = null;
	private QLBSService lbs = null;
	private LbsLocation lastLocation = null;

	/**
	 * Request id passed to the SDK and post-incremented on each position request: the first
	 * request gets 1, the next gets 2.
	 */
	private int reqNo = 1;

	public LbsManagerV2() {
		super();
	}

	public void init(Context ctx) {
		Log.d(TAG, "init");
		this.ctx = ctx;
		if (lbs == null) {
			try {
				lbs = new QLBSService(ctx, this, QLBS_USR, QLBS_PWD, QLBS_UA);
			} catch (Exception e) {
				Log.e(TAG, "init error", e);
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "init error", e);
			}
		}
	}

	public void uninit() {
		Log.d(TAG, "uninit");
		if (lbs != null) {
			lbs.release();
			lbs = null;
		}
	}

	/**
	 * Does nothing until init has created the service, and again after uninit has released it.
	 */
	public void start(int timeoutSeconds) {
		if (lbs != null) {
			lbs.startLocation();
		}
	}

	public void stop() {
		if (lbs != null) {
			lbs.stopLocation();
		}
	}

	public LbsLocation getLastLocation() {
		return this.lastLocation;
	}

	// ////////////////////////lbs sdk回调
	@Override
	public void onLocationNotification(int result) {
		if (result == 1) {
			Log.i(TAG, "get cell position succeed");
			// 注意getCurrentPosition在异步返回,返回内容在onResponseGetCurPosition回调接口中
			// 第一个参数请求id,可以自增
			lbs.requestGetCurrentPosition(reqNo++, "888888", 0);
		} else if (result == 0) {
			// 获取cell位置失败
			Log.e(TAG, "get cell position failed");
		}
		// 需要停止定位
		stop();

	}

	@Override
	public void onResponseError(int requestId, int errCode, String errInfo) {
		Log.e(TAG, "onResponseError:[code=" + errCode + " ,info="
				+ errInfo + "]");
		uninit();
	}

	@Override
	public void onResponseGetCurPosition(int requestId, QLBSPosition data) {
		if (data != null) {
			// Only province, city, road and GPS coordinates are copied, so accuracy stays 0 and
			// the country fields stay empty.
			LbsLocation loc = new LbsLocation();
			loc.region = data.getProvince(); // 省份
			loc.city = data.getCity(); // 城市
			loc.street = data.getRoad(); // 街道
			QLBSGPSInfo gps = data.getGps();
			if (gps != null) {
				loc.latitude = gps.getLat(); // 纬度
				loc.longitude = gps.getLon(); // 经度
			}
			loc.timestamp = System.currentTimeMillis();

			Log.d(TAG, loc.toString());

			// 写到sp中
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on its own thread, so the synchronous commit stays off the thread
					// running this callback; it writes the same object that then becomes
					// lastLocation.
					LbsStorageUtils.writeToSp(ctx, loc);
				}
			}).start();

			this.lastLocation = loc;
		} else {
			Log.e(TAG, "onResponseGetCurPosition failed");
		}
		stop();
		uninit();
	}

	@Override
	public void onResponseGetNearPoiList(int requestId,
			QLBSPoiInfoBatch poiInfoBatch) {

	}

	@Override
	public void onResponseSearchNearPoiList(int requestId,
			QLBSPoiInfoBatch poiInfoBatch) {

	}
}
