package com.qq.buy.pp.main.my.address;

import java.io.Serializable;
import java.util.Date;

public class PPAddressVo implements Comparable<PPAddressVo>, Serializable {
	public static final String INVALID_REGION_ID = "-1";
	public static final int INVALID_ADDR_ID = -1;

	public String name;
	public String phone;
	public String mobile;

	public String addrStr;
	public String regionId;

	public int addrId;
	public String postCode;

	public String bookmark = "";

	public String provId;
	public String cityId;
	public String distId;

	// 上次使用时间
	public Date lastUsedTime;

	/**
	 * Ascending by lastUsedTime; a null argument, or one with no time, gives -1 (0 when this
	 * one has no time either), so entries without a time sort to the end.
	 */
	@Override
	public int compareTo(PPAddressVo another) {
		if (another == null || another.lastUsedTime == null) {
			return (another != null && this.lastUsedTime == null) ? 0 : -1;
		} else if (this.lastUsedTime == null) {
			return 1;
		} else {
			return this.lastUsedTime.compareTo(another.lastUsedTime);
		}
	}
}
