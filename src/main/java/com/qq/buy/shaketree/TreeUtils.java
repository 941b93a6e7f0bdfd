/*
 * Remembers which URLs have been seen by keeping them as one comma-separated string in shared
 * preferences. appendImage adds a URL only when alreayChecked does not already find it, and trims
 * the list once it grows past 80 entries.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public class TreeUtils {
	
	private static void writeImage(Context context,String url){
		SharedPreferences sps = context.getSharedPreferences("SHAKE_TREE", 0);
		SharedPreferences.Editor edit = sps.edit();
		edit.putString("URL", url);
		edit.commit();
	}
	
	private static String readImage(Context context){
		SharedPreferences sps = context.getSharedPreferences("SHAKE_TREE", 0);
		// Yields an empty string when nothing was stored, so the first split gives one empty
		// element.
		String url = sps.getString("URL", "");
		return url;
	}
	
	public static void appendImage(Context context,String url){
		String urls=readImage(context);
		if(!alreayChecked(context, url)){
			String[] orgUrls=urls.split(",");
			// Once there are more than 80 entries, only the last 50 are kept; e.g. with 81
			// entries, indices 31 to 80 remain.
			if(orgUrls.length>80){
				List<String> temUrls = Arrays.asList(orgUrls);
				temUrls=temUrls.subList(orgUrls.length-50, orgUrls.length);
				urls="";
				for(String s :temUrls){
					urls+=s+",";
				}
			}
			// The rebuilt list already ends with a comma, so no separator is added before the new
			// URL.
			if(urls.endsWith(","))
				urls+=url;
			else
				urls+=","+url;
			writeImage(context,urls);
		}
	}
	
	public static boolean alreayChecked(Context context,String url){
		String urls=readImage(context);
		return Arrays.asList(urls.split(",")).contains(url);
	}
	
}
