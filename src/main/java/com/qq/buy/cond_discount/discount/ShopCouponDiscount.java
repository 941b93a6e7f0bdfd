/*
 * Shop coupon given as a gift, held in fen: when enabled it renders 送, the formatted amount and
 * 店铺优惠券. Type code 6 sorts it last in a rule.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.qq.buy.util.Util;

public class ShopCouponDiscount extends AbstractDiscount
{
	private int fen;
	public ShopCouponDiscount(boolean enable, int fen)
	{
		super(TYPE_SHOP_COUPON, enable);
		this.fen = fen;
	}

	@Override
	public Spannable getDescription()
	{
		SpannableStringBuilder desc = new SpannableStringBuilder();
	    if(enable){
	        desc.append("送");
	        desc.append(Util.getCurrency(fen));
	        desc.append("店铺优惠券");
	    }
	    return desc;
	}
}
