/*
 * Result of LocalFileCache.get; both time fields start at creation, and get overwrites only the
 * string one.
 */
package com.qq.buy.cache;

import com.qq.buy.util.DateFormatUtil;

public class LocalFileCacheInfo {
	public boolean isHasData = false; 
	public byte[] data = null;
	
	public long lastModifyTimeL = System.currentTimeMillis();
	public String lastModifyTime = DateFormatUtil.L2CST(lastModifyTimeL);
}
