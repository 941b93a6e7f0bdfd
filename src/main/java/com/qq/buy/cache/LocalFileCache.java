/*
 * Caches downloaded bytes on the SD card, one file per URL, each made of a 48-byte FileInfo header
 * followed by the raw data. save writes header and body together, and get and getJsonStr split
 * them again, returning data only when both the header check and the body CRC match. clear first
 * drops files not accessed for a week. If the remaining size still exceeds mustDelSize, it deletes
 * the least recently accessed third, and then everything. clearImmediately deletes everything at
 * once.
 */
package com.qq.buy.cache;

import android.util.Log;

import com.qq.buy.jni.CFileApi;
import com.qq.buy.util.FileUtil;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalFileCache {

  /**
   * In seconds, not milliseconds: 7 × 24 × 3600 = 604800, compared with file access ages in
   * seconds.
   */
  public static long mustExpireTime = 7 * 24 * 3600;
  public static long mustImageExipreCheckTime = 302400000L;
  /**
   * Size limit in bytes for clear: 30 × 1024³, which is 30 GiB.
   */
  public static long mustDelSize = 30 * 1024 * 1024 * 1024L;
  /**
   * Divisor for the eviction batch: clear deletes fileMetas.size() / threshold of the oldest
   * files.
   */
  public static int threshold = 3;

  private static final String CACHE_FILE_PATH_PRE = "cache";
  public static final String MAGIC_NUM = "123~@*_#&%";

  private static final String tag = "LocalFileCache";

  /**
   * Maps a URL to <QQBuy SD directory>/cache/<MD5 of host>/<MD5 of URL>, using "cache" as the host
   * folder when the URI has no host. Returns null for a blank or malformed URL, or when the
   * directory cannot be made.
   */
  private static String getFilePath(String url) {
    String fullPath = null;
    if (StringUtils.isBlank(url)) {
      return fullPath;
    }
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      
      if(host != null){
	      host = FileUtil.getMD5Hex(host); 
      }
      
      if (host == null) {
        host = CACHE_FILE_PATH_PRE;
      }
      
      File fullPathPre = genDirInSdcard(CACHE_FILE_PATH_PRE + File.separator + host);
      if(fullPathPre != null){
    	  fullPath = fullPathPre.getPath() + File.separator + FileUtil.getMD5Hex(url);
      }
    } catch (URISyntaxException e) {
      fullPath = null;
      Log.e(tag, "chageFilePath err", e);
    }

    return fullPath;
  }

  /**
   * Returns the directory only if it exists and is writable or was just created; otherwise, or on
   * the caught IOException, returns null.
   */
  private static File genDirInSdcard(String middlePath) {
    try {
      File dir = SysUtil.getQQBuyDirectoryOnSdcard();
      if (dir != null) {
        File file = new File(dir.getPath() + File.separator + middlePath);
        if ((file.exists() && file.canWrite())
            || (!file.exists() && file.mkdirs())) {
          return file;
        }
      }
    } catch (IOException ex) {
      Log.e(tag, ex.getMessage(), ex);
    }

    return null;
  }

  /**
   * 保存数据
   */
  public static boolean save(String url, byte[] data, String lastModifyTime) {
    boolean rtn = false;
    
    if (StringUtils.isBlank(url)) {
      return rtn;
    }
    if (data == null || data.length < 1) {
      return rtn;
    }
    String fullPath = getFilePath(url);
    if (fullPath != null) {
		// The header crc32 is the CRC of data, and writeAddPre puts the header bytes ahead of it
		// in one file.
		FileInfo fi = new FileInfo(FileUtil.checkFileCRC(data), lastModifyTime);
		rtn = FileUtil.writeAddPre(fullPath, fi.toString().getBytes(), data);
    }
    
    return rtn;
  }

  /**
   * 获取数据
   */
  public static LocalFileCacheInfo get(String url) {
	  LocalFileCacheInfo ret = new LocalFileCacheInfo();
    if (StringUtils.isBlank(url)) {
      return ret;
    }
    String fullPath = getFilePath(url);
    if (fullPath != null) {
      byte array[] = FileUtil.read(fullPath); 
      // Anything shorter than the 48-byte header cannot be a valid entry, so the empty default
      // result is returned.
      if(array == null || array.length < 48){
    		return ret;
      }

      byte arrayTmp[] = new byte[48];
      System.arraycopy(array, 0, arrayTmp, 0, 48);
      
      ret.data = new byte[array.length-48];
      System.arraycopy(array, 48, ret.data, 0, ret.data.length);

      FileInfo fileInfo = new FileInfo(arrayTmp);
      // A body that fails validation is dropped (data null, isHasData false), so callers get no
      // altered bytes.
      if(fileInfo.check(FileUtil.checkFileCRC(ret.data))){
          ret.isHasData = true;
          ret.lastModifyTime = fileInfo.getLastModifyTime();
      }else{	      
	      ret.isHasData = false;
	      ret.data = null;
      }
    }

    return ret;
  }
  
  /**
   * 获取文本数据
   */
  public static String getJsonStr(String url) {
	  String ret = "";
    if (StringUtils.isBlank(url)) {
      return ret;
    }
    String fullPath = getFilePath(url);
    if (fullPath != null) {
      byte array[] = FileUtil.read(fullPath); 
      if(array == null || array.length < 48){
    		return ret;
      }

      byte arrayTmp[] = new byte[48];
      System.arraycopy(array, 0, arrayTmp, 0, 48);
      
      byte []data = new byte[array.length-48];
      System.arraycopy(array, 48, data, 0, data.length);

      FileInfo fileInfo = new FileInfo(arrayTmp);
      // Same split and validation as get; an entry that fails yields "" rather than partial text.
      if(fileInfo.check(FileUtil.checkFileCRC(data))){
          ret = new String(data);
      }
    }

    return ret;
  }
  
  /**
   * 清除文件
   */
  public static boolean delete(String url){
	  boolean ret = false;
	  
      if (StringUtils.isBlank(url)) {
        return ret;
      }
      
      String fullPath = getFilePath(url);
      if (fullPath != null) {
    	  File f = new File(fullPath);
      
    	  ret = deleteFile(f);
      }
      
      return ret;
  }
  
  /**
   * 强制删除所有云购缓存文件
   */
  public static void clearImmediately(){
	  Log.d(tag, "clearImmediately start");
	  
      File file = genDirInSdcard(CACHE_FILE_PATH_PRE);
      if (file == null || !file.exists() || !file.isDirectory()) {
        return;
      }
      
      boolean isRemoveAll = true;
      List<FileMeta> fileMetas = new ArrayList<FileMeta>();

      long size = deleteDirectory(file, isRemoveAll, fileMetas);
	  
      
      Log.d(tag, "clearImmediately over clearSize:" + size);
  }
  
  /**
   * 删除文件并返回剩余文件总大小
   */
  public static long deleteDirectory(File dir, boolean isRemoveAll, List<FileMeta> fileMetas){
	  // Walks dir recursively. The returned total counts only files that were kept, so in
	  // removeAll mode it is always 0.
	  long clearSize = 0;
	  
	  if(!dir.exists() || !dir.isDirectory()){
		  return clearSize;
	  }
	  
	  File[] files = dir.listFiles();
	  if (files == null) {
		  return clearSize;
	  }
      for (int i = 0; i < files.length; i++) {
          if (files[i].isFile()) {
          	if(!isRemoveAll){
          		long expireTime = 0;
          		long lastAccessTime = 0;
          		try {
          			// If the native library is missing, the UnsatisfiedLinkError leaves expireTime
          			// at 0, so the file is kept with lastAccessTime 0.
          			lastAccessTime = CFileApi.getLastAccessTime(files[i]
                            .getAbsolutePath());
	                // Age in seconds: with now at 1,000,000 s and last access at 300,000 s, the
	                // age is 700,000, which exceeds 604800, so the file is deleted.
	                expireTime = System.currentTimeMillis()
	                        / 1000L - lastAccessTime;
          		} catch (UnsatisfiedLinkError e){
          			
          		}
				if(expireTime > mustExpireTime){
					Log.d(tag, "deleteFile " + files[i].getAbsolutePath() + " expireTime:" + expireTime);
					deleteFile(files[i]);
				}else{
					fileMetas.add(new FileMeta(files[i], lastAccessTime));
					clearSize += files[i].length();
				}
          	} else {
        		  Log.d(tag, "deleteFile " + files[i].getAbsolutePath() + " removeAll");
                  deleteFile(files[i]);
          	}
          } else if (files[i].isDirectory()) {
        	  clearSize += deleteDirectory(files[i], isRemoveAll, fileMetas);
          }
      }
		
      // A directory whose kept files total zero bytes is deleted; File.delete leaves alone a
      // directory that still has entries.
      if(clearSize == 0){
    	  dir.delete();
      }
      
	  return clearSize;
  }
  
  /**
   * 删除文件
   */
  public static boolean deleteFile(File file){
	  // Returns true for an existing regular file once delete has been called; directories and
	  // missing paths give false.
	  boolean flag = false;
	  
	  if (file.isFile() && file.exists()) {
		  Log.d(tag, "deleteFile " + file.getAbsolutePath() + " last:" + file.lastModified());
          file.delete();
          flag = true;
      }
	  
	  return flag;
  }
  
  public static void clear(){
	  Log.d(tag, "clear start");
	  
      File file = genDirInSdcard(CACHE_FILE_PATH_PRE);
      if (file == null || !file.exists() || !file.isDirectory()) {
        return;
      }
      
      boolean isRemoveAll = false;
      List<FileMeta> fileMetas = new ArrayList<FileMeta>();

	  long size = deleteDirectory(file, isRemoveAll, fileMetas);
	  
	  Log.d(tag, "clear before:" + size);
	  if(size > mustDelSize){
		  // After sorting by lastAccessTime ascending, the least recently accessed files come
		  // first. With 10 kept files and threshold 3, the 3 oldest are deleted and their lengths
		  // subtracted.
		  int needClearSize = fileMetas.size()/threshold;
		  
		  Collections.sort(fileMetas, new Comparator<FileMeta>(){
			public int compare(FileMeta arg0, FileMeta arg1) { 
				return (int)(arg0.lastAccessTime - arg1.lastAccessTime); 
			} 
		 });
		  Log.d(tag, "clear again " + needClearSize + " all:" + fileMetas.size());
		  
		  for(int i = 0; i < needClearSize; i++){
			  File delf = fileMetas.get(i).f;
			  long curSize = delf.length();
			  if(deleteFile(delf)){
				  size -= curSize;				  
			  }
		  }
		  Log.d(tag, "clear again over " + needClearSize + " size:" + size);
	  }

	  // If trimming a third was not enough, the whole cache is wiped and size becomes 0.
	  if(size > mustDelSize){
		  Log.d(tag, "clear all " + size);
		  size = deleteDirectory(file, true, fileMetas);
	  }
	  
      
      Log.d(tag, "clear over clearSize:" + size);
  }
}
