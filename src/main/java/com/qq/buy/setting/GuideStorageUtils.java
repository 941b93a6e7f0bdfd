/*
 * Persists GuideInfo in the "com.qq.buy.guide" preferences file and decides whether the current
 * app version still has tips to show. checkAndinitial seeds the guide values once for a user with
 * saved login data. read loads the values with defaults, and checkHighVer compares them with the
 * package version code through GuideInfo.checkHigherVer.
 */
package com.qq.buy.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GuideStorageUtils {

    public static final String NAME_OF_SPSETTING = "com.qq.buy.guide";

    /**
     * 将用户引导信息写入到shared Preferences中
     * 
     * @param c
     * @param allInfo
     */
    static public void write(Context c, GuideInfo allInfo) {
        // A null context or info makes this a no-op.
        if (c != null && allInfo != null) {
            SharedPreferences.Editor ed = c
                    .getSharedPreferences(NAME_OF_SPSETTING, Context.MODE_PRIVATE)
                    .edit();
            // The instance is used only to reach the static key constants.
            GuideInfo.SettingKeys gik = new GuideInfo.SettingKeys();

            ed.putInt(gik.ITEM_VER, allInfo.ver);
            ed.putBoolean(gik.ITEM_HAS_TIPS, allInfo.hasTips);

            ed.commit();
        }
    }

    /**
     * read for saved info.
     * 
     * @param c
     * @return info
     */
    static public GuideInfo read(Context c) {
        GuideInfo info;

        // A null context, or any exception while reading, yields null rather than a default
        // object.
        if (c == null) {
            info = null;
        } else {
            GuideInfo.SettingKeys ik = new GuideInfo.SettingKeys();
            GuideInfo ret = null;
            try {
                ret = new GuideInfo();
                SharedPreferences sps = c.getSharedPreferences(NAME_OF_SPSETTING,
                        Context.MODE_PRIVATE);
                // Absent keys give ver 0 and hasTips false, so a fresh file reports no tips.
                ret.ver = sps.getInt(ik.ITEM_VER, 0);
                ret.hasTips = sps.getBoolean(ik.ITEM_HAS_TIPS, false);
            } catch (Exception e) {
                ret = null;
            }
            info = ret;
        }

        return info;
    }

    /**
     * first time loading should set default value.
     * 
     * @param c
     */
    static public void checkAndinitial(Context c) {
        if (c != null) {
            // "alder" is the default returned when no mobile key is stored, so any other value
            // means a key was saved.
            String mk = c
                    .getSharedPreferences(
                            "com.qq.buy.user",
                            Context.MODE_PRIVATE)
                    .getString("qqbuy_login_mobileKey",
                            "alder");

            // The -1 default marks a guide version that was never written.
            int ver = c.getSharedPreferences(
                    NAME_OF_SPSETTING,
                    Context.MODE_PRIVATE).getInt(GuideInfo.SettingKeys.ITEM_VER, -1);

            // Example: a saved key and no guide data write ver 0 and hasTips true, so checkHighVer
            // then returns true for any version code above 0. After this ver is no longer -1, so
            // the block does not run again.
            if (!"alder".equals(mk) && ver == -1) {
                // 已保存登录信息而且ver未设定过的情况
                SharedPreferences.Editor ed = c
                        .getSharedPreferences(NAME_OF_SPSETTING,
                                Context.MODE_PRIVATE).edit();
                ed.putInt(GuideInfo.SettingKeys.ITEM_VER, 0);
                ed.putBoolean(GuideInfo.SettingKeys.ITEM_HAS_TIPS, true);

                ed.commit();
            }

        }
    }

    /**
     * 判断当前版本是否引导过，e.g.读取新功能的tips
     * 
     * @return true:有新功能，表示没有引导过
     */
    static public boolean checkHighVer(Context c) {
        boolean ret = false;

        GuideInfo gi = read(c);
        // Stays 0 if the lookup throws or returns null. 0 is not greater than the default stored
        // ver of 0, so no tips are reported then.
        int actual_version = 0;
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo info = pm.getPackageInfo(c.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            if (info != null) {
                actual_version = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (gi != null && gi.checkHigherVer(actual_version)) {
            ret = true;
        }

        return ret;
    }

}
