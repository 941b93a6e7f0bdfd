/*
 * Saves, loads and clears SettingInfo in the "com.qq.buy.settings" preferences file, using the
 * keys from SettingInfo.SettingKeys. The first load seeds the notification switches, so later
 * reads see auto-check on and vibration and ringtone off.
 */
package com.qq.buy.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingStorageUtils {

    /**
     * 写入用户设置信息
     * 
     * @param c
     * @param allInfo
     */
    static public void writeToSp(Context c, SettingInfo allInfo) {
        // A null info is ignored.
        if (allInfo != null) {
            SharedPreferences.Editor ed = c.getSharedPreferences(SettingInfo.NAME_OF_SPSETTING,
                    Context.MODE_PRIVATE).edit();
            SettingInfo.SettingKeys szk = new SettingInfo.SettingKeys();

            ed.putString(szk.ITEM_ENV, allInfo.env);
            ed.putBoolean(szk.ITEM_AUTO_NTF, allInfo.auto_ntf);
            ed.putBoolean(szk.ITEM_SHAKE_NTF, allInfo.shake_ntf);
            ed.putBoolean(szk.ITEM_RING_NTF, allInfo.ring_ntf);

            ed.commit();
        }
    }

    /**
     * 读出SP文件中保存的用户设置信息
     * 
     * @param c
     * @return
     */
    static public SettingInfo readFromSp(Context c) {
        SettingInfo info;

        if (c == null) {
            info = null;
        } else {
            SettingInfo.SettingKeys szk = new SettingInfo.SettingKeys();
            SettingInfo ret = null;
            try {
                ret = new SettingInfo();
                SharedPreferences sps = c.getSharedPreferences(
                        SettingInfo.NAME_OF_SPSETTING, Context.MODE_PRIVATE);
                // 为了处理第一次打开应用的情况，统一用自动检测
                if (!sps.contains(szk.ITEM_AUTO_NTF)) {
                    // Runs only when the auto-check key is absent. The defaults are committed
                    // before the reads below, so this same call already returns them.
                    SharedPreferences.Editor ed = c.getSharedPreferences(
                            SettingInfo.NAME_OF_SPSETTING, Context.MODE_PRIVATE)
                            .edit();
                    // 自动检测开，震动、铃声都不可用
                    ed.putBoolean(szk.ITEM_AUTO_NTF, true);
                    ed.putBoolean(szk.ITEM_SHAKE_NTF, false);
                    ed.putBoolean(szk.ITEM_RING_NTF, false);
                    ed.commit();
                }
                // 这里就会取到默认值

                ret.env = sps.getString(szk.ITEM_ENV, SettingInfo.SettingValues.ENV_IDC);
                // On a first run auto_ntf reads true from the seeded value. env is never seeded
                // and reads ENV_IDC until writeToSp stores one.
                ret.auto_ntf = sps.getBoolean(szk.ITEM_AUTO_NTF, false);
                ret.shake_ntf = sps.getBoolean(szk.ITEM_SHAKE_NTF, false);
                ret.ring_ntf = sps.getBoolean(szk.ITEM_RING_NTF, false);
            } catch (Exception e) {
                // Any failure returns null instead of a partly filled object.
                ret = null;
            }
            info = ret;
        }

        return info;
    }

    /**
     * 清除SP文件中用户设置信息
     * 
     * @param c
     */
    static public void clearSp(Context c) {
        if (c != null) {
            SharedPreferences.Editor ed = c.getSharedPreferences(SettingInfo.NAME_OF_SPSETTING,
                    Context.MODE_PRIVATE).edit();

            // Removes every key, env included, so the next readFromSp treats the file as new and
            // seeds the defaults again.
            ed.clear();
            ed.commit();
        }
    }

}
