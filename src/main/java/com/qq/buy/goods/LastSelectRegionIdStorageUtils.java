/*
 * Persists two independent region identifiers in private SharedPreferences. Each writer and reader
 * pair uses its own preferences file and key, so the two values never overwrite each other.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.buy.util.StringUtils;

/**
 * 保存并读取最后一次选择的地区 ID
 *
 */
public class LastSelectRegionIdStorageUtils {
    
    
    /**
     * Empty or null ids are ignored, so an earlier stored id survives. commit writes synchronously
     * before returning.
     */
    public static void writeToSp(Context ctx, String regionId) {
        if (!StringUtils.isEmpty(regionId)){
            SharedPreferences sp = ctx.getSharedPreferences(
                    "com.qq.buy.lastSelect.regionId",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("lastSelectRegionId", regionId);
            editor.commit();
        }    
    }
    
    /**
     * Returns "" when nothing has been stored yet. Returns null when ctx is null or reading
     * throws, because the exception is swallowed, so callers must handle both empty and null.
     */
    public static String readFromSp(Context ctx) {
        String lastSelectRegionCode = null;
        if (ctx != null) {
            try {
                final SharedPreferences sharedPreferences = ctx
                        .getSharedPreferences("com.qq.buy.lastSelect.regionId",
                                Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    lastSelectRegionCode = sharedPreferences
                            .getString("lastSelectRegionId",
                                    "");
                    return lastSelectRegionCode;
                }
            } catch (Exception e) {
            }
        }
        return lastSelectRegionCode;
    }

    /**
     * Same rules as writeToSp, but stores the province id in a separate file and key.
     */
    public static void ppWriteToSp(Context ctx, String provinceId) {
        if (false == StringUtils.isEmpty(provinceId)){
            SharedPreferences sp = ctx.getSharedPreferences(
                    "pp.com.qq.buy.lastSelect.regionId",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pp.lastSelectRegionId", provinceId);
            editor.commit();
        }    
    }
    
    /**
     * Mirrors readFromSp for the province id: "" if never stored, null on a null context or a
     * failure.
     */
    public static String ppReadFromSp(Context ctx) {
        String lastSelectRegionCode = null;
        if (ctx != null) {
            try {
                final SharedPreferences sharedPreferences = ctx
                        .getSharedPreferences(
                                "pp.com.qq.buy.lastSelect.regionId",
                                Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    lastSelectRegionCode = sharedPreferences
                            .getString("pp.lastSelectRegionId",
                                    "");
                    return lastSelectRegionCode;
                }
            } catch (Exception e) {
            }
        }
        return lastSelectRegionCode;
    }
}
