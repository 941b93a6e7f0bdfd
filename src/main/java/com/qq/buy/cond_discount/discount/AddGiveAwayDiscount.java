/*
 * Renders a "pay a little more to swap" offer. It reuses the gift fields and adds a price in fen.
 * When enabled it builds 加<price>换购<item> with a click span after the price.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.qq.buy.cond_discount.ClickalbeItemSpan;
import com.qq.buy.util.Util;

public class AddGiveAwayDiscount extends GiveAwayDiscount {
    private int price;

    public AddGiveAwayDiscount(boolean enable, String itemCode, String itemName, String url, int priceFen) {
        super(enable, itemCode, itemName, url);
        // Replaces the TYPE_GIVE_AWAY code that the parent constructor set, so this offer sorts
        // after plain gifts.
        this.type = TYPE_ADD_GIVE_AWAY;
        this.price = priceFen;
    }

    /* (non-Javadoc)
     * @see com.qq.buy.cond_discount.discount.AbstractDiscount#getDescription()
     */
    @Override
    public Spannable getDescription() {
        SpannableStringBuilder desc = new SpannableStringBuilder();
        if(enable){
            String price = "加" + Util.getCurrency(this.price);
            // st is the length of the price prefix, so the click span starts at 换购 and covers the
            // item name but not the price.
            int st = price.length();//换购关键字的起始位置
            desc.append(price);
            desc.append("换购");
            desc.append(itemName);
            ClickalbeItemSpan clickSpan = new ClickalbeItemSpan(itemCode);
            desc.setSpan(clickSpan, st, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return desc;
    }
}
