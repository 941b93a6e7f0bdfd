/*
 * Shared constants for the snap-up screens: the three status codes that SnapListResult assigns and
 * sorts by, plus app, service and guide settings.
 */
package com.qq.buy.snap_up;

public class SnapConstant {

    /**
     * The values 2, 1 and 3 matter to the comparators, which sort by code difference, so started
     * items come first, then unstarted, then ended.
     */
    public static final int UN_START_STATUS = 2;

    public static final int ALREADY_START_STATUS = 1;

    public static final int ALREADY_END_STATUS = 3;

    public static final String APP_SOURCE = "QQEB2_MOBILE";

    public static final String SERVER_URL = "http://voice.example/cloud/qqeb2_mobile/speech_stream/";

    public static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";

    public static final int NEED_LOGIN_TIPS = 1;

    public static final int NEED_ADDRESS_TIPS = 2;
    
    public static final String SNAP_UP_GUIDE_URL = "http://shop.example/pc/appSpread.xhtml?tid=pp_snap_up_cheats";

}
