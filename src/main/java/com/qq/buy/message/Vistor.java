/*
 * Callback that the polling thread invokes after each fetch round.
 */
package com.qq.buy.message;

public interface Vistor {
    void notifyChange();
}
