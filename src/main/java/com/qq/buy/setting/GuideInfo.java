/*
 * Holds the guide state, a stored version and a tips flag; GuideStorageUtils reads and writes it
 * in shared preferences under the SettingKeys names.
 */
package com.qq.buy.setting;

import android.util.Log;

import com.qq.buy.App;

import java.io.File;

/**
 * 保存用户引导的相关信息
 * 
 */
public class GuideInfo {

    public static final String NAME_OF_SPSETTING = "com.qq.buy.guide";

    public int ver = 0;
    public boolean hasTips = false;

    public static class SettingKeys {
        public static final String ITEM_VER = "ver";
        public static final String ITEM_HAS_TIPS = "hasTips";
    }

    /**
     * Example: with hasTips true and ver 3, version 5 gives true and version 3 gives false.
     */
    public boolean checkHigherVer(int version) {
        if (hasTips && version > ver) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkHasTips() {
        File cur = App.getApp().getApplicationContext().getDir("", 0);

        if (cur != null && cur.exists() && cur.isDirectory()) {
            String[] fileName = cur.list();
            for (String s : fileName) {
                Log.d("Alder", "file Name = " + s);
            }
        }

        return hasTips;
    }

}
