// Stand-in for the location SDK (com.tencent.lbsapi), which can't be had here. Written from its
// caller lbs.LbsManagerV2: a position as QLBSService reports it.
package com.tencent.lbsapi.model;

public class QLBSPosition {

	private final String province;
	private final String city;
	private final String road;
	private final QLBSGPSInfo gps;

	public QLBSPosition(String province, String city, String road, QLBSGPSInfo gps) {
		this.province = province;
		this.city = city;
		this.road = road;
		this.gps = gps;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getRoad() {
		return road;
	}

	public QLBSGPSInfo getGps() {
		return gps;
	}
}
