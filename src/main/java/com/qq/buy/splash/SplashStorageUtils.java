/*
 * Persists splash-ad records in one private SharedPreferences file, keyed by image name, with a
 * "start|end" time string as the value. write replaces the stored contents with the non-empty
 * values of a map. readAll returns every stored entry, and readValid scans them for one whose time
 * window contains the current time. A null context makes each method return without touching
 * storage.
 */
package com.qq.buy.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qq.buy.util.StringUtils;

import java.util.Map;
import java.util.Set;

/**
 * 开机广告存储工具类
 */
public class SplashStorageUtils {

	public static final String NAME_OF_SPSETTING = "com.qq.buy.splash";

	/**
	 * 写入开机广告记录至偏好存储中
	 * 
	 * @param ctx
	 * @param splashMap
	 */
	public static void write(Context ctx, Map<String, String> splashMap) {
		if (ctx == null || splashMap == null) {
			return;
		}

		SharedPreferences sp = ctx.getSharedPreferences(NAME_OF_SPSETTING, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        try {
            Set<String> mapKeys = splashMap.keySet();
            // Clearing before the puts means the stored set is replaced, not merged: keys missing
            // from splashMap are gone once the commit succeeds.
            editor.clear();
            for (String key: mapKeys) {
                String value = splashMap.get(key);
                if (!StringUtils.isEmpty(value)) {
                    editor.putString(key, value);
                }
            }
            // commit writes synchronously. Nothing is saved before this line, so an exception
            // inside the loop leaves the old contents in place.
            editor.commit();
        } catch (Exception e) {
        	Log.d("SplashStorage", "write withe exception", e);
        }
	}

	/**
	 * 读取有效的开机广告，没有有效的广告时返回null
	 * 
	 * @param ctx
	 * @return
	 */
	public static SplashInfo readValid(Context ctx) {
		if (ctx == null) {
			return null;
		}

		SplashInfo spinfo = null;
		try {
			SharedPreferences sp = ctx.getSharedPreferences(NAME_OF_SPSETTING, Context.MODE_PRIVATE);

			spinfo = new SplashInfo();
			
			// The cast is unchecked. A non-String value fails only when it is read below, and the
			// catch then turns the result into null.
			Map<String, String> SplashMap = (Map<String, String>) sp.getAll();
			
			Set<String> keys = SplashMap.keySet();
			// Map order is not defined, so if several windows contain now, which one is returned
			// is not fixed. Only imgName is set on the returned object.
			for(String key : keys){
				String value = SplashMap.get(key);
				if(SplashUtil.isSplashInfoValidNow(value)){
					spinfo.imgName = key;
					return spinfo;
				}
			}
			return null;

		} catch (Exception e) {
			spinfo = null;
			Log.d("SplashStorage", "readValid with exception", e);
		}
		return spinfo;
	}
	
	
	public static Map<String, String> readAll(Context ctx){
		
		if (ctx == null) {
			return null;
		}

		Map<String, String> SplashMap = null;
		try {
			SharedPreferences sp = ctx.getSharedPreferences(NAME_OF_SPSETTING, Context.MODE_PRIVATE);


			// Any exception here leaves the result null, the same as a null context.
			SplashMap = (Map<String, String>) sp.getAll();
		
		} catch (Exception e) {
			Log.d("SplashStorage", "readAll with exception", e);
		}
		
		return SplashMap;
		
	}
}
