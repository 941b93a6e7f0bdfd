// Stand-in for the location SDK (com.tencent.lbsapi), which can't be had here, nor can a location
// device. Written from its caller lbs.LbsManagerV2: the callbacks QLBSService answers through.
package com.tencent.lbsapi;

import com.tencent.lbsapi.model.QLBSPoiInfoBatch;
import com.tencent.lbsapi.model.QLBSPosition;

public interface QLBSNotification {

	/** 1: the device has a position, 0: it has none. */
	void onLocationNotification(int result);

	void onResponseError(int requestId, int errCode, String errInfo);

	void onResponseGetCurPosition(int requestId, QLBSPosition position);

	void onResponseGetNearPoiList(int requestId, QLBSPoiInfoBatch poiInfoBatch);

	void onResponseSearchNearPoiList(int requestId, QLBSPoiInfoBatch poiInfoBatch);
}
