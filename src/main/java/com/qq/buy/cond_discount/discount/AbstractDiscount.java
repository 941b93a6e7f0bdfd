/*
 * Base for the discount kinds a rule can grant: each subclass sets a type code and renders its own
 * styled text, and compareTo orders discounts by that code.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;

import java.io.Serializable;

/**满减
 */
public abstract class AbstractDiscount implements Serializable, Comparable<AbstractDiscount>{
    protected static final int TYPE_PRICE_REDUCE = 1;//减
    protected static final int TYPE_RATE_CUT = 2;//打折
    protected static final int TYPE_GIVE_AWAY = 3;//送
    protected static final int TYPE_ADD_GIVE_AWAY = 4;//加n元换购
    protected static final int TYPE_FREE_POST = 5;//免费包邮
    protected static final int TYPE_SHOP_COUPON = 6;//店铺优惠券
    
    protected int type;
    protected boolean enable;
    public AbstractDiscount(int type, boolean enable) {
        this.type = type;
        this.enable = enable;
    }
    
    public abstract Spannable getDescription();

    @Override
    public int compareTo(AbstractDiscount another) {
        // A null argument returns 1, so this discount sorts after null.
        if(another == null){
            return 1;
        }
        // Subtracting the codes gives the order; for example, a price reduction (1) against a rate
        // cut (2) gives -1, so the reduction is listed first.
        return type - another.type;
    }
}
