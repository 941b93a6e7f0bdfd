/*
 * Rate cut rendered as 打N折 when enabled, otherwise as empty text, and DiscountRule colours it red.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class RateDiscount extends AbstractDiscount {
    
    protected int percent;

    public RateDiscount(boolean enable, int percent) {
        super(TYPE_RATE_CUT, enable);
        this.percent = percent;
    }
    
    @Override
    public Spannable getDescription(){
        SpannableStringBuilder desc = new SpannableStringBuilder();
        if(enable){
            int newPercent = percent;
            // A multiple of ten drops its trailing zero: 80 gives 打8折, while 85 stays 打85折.
            if ( (newPercent % 10) == 0 ) {
                newPercent = (newPercent / 10);
            }
            desc.append("打");
            desc.append(Integer.toString(newPercent));
            desc.append("折");
        }
        return desc;
    }

}
