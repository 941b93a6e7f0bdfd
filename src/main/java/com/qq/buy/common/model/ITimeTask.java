/*
 * Contract for something whose timer can be restarted or stopped.
 */
package com.qq.buy.common.model;

/**
 * 实时更新时间task
 */
public interface ITimeTask {

    void restartTimer();
    void stopTimer();

}
