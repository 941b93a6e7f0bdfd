/*
 * Gift discount: holds the gifted item's code, name and url. When enabled it renders 送<name> with
 * a ClickalbeItemSpan that carries the item code. AddGiveAwayDiscount inherits these fields and
 * replaces the rendering.
 */
package com.qq.buy.cond_discount.discount;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.qq.buy.cond_discount.ClickalbeItemSpan;

/**满送 满赠
 */
public class GiveAwayDiscount extends AbstractDiscount {
    protected String itemCode;
    protected String itemName;
    protected String itemUrl;
    
    public GiveAwayDiscount(boolean enable, String itemCode, String itemName, String url) {
        super(TYPE_GIVE_AWAY, enable);
        this.itemCode = itemCode;
        this.itemName = itemName;
        this.itemUrl = url;
    }
    
    /* (non-Javadoc)
     * @see com.qq.buy.cond_discount.discount.AbstractDiscount#getDescription()
     */
    @Override
    public Spannable getDescription() {
        SpannableStringBuilder desc = new SpannableStringBuilder();
        // When disabled the result is empty, and DiscountRule still appends it along with its
        // separator.
        if(enable){
            desc.append("送");
            desc.append(itemName);
            
            //为了点击功能,取出该关键字
            ClickalbeItemSpan clickSpan = new ClickalbeItemSpan(itemCode);
            // The span starts at 0, so the whole text including 送 is clickable.
            desc.setSpan(clickSpan, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return desc;
    }
}
