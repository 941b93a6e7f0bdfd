/*
 * Holds the header written before each LocalFileCache entry: a CRC of the body, a last-modified
 * time in milliseconds, and a check value that seals both. toString emits the three as
 * concatenated hex strings, and the byte[] constructor reads them back as three 16-byte fields, 48
 * bytes in all.
 */
package com.qq.buy.cache;

import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.FileUtil;

import java.io.Serializable;

public class FileInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	private long crc32   = 0;
	
	private long lastModifyTime = 0;
	
	private long check = 0;
	
	public FileInfo(long crc32, long lastModifyTime){
		this.crc32 = crc32;
		this.lastModifyTime = lastModifyTime;
		
		initCheck();
	}
	
	public FileInfo(long crc32, String lastModifyTime){
		this.crc32 = crc32;
		this.lastModifyTime = DateFormatUtil.CST2L(lastModifyTime);
		
		initCheck();
	}
	
	public FileInfo(byte array[]){  // crc32 + lastModifyTime + CHECK  
		if(array == null || array.length < (16*3)){
			return;
		}
		
		byte arrayTmp[] = new byte[16];
		System.arraycopy(array, 0, arrayTmp, 0, 16);
		crc32 = DateFormatUtil.hexStr2Long(new String(arrayTmp));
		
		System.arraycopy(array, 16, arrayTmp, 0, 16);
		lastModifyTime = DateFormatUtil.hexStr2Long(new String(arrayTmp));
		
		System.arraycopy(array, 16*2, arrayTmp, 0, 16);
		check = DateFormatUtil.hexStr2Long(new String(arrayTmp));
	}
	
	public long initCheck(){
		// The long, MAGIC_NUM and crc32 concatenate as strings. For example, time 5 and CRC 9 give
		// "5" + MAGIC_NUM + "9", and the CRC of that string becomes check.
		check = FileUtil.checkFileCRC((lastModifyTime + LocalFileCache.MAGIC_NUM + crc32).getBytes());
		return check;
	}
	
	/**
	 * True only if the stored check still matches the header fields and crc32Tmp, the CRC of the
	 * body just read, equals the stored crc32.
	 */
	public boolean check(long crc32Tmp){
		return (check == FileUtil.checkFileCRC((lastModifyTime + LocalFileCache.MAGIC_NUM + crc32).getBytes()) && crc32Tmp == crc32);
	}
	
	public String getLastModifyTime(){
		return DateFormatUtil.L2CST(lastModifyTime);
	}
	
	public long getLastTime(){
		return lastModifyTime;
	}
	
	@Override
	public String toString(){
		return DateFormatUtil.Long2HexStr(crc32) + DateFormatUtil.Long2HexStr(lastModifyTime) + DateFormatUtil.Long2HexStr(check);
	}
}
