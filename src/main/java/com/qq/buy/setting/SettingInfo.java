/*
 * Plain holder for user settings: a server environment code and three notification switches. It
 * also holds the keys and environment codes that SettingStorageUtils uses to persist it in
 * "com.qq.buy.settings".
 */
package com.qq.buy.setting;

public class SettingInfo {
    public static final String NAME_OF_SPSETTING = "com.qq.buy.settings";

    // 环境：0=gamma，1=idc，2=pre
    public String env = SettingValues.ENV_IDC;
    /**
     * These defaults apply only to objects built directly; readFromSp overwrites all four fields.
     */
    public boolean auto_ntf = false;
    public boolean shake_ntf = false;
    public boolean ring_ntf = false;

    public static class SettingKeys {
        public static final String ITEM_ENV = "mEnv";
        public static final String ITEM_AUTO_NTF = "autoNtf";
        public static final String ITEM_SHAKE_NTF = "shakeNtf";
        public static final String ITEM_RING_NTF = "ringNtf";

        public static final String FUN_PROPERTY = "funProperty";
    }

    public static class SettingValues {
        public static final String ENV_GAMMA = "0";
        public static final String ENV_IDC = "1";
        public static final String ENV_PRE = "2";
    }
}
