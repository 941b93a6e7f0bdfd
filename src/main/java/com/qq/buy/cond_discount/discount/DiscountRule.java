/*
 * Holds one threshold, either an item count or an amount in fen, and the discounts granted on
 * reaching it, and renders them as one sentence. addDiscount keeps the list sorted by type code,
 * so both renderers list discounts in that order. getDescription builds styled text: it starts
 * with a transparent prefix and colours some discount kinds red. getPureDescription builds the
 * same sentence as plain text without the prefix.
 */
package com.qq.buy.cond_discount.discount;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**满减 规则
 */
public class DiscountRule implements Serializable{
    /**
     * Threshold types: CONDITION_AMOUNT counts items and CONDITION_PRICE is an amount in fen.
     */
    public static final int CONDITION_AMOUNT = 0;
    public static final int CONDITION_PRICE = 1;
    
    protected int type;
    /**
     * Item count when type is CONDITION_AMOUNT, and amount in fen when it is CONDITION_PRICE.
     */
    protected int amountOrFen;
    protected List<AbstractDiscount> discountList;
    
    public DiscountRule(int type, int amount) {
        this.type = type;
        this.amountOrFen = amount;
        discountList = new ArrayList<AbstractDiscount>();
    }
    
    public void addDiscount(AbstractDiscount discount){
        discountList.add(discount);
        // The list is re-sorted after each insertion. Collections.sort is stable, so discounts
        // with the same type code keep their insertion order.
        Collections.sort(discountList);//加入排序
    }
    
    public Spannable getDescription(){
        SpannableStringBuilder desc = new SpannableStringBuilder();
        
        int size = discountList.size();
        // With no discounts the result is empty text, not a bare condition.
        if(size == 0){
            return desc;
        }
        desc.append("NON");
        // The three placeholder characters take up width but are drawn transparent, so they are
        // not visible.
        desc.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        desc.append("每笔订单满");
        // Any other type code leaves only the prefix and 每笔订单满, with no discounts.
        switch (type) {
            case CONDITION_AMOUNT :
            case CONDITION_PRICE :
                if(type == CONDITION_AMOUNT){
                    SpannableString price = new SpannableString(this.amountOrFen + "件");
                    desc.append(price);
                }else
                if(type == CONDITION_PRICE){
                    desc.append(Util.getCurrency(this.amountOrFen));
                }
                
                for(int i=0; i<size; i++){
                    int st = desc.length();
                    AbstractDiscount discount = discountList.get(i);
                    Spannable item = discount.getDescription();
                    // A disabled discount renders as empty text, but its separator is still
                    // appended.
                    desc.append(item);
                    if(i < size-1){
                        desc.append(", ");
                    }else{
                        desc.append("!");
                    }
                    // The extra 1 makes the red span also cover the following comma or the closing
                    // !. For example, an item of length 4 starting at 12 is coloured from 12 to
                    // 17.
                    markRedIfNeed(discount.type, desc, st, item.length()+1);//1,2,5
                }
                break;
                
            default:
        }
        
        return desc;
    }
    
    public String getPureDescription(){
        StringBuilder desc = new StringBuilder();
        
        int size = discountList.size();
        if(size == 0){
            return desc.toString();
        }
        desc.append("每笔订单满");
        switch (type) {
            case CONDITION_AMOUNT :
            case CONDITION_PRICE :
                if(type == CONDITION_AMOUNT){
                    desc.append(this.amountOrFen + "件");
                }else
                if(type == CONDITION_PRICE){
                    desc.append(Util.getCurrency(this.amountOrFen));
                }
                
                for(int i=0; i<size; i++){
                    int st = desc.length();
                    AbstractDiscount discount = discountList.get(i);
                    Spannable item = discount.getDescription();
                    // Appending the Spannable to a StringBuilder keeps only its characters and
                    // drops every span.
                    desc.append(item);
                    if(i < size-1){
                        desc.append(", ");
                    }else{
                        desc.append("!");
                    }
                }
                break;
                
            default:
        }
        return desc.toString();
    }
    
    /**
     * Only free shipping, price reductions and rate cuts are coloured red; gifts, swap offers and
     * shop coupons keep the default colour.
     */
    private void markRedIfNeed(int type, Spannable desc, int start, int length){
    	switch(type){
    		case AbstractDiscount.TYPE_FREE_POST:
    		case AbstractDiscount.TYPE_PRICE_REDUCE:
    		case AbstractDiscount.TYPE_RATE_CUT:
    			desc.setSpan(new ForegroundColorSpan(Color.RED), start, start+length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			break;
    	}
    }
}
