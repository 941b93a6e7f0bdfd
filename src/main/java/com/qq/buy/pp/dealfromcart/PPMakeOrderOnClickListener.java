/*
 * Callbacks that the order-confirmation adapter forwards clicks to, one per clickable row type,
 * each receiving the clicked view.
 */
package com.qq.buy.pp.dealfromcart;

import android.view.View;

public interface PPMakeOrderOnClickListener {
    void onClickRedPackage(View view);

    void onClickShopCoupon(View view);

    void onClickShopPromotion(View view);

    void onClickCashCoupon(View view);

    void onClickShip(View view);

}
