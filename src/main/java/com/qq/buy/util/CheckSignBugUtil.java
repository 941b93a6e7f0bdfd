/*
 * Scans a zip archive's entries in stream order and reports whether any entry name occurs twice.
 */
package com.qq.buy.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CheckSignBugUtil {
	
	/**
	 * Returns true at the first repeated name. An error opening or reading the file yields false
	 * unless a duplicate was already found.
	 */
	public static boolean checkLeak(String file){
		
		boolean bHasLeak = false;
		LinkedHashMap< String, ZipEntry > maps = new LinkedHashMap< String, ZipEntry >();
		InputStream is = null;
		ZipInputStream zis = null;
		try{
			is = new FileInputStream(file);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null){
				// put returns the earlier entry stored under the same name, so a non-null result
				// marks a duplicate.
				ZipEntry previousEntry = maps.put( entry.getName(), entry );
				if(previousEntry != null){
					bHasLeak = true;
					break;					
				}
				
				zis.closeEntry();
			}

			zis.close();
			is.close();			
		}
		catch(Exception e){
			if(zis != null){
				try{
					zis.close();
				}
				catch(IOException e1){
					
				}
				
			}
			if(is != null){
				try{
					is.close();
				}
				catch(IOException e1){
					
				}				
			}
		}
		
		return bHasLeak;
		
	}
}
