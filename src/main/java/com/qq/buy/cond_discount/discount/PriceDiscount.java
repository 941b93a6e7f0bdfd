/*
 * Fixed reduction held in fen: when enabled it renders 减 followed by Util.getCurrency's formatting
 * of the amount. DiscountRule colours it red, and type code 1 sorts it first.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.qq.buy.util.Util;

public class PriceDiscount extends AbstractDiscount {
    
    //单位: 分
    private final int fen;
    public PriceDiscount(boolean enable, int fen) {
        super(TYPE_PRICE_REDUCE ,enable);
        this.fen = fen;
    }
    
    @Override
    public Spannable getDescription(){
        SpannableStringBuilder desc = new SpannableStringBuilder();
        if(enable){
            desc.append("减");
            desc.append(Util.getCurrency(fen));
        }
        return desc;
    }

}
