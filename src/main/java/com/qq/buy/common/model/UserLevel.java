/*
 * Keeps a process-wide static map from uin to VIP level, shared by every caller.
 */
package com.qq.buy.common.model;

import java.util.HashMap;
import java.util.Map;

public class UserLevel {
	private static Map<String,Integer> userLevel = new HashMap<String,Integer>();
	
	/**
	 * An unknown uin returns 0; setUserLever overwrites any earlier level stored for the same uin.
	 */
	public static int getUserLever(String uin){
		int ret = 0;
		if(userLevel.get(uin) != null){
			ret = userLevel.get(uin);
		}
		return ret;
	}
	
	public static void setUserLever(String uin, int vipLevel){
		userLevel.put(uin, vipLevel);
	}

}
