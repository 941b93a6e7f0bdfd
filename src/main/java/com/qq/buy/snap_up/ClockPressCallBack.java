/*
 * Passed through Board into its CountDown; showMishu takes a string id.
 */
package com.qq.buy.snap_up;

public interface ClockPressCallBack {
    public void showMishu(String itemid);
}
