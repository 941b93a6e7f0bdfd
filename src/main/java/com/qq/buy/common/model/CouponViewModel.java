/*
 * Wraps a coupon block in the parent Activity's layout. setUpViews, run by the base constructor,
 * finds the title, info text, button and surrounding layout, so the constructors that take text
 * can write it right after super returns. Getters return "" and setters do nothing when a widget
 * was not found.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qq.buy.R;

public class CouponViewModel extends BaseViewModel {

    // couponTitleTv 优惠券标题
    private TextView couponTitleTv;
    // couponInfoTv 优惠券信息
    public TextView couponInfoTv;
    // couponBtn 优惠券按钮
    public Button couponBtn;

    private View couponInfoLayout;

    /**
     * Keeps whatever text the layout already shows.
     */
    public CouponViewModel(Activity parent) {
        super(parent);
    }

    public CouponViewModel(Activity parent, String couponTitle, String couponInfo) {
        super(parent);
        this.setCouponTitle(couponTitle);
        this.setCouponInfo(couponInfo);
    }

    public CouponViewModel(Activity parent, String couponInfo) {
        super(parent);
        this.setCouponInfo(couponInfo);
    }

    public String getCouponTitle() {
        String ret = "";
        if (this.couponTitleTv != null) {
            ret = this.couponTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCouponTitle(String couponTitle) {
        if (this.couponTitleTv != null) {
            this.couponTitleTv.setText(couponTitle);
        }
    }

    public String getCouponInfo() {
        String ret = "";
        if (this.couponInfoTv != null) {
            ret = this.couponInfoTv.getText().toString();
        }
        return ret;
    }

    public void setCouponInfo(String couponInfo) {
        if (this.couponInfoTv != null) {
            this.couponInfoTv.setText(couponInfo);
        }
    }

    /**
     * Overrides View's method so the listener lands on the coupon layout instead of on this model
     * view. The button gets no listener, and a missing layout drops the listener.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (this.couponInfoLayout != null) {
            this.couponInfoLayout.setOnClickListener(l);
        }
    }

    @Override
    protected void setUpViews() {
        this.couponTitleTv = (TextView) parent.findViewById(R.id.couponTitleTv);
        this.couponInfoTv = (TextView) parent.findViewById(R.id.couponInfoTv);
        // couponBtn is public and gets no listener here, so callers wire it directly.
        this.couponBtn = (Button) parent.findViewById(R.id.couponBtn);
        this.couponInfoLayout = parent.findViewById(R.id.couponLayout);
    }

    @Override
    protected void setUpListeners() {
    }

}
