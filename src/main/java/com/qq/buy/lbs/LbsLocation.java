/*
 * Holds one location fix in public fields and renders it two ways: a readable dump of every field,
 * or a URL query string. LbsManagerV2 fills it from the position response, and LbsStorageUtils
 * copies it to and from preferences.
 */
package com.qq.buy.lbs;

import java.net.URLEncoder;

/**
 * 位置信息实体
 * 
 */
public class LbsLocation {

	public double latitude;// 纬度
	public double longitude;// 经度
	public double accuracy; // 精度
	public String country = ""; // 国家
	public String countryCode = ""; // 国家代码
	public String region = ""; // 区域
	public String city = ""; // 城市
	public String street = ""; // 街道
	public String streetNumber = ""; // 街道编号
	public long timestamp;// 时间截
	public int version = 1; // 版本
	/**
	 * New instances keep this default, and readFromSp never overwrites it, so a restored location
	 * carries this value.
	 */
	public String regionId = "440000";  // 区域ID
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("latitude=").append(latitude);
		sb.append(" & longitude=").append(longitude);
		sb.append(" & accuracy=").append(accuracy);
		sb.append(" & country=").append(country);
		sb.append(" & countryCode=").append(countryCode);
		sb.append(" & region=").append(region);
		sb.append(" & city=").append(city);
		sb.append(" & street=").append(street);
		sb.append(" & streetNumber=").append(streetNumber);
		sb.append(" & timestamp=").append(timestamp);
		sb.append(" & version=").append(version);
		sb.append(" & reginId=").append(regionId);   //增加区域ID
		return sb.toString();
	}

	/**
	 * Builds a query without a leading '?', such as
	 * latitude=22.5&longitude=113.9&accuracy=0.0&country=&...; only the text fields go through the
	 * single-argument encoder, which uses the platform default charset, and timestamp, version and
	 * regionId are left out.
	 */
	public String toUrlString() {
		StringBuilder sb = new StringBuilder();
		sb.append("latitude=").append(latitude);
		sb.append("&longitude=").append(longitude);
		sb.append("&accuracy=").append(accuracy);
		sb.append("&country=").append(URLEncoder.encode(country));
		sb.append("&countryCode=").append(URLEncoder.encode(countryCode));
		sb.append("&region=").append(URLEncoder.encode(region));
		sb.append("&city=").append(URLEncoder.encode(city));
		sb.append("&street=").append(URLEncoder.encode(street));
		sb.append("&streetNumber=").append(URLEncoder.encode(streetNumber));
		return sb.toString();
	}
}
