/*
 * Holds the user and address TextViews for one address display.
 */
package com.qq.buy.pp.dealfromcart;

import android.widget.TextView;

public class PPAddressHolder {
    public TextView userView;
    public TextView addressView;
}
