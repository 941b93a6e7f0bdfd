/*
 * Pairs a cached file with its last access time so files can be sorted by age.
 */
package com.qq.buy.cache;

import java.io.File;

public class FileMeta {

	public File f;
	public long lastAccessTime = 0;
	
	public FileMeta(File f, long lastAccessTime){
		this.f = f;
		this.lastAccessTime = lastAccessTime;
	}
}
