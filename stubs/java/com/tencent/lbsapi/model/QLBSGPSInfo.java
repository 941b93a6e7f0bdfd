// Stand-in for the location SDK (com.tencent.lbsapi), which can't be had here. Written from its
// caller lbs.LbsManagerV2: latitude and longitude in degrees.
package com.tencent.lbsapi.model;

public class QLBSGPSInfo {

	private final double lat;
	private final double lon;

	public QLBSGPSInfo(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
