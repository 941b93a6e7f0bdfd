/*
 * Free-shipping discount with no parameters: when enabled it renders 包邮, otherwise empty text, and
 * DiscountRule colours it red.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class PostDiscount extends AbstractDiscount {

    public PostDiscount(boolean enable) {
        super(TYPE_FREE_POST, enable);
    }

    /* (non-Javadoc)
     * @see com.qq.buy.cond_discount.discount.AbstractDiscount#getDescription()
     */
    @Override
    public Spannable getDescription() {
        SpannableStringBuilder desc = new SpannableStringBuilder();
        if(enable){
            desc.append("包邮");
        }
        return desc;
    }

}
