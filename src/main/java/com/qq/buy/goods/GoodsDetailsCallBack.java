/*
 * Callback fired by GoodsDetailsCollocation when its package label is tapped.
 */
package com.qq.buy.goods;

public interface GoodsDetailsCallBack {
    void handler();
}
